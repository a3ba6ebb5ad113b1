package com.selbezo.pesdk.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.selbezo.pesdk.archive.entity.Options;
import com.selbezo.pesdk.archive.util.OptionsUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * What is known of the installed game: its package, its version (as LauncherMcVersion mcv, set by
 * init) and the version checks the screens make (isV3 is 0.12, isV4 0.13, isV5 0.14, isV6 0.15,
 * isV16 0.16 with its 0.15.90 betas, isV17 0.17, isV100 1.0, isV110 1.1).
 */
public class McInstallInfoUtil {

    public static final String MC_PACKAGE = "com.mojang.minecraftpe";

    /** packages of the domestic (NetEase) builds of the game that are not named com.netease.* */
    public static List<String> wyPkgName = new ArrayList<String>();

    /** the installed game's version; 0.0.0.0 while none is installed */
    public static LauncherMcVersion mcv = new LauncherMcVersion();

    /** the game's options.txt, read by init */
    public static Options options;

    /** colour code the game's font is drawn with, set by the float window's font panel */
    public static String TYPE_CODE = "";

    private static String gamePackage = MC_PACKAGE;
    private static String soVersion = "";
    private static final Pattern VERSION_PATTERN = Pattern.compile("\\d+\\.\\d+\\.\\d+(\\.\\d+)?");

    /**
     * Finds the installed game, reads its version into mcv and its options; returns the version
     * name ("" when the game is not installed).
     */
    public static String init(Context context) {
        gamePackage = findGamePackage(context);
        String version = getMCVersion(context);
        mcv = LauncherMcVersion.fromVersionString(version);
        try {
            options = OptionsUtil.getInstance().getOptions();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /** The standard package when installed, else the first domestic build labelled as the game. */
    private static String findGamePackage(Context context) {
        if (isAppInstalled(context, MC_PACKAGE)) {
            return MC_PACKAGE;
        }
        try {
            PackageManager pm = context.getPackageManager();
            for (PackageInfo pi : pm.getInstalledPackages(0)) {
                if (pi.applicationInfo == null || (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    continue;
                }
                if (wyPkgName.contains(pi.packageName) || pi.packageName.startsWith("com.netease")) {
                    CharSequence label = pi.applicationInfo.loadLabel(pm);
                    if (label != null && label.toString().equals("我的世界")) {
                        return pi.packageName;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return MC_PACKAGE;
    }

    /** package name of the game in use */
    public static String getVersion(Context context) {
        return gamePackage;
    }

    public static String getMCVersion(Context context) {
        String name = getVersionName(context, gamePackage);
        return name == null ? "" : name;
    }

    public static int getMCVersionCode(Context context) {
        return getVersionCode(context, gamePackage);
    }

    public static LauncherMcVersion getLauncherMcVersion(Context context) {
        if (!isInstallMc(context)) {
            return null;
        }
        return LauncherMcVersion.fromVersionString(getMCVersion(context));
    }

    /**
     * Reads the version that the game's native library names (the first "a.b.c[.d]" text in
     * libminecraftpe.so); getVersionFromSo returns it afterwards.
     */
    public static String getMCVersionBySo(Context context) {
        soVersion = "";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(gamePackage, 0);
            File so = new File(ai.nativeLibraryDir, "libminecraftpe.so");
            if (so.exists()) {
                soVersion = findVersionText(new BufferedInputStream(new FileInputStream(so)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return soVersion;
    }

    public static String getVersionFromSo() {
        return soVersion;
    }

    /** scans the NUL separated texts of a binary for the first one that is a version number */
    static String findVersionText(InputStream in) throws java.io.IOException {
        try {
            StringBuilder sb = new StringBuilder();
            int b;
            while ((b = in.read()) != -1) {
                if (b >= 0x20 && b < 0x7f) {
                    if (sb.length() < 32) {
                        sb.append((char) b);
                    }
                } else {
                    if (b == 0 && sb.length() > 0 && VERSION_PATTERN.matcher(sb).matches()) {
                        return sb.toString();
                    }
                    sb.setLength(0);
                }
            }
            return "";
        } finally {
            in.close();
        }
    }

    public static String getVersionName(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    public static int getVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isInstallMc(Context context) {
        return isAppInstalled(context, gamePackage);
    }

    public static void killMc(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            am.killBackgroundProcesses(gamePackage);
        }
    }

    private static int compare(LauncherMcVersion a, LauncherMcVersion b) {
        int[] x = {orZero(a.getMajor()), orZero(a.getMinor()), orZero(a.getPatch()), orZero(a.getBeta())};
        int[] y = {orZero(b.getMajor()), orZero(b.getMinor()), orZero(b.getPatch()), orZero(b.getBeta())};
        for (int i = 0; i < 4; i++) {
            if (x[i] != y[i]) {
                return x[i] < y[i] ? -1 : 1;
            }
        }
        return 0;
    }

    private static int orZero(Integer i) {
        return i == null ? 0 : i;
    }

    private static boolean isMinor0(int minor) {
        return orZero(mcv.getMajor()) == 0 && orZero(mcv.getMinor()) == minor;
    }

    /** the installed version is v or newer */
    private static boolean isNewerThanX(LauncherMcVersion v) {
        return compare(mcv, v) >= 0;
    }

    /** the installed version is newer than v */
    public static boolean isNewerThanXNoEqual(LauncherMcVersion v) {
        return compare(mcv, v) > 0;
    }

    public static boolean isOlderThanX(LauncherMcVersion v) {
        return compare(mcv, v) < 0;
    }

    public static boolean isV1() {
        return isMinor0(10);
    }

    public static boolean isV3() {
        return isMinor0(12);
    }

    public static boolean isV4() {
        return isMinor0(13);
    }

    public static boolean isV5() {
        return isMinor0(14);
    }

    public static boolean isV6() {
        return isMinor0(15) && orZero(mcv.getPatch()) < 90;
    }

    public static boolean isV16() {
        return isMinor0(16) || (isMinor0(15) && orZero(mcv.getPatch()) >= 90);
    }

    public static boolean isV17() {
        return isMinor0(17);
    }

    public static boolean isV100() {
        return orZero(mcv.getMajor()) == 1 && orZero(mcv.getMinor()) == 0;
    }

    public static boolean isV110() {
        return orZero(mcv.getMajor()) == 1 && orZero(mcv.getMinor()) == 1;
    }

    public static boolean isNewerThan12() {
        return isNewerThanX(new LauncherMcVersion(0, 12, 0, 0));
    }

    public static boolean isNewerThan14() {
        return isNewerThanX(new LauncherMcVersion(0, 14, 0, 0));
    }

    public static boolean isNewerThan15() {
        return isNewerThanX(new LauncherMcVersion(0, 15, 0, 0));
    }

    public static boolean isNewerThan16() {
        return isNewerThanX(new LauncherMcVersion(0, 16, 0, 0));
    }

    public static boolean isOlderThan16() {
        return isOlderThanX(new LauncherMcVersion(0, 16, 0, 0));
    }

    public static boolean isNewerThan1104() {
        return isNewerThanX(new LauncherMcVersion(1, 1, 0, 4));
    }

    public static boolean isNewerThan_1_0_4_0() {
        return isNewerThanX(new LauncherMcVersion(1, 0, 4, 0));
    }

    public static boolean isV16OlderV1605() {
        return isV16() && isOlderThanX(new LauncherMcVersion(0, 16, 0, 5));
    }

    public static boolean isV16OlderV15907() {
        return isV16() && isOlderThanX(new LauncherMcVersion(0, 15, 90, 7));
    }
}
