package com.draterio.tcp;

import android.content.Context;
import android.os.Handler;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The LAN links to the boards, one TCPClient a board MAC.
 */
public class SocketThreadManager {
    private static SocketThreadManager socketThreadManager;
    private Context context;

    /**
     * Keys match ignoring case: the board's answer to the probe and the ID the app stores differ
     * in case.
     */
    public Map<String, TCPClient> socketMap =
            Collections.synchronizedMap(new TreeMap<String, TCPClient>(String.CASE_INSENSITIVE_ORDER));

    private SocketThreadManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SocketThreadManager sharedInstance(Context context) {
        if (socketThreadManager == null) {
            socketThreadManager = new SocketThreadManager(context);
        }
        return socketThreadManager;
    }

    public TCPClient getTCPClient(String mac) {
        return socketMap.get(mac);
    }

    /**
     * Opens the link in the background; the handler hears ScanDeviceUDP.LAN_CONNECT_SUCCESS.
     */
    public void createSocket(String mac, String host, int port, Handler handler) {
        socketMap.put(mac, new TCPClient(mac, host, port, context, handler));
    }

    /**
     * Forgets a link that is already closed.
     */
    public void deleteTCPBuffer(String mac) {
        socketMap.remove(mac);
    }

    public void deleteTCPClient(String mac) {
        TCPClient client = socketMap.remove(mac);
        if (client != null) {
            client.closeTCPSocket();
        }
    }
}
