package com.draterio.helper;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.draterio.tcp.FindDeviceIP;

/**
 * Looks for a board with FindDeviceIP's probe and answers the caller's handler with what
 * -123654 and a Bundle holding DEVIEC_MAC and DEVIEC_IP as obj.
 */
public class FindDeviceMacIp08K {
    private FindDeviceIP findIP = new FindDeviceIP();
    private Handler callerHandler;

    private Handler foundHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 123 && callerHandler != null) {
                Bundle found = new Bundle();
                found.putString("DEVIEC_MAC", msg.getData().getString("user"));
                found.putString("DEVIEC_IP", msg.getData().getString("ip"));
                callerHandler.sendMessage(callerHandler.obtainMessage(-123654, found));
            }
        }
    };

    public void startFindCommand(Context context, Handler handler) {
        callerHandler = handler;
        findIP.sendUdpCommand(context, foundHandler);
    }
}
