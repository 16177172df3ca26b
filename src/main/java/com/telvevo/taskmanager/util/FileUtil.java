/*
 * Provides time and naming helpers: the current time in milliseconds, and a download's file name
 * taken from its response header or from its link.
 */
package com.telvevo.taskmanager.util;

import java.net.HttpURLConnection;
import java.util.Calendar;

public class FileUtil {

	public static long getTimeInMillis() {
		return Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * 服务器给出的文件名(Content-Disposition)，没有时取链接的最后一段
	 */
	public static String getFileName(HttpURLConnection conn, String link) {
		String disposition = conn.getHeaderField("Content-Disposition");
		if (disposition != null && disposition.contains("filename=")) {
			// For filename="a.apk", the text after filename= loses its quotes and surrounding
			// spaces, giving a.apk.
			return disposition.substring(disposition.indexOf("filename=") + 9)
					.replace("\"", "").trim();
		}
		return link.substring(link.lastIndexOf('/') + 1);
	}
}
