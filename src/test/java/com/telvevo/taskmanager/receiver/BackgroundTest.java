/*
 * Robolectric tests of the task manager's background behaviour: the service's notification and its
 * delayed clean after the screen goes off, starting on boot, and the home-screen widget's text,
 * alarm and tap. Before each test, setUp clears the shared list of killed packages that
 * Device.KillingActivityManager keeps, passes 300 to Device.freeMemory, marks the app's own
 * package in ignore_info and adds one user app, com.example.one. Tests move time forward by idling
 * the main looper. They then check the shadows of the notification, alarm and widget managers, and
 * the killed list.
 */
package com.telvevo.taskmanager.receiver;

import static com.telvevo.taskmanager.Device.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.telvevo.taskmanager.Device;
import com.telvevo.taskmanager.activity.MainActivity;
import com.telvevo.taskmanager.activity.R;
import com.telvevo.taskmanager.activity.SettingActivity;
import com.telvevo.taskmanager.service.TaskManagerService;
import com.telvevo.taskmanager.widget.TaskManagerAppWidgetProvider;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** The background service with the screen-off clean, start at boot, the widget. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Device.KillingActivityManager.class, Device.WidgetHost.class })
public class BackgroundTest {

	@Before
	public void setUp() {
		// The list is static, so it must be cleared here, or kills from an earlier test would
		// break the exact list comparisons below.
		Device.KillingActivityManager.killed.clear();
		Device.freeMemory(300);
		// The app's own package is marked true in ignore_info, and every expected kill list below
		// leaves it out.
		app().getSharedPreferences("ignore_info", 0).edit().putBoolean(app().getPackageName(), true).commit();
		Device.userApp("com.example.one", "One");
	}

	// These two default preferences control the screen-off clean: autokill switches it on and
	// autoclean holds the delay as a string. With "10", nothing is killed at 5 s but a kill
	// happens by 11 s, which matches a delay in seconds.
	private static void settings(boolean autokill, String autoclean) {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("autokill", autokill)
				.putString("autoclean", autoclean).commit();
	}

	private static void screenOffFor(Duration time) {
		// The service is started before the broadcast so that it can react to the screen-off
		// event.
		Robolectric.buildService(TaskManagerService.class).create().startCommand(0, 1);
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// idleFor advances the paused main looper's clock by the given time and runs whatever
		// becomes due in that window.
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	@Test
	public void serviceShowsTheNotificationAndCleansAfterTheDelayOnceTheScreenIsOff() {
		settings(true, "10");
		screenOffFor(Duration.ofSeconds(5));

		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(SettingActivity.NOTIFICATION_ID));
		assertEquals(1, shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
		// At 5 s of a 10 s delay, the notification and one alarm exist, but nothing has been
		// killed yet.
		assertTrue(Device.KillingActivityManager.killed.isEmpty());

		// 5 + 6 = 11 s passes the delay, so the single user app from setUp is killed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(Arrays.asList("com.example.one"), Device.KillingActivityManager.killed);
	}

	@Test
	public void stoppedServiceTakesItsNotificationAway() {
		// startCommand(0, 1) passes no flags and start id 1. The notification must exist right
		// after start, with no screen event.
		ServiceController<TaskManagerService> service = Robolectric.buildService(TaskManagerService.class).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(SettingActivity.NOTIFICATION_ID));

		// destroy runs the service's onDestroy, after which the notification with the same id must
		// be gone.
		service.destroy();

		assertNull(shadowOf(nm).getNotification(SettingActivity.NOTIFICATION_ID));
	}

	@Test
	public void screenOffCleansNothingWithAutoKillOff() {
		settings(false, "10");
		// 11 s is past the 10 s delay, so an empty list shows that autokill false blocks the
		// clean, not that too little time passed.
		screenOffFor(Duration.ofSeconds(11));

		assertTrue(Device.KillingActivityManager.killed.isEmpty());
	}

	@Test
	public void bootStartsTheServiceOnlyWithAutostartOn() {
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Broadcasts are delivered on the main looper, so it must be idled before checking. With
		// autostart unset, no service is started.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app()).getNextStartedService());

		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("autostart", true).commit();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// The same broadcast after autostart is set to true starts TaskManagerService.
		assertEquals(TaskManagerService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}

	private static TextView widgetText(int id) {
		// Reads the content TextView from the view Robolectric holds for the widget id.
		return (TextView) shadowOf(android.appwidget.AppWidgetManager.getInstance(app()))
				.getViewFor(id).findViewById(R.id.id_textview_content);
	}

	@Test
	public void widgetShowsCountAndFreeMemoryOnEachAlarm() {
		ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(app()));
		int id = widgets.createWidget(TaskManagerAppWidgetProvider.class, R.layout.widget_main);
		// Right after the widget is created, its text is RAM.
		assertEquals("RAM", widgetText(id).getText().toString());

		// The widget's alarm is scheduled, fired by hand and delivered by idling. It must then
		// show 1/300M, meaning one user app and the 300 from setUp, and kill nothing.
		TaskManagerAppWidgetProvider.setAlarmService(app());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("1/300M", widgetText(id).getText().toString());
		assertTrue(Device.KillingActivityManager.killed.isEmpty());
	}

	@Test
	public void freeRamIsAShareOfTotalMemory() throws Exception {
		// Takes the kB figure from the first line of the host's /proc/meminfo, so the test needs a
		// host that has that file. 45% of it is set as free memory in MB: for example, 8000000 kB
		// gives 8000000*45/100/1024 = 3515.
		long totalKb = Long.parseLong(Files.readAllLines(Paths.get("/proc/meminfo")).get(0).split("\\s+")[1]);
		Device.freeMemory(totalKb * 45 / 100 / 1024);

		// With free memory at 45% of the total, the ram entry is expected to be "50", not "45".
		assertEquals("50", MainActivity.autoCleanProcess(app(), false).get("ram"));
	}

	@Test
	public void removingTheLastWidgetStopsItsAlarmUnlessTheNotificationUsesIt() {
		TaskManagerAppWidgetProvider provider = new TaskManagerAppWidgetProvider();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		provider.onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		provider.onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		// An ENABLED then DISABLED pair with notiicon unset still leaves one alarm scheduled.
		assertEquals(1, alarms.getScheduledAlarms().size());

		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("notiicon", false).commit();
		// Once notiicon is false, a second DISABLED cancels the alarm.
		provider.onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));

		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void widgetTapKillsTheBlackListAndCleansOrSaysThereIsNothing() {
		Device.userApp("com.example.black", "Black");
		// A second user app, marked true in black_info.
		app().getSharedPreferences("black_info", 0).edit().putBoolean("com.example.black", true).commit();
		ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(app()));
		int id = widgets.createWidget(TaskManagerAppWidgetProvider.class, R.layout.widget_main);

		// Clicking the widget's image view fires its pending intent, and idling the looper
		// delivers it.
		widgets.getViewFor(id).findViewById(R.id.id_imageview_widget).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The black-listed package is killed first, then the user app from setUp. Afterwards the
		// widget count drops to 0/300M.
		assertEquals(Arrays.asList("com.example.black", "com.example.one"), Device.KillingActivityManager.killed);
		assertEquals("结束了1个程序，释放内存0KB", ShadowToast.getTextOfLatestToast());
		assertEquals("0/300M", widgetText(id).getText().toString());

		widgets.getViewFor(id).findViewById(R.id.id_imageview_widget).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A second tap finds nothing left to kill, so a different toast is shown, and the widget
		// stays visible.
		assertEquals("没有可以结束的程序", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, widgets.getViewFor(id).getVisibility());
	}
}
