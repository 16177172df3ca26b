/*
 * Holds a blacklisted app's package name and title. isGoodProcess accepts an entry only when both
 * of them are non-null and non-empty.
 */
package com.telvevo.taskmanager.util;

/**
 * 黑名单中的一个应用：包名和名称
 */
public class BlackListUtil {
	private String packageName;
	private String title;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * 包名和名称都不为空时才列出
	 */
	public boolean isGoodProcess() {
		return packageName != null && packageName.length() > 0 && title != null
				&& title.length() > 0;
	}
}
