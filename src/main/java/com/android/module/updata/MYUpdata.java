/*
 * Runs as a background service that asks a remote endpoint whether a newer build of the host app
 * exists, and on request downloads that APK to external storage and opens the system installer.
 * onCreate sets the shared MYData keys and strings, deletes leftover APKs and starts a worker
 * thread. That worker posts app details as form-encoded JSON, parses the reply into the update
 * fields and either opens MYUpdataDialog or stops the service. A later start command with downtype
 * 1 downloads from the parsed URL while a second thread redraws a progress notification once a
 * second. The two threads share current and isRun.
 */
package com.android.module.updata;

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
import android.widget.RemoteViews;

import com.app.module.midlet.MY;
import com.app.module.midlet.MYData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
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

/**
 * @描述 :(android升级和下载共用后台服务)
 */
public class MYUpdata extends Service implements Runnable{

	// 主线程提示
	private UIHandler uiHandler = new UIHandler();

	// 文件当前下载状态
	private int currentdownload , current , totaldownload;

	// 字段保存
	private SharedPreferences sharedPreferences;

	// 字段保存
	private SharedPreferences.Editor editor;

	// 是否开启升级
	private int openUpdata;

	// 最新版本号
	private int indexCode;

	// 最新版本APK的下载地址
	private String indexUrl;

	// 最新版本升级提示框的标题
	public static String indexTitle;

	// 最新版本升级提示框的内容
	public static String indexMess;

	// 发起通知的通知管理器
	private NotificationManager notificationManager;

	// 是否正在更新下载进度
	private volatile boolean isRun;

	// 发起通知的通知类
	private Notification notification;

	/**
	 * @方法名 :LogCat
	 * @作用 ：专用打印信息
	 * @参数 ：被打印对象
	 * @返回值 ：无
	 */
	protected void LogCat(String logcat) {
		// The tag is the text after the last dot of Class.toString, so "class
		// com.android.module.updata.MYUpdata" gives "MYUpdata".
		Log.e(getClass()
				.toString()
				.substring(
						getClass().toString().lastIndexOf(".") + 1,
						getClass().toString().length()), logcat);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Without mounted external storage the service stops and the notification field stays
		// null, which onStart checks.
		if (Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			// This must run first, because deleteDownfile and every later step read the MYData
			// keys and paths it assigns.
			checkLanguage();
			deleteDownfile();
			currentdownload = 0;
			openUpdata = 1;
			indexCode = 0;
			isRun = false;
			notification = new Notification();
			notificationManager = (NotificationManager) this
					.getSystemService(NOTIFICATION_SERVICE);
			// Using the ERROR marker as a placeholder lets downLoad reject a URL whose file name
			// was never replaced by a parsed server value.
			indexTitle = MYData.ERROR;
			indexMess = MYData.ERROR;
			indexUrl = MYData.ERROR;
			startThread();
		} else {
			stopSelf();
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		// 存储卡不可用时onCreate已停止服务，不做准备
		if (notification == null) {
			return;
		}
		// 被系统重启时intent为null
		int down = intent == null ? 0 : intent.getIntExtra("downtype", 0);
		if (down == 1) {
			// isRun must be true before the refresher threads start, or their loop in run exits at
			// once. downLoad sets it back to false in its finally block.
			isRun = true;
			initNotification();
			// Uses the indexUrl parsed by the update check earlier in this same service instance,
			// so it depends on analysisJson having succeeded.
			downLoad(indexUrl);
			Thread thread = new Thread(this);
			thread.start();
		} else if(down == 2){
			stopSelf();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The handler is created with the service instance on the main thread, so the toast posted
	 * from the check thread is shown on the UI thread.
	 */
	class UIHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Language was saved by checkLanguage. Any value other than zh_CN falls back to
				// the English message.
				if (sharedPreferences.getString(MYData.SHARELANGUAGE,
						"zh_CN").equals("zh_CN")) {
					MY.showImageToast(MYData.localContext,"当前为最新版本");
				} else if (sharedPreferences.getString(MYData.SHARELANGUAGE,
						"zh_CN").equals("en_US")) {
					MY.showImageToast(MYData.localContext,"The current for the latest version");
				} else {
					MY.showImageToast(MYData.localContext,"The current for the latest version");
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 每秒刷新一次通知栏下载进度，下载完成后取消通知
	 */
	@Override
	public void run() {
		while (isRun) {
			try {
				// current is written by the download thread. Once it reaches 100 the notification
				// is cancelled and the loop ends. Otherwise the bar is redrawn every second until
				// downLoad clears isRun.
				if (current != 100) {
					updataNotification();
					Thread.sleep(1000);
				} else {
					notificationManager.cancel(MYData.INDEXNOTIID);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				notificationManager.cancel(MYData.INDEXNOTIID);
			}
		}
		notificationManager.cancel(MYData.INDEXNOTIID);
	}

	/**
	 * @方法名 :deleteDownfile
	 * @作用 ：(清除下载残留文件)
	 */
	private void deleteDownfile(){
		try {
			SharedPreferences sharedPreferences = getSharedPreferences(MYData.SHARENAME, Context.MODE_PRIVATE);
			// The names come from the last successful analysisJson, so an APK kept from a previous
			// run is removed before a new check. With no stored name the path ends in the ERROR
			// marker.
			File indexFile = new File(MYData.EXTERNALSTORAGE + sharedPreferences.getString(MYData.SHAREINDEXAPKNAME, MYData.ERROR));
			if(indexFile.exists()){
				indexFile.delete();
			}
			File pushFile = new File(MYData.EXTERNALSTORAGE + sharedPreferences.getString(MYData.SHAREPUSHAPKNAME, MYData.ERROR));
			if(pushFile.exists()){
				pushFile.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @方法名 :checkLanguage
	 * @作用 ：(检测程序语言类型)
	 */
	private void checkLanguage() {
		// These values go into static MYData fields, so any code that reads them before this
		// service is created sees whatever was there before.
		MYData.ERROR = "unknown";
		MYData.SHAREINDEXOPEN = "indexopen";
		MYData.SHAREINDEXVERSIOIN = "indexversion";
		MYData.SHAREWIFI = "wifionly";
		MYData.SHARENAME = "my";
		MYData.SHARELANGUAGE = "language";
		MYData.SHAREINDEX = "indexurl";
		MYData.SHAREINDEXAPKNAME = "indexapkname";
		MYData.SHAREPUSHAPKNAME = "pushapkname";
		MYData.CONNJSONKEY = "jsonmap";
		MYData.CONNJSONSKEY = "androidlistalldata";
		MYData.APPINDEXURL = "http://update.appstore.example/update/index/";
		MYData.EXTERNALSTORAGE = Environment.getExternalStorageDirectory().toString() + "/MYSoft/";
		MYData.CONNTIME = 2000;
		MYData.INDEXNOTIID = 10001;

		sharedPreferences = getSharedPreferences(MYData.SHARENAME, Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();

		Resources resources = getResources();
		Configuration configuration = resources.getConfiguration();
		// Locale.toString gives forms such as "zh_CN" or "en_US". Only an exact match (ignoring
		// case) selects Chinese, and every other locale is stored as en_US.
		String language = configuration.locale.toString();
		if (language.equalsIgnoreCase("zh_CN")) {
			editor.putString(MYData.SHARELANGUAGE, "zh_CN").commit();
			MYData.ADDRESSERROR = "     下载失败\n 更新地址错误";
			MYData.CHECKUPDATAERROR = "     更新失败\n 检测升级失败";
			MYData.SDERROR = "     下载失败\n请检测内存卡状态";
		} else if (language.equalsIgnoreCase("en_US")) {
			editor.putString(MYData.SHARELANGUAGE, "en_US").commit();
			MYData.ADDRESSERROR = "        updata error\ndownload address error";
			MYData.CHECKUPDATAERROR = "          updata error\ncheck updata fail";
			MYData.SDERROR = "          updata error\nplease check your SD card";
		}else{
			editor.putString(MYData.SHARELANGUAGE, "en_US").commit();
			MYData.ADDRESSERROR = "        updata error\ndownload address error";
			MYData.CHECKUPDATAERROR = "          updata error\ncheck updata fail";
			MYData.SDERROR = "          updata error\nplease check your SD card";
		}
	}

	/**
	 * @param mainContext
	 *            上下文
	 * @param xmlFile
	 *            具体的R.java文件
	 * @param xmlName
	 *            文件名
	 * @return 返回文件中的对象的id
	 * @方法名 :getXML
	 * @作用 ：获取R文件中的对象的id
	 */
	private int getXML(Context mainContext, String xmlFile, String xmlName) {
		int id = 0;
		Class<?> clazz = null;
		try {
			// Looks up the host app's generated resource class, for example "<package>.R$id", so
			// this library can find layouts and views without compile-time references. A missing
			// class or field yields 0.
			clazz = Class.forName(mainContext.getPackageName() + ".R$" + xmlFile);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return id;
		}
		Field field = null;
		try {
			field = clazz.getField(xmlName);
		} catch (SecurityException e) {
			e.printStackTrace();
			return id;
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
			return id;
		}
		try {
			// The field is static, so the object passed to get is ignored and the value read is
			// the resource id.
			id = Integer.parseInt(field.get(field.getName()).toString());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * @方法名 :updataNotification
	 * @作用 ：更新通知提示栏的下载进度
	 */
	private void updataNotification() {
		// indexTitle comes from the server reply, so the text reads like "<title>  42%".
		notification.contentView.setTextViewText(getXML(MYUpdata.this, "id","mayitextview"), indexTitle	+ "  " + current + "%");
		notification.contentView.setProgressBar(getXML(MYUpdata.this, "id","mayiprogressbar"), 100, current, false);
		notificationManager.notify(MYData.INDEXNOTIID, notification);
	}

	/**
	 * @方法名 :initNotification
	 * @作用 ：(创建下载进度通知块)
	 */
	private void initNotification() {
		notification.icon = android.R.drawable.stat_sys_download;// 下载中...
		String ticker = MYData.ERROR;
		String language = getSharedPreferences(MYData.SHARENAME,MODE_PRIVATE).getString(MYData.SHARELANGUAGE, "zh_CN");
		if (language.equalsIgnoreCase("zh_CN")) {
			ticker = "开始下载...";
		} else if (language.equalsIgnoreCase("en_US")) {
			ticker = "begin downloading...";
		} else {
			ticker = "begin downloading...";
		}
		notification.tickerText = ticker;// 下载中...
		notification.contentView = new RemoteViews(getPackageName(),getXML(MYUpdata.this, "layout","mynotification"));
		// The bar starts at 0 with indeterminate set to true. updataNotification later switches it
		// to determinate progress out of 100.
		notification.contentView.setProgressBar(getXML(MYUpdata.this, "id", "mayiprogressbar"), 100, 0, true);
		notification.contentView.setTextViewText(getXML(MYUpdata.this, "id", "mayitextview"), indexTitle + "  " + current + "%");
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The intent names no component or action, so it serves only as a content intent needed to
		// post the notification.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		// 点击下载中...状态行
		// 显示的页面
		notification.contentIntent = pendingIntent;
		// Notification的标志
		notification.flags = Notification.FLAG_AUTO_CANCEL;// 点击后自动清除此通知
		// 发送通知
		notificationManager.notify(MYData.INDEXNOTIID, notification);
		// 启动进度刷新线程
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * @方法名 :startThread
	 * @作用 ：进行升级数据判断,如遇升级则弹出升级窗口
	 */
	public void startThread() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The network request runs here because checkUpdata does blocking HTTP and must
				// stay off the main thread.
				boolean isUpdata = checkUpdata();
				LogCat("isUpdata:" + isUpdata);
				if (isUpdata) {
					showUpdata();
				} else {
					// checkSwitch marks a check requested by the user. Only then is the "already
					// latest" toast shown, and the flag is reset so later automatic checks stay
					// silent.
					if (sharedPreferences.getBoolean("checkSwitch", false)) {
						editor.putBoolean("checkSwitch", false).commit();
						Message message = new Message();
						message.what = 0;
						uiHandler.sendMessage(message);
						// The handler is released after this single message, so the toast can be
						// posted only once per service instance.
						uiHandler = null;
						LogCat("startThread-checkSwitch");
					}
					// With no update to offer, nothing else is left for the service to do. With an
					// update, it keeps running until the dialog starts it again with a downtype.
					stopSelf();
				}
			}
		});
		thread.start();
	}

	/**
	 * @方法名 :downLoad
	 * @作用 ：(下载最新版本APK并弹出安装)
	 */
	private void downLoad(String downpath) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					if (indexUrl.length() > 0) {
						// The file name after the last slash must be neither the ERROR marker nor
						// empty. It becomes the saved file's name and matches the name stored by
						// analysisJson.
						if (!indexUrl.substring(indexUrl.lastIndexOf("/") + 1).equalsIgnoreCase(MYData.ERROR) && !indexUrl.substring(indexUrl.lastIndexOf("/") + 1).equalsIgnoreCase("")) {
							URL url = new URL(downpath);
							URLConnection urlconnect = url.openConnection();
							urlconnect.setConnectTimeout(MYData.CONNTIME);
							urlconnect.connect();
							InputStream input = urlconnect.getInputStream();
							totaldownload = urlconnect.getContentLength();
							// A content length of -1 means the size is unknown, so no percentage
							// could be worked out and the download is abandoned.
							if (input != null && totaldownload != -1) {
								if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
									File file = new File(MYData.EXTERNALSTORAGE);
									if (!file.exists()) {
										file.mkdirs();
									}
									File temfile = new File(file, indexUrl.substring(indexUrl.lastIndexOf("/") + 1));
									FileOutputStream output = new FileOutputStream(temfile);
									byte[] bt = new byte[10240];
									while (true) {
										int numread = input.read(bt);
										currentdownload += numread;
										// Percent with a rounding term. For 5120 of 10240 bytes
										// this gives (512000 + 100) / 10240 = 50 by integer
										// division. The long cast stops overflow for files above
										// about 21 MB.
										current = (int) (((long) currentdownload * 100 + 100) / totaldownload);
										// A read of 0 or less is taken as end of stream. The
										// notification is cleared and the installer is opened for
										// the file just written.
										if (numread <= 0) {
											notificationManager.cancel(MYData.INDEXNOTIID);
											stopSelf();
											install(temfile);
											output.flush();
											if (output != null) {
												output.close();
											}
											if (input != null) {
												input.close();
											}
											return;
										}
										output.write(bt, 0, numread);
									}
								} else {
									notificationManager.cancel(MYData.INDEXNOTIID);
									stopSelf();
								}
							} else {
								LogCat("ConnectError");
								notificationManager.cancel(MYData.INDEXNOTIID);
								stopSelf();
							}
						} else {
							notificationManager.cancel(MYData.INDEXNOTIID);
							stopSelf();
						}
					}
				} catch (Exception e) {
					LogCat("DownloadException");
					e.printStackTrace();
					notificationManager.cancel(MYData.INDEXNOTIID);
					stopSelf();
				} finally {
					// Clearing isRun here stops the notification refresher whether the download
					// ended normally, bailed out or threw.
					isRun = false;
				}
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * @方法名 :showUpdata
	 * @作用 ：(弹出升级提示对话框)
	 */
	private void showUpdata() {
		Intent intent = new Intent(MYUpdata.this, MYUpdataDialog.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * @方法名 :install
	 * @作用 ：(弹出程序安装提示窗口)
	 */
	private void install(File file) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		// The file URI with the APK MIME type asks the system package installer to open the
		// downloaded file.
		intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * @方法名 :checkUpdata
	 * @作用 ：(发起远程检测升级请求)
	 * @返回值 ：true（升级）;false(不需要升级)
	 */
	private boolean checkUpdata() {
		try {
			// When the user has chosen Wi-Fi only, the check needs a Wi-Fi connection. Otherwise
			// any active network will do.
			if (sharedPreferences.getBoolean(MYData.SHAREWIFI,false)) {
				LogCat("checkWifi:" + checkWifi());
				if (checkWifi()) {
					// 发起远程检测更新请求
					String download = postJson(MYData.APPINDEXURL,getMessage());
					LogCat("download:" + download);
					if (download.length() > 0) {
						if (analysisJson(download)) {
							if (sharedPreferences.getBoolean("checkSwitch", false)) {
								// 手动检测只在服务器开启升级(open=1)时弹出升级框，否则提示已是最新版本
								LogCat("checkSwitch:true");
								// A manual check ignores the throttle and the stored version, and
								// prompts whenever the server reports open == 1.
								return openUpdata == 1;
							} else {
								// open=1时开启升级
								if(openUpdata == 1){
									// Once more than 363600000 ms have passed since the stored
									// prompt time, the prompt is shown again and the time is
									// reset. A missing time defaults to 0, so the first check
									// always prompts.
									if ((System.currentTimeMillis() - sharedPreferences.getLong(MYData.SHAREINDEXTIME, 0)) > 363600000L) {
										editor.putLong(MYData.SHAREINDEXTIME,System.currentTimeMillis()).commit();
										return true;
									}
									// The server code is compared with the last code already
									// prompted for, not with the installed version. If stored 5
									// and the server says 5, it returns false. If the server says
									// 6, it stores 6 and returns true once.
									if (sharedPreferences.getInt(MYData.SHAREINDEXVERSIOIN, 0) == indexCode) {
										return false;
									} else {
										editor.putInt(MYData.SHAREINDEXVERSIOIN,indexCode).commit();
										return true;
									}
								}else{
									return false;
								}
							}
						} else {
							return false;
						}
					} else {
						return false;
					}
				} else {
					LogCat("B");
					return false;
				}
			} else {
				// Same decision as the Wi-Fi-only branch, but any connected Wi-Fi or available
				// network allows the request.
				if (checkWifi() || checkNet()) {
					// 发起远程检测更新请求
					String download = postJson(MYData.APPINDEXURL,getMessage());
					LogCat("download:" + download);
					if (download.length() > 0) {
						if (analysisJson(download)) {
							if (sharedPreferences.getBoolean("checkSwitch",false)) {
								LogCat("checkSwitch:true");
								return openUpdata == 1;
							}else{
								// open=1时开启升级
								if(openUpdata == 1){
									if ((System.currentTimeMillis() - sharedPreferences.getLong(MYData.SHAREINDEXTIME, 0)) > 363600000L) {
										editor.putLong(MYData.SHAREINDEXTIME,System.currentTimeMillis()).commit();
										return true;
									}
									if (sharedPreferences.getInt(MYData.SHAREINDEXVERSIOIN, 0) == indexCode) {
										return false;
									} else {
										editor.putInt(MYData.SHAREINDEXVERSIOIN,indexCode).commit();
										return true;
									}
								}else{
									return false;
								}
							}
						} else {
							return false;
						}
					} else {
						return false;
					}
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogCat("C");
			return false;
		}
	}

	/**
	 * @方法名 :checkNet
	 * @作用 ：(检测网络是否连接)
	 */
	private boolean checkNet() {
		ConnectivityManager connectivity = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info != null && info.isAvailable()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @方法名 :checkWifi
	 * @作用 ：(检测Wifi是否连接)
	 */
	private boolean checkWifi() {
		WifiManager wiManager = (WifiManager) MYUpdata.this.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wiInfo = wiManager.getConnectionInfo();
		// A Wi-Fi radio that is on but not associated reports IP 0, so both checks are needed to
		// mean connected.
		int ipAddress = wiInfo == null ? 0 : wiInfo.getIpAddress();
		if (wiManager.isWifiEnabled() && ipAddress != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @方法名 :getMessage
	 * @作用 ：封装升级所需要的应用信息
	 */
	private String getMessage() {
		// The payload is nested as {"androidlistalldata": {packagename, versioncode, channel,
		// language}}. If an exception hits before the nesting put, "{}" is sent.
		JSONObject data = new JSONObject(), map = new JSONObject();
		try {
			String packageName = getPackageName();
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(packageName, 0);
			SharedPreferences sPreferences = getSharedPreferences(MYData.SHARENAME, Context.MODE_PRIVATE);
			data.put("packagename", packageName);
			data.put("versioncode", info.versionCode);
			data.put("channel", getChannel());
			data.put("language",sPreferences.getString(MYData.SHARELANGUAGE, "zh_CN"));
			map.put(MYData.CONNJSONSKEY, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map.toString();
	}

	/**
	 * @方法名 :getChannel
	 * @作用 ：获取AndroidManifest.xml中MAYICHANNEL节点的内容
	 * @返回值 ：MAYICHANNEL节点中的内容
	 */
	private String getChannel() {
		String channel = MYData.ERROR;
		try {
			ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// If the manifest has no meta-data, metaData is null. The resulting exception is
			// caught and the ERROR marker is returned.
			channel = applicationInfo.metaData.getString("MAYICHANNEL");
		} catch (Exception e) {
			e.printStackTrace();
			channel = MYData.ERROR;
		}
		return channel;
	}

	/**
	 * @param connUrl
	 *            发起url地址
	 * @param sendMessage
	 *            发送的消息内容
	 * @return 返回结果
	 * @方法名 :postJson(发起请求)
	 */
	private String postJson(String connUrl, String sendMessage) {
		String download = "";

		// Gives an empty string if the base URL is the ERROR marker or the request fails. Callers
		// treat an empty string as no reply.
		if (!connUrl.equalsIgnoreCase(MYData.ERROR)) {
			// The endpoint path and the form field name are both CONNJSONKEY, so the request is
			// POST <base>jsonmap with body jsonmap=<JSON>.
			String url = connUrl + MYData.CONNJSONKEY;
			// 发送post请求
			HttpPost post = new HttpPost(url);

			// 参数设置
			List<NameValuePair> postList = new ArrayList<NameValuePair>();
			// 带上具体的参数
			postList.add(new BasicNameValuePair(MYData.CONNJSONKEY, sendMessage));

			try {
				// 设置具体的参数和转码方式
				post.setEntity(new UrlEncodedFormEntity(postList, HTTP.ISO_8859_1));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return download;
			}

			HttpResponse response = null;
			try {
				// 新建请求
				DefaultHttpClient client = new DefaultHttpClient();
				// 发起请求
				response = client.execute(post);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return download;
			} catch (IOException e) {
				e.printStackTrace();
				return download;
			}

			// A body is read only for HTTP 200. Any other status leaves the result empty.
			if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
				try {
					download = EntityUtils.toString(response.getEntity());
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
	 * @方法名 :analysisJson
	 * @作用 ：解析联网查询得到的升级数据
	 */
	private boolean analysisJson(String content) {
		// All six keys must be present. A failure partway leaves fields set by earlier steps
		// changed, but the false result stops their use.
		JSONObject json = null;
		try {
			json = new JSONObject(content);
		} catch (JSONException e) {
			e.printStackTrace();
			LogCat("analysisJson-ErrorOne");
			return false;
		}
		try {
			indexUrl = json.getString("url");
		} catch (JSONException e) {
			e.printStackTrace();
			LogCat("analysisJson-ErrorTwo");
			return false;
		}
		try {
			indexTitle = json.getString("title");
		} catch (JSONException e) {
			e.printStackTrace();
			LogCat("analysisJson-ErrorThree");
			return false;
		}
		try {
			indexMess = json.getString("message");
		} catch (JSONException e) {
			e.printStackTrace();
			LogCat("analysisJson-ErrorFour");
			return false;
		}
		try {
			indexCode = json.getInt("versioncode");
		} catch (JSONException e) {
			e.printStackTrace();
			LogCat("analysisJson-ErrorFive");
			return false;
		}
		try {
			openUpdata = json.getInt("open");
		} catch (JSONException e) {
			e.printStackTrace();
			LogCat("analysisJson-ErrorSix");
			return false;
		}
		// Saves just the file name, for example "b.apk" from ".../a/b.apk", so that deleteDownfile
		// can remove it on the next start.
		editor.putString(MYData.SHAREINDEXAPKNAME,indexUrl.substring(indexUrl.lastIndexOf("/") + 1)).commit();
		return true;
	}
}
