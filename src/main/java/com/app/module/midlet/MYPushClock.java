/*
 * Receives the alarm broadcast and only starts the MYPush service again, so that a push check runs
 * each time the alarm fires.
 */
package com.app.module.midlet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.module.push.MYPush;

/**
 * MYPush设置的定时广播，再次检查推送
 */
public class MYPushClock extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, MYPush.class));
	}
}
