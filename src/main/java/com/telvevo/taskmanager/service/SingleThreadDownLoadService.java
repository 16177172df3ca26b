/*
 * Runs up to three file downloads at once, each in a numbered slot whose link, title, notification
 * id, size, progress and cancel flag sit in parallel three-element arrays. Each start request
 * moves to a worker thread, where dowanloadGo either records a cancel flag for an existing slot or
 * claims a free slot. For a claimed slot, notificationRunnable resolves the file name and posts a
 * progress notification, then download streams the body to external storage on its own thread.
 * Progress goes out as a per-slot broadcast and as messages to MyHandler on a background looper,
 * which redraws the notification and, at 100%, posts a completion notification and may stop the
 * service.
 */
package com.telvevo.taskmanager.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.telvevo.taskmanager.activity.R;
import com.telvevo.taskmanager.util.FileUtil;
import com.telvevo.taskmanager.util.NetWorkUtil;
import com.telvevo.taskmanager.util.SDUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.Random;

public class SingleThreadDownLoadService extends Service {

	public static String HIPPO_SERVICE_IDENTIFIER = "JohnSample";
	/**
	 * Per-slot download URLs, static so other classes can read them; the handler blanks the
	 * entries of idle slots whenever a download completes.
	 */
	public static String[] link = new String[3];
	/**
	 * Per-slot notification ids from getTempId; -1 means the slot has never been given one, which
	 * setNotiType uses to skip it.
	 */
	public static int[] id = { -1, -1, -1 };
	/**
	 * Busy flag for each of the three slots: set when a slot is claimed, cleared by the download
	 * thread when it ends after success, cancel or failure.
	 */
	private static boolean[] mIsDownlaod = new boolean[3];

	String sdpath = null;
	private Intent intent = null;
	private Intent updateInfo_one = new Intent(HIPPO_SERVICE_IDENTIFIER
			+ "_one");
	private Intent updateInfo_two = new Intent(HIPPO_SERVICE_IDENTIFIER
			+ "_two");
	private Intent updateInfo_threed = new Intent(HIPPO_SERVICE_IDENTIFIER
			+ "_threed");
	/**
	 * Broadcast intents by slot, so slot 0 announces under the identifier plus "_one", slot 1
	 * "_two", slot 2 "_threed"; the same Intent object is reused and its extras overwritten on
	 * each update.
	 */
	private Intent[] update = { updateInfo_one, updateInfo_two, updateInfo_threed };
	private Thread notificationThread = null;
	/**
	 * Guards notificationRunnable so that a run starting while another is in progress does
	 * nothing.
	 */
	private boolean isSend = false;
	private String[] name = new String[3];
	/**
	 * Per-slot cancel flags: 1 tells that slot's copy loop to stop, -1 is the idle value.
	 */
	private int[] cancelId = { -1, -1, -1 };
	/**
	 * Slot picked by the latest dowanloadGo call; notificationRunnable reads it, which works
	 * because dowanloadGo joins that thread before returning, while download receives the slot as
	 * a parameter instead.
	 */
	private int index = -1;

	public int[] fileSize = new int[3];
	public String[] fileName = new String[3];
	/**
	 * Bytes written so far per slot; reset to 0 when the slot's download thread ends.
	 */
	public int[] _progress = new int[3];

	private NotificationManager nm;
	/**
	 * One notification object shared by all slots: each new download replaces it, and MyHandler
	 * redraws it for whichever slot a message names.
	 */
	private Notification nf;
	private MyHandler myHandler;

	private Runnable notificationRunnable = new Runnable() {

		@Override
		public void run() {

			if (!isSend) {

				isSend = true;
				link[index] = intent.getStringExtra("link");
				name[index] = intent.getStringExtra("title");
				// A fresh id is stored before any notification is posted, so setNotiType can find
				// and cancel it if this lookup fails.
				SingleThreadDownLoadService.id[index] = getTempId();

				if (isNetWork()) {
					try {

						HttpURLConnection conn = NetWorkUtil.getNetWorkConnect(link[index]);
						// Only a 200 reply gets a progress notification; other codes, an
						// IOException or no active network post the error notification instead.
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							conn.getInputStream();

							// A name that reduces to nothing, "." or ".." makes baseFileName
							// throw, which lands in the error notification below.
							fileName[index] = baseFileName(FileUtil.getFileName(conn,
									link[index]));
							conn.disconnect();
							nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							nf = new Notification(
									android.R.drawable.stat_sys_download, name[index]
											+ getResources().getString(
													R.string.download_start),
									System.currentTimeMillis());
							nf.flags = Notification.FLAG_AUTO_CANCEL;
							nf.contentView = new RemoteViews(getPackageName(),
									R.layout.layout_notification_download);
							// The bar starts empty (max 0, progress 0) until the first handler
							// message sets real values.
							nf.contentView.setProgressBar(
									R.id.nf_progressbar, 0, 0,
									false);
							nf.contentView
									.setImageViewResource(
											R.id.nf_icon,
											android.R.drawable.stat_sys_download);

							nf.contentIntent = PendingIntent.getActivity(SingleThreadDownLoadService.this,
											0,new Intent(),0);

							nf.contentView.setTextViewText(
									R.id.nf_progress,
									_progress[index] + "%   ");
							nf.contentView.setTextViewText(
									R.id.nf_title,
									name[index]);
							nm.notify(id[index], nf);

						} else {

							setNotiType();

						}
					} catch (IOException e) {
						setNotiType();
					}
				} else {

					setNotiType();

				}

				isSend = false;

			}
		}
	};

	public void onCreate() {

		HandlerThread handlerThread = new HandlerThread("handler_thread");
		handlerThread.start();
		myHandler = new MyHandler(handlerThread.getLooper());
		super.onCreate();
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(final Intent intent, int startId) {
		if (intent != null) {
			// 先请求文件名再下载，不在主线程等待网络
			new Thread() {
				public void run() {
					dowanloadGo(intent);
				}
			}.start();
		}
		super.onStart(intent, startId);

	}

	/**
	 * Synchronized, so requests arriving on separate onStart threads are handled one at a time,
	 * each waiting for its name lookup to finish.
	 */
	private synchronized void dowanloadGo(Intent intent) {

		this.intent = intent;

		// A cancel request carries the target's notification id in "id"; an unknown or missing id
		// maps to slot 0.
		int cancelIndex = getCancelIndex();
		cancelId[cancelIndex] = intent.getIntExtra("cancelId", -1);

		notificationThread = new Thread(notificationRunnable);

		// A cancelId of 1 marks the request as a cancel: the flag stays set and the copy loop in
		// download for that slot sees it and stops; any other value starts a new download.
		if (cancelId[cancelIndex] != 1) {

			index = getFreeDownloadIndex();
			if (index != -1) {
				mIsDownlaod[index] = true;
				// Resets the cancel flags of all slots, not just this one, before this slot
				// starts.
				cancelId[0] = cancelId[1] = cancelId[2] = -1;
				notificationThread.start();
				try {
					// Waits for the name lookup so that download starts only after link[index] and
					// name[index] are filled.
					notificationThread.join();
				} catch (InterruptedException e) {
					
				}

				download(index);
			} else {

				// All three slots are busy; the toast is posted to the handler's looper because
				// this worker thread has none.
				myHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(SingleThreadDownLoadService.this,
								getResources().getString(R.string.download_task_notifition),
								Toast.LENGTH_SHORT).show();
					}
				});

			}

		}

	}

	@Override
	public void onDestroy() {
		System.gc();
		super.onDestroy();

	}

	private boolean isNetWork() {

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

		if (activeNetInfo != null)
			return connectivityManager.getActiveNetworkInfo().isAvailable();
		else
			return false;

	}

	private void setNotiType() {

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(
				android.R.drawable.stat_sys_download,
				getResources().getString(R.string.download_error_title),
				System.currentTimeMillis());

		Intent notificationIntent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		notification.setLatestEventInfo(this,
				getResources().getString(R.string.download_error_title), 
				getResources().getString(R.string.download_error_content), 
				contentIntent);
		
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		// Removes the progress notification of every slot that ever had an id, not only the
		// failing one, then posts a single error notification under a fixed id so repeated
		// failures replace it.
		for (int i = 0; i < id.length; i++) {
			if (id[i] != -1) {
				nm.cancel(id[i]);
			}
		}
		
		nm.notify(321321, notification);

	}

	public static boolean[] getmIsDownlaod() {
		return mIsDownlaod;
	}

	/**
	 * Keeps the part after the last '/' or '\', e.g. "dl/apps\game.apk" gives "game.apk"; null
	 * passes through, and a result that is empty, "." or ".." throws IOException, so "dl/" fails.
	 */
	private static String baseFileName(String name) throws IOException {
		if (name == null) {
			return null;
		}
		String base = name.substring(Math.max(name.lastIndexOf('/'),
				name.lastIndexOf('\\')) + 1);
		if (base.length() == 0 || base.equals(".") || base.equals("..")) {
			throw new IOException("Invalid file name: " + name);
		}
		return base;
	}

	/**
	 * Scans from slot 0 and returns the first idle one, or -1 when all three are busy.
	 */
	public static int getFreeDownloadIndex() {

		int index = -1;
		for (int i = 0; i < mIsDownlaod.length; i++) {
			if (!mIsDownlaod[i]) {
				return i;
			}
		}

		return index;
	}

	public synchronized void download(final int index) {

		Runnable run = new Runnable() {

			@Override
			public void run() {

				mIsDownlaod[index] = true;

				// A link without an http or https scheme skips the transfer but still falls
				// through to free the slot below.
				if (link[index].contains("http://") || link[index].contains("https://")) {

					try {

						HttpURLConnection conn = NetWorkUtil.getNetWorkConnect(link[index]);

						InputStream is = null;

						// On a non-200 reply is stays null, so the read loop below throws and the
						// catch posts the error notification.
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

							is = conn.getInputStream();

							fileName[index] = baseFileName(FileUtil.getFileName(conn,link[index]));

							// -1 means the server sent no length; the branch below measures it so
							// the percentage divides by the real size.
							fileSize[index] = conn.getContentLength();

							if (fileSize[index] == -1) {

								// Unknown length: read the whole body once to measure it, then reconnect
								ByteArrayOutputStream swapStream = new ByteArrayOutputStream();

								int bufflength = 256 * 1000;

								byte[] buff = new byte[bufflength];
								int swapnumber;

								while ((swapnumber = is.read(buff, 0,
										bufflength)) > 0) {

									swapStream.write(buff, 0, swapnumber);
								}

								fileSize[index] = swapStream.size();
								swapStream.flush();
								swapStream.close();

								// The measuring read used up the first stream, so a new connection
								// supplies the bytes to save; the body is thus fetched twice and
								// held in memory once.
								conn = NetWorkUtil.getNetWorkConnect(link[index]);
								is = conn.getInputStream();
							}

						}

						sdpath = Environment.getExternalStorageDirectory() + "/";
						SDUtils sd = new SDUtils();

						// The handler later opens sdpath plus fileName, so it finds this file only
						// if createSDFile puts it directly under the external storage root.
						File file = sd.createSDFile(fileName[index]);
						
						OutputStream fos = new FileOutputStream(file);
						byte[] buffer = new byte[1024 * 500];
						int len = 0;
						int i = 0;

						while ((len = is.read(buffer)) != -1) {
							
							// A cancel flag set by a later dowanloadGo call stops the copy at the
							// next chunk boundary; the partial file is left on storage.
							if(cancelId[index] == 1)
							{
								break;
							}

							_progress[index] += len;
							if (len > 0) {
								fos.write(buffer, 0, len);

								// Float math avoids int overflow of progress times 100; e.g.
								// 5,120,000 of 10,000,000 bytes gives 51.
								int percentage = (int) (((float) _progress[index] / (float) fileSize[index]) * 100f);

								// i throttles updates: for 50 chunks after a report only a reading
								// of 100% or more is sent, and the 51st chunk always sends one and
								// resets i, so with full 500 KB reads a report goes out about
								// every 25 MB plus at completion.
								if (i < 50) {

									if (percentage >= 100) {
										update[index].putExtra("fileSize",fileSize[index]);
										update[index].putExtra("downSize",_progress[index]);
										update[index].putExtra("id", id[index]);
										sendBroadcast(update[index]);

										Bundle b = new Bundle();
										b.putInt("percentage", percentage);
										b.putInt("fileSize", fileSize[index]);
										b.putInt("_progress", _progress[index]);
										b.putString("name", name[index]);
										b.putInt("downLoadId", index);
										b.putString("fileName", fileName[index]);
										Message message = new Message();
										message.setData(b);
										myHandler.sendMessage(message);
									}

									i++;

								} else {

									i = 0;

									update[index].putExtra("fileSize",fileSize[index]);
									update[index].putExtra("downSize",_progress[index]);
									update[index].putExtra("id", id[index]);
									sendBroadcast(update[index]);
									
									Bundle b = new Bundle();
									b.putInt("percentage", percentage);
									b.putInt("fileSize", fileSize[index]);
									b.putInt("_progress", _progress[index]);
									b.putString("name", name[index]);
									b.putInt("downLoadId", index);
									b.putString("fileName", fileName[index]);
									Message message = new Message();
									message.setData(b);
									myHandler.sendMessage(message);

								}

							}

						}
						fos.flush();
						fos.close();
						is.close();
						conn.disconnect();
						
						// A cancelled download removes its progress notification here; a completed
						// one was already replaced by the handler's success notification.
						if(cancelId[index] == 1)
						{
							nm.cancel(id[index]);
						}

					} catch (Exception e) {

						setNotiType();

					}
				}

				// Reached after success, cancel, a caught failure or a non-http link, so the slot
				// becomes free again in each of those cases.
				_progress[index] = 0;
				mIsDownlaod[index] = false;
			}

		};
		new Thread(run).start();

	}
	
	public static int[] getId() {
		return id;
	}

	public int getCancelIndex() {

		// Reads the intent stored by dowanloadGo, so it must run after that assignment.
		int cancelId = intent.getIntExtra("id", -1);
		if (cancelId != -1) {
			for (int i = 0; i < id.length; i++) {
				if (cancelId == id[i]) {
					return i;
				}
			}

		}
		return 0;
	}

	/**
	 * Sum of hour, minute, second and two random values in 1..99998, giving ids from 2 to 200137;
	 * e.g. 14:30:05 with 100 and 200 gives 349.
	 */
	public int getTempId() {

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		Random r = new Random();
		int rnum = 0;
		while (rnum <= 0) {
			rnum = r.nextInt(99999);
		}
		int rnumw = 0;
		while (rnumw <= 0) {
			rnumw = r.nextInt(99999);

		}
		return (hour + minute + second + rnum + rnumw);

	}

	/**
	 * Bound to the HandlerThread from onCreate, so notification redraws happen off the download
	 * threads, in message order.
	 */
	class MyHandler extends Handler {

		public MyHandler() {

		}

		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public synchronized void handleMessage(Message msg) {

			Bundle b = msg
					.getData();
			nf.contentView
					.setTextViewText(
							R.id.nf_progress,
							b.getInt("percentage") + "%");
			nf.contentView.setProgressBar(
					R.id.nf_progressbar,
					b.getInt("fileSize"),
					b.getInt("_progress"), false);
			nf.contentView.setImageViewResource(
					R.id.nf_icon,
					android.R.drawable.stat_sys_download);
			nf.contentView.setTextViewText(
					R.id.nf_title,
					Html.fromHtml(b.getString("name")));
			// Reposts under the slot's id so the existing notification entry is updated rather
			// than a new one added.
			nm.notify(id[b.getInt("downLoadId")], nf);

			// Completion clears stored links of idle slots, then replaces the progress
			// notification with one whose tap opens the downloaded file in the package installer.
			if (b.getInt("percentage") >= 100) {

				for (int i = 0; i < mIsDownlaod.length; i++) {
					if (!mIsDownlaod[i]) {
						link[i] = "";
					}
				}
				
				Notification nf = new Notification(
						android.R.drawable.stat_notify_sync, Html.fromHtml(b
								.getString("name")), System
								.currentTimeMillis());
				nf.flags = Notification.FLAG_AUTO_CANCEL;

				// sdpath is set by download before it sends any message, so it is filled by the
				// time a message arrives.
				Uri uri = Uri.fromFile(new File(sdpath
								+ b.getString("fileName")));

				Intent intent = new Intent(Intent.ACTION_VIEW, uri);

				intent.setData(uri);

				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				intent.setClassName("com.android.packageinstaller",
						"com.android.packageinstaller.PackageInstallerActivity");

				PendingIntent contentIntent = PendingIntent.getActivity(
						getApplicationContext(), 0, intent, 0);
				
				nf.setLatestEventInfo(getApplicationContext(), Html
						.fromHtml(b.getString("name")), getResources()
						.getString(R.string.download_success),
						contentIntent);
				nm.notify(id[b.getInt("downLoadId")], nf);
				
				
				// 其他两个位置都没有在下载时停止服务
				int done = b.getInt("downLoadId");
				// For done = 2 this checks slots 0 and 1; the finishing slot is skipped because
				// its own busy flag may still be set.
				if(!SingleThreadDownLoadService.getmIsDownlaod()[(done + 1) % 3] &&
	     	    		   !SingleThreadDownLoadService.getmIsDownlaod()[(done + 2) % 3]){
	     	    	   
	     	    	    	  stopSelf();
	     	    	   }
				
			}
		}
	}
	
}
