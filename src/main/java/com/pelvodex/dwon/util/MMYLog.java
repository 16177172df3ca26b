/*
 * Wraps android.util.Log so every message goes out under the single value in tag, prefixed with
 * the caller's class name, a line break and an arrow. Most methods print only while isLoggable is
 * true.
 */
package com.pelvodex.dwon.util;

import android.util.Log;

/**
 * 日志类
 * 
 * @description 日志,打印
 */
public class MMYLog {
	public static final boolean isLoggable = true;
	public static final String tag = "mumayiap";

	public static void d(String className, String msg) {
		if (isLoggable) {
			Log.d(tag, className + '\n' + " - > " + msg);
		}
	}

	public static void e(String className, String msg) {
		Log.e(tag, className + '\n' + " - > " + msg);
	}

	/**
	 * Passes the throwable itself to Log as well, so its stack trace is printed after the message
	 * text.
	 */
	public static void e(String className, Throwable exception) {
		if (isLoggable) {
			Log.e(tag, className + '\n' + " -> " + exception.getMessage(),
					exception);
		}
	}

	public static void i(String className, String msg) {
		if (isLoggable) {
			Log.i(tag, className + '\n' + " - > " + msg);
		}
	}

	public static void v(String className, String msg) {
		if (isLoggable) {
			Log.v(tag, className + '\n' + " - > " + msg);
		}
	}

	public static void w(String className, String msg) {
		if (isLoggable) {
			Log.w(tag, className + '\n' + " - > " + msg);
		}
	}
}
