package com.mcxiaoke.packer.helper;

import android.content.Context;

import java.io.RandomAccessFile;

/**
 * Stand-in for the packer-ng helper (not served by Maven Central): the market channel that a
 * packaging step writes into the APK as its zip comment. a(context) reads that comment (trimmed)
 * from the installed APK; null when the APK has none or can't be read.
 */
public final class PackerNg {

    private PackerNg() {}

    public static String a(Context context) {
        try {
            String apk = context.getApplicationInfo().sourceDir;
            if (apk == null) {
                return null;
            }
            RandomAccessFile f = new RandomAccessFile(apk, "r");
            try {
                long length = f.length();
                // The end-of-central-directory record is 22 bytes plus a comment of up to 64 KB.
                for (long pos = length - 22; pos >= 0 && pos >= length - 22 - 65535; pos--) {
                    f.seek(pos);
                    if (f.read() == 0x50 && f.read() == 0x4b && f.read() == 0x05 && f.read() == 0x06) {
                        f.seek(pos + 20);
                        int commentLength = f.read() | (f.read() << 8);
                        if (commentLength <= 0 || pos + 22 + commentLength > length) {
                            return null;
                        }
                        byte[] comment = new byte[commentLength];
                        f.readFully(comment);
                        String market = new String(comment, "UTF-8").trim();
                        return market.length() == 0 ? null : market;
                    }
                }
                return null;
            } finally {
                f.close();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
