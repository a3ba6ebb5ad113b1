/*
 * Helpers for the game box: version and network checks, a persistent device id, file hashing, and
 * the install status of games downloaded to BoxGame/Download on external storage. The download
 * folder decides both where the id file lives, in its parent BoxGame, and which files count as
 * downloaded games.
 */
package com.melvator.boxgamenative.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class Util {
    /** Where the box keeps the games it downloads. */
    static File downloadDir() {
        return new File(Environment.getExternalStorageDirectory(), "BoxGame/Download");
    }

    public static String getVersionName(Context context) {
        try {
            // Returns an empty string if the package lookup fails.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean checkEnable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network counts; no ConnectivityManager or no active network means
        // offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The device's id, kept in a file beside the box's downloads so it outlives the app. */
    public static synchronized String getUUIDFromFile() {
        // The lock keeps two threads from creating two different ids; the file sits at
        // BoxGame/.uuid next to the Download folder.
        File file = new File(downloadDir().getParentFile(), ".uuid");
        try {
            if (file.exists()) {
                // Reads the whole file in one call; a short read falls through, and a new id
                // overwrites the file.
                byte[] b = new byte[(int) file.length()];
                try (FileInputStream in = new FileInputStream(file)) {
                    if (in.read(b) == b.length) {
                        return new String(b, "UTF-8");
                    }
                }
            }
            // A new random 36-character UUID is written and returned; on any IOException the
            // method returns an empty string.
            String uuid = UUID.randomUUID().toString();
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(uuid.getBytes("UTF-8"));
            }
            return uuid;
        } catch (IOException e) {
            return "";
        }
    }

    public static String getUUID() {
        return getUUIDFromFile();
    }

    /**
     * Streams the file in 8 KB chunks; each digest byte becomes two lowercase hex digits, for 32
     * characters in all, so byte 0x0a gives "0a".
     */
    public static String getFileMD5(File file) throws NoSuchAlgorithmException, IOException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                md5.update(buf, 0, n);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md5.digest()) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static PackageInfo getUninatllApkInfo(Context context, String apkPath) {
        // Reads package data from an APK file that need not be installed; returns null if the file
        // can't be parsed as a package.
        return context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
    }

    public static void installApk(Context context, String apkPath) {
        if (apkPath == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the system installer for the file; a null path does nothing.
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            // A package the lookup can't find counts as not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getAppNameByPackage(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            // The label is a CharSequence; valueOf turns it into a String, and an absent package
            // gives an empty string.
            return String.valueOf(pm.getApplicationLabel(info));
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Each game's status: 0 not installed, 1 installed, 2 downloaded and waiting to be installed. */
    public static JSONArray isXGameInstalled(Context context, String[] packageNames) {
        JSONArray array = new JSONArray();
        for (String pkg : packageNames) {
            // An installed game wins over a downloaded file: a package that is installed and also
            // has pkg.apk in the folder gets 1. For example, an uninstalled a.b with a.b.apk
            // present gives {"packageName":"a.b","apkStatus":2}.
            int status = isInstalled(context, pkg) ? 1 : new File(downloadDir(), pkg + ".apk").exists() ? 2 : 0;
            try {
                array.put(new JSONObject().put("packageName", pkg).put("apkStatus", status));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /** The games downloaded to dir (files named package + suffix) that are not installed. */
    public static JSONArray getNotInstalledGames(Context context, String dir, String suffix) {
        JSONArray array = new JSONArray();
        // A missing or unreadable dir gives null here and an empty array as the result.
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                if (name.endsWith(suffix)) {
                    // Removes the suffix to get the package name; for example, suffix ".apk" turns
                    // com.x.game.apk into com.x.game.
                    String pkg = name.substring(0, name.length() - suffix.length());
                    if (!isInstalled(context, pkg)) {
                        array.put(pkg);
                    }
                }
            }
        }
        return array;
    }
}
