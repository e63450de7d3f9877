package com.valnotix.hlk_sw16_mycolud;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Holds the phone's Wi-Fi manager for the screens that ask it.
 */
public class WifiAdmin {
    private WifiManager mWifiManager;

    public WifiAdmin(Context context) {
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }
}
