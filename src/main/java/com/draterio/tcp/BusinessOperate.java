/*
 * Sends a raw byte command to one device over its LAN link: a new thread looks up the client
 * stored under the device's MAC in SocketThreadManager's socketMap and passes the bytes to its
 * sendHexText.
 */
package com.draterio.tcp;

import android.content.Context;

import com.draterio.interFace.SendPipeListener;

/**
 * 数据发送类，用于为发送数据给相应的设备而服务的
 */
public class BusinessOperate {
    public void sendCommand(final Context context, final String deviceMac,
                             final byte[] sendBytes, final SendPipeListener sendPipeListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With no entry for the MAC the bytes are dropped, and sendPipeListener is not
                // called on either path.
                if(SocketThreadManager.sharedInstance(context).socketMap.get(deviceMac) != null){
                    SocketThreadManager.sharedInstance(context).socketMap.get(deviceMac).sendHexText(sendBytes);
                }
            }
        }).start();
    }
}
