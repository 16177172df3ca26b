/*
 * Mirrors the screen-off relay: it rebroadcasts com.telvevo.taskmanager.screen with isScreenOff
 * false, so ScreenReceiver skips the delayed clean for this broadcast.
 */
package com.telvevo.taskmanager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 亮屏
 * 
 * 
 */
public class ScreenOnReceiver extends BroadcastReceiver {
	private boolean isScreenOff = false; // 未锁屏

	@Override
	public void onReceive(Context context, Intent intent) {
		isScreenOff = false;
		// 传值到ScreenReceiver
		Intent screenIntent = new Intent("com.telvevo.taskmanager.screen");
		screenIntent.putExtra("isScreenOff", isScreenOff);
		context.sendBroadcast(screenIntent);
	}
}
