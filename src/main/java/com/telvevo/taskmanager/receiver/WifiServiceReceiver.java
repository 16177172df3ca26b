/*
 * When the Wi-Fi network state changes, it asks the push server for a message and opens
 * NotificationActivity with its title, link and text. The request is skipped while less than
 * SDUtils.TIME_DIFFERENCE has passed since the updatetime stored in user_info. With no stored time
 * the default of 0 lets it run.
 */
package com.telvevo.taskmanager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.telvevo.taskmanager.activity.NotificationActivity;
import com.telvevo.taskmanager.util.FileUtil;
import com.telvevo.taskmanager.util.JSONUtil;
import com.telvevo.taskmanager.util.PhoneUtil;
import com.telvevo.taskmanager.util.SDUtils;

import java.util.Map;

import org.apache.http.util.EntityUtils;

public class WifiServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {  // android.net.wifi.STATE_CHANGE
		if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			// 点过"以后再说"后TIME_DIFFERENCE之内不再询问推送服务器
			long updatetime = context.getSharedPreferences("user_info", Context.MODE_PRIVATE).getLong("updatetime", 0);
			if (FileUtil.getTimeInMillis() - updatetime < SDUtils.TIME_DIFFERENCE)
				return;
			try {
				// The request and response parsing run inside onReceive; any failure, including a
				// network error, is only logged, and no notification opens.
				Map<String, String> result = JSONUtil.getResultJSON(EntityUtils.toString(JSONUtil
						.sendServiceJSON(PhoneUtil.getMoblieDataPush(context), SDUtils.PUSH_APP_URL)
						.getEntity()));
				if (result != null) {
					Intent notice = new Intent(context, NotificationActivity.class);
					notice.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					notice.putExtra("title", result.get("title"));
					notice.putExtra("link", result.get("url"));
					notice.putExtra("message", result.get("message"));
					context.startActivity(notice);
				}
			} catch (Exception e) {
				Log.e("WifiServiceReceiver", "push:" + e.getMessage());
			}
		}
	}
}
