/*
 * Gathers device, SIM, network and package facts from the Android platform, and turns account
 * input into the forms the sign-in requests use. The helpers that take a Context give back an
 * empty string, false or 0 when the Context is null or the platform supplies nothing, rather than
 * throwing. The three SIM helpers all read the same operator string through operator.
 */
package com.yy.udbauth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.security.MessageDigest;

/** The device facts the sign-in SDK sends, and its small helpers. */
public class AUtils {
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as unavailable.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getDeviceId(Context context) {
        if (context == null) {
            return "";
        }
        // This is the per-device ANDROID_ID setting, and it becomes "" when the platform returns
        // null.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** The IMEI is not readable by apps on current Android; empty. */
    public static String getIMEI(Context context) {
        return "";
    }

    /** The MAC address is not readable by apps on current Android; empty. */
    public static String getMacAddress(Context context) {
        return "";
    }

    private static String operator(Context context) {
        TelephonyManager tm = context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String op = tm == null ? null : tm.getSimOperator();
        // The SIM operator is the MCC followed by the MNC as digits, for example "46001". It is ""
        // when there is no TelephonyManager or no SIM value.
        return op == null ? "" : op;
    }

    public static String getMCC(Context context) {
        String op = operator(context);
        // Gives the first three digits, for example "460" from "46001". A shorter string gives "".
        return op.length() >= 3 ? op.substring(0, 3) : "";
    }

    public static String getMNC(Context context) {
        String op = operator(context);
        // Gives everything after the first three digits, for example "01" from "46001". Exactly
        // three digits gives "".
        return op.length() > 3 ? op.substring(3) : "";
    }

    /** 1 China Mobile, 2 China Unicom, 3 China Telecom, 0 other or none. */
    public static int getCarrierType(Context context) {
        String op = operator(context);
        // These are prefix checks, so an operator string longer than five digits still matches by
        // its first five.
        if (op.startsWith("46000") || op.startsWith("46002") || op.startsWith("46007")) {
            return 1;
        }
        if (op.startsWith("46001") || op.startsWith("46006")) {
            return 2;
        }
        if (op.startsWith("46003") || op.startsWith("46005") || op.startsWith("46011")) {
            return 3;
        }
        return 0;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOSVersionName() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceInfo(Context context) {
        // The context is not used. The result looks like "manufacturer/model/release/sdkInt".
        return Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT;
    }

    public static String getPackageAndVersion(Context context) {
        if (context == null) {
            return "";
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Gives "packageName_versionName". If the package lookup fails, it falls back to the
            // package name alone.
            return context.getPackageName() + "_" + info.versionName;
        } catch (Exception e) {
            return context.getPackageName();
        }
    }

    /** The native libraries the app ships, by name. */
    public static String getLibList(Context context) {
        StringBuilder sb = new StringBuilder();
        // Gives a comma-separated list of the file names in the app's native library folder, in
        // listFiles order. It is "" when there is no Context, no folder or no files.
        File[] libs = context == null || context.getApplicationInfo().nativeLibraryDir == null ? null
                : new File(context.getApplicationInfo().nativeLibraryDir).listFiles();
        if (libs != null) {
            for (File lib : libs) {
                sb.append(sb.length() == 0 ? "" : ",").append(lib.getName());
            }
        }
        return sb.toString();
    }

    public static String getPasswdSha1(String password) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            StringBuilder sb = new StringBuilder();
            for (byte b : sha1.digest(password.getBytes("UTF-8"))) {
                // Gives two lowercase hex digits per digest byte, so 40 characters for SHA-1. A
                // null password or a missing algorithm is caught and gives "".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** 1 a phone number, 2 an email address, 3 a user name. */
    public static int getType(String user) {
        if (user == null) {
            return 3;
        }
        // matches needs the whole string to fit: an optional "+" then at least 11 digits. So
        // "13800000000" gives 1, and a 10-digit number falls through to 3.
        if (user.matches("\\+?\\d{11,}")) {
            return 1;
        }
        // Any string with an "@" that is not a phone number counts as an email address. No further
        // format check is made.
        if (user.contains("@")) {
            return 2;
        }
        return 3;
    }
}
