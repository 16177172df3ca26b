/*
 * Stand-in for the Umeng analytics SDK (an outside analytics service that can't be had here).
 * Only the members the app calls; it records nothing and sends nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onError(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
