package com.valnotix.hlk_sw16_mycolud;

import android.content.Context;
import android.net.wifi.WifiManager;

public class NetworkUtils {

    /**
     * The name of the Wi-Fi the phone is on, without the quotes Android puts around it.
     */
    public static String getWIFISSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getSSID().replace("\"", "");
    }
}
