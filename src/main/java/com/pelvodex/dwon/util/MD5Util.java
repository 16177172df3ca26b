/*
 * Computes a file's MD5 digest as lowercase hex by streaming the file in 8 KB blocks; any failure,
 * such as a missing or unreadable file, returns null instead of throwing.
 */
package com.pelvodex.dwon.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Util {

	/**
	 * 文件的MD5(十六进制小写)，读不到文件时返回null
	 */
	public static String getFileMD5(String path) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(path);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1)
				digest.update(buf, 0, len);
			in.close();
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest())
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
