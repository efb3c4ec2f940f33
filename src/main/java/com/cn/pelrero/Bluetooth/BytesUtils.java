package com.cn.pelrero.Bluetooth;

public class BytesUtils {

    /** The bytes as upper-case hex text, two digits each: {0xAA, 0x01} gives "AA01". */
    public static String BytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** Hex text, two digits a byte, to the bytes: "AA8F010ABB" gives five bytes. */
    public static byte[] hexStringToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
