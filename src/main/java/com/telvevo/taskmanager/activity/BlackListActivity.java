/*
 * Shows the packages marked in the "black_info" preferences and lets the user take them off that
 * list. resuch runs getAppInfo on a worker thread, which rebuilds list_title and adapter and saves
 * each icon as a PNG file. It then posts message 1 so that _handler, on the main thread, shows
 * either the list or the empty-text view. Confirming an item's dialog deletes its preference key
 * and removes it from list_title, which the adapter shares; the adapter reads icons back from
 * those PNG files.
 */
package com.telvevo.taskmanager.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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
import com.telvevo.taskmanager.util.BlackListUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * <h1> 黑名单Activity </h1>
 * 
 * <p>
 * 对被加入到黑名单的Package进行管理<br/>
 * </p>
 */

public class BlackListActivity extends Activity {
	private static final String TITLE = "title";
	BlackListUtil util;
	ActivityManager am = null;
	List<DetailProcess> detailList = null;
	List<BlackListUtil> list_title = null;
	private PackagesInfo packageinfo = null;
	private ProcessInfo pinfo = null;

	private ListView listview = null;
	private BlackListAdapter adapter = null;
	private LinearLayout linearlayout = null;
	private TextView textview_null = null;

	/**
	 * Created together with the activity, so it runs on the main thread, and the worker thread's
	 * message is handled where views may be changed.
	 */
	Handler _handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (list_title != null && list_title.size() > 0) {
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
		setContentView(R.layout.layout_black_main);
		am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		listview = (ListView) findViewById(R.id.listbody3);
		textview_null = (TextView) findViewById(R.id.id_black_textview_null);
		resuch();
		linearlayout = (LinearLayout) findViewById(R.id.id_linearlayout_black);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// position indexes list_title directly, and that is the same list the adapter
				// displays, so list entries and rows stay aligned.
				final BlackListUtil blutil = list_title.get(position);
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						BlackListActivity.this);
				builder.setMessage(getString(R.string.delete_black_list) + " "
						+ blutil.getTitle() + " ?");
				builder.setTitle(R.string.notification_prompt);

				builder.setPositiveButton(R.string.confirmation,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// Removing the key first means a later reload will not find the
								// package again. Removing the row from the shared list and then
								// calling notifyDataSetChanged redraws the rows from that list.
								removeSharedPreferences(blutil.getPackageName());
								list_title.remove(position);
								adapter.notifyDataSetChanged();
								Toast.makeText(
										BlackListActivity.this,
										blutil.getTitle()
												+ " "
												+ BlackListActivity.this.getResources()
														.getString(
																R.string.black_prompt),
										Toast.LENGTH_SHORT).show();
								// Once the last entry is gone, resuch reloads in the background so
								// the handler can swap the list for the empty-text view.
								if (list_title.size() == 0) {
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
		// Package scanning and icon writes run off the main thread. list_title and adapter are
		// replaced on this thread, and _handler reads them only after message 1 arrives.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				packageinfo = new PackagesInfo(BlackListActivity.this);
				pinfo = new ProcessInfo();
				getAppInfo();
				Message msg = new Message();
				msg.what = 1;
				_handler.sendMessage(msg);
			}
		});
		thread.start();
	}

	/**
	 * Directory for the icon PNG files. It ends in a slash so a file name can be appended
	 * directly, as getView does when it decodes them.
	 */
	private static final String SD_PATH = Environment
			.getExternalStorageDirectory() + "/download_picture/";

	/**
	 * Keeps only installed packages whose "black_info" flag is true and for which isGoodProcess
	 * returns true. Each icon is written as a PNG to SD_PATH + packageName + ".pelvodex", e.g.
	 * "com.example.app.pelvodex". A failed write is only logged, and the entry is still added.
	 */
	public void getAppInfo() {
		PackageManager pm = this.getPackageManager();
		List<PackageInfo> packs = pm
				.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		list_title = new ArrayList<BlackListUtil>();
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo packageInfo = packs.get(i);
			String pkname = packs.get(i).packageName;
			if (getBlackListSharedPreferences(pkname)) {
				Drawable drawable = packageInfo.applicationInfo.loadIcon(pm);
				Bitmap bitmap;
				// Icons that are not bitmap-backed are drawn onto a new ARGB_8888 bitmap. A
				// drawable with no intrinsic size reports -1, which Math.max turns into a 1 by 1
				// bitmap. setBounds is needed because draw paints only inside the bounds.
				if (drawable instanceof BitmapDrawable) {
					bitmap = ((BitmapDrawable) drawable).getBitmap();
				} else {// 自适应或矢量图标画到位图上
					bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
							Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
					drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
					drawable.draw(new Canvas(bitmap));
				}
				String title = packageInfo.applicationInfo.loadLabel(pm)
						.toString();
				String fileName = pkname + ".pelvodex";
				
				 File dirFile = new File(SD_PATH);  
			     // mkdir creates only the last directory level, so the external storage root must
			     // already exist.
			     if(!dirFile.exists()){  
			           dirFile.mkdir();  
			     }  
				File pictureFile = new File(SD_PATH + fileName);
				try {  
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(pictureFile));  
					System.out.println(bos);
					try {
						// The PNG is written even if isGoodProcess later rejects the entry. The
						// finally block closes the stream whether or not compress or flush throws.
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);  
						bos.flush();  
					} finally {
						bos.close();  
					}
				} catch (FileNotFoundException e) {  
				    e.printStackTrace();  
				} catch (IOException e) {  
				    e.printStackTrace();  
				}

				util = new BlackListUtil();
				util.setPackageName(pkname);
				util.setTitle(title);
				if (util.isGoodProcess()) {
					list_title.add(util);
				}
			}
		}

		adapter = new BlackListAdapter(this, list_title);
	}

	/**
	 * Any package with no key in "black_info" reads as false, so it is not listed.
	 */
	public boolean getBlackListSharedPreferences(String packageName) {
		SharedPreferences sp = getSharedPreferences("black_info",
				Context.MODE_PRIVATE);
		return sp.getBoolean(packageName, false);
	}

	public void removeSharedPreferences(String packageName) {
		SharedPreferences sp = getSharedPreferences("black_info",
				Context.MODE_PRIVATE);
		// commit writes synchronously, and it runs on the main thread when called from the dialog.
		sp.edit().remove(packageName).commit();
	}

	/**
	 * 黑名单Adapter
	 */
	public class BlackListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<BlackListUtil> ttlist;
		Bitmap bitmap;

		/**
		 * Keeps the list by reference, so removals from list_title appear here after
		 * notifyDataSetChanged.
		 */
		public BlackListAdapter(Context ctx, List<BlackListUtil> listTitle) {
			this.mInflater = LayoutInflater.from(ctx);
			this.ttlist = listTitle;
		}

		public int getCount() {
			return ttlist.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Each row is inflated once and its child views are cached in a ViewHolder tag, then
			// reused when convertView is recycled.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.layout_black_main_item, null);
				viewHolder = new ViewHolder();
				viewHolder.image = (ImageView) convertView
						.findViewById(R.id.id_imageview_black);
				viewHolder.textView = (TextView) convertView
						.findViewById(R.id.id_textview_black);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			BlackListUtil bl = ttlist.get(position);
			// The icon is decoded from getAppInfo's file on every bind. decodeFile returns null if
			// the file is missing or unreadable, which leaves the row without an image.
			viewHolder.image.setImageBitmap(BitmapFactory.decodeFile(SD_PATH + bl.getPackageName() + ".pelvodex"));

			viewHolder.textView.setText(bl.getTitle());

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
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
