package com.telvevo.taskmanager.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.telvevo.taskmanager.activity.R;

@SuppressWarnings("deprecation")
public class TaskManagerAppWidgetProvider extends AppWidgetProvider {
	
	public static final String ACTION_UPDATE = "com.telvevo.taskmanager.appwidgetupdate";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		final int length = appWidgetIds.length;
		Intent intent = new Intent(ACTION_UPDATE);
		intent.putExtra("flag", 0);
		intent.putExtra("appWidgetIds", appWidgetIds);
		PendingIntent pintent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		for (int i = 0; i < length; i++) {
			RemoteViews rv = new RemoteViews(context.getPackageName(),R.layout.widget_main);
			rv.setTextViewText(R.id.id_textview_content, "RAM");
			rv.setImageViewResource(R.id.id_imageview_widget, R.drawable.icon01);
			rv.setOnClickPendingIntent(R.id.id_imageview_widget, pintent);
			appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
		}
	}
	/**
	 * 当第一次添加快捷方式时采取调用
	 */
	@Override
	public void onEnabled(Context context){
		super.onEnabled(context);
		setAlarmService(context);
	}

	/**
	 * 删除widget时
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds){
		super.onDeleted(context, appWidgetIds);
	}
	/**
	 * 开启定时器服务
	 * @param ctx
	 */
	public static void setAlarmService(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String num = prefs.getString("refreshdata", "20");
		Integer seconds = Integer.valueOf(num);
		//发送的广播类型
		Intent intent = new Intent("com.telvevo.taskmanager.ACTION_WIDGET_ALARM_UPDATE");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, 0);
		AlarmManager am = (AlarmManager) ctx.getSystemService(ctx.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC, 0L, 1000 * seconds, pendingIntent);
	}
	/** 
     * 删除定时器 
     *  
     * @param ctx 
     */  
	public static void DeleteAlarmService(Context ctx) {
		Intent intent = new Intent("com.telvevo.taskmanager.ACTION_WIDGET_ALARM_UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(ctx.ALARM_SERVICE);  
        alarmManager.cancel(pendingIntent); 
	}

	/**
	 * 删除最后一个widget时，状态栏通知不用定时器就取消它
	 */
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notiicon", true)) {
			DeleteAlarmService(context);
		}
	}
}
