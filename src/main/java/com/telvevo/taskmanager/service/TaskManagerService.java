/*
 * Keeps the app's background pieces running: each start shows the status notification and
 * schedules the widget alarm when the "notiicon" preference is on (default true), and registers
 * receivers for screen off, screen on and the app's own SCREEN broadcast. onDestroy cancels the
 * notification and unregisters the receivers.
 */
package com.telvevo.taskmanager.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.telvevo.taskmanager.activity.SettingActivity;
import com.telvevo.taskmanager.receiver.ScreenOffReceiver;
import com.telvevo.taskmanager.receiver.ScreenOnReceiver;
import com.telvevo.taskmanager.receiver.ScreenReceiver;
import com.telvevo.taskmanager.widget.TaskManagerAppWidgetProvider;

public class TaskManagerService extends Service {

	public static final String SCREEN = "com.telvevo.taskmanager.screen";
	public static final String SETTING_INFO = "com.telvevo.taskmanager.activity_preferences";


	ScreenOffReceiver offReceiver = null;
	ScreenOnReceiver onReceiver = null;
	ScreenReceiver screenReceiver = null;
	
	@Override
	public IBinder onBind(Intent i) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		
	}

	public void onStart(Intent intent, int start) {

		// Read on every start, so a changed preference takes effect at the next start request.
		Boolean notiicon = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("notiicon", true);
		if (notiicon) {
			SettingActivity.sendNotification(this);
			// widget service
			TaskManagerAppWidgetProvider.setAlarmService(this);
		}

		// The null checks keep repeated onStart calls from registering a second copy of any
		// receiver, since the fields persist for the service's lifetime.
		if (offReceiver == null) {
			offReceiver = new ScreenOffReceiver();
			registerReceiver(offReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		}

		if (onReceiver == null) {
			onReceiver = new ScreenOnReceiver();
			registerReceiver(onReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		}

		if (screenReceiver == null) {
			screenReceiver = new ScreenReceiver();
			registerReceiver(screenReceiver, new IntentFilter(SCREEN));
		}

		super.onStart(intent, start);
	}

	@Override
	public void onDestroy() {

		// Re-reads the preference, so the notification is cancelled only if the setting is still
		// on at destroy time.
		Boolean notiicon = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("notiicon", true);
		if (notiicon)
			SettingActivity.cancelNotification(this);

			if (offReceiver != null)
			unregisterReceiver(offReceiver);

		if (onReceiver != null)
			unregisterReceiver(onReceiver);
		
		if (screenReceiver != null)
			unregisterReceiver(screenReceiver);

		super.onDestroy();
	}
}
