package com.telvevo.taskmanager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

public class WifiServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {  // android.net.wifi.STATE_CHANGE
		// Only the Wi-Fi network state change action is matched; other actions fall through.
		if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
		}
	}
}
