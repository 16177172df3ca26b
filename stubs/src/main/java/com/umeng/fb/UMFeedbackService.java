/*
 * Stand-in for the Umeng feedback SDK (an outside feedback service that can't be had here).
 * Only the members the app calls: there is no feedback server, so nothing is sent or shown.
 */
package com.umeng.fb;

import android.content.Context;

public class UMFeedbackService {

	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}

	public static void openUmengFeedbackSDK(Context context) {
	}
}
