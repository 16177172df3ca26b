/*
 * Holds one download task with no logic of its own: its id, source link, save path and file
 * suffix, byte size and progress, and a state code from the class comment. packageName and
 * full_link have setters only, so callers can store them but never read them back through this
 * class.
 */
package com.pelvodex.dwon.bean;

/**
 * 一个下载任务
 * downState：1 完成，2 下载出错，3 后缀不符，4 取消，5 连接出错
 */
public class DownBean {
	private String id;
	private String packageName;
	private String postfix;
	private String savePath;
	private String title;
	private String link;
	private String full_link;
	private long size;
	private long progress;
	/**
	 * Starts at 0, which is none of the state codes listed for this class.
	 */
	private int downState;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPostfix() {
		return postfix;
	}

	public void setPostfix(String postfix) {
		this.postfix = postfix;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setFull_link(String full_link) {
		this.full_link = full_link;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getProgress() {
		return progress;
	}

	public void setProgress(long progress) {
		this.progress = progress;
	}

	public int getDownState() {
		return downState;
	}

	public void setDownState(int downState) {
		this.downState = downState;
	}
}
