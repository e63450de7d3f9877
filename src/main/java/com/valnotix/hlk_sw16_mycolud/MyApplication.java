/*
 * Initializes GlinkAgent with the application as its GlinkNetListener and turns each callback into
 * a broadcast limited to this package, so activities react through their own receivers. Connect,
 * close and server-init events become actions with no payload or with a timestamped message.
 * Incoming WAN and LAN text is forwarded with the device MAC. A connectivity receiver registered
 * at startup keeps the latest active network info, and a static instance backs getInstance.
 */
package com.valnotix.hlk_sw16_mycolud;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.draterio.interFace.GlinkNetListener;
import com.draterio.service.GlinkAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyApplication extends Application implements GlinkNetListener {
    public static  boolean IS_CONNECTION = false;
    private static  MyApplication mInstance;
    public static  boolean IS_CONTROL = true;
    private static final String TAG = "MyNewApp";
    private SharedPreferences sharedPreferences;
    private ConnectivityManager connectivityManager;
    private NetworkInfo info;


    private String IP = "";
    private int Port = -1;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        // Only the first instance is kept; getInstance returns null until onCreate has run.
        if (mInstance == null) {
            mInstance = this;
        }
        super.onCreate();
        // The application passes itself as both the context and the listener, so every
        // GlinkNetListener callback below is driven by GlinkAgent.
        GlinkAgent.getInstance().init(this, this);
        bindReceiver();
    }

    public static MyApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onOpen() {
        Intent intent = new Intent("SOCKET_ON_CONNECTED");
        // setPackage limits delivery to receivers in this app, so other apps cannot observe socket
        // events.
        intent.setPackage(getPackageName());
        MyApplication.this.sendBroadcast(intent);
    }

    @Override
    public void onClose(int code, String reason) {
        // With the "kk:mm:ss SS" pattern, 14:05:09.037 renders as "14:05:09 37" and 14:05:09.437
        // as "14:05:09 437". Midnight hours show as 24 rather than 00.
        String ss = getTime() + " ：连接失败" + reason + "\r\n";
        Intent intent = new Intent("SOCKET_ON_COLSED");
        intent.setPackage(getPackageName());
        intent.putExtra("msgStr", ss);
        MyApplication.this.sendBroadcast(intent);
    }

    @Override
    public void onLogin(int code, String token) {

    }

    @Override
    public void onTextMessageByWan(String response,String DeviceMac) {
        Log.e("BaseApplication", "云端,接收数据<<<<<<：" + response.replace(" ","")+"，DeviceMac："+DeviceMac);
        Intent intent = new Intent("BROADCAST_RECVPIPE_STRING_WAN");
        intent.setPackage(getPackageName());
        // WAN data has its spaces stripped before broadcasting, while the LAN handler sends the
        // raw response, so receivers get different formats from the two actions.
        intent.putExtra("result_data", response.replace(" ", ""));
        intent.putExtra("result_mac", DeviceMac);
        MyApplication.this.sendBroadcast(intent);
    }

    @Override
    public void onTextMessageByLan(String response, String DeviceMac) {
        Log.e("BaseApplication", "局域网,接收数据<<<<<<：" + response.replace(" ", "")+"，DeviceMac："+DeviceMac);
        Intent intent = new Intent("BROADCAST_RECVPIPE_STRING_LAN");
        intent.setPackage(getPackageName());
        // Only the log line strips spaces here; the broadcast payload keeps the response exactly
        // as received.
        intent.putExtra("result_data", response);
        intent.putExtra("result_mac", DeviceMac);
        MyApplication.this.sendBroadcast(intent);
    }

    @Override
    public void onHexMessageByWan(byte[] bytes, String DeviceMac) {

    }

    @Override
    public void onHexMessageByLan(byte[] bytes, String DeviceMac) {

    }


    private String getTime() {
        SimpleDateFormat format = new SimpleDateFormat("kk:mm:ss SS");    //初始化Formatter的转换格式。
        return format.format(new Date());
    }

    @Override
    public void onInitServer() {
        Intent intent = new Intent("INIT_SERVER_RESULT");
        intent.setPackage(getPackageName());
        MyApplication.this.sendBroadcast(intent);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //获取广播的Action
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                // getActiveNetworkInfo returns null when there is no default network, so info can
                // be null after a disconnect.
                info = connectivityManager.getActiveNetworkInfo();
            }
        }
    };


    private void bindReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the application, so the receiver lives as long as the process rather than
        // any single activity.
        registerReceiver(mBroadcastReceiver, filter);
    }
}
