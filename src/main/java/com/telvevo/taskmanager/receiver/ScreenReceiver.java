/*
 * Runs a delayed process cleanup after the screen turns off. Each broadcast stores its context and
 * its isScreenOff extra in fields. If the autokill preference is on and the screen is off, a
 * CountDownTimer of autoclean seconds ends by posting message 1 to a Handler. The Handler calls
 * MainActivity.autoCleanProcess only if isScreenOff is still true at that moment.
 */
package com.telvevo.taskmanager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.telvevo.taskmanager.activity.MainActivity;

public class ScreenReceiver extends BroadcastReceiver {
	private boolean isScreenOff = false; // 未锁屏
	private Context ctx;

	Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (isScreenOff) {
					MainActivity.autoCleanProcess(ctx, true);
				}
				break;
			default:
				break;
			}
		}
	};
	private int num;

	@Override
	public void onReceive(Context context, Intent intent) {

		ctx = context;
		isScreenOff = intent.getBooleanExtra("isScreenOff", false);
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		Boolean flag = sp.getBoolean("autokill", false); 
		// 未开启自动清理时不作处理
		if (!flag)
			return;
		// 锁屏后延时清理进程
		if (isScreenOff) {
			String autoclean = sp.getString("autoclean", null);
			if (autoclean != null) {
				// autoclean holds a number of seconds as a string: "30" gives a 30000 ms timer
				// ticking each second, and a non-numeric value makes valueOf throw
				// NumberFormatException.
				num = Integer.valueOf(autoclean);
				new CountDownTimer(num * 1000, 1000) {

					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {
						Message msg = new Message();
						msg.what = 1;
						_handler.sendMessage(msg);
					}

				}.start();
			}
		}

	}
}
