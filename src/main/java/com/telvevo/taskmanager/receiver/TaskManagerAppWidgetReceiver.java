/*
 * Handles taps and timed refreshes of the home-screen widget. On the update action it kills the
 * processes marked true in the black_info preferences and runs MainActivity.autoCleanProcess. The
 * returned process count and memory go into the widget text and a three-level icon. Flag 0, from
 * the widget's own click intent, plays a 13-frame animation first and toasts what was freed; flag
 * 1, from the alarm receiver, skips both. It then re-arms the click intent and refreshes the
 * service notification if TaskManagerService is running.
 */
package com.telvevo.taskmanager.receiver;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.telvevo.taskmanager.activity.DetailProcess;
import com.telvevo.taskmanager.activity.MainActivity;
import com.telvevo.taskmanager.activity.PackagesInfo;
import com.telvevo.taskmanager.activity.ProcessInfo;
import com.telvevo.taskmanager.activity.R;
import com.telvevo.taskmanager.activity.SettingActivity;
import com.telvevo.taskmanager.widget.TaskManagerAppWidgetProvider;

import java.util.List;
import java.util.Map;

public class TaskManagerAppWidgetReceiver extends BroadcastReceiver {
	Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		if (intent.getAction().equals("com.telvevo.taskmanager.appwidgetupdate")) {
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.widget_main);
			// An absent extra reads as 0, and the click PendingIntent built below carries no flag,
			// so taps land in the animated, toasting branch.
			int flag= intent.getIntExtra("flag", 0);
			// 杀死进程
			Map<Object, String> result;
			if(flag != 1){
				// 更新
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				int[] appWidgetIds = appWidgetManager
						.getAppWidgetIds(new ComponentName(context,
								TaskManagerAppWidgetProvider.class));
				// Thirteen frames played forward then back.
				int[] icon = {R.drawable.widget_refresh_01,R.drawable.widget_refresh_02,R.drawable.widget_refresh_03,R.drawable.widget_refresh_04,R.drawable.widget_refresh_05,R.drawable.widget_refresh_06,R.drawable.widget_refresh_07,
						R.drawable.widget_refresh_06,R.drawable.widget_refresh_05,R.drawable.widget_refresh_04,R.drawable.widget_refresh_03,R.drawable.widget_refresh_02,R.drawable.widget_refresh_01
						};
				final int appWidgetLength = appWidgetIds.length;
				// Each of the 13 frames is pushed to every widget instance and then the thread
				// sleeps 100 ms, so the animation blocks onReceive for about 1.3 s before cleaning
				// starts.
				for (int n = 0; n < icon.length; n++) {
					for (int i = 0; i < appWidgetLength; i++) {
						views.setImageViewResource(R.id.id_imageview_widget, icon[n]);
						appWidgetManager.updateAppWidget(appWidgetIds[i], views);
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Both branches kill the black-listed processes first; the argument to
				// autoCleanProcess is true here and false in the quiet branch.
				killProcess();
				result = MainActivity.autoCleanProcess(context, true);
			}else{
				killProcess();
				 result = MainActivity.autoCleanProcess(context, false);
			}
			// The result map holds numbers as strings, and a missing key hands valueOf a null,
			// which throws NumberFormatException.
			int num = Integer.valueOf(result.get("num"));
			Integer.valueOf(result.get("ram"));
			int mem = Integer.valueOf(result.get("mem"));
			Integer.valueOf(result.get("lowmemory"));
			int killnum = Integer.valueOf(result.get("killnum"));
			long difference = Long.valueOf(result.get("difference"));
			// 内容格式化为：22/160M
			String text = new StringBuffer().append(num).append("/")
					.append(mem).append("M").toString();
			views.setTextViewText(R.id.id_textview_content, text);
			// The icon reflects num: 9 picks icon01, 10 through 29 pick icon02, and 30 or more
			// pick icon03, replacing the last animation frame.
			if (num < 10) {
				views.setImageViewResource(R.id.id_imageview_widget,
						R.drawable.icon01);
			} else if (num >= 10 && num < 30) {
				views.setImageViewResource(R.id.id_imageview_widget,
						R.drawable.icon02);
			} else if (num >= 30) {
				views.setImageViewResource(R.id.id_imageview_widget,
						R.drawable.icon03);
			}
			if (flag == 0) {
				if (killnum > 0) {
					// 弹出提示框
					String content;
					// Freed bytes under 1 MiB are shown in KB, otherwise in whole MB with
					// truncation: 524288 gives 512KB and 3500000 gives 3MB.
					if (difference / (1024 * 1024) == 0) {
						content = String.format(context.getResources()
								.getString(R.string.widget_toast_1), killnum,
								difference / 1024 + "KB");
					} else {
						content = String.format(context.getResources()
								.getString(R.string.widget_toast_1), killnum,
								difference / (1024 * 1024) + "MB");
					}
					Toast.makeText(context, content, Toast.LENGTH_SHORT).show();

				} else {
					Toast.makeText(context, context.getResources().getString(R.string.widget_toast_2), Toast.LENGTH_SHORT).show();
				}
			}
			// 更新管理通知
			if (MainActivity.isServiceRunning(context,
					"com.telvevo.taskmanager.service.TaskManagerService")) {
				SettingActivity.updateNotification(context, num, String
						.valueOf(mem));
			}
			// The click intent re-sends the update action with no flag, so the next tap reads flag
			// 0. Request code 0 and no flags mean repeated calls return the same matching
			// PendingIntent.
			Intent i = new Intent("com.telvevo.taskmanager.appwidgetupdate");
			PendingIntent pintent = PendingIntent.getBroadcast(context, 0, i,
					0);
			views.setOnClickPendingIntent(R.id.id_imageview_widget, pintent);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// Updating by ComponentName applies the final text, icon and click handler to every
			// instance of the provider at once.
			appWidgetManager.updateAppWidget(new ComponentName(context, TaskManagerAppWidgetProvider.class),views);
		}
	}

	/**
	 * 杀死进程
	 */
	private void killProcess() {
		PackagesInfo packageinfo = new PackagesInfo(
				context);
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcessList = activityManager
				.getRunningAppProcesses();
		ProcessInfo pinfo = new ProcessInfo();

		for (ActivityManager.RunningAppProcessInfo ti : runningProcessList) {
			SharedPreferences sp = context.getSharedPreferences("black_info",
					Context.MODE_PRIVATE);
			// black_info maps process names to booleans; only entries stored as true are acted on,
			// and an unknown name defaults to false.
			if (sp.getBoolean(ti.processName, false)) {
				DetailProcess dp = new DetailProcess(context, ti);
				dp.fetchApplicationInfo(packageinfo);
				dp.fetchPackageInfo();
				dp.fetchPsRow(pinfo);

				// app进程
				if (!isUserApp(context, ti.processName)) {
					// system process
					continue;
				}
				// Reached only when isUserApp is true, so unchanged system apps and process
				// names that are not installed packages are left alone.
				activityManager.restartPackage(dp.getPackageName());
			}
		}

	}

	/**
	 * 已更新的系统应用或非系统应用返回true
	 */
	public static boolean isUserApp(Context ctx, String packageName) {
		// A process name that is not an installed package, such as one with a colon suffix, throws
		// NameNotFoundException and yields false.
		PackageManager packageManager = ctx.getPackageManager();
		ApplicationInfo appInfo;
		try {
			appInfo = packageManager.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		// A preinstalled app that was later updated passes the first test, a downloaded app passes
		// the second, and an unchanged preinstalled app fails both.
		if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
				|| (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
			return true;
		}
		return false;
	}
}
