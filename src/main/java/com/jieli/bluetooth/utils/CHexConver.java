package com.jieli.bluetooth.utils;

/**
 * 十六进制转换
 */
public class CHexConver {

    /** Hex dump of the first len bytes, e.g. "0A 1B". */
    public static String byte2HexStr(byte[] data, int len) {
        if (data == null) return "";
        StringBuilder sb = new StringBuilder();
        // A len past the array end is clipped; zero or negative len gives "".
        for (int i = 0; i < Math.min(len, data.length); i++) {
            if (i > 0) sb.append(' ');
            // Masking keeps a negative byte to two digits: -1 prints "FF".
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /** Big-endian 4 bytes. */
    public static int bytesToInt(byte[] four) {
        return ((four[0] & 0xFF) << 24) | ((four[1] & 0xFF) << 16) | ((four[2] & 0xFF) << 8) | (four[3] & 0xFF);
    }

    /** Big-endian unsigned 2 bytes: 0x03,0x9C -> 924. */
    public static int bytesToInt(byte hi, byte lo) {
        return ((hi & 0xFF) << 8) | (lo & 0xFF);
    }
}
