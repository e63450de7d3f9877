/*
 * Decides for each known device whether it is reached on the LAN or through GlinkAgent. On Wi-Fi,
 * addDeviceBufferFromList starts a 3-second timer whose ticks each fire a FindDeviceIP broadcast.
 * A reply for a listed MAC opens a TCP link on port 8080 through SocketThreadManager, and
 * TCPClient posts LAN_CONNECT_SUCCESS back so that MAC leaves the list. Four seconds after the
 * start, FIND_TIMEOUT subscribes each listed device still lacking a TCP client. subDeviceListener
 * then reports the outcome to the stored QueryDeviceStateListener. The list, timer and listener
 * are shared state changed on mHandler's thread.
 */
package com.draterio.tcp;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.draterio.interFace.GDevice;
import com.draterio.interFace.QueryDeviceStateListener;
import com.draterio.interFace.SubDeviceListener;
import com.draterio.service.GlinkAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * UDP搜索设备，根据搜索结果判断WAN和LAN
 */
public class ScanDeviceUDP {
    /**
     * Backs sharedInstance; only the context from the first call is kept.
     */
    private static ScanDeviceUDP scanDeviceUDP;
    private Context mContext;
    private FindDeviceIP findIP = new FindDeviceIP();
    private boolean isScan = false;
    private List<GDevice> list = new ArrayList<>();
    public static final int LAN_CONNECT_SUCCESS = 666;
    private TimeCount findCount;
    /**
     * Used as a Handler message code, not as a duration.
     */
    private final int FIND_TIMEOUT = 3;
    private QueryDeviceStateListener onQueryDeviceState = null;

    public ScanDeviceUDP(Context mContext){
        this.mContext = mContext;
    }

    public static ScanDeviceUDP sharedInstance(Context context) {
        if (scanDeviceUDP == null) {
            scanDeviceUDP = new ScanDeviceUDP(context);
        }
        return scanDeviceUDP;
    }

    /**
     * Replaces the pending list and listener; off Wi-Fi nothing is scheduled, so neither a UDP
     * search nor any subscription starts from here.
     */
    public void addDeviceBufferFromList(List<GDevice> _list , QueryDeviceStateListener l){
        list.clear();
        list.addAll(_list);
        onQueryDeviceState = l;
        if(getNetworkState(mContext) == NETWORK_WIFI) {
            startUdpFind();
        }
    }

    /**
     * Returns NETWORK_WIFI, NETWORK_MOBILE or NETWORK_NONE. Wi-Fi wins when both are up, and
     * "connecting" already counts as up.
     */
    public static int getNetworkState(Context context){
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        //判断wifi是否连接状态
        NetworkInfo.State wifiStat = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        if (wifiStat == NetworkInfo.State.CONNECTING || wifiStat == NetworkInfo.State.CONNECTED) {
            return NETWORK_WIFI;
        } else {
            NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);//没有移动网络的设备为null
            NetworkInfo.State mobileStat = mobile == null ? NetworkInfo.State.DISCONNECTED : mobile.getState();
            if (mobileStat == NetworkInfo.State.CONNECTING || mobileStat == NetworkInfo.State.CONNECTED) {
                return NETWORK_MOBILE;
            } else {
                return NETWORK_NONE;
            }
        }
    }

    /**
     * Built with no Looper argument, so messages run on the thread that created this instance,
     * which must have a Looper.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case LAN_CONNECT_SUCCESS:
                    String mac = (String) msg.obj;
                    deleteGDeviceByMac(mac);
                    break;
                case 123:
                    Bundle data = msg.getData();
                    String host = data.getString("ip");
                    String deviceMac = data.getString("user");
                    // Replies for MACs not in the pending list are ignored; one scan sends several
                    // broadcasts, so a device can answer more than once.
                    if (haveDevice(deviceMac)) {
                        // With no client yet, a socket is created and given mHandler so TCPClient
                        // can report back; once getTCPClient returns one, a further reply removes
                        // the device and broadcasts CONNECT_DEVICE_OK.
                        if (SocketThreadManager.sharedInstance(mContext)
                                .getTCPClient(deviceMac) == null) {
                            //搜索到此设备，将设备加入到设备队列
                            SocketThreadManager.sharedInstance(mContext).createSocket(
                                    deviceMac, host, 8080, mHandler);
                        } else {
                            deleteGDeviceByMac(deviceMac);
                            mContext.sendBroadcast(new Intent("CONNECT_DEVICE_OK").putExtra("DEVICE_USER", deviceMac));
                        }
                    }
                    break;
                case FIND_TIMEOUT:
                    // Clearing findCount lets startUdpFind arm a new scan later.
                    findCount.cancel();
                    findCount = null;
                    for(GDevice gd : list){
                        String deviceid = gd.getMacAdress();
                        // Devices connected on the LAN were already removed on
                        // LAN_CONNECT_SUCCESS; this check also skips any MAC that has a TCP
                        // client.
                        if(SocketThreadManager.sharedInstance(mContext).getTCPClient(deviceid) == null){
                            Log.e("ScanDeviceUDP", "Start connect wan："+deviceid);
                            GlinkAgent.getInstance().gotoSubDevice(gd.getMacAdress(), subDeviceListener);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Case-insensitive MAC match that scans the whole list even after a hit.
     */
    public boolean haveDevice(String deviceMac){
        boolean b = false;
        for(GDevice g : list){
            if(g.getMacAdress().equalsIgnoreCase(deviceMac)){
                b = true;
            }
        }
        return b;
    }

    /**
     * If several entries match, the last one is returned; null when none does.
     */
    public GDevice getGDeviceByMac(String deviceMac){
        GDevice mDev = null;
        for(GDevice g : list){
            if(g.getMacAdress().equalsIgnoreCase(deviceMac)){
                mDev = g;
            }
        }
        return mDev;
    }

    public GDevice deleteGDeviceByMac(String deviceMac){
        // Stops at the first match because continuing a for-each after removing from the list
        // would throw ConcurrentModificationException; null is returned in every case.
        for(GDevice g : list){
            if(g.getMacAdress().equalsIgnoreCase(deviceMac)){
                list.remove(g);
                break;
            }
        }
        return null;
    }

    public void startUdpFind(){
        // The null check stops a second scan from starting in parallel. The timer ticks about
        // every 500 ms for 3000 ms, and FIND_TIMEOUT arrives at 4000 ms, leaving one second, the
        // length of FindDeviceIP's reply timeout, after the last tick.
        if(findCount == null) {
            findCount = new TimeCount(3000L, 500, mHandler);
            findCount.start();
            mHandler.sendEmptyMessageDelayed(FIND_TIMEOUT, 4000);
        }
    }

    public class TimeCount extends CountDownTimer {
        Handler handler = null;

        public TimeCount(long millisInFuture, long countDownInterval, Handler handler) {
            super(millisInFuture, countDownInterval);
            this.handler = handler;
        }

        @Override
        public void onTick(long millisUntilFinished)// 计时过程
        {
            Log.e("TimeCount", "UDP find device");
            // Uses the outer mHandler, not the handler field; both are the same object when built
            // from startUdpFind.
            findIP.sendUdpCommand(mContext, mHandler);
        }

        @Override
        public void onFinish()// 计时完毕时触发
        {
            cancel();
            Log.e("TimeCount", "Find Over!");
        }
    }

    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_MOBILE = 2;

    SubDeviceListener subDeviceListener = new SubDeviceListener() {
        @Override
        public void onSubDevice(String deviceId, int resultCode, int reason) throws RemoteException {
            // On success the MAC is uppercased and its state is queried through GlinkAgent with
            // the stored listener.
            if(resultCode ==1) {
                //订阅成功
                Log.e("ScanDeviceUDP", deviceId + ",subscription successfully,query status！");

                String mac = deviceId.toUpperCase();
                List<GDevice> mlist = new ArrayList<GDevice>();
                GDevice d = new GDevice();
                d.setMacAdress(mac);
                d.setDevicePswd("888888");
                mlist.add(d);
                GlinkAgent.getInstance().queryDeviceState(mlist, onQueryDeviceState);
            }else if(reason == -1){
                //订阅失败
                List<GDevice> mlist = new ArrayList<GDevice>();
                // Without a subscription the device is reported with status 0 straight to the
                // listener: code -2 for reason -1, code 1 for reason 119; any other result reports
                // nothing.
                GDevice d = new GDevice();
                d.setMacAdress(deviceId);
                d.setDevicePswd("888888");
                d.setDeviceStatus(0);
                mlist.add(d);
                onQueryDeviceState.onQueryDeviceState(mlist, -2);
            }else if(reason == 119){
                List<GDevice> mlist = new ArrayList<GDevice>();
                GDevice d = new GDevice();
                d.setMacAdress(deviceId);
                d.setDevicePswd("888888");
                d.setDeviceStatus(0);
                mlist.add(d);
                onQueryDeviceState.onQueryDeviceState(mlist, 1);
            }
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };
}
