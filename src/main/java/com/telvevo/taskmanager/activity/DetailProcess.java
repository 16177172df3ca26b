/*
 * Wraps one running process, whose application info, package info and memory row are each filled
 * by a separate fetch call, and each getter returns null until its fetch has run. The package name
 * falls back to the process name when no application info was found. Equality and hashing use that
 * name, so two processes of one package count as equal.
 */
package com.telvevo.taskmanager.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 一个正在运行的进程：应用信息、包信息和ps中的内存
 */
public class DetailProcess {

	private ActivityManager.RunningAppProcessInfo runinfo;
	private PackageManager pm;
	private ApplicationInfo appinfo = null;
	private PackageInfo pkginfo = null;
	private ProcessInfo.PsRow psrow = null;

	public DetailProcess(Context ctx, ActivityManager.RunningAppProcessInfo runinfo) {
		this.runinfo = runinfo;
		this.pm = ctx.getApplicationContext().getPackageManager();
	}

	public void fetchApplicationInfo(PackagesInfo pi) {
		appinfo = pi.getInfo(runinfo.processName);
	}

	/**
	 * Uses getPackageName, so calling fetchApplicationInfo first makes the lookup use the real
	 * package name instead of the process name.
	 */
	public void fetchPackageInfo() {
		pkginfo = MiscUtil.getPackageInfo(pm, getPackageName());
	}

	public void fetchPsRow(ProcessInfo pi) {
		psrow = pi.getPsRow(runinfo.pid);
	}

	public String getPackageName() {
		return appinfo != null ? appinfo.packageName : runinfo.processName;
	}

	public String getTitle() {
		return appinfo != null ? appinfo.loadLabel(pm).toString() : runinfo.processName;
	}

	public ApplicationInfo getAppinfo() {
		return appinfo;
	}

	public ProcessInfo.PsRow getPsrow() {
		return psrow;
	}

	/**
	 * 应用的启动Intent，没有启动界面时返回null
	 */
	public Intent getIntent() {
		// pkginfo stays null until fetchPackageInfo has run, so getIntent returns null before
		// that.
		if (pkginfo == null || pkginfo.activities == null)
			return null;
		return pm.getLaunchIntentForPackage(getPackageName());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DetailProcess
				&& getPackageName().equals(((DetailProcess) o).getPackageName());
	}

	@Override
	public int hashCode() {
		return getPackageName().hashCode();
	}
}
