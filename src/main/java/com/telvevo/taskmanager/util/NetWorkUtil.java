/*
 * Delegates to HTTPTools.getNetWorkConnect, so these connections get the same timeouts and
 * redirect handling.
 */
package com.telvevo.taskmanager.util;

import com.pelvodex.dwon.util.HTTPTools;

import java.io.IOException;
import java.net.HttpURLConnection;

public class NetWorkUtil {

	public static HttpURLConnection getNetWorkConnect(String link) throws IOException {
		return HTTPTools.getNetWorkConnect(link);
	}
}
