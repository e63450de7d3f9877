/*
 * Sends a board the name and password of the Wi-Fi network it should join, as AT commands over
 * UDP, from a background thread. The board's address is taken from the phone's DHCP gateway. Each
 * command waits up to a second for a reply, which is only logged. The handler gets what 666 only
 * if all commands went out and stopSend was not called in between. Construct it, call setHandler,
 * then startConfiguration; stopSend may be called from any thread.
 */
package com.draterio.helper;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Puts a board on the user's Wi-Fi. The phone is on the board's own hotspot, so the board is the
 * Wi-Fi gateway: it gets the AT commands over UDP port 988, one by one, and the handler gets
 * what 666 once all are sent.
 */
public class AKeyConfiguration08K {
    private static final int DEFAULT_PORT = 988;
    private String ssid;
    private String pwd;
    private WifiManager wifiManager;
    private Context context;
    private Handler handler;
    /**
     * Written by stopSend on the caller's thread and read by the worker, so it is volatile; the
     * worker checks it before each command and again before the done message.
     */
    private volatile boolean isSend = false;

    public AKeyConfiguration08K(String ssid, String pwd, WifiManager wifiManager, Context context) {
        this.ssid = ssid;
        this.pwd = pwd;
        this.wifiManager = wifiManager;
        this.context = context;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void startConfiguration() {
        isSend = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sent in this order, so the board has both name and key before it restarts; the
                // reply waits add at most about three seconds.
                String[] commands = {"AT+WSSID=" + ssid, "AT+WKEY=" + pwd, "AT+RESTART"};
                int gateway = wifiManager.getDhcpInfo().gateway;
                // The gateway int holds the first octet in its low byte, so 0x0101A8C0 becomes
                // 192.168.1.1.
                String board = (gateway & 0xFF) + "." + ((gateway >> 8) & 0xFF) + "."
                        + ((gateway >> 16) & 0xFF) + "." + ((gateway >> 24) & 0xFF);
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket();
                    // Without this timeout, receive would block for good on a board that never
                    // replies.
                    socket.setSoTimeout(1000);
                    for (String command : commands) {
                        if (!isSend) {
                            return;
                        }
                        // Each command ends with CR LF.
                        byte[] send = (command + "\r\n").getBytes("utf8");
                        socket.send(new DatagramPacket(send, send.length, InetAddress.getByName(board), DEFAULT_PORT));
                        // receive cuts a reply longer than 64 bytes to this length.
                        byte[] answer = new byte[64];
                        DatagramPacket dp = new DatagramPacket(answer, answer.length);
                        try {
                            // Waits for the board's answer before the next command.
                            socket.receive(dp);
                            Log.e("AKeyConfiguration08K", command + ": " + new String(answer, 0, dp.getLength()).trim());
                        } catch (SocketTimeoutException e) {
                            // A missing reply is not an error: the loop goes on to the next
                            // command.
                            Log.e("AKeyConfiguration08K", command + ": no answer");
                        }
                    }
                    // Skipped when stopSend was called during the last wait, so a cancelled run
                    // never reports success.
                    if (isSend) {
                        handler.sendEmptyMessage(666);
                    }
                } catch (IOException e) {
                    // An IOException ends the run with no message to the handler; the finally
                    // block still closes the socket.
                    e.printStackTrace();
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        }).start();
    }

    public void stopSend() {
        isSend = false;
    }
}
