package com.valnotix.hlk_sw16_mycolud;

import com.draterio.tcp.TCPClient;

public class Utils {

    /**
     * The byte's eight bits, highest first, e.g. 0x05 becomes "00000101". A timer's week byte
     * has Monday in the lowest bit and Sunday in bit 6.
     */
    public static String byte2bits(byte b) {
        StringBuilder bits = new StringBuilder();
        for (int i = 7; i >= 0; i--) {
            bits.append((b >> i) & 1);
        }
        return bits.toString();
    }

    /**
     * The reverse of byte2bits.
     */
    public static byte bit2byte(String bits) {
        return (byte) Integer.parseInt(bits, 2);
    }

    public static String bytesToHex(byte[] bytes) {
        return TCPClient.bytesToHexString(bytes);
    }
}
