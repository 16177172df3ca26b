package com.telvevo.taskmanager.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

	private static final String TAG="JsonUtil";
	/**
	 * 通过发送到服务器 然后返回处理
	 * @param jsonmap
	 */
	public static HttpResponse sendServiceJSON(JSONObject jsonmap,String mUrl){
    	HttpClient client=new DefaultHttpClient();
    	HttpResponse httpreponse=null;
	    try {
	    	HttpPost httppost=new HttpPost(mUrl);
	    	HttpParams params = new BasicHttpParams();
	    	List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
	    	JSONObject jsmap=new JSONObject();
	    	jsmap.put("androidlistalldata", jsonmap);
	    	nameValuePairs.add(new BasicNameValuePair("jsonmap",jsmap.toString()));
	    	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
	        httppost.setParams(params);
	        httpreponse=client.execute(httppost);
			} catch (Exception e) {
				Log.e(TAG, "send:" + e.getMessage());
			}
			return httpreponse;
    }
	/**
	 * 解析返回JSON
	 */
	public static Map<String, String> getResultJSON(String jsondata){
    	JSONObject json;
    	Map<String, String> resultmap = null;
			try {
					json = new JSONObject(jsondata);
					resultmap =new HashMap<String, String>();
					resultmap.put("title", json.getString("title"));
					resultmap.put("url", json.getString("url"));
					resultmap.put("message", json.getString("message"));
				
			} catch (JSONException e) {
			Log.e(TAG, "resultJson:" + e.getMessage());
			resultmap = null;
			}
			return resultmap; 
    }
	
}
