/*
 * Shows a prompt activity whose layout, texts and target service a subclass can swap. onCreate
 * fills the title and message from getTexts and wires both buttons to this activity, and a click
 * starts the service with a downtype extra and then finishes the activity.
 */
package com.android.module.updata;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelvodex.dwon.util.XMLUtil;

/**
 * 升级提示框，布局myindex。确定以downtype 1(下载安装)、取消以downtype 2启动服务
 */
public class MYUpdataDialog extends Activity implements View.OnClickListener {
	// 布局my<name>中的控件为top<name>、midtext<name>、myokbutton<name>、mycancelbutton<name>
	protected String name = "index";
	protected Class<?> service = MYUpdata.class;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout and every view id are looked up by name at run time, so a subclass that
		// changes name in its constructor swaps all of them, because the constructor runs before
		// onCreate.
		setContentView(XMLUtil.GetXML(this, "layout", "my" + name));
		String[] texts = getTexts();
		((TextView) findViewById(getID("top"))).setText(texts[0]);
		((TextView) findViewById(getID("midtext"))).setText(texts[1]);
		findViewById(getID("myokbutton")).setOnClickListener(this);
		findViewById(getID("mycancelbutton")).setOnClickListener(this);
	}

	/**
	 * 标题和内容
	 */
	protected String[] getTexts() {
		return new String[] { MYUpdata.indexTitle, MYUpdata.indexMess };
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this, service);
		intent.putExtra("downtype", v.getId() == getID("myokbutton") ? 1 : 2);
		startService(intent);
		finish();
	}

	private int getID(String prefix) {
		return XMLUtil.GetXML(this, "id", prefix + name);
	}
}
