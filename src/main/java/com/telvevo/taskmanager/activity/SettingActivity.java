/*
 * Settings screen built from the setting preference XML that reacts to preference changes and to a
 * help-item click. Switching the notiicon option posts or cancels an ongoing status-bar
 * notification showing a process count and free memory, and the static helpers that do this are
 * also callable from elsewhere with any Context. These helpers share the two static fields below,
 * each call refreshing them. The change listener is registered in onCreate and unregistered in
 * onDestroy, so it is active only for the activity's lifetime.
 */
package com.telvevo.taskmanager.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.umeng.analytics.MobclickAgent;
import com.telvevo.taskmanager.widget.TaskManagerAppWidgetProvider;

import java.util.Map;

public class SettingActivity  extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	// 状态栏通知的ID
	public static final int NOTIFICATION_ID = 0x100101;
	/**
	 * Shared by sendNotification, updateNotification and cancelNotification; each call reassigns
	 * them, so they hold only the most recently built values.
	 */
	private static Notification notification = null;
	private static NotificationManager notificationManager = null;

	CheckBoxPreference cbp = null;
	Preference helpwidget_pf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		addPreferencesFromResource(R.xml.setting);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);
		// Registered on the default preferences, so edits made by any PreferenceScreen item arrive
		// in onSharedPreferenceChanged while this activity exists.
		prefs.registerOnSharedPreferenceChangeListener(this);
		cbp = (CheckBoxPreference) findPreference("notiicon");
		helpwidget_pf = findPreference("helpwidget");
		helpwidget_pf.setOnPreferenceClickListener(this);		
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		if (key.equals("notiicon")) {// 判断显示状态栏图标
			Boolean notiicon = sharedPreferences.getBoolean("notiicon", false);		
			//创建桌面widget对象
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(SettingActivity.this);
	    	// The alarm is set or removed here only when no widget instance of the provider is
	    	// placed; with one or more widgets, toggling the icon leaves the alarm as it is.
	    	int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(SettingActivity.this, 
	    			TaskManagerAppWidgetProvider.class.getName()));
			//没有桌面widget时，通知图标使用定时更新数据
			if (notiicon) {// 添加或修改状态栏图标
				SettingActivity.sendNotification(SettingActivity.this);
				if (appWidgetIds.length==0) {
							TaskManagerAppWidgetProvider.setAlarmService(SettingActivity.this);
				}
			} else {// 取消状态栏图标
				SettingActivity.cancelNotification(SettingActivity.this);
				if (appWidgetIds.length==0) {
					TaskManagerAppWidgetProvider.DeleteAlarmService(SettingActivity.this);
				}
			}
		} else if (key.equals("autostart")) {// 开机自动启动，此处无需处理

		} else if (key.equals("refreshdata")) {//更新数据：重新设置定时更新
			// Deleting before setting keeps the old schedule from staying active, so the alarm is
			// re-created with the newly chosen refresh value.
			TaskManagerAppWidgetProvider.DeleteAlarmService(SettingActivity.this);
			TaskManagerAppWidgetProvider.setAlarmService(SettingActivity.this);
		} else if (key.equals("autokill")) {// 自动关闭，此处无需处理

		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals("helpwidget")) {
			Intent intent = new Intent();
			intent.setClass(SettingActivity.this, ShowWidgetActivity.class);
			startActivity(intent);
		}
			// Returns true for every preference, marking the click as handled even for keys other
			// than helpwidget.
			return true;
	}

	/**
	 * 添加状态栏通知，显示进程数和可用内存
	 */
	@SuppressWarnings("deprecation")
	
	public static void sendNotification(Context ctx) {
		notificationManager = (NotificationManager) ctx.getSystemService(ctx.NOTIFICATION_SERVICE);
		int icon = R.drawable.status_bar;
		CharSequence title = ctx.getResources().getString(R.string.app_name);// 通知栏标题
		// A when value of 0 gives the notification a fixed zero timestamp rather than the current
		// time.
		notification = new Notification(icon, title, 0);// 创建一个notification
		notification.flags = Notification.FLAG_ONGOING_EVENT;// 将此通知放到通知栏的"Ongoing"即"正在运行"组中
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		ComponentName cn = new ComponentName("com.telvevo.taskmanager.activity",
				"com.telvevo.taskmanager.activity.MainActivity");
		intent.setComponent(cn);
		// 生成PendingIntent
		PendingIntent contentIntent = PendingIntent.getActivity(//
				ctx.getApplicationContext(), 0, intent, 0);
		// The map must hold "num" and "mem" as integer strings; a missing key or non-numeric text
		// makes Integer.valueOf throw NumberFormatException.
		Map<Object, String> result = MainActivity.autoCleanProcess(ctx, false);
		int num = Integer.valueOf(result.get("num"));
		int mem = Integer.valueOf(result.get("mem"));
		StringBuffer sb = new StringBuffer();
		// For num 23 and mem 512 the text is the process label, 23, a tab, the memory label, then
		// 512M.
		sb.append(ctx.getResources().getString(R.string.main_titlebar_num)).append(num)
				.append("\t").append(ctx.getResources().getString(R.string.main_titlebar_ram)).append(mem)
				.append("M");
		notification.setLatestEventInfo(ctx.getApplicationContext(), title, sb.toString(), contentIntent);// 添加信息到通知栏
		// Posting under the fixed NOTIFICATION_ID replaces any notification already shown by these
		// helpers instead of adding a second one.
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * 更新状态栏上进程数和可用内存
	 * 
	 * @param ctx 上下文
	 * @param processNum 进程数
	 * @param avaliableMem 可用内存
	 */
	
	public static void updateNotification(Context ctx, int processNum, String avaliableMem) {
		// 通过是否设置选项来判断是否需要更新状态栏上进程数和可用内存
		Boolean notiicon = PreferenceManager.getDefaultSharedPreferences(ctx).
			getBoolean("notiicon",true);
		// The default here is true, so an unset key still shows the update; the change handler
		// reads the same key with a default of false.
		if (notiicon) {
			notificationManager = (NotificationManager) ctx
					.getSystemService(ctx.NOTIFICATION_SERVICE);
			int icon = R.drawable.status_bar;
			CharSequence title = ctx.getResources().getString(R.string.app_name);// 通知栏标题
			notification = new Notification(icon, title, 0);// 创建一个notification
			notification.flags = Notification.FLAG_ONGOING_EVENT;// 将此通知放到通知栏的"Ongoing"即"正在运行"组中
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			ComponentName cn = new ComponentName("com.telvevo.taskmanager.activity",
					"com.telvevo.taskmanager.activity.MainActivity");
			intent.setComponent(cn);
			// 生成PendingIntent
			PendingIntent contentIntent = PendingIntent.getActivity(//
					ctx.getApplicationContext(), 0, intent, 0);
			StringBuffer sb = new StringBuffer();
			sb.append(ctx.getResources().getString(R.string.main_titlebar_num)).append(processNum)
					.append("\t").append(ctx.getResources().getString(R.string.main_titlebar_ram))
					.append(avaliableMem).append("M");
			notification.setLatestEventInfo(ctx.getApplicationContext(), title, sb.toString(),
					contentIntent);// 添加信息到通知栏
			notificationManager.notify(NOTIFICATION_ID, notification);
		}

	}

	public static void cancelNotification(Context ctx) {
		notificationManager = (NotificationManager) ctx.getSystemService(ctx.NOTIFICATION_SERVICE);
		// Uses the same ID as send and update, so it removes whichever of them posted last.
		notificationManager.cancel(NOTIFICATION_ID);// 通过通知管理器取消这个notification
	}

	@Override
	public void onResume(){
		super.onResume();
		// Paired with onPause so the analytics session covers only the time the screen is visible.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Unregistering here matches the registration in onCreate and stops change callbacks once
		// the activity is destroyed.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

}
