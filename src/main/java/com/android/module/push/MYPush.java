/*
 * Checks a remote server for an app update and lets the user download and install it, running as a
 * started Android service with no binding. Start-up checks external storage, sets shared
 * configuration in the static MYData fields, removes previously downloaded files and then queries
 * the server on a background thread. If the reply names a new push id, a notification opens
 * MYPushDialog. A later start with the "downtype" extra either downloads the APK or records a
 * decline. During a download, one worker thread streams the file and updates the `current`
 * percentage, while a second thread reads that value to redraw a progress notification once a
 * second.
 */
package com.android.module.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.app.module.midlet.MYData;
import com.app.module.midlet.MYPushClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MYPush extends Service implements Runnable {
	/**
	 * Raw server reply, download address and file name. They keep their initial MYData.ERROR value
	 * until haveUpdata parses a reply in this service instance.
	 */
	private String download = MYData.ERROR;
	private String downURL = MYData.ERROR;
	private String apkname = MYData.ERROR;
	/**
	 * Byte counters for the running download: bytes read so far and the Content-Length reported by
	 * the server.
	 */
	private int currentdownload = 0;
	private int totaldownload = 0;
	private NotificationManager notiManager;
	/**
	 * One Notification object serves both the offer notification and the download notification, so
	 * flags set for the offer (such as FLAG_AUTO_CANCEL) are still set when the download
	 * notification reuses it.
	 */
	private Notification noti = new Notification();
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private Thread thread;
	/**
	 * Download progress in percent, written by the download thread and read by the progress thread
	 * in run(); 100 ends that loop.
	 */
	private int current = 0;
	/**
	 * Volatile because it is set true on the caller's thread and cleared in the download thread's
	 * finally block, while run() reads it on a third thread.
	 */
	private volatile boolean isRun;
	private String downtitle;
	private String dialogchoice;
	private Intent notiIntent;
	/**
	 * A single Message is reused for both error codes; `what` 0 means a bad address or file name
	 * and 1 means storage is not mounted.
	 */
	private Message message = new Message();

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the service, which is
	 * the main thread, so download-thread errors turn into toasts on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				showImageToast(MYData.ADDRESSERROR);
				break;

			case 1:
				showImageToast(MYData.SDERROR);
				break;

			}
		}
	};

	/**
	 * Returning null means clients can only start this service, not bind to it.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Without mounted external storage, initData never runs and `editor` stays null; onStart
		// checks for exactly that case.
		if (Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			initData();
		} else {
			stopSelf();
		}

	}

	/**
	 * Fills the shared MYData configuration, opens the preference editor and picks error texts
	 * from the device locale. Locale "zh_CN" gets Chinese texts and is stored as "zh_CN"; every
	 * other locale, en_US included, gets English texts and is stored as "en_US".
	 */
	private void checkLanguage() {
		MYData.ERROR = "unknown";

		// Default push interval of six hours: 1000 * 60 * 60 * 6 = 21,600,000 ms. setPushAlarm
		// uses it when no positive server frequency is stored.
		MYData.PUSHALARM = (long) 1000 * 60 * 60 * 6;
		MYData.SHAREPUSHCANCEL = "pushcancel";
		MYData.SHAREPUSHOPEN = "pushopen";
		MYData.SHAREPUSHID = "pushid";
		MYData.SHAREPUSHFREQUENCY = "frequency";
		MYData.SHAREWIFI = "wifionly";
		MYData.SHARENAME = "my";
		MYData.SHARELANGUAGE = "language";
		MYData.SHAREPUSH = "pushurl";
		MYData.SHAREINDEXAPKNAME = "indexapkname";
		MYData.SHAREPUSHAPKNAME = "pushapkname";
		MYData.CONNJSONKEY = "jsonmap";
		MYData.CONNJSONSKEY = "androidlistalldata";
		MYData.APPPUSHURL = "http://update.example/update/push/";
		MYData.EXTERNALSTORAGE = Environment.getExternalStorageDirectory().toString()
				+ "/MYSoft/";

		MYData.PUSHDIALOGID = 20001;
		MYData.PUSHDOWNID = 30001;

		MYData.CONNTIME = 2000;
		// The editor is created only here, so anything that writes preferences depends on
		// checkLanguage having run through initData.
		sharedPreferences = getSharedPreferences(MYData.SHARENAME, Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();

		Resources resources = getResources();
		Configuration configuration = resources.getConfiguration();
		String language = configuration.locale.toString();

		if (language.equalsIgnoreCase("zh_CN")) {
			// 如果是中文,把“语言”的键值置为中文

			editor.putString(MYData.SHARELANGUAGE, "zh_CN").commit();
			MYData.ADDRESSERROR = "     下载失败\n 更新地址错误";
			MYData.CHECKUPDATAERROR = "     更新失败\n 检测升级失败";
			MYData.SDERROR = "     下载失败\n请检测内存卡状态";

		} else if (language.equalsIgnoreCase("en_US")) {

			editor.putString(MYData.SHARELANGUAGE, "en_US").commit();
			MYData.ADDRESSERROR = "        updata error\ndownload address error";
			MYData.CHECKUPDATAERROR = "          updata error\ncheck updata fail";
			MYData.SDERROR = "          updata error\nplease check your SD card";

		} else {

			editor.putString(MYData.SHARELANGUAGE, "en_US").commit();
			MYData.ADDRESSERROR = "        updata error\ndownload address error";
			MYData.CHECKUPDATAERROR = "          updata error\ncheck updata fail";
			MYData.SDERROR = "          updata error\nplease check your SD card";

		}
	}
 
	/**
	 * Progress thread started by managerOkEvent. It redraws the download notification every second
	 * until `current` reaches 100 or the download thread clears isRun, and then removes the
	 * notification. An exception removes the notification but keeps looping while isRun is still
	 * true.
	 */
	public void run() {

		while (isRun) {
			try {

				if (current != 100) {

					updataDownNotification();
					Thread.sleep(1000);

				} else {

					notiManager.cancel(MYData.PUSHDOWNID);
					break;

				}

			} catch (Exception exception) {
				exception.printStackTrace();
				notiManager.cancel(MYData.PUSHDOWNID);

			}

		}
		notiManager.cancel(MYData.PUSHDOWNID);

	}

	@Override
	public void onStart(Intent startintent, int startId) {
		super.onStart(startintent, startId);
		// 存储卡不可用时onCreate已停止服务，不做准备
		if (editor == null) {
			return;
		}
		// 被系统重启时intent为null
		int down = startintent == null ? 0 : startintent.getIntExtra("downtype", 0);
		// Extra value 1 means the user accepted the offer and 2 means the user declined. Any other
		// value, including a missing extra, does nothing; this is what happens when the download
		// notification's own contentIntent restarts the service.
		if (down == 1) {

			// Clearing the cancel flag lets a later check with the same push id notify again.
			editor.putBoolean(MYData.SHAREPUSHCANCEL, false).commit();
			managerOkEvent();

		} else if (down == 2) {
			editor.putBoolean(MYData.SHAREPUSHCANCEL, true).commit();
			managerCancleEvent();
		}

	}

	/**
	 * Order matters here: the offer notification is removed and the download notification is
	 * created before isRun is set and the two threads start, because run() calls notify on `noti`
	 * and reads isRun at once.
	 */
	private void managerOkEvent() {

		notiManager.cancel(MYData.PUSHDIALOGID);
		initDownNotification();
		isRun = true;
		downLoad(downURL);
		thread = new Thread(this);
		thread.start();
	}

	private void managerCancleEvent() {

		// Recording the decline happens in onStart before this call; with the cancel flag set,
		// haveUpdata stays silent until the server sends a different push id.
		stopSelf();
		notiManager.cancel(MYData.PUSHDIALOGID);
	}

	/**
	 * POSTs a form with one field named MYData.CONNJSONKEY that carries sendMessage, to connUrl
	 * with that same key appended (for example APPPUSHURL + "jsonmap"). It returns the response
	 * body only for HTTP 200. Any encoding, protocol or I/O failure, any other status, or a
	 * connUrl equal to MYData.ERROR yields "".
	 */
	private String postJson(String connUrl, String sendMessage) {
		String download = "";

		if (!connUrl.equalsIgnoreCase(MYData.ERROR)) {
			String destUrl = connUrl + MYData.CONNJSONKEY;
			HttpPost httpPost = new HttpPost(destUrl);

			List<NameValuePair> postList = new ArrayList<NameValuePair>();
			postList.add(new BasicNameValuePair(MYData.CONNJSONKEY, sendMessage));

			try {

				// The form is encoded as ISO-8859-1, so the server must decode it with that
				// charset.
				httpPost.setEntity(new UrlEncodedFormEntity(postList,
						HTTP.ISO_8859_1));

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return download;
			}
			HttpResponse httpResponse = null;
			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				httpResponse = httpClient.execute(httpPost);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return download;
			} catch (IOException e) {
				e.printStackTrace();
				return download;
			}

			// A non-200 reply leaves `download` as "", and callers treat that as "no update".
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {

				// 返回最新版本json数据
				try {

					download = EntityUtils.toString(httpResponse.getEntity());

				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}

		return download;
	}

	/**
	 * Builds the request body
	 * {"androidlistalldata":{"packagename":…,"versioncode":…,"channel":…,"language":…}}, using the
	 * key names held in MYData. The language defaults to "zh_CN" if none is stored. Any failure
	 * returns MYData.ERROR, and postJson then sends that text as the field value.
	 */
	private String getMessage() {

		JSONObject json = new JSONObject();
		JSONObject jsons = new JSONObject();
		try {
			String packagename = getPackageName();
			PackageInfo packageinfo = getPackageManager().getPackageInfo(
					packagename, 0);
			json.put("packagename", packageinfo.packageName);
			json.put("versioncode", packageinfo.versionCode);
			json.put("channel", getChannel());

			SharedPreferences preferences = getSharedPreferences(MYData.SHARENAME,Context.MODE_PRIVATE);
			json.put("language", preferences.getString(MYData.SHARELANGUAGE, "zh_CN"));
			jsons.put(MYData.CONNJSONSKEY, json);

		} catch (Exception e) {
			e.printStackTrace();
			return MYData.ERROR;
		}
		return jsons.toString();
	}

	/**
	 * Uses the simple class name as the log tag: "class com.android.module.push.MYPush" is cut
	 * after the last dot to "MYPush". Everything is logged at error level.
	 */
	protected void LogCat(String logcat) {
		String txt = getClass().toString();
		int start = txt.lastIndexOf(".") + 1;
		int end = txt.length();
		String title = txt.substring(start, end);
		Log.e(title, logcat);
	}

	/**
	 * Removes files left over from earlier downloads under MYData.EXTERNALSTORAGE, named by the
	 * stored index and push APK names. A missing key resolves to MYData.ERROR, giving a path such
	 * as ".../MYSoft/unknown". Failures are only printed.
	 */
	private void deleteDownfile(Context delcontext) {
		try {
			 
			File firstfile = new File(MYData.EXTERNALSTORAGE
					+ sharedPreferences.getString(MYData.SHAREINDEXAPKNAME, MYData.ERROR));

			if (firstfile.exists()) {

				firstfile.delete();

			}

			 
			File secondfile = new File(MYData.EXTERNALSTORAGE
					+ sharedPreferences.getString(MYData.SHAREPUSHAPKNAME, MYData.ERROR));

			if (secondfile.exists()) {

				secondfile.delete();

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads the "MAYICHANNEL" string from the application's manifest meta-data. If the package
	 * lookup fails, it returns MYData.ERROR.
	 */
	private String getChannel() {

		String channelString = MYData.ERROR;
		PackageManager packageManager = getPackageManager();
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = packageManager.getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);

			if (applicationInfo != null) {

				channelString = applicationInfo.metaData.getString("MAYICHANNEL");

			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return channelString;
	}

	/**
	 * Turns the server reply into a flat map. It needs all six string fields url, title, message,
	 * open, frequency and id. The first one missing, or unparsable JSON, makes it return null, so
	 * callers get either a complete map or nothing. The last three are stored under the MYData
	 * preference key names, not under their JSON names.
	 */
	private Map<String, String> analysisJSON(String json) {

		Map<String, String> map = new HashMap<String, String>();

		JSONObject item = null;
		try {
			item = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
			LogCat("analysisJson-ErrorOne");
			return null;
		}
		try {
			map.put("url", item.getString("url"));
		} catch (JSONException e) {
			e.printStackTrace();
			LogCat("analysisJson-ErrorTwo");
			return null;

		}
		try {
			map.put("title", item.getString("title"));
		} catch (JSONException e) {
			e.printStackTrace();
			LogCat("analysisJson-ErrorThree");
			return null;

		}
		try {
			map.put("message", item.getString("message"));
		} catch (JSONException e) {
			e.printStackTrace();
			LogCat("analysisJson-ErrorFour");
			return null;

		}
		try {
			map.put(MYData.SHAREPUSHOPEN, item.getString("open"));
		} catch (JSONException e) {
			e.printStackTrace();
			LogCat("analysisJson-ErrorFive");
			return null;

		}
		try {
			map.put(MYData.SHAREPUSHFREQUENCY, item.getString("frequency"));
		} catch (JSONException e) {
			e.printStackTrace();
			LogCat("analysisJson-ErrorSix");
			return null;
		}
		try {

			map.put(MYData.SHAREPUSHID, item.getString("id"));

		} catch (JSONException e) {
			e.printStackTrace();
			LogCat("analysisJson-ErrorSeven");
			return null;
		}
		return map;

	}

	/**
	 * Counts WiFi as usable only when it is enabled and has a non-zero IP address, meaning it is
	 * actually connected and not just switched on.
	 */
	private boolean checkWifi() {

		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		int ipAddress = wifiInfo == null ? 0 : wifiInfo.getIpAddress();

		if (wifiManager.isWifiEnabled() && ipAddress != 0) {

			LogCat("checkWifi:true");
			return true;

		}

		LogCat("checkWifi:false");
		return false;

	}

	/**
	 * True when there is any active network, WiFi or mobile, that reports itself available.
	 */
	private boolean checkNetwork() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netinfo = connManager.getActiveNetworkInfo();

		if (netinfo != null && netinfo.isAvailable()) {

			LogCat("checkNetwork:true");
			return true;

		}

		LogCat("checkNetwork:false");
		return false;

	}

	/**
	 * Decides whether to show an update offer. Both branches run the same steps and differ only in
	 * the network they need: WiFi when the "wifionly" preference is set, any network otherwise.
	 * Any exception, such as a non-numeric frequency, is logged and gives false.
	 */
	private boolean haveUpdata() {
		try {

			if (sharedPreferences.getBoolean(MYData.SHAREWIFI, false)) {

				// 若为真，只在WiFi环境下更新
				if (!checkWifi()) {

					return false;
				}

				download = postJson(MYData.APPPUSHURL, getMessage());
				LogCat("download:" + download);

				if (download.length() > 0) {

					// 取得最新网络版本，并返回解析后的map
					Map<String, String> map = analysisJSON(download);
					if (map == null) {

						return false;

					}

					downURL = map.get("url");
					downtitle = map.get("title");
					apkname = downURL.substring(downURL.lastIndexOf("/") + 1);

					editor.putString(MYData.SHAREPUSHAPKNAME, apkname).commit();
					editor.putString("apktitle", downtitle).commit();
					editor.putString("apkmessage", map.get("message")).commit();

					// An "open" value of "0" turns the offer off. The URL, title and message are
					// still stored before this check.
					if (map.get(MYData.SHAREPUSHOPEN).equalsIgnoreCase("0")) {

						return false;
					}

					// A changed frequency (in seconds) is saved and the alarm is re-armed right
					// away, even if no notification follows.
					if (Long.parseLong(map.get(MYData.SHAREPUSHFREQUENCY)) != sharedPreferences
							.getLong(MYData.SHAREPUSHFREQUENCY, 0)) {

						editor.putLong(MYData.SHAREPUSHFREQUENCY,Long.parseLong(map.get(MYData.SHAREPUSHFREQUENCY))).commit();
						setPushAlarm(this);

					}

					// The same push id as before, already declined by the user, stays silent.
					if (sharedPreferences.getString(MYData.SHAREPUSHID, MYData.ERROR).equalsIgnoreCase(map.get(MYData.SHAREPUSHID))
							&& sharedPreferences.getBoolean(MYData.SHAREPUSHCANCEL,
									false)) {

						return false;
					}

					// Only a push id different from the stored one returns true and is saved. If
					// the stored id is "7", no decline is recorded and the server sends "7" again,
					// neither check matches and the method falls through to false.
					if (!sharedPreferences.getString(MYData.SHAREPUSHID, MYData.ERROR)
							.equalsIgnoreCase(map.get(MYData.SHAREPUSHID))) {

						editor.putString(MYData.SHAREPUSHID, map.get(MYData.SHAREPUSHID)).commit();

						return true;

					}

				}

				// 若不需要限制只在WiFi环境下更新
			} else {

				// 判断是否有网络和WiFi，如果有一个为真才有可能进行更新操作
				if (checkNetwork() || checkWifi()) {

					// Same steps as the WiFi-only branch above; a change to one branch needs the
					// same change in the other.
					download = postJson(MYData.APPPUSHURL, getMessage());
					LogCat("download:" + download);

					if (download.length() > 0) {

						Map<String, String> map = analysisJSON(download);
						if (map == null) {

							return false;

						}

						downURL = map.get("url");
						downtitle = map.get("title");
						apkname = downURL.substring(downURL.lastIndexOf("/") + 1);

						editor.putString(MYData.SHAREPUSHAPKNAME, apkname).commit();
						editor.putString("apktitle", downtitle).commit();
						editor.putString("apkmessage", map.get("message")).commit();

						if (map.get(MYData.SHAREPUSHOPEN).equalsIgnoreCase("0")) {

							return false;
						}

						if (Long.parseLong(map.get(MYData.SHAREPUSHFREQUENCY)) != sharedPreferences
								.getLong(MYData.SHAREPUSHFREQUENCY, 0)) {

							editor.putLong(MYData.SHAREPUSHFREQUENCY,Long.parseLong(map.get(MYData.SHAREPUSHFREQUENCY))).commit();
							setPushAlarm(this);
						}

						if (sharedPreferences.getString(MYData.SHAREPUSHID, MYData.ERROR)
								.equalsIgnoreCase(map.get(MYData.SHAREPUSHID))
								&& sharedPreferences.getBoolean(MYData.SHAREPUSHCANCEL,
										false)) {

							return false;
						}
						if (!sharedPreferences.getString(MYData.SHAREPUSHID, MYData.ERROR)
								.equalsIgnoreCase(map.get(MYData.SHAREPUSHID))) {

							editor.putString(MYData.SHAREPUSHID, map.get(MYData.SHAREPUSHID))
									.commit();

							return true;

						}

					}

				}

			}

		} catch (Exception exception) {
			exception.printStackTrace();
			LogCat("haveUpdata Error");

		}
		return false;
	}

	/**
	 * Arms a repeating RTC alarm that broadcasts to MYPushClock, starting now. The PendingIntent
	 * always uses request code 1 and the same Intent, so each call replaces the earlier alarm
	 * instead of adding another.
	 */
	private void setPushAlarm(Context context) {
		Intent clockIntent = new Intent(context, MYPushClock.class);
		PendingIntent pendIntent = PendingIntent.getBroadcast(context, 1,
				clockIntent, 0);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Each of these calls sets a field to its current value, so the start time is still the
		// current moment.
		calendar.set(Calendar.DAY_OF_WEEK, calendar.get(Calendar.DAY_OF_WEEK));
		calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, calendar.get(Calendar.SECOND));
		calendar.set(Calendar.MILLISECOND, calendar.get(Calendar.MILLISECOND));
		AlarmManager alarmmanager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// The stored frequency is in seconds: 3600 gives 3,600,000 ms, one hour. A value of zero
		// or less falls back to MYData.PUSHALARM.
		if (sharedPreferences.getLong(MYData.SHAREPUSHFREQUENCY, 0) > 0) {

			alarmmanager.setRepeating(AlarmManager.RTC,
					calendar.getTimeInMillis(), sharedPreferences.getLong(MYData.SHAREPUSHFREQUENCY, 0) * 1000,pendIntent);

		} else {
			alarmmanager.setRepeating(AlarmManager.RTC,calendar.getTimeInMillis(), MYData.PUSHALARM, pendIntent);
		}

	}

	/**
	 * Start-up order matters: preferences first, then checkLanguage (which sets the MYData paths
	 * and key names that deleteDownfile reads), and only then the cleanup and the network check.
	 */
	private void initData() {

		sharedPreferences = getSharedPreferences(MYData.SHARENAME, Context.MODE_PRIVATE);

		checkLanguage();
		deleteDownfile(this);

		notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		final String language = sharedPreferences.getString(MYData.SHARELANGUAGE,"zh_CN");

		// The network request and parsing run on a worker thread, off the main thread. The result
		// either posts the offer notification or stops the service.
		Thread thread = new Thread(new Runnable() {

			public void run() {

				if (haveUpdata()) {

					if (language.equalsIgnoreCase("zh_CN")) {

						dialogchoice = "点击此处查看详情";

					} else if (language.equalsIgnoreCase("en_US")) {

						dialogchoice = "Please click here to check details";

					} else {

						dialogchoice = "Please click here to check details";

					}
					initDialogNotification();

				} else {

					stopSelf();

				}

			}
		});
		thread.start();

	}

	// Looks up a resource id in the host application's R class by reflection
	private int getXML(Context context, String R, String Rid) {

		// Reads the public static field <package>.R$<R>.<Rid>, for example R.id.mayitextview in
		// the host app's package. The argument to field.get is ignored for a static field. Any
		// lookup or parse failure returns 0.
		Field field = null;
		Class rClass = null;
		try {
			rClass = Class.forName(context.getPackageName() + ".R$" + R);
		} catch (ClassNotFoundException exception) {
			exception.printStackTrace();
			return 0;
		}
		try {
			field = rClass.getField(Rid);
		} catch (SecurityException exception) {
			exception.printStackTrace();
			return 0;
		} catch (NoSuchFieldException exception) {
			exception.printStackTrace();
			return 0;
		}
		int resID = 0;

		try {

			resID = Integer.parseInt(field.get(field.getName()).toString());

		} catch (NumberFormatException exception) {
			exception.printStackTrace();
		} catch (IllegalArgumentException exception) {
			exception.printStackTrace();
		} catch (IllegalAccessException exception) {
			exception.printStackTrace();
		}
		return resID;
	}

	/**
	 * Redraws the download notification with the latest `current` as text and as a determinate bar
	 * out of 100. Posting with the same PUSHDOWNID replaces the earlier one.
	 */
	private void updataDownNotification() {

		noti.contentView.setTextViewText(getXML(this, "id", "mayitextview"),downtitle + "  " + current + "%");
		noti.contentView.setProgressBar(getXML(this, "id", "mayiprogressbar"), 100, current, false);
		notiManager.notify(MYData.PUSHDOWNID, noti);
	}

	/**
	 * Builds the download notification from the host app's "mynotification" layout, looked up
	 * through getXML. The bar starts indeterminate until updataDownNotification switches it to
	 * real progress.
	 */
	private void initDownNotification() {
		noti.icon = android.R.drawable.sym_action_email;
		noti.tickerText = downtitle;
		
		noti.contentView = new RemoteViews(getPackageName(), getXML(this, "layout", "mynotification"));
		noti.contentView.setProgressBar(getXML(this, "id", "mayiprogressbar"), 100, 0,true);
		noti.contentView.setTextViewText(getXML(this, "id", "mayitextview"),downtitle + "  " + current + "%");

		// Tapping the notification starts this service again with no "downtype" extra, which
		// onStart ignores.
		notiIntent = new Intent(this, MYPush.class);
		PendingIntent penIntent = PendingIntent.getService(this, 0, notiIntent,0);
	 	noti.contentIntent = penIntent;
	 	notiManager.notify(MYData.PUSHDOWNID, noti);
	}

	/**
	 * Posts the offer under PUSHDIALOGID with the title from the server reply and a localized
	 * hint. Tapping it opens MYPushDialog, and FLAG_AUTO_CANCEL removes the notification at that
	 * point.
	 */
	private void initDialogNotification() {

		notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		noti.icon = android.R.drawable.sym_action_email;
		noti.tickerText = downtitle;
		noti.flags = Notification.FLAG_AUTO_CANCEL;
		Intent notifyintent = new Intent(this, MYPushDialog.class);
		notifyintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		PendingIntent pendintent = PendingIntent.getActivity(this, 0,
				notifyintent, 0);
		noti.setLatestEventInfo(this, downtitle, dialogchoice, pendintent);
		notifyintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notiManager.notify(MYData.PUSHDIALOGID, noti);

	}

	/**
	 * Shows a centered long toast with an icon chosen by comparing the text to the current MYData
	 * error strings: a close icon for a bad address, a report icon for storage errors and an info
	 * icon otherwise.
	 */
	private void showImageToast(String errorString) {
		Toast toast = Toast.makeText(this, errorString, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		ImageView imageView = new ImageView(getApplicationContext());
		if (errorString.equalsIgnoreCase(MYData.ADDRESSERROR)) {
			imageView.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
		} else if (errorString.equalsIgnoreCase(MYData.SDERROR)) {
			imageView.setBackgroundResource(android.R.drawable.ic_menu_report_image);
		} else {
			imageView.setBackgroundResource(android.R.drawable.ic_menu_info_details);
		}
		// 新系统上文字提示没有可加图标的View
		if (toast.getView() instanceof LinearLayout)
			((LinearLayout) toast.getView()).addView(imageView, 0);

		toast.show();
	}

	/**
	 * Downloads downpath into EXTERNALSTORAGE/apkname on a new thread and then opens the
	 * installer. Every exit path, including success, stops the service, and the finally block
	 * clears isRun so the progress thread ends.
	 */
	private void downLoad(final String downpath) {
		Runnable run = new Runnable() {
			public void run() {
				try {
					// An empty address does nothing here; a missing or empty file name shows the
					// address-error toast instead.
					if (downURL.length() > 0) {
						if (apkname.equalsIgnoreCase(MYData.ERROR)
								|| apkname.equalsIgnoreCase("")) {

							message.what = 0;
							handler.sendMessage(message);
							notiManager.cancel(MYData.PUSHDOWNID);
							stopSelf();
						} else {
							URL downURL = new URL(downpath);
							URLConnection urlconnect = downURL.openConnection();
							// The 2000 ms limit set in checkLanguage applies only to connecting,
							// not to reading.
							urlconnect.setConnectTimeout(MYData.CONNTIME);
							urlconnect.connect();
							InputStream input = urlconnect.getInputStream();
							// A length of -1 means the server sent no Content-Length, and the
							// download is refused because the percentage cannot be computed
							// without it.
							totaldownload = urlconnect.getContentLength();

							if (input == null || totaldownload == -1) {
								LogCat("ConnectError");
								notiManager.cancel(MYData.PUSHDOWNID);
								stopSelf();
							} else {

								if (Environment
										.getExternalStorageState()
										.equals(Environment.MEDIA_MOUNTED)) {
									File file = new File(MYData.EXTERNALSTORAGE);
									if (!file.exists()) {
										file.mkdirs();
									}
									File tempfile = new File(file, apkname);
									FileOutputStream output = new FileOutputStream(
											tempfile);
									byte buffer[] = new byte[1024 * 10];
									int numread = 0;
									while (true) {
										// The final read returns -1, which is added before the
										// loop exits. The +100 in the formula makes up for it:
										// with 1000 bytes in total, 500 bytes give
										// (50000+100)/1000 = 50, and the end gives 999 bytes, so
										// (99900+100)/1000 = 100.
										numread = input.read(buffer);
										currentdownload += numread;
										current = (int) (((long) currentdownload * 100 + 100)
												/ totaldownload);
										if (numread <= 0) {
											break;
										}
										output.write(buffer, 0, numread);
									}
									// The progress notification is removed and the service stopped
									// before the installer is launched; the installer runs as its
									// own activity.
									notiManager.cancel(MYData.PUSHDOWNID);
									stopSelf();
									install(tempfile);
									output.flush();
									if (output != null) {
										output.close();
									}
									if (input != null) {
										input.close();
									}
								} else {
									message.what = 1;
									handler.sendMessage(message);
									notiManager.cancel(MYData.PUSHDOWNID);
									stopSelf();
								}
							}
						}
					}
				} catch (Exception e) {
					LogCat("Exception");
					e.printStackTrace();
					notiManager.cancel(MYData.PUSHDOWNID);
					stopSelf();
				} finally {
					isRun = false;
				}
			}
		};
		new Thread(run).start();
	}

	/**
	 * Opens the file with an ACTION_VIEW intent of APK MIME type, so the system package installer
	 * handles it. FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
	 */
	private void install(File file) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(file);
		String mimeType = "application/vnd.android.package-archive";
		intent.setDataAndType(uri, mimeType);
		startActivity(intent);

	}
}
