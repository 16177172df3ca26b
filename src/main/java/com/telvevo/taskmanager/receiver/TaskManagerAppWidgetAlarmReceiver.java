/*
 * Turns each alarm broadcast into a widget update broadcast carrying flag 1, which makes
 * TaskManagerAppWidgetReceiver clean processes quietly, with no refresh animation or toast.
 */
package com.telvevo.taskmanager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TaskManagerAppWidgetAlarmReceiver extends BroadcastReceiver {

	public static final String ACTION_WIDGET_ALARM_UPDATE = "com.telvevo.taskmanager.ACTION_WIDGET_ALARM_UPDATE";

	@Override
	public void onReceive(Context context, Intent intent) {
			Intent i = new Intent("com.telvevo.taskmanager.appwidgetupdate");
			i.putExtra("flag",1);
			context.sendBroadcast(i);

	}
	
	
	
}
