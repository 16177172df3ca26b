/*
 * Shows running processes whose names are flagged true in the "ignore_info" preferences and lets
 * the user remove them from that list. resuch creates packageinfo and pinfo on a worker thread and
 * then calls getRunningProcess, which rebuilds detailList and adapter. It then posts message 1 so
 * that _handler, on the main thread, shows either the list or the empty-text view. Confirming an
 * item's dialog deletes a preference key, removes the entry from detailList, which the adapter
 * shares, and refreshes the rows.
 */
package com.telvevo.taskmanager.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * <h1> 忽略名单Activity </h1>
 * 
 * <p>
 * 对被小部件忽略的Package进行管理<br/>
 * </p>
 */

public class IgnoreActivity extends Activity {
	ActivityManager am = null;
	List<DetailProcess> detailList = null;
	private PackagesInfo packageinfo = null;
	private ProcessInfo pinfo = null;

	private ListView listview = null;
	private IgnoreAdapter adapter = null;
	private LinearLayout linearlayout = null;
	private TextView textview_null = null;

	/**
	 * Created together with the activity, so it runs on the main thread, and the worker thread's
	 * result is applied where views may be changed.
	 */
	Handler _handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (detailList != null && detailList.size() > 0) {
					textview_null.setVisibility(View.GONE);
					listview.setVisibility(View.VISIBLE);
					listview.setAdapter(adapter);
				} else {
					textview_null.setVisibility(View.VISIBLE);
					listview.setVisibility(View.GONE);
				}
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.layout_ignore_main);
		am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		listview = (ListView) findViewById(R.id.listbody2);
		textview_null = (TextView) findViewById(R.id.id_ignore_textview_null);
		resuch();
		linearlayout = (LinearLayout) findViewById(R.id.id_linearlayout);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// position indexes detailList directly, and that is the same list the adapter
				// shows.
				final DetailProcess dp = detailList.get(position);
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						IgnoreActivity.this);
				builder.setMessage(getString(R.string.delete_ignore_list) + " "
						+ dp.getTitle() + " ?");
				builder.setTitle(R.string.notification_prompt);

				builder.setPositiveButton(R.string.confirmation,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// Removing from detailList and then calling notifyDataSetChanged
								// keeps the rows in step with the list. If the list becomes empty,
								// resuch reloads so the handler can show the empty-text view.
								removeSharedPreferences(dp.getPackageName());
								detailList.remove(position);
								adapter.notifyDataSetChanged();
								Toast.makeText(
										IgnoreActivity.this,
										dp.getTitle()
												+ " "
												+ getResources().getString(
														R.string.ignore_prompt),
										Toast.LENGTH_SHORT).show();
								if (detailList.size() == 0) {
									resuch();
								}
								dialog.dismiss();

							}
						});
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}

						});
				builder.create().show();
			}
		});
	}

	public void resuch() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				packageinfo = new PackagesInfo(IgnoreActivity.this);
				pinfo = new ProcessInfo();
				getRunningProcess();
				Message msg = new Message();
				msg.what = 1;
				_handler.sendMessage(msg);
			}
		});
		thread.start();
	}
	public void getRunningProcess(){
		// Only processes running at this moment are considered, so a flagged process that is not
		// running does not appear.
		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
		detailList = new ArrayList<DetailProcess>();
		for(ActivityManager.RunningAppProcessInfo ti : list) {
			if(getIgnoreSharedPreferences(ti.processName)){
				// fetchApplicationInfo uses packageinfo and fetchPsRow uses pinfo, and resuch sets
				// both just before this method runs.
				DetailProcess dp = new DetailProcess(this, ti);
				dp.fetchApplicationInfo(packageinfo);
				dp.fetchPackageInfo();
				dp.fetchPsRow(pinfo);
				detailList.add(dp);
			} else {
				Log.e("IgnoreError", "NULL");

			}
		}
		// The adapter wraps this new list by reference, so removals in the click handler show up
		// after notifyDataSetChanged.
		adapter = new IgnoreAdapter(this, detailList);

	}
	
public boolean getIgnoreSharedPreferences(String processName){
		
		// Any process name with no key in "ignore_info" reads as false.
		SharedPreferences sp = this.getSharedPreferences("ignore_info", Context.MODE_PRIVATE);
		return sp.getBoolean(processName, false);
	}
	
	public void removeSharedPreferences(String processName){
		SharedPreferences sp = this.getSharedPreferences("ignore_info", Context.MODE_PRIVATE);
		// commit writes to disk synchronously, and it runs on the main thread when called from the
		// dialog.
		sp.edit().remove(processName).commit();
	}

	/**
	 * 忽略名单Adapter
	 */
	public class IgnoreAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<DetailProcess> dplist;
		private PackageManager pm;

		public IgnoreAdapter(Context ctx, List<DetailProcess> list) {
			this.mInflater = LayoutInflater.from(ctx);
			this.dplist = list;
			// The PackageManager is kept so that getView can load each row's icon.
			this.pm = ctx.getPackageManager();
		}

		public int getCount() {
			return dplist.size();
		}

		/**
		 * Returns the position, not the DetailProcess, and the click handler reads detailList
		 * itself.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Each row is inflated once and its views are cached in the ViewHolder tag for reuse
			// when convertView is recycled.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.layout_ignore_main_item, null);
				viewHolder = new ViewHolder();
				viewHolder.image = (ImageView) convertView
						.findViewById(R.id.id_imageview_ignore);
				viewHolder.textView = (TextView) convertView
						.findViewById(R.id.id_textview_ignore);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			DetailProcess dp = dplist.get(position);
			// The icon is loaded from the application info on every bind rather than cached.
			viewHolder.image.setImageDrawable(dp.getAppinfo().loadIcon(pm));
			viewHolder.textView.setText(dp.getTitle());

			return convertView;
		}

		public class ViewHolder {
			ImageView image;
			TextView textView;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports resume and pause to the MobclickAgent analytics library.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
