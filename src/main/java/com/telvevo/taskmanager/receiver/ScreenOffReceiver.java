/*
 * On each broadcast it receives, it rebroadcasts com.telvevo.taskmanager.screen with isScreenOff
 * set to true for ScreenReceiver, which reads that extra to schedule the delayed process cleanup.
 */
package com.telvevo.taskmanager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/***
 * 锁屏
 * 
 * 
 */
public class ScreenOffReceiver extends BroadcastReceiver {
	private boolean isScreenOff = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		isScreenOff = true;
		// 传值到ScreenReceiver
		Intent screenIntent = new Intent("com.telvevo.taskmanager.screen");
		screenIntent.putExtra("isScreenOff", isScreenOff);
		context.sendBroadcast(screenIntent);
	}
}
