/*
 * Reads a file in 8 KB chunks or takes a string's UTF-8 bytes, digests them with a MessageDigest
 * made fresh for each call, and formats the result with hex. The object keeps no state between
 * calls.
 */
package com.selbezo.apiutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 digests as 32 lower-case hex digits. */
public class MD5 {

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this error marks a case that should not
            // arise.
            throw new AssertionError(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte gives exactly two digits, high nibble first. Masking with 0xf makes
            // negative bytes work: -1 gives "ff", and 10 gives "0a" with its leading zero.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /** The digest of the file's bytes, or "" when it can't be read. */
    public String getMD5(File file) {
        MessageDigest md = digest();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buf = new byte[8192];
            int n;
            // Only the n bytes just read are fed in, so a short last chunk adds no stale bytes
            // from the previous one.
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
            return hex(md.digest());
        } catch (IOException e) {
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** The digest of the text's UTF-8 bytes. */
    public String getMD5ofStr(String text) {
        try {
            return hex(digest().digest(text.getBytes("UTF-8")));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
