/*
 * Looks up a resource id by name at run time, through reflection on the app's generated R class.
 * It returns 0 whenever the class or the field cannot be found or read.
 */
package com.pelvodex.dwon.util;

import android.content.Context;

import java.lang.reflect.Field;

public class XMLUtil {
	public static int GetXML(final Context mainContext, String R_file, String R_name) {
		int resId = 0;
		Class clazz = null;
		try {
			// For package "com.example" and R_file "layout", this loads the class
			// "com.example.R$layout".
			clazz = Class.forName(mainContext.getPackageName() + ".R$" + R_file);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return resId;
		}
		Field field = null;
		try {
			field = clazz.getField(R_name);
		} catch (SecurityException e) {
			e.printStackTrace();
			return resId;
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
			return resId;
		}
		try {
			resId = Integer.parseInt(field.get(field.getName()).toString());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return resId;
	}
}
