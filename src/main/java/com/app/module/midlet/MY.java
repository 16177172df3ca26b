/*
 * Provides entry points that store the caller's context in MYData and then start the update and
 * push services by explicit intent. It also shows a long toast centered on screen, with an info
 * icon added where the toast view allows it.
 */
package com.app.module.midlet;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.module.push.MYPush;
import com.android.module.updata.MYUpdata;

/**
 * 升级和推送模块的入口
 */
public class MY {

	/**
	 * 程序启动时调用：自动检测升级并检查推送
	 */
	public void registerMY(Context context) {
		MYData.localContext = context;
		context.startService(new Intent(context, MYUpdata.class));
		context.startService(new Intent(context, MYPush.class));
	}

	/**
	 * 手动检测升级，已是最新版本时提示
	 */
	public static void checkUpdate(Context context) {
		MYData.localContext = context;
		// The checkSwitch flag is written synchronously with commit, before the update service is
		// started.
		context.getSharedPreferences(MYData.SHARENAME, Context.MODE_PRIVATE).edit()
				.putBoolean("checkSwitch", true).commit();
		context.startService(new Intent(context, MYUpdata.class));
	}

	public static void showImageToast(Context context, String text) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		// The icon view is built on the application context, so the toast does not depend on the
		// caller's own context.
		ImageView imageView = new ImageView(context.getApplicationContext());
		imageView.setBackgroundResource(android.R.drawable.ic_menu_info_details);
		// 新系统上文字提示没有可加图标的View
		if (toast.getView() instanceof LinearLayout)
			((LinearLayout) toast.getView()).addView(imageView, 0);
		toast.show();
	}
}
