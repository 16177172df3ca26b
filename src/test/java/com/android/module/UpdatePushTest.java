/*
 * Robolectric tests of the update and push flow. They take the services the app queued from the
 * shadow application, build them as Android would, open the module dialogs, press their buttons,
 * and check the downloads, notifications, toasts, preferences and alarms that follow. Device
 * provides the stub server, the notification log, activity waiting and install checks.
 */
package com.android.module;

import static com.telvevo.taskmanager.Device.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.android.module.push.MYPush;
import com.android.module.push.MYPushDialog;
import com.android.module.updata.MYUpdata;
import com.android.module.updata.MYUpdataDialog;
import com.app.module.midlet.MY;
import com.app.module.midlet.MYData;
import com.app.module.midlet.MYPushClock;
import com.telvevo.taskmanager.Device;
import com.telvevo.taskmanager.activity.MainActivity;
import com.telvevo.taskmanager.activity.ProcessListTest;
import com.telvevo.taskmanager.activity.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The update check and the push of other apps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.NotificationLog.class)
public class UpdatePushTest {
	private NotificationManager nm;

	@Before
	public void setUp() throws Exception {
		Device.server();
		// The shared notification log is emptied before every test, so notifications left by an
		// earlier test cannot satisfy later checks.
		Device.NotificationLog.posted.clear();
		nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The service the app started last, created as Android does. */
	private static <T extends Service> ServiceController<T> startedService(Class<T> type) {
		return Robolectric.buildService(type, nextStart(type)).create();
	}

	private static Intent nextStart(Class<?> type) {
		Intent intent;
		// Discards queued intents for other classes until one for the given class appears; if none
		// is left, getNextStartedService returns null and the loop fails with a
		// NullPointerException rather than waiting.
		while (!(intent = shadowOf(app()).getNextStartedService()).getComponent().getClassName().equals(type.getName()))
			;
		return intent;
	}

	/** Opens a module dialog, checks its texts and presses OK or cancel; returns its service start. */
	private static Intent answer(Class<? extends Activity> dialog, Class<?> service, String name, String title, boolean ok)
			throws Exception {
		// setup runs the dialog through create, start and resume, so onCreate has already filled
		// the title before it is read.
		Activity activity = Robolectric.buildActivity(dialog, Device.awaitActivity()).setup().get();
		assertEquals(title, ((TextView) activity.findViewById(id("top" + name))).getText().toString());
		// The button id is the prefix plus the module name, matching how the dialog finds its own
		// views, for example myokbuttonindex.
		activity.findViewById(id((ok ? "myokbutton" : "mycancelbutton") + name)).performClick();
		return nextStart(service);
	}

	private static int id(String name) throws Exception {
		// Reads the R.id constant by reflection, so a misspelled id fails with
		// NoSuchFieldException.
		return R.id.class.getField(name).getInt(null);
	}

	@Test
	public void startOffersTheNewVersionAndOkDownloadsAndInstallsIt() throws Exception {
		ProcessListTest.launch();
		ServiceController<MYUpdata> update = startedService(MYUpdata.class);

		Intent ok = answer(MYUpdataDialog.class, MYUpdata.class, "index", "任务管理器 1.9", true);
		assertEquals(1, ok.getIntExtra("downtype", 0));
		// The OK intent goes to the update service that was already created, as a second start
		// with start id 2.
		update.withIntent(ok).startCommand(0, 2);
		// a fast download may have ended and taken it away by now
		assertTrue(Device.NotificationLog.posted.contains(MYData.INDEXNOTIID));

		Device.assertInstalls(new File(MYData.EXTERNALSTORAGE, "taskmanager-9.apk"), "taskmanager-9.apk");
	}

	@Test
	public void updateDownloadWhoseStorageGoesAwayLeavesNoProgress() throws Exception {
		ProcessListTest.launch();
		ServiceController<MYUpdata> update = startedService(MYUpdata.class);
		Intent ok = answer(MYUpdataDialog.class, MYUpdata.class, "index", "任务管理器 1.9", true);
		// Storage goes away after OK but before the service handles that start, so the service
		// finds no storage at download time.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		update.withIntent(ok).startCommand(0, 2);

		assertGivesUpWithoutProgress(update.get(), MYData.INDEXNOTIID);
	}

	@Test
	public void servicesStartedWithoutStorageOrWithoutIntentStopQuietly() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed, even a download request with downtype 1 must end with the service
		// stopping itself.
		ServiceController<MYUpdata> update = Robolectric.buildService(MYUpdata.class, new Intent().putExtra("downtype", 1));
		update.create().startCommand(0, 1);
		assertTrue(shadowOf(update.get()).isStoppedBySelf());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// restarted by the system after being killed: no intent
		Robolectric.buildService(MYPush.class).create().get().onStart(null, 1);
		Robolectric.buildService(MYUpdata.class).create().get().onStart(null, 1);
	}

	@Test
	public void manualCheckOfAnUpToDateAppSaysItIsTheLatest() throws Exception {
		// Raises the installed versionCode to 9 before launch; the manual check must then report
		// the latest version and open no dialog.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 9;
		MainActivity activity = ProcessListTest.launch();
		// Clears the starts made by launch, so startedService finds the one queued by checkUpdate.
		shadowOf(app()).clearStartedServices();

		MY.checkUpdate(activity);
		startedService(MYUpdata.class);

		Device.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("The current for the latest version", ShadowToast.getTextOfLatestToast());
		assertNull(Device.nextActivity());
	}

	/** Starts the push check, opens its notice's dialog and presses OK. */
	private ServiceController<MYPush> pushAndOk() throws Exception {
		ServiceController<MYPush> push = Robolectric.buildService(MYPush.class).create();
		Device.idleUntil(() -> shadowOf(nm).getNotification(MYData.PUSHDIALOGID) != null);
		Notification notice = shadowOf(nm).getNotification(MYData.PUSHDIALOGID);
		assertEquals("随手便签", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		notice.contentIntent.send();
		// The OK intent is attached to the same controller, so the caller's startCommand delivers
		// it to the already created service.
		return push.withIntent(answer(MYPushDialog.class, MYPush.class, "push", "随手便签", true));
	}

	/** Waits for the service to give up, then for its progress loop to have stopped for good. */
	private void assertGivesUpWithoutProgress(Service service, int notification) throws Exception {
		Device.idleUntil(() -> shadowOf(service).isStoppedBySelf());
		// Once the service has stopped itself, the sleep gives a progress loop that is still
		// running time to post again, which the null checks would then catch.
		Thread.sleep(2500);
		assertNull(shadowOf(nm).getNotification(notification));
		assertNull(Device.nextActivity());
	}

	@Test
	public void pushPostsANotificationWhoseDialogDownloadsAndInstallsOnOk() throws Exception {
		pushAndOk().startCommand(0, 2);

		Device.assertInstalls(new File(MYData.EXTERNALSTORAGE, "notes.apk"), "notes.apk");
	}

	@Test
	public void pushOkWithoutStorageSaysSoAndStoresNothing() throws Exception {
		ServiceController<MYPush> push = pushAndOk();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		push.startCommand(0, 2);

		Device.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(MYData.SDERROR, ShadowToast.getTextOfLatestToast());
		assertGivesUpWithoutProgress(push.get(), MYData.PUSHDOWNID);
		assertFalse(new File(MYData.EXTERNALSTORAGE, "notes.apk").exists());
	}

	@Test
	public void pushDownloadOfAFileNoLongerServedLeavesNoProgress() throws Exception {
		ServiceController<MYPush> push = pushAndOk();
		// Moves the file away so the stub server no longer serves it; the finally block moves it
		// back for later tests.
		Path served = Paths.get("stubs/server/files/notes.apk"), away = Paths.get("target/notes.apk");
		Files.move(served, away, StandardCopyOption.REPLACE_EXISTING);
		try {
			push.startCommand(0, 2);
			assertGivesUpWithoutProgress(push.get(), MYData.PUSHDOWNID);
		} finally {
			Files.move(away, served);
		}
	}

	@Test
	public void cancelIsRememberedAndTheAlarmChecksAgain() throws Exception {
		ServiceController<MYPush> push = Robolectric.buildService(MYPush.class).create();
		Device.idleUntil(() -> shadowOf(nm).getNotification(MYData.PUSHDIALOGID) != null);
		shadowOf(nm).getNotification(MYData.PUSHDIALOGID).contentIntent.send();

		// Cancel must save pushcancel in the "my" preferences, remove the notice and schedule a
		// repeating alarm.
		push.withIntent(answer(MYPushDialog.class, MYPush.class, "push", "随手便签", false)).startCommand(0, 2);

		assertTrue(app().getSharedPreferences("my", 0).getBoolean("pushcancel", false));
		assertNull(shadowOf(nm).getNotification(MYData.PUSHDIALOGID));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		// 21600 seconds is six hours, and the interval is in milliseconds, so it must be
		// 21,600,000.
		assertEquals(21600 * 1000L, alarms.peekNextScheduledAlarm().interval);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// Firing the alarm sends the broadcast to MYPushClock; idling the main looper runs its
		// onReceive, which queues the MYPush start read next.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent again = shadowOf(app()).getNextStartedService();
		assertEquals(MYPush.class.getName(), again.getComponent().getClassName());
		MYPush checkAgain = Robolectric.buildService(MYPush.class, again).create().get();
		// After the earlier cancel, the new check must stop itself without posting the notice
		// again.
		Device.idleUntil(() -> shadowOf(checkAgain).isStoppedBySelf());
		assertNull(shadowOf(nm).getNotification(MYData.PUSHDIALOGID));
	}
}
