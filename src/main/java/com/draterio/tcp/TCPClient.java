/*
 * Keeps one TCP link to one device, named by its MAC, through a ChatClient, and serves as that
 * client's listener. The constructor starts connecting at once on a background thread. Received
 * bytes are rebroadcast as lowercase hex with the MAC. A connect posts LAN_CONNECT_SUCCESS to the
 * handler given by ScanDeviceUDP and broadcasts LAN status 1. Errors close the channel and
 * reconnect a limited number of times, after which the client is removed from SocketThreadManager
 * and status 2 is broadcast; closeTCPSocket sets the flags that end those retries.
 */
package com.draterio.tcp;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.draterio.netty.ChatClient;

import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.WriteCompletionEvent;

/**
 * 封装 ChatClient，用于多设备间通信
 */
public class TCPClient implements ChatClient.MessageListener {
    private ChatClient chatClient;
    private String deviceID;
    SocketChannel socketChannel;
    Context context;
    private Selector selector;
    private String hostIp;
    private int hostListenningPort;
    private boolean isConnection = false;
    /**
     * Retry counter read by exceptionCaught: -1 before the first connect, reset to 0 on each
     * connect, set to 999 by closeTCPSocket.
     */
    private int isConnectCount = -1;
    private static TCPClient s_Tcp;
    private Handler mhandler;
    /**
     * Set only by closeTCPSocket; once true, exceptionCaught no longer reconnects.
     */
    private boolean isDisConnect = false;

    public TCPClient(String deviceMac, String ipAddress, int port, Context context,Handler hd) {
        this.deviceID = deviceMac;
        this.hostIp = ipAddress;
        this.hostListenningPort = port;
        this.context = context;
        chatClient = new ChatClient();
        mhandler = hd;
        // Connecting starts inside the constructor on a new thread, so callers make no separate
        // connect call.
        doConnect();
    }

    public static synchronized TCPClient instance(String port,int flag) {
        return s_Tcp;
    }

    public void clearTCPClient() {
        s_Tcp = null;
    }

    public void doConnect() {
        // Each call, every retry included, starts a new thread that reuses the same ChatClient
        // with this object as listener; failures inside start are only printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    chatClient.start(hostIp, hostListenningPort, TCPClient.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void sendHexText(byte[] hex) {
        // Bytes go to ChatClient unchanged; BusinessOperate calls this from its own worker thread.
        chatClient.sendMessage(hex);
    }

    List<Sendbuffer> sendList = new ArrayList<>();

    /**
     * Holds a payload with its ban value, type tag and start/stop positions, all set once in the
     * constructor.
     */
    class Sendbuffer {
        private byte[] bSend = null;
        private int ban ;
        private String type = null;
        private int start;
        private int stop;

        public Sendbuffer(byte[] _bSend, int ban , String _type,int startSend,int stopSend) {
            super();
            bSend = _bSend;
            this.ban = ban;
            type = _type;
            start = startSend;
            stop = stopSend;
        }

        public byte[] getbSend() {
            return bSend;
        }

        public int getBan(){
            return ban;
        }
        public int getStart(){
            return start;
        }

        public int getStop(){
            return stop;
        }

        public String getType(){
            return type;
        }
    }

    /**
     * 将 \\uxxxx 及 \\t、\\r、\\n、\\f 转义序列还原为对应字符
     */
    public String convertUnicode(String ori) {
        char aChar;
        int len = ori.length();
        StringBuffer outBuffer = new StringBuffer(len);
        for (int x = 0; x < len;) {
            aChar = ori.charAt(x++);
            if (aChar == '\\') {
                // Reads the character after the backslash; a string ending in a lone backslash
                // throws StringIndexOutOfBoundsException here.
                aChar = ori.charAt(x++);
                if (aChar == 'u') {
                    // Read the xxxx
                    int value = 0;
                    for (int i = 0; i < 4; i++) {
                        aChar = ori.charAt(x++);
                        switch (aChar) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                value = (value << 4) + aChar - '0';
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                value = (value << 4) + 10 + aChar - 'a';
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                value = (value << 4) + 10 + aChar - 'A';
                                break;
                            default:
                                throw new IllegalArgumentException(
                                        "Malformed   \\uxxxx   encoding.");
                        }
                    }
                    outBuffer.append((char) value);
                } else {
                    // Other escapes keep the character itself, so \q gives q and a doubled
                    // backslash gives one backslash.
                    if (aChar == 't')
                        aChar = '\t';
                    else if (aChar == 'r')
                        aChar = '\r';
                    else if (aChar == 'n')
                        aChar = '\n';
                    else if (aChar == 'f')
                        aChar = '\f';
                    outBuffer.append(aChar);
                }
            } else
                outBuffer.append(aChar);
        }
        return outBuffer.toString();
    }

    @Override
    public void onMessageReceived(MessageEvent e) {
        ChannelBuffer bb = (ChannelBuffer) e.getMessage();
        // Drains every readable byte; e.g. bytes 0x0A, 0xFF are broadcast as "0aff".
        byte[] bytes = new byte[bb.readableBytes()];
        bb.readBytes(bytes);
        String hex = bytesToHexString(bytes);
        Log.e("TCPClient", "Lan receive data:" + hex + ",by:"+deviceID);
        Intent intent = new Intent("BUNDLE_KEY_RECEIVER_DATA_LAN");
        intent.putExtra("DATA_CONTENT_RECEIVER", hex);
        intent.putExtra("DATA_MACADRESS_RECEIVER", deviceID);
        context.sendBroadcast(intent);
    }

    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Null or empty input yields null, not an empty string, so an empty read broadcasts a null
        // content extra.
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF stops sign extension: byte -1 becomes 255 and prints ff. Values
            // below 16 get a leading 0, so 0x0A prints 0a.
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    @Override
    public void channelConnected() {
        Log.e("TCPClient", "Lan connected,deviceID: "+deviceID );
        sendList.clear();
        isConnection = true;
        // Resetting the counter gives each established connection three fresh retries.
        isConnectCount = 0;
        Message message = new Message();
        // ScanDeviceUDP removes this MAC from the pending search list.
        message.what = ScanDeviceUDP.LAN_CONNECT_SUCCESS;
        message.obj = deviceID;
        mhandler.sendMessage(message);
        Intent intent = new Intent("DEVICE_STATUS_LAN");
        intent.putExtra("DEVICE_MAC", deviceID);
        intent.putExtra("DEVICE_STATUS_LAN", 1);
        context.sendBroadcast(intent);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        Log.e("exceptionCaught", deviceID + ",connect fault:" + e.toString());
        isConnection = false;
        Channel ch = ctx.getChannel();
        ch.close();
        // From 0 after a connect, errors raise the count to 1, 2 and 3 with a reconnect each, and
        // the fourth error takes the else branch. From the initial -1 there are four reconnects.
        // After closeTCPSocket the count is 999, so any later error goes straight to removal and
        // status 2.
        if (isConnectCount < 3 && !isDisConnect) {
            isConnectCount += 1;
            doConnect();
            Log.e("exceptionCaught", deviceID + ",reconnect count:" + isConnectCount);
        } else {
            SocketThreadManager.sharedInstance(context).deleteTCPBuffer(deviceID);
            Intent intent = new Intent("DEVICE_STATUS_LAN");
            intent.putExtra("DEVICE_MAC", deviceID);
            intent.putExtra("DEVICE_STATUS_LAN", 2);
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
        // Only records the state; reconnects start solely from exceptionCaught.
        isConnection = false;
        Log.e("channelDisconnected", deviceID + ",disconnected:" + e.toString());
    }

    @Override
    public void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) {
        // Blocks the callback until the write's future is done, ignoring interrupts.
        e.getFuture().awaitUninterruptibly();
    }

    public void closeTCPSocket(){
        Log.e("TCPClient", "closeConnect");
        isDisConnect = true;
        // 999 is past the retry limit of 3, so with isDisConnect it keeps exceptionCaught from
        // reconnecting after this close.
        isConnectCount = 999;
        sendList.clear();
        chatClient.closeChannel();
    }

    public boolean isConnect() {
        return isConnection;
    }

    public String getDeviceID(){
        return deviceID;
    }
}
