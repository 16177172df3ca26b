/*
 * Starts TaskManagerService from the broadcast it receives, but only when the default shared
 * preference autostart is true; if the key is absent it reads as false and nothing starts.
 */
package com.telvevo.taskmanager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telvevo.taskmanager.service.TaskManagerService;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		Boolean autostart = sp.getBoolean("autostart", false);
		if (autostart) {
			// The explicit intent names the service class, so only that component is started.
			Intent TaskManager_Service = new Intent(context,
					TaskManagerService.class);
			TaskManager_Service.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startService(TaskManager_Service);
		}

	}
}
