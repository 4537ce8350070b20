package com.lannovio.ble.sdk.utils;

import android.os.Build;

import java.nio.charset.Charset;
import java.util.List;

/**
 * Conversions between bytes, hex and text. Text is encoded as GBK, the charset of the cards.
 */
public class Utils {

    private static final Charset GBK = Charset.forName("GBK");
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex of len bytes of data from offset.
     */
    public static String binToHex(byte[] data, int offset, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = offset; i < offset + len; i++) {
            sb.append(HEX[(data[i] >> 4) & 0x0f]).append(HEX[data[i] & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * Bytes of a hex string; null for null, an odd length or a character that is not hex.
     */
    public static byte[] hexToBin(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            out[i] = (byte) (high << 4 | low);
        }
        return out;
    }

    public static String hexToStr(String hex) {
        byte[] data = hexToBin(hex);
        return data == null ? null : new String(data, GBK);
    }

    public static String strToHex(String text) {
        byte[] data = strToBin(text);
        return binToHex(data, 0, data.length);
    }

    public static byte[] strToBin(String text) {
        return text.getBytes(GBK);
    }

    public static String byteToString(byte[] data, int offset, int len) {
        return new String(data, offset, len, GBK);
    }

    /**
     * Little-endian: the first byte is the lowest.
     */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * Big-endian, n bytes.
     */
    public static byte[] bigIntToBytes(int value, int n) {
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            out[n - 1 - i] = (byte) (value >> (8 * i));
        }
        return out;
    }

    /**
     * Big-endian value of the first 4 bytes (or of all, when there are fewer).
     */
    public static int bigBytesToInt(byte[] data) {
        int value = 0;
        for (int i = 0; i < Math.min(4, data.length); i++) {
            value = value << 8 | (data[i] & 0xff);
        }
        return value;
    }

    public static String intToHex(int value) {
        return Integer.toHexString(value).toUpperCase();
    }

    public static byte[] interceptArray(byte[] src, int start, int len) {
        byte[] out = new byte[len];
        System.arraycopy(src, start, out, 0, len);
        return out;
    }

    public static byte[] listToArray(List<Byte> list, int start, int len) {
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            out[i] = list.get(start + i);
        }
        return out;
    }

    public static void delayms(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Share of done in total, as a whole percent from 0 to 100.
     */
    public static int calcPercent(long done, long total) {
        if (total <= 0) {
            return 100;
        }
        return (int) Math.max(0, Math.min(100, done * 100 / total));
    }

    public static String getSystemInfo() {
        return "model：" + Build.MODEL + "，android：" + Build.VERSION.RELEASE;
    }
}
