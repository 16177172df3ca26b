/*
 * Holds fixed paths and addresses. FILE_DOWNLOAD_PATH is computed once when the class loads, by
 * joining the external storage root, a slash and SAVE_PATH, so it ends in a slash.
 */
package com.pelvodex.dwon.util;

import android.os.Environment;

/**
 * 常量类 
 * ORIGINAL_ROOT_DIRECTORY 根目录
 * SAVE_PATH 保存路径
 * FILE_DOWNLOAD_PATH 下载路径
 */
public class Constants {
	public final static String ORIGINAL_ROOT_DIRECTORY = "/mnt";
	public final static String SAVE_PATH = "mmywifiap/";
	public final static String FILE_DOWNLOAD_PATH = Environment.getExternalStorageDirectory() + "/" + SAVE_PATH;
	private static final String SEARCH_MASTER = "http://search.example";
    public static final String GET_SERVER_MD5 =  SEARCH_MASTER +"/md5.php";
}
