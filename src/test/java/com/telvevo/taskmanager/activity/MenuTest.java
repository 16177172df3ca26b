/*
 * Tests the dialog menu that a tap on a process row opens and the options menu of MainActivity,
 * with KillingActivityManager in place so a kill drops the process from the running list. setUp
 * clears the shared kill log, runs one user app and launches past the first-start page through
 * ProcessListTest.launch. rowMenu taps the first row, optionally picks a dialog item by its
 * MiscUtil index and drains the main looper. Options items are clicked as Menu.FIRST plus their
 * position, from 0 to 9.
 */
package com.telvevo.taskmanager.activity;

import static com.telvevo.taskmanager.Device.app;
import static com.telvevo.taskmanager.Device.nextActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.android.module.updata.MYUpdata;
import com.telvevo.taskmanager.Device;
import com.telvevo.taskmanager.service.TaskManagerService;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The row menu and the options menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.KillingActivityManager.class)
public class MenuTest {
	/**
	 * The activity under test; tests that change the running processes relaunch and replace it.
	 */
	private MainActivity activity;

	@Before
	public void setUp() {
		// killed is a static list shared by every test, so it is cleared before each one.
		Device.KillingActivityManager.killed.clear();
		Device.userApp("com.example.one", "One");
		activity = ProcessListTest.launch();
	}

	/** Taps the first row and picks an item of its menu. */
	private AlertDialog rowMenu(int item) {
		shadowOf((ListView) activity.findViewById(R.id.listbody)).performItemClick(0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// A negative index only opens the menu, leaving the dialog unanswered for inspection.
		if (item >= 0)
			shadowOf(dialog).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void rowMenuOffersTenActionsInMiscUtilsOrder() {
		AlertDialog dialog = rowMenu(-1);

		assertEquals("One", shadowOf(dialog).getTitle().toString());
		CharSequence[] items = shadowOf(dialog).getItems();
		assertEquals(10, items.length);
		// Items are looked up by the MiscUtil constants, so the check follows the order those
		// constants define.
		assertEquals("切换到该程序", items[MiscUtil.MENU_SWITCH].toString());
		assertEquals("卸载", items[MiscUtil.MENU_UNINSTALL].toString());
	}

	@Test
	public void switchStartsTheAppOrSaysItHasNoScreen() {
		rowMenu(MiscUtil.MENU_SWITCH);
		assertEquals("com.example.one.Main", nextActivity().getComponent().getClassName());

		// Emptying the process list and relaunching leaves only a package installed without a
		// launcher activity, so switching finds no screen and a toast says so.
		shadowOf((android.app.ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(new java.util.ArrayList<>());
		Device.install("com.example.service", "Service", 0, false);
		Device.run("com.example.service", 5);
		activity = ProcessListTest.launch();
		rowMenu(MiscUtil.MENU_SWITCH);
		assertEquals("该程序没有可以切换的界面", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ignoreAndBlackListItemsStoreThePackageAndOpenTheirList() {
		// Each item stores the row's package as true in its preference file and then opens the
		// matching list screen.
		rowMenu(MiscUtil.DIALOG_WHITE_LIST);
		assertTrue(app().getSharedPreferences("ignore_info", 0).getBoolean("com.example.one", false));
		assertEquals(IgnoreActivity.class.getName(), nextActivity().getComponent().getClassName());

		rowMenu(MiscUtil.DIALOG_BLACK_LIST);
		assertTrue(app().getSharedPreferences("black_info", 0).getBoolean("com.example.one", false));
		assertEquals(BlackListActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	@Test
	public void marketItemsOpenTheInstalledMarketAndShareStartsTheShareApp() {
		// The market and share items look for these packages, so both are installed first.
		Device.install("com.pelvodex.market.ui", "Market", 0, true);
		Device.install("com.pelvodex.miaochuan", "Share", 0, true);
		String[] keys = { "delete_system_app", "move_app", "manage" };
		for (int i = 0; i < 3; i++) {
			// The three market items sit at consecutive indices from ROOT_UNINSTALL; each sends
			// the same action with its own start_key, checked in the order delete_system_app,
			// move_app, manage.
			rowMenu(MiscUtil.ROOT_UNINSTALL + i);
			Intent market = nextActivity();
			assertEquals("start_pelvodex_market", market.getAction());
			assertEquals(keys[i], market.getStringExtra("start_key"));
		}

		rowMenu(MiscUtil.MIAOCHUAN_SHARE);
		assertEquals("com.pelvodex.miaochuan.Main", nextActivity().getComponent().getClassName());
	}

	@Test
	public void killDetailsAndUninstallActOnTheRowsPackage() {
		rowMenu(MiscUtil.MENU_KILL);
		// The shadowed kill records the package and removes its process, so the refreshed list has
		// no rows.
		assertEquals(Arrays.asList("com.example.one"), Device.KillingActivityManager.killed);
		assertEquals(0, ProcessListTest.rows(activity).size());

		// The process is run again and the list refreshed so a first row exists for the details
		// and uninstall items.
		Device.run("com.example.one", 6);
		ProcessListTest.click(activity, R.id.list_refresh);
		rowMenu(MiscUtil.MENU_DETAIL);
		Intent details = nextActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		// Both intents name the package as a package: URI.
		assertEquals("package:com.example.one", details.getDataString());

		rowMenu(MiscUtil.MENU_UNINSTALL);
		Intent uninstall = nextActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.one", uninstall.getDataString());
	}

	@Test
	public void optionsMenuHasTenItemsAndOpensTheListsAndSettings() {
		Menu menu = new RoboMenu(activity);
		// The menu is built into a RoboMenu so its size can be counted; the tenth item, index 9,
		// is the exit item.
		activity.onCreateOptionsMenu(menu);
		assertEquals(10, menu.size());
		assertEquals("退出", menu.getItem(9).getTitle().toString());

		// The first three items open the ignore list, the black list and the settings, in that
		// order.
		Class<?>[] screens = { IgnoreActivity.class, BlackListActivity.class, SettingActivity.class };
		for (int i = 0; i < 3; i++) {
			shadowOf(activity).clickMenuItem(Menu.FIRST + i);
			assertEquals(screens[i].getName(), nextActivity().getComponent().getClassName());
		}
	}

	@Test
	public void marketAndScannerItemsOpenTheInstalledApps() {
		Device.install("com.pelvodex.market.ui", "Market", 0, true);
		Device.install("com.google.zxing.android", "Scanner", 0, true);

		// Item 3 sends the market action with start_key square; item 4 starts the scanner's
		// launcher activity.
		shadowOf(activity).clickMenuItem(Menu.FIRST + 3);
		Intent market = nextActivity();
		assertEquals("start_pelvodex_market", market.getAction());
		assertEquals("square", market.getStringExtra("start_key"));

		shadowOf(activity).clickMenuItem(Menu.FIRST + 4);
		assertEquals("com.google.zxing.android.Main", nextActivity().getComponent().getClassName());
	}

	@Test
	public void updateItemAsksForAManualCheck() {
		// Earlier started services are cleared so the next one read is the service the update item
		// starts.
		shadowOf(app()).clearStartedServices();
		shadowOf(activity).clickMenuItem(Menu.FIRST + 5);

		// The update item stores checkSwitch true in the "my" preferences and starts the update
		// service.
		assertTrue(app().getSharedPreferences("my", 0).getBoolean("checkSwitch", false));
		assertEquals(MYUpdata.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aboutShowsTheVersionAndItsLinkAndMoreOpenTheBrowser() {
		// Item 7 opens the about dialog, whose link text starts a view intent; item 8 opens a view
		// intent for a web page.
		shadowOf(activity).clickMenuItem(Menu.FIRST + 7);
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("关于", shadowOf(about).getTitle().toString());
		TextView title = about.findViewById(R.id.id_about_content_title);
		assertEquals("任务管理器 1.8", title.getText().toString());
		about.findViewById(R.id.id_about_text3).performClick();
		assertEquals("http://www.about.example", nextActivity().getDataString());

		shadowOf(activity).clickMenuItem(Menu.FIRST + 8);
		Intent more = nextActivity();
		assertEquals(Intent.ACTION_VIEW, more.getAction());
		assertEquals("http://apps.example/down.html", more.getDataString());
	}

	@Test
	public void exitAfterTheFirstStartTearsDownTheNotificationTheAlarmAndTheService() {
		// Clearing user_info sends MainActivity down its first-start path, which posts the
		// notification and sets one alarm.
		app().getSharedPreferences("user_info", 0).edit().clear().commit();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getNotification(SettingActivity.NOTIFICATION_ID) != null);
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

		// Item 9 exits: it cancels the notification and the alarm and stops TaskManagerService.
		shadowOf(activity).clickMenuItem(Menu.FIRST + 9);

		assertNull(shadowOf(nm).getNotification(SettingActivity.NOTIFICATION_ID));
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		assertEquals(TaskManagerService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void exitWithTheNotificationSettingNeverTouchedTakesTheNotificationAway() {
		// Here the activity comes from launch() and the notiicon setting was never written, yet
		// the notification is posted and exit still removes it.
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getNotification(SettingActivity.NOTIFICATION_ID) != null);

		shadowOf(activity).clickMenuItem(Menu.FIRST + 9);

		assertNull(shadowOf(nm).getNotification(SettingActivity.NOTIFICATION_ID));
	}
}
