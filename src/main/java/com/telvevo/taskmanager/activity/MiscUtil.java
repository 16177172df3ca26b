/*
 * Static helpers for a task menu and the actions it leads to. getTaskMenuDialog builds a dialog
 * whose clicked item index picks one action: switch to the app, record it in one of two preference
 * lists, hand off to the external market app, start or download the share app, kill, show details,
 * or uninstall. The market and share actions first check installation with alreadyInstalled. When
 * the app is missing they fall back to the download helpers, each of which queues a DownTask.
 * showInstalledAppDetails chooses the settings intent by API level.
 */
package com.telvevo.taskmanager.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.pelvodex.dwon.async.DownTask;
import com.pelvodex.dwon.bean.DownBean;
import com.pelvodex.dwon.util.Constants;

import java.util.List;

public class MiscUtil {
	/**
	 * Positions in R.array.menu_task_operation: the dialog switches on the clicked index, so the
	 * third entry (index 2) runs DIALOG_BLACK_LIST and the first (index 0) runs MENU_SWITCH.
	 * Reordering the array means renumbering these.
	 */
	public static final int DIALOG_WHITE_LIST = 1;
	public static final int DIALOG_BLACK_LIST = 2;
	public static final int ROOT_UNINSTALL = 3;
	public static final int ROOT_MOVE = 4;
	public static final int MARKET_UPDATE = 5;
	public static final int MIAOCHUAN_SHARE = 6;
	public static final int MENU_KILL = 7;
	public static final int MENU_DETAIL = 8;
	public static final int MENU_UNINSTALL = 9;
	public static final int MENU_SWITCH = 0;

	/**
	 * Returns null instead of throwing when the package is not installed. GET_ACTIVITIES also
	 * fills the returned info's activities array.
	 */
	public static PackageInfo getPackageInfo(PackageManager pm, String name) {
		PackageInfo ret = null;
		try {
			ret = pm.getPackageInfo(name, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return ret;
	}

	public static Dialog getTaskMenuDialog(final MainActivity ctx,
			final DetailProcess dp) {
		return new AlertDialog.Builder(ctx)
				.setTitle(dp.getTitle())
				.setIcon(dp.getAppinfo().loadIcon(ctx.getPackageManager()))
				.setItems(R.array.menu_task_operation,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// behavior switch
								String market = "com.pelvodex.market.ui";
								String miaochuan = "com.pelvodex.miaochuan";

								switch (which) {
								case MENU_SWITCH:
									// Does nothing for this app's own package. When the selected
									// entry has no launch intent, a failure toast is shown
									// instead.
									if (!dp.getPackageName().equals(
											ctx.getPackageName())) {
										Intent i = dp.getIntent();
										if (null != i) {
											try {
												ctx.startActivity(i);
											} catch (Exception ee) {
												Toast.makeText(ctx,
														ee.getMessage(),
														Toast.LENGTH_LONG)
														.show();
											}
										} else {
											Toast.makeText(
													ctx,
													R.string.message_switch_fail,
													Toast.LENGTH_LONG).show();
										}

									}
									break;
								case DIALOG_WHITE_LIST:
									SharedPreferences sp_white = ctx
											.getSharedPreferences("ignore_info",
													Context.MODE_PRIVATE);

									// commit() writes synchronously, storing true under the
									// package name in ignore_info before IgnoreActivity is
									// started.
									sp_white.edit()
											.putBoolean(dp.getPackageName(),
													true).commit();
									Intent intent_white = new Intent();
									intent_white.setClass(ctx,
											IgnoreActivity.class);
									ctx.startActivity(intent_white);

									break;

								case DIALOG_BLACK_LIST:
									SharedPreferences sp_black = ctx
											.getSharedPreferences("black_info",
													Context.MODE_PRIVATE);

									// Same pattern as the white list, but it writes to the
									// black_info preferences file and then opens
									// BlackListActivity.
									sp_black.edit()
											.putBoolean(dp.getPackageName(),
													true).commit();
									Intent intent_black = new Intent();
									intent_black.setClass(ctx,
											BlackListActivity.class);
									ctx.startActivity(intent_black);

									break;
								case ROOT_UNINSTALL:
									// The market app gets the request as a fixed action string
									// plus a start_key extra naming the screen to open, here
									// delete_system_app.
									if (MiscUtil.alreadyInstalled(ctx, market)) {
										try {
											// 打开木蚂蚁电子市场（软件卸载管理界面）
											Intent intent = new Intent(
													"start_pelvodex_market");
											intent.putExtra("start_key",
													"delete_system_app");
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											// If startActivity throws, for example because no
											// activity handles the action, the broadcast below is
											// skipped. The dialog then lets the user download a
											// newer market or launch the installed one anyway.
											ctx.startActivity(intent);
											ctx.sendBroadcast(intent);
										} catch (Exception e) {
											e.printStackTrace();
											//show up version too old dialog
											MiscUtil.showVersionOld(ctx, market);
										}
									} else {
										MiscUtil.downloadMarket(ctx);
									}
									break;
								case ROOT_MOVE:
									if (MiscUtil.alreadyInstalled(ctx, market)) {
										try {
											// 打开木蚂蚁电子市场（软件安装管理界面）
											Intent intent = new Intent(
													"start_pelvodex_market");
											// Same hand-off as ROOT_UNINSTALL, with start_key set
											// to move_app.
											intent.putExtra("start_key",
													"move_app");
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											ctx.startActivity(intent);
											ctx.sendBroadcast(intent);
										} catch (Exception e) {
											e.printStackTrace();
											//show up version too old dialog
											MiscUtil.showVersionOld(ctx, market);
										}
									} else {
										MiscUtil.downloadMarket(ctx);
									}
									break;
								case MARKET_UPDATE:

									if (MiscUtil.alreadyInstalled(ctx, market)) {
										try {
											// 打开木蚂蚁电子市场（升级管理界面）
											Intent intent = new Intent(
													"start_pelvodex_market");
											// Same hand-off again, with start_key set to manage.
											intent.putExtra("start_key",
													"manage");
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											ctx.startActivity(intent);
											ctx.sendBroadcast(intent);
										} catch (Exception e) {
											e.printStackTrace();
											//show up version too old dialog
											MiscUtil.showVersionOld(ctx, market);
										}
									} else {
										MiscUtil.downloadMarket(ctx);
									}
									break;

								case MIAOCHUAN_SHARE:
									if (MiscUtil.alreadyInstalled(ctx,
											miaochuan)) {
										// Launches the share app when it is present, otherwise
										// queues its download.
										MiscUtil.startApp(ctx, miaochuan);
									} else {

										MiscUtil.downloadMiaoChuan(ctx);
									}

									break;
								case MENU_KILL:
									ctx.am.restartPackage(dp.getPackageName());
									// When the selected entry is this app itself, the activity
									// finishes. refresh still runs afterwards.
									if (dp.getPackageName().equals(
											ctx.getPackageName()))
										ctx.finish();
									ctx.refresh();
									break;
								case MENU_DETAIL:
									showInstalledAppDetails(ctx,
											dp.getPackageName());
									break;
								case MENU_UNINSTALL:
									// Builds a URI such as package:com.example.app, which
									// ACTION_DELETE uses to ask about removing that app. If
									// starting it fails, the exception message is shown as a
									// toast.
									Uri uri = Uri.fromParts(SCHEME,
											dp.getPackageName(), null);
									Intent it = new Intent(
											Intent.ACTION_DELETE, uri);
									try {
										ctx.startActivity(it);
									} catch (Exception e) {
										Toast.makeText(ctx, e.getMessage(),
												Toast.LENGTH_LONG).show();
									}
									break;
								}
							}
						}).create();
	}
	

	/**
	 * 启动应用程序
	 * **/
	public static void startApp(Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Starts the package's launcher entry. FLAG_ACTIVITY_NEW_TASK lets this work when the
		// Context is not an activity.
		Intent intent1 = packageManager.getLaunchIntentForPackage(packageName);
		intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent1);
	}
	
	public static void showVersionOld(final Context context,
			final String packageName) {
		final String title = "版本过低";
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage("电子市场版本过低，还不支持该功能哦，请下载最新版。");
		// The positive button downloads a newer market build. The negative button opens the given
		// package as it is.
		builder.setPositiveButton("升级到新版", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				MiscUtil.downloadMarket(context);
			}
		});
		builder.setNegativeButton("继续打开", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				MiscUtil.startApp(context, packageName);
			}
		});
		builder.create().show();
	}
	
	public static void downloadMarket(Context context) {
		// Each download helper fills a DownBean whose link is a fixed base followed by the id, so
		// id 11 gives a link ending in /11. The task shows a progress dialog and has its
		// setAoutInstall flag turned on.
		DownBean downBean = new DownBean();
		downBean.setId("11");
		downBean.setPackageName("com.pelvodex.market.ui");
		downBean.setPostfix("apk");
		downBean.setSavePath(Constants.FILE_DOWNLOAD_PATH);
		downBean.setTitle("木蚂蚁电子市场");
		downBean.setLink("http://down.example/a/" + downBean.getId());
		DownTask task = new DownTask(context,
				android.R.drawable.stat_sys_download);
		task.showDefaultProgressDialog(true);
		task.setAoutInstall(true);
		task.execute(downBean);
	}

	public static void downloadSaoMiao(Context context) {
		// Same flow as downloadMarket, with id 10.
		DownBean downBean = new DownBean();
		downBean.setId("10");
		downBean.setPackageName("com.pelvodex.miaochuan");
		downBean.setPostfix("apk");
		downBean.setSavePath(Constants.FILE_DOWNLOAD_PATH);
		downBean.setTitle("条码扫描器");
		downBean.setLink("http://down.example/a/" + downBean.getId());
		DownTask task = new DownTask(context,
				android.R.drawable.stat_sys_download);
		task.showDefaultProgressDialog(true);
		task.setAoutInstall(true);
		task.execute(downBean);
	}

	public static void downloadMiaoChuan(Context context) {
		// Same flow, with id 9. This is the fallback used when the share action finds its package
		// missing.
		DownBean downBean = new DownBean();
		downBean.setId("9");
		downBean.setPackageName("com.pelvodex.miaochuan");
		downBean.setPostfix("apk");
		downBean.setSavePath(Constants.FILE_DOWNLOAD_PATH);
		downBean.setTitle("妙传");
		downBean.setLink("http://down.example/a/" + downBean.getId());
		DownTask task = new DownTask(context,
				android.R.drawable.stat_sys_download);
		task.showDefaultProgressDialog(true);
		task.setAoutInstall(true);
		task.execute(downBean);
	}

	public static boolean alreadyInstalled(Context context, final String pkgName) {
		boolean installed = false;

		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> installedAppList = pm
				.getInstalledApplications(0);

		// Scans every installed application on each call and returns false when no package name
		// matches exactly.
		for (ApplicationInfo ai : installedAppList) {
			if (ai.packageName.equals(pkgName)) {
				installed = true;
				break;
			}
		}

		return installed;
	}

	/**
	 * Scheme for the package: URIs built for the uninstall intent and the details intent.
	 */
	private static final String SCHEME = "package";
	/**
	 * 调用系统InstalledAppDetails界面所需的Extra名称(用于Android 2.1及之前版本)
	 */
	private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";

	/**
	 * 调用系统InstalledAppDetails界面所需的Extra名称(用于Android 2.2)
	 */
	private static final String APP_PKG_NAME_22 = "pkg";

	/**
	 * InstalledAppDetails所在包名
	 */
	private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";

	/**
	 * InstalledAppDetails类名
	 */
	private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";

	/**
	 *
	 * 调用系统InstalledAppDetails界面显示已安装应用程序的详细信息。 对于Android 2.3（Api Level
	 * 9）以上，使用SDK提供的接口； 2.3以下，使用非公开的接口（查看InstalledAppDetails源码）。
	 *
	 * @param context
	 * @param packageName
	 *            应用程序的包名
	 */
	public static void showInstalledAppDetails(Context context,
			String packageName) {
		Intent intent = new Intent();
		final int apiLevel = Build.VERSION.SDK_INT;
		if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) { // 2.3（ApiLevel 9）以上，使用SDK提供的接口
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts(SCHEME, packageName, null);
			intent.setData(uri);
		} else { // 2.3以下，使用非公开的接口（查看InstalledAppDetails源码）
			// 2.2和2.1中，InstalledAppDetails使用的APP_PKG_NAME不同。
			final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? APP_PKG_NAME_22
					: APP_PKG_NAME_21);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName(APP_DETAILS_PACKAGE_NAME,
					APP_DETAILS_CLASS_NAME);
			intent.putExtra(appPkgName, packageName);
		}
		context.startActivity(intent);
	}

}
