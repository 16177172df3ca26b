/*
 * Holds static fields shared by the update and push code. Only a few start with fixed values; the
 * rest stay null or zero until they are assigned elsewhere, so reading them any earlier yields
 * null or 0.
 */
package com.app.module.midlet;

import android.content.Context;

/**
 * 升级和推送模块共用的数据，大部分由MYUpdata和MYPush的checkLanguage赋值
 */
public class MYData {
	// 在两个服务赋值之前就会被读取的字段，初始值与服务所赋的相同
	public static String ERROR = "unknown";
	public static String SHARENAME = "my";
	public static String SHAREINDEXTIME = "indextime";
	/**
	 * Set by each entry point in MY to the context it was given, replacing any context stored
	 * before.
	 */
	public static Context localContext;

	public static String SHAREINDEXOPEN;
	public static String SHAREINDEXVERSIOIN;
	public static String SHAREINDEX;
	public static String SHAREINDEXAPKNAME;
	public static String SHAREPUSH;
	public static String SHAREPUSHAPKNAME;
	public static String SHAREPUSHCANCEL;
	public static String SHAREPUSHOPEN;
	public static String SHAREPUSHID;
	public static String SHAREPUSHFREQUENCY;
	public static String SHAREWIFI;
	public static String SHARELANGUAGE;
	public static String CONNJSONKEY;
	public static String CONNJSONSKEY;
	public static String APPINDEXURL;
	public static String APPPUSHURL;
	public static String EXTERNALSTORAGE;
	public static String ADDRESSERROR;
	public static String CHECKUPDATAERROR;
	public static String SDERROR;
	public static int CONNTIME;
	public static int INDEXNOTIID;
	public static int PUSHDIALOGID;
	public static int PUSHDOWNID;
	public static long PUSHALARM;
}
