/*
 * Snapshots the installed applications once, at construction, including those matched by
 * GET_UNINSTALLED_PACKAGES. getInfo looks one up by process name rather than package name and
 * returns the first match, or null for a null name or no match.
 */
package com.telvevo.taskmanager.activity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class PackagesInfo {
	
	private List<ApplicationInfo> appList;

	public PackagesInfo(Context ctx){
		appList = ctx.getApplicationContext().getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
	}
	
	public ApplicationInfo getInfo(String processName){
		if(processName == null){
			return null;
		}else{
			for(ApplicationInfo info:appList){
				if(processName.equals(info.processName))
					return info;
			}
		}
		return null;
	}
}
