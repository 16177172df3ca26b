/*
 * A test screen that starts a single download. onCreate binds a button and two text fields. Each
 * click builds a DownBean from the typed title and link, adding a fixed id, package name, apk
 * postfix and the Constants download directory. It then hands the bean to a new DownTask with the
 * default progress dialog and setAoutInstall turned on. The two L methods send messages and
 * exceptions to MMYLog under this class's name.
 */
package com.pelvodex.dwon;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pelvodex.dwon.async.DownTask;
import com.pelvodex.dwon.bean.DownBean;
import com.pelvodex.dwon.util.Constants;
import com.pelvodex.dwon.util.MMYLog;
import com.telvevo.taskmanager.activity.R;

/**
 * 下载测试
 */
public class TextActivity extends Activity{
	private Button button = null;
	private EditText edit = null ;
	private EditText title  = null ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_pushapplication);
		button = (Button) findViewById(R.string.waitting);
		title = (EditText) findViewById(R.string.menu_more); 
		edit = (EditText) findViewById(R.string.menu_exit);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new bean and a new DownTask are made on every click, so two clicks hand the
				// bean to two separate task instances.
				DownBean downBean = new DownBean();
				downBean.setId("1");
				downBean.setPackageName("com.pelvodex.market.ui");
			
				downBean.setPostfix("apk");
				downBean.setSavePath(Constants.FILE_DOWNLOAD_PATH);
				downBean.setTitle(title.getText().toString());
				downBean.setLink(edit.getText().toString());
				DownTask downTask = new DownTask(TextActivity.this, R.drawable.bottom_bg);
				downTask.showDefaultProgressDialog(true);
				downTask.setAoutInstall(true);
				downTask.execute(downBean);
			}
		});
	}
	
	/**
	 * 日志信息
	 * @param mess
	 */
	public void L(String mess){
		MMYLog.i(getClass().toString(), mess);
	}
	
	/**
	 * 异常
	 * @param e
	 */
	public void L(Throwable e){
		MMYLog.e(getClass().toString(), e);
	}
}
