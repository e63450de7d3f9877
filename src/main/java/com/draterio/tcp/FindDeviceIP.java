/*
 * Looks for devices on the local Wi-Fi subnet by UDP broadcast. Each sendUdpCommand call starts a
 * thread. The thread works out a broadcast address from the DHCP netmask, or else from the Wi-Fi
 * address with its last octet set to 255. It sends the text HLK to DEFAULT_PORT and waits for one
 * reply. A reply starting with BaseServiceData.DEVICE_UDP_TYPE_NAME is parsed for the sender's IP
 * and its colon-free MAC, which go to the caller's Handler as message 123.
 */
package com.draterio.tcp;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.draterio.service.BaseServiceData;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * UDP搜索同网段下的同名设备并获取其ip
 * 1.发送UDP内容[HLK]
 * 说明：
 *      设备MAC即为设备ID。
 */
public class FindDeviceIP {
    private final int DEFAULT_PORT = 988;
    /**
     * Created on first use and then kept, so every thread started by sendUdpCommand on this
     * instance sends and receives on the same socket.
     */
    private DatagramSocket udpSocket;
    private Context context;

    public void sendUdpCommand(Context context, final Handler handler) {
        this.context = context;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String ip = getBroadcastIp();
                if (ip.equals("255.255.255.255")) {
                    ip = getWifiBroadcastIp(context);
                }
                Log.e("FindDeviceIP", "UDP,IP:" + ip);
                if (ip == null) return;
                try {
                    if (udpSocket == null) {
                        udpSocket = new DatagramSocket();
                    }
                    InetAddress local = InetAddress.getByName(ip);
                    byte[] send = "HLK".getBytes("utf8");
                    DatagramPacket send_packet = new DatagramPacket(send, send.length, local, DEFAULT_PORT);
                    udpSocket.send(send_packet);
                    byte[] message = new byte[256];
                    DatagramPacket dp = new DatagramPacket(message, message.length);
                    // After 1000 ms with no reply, receive throws SocketTimeoutException, an
                    // IOException caught below, and the thread ends without a message; only one
                    // reply is read per call.
                    udpSocket.setSoTimeout(1000);
                    //堵塞等待接收回复信息
                    udpSocket.receive(dp);
                    //解析回复信息
                    String strMsg = new String(dp.getData(), dp.getOffset(), dp.getLength());
                    String hostIp = dp.getAddress().getHostAddress();
                    Log.e("FindDeviceIP", "UDP,result info:" + strMsg);
                    if (strMsg.startsWith(BaseServiceData.DEVICE_UDP_TYPE_NAME)) {
                        int tmp = strMsg.lastIndexOf("(");
                        String user = strMsg.substring(tmp + 1, strMsg.length() - 1);
                        int end = user.indexOf(",");
                        user.substring(0, end);
                        // Takes the 17 characters starting four past "MAC" and strips colons, e.g.
                        // "MAC:AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
                        String deviceid = strMsg.substring(strMsg.indexOf("MAC") + 4, (strMsg.indexOf("MAC") + 4 + 17)).replace(":", "");
                        Log.e("FindDeviceIP", deviceid + "+" + hostIp);
                        Message msg = new Message();
                        // ScanDeviceUDP's handler matches code 123 and reads the "ip" and "user"
                        // keys.
                        msg.what = 123;
                        Bundle data = new Bundle();
                        data.putString("ip", hostIp);
                        data.putString("user", deviceid);
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private String getBroadcastIp() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

        //获取子网掩码
        int netmask = dhcpInfo.netmask;
        int UDPIP = ~netmask | (netmask & dhcpInfo.ipAddress);

        return intToIp(UDPIP);
    }

    private String intToIp(int i) {
        // The lowest byte is printed first, so 0xFF01A8C0 becomes 192.168.1.255.
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."
                + (i >> 24 & 0xFF);
    }

    private String getWifiBroadcastIp(Context context) {
        String ip = getWifiIp(context);

        if (ip == null) return ip;

        String addr = "";
        if (ip != null) {
            String[] sec = ip.split("\\.");
            for (int i = 0; i < sec.length - 1; i++) {
                addr = addr + sec[i] + ".";
            }
            addr = addr + "255";
        }
        return addr;
    }

    private String getWifiIp(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = wm.getConnectionInfo();
        int ipAddress = wi.getIpAddress();
        if (ipAddress == 0) return null;
        return intToIp(ipAddress);
    }
}
