/*
 * Shows the showwidget layout as a screen whose close button, id_bt_close, just finishes the
 * activity and returns to whatever was underneath.
 */
package com.telvevo.taskmanager.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ShowWidgetActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showwidget);
		Button help_bt = (Button) findViewById(R.id.id_bt_close);
		help_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
