/*
 * Drives IgnoreActivity, BlackListActivity, SettingActivity and ShowWidgetActivity under
 * Robolectric, seeding the ignore_info and black_info preference files with package keys set to
 * true. The tests then check the rows shown, the removal dialogs and toasts, and the notification
 * and alarm state. The lists are filled off the main thread, so rows waits until the list is
 * loaded or its empty text shows, and removeFirst taps a row, confirms its dialog and drains the
 * main looper. Packages and processes come from Device's install, run and userApp helpers.
 */
package com.telvevo.taskmanager.activity;

import static com.telvevo.taskmanager.Device.app;
import static com.telvevo.taskmanager.Device.nextActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvevo.taskmanager.Device;
import com.telvevo.taskmanager.widget.TaskManagerAppWidgetProvider;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The ignore list, the black list and the settings. */
@RunWith(RobolectricTestRunner.class)
public class ListsAndSettingsTest {

	/** Waits for the list's worker thread, then returns the text of each row. */
	private static String[] rows(Activity activity, int list, int text) throws InterruptedException {
		ListView view = activity.findViewById(list);
		// The wait ends on either outcome: an adapter means rows were loaded, a visible empty text
		// means there were none, so an empty list does not run into the timeout.
		Device.idleUntil(() -> view.getAdapter() != null || activity.findViewById(text).getVisibility() == View.VISIBLE);
		// With no adapter the result is an empty array; each row is rebuilt from the adapter and
		// its second child is read as the label, for example "One" for com.example.one.
		String[] rows = new String[view.getAdapter() == null ? 0 : view.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = ((TextView) ((android.view.ViewGroup) view.getAdapter().getView(i, null, view)).getChildAt(1)).getText().toString();
		return rows;
	}

	/** Taps the first row and confirms. */
	private static void removeFirst(Activity activity, int list) {
		shadowOf((ListView) activity.findViewById(list)).performItemClick(0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The positive button carries out the removal; the idle after it lets the work it posted
		// run before the caller asserts on preferences, toasts or the list.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void ignoreListShowsRunningIgnoredAppsAndRemovesOnConfirm() throws Exception {
		// userApp both installs and runs the package; the next test installs without running and
		// gets no row, so the screen lists ignored packages only while they run.
		Device.userApp("com.example.one", "One");
		app().getSharedPreferences("ignore_info", 0).edit().putBoolean("com.example.one", true).commit();
		Activity activity = Robolectric.buildActivity(IgnoreActivity.class).setup().get();
		assertEquals("One", rows(activity, R.id.listbody2, R.id.id_ignore_textview_null)[0]);

		removeFirst(activity, R.id.listbody2);

		// Confirming deletes the key from ignore_info rather than storing false.
		assertFalse(app().getSharedPreferences("ignore_info", 0).contains("com.example.one"));
		assertEquals("One 已从忽略名单中移除", ShadowToast.getTextOfLatestToast());
		// The list reloads after the removal, so the test waits until the empty text shows.
		Device.idleUntil(() -> activity.findViewById(R.id.id_ignore_textview_null).getVisibility() == View.VISIBLE);
	}

	@Test
	public void ignoreListWithNothingRunningShowsItsEmptyText() throws Exception {
		// install alone leaves the package out of the running processes, so its ignore_info entry
		// yields no row.
		Device.install("com.example.one", "One", 0, true);
		app().getSharedPreferences("ignore_info", 0).edit().putBoolean("com.example.one", true).commit();
		Activity activity = Robolectric.buildActivity(IgnoreActivity.class).setup().get();

		assertEquals(0, rows(activity, R.id.listbody2, R.id.id_ignore_textview_null).length);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.id_ignore_textview_null).getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void blackListDrawsInstalledBlackListedAppsWithIconsAndRemovesOnConfirm() throws Exception {
		// Two installed launcher apps, both marked true in black_info; installed is enough here,
		// neither is run.
		for (String name : new String[] { "Black", "Dark" }) {
			Device.install("com.example." + name.toLowerCase(), name, 0, true);
			app().getSharedPreferences("black_info", 0).edit().putBoolean("com.example." + name.toLowerCase(), true).commit();
		}
		// no icon of its own: the default icon, an adaptive one
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo("com.example.dark").applicationInfo.icon = 0;
		// visible() attaches the window so the measure, layout and draw below create real child
		// views for the list.
		Activity activity = Robolectric.buildActivity(BlackListActivity.class).setup().visible().get();
		assertEquals("[Black, Dark]", Arrays.toString(rows(activity, R.id.listbody3, R.id.id_black_textview_null)));
		View window = activity.getWindow().getDecorView();
		// Exact 480 by 800 specs give the list a size, so both rows are laid out as children and
		// their icons can be checked.
		window.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		window.layout(0, 0, 480, 800);
		window.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		ListView list = activity.findViewById(R.id.listbody3);
		// Two children means both rows were drawn; each row's first child must hold a drawable,
		// including the package whose icon id was set to zero.
		assertEquals(2, list.getChildCount());
		for (int i = 0; i < 2; i++)
			assertNotNull(((ImageView) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getDrawable());

		// Rows were in the order [Black, Dark], so the first removal takes Black.
		removeFirst(activity, R.id.listbody3);

		assertFalse(app().getSharedPreferences("black_info", 0).contains("com.example.black"));
		assertEquals("Black 已从黑名单中移除", ShadowToast.getTextOfLatestToast());
		// The second removal empties the list, after which the wait for the empty text must end.
		removeFirst(activity, R.id.listbody3);
		Device.idleUntil(() -> activity.findViewById(R.id.id_black_textview_null).getVisibility() == View.VISIBLE);
	}

	@Test
	public void emptyBlackListShowsItsEmptyText() throws Exception {
		Activity activity = Robolectric.buildActivity(BlackListActivity.class).setup().get();

		assertEquals(0, rows(activity, R.id.listbody3, R.id.id_black_textview_null).length);
		// With nothing black-listed the list view itself is GONE, not only empty.
		assertEquals(View.GONE, activity.findViewById(R.id.listbody3).getVisibility());
	}

	@Test
	public void notificationIconSettingPostsOrCancelsTheNotificationAndTheAlarm() {
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		CheckBoxPreference notiicon = (CheckBoxPreference) activity.findPreference("notiicon");
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);

		// Switching off and then on makes the checked state a real change whatever the stored
		// starting value was.
		notiicon.setChecked(false);
		notiicon.setChecked(true);
		assertNotNull(shadowOf(nm).getNotification(SettingActivity.NOTIFICATION_ID));
		// The repeating alarm set up with the notification has a 20000 ms interval here.
		assertEquals(20000, shadowOf(alarms).peekNextScheduledAlarm().interval);

		notiicon.setChecked(false);
		// Turning the setting off removes both the notification and the alarm.
		assertNull(shadowOf(nm).getNotification(SettingActivity.NOTIFICATION_ID));
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	@Test
	public void notificationIconOffKeepsTheAlarmForAWidget() {
		// The widget's alarm is set and a widget instance is created before the settings screen
		// opens, so turning the notification off must leave exactly that one alarm.
		TaskManagerAppWidgetProvider.setAlarmService(app());
		shadowOf(AppWidgetManager.getInstance(app())).createWidget(TaskManagerAppWidgetProvider.class, R.layout.widget_main);
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

		((CheckBoxPreference) activity.findPreference("notiicon")).setChecked(false);

		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
	}

	@Test
	public void refreshIntervalRestartsTheAlarm() {
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		ListPreference refresh = (ListPreference) activity.findPreference("refreshdata");

		// The stored value 60 gives a 60000 ms interval, and the old alarm is replaced, leaving
		// one.
		refresh.setValue("60");

		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		assertEquals(60000, shadowOf(alarms).peekNextScheduledAlarm().interval);
	}

	@Test
	public void widgetHelpOpensItsScreenWhichItsButtonCloses() {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		Preference help = settings.findPreference("helpwidget");
		// The listener is called directly, as a tap on the preference would call it.
		help.getOnPreferenceClickListener().onPreferenceClick(help);
		// The start is only recorded as an intent; ShowWidgetActivity is built on its own below to
		// test that its button finishes it.
		assertEquals(ShowWidgetActivity.class.getName(), nextActivity().getComponent().getClassName());

		Activity screen = Robolectric.buildActivity(ShowWidgetActivity.class).setup().get();
		screen.findViewById(R.id.id_bt_close).performClick();
		assertTrue(screen.isFinishing());
	}
}
