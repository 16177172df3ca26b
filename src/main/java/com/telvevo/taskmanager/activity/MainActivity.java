/*
 * Shows the running user-app processes, minus those in the ignore and black lists, sorted by
 * memory use, and lets the user kill the selected ones or all of them through
 * ActivityManager.restartPackage. refresh() rebuilds the rows on the calling thread, then posts
 * message 1 (title: count and free RAM) and message 2 (attach adapter or show empty view) to
 * _handler, which runs them in that order. The static fields list, adapter, pinfo and packageinfo
 * are shared with the static autoCleanProcess, which kills and counts processes for other callers
 * and reports memory as a string map. onCreate shows a help panel on first launch and starts
 * TaskManagerService when it is not already running.
 */
package com.telvevo.taskmanager.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.module.midlet.MY;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.telvevo.taskmanager.service.TaskManagerService;
import com.telvevo.taskmanager.widget.TaskManagerAppWidgetProvider;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity {

	/**
	 * Set in onCreate and used by both kill listeners and getRunningProcess; null until onCreate
	 * runs.
	 */
	public ActivityManager am = null;


	private ImageView list_refresh = null;
	/**
	 * Preference file names for the ignore and black lists; each key is a process name, and true
	 * means the process is hidden from the list and skipped by autoCleanProcess.
	 */
	public static final String BLACK_INFO = "black_info";
	public static final String IGNORE_INFO = "ignore_info";
	/**
	 * Compared with RunningServiceInfo class names in isServiceRunning, so it must equal the fully
	 * qualified name of TaskManagerService.
	 */
	public static final String TASKMANAGER_SERVICE_NAME = "com.telvevo.taskmanager.service.TaskManagerService";

	private static ListView listView;
	private LinearLayout button = null;
	private LinearLayout button_2 = null;
	private static TaskListAdapter.ProcessListAdapter adapter;
	private static ProcessInfo pinfo = null;
	private static PackagesInfo packageinfo = null;
	/**
	 * Displayed rows, rebuilt by getRunningProcess; the adapter and listViewOnItemClickListener
	 * both index into it.
	 */
	public static ArrayList<DetailProcess> list = null;
	/**
	 * Every row added by getRunningProcess, used by the clean-all button; checkBoxLists holds the
	 * user's selection, starts empty in onCreate and is cleared after each tap of the clean
	 * button.
	 */
	public static List<DetailProcess> checkBoxList_cleckall = null;
	public static List<DetailProcess> checkBoxLists = null;
	private static TextView titlebar = null;
	private static LinearLayout linearlayout_progressbar = null;
	private static LinearLayout linearlayout_datanull = null;
	/** 自动清理前后的可用内存（字节） */
	private static long memony_old, memony_now;
	
	/**
	 * 是否是添加快捷方式
	 */
	private boolean isShortcut = false;
	
	/**
	 * 帮助页面快捷按钮
	 */
	private Button help_bt = null;
	private LinearLayout linearlayout_help;
	private LinearLayout linearlayout_body;
	private CheckBox help_cb;
	
	/** 刷新 */
	View.OnClickListener list_refresh_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			refresh();
			Toast.makeText(MainActivity.this,
					getString(R.string.refresh_finish), Toast.LENGTH_SHORT)
					.show();
		}
	};

	/**
	 * Kills every listed package. Its own package is skipped so the loop reaches the end, and the
	 * activity finishes afterwards instead.
	 */
	View.OnClickListener button_2OnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			boolean includesSelf = false;

			int size = checkBoxList_cleckall.size();
			for (int i = 0; i < size; i++) {
				DetailProcess dp = checkBoxList_cleckall.get(i);
				if (dp.getPackageName().equals(getPackageName())) {
					includesSelf = true;
					continue;
				}
				am.restartPackage(dp.getPackageName());

			}

			// finish() runs only after all other packages are killed, and refresh() still runs so
			// the list reflects the kills.
			if (includesSelf) {
				finish();
			}

			refresh();

		};
	};

	/**
	 * Kills only the selected packages; with nothing selected it shows a toast and kills nothing.
	 */
	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (checkBoxLists.size() > 0) {
				boolean includesSelf = false;

				int size = checkBoxLists.size();
				for (int i = 0; i < size; i++) {
					DetailProcess dp = checkBoxLists.get(i);
					if (dp.getPackageName().equals(getPackageName())) {
						includesSelf = true;
						continue;
					}
					am.restartPackage(dp.getPackageName());

				}

				if (includesSelf) {
					finish();
				}

				refresh();
			} else {
				Toast.makeText(
						MainActivity.this,
						getResources().getString(R.string.main_bt_toast_1),
						Toast.LENGTH_SHORT).show();
			}
			// Cleared in both branches, so the next tap starts from an empty selection.
			checkBoxLists.clear();
		};
	};

	AdapterView.OnItemClickListener listViewOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// position matches list because the adapter is built from this same list in
			// getRunningProcess.
			DetailProcess dp = list.get(position);
			MiscUtil.getTaskMenuDialog(MainActivity.this, dp).show();

		}
	};

	/**
	 * Message 1 carries "num" and "ram" (MB) for the title and notification. Message 2 attaches
	 * the adapter, and shows the empty view when the list is null or empty.
	 */
	Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 from getTastNumAndRAM; for num 5 and ram "324" the title shows 5 after the
			// count label and 324MB after the RAM label, the labels in light blue and the values
			// in white.
			switch (msg.what) {
			case 1:
				Bundle b = msg.getData();
				int num = b.getInt("num");

				String ram = b.getString("ram");
				String titlebar_temp = new StringBuffer()
						.append("<font color=\"#94cbfe\">")
						.append(getString(R.string.main_titlebar_num))
						.append("</font><font color=\"#ffffff\">").append(num)
						.append("</font>\t")
						.append("<font color=\"#94cbfe\">")
						.append(getString(R.string.main_titlebar_ram))
						.append("</font><font color=\"#ffffff\">").append(ram)
						.append("MB</font>").toString();
				titlebar.setText(Html.fromHtml(titlebar_temp));

				// 更新状态栏提示
				SettingActivity.updateNotification(MainActivity.this, num, ram);

				break;
			case 2:
				// Message 2 from refresh; the progress panel is hidden either way once the rows
				// are ready.
				if (list != null && list.size() > 0) {
					linearlayout_progressbar.setVisibility(View.GONE);
					linearlayout_datanull.setVisibility(View.GONE);
					listView.setAdapter(adapter);
				} else {
					linearlayout_progressbar.setVisibility(View.GONE);
					linearlayout_datanull.setVisibility(View.VISIBLE);
					// the emptied list replaces the old rows, which would still show what was killed
					listView.setAdapter(adapter);
				}
				break;

			default:
				break;
			}
		}
	};
	public mUpdateReceiver mUpdate = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MY my = new MY();
		my.registerMY(this);
		
		// Replies to user feedback are shown as an alert dialog.
		UMFeedbackService.enableNewReplyNotification(this, NotificationType.AlertDialog);
		//计入onErr方法
		MobclickAgent.onError(this);
		
		setContentView(R.layout.layout_main_list);
		// 初始化ActivityManager
		am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		packageinfo = new PackagesInfo(this);
		listView = (ListView) findViewById(R.id.listbody);
		listView.setOnItemClickListener(listViewOnItemClickListener);
		checkBoxLists = new ArrayList<DetailProcess>();
		list_refresh = (ImageView) findViewById(R.id.list_refresh);
		list_refresh.setOnClickListener(list_refresh_listener);
		button = (LinearLayout) findViewById(R.id.id_button_cleanall);
		button.setOnClickListener(buttonOnClickListener);
		button_2 = (LinearLayout) findViewById(R.id.id_button_clean_2);
		button_2.setOnClickListener(button_2OnClickListener);
		titlebar = (TextView) findViewById(R.id.id_textview_main_title);
		linearlayout_progressbar = (LinearLayout) findViewById(R.id.id_linearlayout_progressbar);
		linearlayout_progressbar.setVisibility(View.VISIBLE);
		linearlayout_datanull = (LinearLayout) findViewById(R.id.id_linearlayout_datanull);
		linearlayout_datanull.setVisibility(View.GONE);
		linearlayout_help = (LinearLayout) findViewById(R.id.id_linearlayout_help);
		linearlayout_body = (LinearLayout) findViewById(R.id.id_linearlayout_mian_body);
		//添加帮助页面快捷方式
		help_bt = (Button) findViewById(R.id.id_button_help);
		help_cb = (CheckBox) findViewById(R.id.id_checkbox_help);
		/**
		 * 我是第一次进入程序
		 */
		getShortcutTemp();
		if (!isShortcut) {
			// Puts the app's own package name into the ignore list, so its process (named after
			// the package by default) never shows among the rows.
			SharedPreferences sp = getSharedPreferences(IGNORE_INFO, Context.MODE_PRIVATE);
			sp.edit().putBoolean(getPackageName(), true).commit();
			linearlayout_help.setVisibility(View.VISIBLE);
			linearlayout_body.setVisibility(View.GONE);
			//记录已进入过帮助页面，并在通知栏弹出提示
			addShortcutTemp();
			//点击帮助页面按钮后执行的方法
			help_bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The desktop shortcut is created only when the help checkbox is ticked; the
					// panel closes either way.
					if (help_cb.isChecked()) {
						addShortcut();
					}
					linearlayout_help.setVisibility(View.GONE);
					linearlayout_body.setVisibility(View.VISIBLE);
				}
			});
		}
				
		// 判断后台服务是否运行,如果没有，则运行它。
		if (!isServiceRunning(this, TASKMANAGER_SERVICE_NAME)) {
			Intent mService = new Intent(this, TaskManagerService.class);
			mService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(mService);
			TaskManagerAppWidgetProvider.setAlarmService(this);
		}
	}

	/**
	 * Does nothing while list is null. The count is taken after getRunningProcess removes
	 * duplicates; free RAM is whole MB by integer division, e.g. 340,000,000 bytes / 1,048,576
	 * gives "324".
	 */
	public void getTastNumAndRAM(Context ctx) {
		if(list != null){
		int num = list.size();
		ActivityManager am = (ActivityManager) ctx
				.getSystemService(Activity.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo minfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(minfo);
		String ram = String.valueOf(minfo.availMem / (1024 * 1024));
		// 通过Message传递数据
		Message msg = new Message();
		msg.what = 1;
		Bundle bundle = new Bundle();
		bundle.putInt("num", num);
		bundle.putString("ram", ram);
		msg.setData(bundle);
		_handler.sendMessage(msg);
		}
	}

	/** 刷新列表 */
	public void refresh() {
		// 尚未进入过帮助页面时不刷新
		getShortcutTemp();
		// Skipped until the help panel has set "temp". A fresh ProcessInfo is passed to fetchPsRow
		// on each refresh; getRunningProcess must run before getTastNumAndRAM so the count
		// reflects the new list.
		if (isShortcut) {
			pinfo = new ProcessInfo();
			getRunningProcess();
			getTastNumAndRAM(this);
			// 通过Message传递数据到 主线程
			Message msg = new Message();
			msg.what = 2;
			_handler.sendMessage(msg);
		}
	}

	/**
	 * Each call replaces list and checkBoxList_cleckall with new lists, so references taken
	 * earlier still hold the old rows.
	 */
	public void getRunningProcess() {
		List<ActivityManager.RunningAppProcessInfo> runningProcessList = am
				.getRunningAppProcesses();

		list = new ArrayList<DetailProcess>();

		checkBoxList_cleckall = new ArrayList<DetailProcess>();

		for (ActivityManager.RunningAppProcessInfo ti : runningProcessList) {
			// 如果应用在忽略名单里，就过滤掉
			if (getIgnoreSharedPreferences(ti.processName)
					|| getBlackListSharedPreferences(ti.processName))
				continue;

			DetailProcess dp = new DetailProcess(this, ti);
			dp.fetchApplicationInfo(packageinfo);
			dp.fetchPackageInfo();
			dp.fetchPsRow(pinfo);

			if (list.indexOf(dp) == -1) {
				if (isUserApp(this, ti.processName)) {
					list.add(dp);
					checkBoxList_cleckall.add(dp);
				}
			}
		}

		// The HashSet drops rows equal by DetailProcess.equals/hashCode but loses their order,
		// which the sort below restores.
		HashSet h = new HashSet(list);
		list.clear();
		list.addAll(h);
		if (list.size() > 0) {
			quickSort(list, 0, list.size() - 1);
		}

		// Built here but attached to the ListView only when message 2 is handled.
		adapter = new TaskListAdapter.ProcessListAdapter(this, list);
	}

	/**
	 * 快速排序
	 */
	public void quickSort(ArrayList<DetailProcess> list, int low, int high) {
		// Recursive quicksort that puts rows in descending memory order; ranges of one or zero
		// elements return at once.
		if (low < high) {
			int pivot = partition(list, low, high);
			quickSort(list, low, pivot - 1);
			quickSort(list, pivot + 1, high);
		}

	}

	/**
	 * Moves the pivot element between the two ends until they meet. Trace with memories [3,9,5],
	 * low 0, high 2: 5 > 3 swaps to [5,9,3] with pivot 2; then low climbs to 2 because 5 and 9 are
	 * not below 3; 2 is returned. Sorting [5,9] then gives [9,5,3]. Needs low < high on entry, as
	 * quickSort ensures.
	 */
	public int partition(ArrayList<DetailProcess> list, int low, int high) {
		int pivot = low;
		do {
			if (pivot != high) {
				if (getMemory(list.get(high)) > getMemory(list.get(pivot))) {
					swap(list, high, pivot);
					pivot = high;
				} else {
					high--;
				}
			} else {
				if (getMemory(list.get(low)) < getMemory(list.get(pivot))) {
					swap(list, low, pivot);
					pivot = low;
				} else {
					low++;
				}
			}
		} while (low != high);
		return pivot;
	}

	public void swap(ArrayList<DetailProcess> list, int i, int j) {
		if (i != j) {
			DetailProcess dp = list.get(i);
			list.set(i, list.get(j));
			list.set(j, dp);
		}
	}

	/**
	 * Any exception, such as a row without a ps row, yields 0, so such rows sort to the end.
	 */
	public int getMemory(DetailProcess dp) {
		int mem = 0;
		try {
			mem = dp.getPsrow().mem;
		} catch (Exception e) {

		}
		return mem;
	}

	/**
	 * True for non-system apps and for updated system apps; false for pre-installed system apps
	 * never updated and for names that are not installed packages.
	 */
	public static boolean isUserApp(Context ctx, String packageName) {
		PackageManager packageManager = ctx.getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			appInfo = packageManager.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		// 只有未更新过的系统应用返回false
		if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
				&& (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 从shareprentences中判断这个进程是否在忽略名单里
	 */
	public boolean getIgnoreSharedPreferences(String processName) {
		SharedPreferences sp = getSharedPreferences(IGNORE_INFO, Context.MODE_PRIVATE);
		return sp.getBoolean(processName, false);
	}

	/**
	 * 从shareprentences中判断这个进程是否在黑名单里
	 */
	public boolean getBlackListSharedPreferences(String processName) {
		SharedPreferences sp = getSharedPreferences(BLACK_INFO, Context.MODE_PRIVATE);
		return sp.getBoolean(processName, false);
	}

	/**
	 * 程序菜单
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Ids Menu.FIRST to Menu.FIRST + 9 match the cases in onOptionsItemSelected; the fourth
		// argument sets display order.
		menu.add(0, Menu.FIRST, 1, R.string.menu_ignore);
		menu.add(0, Menu.FIRST + 1, 2, R.string.menu_blacklist);
		menu.add(0, Menu.FIRST + 2, 3, R.string.menu_setting);
		menu.add(0, Menu.FIRST + 3, 4, R.string.menu_goto_market);
		menu.add(0, Menu.FIRST + 4, 5, R.string.menu_goto_saomiao);
		menu.add(0, Menu.FIRST + 5, 6, R.string.menu_update);
		menu.add(0, Menu.FIRST + 6, 7, R.string.menu_feedback);
		menu.add(0, Menu.FIRST + 7, 8, R.string.menu_about);
		menu.add(0, Menu.FIRST + 8, 9, R.string.menu_more);
		menu.add(0, Menu.FIRST + 9, 10, R.string.menu_exit);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 菜单点击事件
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST:
			Intent intent = new Intent();
			intent.setClass(this, IgnoreActivity.class);
			startActivity(intent);
			break;
		case Menu.FIRST + 1:
			Intent intent1 = new Intent();
			intent1.setClass(this, BlackListActivity.class);
			startActivity(intent1);
			break;
		case Menu.FIRST + 2:
			Intent intent2 = new Intent();
			intent2.setClass(this, SettingActivity.class);
			startActivity(intent2);
			break;
		case Menu.FIRST + 3:
			// When the market app is installed the same intent is both started as an activity and
			// broadcast; any failure falls back to showVersionOld, and a missing app leads to the
			// download prompt.
			if (MiscUtil.alreadyInstalled(this, "com.pelvodex.market.ui")) {
				try {
					Intent intent3 = new Intent("start_pelvodex_market");
					intent3.putExtra("start_key", "square");
					intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent3);
					sendBroadcast(intent3);
				} catch (Exception e) {
					e.printStackTrace();
					MiscUtil.showVersionOld(this, "com.pelvodex.market.ui");
				}
			} else {
				MiscUtil.downloadMarket(this);
			}
			break;
		case Menu.FIRST + 4:
			String saomiao = "com.google.zxing.android";
			if (MiscUtil.alreadyInstalled(this, saomiao)) {
				MiscUtil.startApp(this, saomiao);
			} else {
				MiscUtil.downloadSaoMiao(this);
			}
			break;
		case Menu.FIRST + 5:
			MY.checkUpdate(this);
			break;
		case Menu.FIRST + 6:
			//用户反馈
			UMFeedbackService.openUmengFeedbackSDK(this);
			break;
		case Menu.FIRST + 7:
			showAbout();
			break;
		case Menu.FIRST + 8:
			Uri uri = Uri.parse("http://apps.example/down.html");
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(i);
			break;
		case Menu.FIRST + 9:
			// Exit: removes the notification when it is enabled, cancels the widget alarm and
			// stops the service before killing this process, so the break after it is never
			// reached.
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			Boolean notiicon = preferences.getBoolean("notiicon", true);
			if (notiicon) {
				SettingActivity.cancelNotification(this);
			}
			TaskManagerAppWidgetProvider.DeleteAlarmService(this);
			Intent mService = new Intent(this, TaskManagerService.class);
			mService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			stopService(mService);

			android.os.Process.killProcess(android.os.Process.myPid());
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * With flag true, kills every user-app process outside both lists, then in either case
	 * recounts the remaining ones and reads memory again. It overwrites the static packageinfo and
	 * pinfo that refresh also uses. Its own package is skipped by comparing with a fixed package
	 * name, not ctx.getPackageName().
	 */
	public static Map<Object, String> autoCleanProcess(Context ctx,
			boolean flag) {

		ActivityManager activityManager = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcessList = activityManager
				.getRunningAppProcesses();

		packageinfo = new PackagesInfo(ctx);
		pinfo = new ProcessInfo();

		int userAppCount = 0;
		int killCount = 0;
		ActivityManager.MemoryInfo minfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(minfo);
		// 获取老的可用内存
		memony_old = minfo.availMem;

		// 如果判断为真，就作自动清理
		if (flag) {
			// 循环判断是否是忽略项
			for (ActivityManager.RunningAppProcessInfo ti : runningProcessList) {
				// 如果应用在忽略名单里，就过滤掉
				SharedPreferences spwhite = ctx.getSharedPreferences(
						IGNORE_INFO, Context.MODE_PRIVATE);
				if (spwhite.getBoolean(ti.processName, false)) {
					continue;
				}
				// 如果在黑名单里，自动就过滤掉
				SharedPreferences spblack = ctx.getSharedPreferences(
						BLACK_INFO, Context.MODE_PRIVATE);
				if (spblack.getBoolean(ti.processName, false)) {
					continue;
				}

				DetailProcess dp = new DetailProcess(ctx, ti);
				dp.fetchApplicationInfo(packageinfo);
				dp.fetchPackageInfo();
				dp.fetchPsRow(pinfo);
				if (isUserApp(ctx, ti.processName)) {
					if (!dp.getPackageName().equals(
							"com.telvevo.taskmanager.activity")) {
						activityManager.restartPackage(dp.getPackageName());
						killCount++;
					}
				}
			}
		}

		// 再取一下后台进程数量和ram可用内存
		List<ActivityManager.RunningAppProcessInfo> runningProcessList1 = activityManager
				.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo ti : runningProcessList1) {
			// 如果应用在忽略名单里，就过滤掉
			SharedPreferences sp = ctx.getSharedPreferences(IGNORE_INFO, Context.MODE_PRIVATE);
			if (sp.getBoolean(ti.processName, false)) {
				continue;
			}
			// 如果在黑名单里，自动就过滤掉
			SharedPreferences spblack = ctx.getSharedPreferences(BLACK_INFO, Context.MODE_PRIVATE);
			if (spblack.getBoolean(ti.processName, false))
				continue;

			DetailProcess dp = new DetailProcess(ctx, ti);
			dp.fetchApplicationInfo(packageinfo);
			dp.fetchPackageInfo();
			dp.fetchPsRow(pinfo);
			if (isUserApp(ctx, ti.processName)) {
				userAppCount++;

			}
		}

		ActivityManager.MemoryInfo minfo2 = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(minfo2);

		memony_now = minfo2.availMem;

		Map<Object, String> map = new HashMap<Object, String>();

		// Percent free is measured against 90% of total memory: with 1,000,000,000 bytes total,
		// usable is 900,000,000, and 450,000,000 free gives div 0.5 and "ram" = "50".
		double totalMemory = getTotalMemory(ctx);

		double usableMemory = totalMemory - (totalMemory * 0.1);

		// 内存可用百分比
		int progress_availableram = (int) (div(minfo2.availMem, usableMemory, 2) * 100);

		// All values are strings: "num" user apps left, "ram" percent, "mem" free MB, "killnum"
		// packages killed.
		map.put("num", userAppCount + "");
		map.put("ram", progress_availableram + "");
		map.put("mem", minfo2.availMem / (1024 * 1024) + "");
		map.put("killnum", killCount + "");

		// 判断手机是否处于内存不足状态
		int islowram = 0;

		// "lowmemory" is "0" when the system reports low memory and "1" otherwise.
		if (minfo2.lowMemory) {
			islowram = 0;
		} else {
			islowram = 1;
		}
		map.put("lowmemory", islowram + "");

		// 自动清理后释放的内存（字节）
		if (memony_now - memony_old > 0) {
			long a = memony_now - memony_old;
			map.put("difference", a + "");

		} else {
			map.put("difference", 0 + "");
		}

		return map;

	}

	/**
	 * 提供（相对）精确的除法运算。当发生除不尽的情况时，由scale参数指
	 * 定精度，以后的数字四舍五入。
	 * 
	 * @param v1
	 *            被除数
	 * @param v2
	 *            除数
	 * @param scale
	 *            表示表示需要精确到小数点以后几位。
	 * @return 两个参数的商
	 */
	public static double div(double v1, double v2, int scale) {
		if (scale < 0) {
			throw new IllegalArgumentException(
					"The scale must be a positive integer or zero");
		}
		// Going through Double.toString gives the decimal as printed, not the exact binary
		// expansion; e.g. div(1, 3, 2) rounds half up to 0.33.
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * 计算总内存
	 */
	private static long getTotalMemory(Context context) {
		// Reads only the first line of /proc/meminfo: "MemTotal: 1024000 kB" splits to fields[1] =
		// 1024000, times 1024 gives 1,048,576,000 bytes. An IOException is logged and 0 is
		// returned.
		String path = "/proc/meminfo";
		String firstLine;
		String[] fields;
		long initial_memory = 0;
		try {
			FileReader fr = new FileReader(path);
			BufferedReader reader = new BufferedReader(fr, 8192);
			firstLine = reader.readLine();

			fields = firstLine.split("\\s+");

			initial_memory = Long.valueOf(fields[1]).longValue() * 1024;
			reader.close();

		} catch (IOException e) {
			Log.e("Memory", e.getMessage());
		}
		return initial_memory;
	}

	/**
	 * 显示关于
	 */
	private void showAbout() {
		// Stays empty when the version lookup fails, so the dialog opens with an empty title line.
		String content = "";
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(getResources().getString(R.string.app_name))
					.append(" ")
					.append(getPackageManager().getPackageInfo(
							getPackageName(), 0).versionName);
			content = sb.toString();
		} catch (Exception ex) {
			Log.e("SHOWABOUT", ex.getMessage());
		}
		String title = getResources().getString(R.string.about_title);
		String close = getResources().getString(R.string.about_close);
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.layout_about, null);
		TextView content_tv = (TextView) textEntryView
				.findViewById(R.id.id_about_content_title);

		TextView about_link = (TextView) textEntryView
				.findViewById(R.id.id_about_text3);
		content_tv.setText(content);
		content_tv.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Long-click shows fixed build strings; returning false lets other long-click
				// handling still run.
				Toast.makeText(MainActivity.this,
						"versionCode=8\t channelCode=y101",
						Toast.LENGTH_LONG).show();
				return false;
			}
		});

		about_link.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Uri uri = Uri.parse("http://www.about.example");
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);

			}
		});
		AlertDialog.Builder b = new AlertDialog.Builder(this)
				.setTitle(title).setPositiveButton(close,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						});
		b.setView(textEntryView).create();
		b.show();
	}

	/**
	 * 监听调度数据更新广播服务，如果service中的数据获取有异常，在这里则显示出异常消息
	 */
	public class mUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any non-null "update_error" shows a toast: "update_error_1" picks the update_error
			// text, any other value the update_top text.
			String error = intent.getStringExtra("update_error");
			if (error != null) {
				if ("update_error_1".equals(error)) {
					Toast.makeText(
							MainActivity.this,
							getResources().getString(R.string.update_error),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(MainActivity.this,
							getResources().getString(R.string.update_top),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		// A new PackagesInfo is made before refresh, so getRunningProcess uses an instance created
		// on this resume.
		packageinfo = new PackagesInfo(this);
		refresh();
		IntentFilter filter = new IntentFilter();
		// A new receiver is registered on each resume and unregistered in onPause, keeping
		// register and unregister calls paired.
		mUpdate = new mUpdateReceiver();
		this.registerReceiver(mUpdate, filter);
		super.onResume();
		MobclickAgent.onResume(this);
	};

	@Override
	protected void onPause() {
		unregisterReceiver(mUpdate);
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {

		// Tells the widget to update, with flag 1, when the activity is destroyed.
		Intent i = new Intent(
				"com.telvevo.taskmanager.appwidgetupdate");
		i.putExtra("flag", 1);
		sendBroadcast(i);

		super.onDestroy();
	}
	
	/**
	 * 获取是否添加快捷方式的临时字段
	 */
	public void getShortcutTemp(){
		SharedPreferences userinfo = getSharedPreferences("user_info", Context.MODE_PRIVATE);
		isShortcut = userinfo.getBoolean("temp", false);
	}
	
	/**
	 * Besides marking the help panel as seen, turns the notification setting on and posts the
	 * notification.
	 */
	public void addShortcutTemp(){
		SharedPreferences userinfo = getSharedPreferences("user_info", Context.MODE_PRIVATE);
		userinfo.edit().putBoolean("temp", true).commit();
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean("notiicon", true).commit();
		SettingActivity.sendNotification(this);
	}
	
	/**
	 * 创建桌面快捷方式
	 */
	public void addShortcut(){
		Intent.ShortcutIconResource iconres = Intent.ShortcutIconResource.fromContext(
				this, R.drawable.icon);

		Intent shortcutIntent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		// 名字
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				getString(R.string.app_name));
		// duplicate false asks the launcher not to add a second shortcut with the same name.
		shortcutIntent.putExtra("duplicate", false); // 不允许重复创建
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The target class is built from the application package name, so it resolves to this
		// activity only while that name equals this Java package.
		intent.setComponent(new ComponentName(this.getPackageName(),
				this.getPackageName() + ".MainActivity"));

		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);

		// 快捷图片
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconres);

		sendBroadcast(shortcutIntent);
	}
	
	/**
	 * 检测某个Service是否正在运行
	 */
	public static boolean isServiceRunning(Context mContext, String className) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 50 running services are checked; an empty list returns false at once.
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(50);
		if (!(serviceList.size() > 0)) {
			return false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().equals(className)) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}
}
