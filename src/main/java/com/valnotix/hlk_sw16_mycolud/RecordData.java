/*
 * Stores sixteen button names, a user name and a password in the private preferences file
 * "config1", one key per value. Constructing with a Context seeds missing names and keeps the
 * context in a static field that every accessor uses, so one such construction must come before
 * any get or set.
 */
package com.valnotix.hlk_sw16_mycolud;

import android.content.Context;
import android.content.SharedPreferences;

public class RecordData {
	private static  Context context;
	private static String filepath="config1";
	
	public RecordData() {
	}
	public RecordData(Context context) {
		this.context=context;
		SharedPreferences sp = context.getSharedPreferences(filepath, context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// 未命名的按钮用其十六进制序号作默认名
		for(int i=0;i<16;i++){
			String name=sp.getString(Integer.toString(i),"");
			if("".equals(name)){			
			String hex=Integer.toHexString(i).toUpperCase();
			editor.putString(String.valueOf(i), hex);
			}
		}
			editor.commit();
	}

	
	// 获得button的名字 
	public String getButtonName(int index) {
		SharedPreferences sp = context.getSharedPreferences(filepath, context.MODE_PRIVATE);	
		// Returns null for an index outside 0 to 15 and an empty string for a slot never written.
		if(index>=0&&index<16){
			String name=sp.getString(String.valueOf(index),"");
			return name;
		}
		else{
			return null;
		}				
	}	
	// 设置button的名字
	public void setButtonName(int index,String value) {
	    SharedPreferences sp = context.getSharedPreferences(filepath, context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// An out-of-range index writes nothing, though commit still runs.
		if(index>=0&&index<16){
			editor.putString(String.valueOf(index), value);	
		}		
		editor.commit();
	}	
	
	// 获取用户名
	public String getUUID() {
		SharedPreferences sp = context.getSharedPreferences(filepath, context.MODE_PRIVATE);
		// Stored under the key "username"; empty if never set.
		return sp.getString("username","");
	}
	// 设置用户名
	public void setUUID(String value) {
	    SharedPreferences sp = context.getSharedPreferences(filepath, context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();		
		editor.putString("username", value);		
		editor.commit();
	}
	
	
	// 获取密码
	public String getPWD() {
		SharedPreferences sp = context.getSharedPreferences(filepath, context.MODE_PRIVATE);
		return sp.getString("password","");
	}
	// 设置密码
	public void setPWD(String value) {
	    SharedPreferences sp = context.getSharedPreferences(filepath, context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();		
		editor.putString("password", value);		
		editor.commit();
	}
	
	
}
