package com.telvevo.taskmanager.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneUtil {

	/**
	 * 为了推送数据而获取手机数据信息
	 * @param ctx
	 */
	public static JSONObject getMoblieDataPush(Context ctx){
		int versioncode = 0;
		String channel = null;
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		    versioncode = info.versionCode;
		    ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
		    channel = appInfo.metaData.getString("CHANNERL");
		} catch (NameNotFoundException e1) {
			Log.e("CHANNEL", "CHANNEL IS NULL");
		}
		String packagename = ctx.getPackageName();
		// 获取手机的语言类型
	    Configuration conf = ctx.getResources().getConfiguration(); // 获取设置的配置信息  
        String language = conf.locale.toString(); // 获取语言环境
		JSONObject j = new JSONObject();
		try {
		   	j.put("versioncode",versioncode+"");
		   	j.put("packagename",packagename);
		   	j.put("channel",channel);
		   	j.put("language",language);
		} catch (JSONException e1) {
			Log.e("GETPUSHDATA", "JSONOBJECT IS NULL");
			j = null;
		}
		return j;
	}
	public static JSONObject getMobileData(Context activity) {
		// 获取系统TELEPHONY_SERVICE服务的手机管理器
		TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		// 获取手机型号
		String mobiletype = Build.MODEL;
		// 获取手机SDK版本号
		String sdkversion = Build.VERSION.SDK + "";

		String sdkversionrelease = Build.VERSION.RELEASE;
		// 获取手机的号码
		String telephone = tm.getLine1Number();
		// 获取手机的IMEI串码
		String imei = tm.getDeviceId();

		// 获取手机服务商编号
		String operator = tm.getNetworkOperator();
		// 获取手机服务商的名字
		String network = tm.getNetworkOperatorName();
		
		String networktype;
		//获取网卡的类型
		if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA){
			//cdma网络
		} else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
			//gsm网络
		} else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			//手机存在的话
		}
		// 当前网络接入模式
		if(tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_EDGE){
			networktype = "edge";
		} else if (tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_GPRS) {
			networktype = "gprs";
		} else if (tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS) {
			networktype = "umts";
		} else if (tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSDPA) {
			networktype = "hsdpa";
		} else {
			networktype = null;
		}
		// 获取蓝牙的MAC地址
		String bluetoothmac = null;
		if ("1".equals(Settings.System.getString(activity.getContentResolver(),"bluetooth_on")) ){
		    // 先判断蓝牙是否已经打开
		} else {
		}
		// 获取wifi的mac地址
		WifiManager wm = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo winfo = wm.getConnectionInfo();
		String wifimac;
		if(winfo == null){
			wifimac = "null";
		} else {
			wifimac = winfo.getMacAddress();
		}
		// 手机的版本+版本号
		String versionname = null, channel = null, packagename, basebandversion, kernelversion, modversion, softwareversion;
		int versioncode = 0;
		try {
			// 软件的版本号
			versionname = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		    versioncode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		    ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
		    channel = appInfo.metaData.getString("CHANNERL");
		} catch (NameNotFoundException e1) {
			Log.e("UPDATEMARKET",e1.getMessage());
		}
		packagename = activity.getPackageName();
		basebandversion = null;
		// 获取手机的版本内核
		kernelversion = null;
		modversion = null;
		// 获取手机的软件版本号 
		softwareversion = null;
		 // 获取手机的语言类型
	    Configuration conf = activity.getResources().getConfiguration(); // 获取设置的配置信息  
        String language = conf.locale.toString(); // 获取语言环境
		JSONObject j = new JSONObject();
		try {
			j.put("mobiletype",mobiletype);
			j.put("sdkversion",sdkversion+"");
			j.put("mobiletype",mobiletype);
			j.put("sdkversion",sdkversion+"");
			j.put("sdkversionrelease",sdkversionrelease+"");
			j.put("telephone",telephone);
			j.put("imei", imei);
		    j.put("network",network);
			j.put("networktype",networktype);
			j.put("bluetoothmac",bluetoothmac);
		    j.put("wifimac", wifimac);
			j.put("versionname", versionname);
			j.put("versioncode",versioncode+"");
			j.put("softwareversion", softwareversion);
			j.put("basebandversion",basebandversion);
			j.put("channel",channel);
			j.put("packagename",packagename);
			j.put("kernelversion",kernelversion);
			j.put("modversion",modversion);
			j.put("language",language);
		} catch (JSONException e) {
		}
		return j;
	}
}
