/*
 * Runs the first step of adding a device over Wi-Fi. It shows the phone's current network. When
 * the page is resumed on a network whose name contains HI-LINK, it shows a loading dialog and
 * sends a find command every second. A found-device message ends the search, stores the device in
 * willConfigDevice and starts AKeyConfiguration08K with the SSID and password from the launching
 * intent. Then message 666, or a connectivity broadcast with no network while a device is pending,
 * stops sending and hands the device to WaitConnectActivity.
 */
package com.valnotix.hlk_sw16_mycolud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valnotix.hlk_sw16.dao.DeviceInfoCache;
import com.valnotix.hlk_sw16_view.AreaAddWindowHint;
import com.draterio.helper.AKeyConfiguration08K;
import com.draterio.helper.FindDeviceMacIp08K;

/**
 * 
 * WIFI发现新设备页面
 * 此页面，是发现新设备的开始， 
 * 所以需要做很多准备工作
 *
 */
public class ConnectDeviceWifiActivity extends BaseActivity{
	
	private TextView m_tvNowWifi;//当前wifi；
	/**
	 * Both defaults are replaced in onCreate by the intent extras ssid and pwd, which become null
	 * if the launching intent lacks them; they are read only when the configurator is built.
	 */
	private String strSSID = "";
	private String strPWD = "";
	private LoadingDialog loading;

	private AKeyConfiguration08K aKey;
	private FindDeviceMacIp08K findDevice = new FindDeviceMacIp08K();
	/**
	 * Non-null from the first found-device message until the page leaves. It stops a second reply
	 * from restarting configuration, and both exit paths require it, so without a found device
	 * neither 666 nor a lost network opens the waiting page.
	 */
	private DeviceInfoCache willConfigDevice = null;  //将要配置的设备
	private int sendRbCount = 0;
	//处理设备搜索与配置的消息
	Handler handler = new Handler()
	{
	    @Override
		public void handleMessage(Message msg)
	    {
	        super.handleMessage(msg);
	        
	        // The log and toast run on every 666 message; only the navigation below waits for a
	        // found device.
	        if (msg.what == 666)
	        {
	        	Log.e("ConnectDeviceWifiActivity","AT指令已全部发送完成！");
	    		Toast.makeText(mContext, mContext.getResources().getString(R.string.peizhi_wancheng), Toast.LENGTH_SHORT).show();
	            if (willConfigDevice != null) {

	            	if (aKey!=null)
	            		aKey.stopSend();
	            	//1、结束加载窗口
	            	loading.dismiss();
	            	//2、跳转到等待连接界面
	            	Intent intent = new Intent(ConnectDeviceWifiActivity.this, WaitConnectActivity.class);
	            	intent.putExtra("DEVICE", willConfigDevice);
					startActivity(intent);
	            	// Cleared before finish because the network receiver stays registered until
	            	// onDestroy and tests the same field, so a broadcast arriving in between
	            	// cannot launch WaitConnectActivity a second time.
	            	willConfigDevice = null;
	            	ConnectDeviceWifiActivity.this.finish();
	            }
	        }
	        
	        //找到设备，根据返回的mac开始配置
	        if (msg.what == -123654){
	        	
	        	// The payload is a Bundle in msg.obj, read under the keys exactly as spelled here;
	        	// a missing key gives null.
	        	Bundle tmp = (Bundle) msg.obj;
	        	String deviceMac = tmp.getString("DEVIEC_MAC");
	        	String deviceIP = tmp.getString("DEVIEC_IP");
	        	Log.e("ConnectDeviceWifiActivity","找到设备："+deviceMac);
	        	//保存到临时数据中
	        	if (willConfigDevice == null)
	        	{
	        		// Stops the one-second search loop; later found replies skip this block
	        		// because willConfigDevice is now set.
	        		handler.removeCallbacks(findRunnable);
	        		willConfigDevice = new DeviceInfoCache("", deviceMac, "HLK-SW16K", "888888");
	        		loading.updateStatusText(mContext.getString(R.string.pei_zhi_zhong));
	        		
	        		//开始配置
	        		WifiManager wifiManager = (WifiManager) ConnectDeviceWifiActivity.this.getSystemService(WIFI_SERVICE);
	        		aKey = new AKeyConfiguration08K(strSSID, strPWD, wifiManager, ConnectDeviceWifiActivity.this);
	        		// The configurator gets this same handler, so messages it posts arrive in
	        		// handleMessage.
	        		aKey.setHandler(handler);
	        		aKey.startConfiguration();
	        		
	        	}
	        }
	        
	    	
	    };
	};
	
	
	/**
	 * 是否已经显示过Wifi状态
	 */
	private boolean isFirstShow = true;  
	 /**
	  * The loading dialog is built before the receiver is registered, since the receiver and
	  * checkWifiName both use it; this registration is paired with unregisterReceiver in
	  * onDestroy.
	  */
	 @Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_connectdevice_wifi);
			strSSID = getIntent().getStringExtra("ssid");
			strPWD = getIntent().getStringExtra("pwd");
			
			loading = new LoadingDialog(this, R.style.LoadingDialogStyle);
			loading.setCancelable(false);
			
			initUI();
			//注册网络监听
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(myNetReceiver, filter);
		}

		
	 /**
	  * Only displays the current network; the HI-LINK test and the search are left to
	  * checkWifiName.
	  */
	 private void initUI(){
		m_tvNowWifi= findViewById(R.id.tvNowWifi);
		findViewById(R.id.tvDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.tvTitleName).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		findViewById(R.id.tvConfig).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//跳转WIFI设置页
				Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
				startActivity(wifiSettingsIntent);
			}
		});
		
		//获取当前连接的wifi信息
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		Log.d("wifiInfo", wifiInfo.toString());
		String ssid = NetworkUtils.getWIFISSID(ConnectDeviceWifiActivity.this);
		Log.e("ConnectDeviceWifiActivity", "网络监测，当前网络为wifi，ssid="+ssid);
		m_tvNowWifi.setText(mContext.getString(R.string.dangqian_wifi)+ssid);
	 }
	 
	 public void onResume() {
		 super.onResume();
		 // The first resume follows onCreate, whose initUI already showed the network, so only
		 // later resumes, such as a return from the Wi-Fi settings page, run checkWifiName.
		 if(isFirstShow)
		 {  //程序第一次打开
			 Log.e("ConnectDeviceWifiActivity", "第一次显示，则不需要管!!!!");
			 isFirstShow = false;
		 }
		 else
		 {
			 Log.e("ConnectDeviceWifiActivity", "程序从后台唤醒,需要判断当前的wifi名称!!!!");
			 checkWifiName();
		 }
		 
		 if(!isActive)
		 {  //程序切换到前台
			 isActive = true;
		 }
	}
	 
	/**
	 * Parses the string Build.VERSION.SDK, so "19" gives 19, and returns 0 if it is not a number.
	 */
	private int getAndroidSDKVersion() {
	    int version = 0;
	    try {
	        version = Integer.valueOf(android.os.Build.VERSION.SDK);
	    } catch (NumberFormatException e) {
	    	
	    }
	    return version;
	}
	 
	@Override
	protected void onDestroy()
	{
	    super.onDestroy();
	    // Sending and the search stop before the receiver is removed, so neither keeps running
	    // after the page is gone.
	    if (aKey!=null)
	    	aKey.stopSend();
	    handler.removeCallbacks(findRunnable);
	    
	    unregisterReceiver(myNetReceiver);
	}
	
	/**
	 * Built on first need and reused, so repeated resumes on a non-HI-LINK network keep one
	 * dialog, and the isShowing check below keeps it from being shown twice.
	 */
	private AreaAddWindowHint connectWifiDialog;
	/**
	 * 刷新wifi显示，如果当前的wifi不是HI-LINK热点，则提示切换wifi
	 */
	private void checkWifiName()
	{
		//获取当前连接的wifi信息
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		Log.d("wifiInfo", wifiInfo.toString());
		String ssid = NetworkUtils.getWIFISSID(ConnectDeviceWifiActivity.this);
		Log.e("ConnectDeviceWifiActivity", "网络监测，当前网络为wifi，ssid="+ssid);
		m_tvNowWifi.setText(mContext.getString(R.string.dangqian_wifi)+ssid);

		// Case-sensitive substring test: a name such as HI-LINK_A1 starts the search, while
		// hi-link_a1 shows the switch-network dialog instead.
		if(ssid.indexOf("HI-LINK")>=0)
		{ //当前wifi
			// Cleared so the next found reply starts a fresh configuration.
			willConfigDevice = null;
			loading.show(); //显示加载中对话窗口  
			loading.updateStatusText(mContext.getString(R.string.jian_suo_zhong));
			// post runs the first find at once; the runnable then reschedules itself.
			handler.post(findRunnable);
		}
		else
		{			
			//提示切换wifi
			if(connectWifiDialog==null)
			{
				connectWifiDialog = new AreaAddWindowHint(ConnectDeviceWifiActivity.this, R.style.dialog_style, mContext.getResources().getString(R.string.xi_tong), 
						new AreaAddWindowHint.PeriodListener() {
							
							@Override
							public void refreshListener(String name) {
								//跳转WIFI设置页
								Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
								startActivity(wifiSettingsIntent);
							}
						}, mContext.getString(R.string.lianjie_tishi), false);
				connectWifiDialog.setCancelable(false);
			}
			if(!connectWifiDialog.isShowing())
			{
				connectWifiDialog.show();
			}
			
			
		}
		
	}
	
	/**
	 * 是否不是第一次弹出页面
	 */
	private boolean isActive;
	/**
	 * 广播接收器
	 */
	private BroadcastReceiver myNetReceiver = new BroadcastReceiver() {
		@Override
		// intent里面是一个动作event
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction(); // 获取意图的动作内容
			// 判断是否为网络连接改变
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// 判断是否有网络
				boolean isHaveNetwork = false;
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetworkInfo = connectivityManager
						.getActiveNetworkInfo();
				// A null or unavailable active network counts as no network; only that case acts,
				// and the connected cases just log.
				if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
					isHaveNetwork = true;
				}

				// 有网络
				if (isHaveNetwork) {
					// 判断当前网络是否是wifi
					if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						
						// wifi网络
					} else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
						Log.e("网络监测", "当前网络2G");
					} else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
						// 手机网络
						Log.e("网络监测", "当前网络3G");
					}

				} else {
					// Same exit as message 666: stop sending, close the dialog, pass the device to
					// WaitConnectActivity and finish. With no device pending nothing happens.
					if (willConfigDevice != null) {

						if (aKey!=null)
		            		aKey.stopSend();
		            	//1、结束加载窗口
		            	loading.dismiss();
		            	//2、跳转到等待连接界面
		            	Intent waitIntent = new Intent(ConnectDeviceWifiActivity.this, WaitConnectActivity.class);
		            	waitIntent.putExtra("DEVICE", willConfigDevice);
						startActivity(waitIntent);
						willConfigDevice = null;
						ConnectDeviceWifiActivity.this.finish();
		            }
				}
			}
		}
	};

	//每秒发送一次搜索设备指令
	Runnable findRunnable = new Runnable() {
		@Override
	    public void run() {
			// Sends one find command, then reposts itself 1000 ms later; the loop ends only
			// through removeCallbacks in the found-device branch or in onDestroy.
			findDevice.startFindCommand(ConnectDeviceWifiActivity.this, handler);
			
			handler.postDelayed(this, 1000);
			
	    }
	  };

	
}
