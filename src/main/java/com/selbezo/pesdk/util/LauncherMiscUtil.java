package com.selbezo.pesdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.format.Formatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Small helpers of the launcher: files, sizes, joining names. The resource cipher (the launcher's
 * native library that encrypts paid maps, add-ons and plug-ins and binds them to the signed-in user)
 * is not part of this build: its methods encrypt and decrypt nothing and give back an empty result,
 * which the callers treat as a failure.
 */
public class LauncherMiscUtil {

    public static final String[] blankArray = new String[0];

    public static ApplicationInfo getApplicationInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
    }

    /** Copies the stream to the file (the caller closes the stream). */
    public static void saveFile(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            out.close();
        }
    }

    public static String join(String[] items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(items[i]);
        }
        return sb.toString();
    }

    /** Bytes of every file under the folder. */
    public static long getMapFolderSize(File folder) {
        long size = 0;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                size += f.isDirectory() ? getMapFolderSize(f) : f.length();
            }
        }
        return size;
    }

    /** A byte count given as decimal text, shown as a size such as "1.50 MB" ("" if not a number). */
    public static String getFileSizeWithByte(Context context, String bytes) {
        try {
            return Formatter.formatFileSize(context, Long.parseLong(bytes.trim()));
        } catch (Exception e) {
            return "";
        }
    }

    public static byte[] encryptFileData(byte[] data) {
        return new byte[0];
    }

    public static byte[] decryptFileData(byte[] data) {
        return new byte[0];
    }

    public static byte[] decryptFileDataUsekey(byte[] data, byte[] key) {
        return new byte[0];
    }

    public static byte[] encryptMapData(byte[] data, byte[] key) {
        return new byte[0];
    }

    public static byte[] decryptModule(byte[] data, int length) {
        return new byte[0];
    }
}
