/*
 * Robolectric tests of downloads: the text screen's download of a typed title and link, the market
 * download from a process row's menu, a retry after a failed store, falling back to the browser
 * for a link that is not served, the wifi-triggered push offer with its later and download
 * buttons, and a service download from a server that never answers. Device provides the stub
 * server, activity waiting and install checks.
 */
package com.pelvodex.dwon;

import static com.telvevo.taskmanager.Device.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.pelvodex.dwon.util.Constants;
import com.telvevo.taskmanager.Device;
import com.telvevo.taskmanager.activity.MainActivity;
import com.telvevo.taskmanager.activity.MiscUtil;
import com.telvevo.taskmanager.activity.NotificationActivity;
import com.telvevo.taskmanager.activity.ProcessListTest;
import com.telvevo.taskmanager.activity.R;
import com.telvevo.taskmanager.service.SingleThreadDownLoadService;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** DownTask's downloads, and the push notice with its download service. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Before
	public void setUp() throws Exception {
		Device.server();
	}

	/**
	 * Fills the two EditText fields of TextActivity and clicks the view with id R.string.waitting;
	 * these views use R.string constants as their view ids.
	 */
	private static TextActivity download(String title, String link) {
		TextActivity activity = Robolectric.buildActivity(TextActivity.class).setup().get();
		((EditText) activity.findViewById(R.string.menu_more)).setText(title);
		((EditText) activity.findViewById(R.string.menu_exit)).setText(link);
		activity.findViewById(R.string.waitting).performClick();
		return activity;
	}

	@Test
	public void rowMenuMarketActionDownloadsTheMarketChecksItAndAsksToInstall() throws Exception {
		Device.userApp("com.example.one", "One");
		MainActivity activity = ProcessListTest.launch();
		// Clicks the first list row and picks MiscUtil.MARKET_UPDATE from the dialog that opens;
		// the market apk must be stored under its title and installed.
		shadowOf((ListView) activity.findViewById(R.id.listbody)).performItemClick(0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(MiscUtil.MARKET_UPDATE);

		Device.assertInstalls(new File(Constants.FILE_DOWNLOAD_PATH, "木蚂蚁电子市场.apk"), "market.apk");
	}

	@Test
	public void testScreenDownloadsItsLinkAndCanRunInTheBackground() throws Exception {
		download("Scanner", "http://down.example/a/10");
		Device.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Pressing the negative button must post notification 20120906, with the ticker 插件正在下载,
		// while the download continues.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The click is handled in turn with what the download has queued by then (its end may be
		// before or after it): run the main looper's tasks until the click's has run.
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// The loop also ends once the main looper is idle, so it cannot spin forever if the
		// notification never appears.
		while (shadowOf(nm).getNotification(20120906) == null && !main.isIdle())
			main.runOneTask();
		Notification background = shadowOf(nm).getNotification(20120906);
		assertNotNull(background);
		assertEquals("插件正在下载", background.tickerText);

		Device.assertInstalls(new File(Constants.FILE_DOWNLOAD_PATH, "Scanner.apk"), "barcodescanner.apk");
	}

	@Test
	public void downloadThatFailsToStoreIsTriedAgainAndInstalled() throws Exception {
		File stored = new File(Constants.FILE_DOWNLOAD_PATH, "Scanner.apk");
		// A directory is made at the file's path so that the first store fails; once that
		// attempt's dialog has closed, the directory is removed, and the retry must install the
		// file.
		stored.delete();
		stored.mkdirs();
		download("Scanner", "http://down.example/a/10");
		Device.idleUntil(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		stored.delete();

		Device.assertInstalls(stored, "barcodescanner.apk");
	}

	@Test
	public void aLinkTheServerDoesNotServeOpensTheBrowser() throws Exception {
		// The server does not serve this link, so the app must open it in an ACTION_VIEW activity
		// with no MIME type.
		download("Missing", "http://down.example/a/404");

		Intent browser = Device.awaitActivity();

		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://down.example/a/404", browser.getDataString());
		assertNull(browser.getType());
	}

	@Test
	public void wifiChangeOffersThePushedAppLaterWaitsAndDownloadStoresIt() throws Exception {
		Intent wifi = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// A network-state broadcast must lead to the push notice activity, carrying the pushed
		// app's title.
		app().sendBroadcast(wifi);
		Intent notice = Device.awaitActivity();
		assertEquals(NotificationActivity.class.getName(), notice.getComponent().getClassName());
		assertEquals("随手便签", notice.getStringExtra("title"));

		Robolectric.buildActivity(NotificationActivity.class, notice).setup();
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("随手便签，是否现在下载？", shadowOf(offer).getMessage().toString());
		// The neutral button puts the offer off; a second wifi broadcast right after it must not
		// open the notice again.
		offer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		app().sendBroadcast(wifi);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(Device.nextActivity());

		// Opening the notice again and pressing the positive button must start
		// SingleThreadDownLoadService, which the test then runs by hand.
		Robolectric.buildActivity(NotificationActivity.class, notice).setup();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = shadowOf(app()).getNextStartedService();
		assertEquals(SingleThreadDownLoadService.class.getName(), download.getComponent().getClassName());
		Robolectric.buildService(SingleThreadDownLoadService.class, download).create().startCommand(0, 1);

		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification[] done = new Notification[1];
		// Waits for a notification whose text says the download has finished, keeps it, and then
		// checks the stored bytes against the served file and that tapping it opens that file.
		Device.idleUntil(() -> {
			for (Notification n : shadowOf(nm).getAllNotifications())
				if ("下载完成，点击安装".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
					return (done[0] = n) != null;
			return false;
		});
		File stored = new File(Environment.getExternalStorageDirectory(), "notes.apk");
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/notes.apk")), Files.readAllBytes(stored.toPath()));
		assertEquals(Uri.fromFile(stored), shadowOf(done[0].contentIntent).getSavedIntent().getData());
	}

	@Test
	public void downloadFromASilentServerDoesNotHoldUpTheApp() throws Exception {
		// A ServerSocket on a free port lets connections open but never replies, so a request to
		// it would hang; startCommand must still return within 3 seconds.
		try (ServerSocket silent = new ServerSocket(0)) {
			Intent download = new Intent(app(), SingleThreadDownLoadService.class).putExtra("title", "Silent")
					.putExtra("link", "http://localhost:" + silent.getLocalPort() + "/silent.apk");
			long start = System.currentTimeMillis();
			Robolectric.buildService(SingleThreadDownLoadService.class, download).create().startCommand(0, 1);
			assertTrue(System.currentTimeMillis() - start < 3000);
		}
	}

	@Test
	public void pushNoticeDownloadWithoutStorageOnlySaysSo() {
		// With storage removed, the positive button must only show the no-card toast and start no
		// service.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Intent notice = new Intent(app(), NotificationActivity.class).putExtra("title", "T").putExtra("link", "http://x/y.apk");
		Robolectric.buildActivity(NotificationActivity.class, notice).setup();

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("没有找到存储卡，无法下载", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedService());
	}
}
