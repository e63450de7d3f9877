/*
 * Runs a background Android service that keeps one TCP link to a server, builds outgoing frames,
 * reassembles incoming ones and offers account, device and messaging calls to bound clients
 * through an AIDL stub. Credentials given to loginUser or registerUser are kept, so a connectivity
 * change can repeat the HTTP login; a successful login sets isStartConnection and calls doConnect.
 * Once the channel connects, a login frame is sent, and the server's reply carries the heartbeat
 * interval that drives a repeating task on mHandler. Incoming bytes go from onMessageReceived to
 * respondData and dataAnalysis, which turn them into app-wide broadcasts. A channel error closes
 * the link and queues a reconnect three seconds later.
 */
package com.draterio.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.draterio.helper.NetworkUtilsUDP;
import com.draterio.http.HttpUtl;
import com.draterio.interFace.DeviceRelationBindListener;
import com.draterio.interFace.GDevice;
import com.draterio.interFace.GetBindDeviceListListener;
import com.draterio.interFace.GlinkNetListener;
import com.draterio.interFace.IGlinkTcpFacade;
import com.draterio.interFace.LoginListener;
import com.draterio.interFace.MessageEntity;
import com.draterio.interFace.QueryDeviceStateListener;
import com.draterio.interFace.RegisterListener;
import com.draterio.interFace.SendPipeListener;
import com.draterio.interFace.SubDeviceListener;
import com.draterio.interFace.UnBindDeviceListener;
import com.draterio.interFace.UpdatePwdDeviceListener;
import com.draterio.netty.ChatClient;
import com.draterio.tcp.BusinessOperate;
import com.draterio.tcp.ScanDeviceUDP;
import com.draterio.tcp.SocketThreadManager;

import java.net.SocketAddress;
import java.util.List;
import java.util.Timer;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.json.JSONObject;

/**
 * onMessageReceived is the ChatClient.MessageListener callback that receives raw channel data.
 */
public class GlinkTcpService extends Service implements ChatClient.MessageListener {
    /**
     * Token passed to the HTTP calls in ServiceImpl and to getMessageInfo. It is replaced whenever
     * mHandler receives a message with what equal to 3.
     */
    private String httpAuthtoken = "0";
    // 标识和服务器建立的连接
    private ChatClient chatClient;
    /**
     * Remote address of the channel that delivered the latest data; it is only used in log lines.
     */
    private SocketAddress desIpAddress = null;
    /**
     * Gate checked by doConnect. It is set by a successful auto-login or by startTcpConnect and
     * cleared by stopTcpConnect.
     */
    private boolean isStartConnection = false;
    private TelephonyManager tm;
    private BusinessOperate businessOperate;
    /**
     * Credentials from the last loginUser or registerUser call. Both must be non-empty before the
     * connectivity receiver logs in again, and strLoginUser is hex-encoded into login and
     * heartbeat frames.
     */
    private String strLoginUser = "", strLoginPwd = "";
    /**
     * Public static so other classes can read the link state. channelConnected sets it true;
     * losing the network sets it false.
     */
    public static boolean IS_CONNECTION = false;//连接状态
    /**
     * Set true when the login reply gives a nonzero interval, and false when the heartbeat is
     * stopped after a send failure or a channel error.
     */
    public static boolean isHeart = false;//是否需要心跳
    /**
     * When true, heartbeat replies are also broadcast to listeners; otherwise they are parsed and
     * then dropped.
     */
    public static boolean isHeartShow = false;//是否显示日志

    Timer timer_close = new Timer();

    /**
     * Sends one heartbeat frame, then re-posts itself timer seconds later, so it repeats until
     * removed from mHandler. For example, a timer of 30 gives one heartbeat every 30000 ms.
     */
    Runnable runHeartSend = new Runnable() {//Heart心跳包定时任务
        @Override
        public void run() {
            sendHexOrTextMessage(222);
            mHandler.postDelayed(this, timer * 1000);
        }
    };

    /**
     * timer holds the heartbeat interval in seconds, read as an unsigned byte from the login
     * reply.
     */
    private int timer = 0, ReConnection = 111;
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the service. The heartbeat and reconnect runnables posted to it run there.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            JSONObject object = null, result, mymsg;
            String mMessageId, mTitle, mDesc;
            switch (msg.what) {
                case -1:

                    break;
                case 2:
                    object = (JSONObject) msg.obj;
                    Toast.makeText(GlinkTcpService.this, object.toString(),
                            Toast.LENGTH_SHORT).show();
                    result = object.optJSONObject("result");
                    mMessageId = result.optString("msgid");
                    mTitle = result.optString("title");
                    mDesc = result.optString("desc");
                    mymsg = object.optJSONObject("mymsg");
                    break;
                // Takes a Bundle holding a user name and token. Later HTTP calls, and the user hex
                // in login and heartbeat frames, use these values.
                case 3:
                    Bundle bundle = (Bundle) msg.obj;
                    String userName = bundle.getString("userName"), strToken = bundle
                            .getString("strToken");

                    strLoginUser = userName;
                    httpAuthtoken = strToken;
                    break;
            }
        }
    };

    /**
     * Reacts only to failed sends, where resultCode is not 0. A target of "onLogin" is just
     * logged; any other target is treated as a heartbeat failure and stops the heartbeat loop.
     */
    public SendPipeListener mSendPipeListener = new SendPipeListener() {//服务端发指令是否成功回调

        @Override
        public void onSendLocalPipeData(MessageEntity entity, int resultCode,
                                        String msg) throws RemoteException {
            if (resultCode != 0) {
                if (entity.getToMacAdress().equalsIgnoreCase("onLogin")) {
                    Log.e("GlinkTcpService", "tcp login,send fault！");
                } else {
                    Log.e("GlinkTcpService", "tcp heart,send fault！");
                    StopHeartSend();
                    isHeart = false;
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };

    /**
     * Creates the TCP client and the LAN command helper once per service instance. No connection
     * opens until doConnect passes its checks.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        chatClient = new ChatClient();
        tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        businessOperate = new BusinessOperate();
        Log.e("init", "GlinkTcpService_onCreate");
    }

    /**
     * tcp连接
     */
    public void doConnect() {
        // Returns at once unless a connection was requested and a user name is stored. Otherwise
        // it starts ChatClient on a new thread against the server IP and port 9999, because
        // Android forbids network work on the main thread. Start exceptions are only printed.
        if (!isStartConnection || strLoginUser.equals("")) {
            return;
        }
        Log.e("GlinkTcpService", "Begin to connect!!!");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //自己服务器IP和端口
                    chatClient.start(BaseServiceData.SERVER_IP,9999, GlinkTcpService.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends a command to a device by one of two routes. If SocketThreadManager holds a LAN TCP
     * client for the target MAC, the bytes go to BusinessOperate with the listener. Otherwise the
     * content is wrapped in a server frame with command 05 and sent through ChatClient.
     */
    public void sendHexOrTextData(GDevice device, MessageEntity msg, final SendPipeListener sendPipeListener) {
        String mac = msg.getToMacAdress();// 得到MAC地址
        String strData = msg.getMsgContent();

        byte[] bData = NetworkUtilsUDP.hexStringToBytes(strData);
        if (SocketThreadManager.sharedInstance(this).getTCPClient(mac) != null) {
            Log.e("GlinkTcpService", "Send data by LAN:：" + strData);
            businessOperate.sendCommand(this, mac, bData, sendPipeListener);

        } else {
            String strHeader = NetworkUtilsUDP.toHexString("valnotix"), macType = "00";
            // The MAC type byte follows the MAC's hex length: 12 characters (6 bytes) give 00, 16
            // characters (8 bytes) give 01, and any other length keeps 00. These are the same 00
            // and 01 types parsed from incoming frames.
            if (mac.length() == 12) {
                macType = "00";
            } else if (mac.length() == 16) {
                macType = "01";
            }
            strData = msg.getMsgContent();
            // b holds every field except the two length bytes and the one-byte check at the end,
            // so b.length + 3 is the full frame size.
            byte[] b = NetworkUtilsUDP.hexStringToBytes(strHeader, "05", "00", macType, mac, strData);
            String lend = Integer.toHexString(b.length + 3);
            // Left-pads the hex length to four digits for the two-byte length field. For example,
            // 30 bytes gives "1e", which becomes "001e"; a length of 4096 or more already has four
            // digits and is used as is.
            if (lend.length() == 1) {
                lend = "000" + lend;
            } else if (lend.length() == 2) {
                lend = "00" + lend;
            } else if (lend.length() == 3) {
                lend = "0" + lend;
            }
            // The check value is computed over all the other fields of the frame and appended as
            // the last field.
            byte[] buffer = NetworkUtilsUDP.hexStringToBytes(strHeader, "05", lend, "00", macType, mac, strData,
                    NetworkUtilsUDP.getCheck(NetworkUtilsUDP.hexStringToBytes(strHeader, "05", lend, "00", macType, mac, strData)));
            Log.e("GlinkTcpService", "Send data by WAN:" + strData);
            chatClient.sendMessage(buffer);
        }
    }

    /**
     * Registers the connectivity receiver on every start request and returns START_STICKY, so the
     * system recreates the service after killing it. Both branches on the UPDATE_URL action only
     * log.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = "";
        if (intent != null) {
            action = intent.getAction();
        }
        if (action != null && action.equals("UPDATE_URL")) {
            Log.e("GlinkTcpService", "onStartCommand");
        } else {
            Log.e("GlinkTcpService", "onStartCommand");
        }

        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        //注册广播接收器.
        this.registerReceiver(myNetReceiver, mFilter);
        return START_STICKY;
    }

    /**
     * Handles each connectivity change. If a network is available and credentials are stored, any
     * queued reconnect is cancelled and the HTTP login runs again, which reconnects TCP on
     * success. With no active or no available network, it marks the link down and broadcasts a
     * close with code -1.
     */
    private BroadcastReceiver myNetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);//本类写了一个获取conn的方法,我这里直接写了
                NetworkInfo info = connectivity.getActiveNetworkInfo();
                if (info != null && info.isAvailable()) {
                    // The WiFi and mobile branches are empty, so every available network type
                    // leads to the same re-login.
                    if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                        //WIFI
                    } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        //MOBILE
                    }
                    Log.e("GlinkTcpService", "network is currently connected. Reconnect!");
                    if (!strLoginUser.equals("") && !strLoginPwd.equals("")) {

                        // Drops a reconnect queued by exceptionCaught, so the login path does not
                        // run alongside a second doConnect.
                        mHandler.removeCallbacks(runDoConnect);//取消之前的请求

                        startAutoLogin();
                    }
                } else {
                    IS_CONNECTION = false;
                    Intent intent1 = new Intent(
                            "BUNDLE_KEY_ONCLOSED_DATA");
                    intent1.putExtra("DATA_ERROR_CODE", -1);
                    intent1.putExtra("DATA_ERROR_REASON"
                            , "No Network！");
                    sendBroadcast(intent1);
                }
            }
        }
    };

    /**
     * 发送心跳包
     */
    private void StartHeartSend() {
        // Removing first keeps a single heartbeat loop alive, and post runs the first heartbeat at
        // once rather than after one interval.
        mHandler.removeCallbacks(runHeartSend);
        mHandler.post(runHeartSend);
    }

    /**
     * 停止心跳包
     */
    private void StopHeartSend() {
        mHandler.removeCallbacks(runHeartSend);
    }

    /**
     * Builds and sends one server frame. Type 111 is the login frame with server command 01, type
     * 222 is the heartbeat with command 02, and any other type sends nothing. Both frames carry
     * the hex form of the login user name.
     */
    private void sendHexOrTextMessage(int type) {
        String strHeader = NetworkUtilsUDP.toHexString("valnotix"), strUserHex, strSum, strServer;
        byte[] b, bufferData = null;
        switch (type) {
            case 111://登陆
                strServer = "01";
                String strLoginHex = getUserHex(), mlen;
                // The length is taken from this partial frame with the same +3 rule used in
                // sendHexOrTextData.
                b = NetworkUtilsUDP.hexStringToBytes(strHeader, strServer, "01", strLoginHex, "00", "00");
                mlen = Integer.toHexString(b.length + 3);
                if (mlen.length() == 1) {
                    mlen = "000" + mlen;
                } else if (mlen.length() == 2) {
                    mlen = "00" + mlen;
                } else if (mlen.length() == 3) {
                    mlen = "0" + mlen;
                }
                // The check is taken from the fields listed here, and the resulting value is
                // appended as the login frame's last field.
                strSum = NetworkUtilsUDP.getCheck(NetworkUtilsUDP.hexStringToBytes(strHeader, strServer,
                        mlen, "00", "00", "01", strLoginHex, "FFFFFFFFFFFFFFFF"));
                bufferData = NetworkUtilsUDP.hexStringToBytes(strHeader, strServer,
                        mlen, "00", "00", "01", strLoginHex, strSum);
                Log.e("GlinkTcpService", "tcp login,send data：" + strHeader + strServer + mlen + "000001" + strLoginHex + strSum + ";length：" + bufferData.length);


                chatClient.sendMessage(bufferData);
                break;
            case 222://心跳
                strServer = "02";
                strUserHex = getUserHex();
                b = NetworkUtilsUDP.hexStringToBytes(strHeader, strServer, strUserHex, "00", "00");
                mlen = Integer.toHexString(b.length + 3);
                if (mlen.length() == 1) {
                    mlen = "000" + mlen;
                } else if (mlen.length() == 2) {
                    mlen = "00" + mlen;
                } else if (mlen.length() == 3) {
                    mlen = "0" + mlen;
                }
                // The heartbeat check covers the header, command, length, two zero bytes and user
                // hex, the same fields that precede it in the frame.
                strSum = NetworkUtilsUDP.getCheck(NetworkUtilsUDP.hexStringToBytes(strHeader, strServer, mlen, "00", "00", strUserHex));
                bufferData = NetworkUtilsUDP.hexStringToBytes(strHeader, strServer, mlen, "00", "00", strUserHex, strSum);

                Log.e("GlinkTcpService", "tcp heart,send data：" + strHeader + strServer + mlen + "0000" + strUserHex + strSum
                        + ";length：" + bufferData.length);


                chatClient.sendMessage(bufferData);
                break;

        }
    }

    /**
     * data解析
     */
    private void dataAnalysis(byte[] data) {

        // Dispatches a whole server frame, header included, on its command byte at index 7.
        // Command 01 is the login reply, 02 the heartbeat reply, 03 a message notice, and 06 and
        // 07 device pushes; other commands are ignored.
        if (data[7] == 0x01) {
            Log.e("GlinkTcpService", "tcp login,receive data：" + NetworkUtilsUDP.bytesToHexString(data));

            // The interval byte follows the user name echoed in the reply. For example, user "abc"
            // puts it at 11 + 3 + 1 = 15, and it is read only if the frame is long enough.
            int timerIndex = 11 + strLoginUser.length() + 1;
            if (timerIndex < data.length) {
                timer = data[timerIndex];
                // Java bytes are signed, so 200 arrives as -56 and adding 256 restores it. An
                // interval of 0 leaves the heartbeat off.
                if (timer < 0) {
                    timer = timer + 256;
                }
                if (timer > 0) {
                    isHeart = true;
                    StartHeartSend();//开始发送心跳包
                }
            }


            // The open event is broadcast for every login reply, whether or not a heartbeat
            // started.
            Intent intent = new Intent(
                    "BUNDLE_KEY_ONOPEN_DATA");
            sendBroadcast(intent);
        } else if (data[7] == 0x02) {
            Log.e("GlinkTcpService", "tcp heart,receive data：" + NetworkUtilsUDP.bytesToHexString(data));

        } else if (data[7] == 0x03 && data.length > 15) {
            // Bytes 12 to 15 go to getMessageInfo as its first argument, together with the current
            // token and mHandler.
            byte[] mByte = {data[12], data[13], data[14], data[15]};
            String mac = NetworkUtilsUDP.bytesToHexString(mByte);
            HttpUtl mHttpUtl = new HttpUtl();
            mHttpUtl.getMessageInfo(mac, httpAuthtoken, mHandler);
        } else if (data[7] == 0x06) {//服务器推送APP
            String mac = "";
            byte status = 3;
            // Byte 11 gives the MAC type. 00 means a 6-byte MAC at bytes 12 to 17 with the status
            // at 18; 01 means an 8-byte MAC at bytes 12 to 19 with the status at 20. If neither
            // matches, or the frame is too short, the broadcast still goes out with an empty MAC
            // and status 3.
            if (data[11] == 0x00 && data.length > 18) {
                mac = NetworkUtilsUDP.bytesToHexString(new byte[]{data[12], data[13], data[14], data[15], data[16], data[17]});
                status = data[18];
            } else if (data[11] == 0x01 && data.length > 20) {
                mac = NetworkUtilsUDP.bytesToHexString(new byte[]{data[12], data[13], data[14], data[15], data[16], data[17], data[18], data[19]});
                status = data[20];
            }
            // Receivers of DEVICE_STATUS_WAN get an upper-case MAC from this branch; the 07 branch
            // passes it on as bytesToHexString returns it.
            mac = mac.toUpperCase();
            Log.e("GlinkTcpService", "device ：" + mac + ",change status:" + status);
            Intent intent = new Intent(
                    "DEVICE_STATUS_WAN");
            intent.putExtra("DEVICE_MAC", mac);
            intent.putExtra("DEVICE_STATUS_WAN", (int) status);
            sendBroadcast(intent);
        } else if (data[7] == 0x07) {//服务器推送设备发的数据
            // Uses the same MAC layout, defaults and DEVICE_STATUS_WAN broadcast as command 06.
            String mac = "";
            byte status = 3;
            if (data[11] == 0x00 && data.length > 18) {
                mac = NetworkUtilsUDP.bytesToHexString(new byte[]{data[12], data[13], data[14], data[15], data[16], data[17]});
                status = data[18];
            } else if (data[11] == 0x01 && data.length > 20) {
                mac = NetworkUtilsUDP.bytesToHexString(new byte[]{data[12], data[13], data[14], data[15], data[16], data[17], data[18], data[19]});
                status = data[20];
            }
            Intent intent = new Intent(
                    "DEVICE_STATUS_WAN");
            intent.putExtra("DEVICE_MAC", mac);
            intent.putExtra("DEVICE_STATUS_WAN", (int) status);
            sendBroadcast(intent);
        }

    }

    /**
     * Each bind gets a new ServiceImpl, and all of them act on this one service's fields.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceImpl();
    }

    public void register(GlinkNetListener mGlinkNetListener) throws RemoteException {

    }

    /**
     * Gives in-process code direct access to the service object.
     */
    public class ServiceBinder extends Binder {
        public GlinkTcpService getService() {
            return GlinkTcpService.this;
        }
    }

    /**
     * Hex form of strLoginUser, as placed into login and heartbeat frames.
     */
    private String getUserHex() {
        return strTo16(strLoginUser);
    }

    /**
     * Concatenates Integer.toHexString of each char with no padding. For example, "ab" gives
     * "6162", a char below 0x10 yields a single digit, and an empty string yields "".
     */
    public static String strTo16(String s) {
        String str = "";
        for (int i = 0; i < s.length(); i++) {
            int ch = s.charAt(i);
            String hex = Integer.toHexString(ch);
            str = str + hex;
        }
        return str;
    }


    /**
     * Registers the stored credentials over HTTP. Success (msgType 1) or the server's user-exists
     * message both lead to startAutoLogin, so together the two methods cover a first-time user.
     */
    private void startAutoRegister() {
        HttpUtl mHttpUtl = new HttpUtl();

        mHttpUtl.registerUserInfo(strLoginUser,
                strLoginPwd, new RegisterListener() {

                    @Override
                    public IBinder asBinder() {
                        Log.e("GlinkTcpService", strLoginUser + "，registerUserInfo,request error！");
                        return null;
                    }

                    @Override
                    public void onRegisterUser(MessageEntity msg, int msgType,
                                               String msgInfo) throws RemoteException {
                        if (msgType == 1) {
                            startAutoLogin();
                        } else if (msgInfo.equals("用户已存在")) {

                            startAutoLogin();
                        } else {
                            Log.e("GlinkTcpService", "startAutoRegister,network error！");
                        }
                    }
                });
    }

    /**
     * Logs in over HTTP with the stored credentials. msgType 2 is a failure: the user-not-found
     * message triggers registration and any other message is logged. Any other msgType enables
     * connecting and calls doConnect.
     */
    private void startAutoLogin() {
        HttpUtl mHttpUtl = new HttpUtl();
        mHttpUtl.loginUserInfo(strLoginUser,
                strLoginPwd, new LoginListener() {

                    @Override
                    public IBinder asBinder() {
                        Log.e("GlinkTcpService", strLoginUser + "，loginUserInfo, request error！");
                        return null;
                    }

                    @Override
                    public void onLoginUser(MessageEntity msg, int msgType,
                                            String msgInfo) throws RemoteException {
                        if (msgType == 2) {
                            if (msgInfo.equals("用户不存在")) {
                                Log.e("GlinkTcpService", strLoginUser + "，startAutoLogin,register！");
                                startAutoRegister();// 注册用户
                            } else {
                                Log.e("GlinkTcpService", "startAutoLogin，login request error , info：" + msgInfo);
                            }
                        } else {

                            isStartConnection = true;
                            doConnect();
                        }
                    }
                }, mHandler);
    }

    /**
     * 服务器接收远程数据广播处理
     *
     * @param data
     * @param strMac
     */
    private void respondData(byte[] data, String strMac) {
        // Broadcasts received payloads as BUNDLE_KEY_RECEIVER_DATA_WAN. Any tag other than MQW
        // marks device data from command 04, sent as a space-free hex string with the device MAC.
        // MQW marks the server's own frames, which dataAnalysis handles first; heartbeat replies
        // are then broadcast only when isHeartShow is set.
        String strData = "";
        if (!strMac.equalsIgnoreCase("MQW")) {//不是MQW的手机发送的数据
            strData = NetworkUtilsUDP.getHexBinString(data).replace(" ", "");
            Log.e("GlinkTcpService", "Wan receive data ：" + strData + ",by:" + strMac);
            Intent intent = new Intent("BUNDLE_KEY_RECEIVER_DATA_WAN");
            intent.putExtra("DATA_CONTENT_RECEIVER", strData);
            intent.putExtra("DATA_MACADRESS_RECEIVER", strMac);
            sendBroadcast(intent);
        } else {
            dataAnalysis(data);
            if (data[7] != 0x02) {
                strData = NetworkUtilsUDP.bytesToHexString(data);
                Intent intent = new Intent(
                        "BUNDLE_KEY_RECEIVER_DATA_WAN");
                intent.putExtra("DATA_CONTENT_RECEIVER",
                        strData);
                intent.putExtra("DATA_MACADRESS_RECEIVER", strMac);
                sendBroadcast(intent);
            } else if (isHeartShow) {
                strData = NetworkUtilsUDP.bytesToHexString(data);
                Intent intent = new Intent(
                        "BUNDLE_KEY_RECEIVER_DATA_WAN");
                intent.putExtra("DATA_CONTENT_RECEIVER",
                        strData);
                intent.putExtra("DATA_MACADRESS_RECEIVER", strMac);
                sendBroadcast(intent);
            }
        }

    }


    /**
     * tcp连接时候接受到数据的回调
     *
     * @param e
     */
    private String oldData = "";
    /**
     * Frame size in bytes once read from the buffered header; -2 means not yet read. Together with
     * oldData, it carries a partial frame across calls.
     */
    private int frameLength = -2;

    /**
     * Reassembles frames from the TCP stream one byte at a time in hex form, since one read may
     * hold part of a frame, a whole frame or more than one. The buffered state lives in oldData
     * and frameLength between calls.
     */
    @Override
    public void onMessageReceived(MessageEvent e) {
        ChannelBuffer mb = (ChannelBuffer) e.getMessage();
        byte[] data = new byte[mb.readableBytes()];

        mb.readBytes(data);
        String strData = NetworkUtilsUDP.bytesToHexString(data);
        desIpAddress = e.getChannel().getRemoteAddress();
        Log.e("GlinkTcpService", "Wan receive data ：" + strData + ",by:" + desIpAddress.toString());


        for (int i = 0; i < strData.length() / 2; i++) {

            // Appends one byte (two hex characters) per pass, so a frame boundary can fall
            // anywhere in the read.
            oldData += strData.substring(i * 2, (i + 1) * 2);
            // Drops leading bytes until the buffer starts with the 7-byte header or is still a
            // prefix of it. This keeps a partial header at the end of a read for the next read; an
            // empty buffer counts as a prefix and ends the loop.
            while (!oldData.startsWith("67696369736b79") && !"67696369736b79".startsWith(oldData)) {
                oldData = oldData.substring(2);//去除包头前不正常的字节
            }
            // More than 18 hex characters means at least 10 bytes, so the two length bytes at
            // positions 8 and 9 are present.
            if (oldData.indexOf("67696369736b79") == 0 && oldData.length() > 18) {
                if (frameLength == -2) {
                    // Bytes 8 and 9 are the big-endian length of the whole frame. For example,
                    // "0019" gives 25 bytes, so the frame is complete at 50 hex characters.
                    frameLength = Integer.parseInt(oldData.substring(16, 20), 16);
                    if (frameLength * 2 <= oldData.length()) {
                        frameLength = -2;
                        oldData = "";
                    }
                } else if (oldData.length() == frameLength * 2) {//开始解析包了
                    // Reached only when the buffer holds exactly the announced frame.
                    oldData = oldData.substring(oldData.indexOf("67696369736b79"));//去除不正常的头
                    Log.e("GlinkTcpService", "Good data ：" + strData + ",by:" + desIpAddress.toString());

                    data = NetworkUtilsUDP.hexStringToBytes(oldData);
                    // Command 04 carries data a device sent. Any other command is a server frame,
                    // passed on whole with the MQW tag.
                    if (data[7] == 0x04) {//请求设备返回的数据
                        String strMac = "";
                        // For a 25-byte frame with a 6-byte MAC, the payload is bytes 18 to 23
                        // (six bytes), and byte 24, the check, is dropped.
                        if (data[11] == 0x00 && frameLength >= 19) {
                            byte[] macBytes = {data[12], data[13], data[14], data[15], data[16], data[17]};
                            strMac = NetworkUtilsUDP.bytesToHexString(macBytes).toLowerCase();
                            //去掉包头和6字节MAC，以及末尾1字节校验
                            respondData(NetworkUtilsUDP.subBytes(data, 18, frameLength - 18 - 1), strMac);
                        } else if (data[11] == 0x01 && frameLength >= 21) {
                            byte[] macBytes = {data[12], data[13], data[14], data[15], data[16], data[17], data[18], data[19]};
                            strMac = NetworkUtilsUDP.bytesToHexString(macBytes).toLowerCase();
                            //去掉包头和8字节MAC，以及末尾1字节校验
                            respondData(NetworkUtilsUDP.subBytes(data, 20, frameLength - 20 - 1), strMac);
                        }
                    } else {
                        respondData(data, "MQW");
                    }
                    // Resets after each complete frame, so the next byte starts a new search for
                    // the header.
                    frameLength = -2;
                    oldData = "";
                }
            }

        }
    }

    /**
     * Reconnect task queued by exceptionCaught. It connects only if checkNetWork finds an
     * available network; when offline it does nothing and leaves reconnecting to the connectivity
     * receiver.
     */
    Runnable runDoConnect = new Runnable() {
        @Override
        public void run() {
            if (checkNetWork(GlinkTcpService.this)) {
                doConnect();
            }
        }
    };

    /**
     * 建立TCP通道完成
     */
    public void channelConnected() {
        // Clears the reassembly state so bytes from a previous link cannot join the new stream,
        // then sends the login frame. The heartbeat starts only after the login reply arrives.
        Log.e("GlinkTcpService", "tcp connected！");
        IS_CONNECTION = true;
        oldData = "";//丢弃上次连接留下的半个包
        frameLength = -2;
        sendHexOrTextMessage(111);
    }

    /**
     * 连接异常处理，3秒后重连
     *
     * @param ctx
     * @param e
     */
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        // Stops the heartbeat before closing the channel and notifies listeners with
        // BUNDLE_KEY_ONCLOSED_DATA and code -1. It then queues runDoConnect three seconds later,
        // which does nothing if it is cancelled first or if isStartConnection has been cleared.
        Log.e("GlinkTcpService", "connection error！code：-1" + "reason：" + e.toString());
        StopHeartSend();
        isHeart = false;
        ctx.getChannel().close();
        Intent intent = new Intent(
                "BUNDLE_KEY_ONCLOSED_DATA");
        intent.putExtra("DATA_ERROR_CODE", -1);
        intent.putExtra("DATA_ERROR_REASON", e.toString());
        sendBroadcast(intent);

        mHandler.postDelayed(runDoConnect, 3000);
    }

    /**
     * 通道关闭完成
     */
    public void channelDisconnected(ChannelHandlerContext ctx,
                                    ChannelStateEvent e) {
        // Only logs the event.
        Log.e("channelDisconnected", "error info：：：" + e.toString());
    }

    /**
     * True only when an active network exists and reports itself available; the server is not
     * contacted.
     */
    public static boolean checkNetWork(Context context) {
        boolean ret = false;
        ConnectivityManager mConMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConMan.getActiveNetworkInfo() != null) {
            ret = mConMan.getActiveNetworkInfo().isAvailable();
        } else {
            ret = false;
        }
        return ret;
    }

    private void addLogSQL(final String info, final String macId) {

    }

    public void writeComplete(ChannelHandlerContext ctx,
                              WriteCompletionEvent e) {
    }


    /**
     * AIDL entry points for bound clients. Most forward to HttpUtl with the current token;
     * loginUser and registerUser also store the credentials used for automatic re-login.
     */
    public class ServiceImpl extends IGlinkTcpFacade.Stub {


        @Override
        public void registerUser(String loginUser, String loginPwd,
                                 RegisterListener mRegisterListener) throws RemoteException {
            // Stored before the request is made, so later automatic logins use these credentials
            // whatever this registration returns.
            strLoginUser = loginUser;
            strLoginPwd = loginPwd;
            HttpUtl mHttpUtl = new HttpUtl();
            mHttpUtl.registerUserInfo(loginUser, loginPwd, mRegisterListener);
        }

        @Override
        public void loginUser(String loginUser, String loginPwd,
                              LoginListener mLoginListener) throws RemoteException {
            strLoginUser = loginUser;
            strLoginPwd = loginPwd;
            HttpUtl mHttpUtl = new HttpUtl();
            mHttpUtl.loginUserInfo(loginUser, loginPwd, mLoginListener, mHandler);
        }

        @Override
        public void getBindDeviceList(GetBindDeviceListListener mBindDeviceListener) throws RemoteException {
            HttpUtl mHttpUtl = new HttpUtl();
            mHttpUtl.getBindDeviceList(httpAuthtoken, mBindDeviceListener);
        }

        @Override
        public void unBindDevice(String mac, UnBindDeviceListener mBindDeviceListener) throws RemoteException {
            HttpUtl mHttpUtl = new HttpUtl();
            mHttpUtl.unBindDevice(mac, httpAuthtoken, mBindDeviceListener);
        }

        /**
         * On WiFi, the devices go to the UDP scanner for a local lookup; on mobile data, their
         * state is queried over HTTP. In any other network state nothing happens and the listener
         * is not called.
         */
        @Override
        public void connectDevice(List<GDevice> devices, QueryDeviceStateListener mQueryDeviceStateListener) throws RemoteException {
            if (ScanDeviceUDP.getNetworkState(GlinkTcpService.this) == ScanDeviceUDP.NETWORK_WIFI) {
                ScanDeviceUDP.sharedInstance(GlinkTcpService.this).addDeviceBufferFromList(devices, mQueryDeviceStateListener);
            } else if (ScanDeviceUDP.getNetworkState(GlinkTcpService.this) == ScanDeviceUDP.NETWORK_MOBILE) {
                HttpUtl mHttpUtl = new HttpUtl();
                mHttpUtl.doQueryDeviceState(GlinkTcpService.this, devices, httpAuthtoken, mQueryDeviceStateListener);
            }
        }

        @Override
        public void queryDeviceState(List<GDevice> devices, QueryDeviceStateListener mQueryDeviceStateListener) throws RemoteException {
            HttpUtl mHttpUtl = new HttpUtl();
            mHttpUtl.doQueryDeviceState(GlinkTcpService.this, devices, httpAuthtoken, mQueryDeviceStateListener);
        }

        @Override
        public void subDevice(String mac, SubDeviceListener mSubDeviceListener) throws RemoteException {
            HttpUtl mHttpUtl = new HttpUtl();
            mHttpUtl.setSubDevice(mac, httpAuthtoken, mSubDeviceListener);
        }

        @Override
        public void deviceRelationBind(String mac, String mPhoneMac, boolean isBind,
                                       DeviceRelationBindListener mDeviceDeviceRelationBindListener) throws RemoteException {
            HttpUtl mHttpUtl = new HttpUtl();
            mHttpUtl.deviceRelationBind(mac, mPhoneMac, isBind, mDeviceDeviceRelationBindListener);

        }

        @Override
        public void onUpdateDevice(String publicIP, String oldPwd, String newPwd,
                                   UpdatePwdDeviceListener mUpdatePwdDeviceListener) throws RemoteException {
            HttpUtl mHttpUtl = new HttpUtl();
            mHttpUtl.updateDevicePwd(publicIP, oldPwd, newPwd, httpAuthtoken, mUpdatePwdDeviceListener);
        }

        /**
         * Stamps the message with type 333 and the current token, then routes it over the LAN or
         * through the server.
         */
        @Override
        public void sendMsg(GDevice device, MessageEntity msg,
                            SendPipeListener sendPipeListener) throws RemoteException {
            msg.setMsgType(333);
            msg.setAuthtoken(httpAuthtoken);


            sendHexOrTextData(device, msg, sendPipeListener);

        }

        /**
         * Asks ChatClient directly rather than reading IS_CONNECTION.
         */
        @Override
        public boolean isServiceConnected() throws RemoteException {
            return chatClient.isConnect();
        }

        /**
         * Clearing isStartConnection makes later doConnect calls, including a queued runDoConnect,
         * return at once. Android throws IllegalArgumentException when unregistering a receiver
         * that was never registered, so onStartCommand must have run first.
         */
        @Override
        public void stopTcpConnect() throws RemoteException {
            isStartConnection = false;
            StopHeartSend();
            chatClient.closeChannel();

            GlinkTcpService.this.unregisterReceiver(myNetReceiver);
        }

        public void closeTcp() throws RemoteException {
            chatClient.closeTcp();
        }

        /**
         * Still does nothing until a user name is stored, because doConnect checks strLoginUser.
         */
        @Override
        public void startTcpConnect() throws RemoteException {
            isStartConnection = true;
            doConnect();
        }
    }


}
