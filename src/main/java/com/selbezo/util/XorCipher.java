/*
 * Obscures text with a repeating-key XOR layered under VideoDefinitionPrefs.encode and decode.
 * encrypt XORs the UTF-8 bytes and then encodes them. decrypt decodes and applies the same XOR,
 * which undoes it because each byte meets the same key byte again. Any exception, such as from
 * null input or an empty key with non-empty text, makes either method return null.
 */
package com.selbezo.util;

import com.selbezo.util.codec.VideoDefinitionPrefs;

import java.io.UnsupportedEncodingException;

public class XorCipher {
    public static String decrypt(String text, String key) {
        try {
            byte[] src = VideoDefinitionPrefs.decode(text.getBytes());
            byte[] xor = new byte[src.length];
            byte[] keys = key.getBytes();

            // The text is walked from its last byte backwards while the key cycles from its first
            // byte. Example: 5 text bytes with a 3-byte key pair indexes 4, 3, 2, 1, 0 with key
            // bytes 0, 1, 2, 0, 1.
            for (int j = 0, i = xor.length - 1; i >= 0; --i) {
                xor[i] = (byte) (src[i] ^ keys[j]);
                ++j;
                if (j == keys.length) {
                    j = 0;
                }
            }
            return new String(xor, "utf-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    public static String encrypt(String text, String key) {
        try {
            byte[] src = text.getBytes("utf-8");
            byte[] xor = new byte[src.length];
            byte[] keys = key.getBytes();

            for (int j = 0, i = xor.length - 1; i >= 0; --i) {
                xor[i] = (byte) (src[i] ^ keys[j]);
                ++j;
                if (j == keys.length) {
                    j = 0;
                }
            }
            byte[] desc = VideoDefinitionPrefs.encode(xor);
            return new String(desc);
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
