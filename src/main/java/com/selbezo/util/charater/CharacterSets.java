/*
 * Converts between bytes and strings with ISO-8859-1, where each byte from 0 to 255 maps to the
 * char with the same code, so bytes survive a round trip unchanged.
 */
package com.selbezo.util.charater;

import java.io.UnsupportedEncodingException;

public class CharacterSets {
    /**
     * 将一个byte数组转换为一个字符串，保持其char表示不变。
     *
     * @param b 字节数组
     * @return 转换为字符串
     */
    public static String toIsoString(byte[] b) {
        try {
            // A null array is not caught here and throws.
            return new String(b, "iso-8859-1");
        } catch (UnsupportedEncodingException shouldNeverHappen) {
            return "";
        }
    }

    /**
     * 获得字符串的ISO-8859-1格式的字节数组
     *
     * @param s 字符串
     * @return 字节数组
     */
    public static byte[] getBytes(String s) {
        try {
            return s.getBytes("iso-8859-1");
        } catch (UnsupportedEncodingException shouldNeverHappen) {
            return new byte[0];
        }
    }
}
