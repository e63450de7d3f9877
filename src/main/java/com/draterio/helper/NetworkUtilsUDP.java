package com.draterio.helper;

import com.draterio.service.GlinkTcpService;
import com.draterio.tcp.TCPClient;

import java.util.Arrays;

/**
 * Hex helpers for the frames the service builds and reads.
 */
public class NetworkUtilsUDP {

    /**
     * Joins the hex parts and turns them into bytes, two digits a byte.
     */
    public static byte[] hexStringToBytes(String... parts) {
        StringBuilder hex = new StringBuilder();
        for (String part : parts) {
            hex.append(part);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * The hex of the string's characters, e.g. "ab" becomes "6162".
     */
    public static String toHexString(String s) {
        return GlinkTcpService.strTo16(s);
    }

    /**
     * The checksum byte of a frame: the sum of its bytes, as two hex digits.
     */
    public static String getCheck(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b;
        }
        return String.format("%02x", sum & 0xFF);
    }

    public static String bytesToHexString(byte[] src) {
        return TCPClient.bytesToHexString(src);
    }

    public static String getHexBinString(byte[] src) {
        return TCPClient.bytesToHexString(src);
    }

    public static byte[] subBytes(byte[] src, int begin, int count) {
        return Arrays.copyOfRange(src, begin, begin + count);
    }
}
