/*
 * Holds a broadcast action name and two hex conversion helpers that pass straight through to the
 * TCPClient and NetworkUtilsUDP library methods.
 */
package com.valnotix.hlk_sw16_mycolud;

import com.draterio.helper.NetworkUtilsUDP;
import com.draterio.tcp.TCPClient;

public class BaseVolume {
    /**
     * Broadcast when the stored boards change.
     */
    public static final String UPDATE_DEVICE = "UPDATE_DEVICE";

    public static String bytesToHexString(byte[] src) {
        return TCPClient.bytesToHexString(src);
    }

    public static byte[] hexStringToBytes(String hex) {
        return NetworkUtilsUDP.hexStringToBytes(hex);
    }
}
