/*
 * Opens HTTP connections with 10-second connect and read timeouts and redirect following, and
 * posts URL-encoded forms, reading the whole reply into memory as UTF-8 text. getNetWorkConnect is
 * static, while form posting needs an instance from the lazily created singleton.
 */
package com.pelvodex.dwon.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 网络处理类
 */
public class HTTPTools {
	/**
	 * In milliseconds, and used for both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 10000;
	private static HTTPTools insten = null;

	/**
	 * synchronized keeps two threads calling at once from each creating a separate instance.
	 */
	public static synchronized HTTPTools getInsten() {
		if (insten == null)
			insten = new HTTPTools();
		return insten;
	}

	/**
	 * 打开链接，自动跟随重定向
	 */
	public static HttpURLConnection getNetWorkConnect(String link) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(link).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setInstanceFollowRedirects(true);
		return conn;
	}

	/**
	 * 以表单POST发送keys和values，返回服务器的应答文本
	 */
	public String sendPostRegData(Context context, String url, String[] keys, String[] values)
			throws IOException {
		StringBuilder form = new StringBuilder();
		// Joins key=value pairs with &, URL-encoding each side in UTF-8; values must be at least
		// as long as keys, since values[i] is read for every key. For keys {a, b} and values {1,
		// "x y"} the body is a=1&b=x+y.
		for (int i = 0; i < keys.length; i++) {
			if (i > 0)
				form.append('&');
			form.append(URLEncoder.encode(keys[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(values[i], "UTF-8"));
		}
		HttpURLConnection conn = getNetWorkConnect(url);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		// Reads until end of stream, so the reply's size is limited only by memory.
		while ((len = in.read(buf)) != -1)
			reply.write(buf, 0, len);
		in.close();
		conn.disconnect();
		return reply.toString("UTF-8");
	}
}
