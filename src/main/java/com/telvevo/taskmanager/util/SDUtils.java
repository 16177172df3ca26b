package com.telvevo.taskmanager.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class SDUtils { 
	 private  String SDPATH = null;// SD卡根目录
	 private  boolean isSD;	 
	 public static final String PUSH_APP_URL="http://update.pelvodex.com/update/push";
	 public static final String UPDATE_APP_URL="http://update.pelvodex.com/update";
	 public static final long TIME_DIFFERENCE=48*60*60*1000L;
	 private static final String tag="SDUTILS";
	 public  SDUtils(){	 
		 if(Environment.getExternalStorageState().equals(			//判断是否插入SD卡
				 Environment.MEDIA_MOUNTED)){
			 SDPATH=Environment.getExternalStorageDirectory()+"/";
			 isSD=true;								//存在
		 }else{
			 isSD=false;							//不存在
		 }
	 }
	 public String getSDPATH(){					//取得（SD卡）根目录
		 return SDPATH;
	 }
	 public boolean getIsSD(){						//判断是否存在（SD卡）
		 return isSD;
	 }
	 
	 public  File createSDFile(String fileName){ //创建文件
		 File file=new File(SDPATH+fileName);
		 try{
			 file.createNewFile();
		 }catch (IOException e) {
			 
		 }
		 return file;
	 }
	 public  File createSDDir(String dirName){
		 File file=new File(SDPATH+dirName);	//创建目录
		 try{
			 file.mkdir();
		 }catch (Exception e){
			 e.printStackTrace();
		 }
		 return file;
	 }	 
	 public boolean isFileExist(String fileName){
		 File file=new File(SDPATH+fileName);
		 return file.exists();
	 }
	 public  void forCreateDir(String len){
	        String [] dirs=len.split("/");
	        StringBuilder sb=new StringBuilder("");
	        for(int i=0;i<dirs.length;i++){
	            sb.append("/"+dirs[i]);
	            if(!isFileExist(sb.toString())){
	                createSDDir(sb.toString());
	            }
	        }
	    }
}
