/*
 * Process-wide app identity kept in static fields, with one getter and setter each. Every value is
 * null until set, networkType included since it is an Integer, and a later set replaces the
 * earlier one.
 */
package com.yy.yycloud.bs2.conf;

/** The app's identity sent with the SDK's stats. */
public class ConfigAppInfo {
    private static String appId;
    private static String appVersion;
    private static String deviceId;
    private static Integer networkType;

    public static String getAppId() { return appId; }
    public static void setAppId(String id) { appId = id; }
    public static String getAppVersion() { return appVersion; }
    public static void setAppVersion(String version) { appVersion = version; }
    public static String getDeviceId() { return deviceId; }
    public static void setDeviceId(String id) { deviceId = id; }
    public static Integer getNetworkType() { return networkType; }
    public static void setNetworkType(Integer type) { networkType = type; }
}
