/*
 * Tests MainActivity's process list: which running packages become rows and in what order, the
 * title and notification counts, the first-start help and shortcut, refresh and the two clean
 * buttons. setUp clears the kill log and has the ActivityManager report 512 MB free. launch,
 * shared with MenuTest, marks the first start as done and puts the app's own package in the ignore
 * list before building the activity. rows rebuilds each adapter row to read its name and memory
 * texts, and notificationText reads the posted notification's text or null.
 */
package com.telvevo.taskmanager.activity;

import static com.telvevo.taskmanager.Device.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvevo.taskmanager.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The process list, first start, refresh, the two cleans, the notification. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.KillingActivityManager.class)
public class ProcessListTest {

	@Before
	public void setUp() {
		Device.KillingActivityManager.killed.clear();
		Device.freeMemory(512);
	}

	/** Starts the app as the launcher does, past the first-start help page. */
	public static MainActivity launch() {
		// temp in user_info skips the first-start help page; the app's own package goes into
		// ignore_info as the first start itself would put it.
		app().getSharedPreferences("user_info", 0).edit().putBoolean("temp", true).commit();
		app().getSharedPreferences(MainActivity.IGNORE_INFO, 0).edit().putBoolean(app().getPackageName(), true).commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling lets the work a click posts finish before the caller reads the list, toasts or
		// the kill log.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> rows(MainActivity activity) {
		List<String> rows = new ArrayList<>();
		ListView list = activity.findViewById(R.id.listbody);
		ListAdapter adapter = list.getAdapter();
		// A list with no adapter yet yields an empty result.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			// Each entry joins name and memory text with a space, for example "Big" followed by
			// its memory label.
			rows.add(((TextView) row.findViewById(R.id.list_name)).getText() + " "
					+ ((TextView) row.findViewById(R.id.list_size)).getText());
		}
		return rows;
	}

	static String notificationText() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(SettingActivity.NOTIFICATION_ID);
		// null when nothing is posted under NOTIFICATION_ID, otherwise the notification's
		// EXTRA_TEXT.
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void listsRunningUserAppsBiggestMemoryFirst() throws Exception {
		// A real sleep process gives Small a live pid other than this JVM; Big gets this JVM's own
		// pid, so its memory is larger and must be nonzero to come first.
		Process sleeper = new ProcessBuilder("sleep", "60").start();
		try {
			Device.install("com.example.small", "Small", 0, true);
			Device.run("com.example.small", sleeper.pid());
			Device.install("com.example.big", "Big", 0, true);
			Device.run("com.example.big", ProcessHandle.current().pid());
			// A system app with the updated flag is listed, while the plain system app below is
			// not; pid 999999 is no process here, so its memory text is the fixed string asserted
			// below.
			Device.install("com.example.updated", "Updated", ApplicationInfo.FLAG_SYSTEM
					| ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, false);
			Device.run("com.example.updated", 999999);
			Device.install("com.android.phone", "Phone", ApplicationInfo.FLAG_SYSTEM, false);
			Device.run("com.android.phone", 1);
			Device.userApp("com.example.ignored", "Ignored");
			Device.userApp("com.example.black", "Black");
			// Of the eight processes only three rows remain: the ignored and black-listed apps,
			// the plain system app and the :remote process of Big add none.
			Device.run("com.example.big:remote", 2);
			app().getSharedPreferences(MainActivity.IGNORE_INFO, 0).edit().putBoolean("com.example.ignored", true).commit();
			app().getSharedPreferences(MainActivity.BLACK_INFO, 0).edit().putBoolean("com.example.black", true).commit();

			MainActivity activity = launch();

			List<String> rows = rows(activity);
			assertEquals(3, rows.size());
			assertTrue(rows.get(0), rows.get(0).matches("Big 内存：[1-9]\\d*M"));
			assertTrue(rows.get(1), rows.get(1).matches("Small 内存：\\d+M"));
			assertEquals("Updated 内存：未知", rows.get(2));
			String title = ((TextView) activity.findViewById(R.id.id_textview_main_title)).getText().toString();
			// The title counts the three rows and shows the 512 set in setUp.
			assertEquals("进程数：3\t可用内存：512MB", title);
			assertEquals(View.GONE, activity.findViewById(R.id.id_linearlayout_datanull).getVisibility());
		} finally {
			// The sleep process is destroyed even when an assertion fails.
			sleeper.destroy();
		}
	}

	@Test
	public void showsTheEmptyViewWhenNothingIsLeft() {
		// The only running user app is ignored, so the list is empty, the empty view shows and the
		// progress bar is hidden.
		Device.userApp("com.example.ignored", "Ignored");
		app().getSharedPreferences(MainActivity.IGNORE_INFO, 0).edit().putBoolean("com.example.ignored", true).commit();

		MainActivity activity = launch();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.id_linearlayout_datanull).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.id_linearlayout_progressbar).getVisibility());
	}

	@Test
	public void firstStartShowsHelpIgnoresItselfAndAddsTheShortcut() {
		// Building without launch() takes the first-start path: help shown, own package ignored
		// and a notification counting zero processes.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.id_linearlayout_help).getVisibility());
		assertTrue(app().getSharedPreferences(MainActivity.IGNORE_INFO, 0).getBoolean(app().getPackageName(), false));
		assertEquals("进程数：0\t可用内存：512M", notificationText());

		((CheckBox) activity.findViewById(R.id.id_checkbox_help)).setChecked(true);
		// With the box checked, closing the help shows the main body and broadcasts the shortcut
		// install intent as the first broadcast.
		activity.findViewById(R.id.id_button_help).performClick();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.id_linearlayout_mian_body).getVisibility());
		Intent shortcut = shadowOf(app()).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("任务管理器", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
	}

	@Test
	public void helpWithTheBoxClearedAddsNoShortcut() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		((CheckBox) activity.findViewById(R.id.id_checkbox_help)).setChecked(false);
		// With the box cleared no broadcast is sent at all.
		activity.findViewById(R.id.id_button_help).performClick();

		assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());
	}

	@Test
	public void refreshRebuildsTheListAndReplacesTheNotification() {
		// Two is installed but not running, so the first count is 1; running it and refreshing
		// raises it to 2.
		Device.userApp("com.example.one", "One");
		Device.install("com.example.two", "Two", 0, true);
		MainActivity activity = launch();
		assertEquals("进程数：1\t可用内存：512M", notificationText());

		Device.run("com.example.two", 4);
		click(activity, R.id.list_refresh);

		assertEquals(2, rows(activity).size());
		assertEquals("刷新完成", ShadowToast.getTextOfLatestToast());
		assertEquals("进程数：2\t可用内存：512M", notificationText());
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The refresh replaces the notification under the same id, leaving one in the manager.
		assertEquals(1, shadowOf(nm).size());
	}

	@Test
	public void notificationSettingOffLeavesTheStatusBarAlone() {
		// notiicon false in the default preferences means launch posts no notification.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("notiicon", false).commit();
		Device.userApp("com.example.one", "One");

		launch();

		assertEquals(null, notificationText());
	}

	@Test
	public void cleanSelectedKillsTheCheckedRowsOnly() {
		Device.userApp("com.example.one", "One");
		Device.userApp("com.example.two", "Two");
		MainActivity activity = launch();
		ListView list = activity.findViewById(R.id.listbody);
		View row = list.getAdapter().getView(0, null, list);
		// Row order between One and Two is not fixed, so the expected package is derived from the
		// first row's name lowercased.
		String name = ((TextView) row.findViewById(R.id.list_name)).getText().toString();
		((CheckBox) row.findViewById(R.id.list_check)).setChecked(true);

		click(activity, R.id.id_button_cleanall);

		// Only the checked row's package is killed, leaving one row.
		assertEquals(Arrays.asList("com.example." + name.toLowerCase()), Device.KillingActivityManager.killed);
		assertEquals(1, rows(activity).size());
	}

	@Test
	public void cleanSelectedWithNothingCheckedOnlyAsks() {
		Device.userApp("com.example.one", "One");
		MainActivity activity = launch();

		click(activity, R.id.id_button_cleanall);

		// With nothing checked the button only shows a toast and kills nothing.
		assertEquals("请先勾选要结束的程序", ShadowToast.getTextOfLatestToast());
		assertTrue(Device.KillingActivityManager.killed.isEmpty());
	}

	@Test
	public void cleanAllKillsEveryListedApp() {
		Device.userApp("com.example.one", "One");
		Device.userApp("com.example.two", "Two");
		MainActivity activity = launch();

		// This button kills every listed package, here two, then shows the empty view.
		click(activity, R.id.id_button_clean_2);

		assertEquals(2, Device.KillingActivityManager.killed.size());
		assertTrue(rows(activity).isEmpty());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.id_linearlayout_datanull).getVisibility());
	}

	@Test
	public void cleanAllSparesItselfAndCloses() {
		Device.userApp("com.example.one", "One");
		MainActivity activity = launch();
		// The app's own package is taken off the ignore list and the list refreshed; clean all
		// then kills only com.example.one and finishes the activity.
		app().getSharedPreferences(MainActivity.IGNORE_INFO, 0).edit().remove(app().getPackageName()).commit();
		click(activity, R.id.list_refresh);

		click(activity, R.id.id_button_clean_2);

		assertEquals(Arrays.asList("com.example.one"), Device.KillingActivityManager.killed);
		assertNotNull(activity);
		assertTrue(activity.isFinishing());
	}
}
