/*
 * Reuses the update prompt for push offers: the constructor selects the mypush layout and the
 * MYPush service, and the texts come from the saved apktitle and apkmessage, which are empty
 * strings when unsaved.
 */
package com.android.module.push;

import android.content.SharedPreferences;

import com.android.module.updata.MYUpdataDialog;
import com.app.module.midlet.MYData;

/**
 * 推送提示框，布局mypush，显示MYPush保存的apktitle和apkmessage
 */
public class MYPushDialog extends MYUpdataDialog {

	public MYPushDialog() {
		name = "push";
		service = MYPush.class;
	}

	@Override
	protected String[] getTexts() {
		SharedPreferences sp = getSharedPreferences(MYData.SHARENAME, MODE_PRIVATE);
		return new String[] { sp.getString("apktitle", ""), sp.getString("apkmessage", "") };
	}
}
