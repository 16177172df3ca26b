/*
 * Static helpers that return a new ProgressDialog or AlertDialog bound to the given context,
 * without showing it, leaving message, buttons and display to the caller.
 */
package com.pelvodex.dwon.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

public class DialogFactory {
	/**
	 * 创建ProgressDialog
	 * @param context
	 * @return
	 */
	public static ProgressDialog createProgressDialog(Context context){
		return new ProgressDialog(context);
	}
	
	/**
	 * 创建AlertDialog
	 * @param context
	 * @return
	 */
	public static AlertDialog createAlertDialog(Context context){
		return new AlertDialog.Builder(context).create();
	}
}
