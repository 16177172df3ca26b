/*
 * Shows a dialog offering to download an item named by the title and link extras of the launching
 * intent. Confirming starts SingleThreadDownLoadService with those extras only when
 * SDUtils.getIsSD returns true; otherwise it just shows a toast. The neutral button stores the
 * current time under updatetime in the user_info preferences. Either button finishes the activity,
 * and onResume and onPause forward the activity to the analytics agent.
 */
package com.telvevo.taskmanager.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.telvevo.taskmanager.service.SingleThreadDownLoadService;
import com.telvevo.taskmanager.util.FileUtil;
import com.telvevo.taskmanager.util.SDUtils;

public class NotificationActivity extends Activity {
	private String title = null;
	private String link = null;
	private String message = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.layout_activity_notification);
		Intent intent = getIntent();
		// The extras are read before showActivity runs, because its button handlers use title and
		// link.
		title = intent.getStringExtra("title");
		link = intent.getStringExtra("link");
		message = intent.getStringExtra("message");
		showActivity();
	}

	private void showActivity() {
		// If the title extra is absent, string concatenation shows it as the text null at the
		// start of the message.
		AlertDialog.Builder b = new AlertDialog.Builder(this)
				.setTitle(
						getResources().getString(R.string.notification_prompt))
				.setMessage(
						title + getResources().getString(
								R.string.notification_message));
		b.setPositiveButton(
				getResources().getString(R.string.notification_bt_1),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						SDUtils s = new SDUtils();
						// The activity finishes after either branch, so confirming always closes
						// it, whether or not the download started.
						if (s.getIsSD() == true) {
							Intent intentService = new Intent(
									NotificationActivity.this,
									SingleThreadDownLoadService.class);
							intentService
									.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intentService.putExtra("link", link);
							intentService.putExtra("title", title);
							startService(intentService);
							Toast.makeText(
									NotificationActivity.this,
									getResources()
											.getString(
													R.string.notification_download_title_1),
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(
									NotificationActivity.this,
									getResources()
											.getString(
													R.string.notification_download_title_2),
									Toast.LENGTH_LONG).show();
						}
						NotificationActivity.this.finish();
					}
				});
		b.setNeutralButton(
				getResources().getString(R.string.notification_bt_2),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						SharedPreferences sp =getSharedPreferences("user_info", Context.MODE_PRIVATE);
						// commit() stores the time synchronously before the dialog is dismissed
						// and the activity finishes.
						sp.edit().putLong("updatetime", FileUtil.getTimeInMillis()).commit();	
						dialog.dismiss();
						NotificationActivity.this.finish();
					}
				});
		b.create();
		b.show();
	}

	// 非onCreate()中session记录
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	// 非onCreate()中session记录
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
