package com.telvevo.taskmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.RemoteViews;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The device the tests set up: installed and running packages, and an ActivityManager whose kills
 * end the process, as they do on a phone.
 */
public class Device {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Installs a package; with launcher, it gets a launcher activity. */
	public static void install(String pkg, String label, int flags, boolean launcher) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = 1;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.processName = pkg;
		info.applicationInfo.flags = flags;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.icon = android.R.drawable.ic_menu_info_details;
		shadowOf(app().getPackageManager()).installPackage(info);
		if (launcher) {
			ComponentName main = new ComponentName(pkg, pkg + ".Main");
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
			shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
		}
	}

	/** Adds a running process. */
	public static void run(String processName, long pid) {
		ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> running = new ArrayList<>();
		if (am.getRunningAppProcesses() != null)
			running.addAll(am.getRunningAppProcesses());
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		info.processName = processName;
		info.pid = (int) pid;
		info.pkgList = new String[] { processName };
		running.add(info);
		shadowOf(am).setProcesses(running);
	}

	/** Sets the free memory the ActivityManager reports. */
	public static void freeMemory(long megabytes) {
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = megabytes * 1024 * 1024;
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
	}

	/** Installs a user app and runs it with a pid that is no process here. */
	public static void userApp(String pkg, String label) {
		install(pkg, label, 0, true);
		run(pkg, 900000 + pkg.length());
	}

	/** Runs the main looper until done, for at most ten seconds of real time. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; !done.getAsBoolean(); i++) {
			if (i == 200)
				throw new AssertionError("timed out");
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Starts the stub server of stubs/server once, on port 80, and mounts the storage. */
	public static void server() throws IOException {
		stubserver.StubServer.start(80, "stubs/server");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Waits for the next activity that is started. */
	public static Intent awaitActivity() throws InterruptedException {
		Intent[] started = new Intent[1];
		idleUntil(() -> (started[0] = nextActivity()) != null);
		return started[0];
	}

	/** Waits for the installer to be asked for apk, which must hold the stub server's file served. */
	public static void assertInstalls(File apk, String served) throws Exception {
		Intent install = awaitActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files", served)), Files.readAllBytes(apk.toPath()));
	}

	/** The next activity that was started, or null. */
	public static Intent nextActivity() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** An ActivityManager whose kills end the process. */
	@Implements(ActivityManager.class)
	public static class KillingActivityManager extends ShadowActivityManager {
		public static List<String> killed = new ArrayList<>();

		@Implementation
		@Override
		protected void killBackgroundProcesses(String packageName) {
			killed.add(packageName);
			List<ActivityManager.RunningAppProcessInfo> left = new ArrayList<>();
			for (ActivityManager.RunningAppProcessInfo p : getRunningAppProcesses())
				if (!p.processName.equals(packageName))
					left.add(p);
			setProcesses(left);
		}
	}

	/** A NotificationManager that keeps the ids of all it was given, so that a short-lived one is seen. */
	@Implements(NotificationManager.class)
	public static class NotificationLog extends ShadowNotificationManager {
		public static List<Integer> posted = new CopyOnWriteArrayList<>();

		@Implementation
		@Override
		protected void notify(String tag, int id, Notification notification) {
			posted.add(id);
			super.notify(tag, id, notification);
		}
	}

	/** A home screen that updates a provider's widgets as Android does. */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}
}
