package com.norratia.android;

import android.content.Context;
import android.net.Uri;

/**
 * The settings the SDK runs with: the application context, the developer key and secret, the
 * share texts and targets, the voice overlay switches, and the host of the SDK's server.
 */
public final class NorratiaRuntime {
    /** Share targets in the order the share screen shows them (see PlatformFactory). */
    public static final int TARGET_YOUTUBE = 0;
    public static final int TARGET_FACEBOOK = 1;
    public static final int TARGET_TWITTER = 2;
    public static final int TARGET_NICONICO = 3;
    public static final int TARGET_LINE = 4;
    public static final int TARGET_KAKAOTALK = 5;
    public static final int TARGET_EMAIL = 6;

    private static Context context;
    private static String apiKey = "";
    private static String apiSecret = "";
    private static String appName = "";
    private static long buildId = 0L;
    /** The SDK's server; a setting, pointed at this machine unless set otherwise. */
    private static String serverHost = "http://127.0.0.1:8080";
    /** Where the sign-in requests of the share platforms go; null keeps the platforms' own hosts. */
    private static String oauthHost = "http://127.0.0.1:8080";
    private static int[] shareTargetIds = {TARGET_YOUTUBE, TARGET_FACEBOOK, TARGET_TWITTER, TARGET_EMAIL};
    private static boolean voiceOverlayAvailable = false;
    private static boolean voiceOverlayEnabled = false;
    private static String defaultTitle = "";
    private static String defaultDescription = null;
    private static String titlePrefix = "";

    public static void init(Context ctx) {
        if (ctx != null) {
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
    }

    public static Context getContext() {
        return context;
    }

    public static void setKeyAndSecret(String key, String secret, String name) {
        apiKey = key != null ? key : "";
        apiSecret = secret != null ? secret : "";
        appName = name != null ? name : "";
    }

    public static String getApiKey() {
        return apiKey;
    }

    public static String getApiSecret() {
        return apiSecret;
    }

    public static String getAppName() {
        return appName;
    }

    public static long getBuildId() {
        return buildId;
    }


    public static String getServerHost() {
        return serverHost;
    }

    public static void setServerHost(String host) {
        serverHost = host;
    }

    public static void setOAuthHost(String host) {
        oauthHost = host;
    }

    /**
     * Points a sign-in URL of a share platform at the OAuth host setting, keeping its path and
     * query; with no setting the URL is returned unchanged.
     */
    public static String resolveOAuthUrl(String url) {
        if (oauthHost == null || url == null) {
            return url;
        }
        Uri uri = Uri.parse(url);
        String rest = url.substring(url.indexOf(uri.getAuthority()) + uri.getAuthority().length());
        return oauthHost.replaceAll("/+$", "") + rest;
    }

    public static int[] getShareTargetIds() {
        return shareTargetIds;
    }

    /** The share targets the share screen offers, in order (the TARGET_* ids). */
    public static void setShareTargetIds(int... ids) {
        shareTargetIds = ids.clone();
    }


    public static boolean isVoiceOverlayAvailable() {
        return voiceOverlayAvailable;
    }

    public static boolean isVoiceOverlayEnabled() {
        return voiceOverlayAvailable && voiceOverlayEnabled;
    }

    public static void setVoiceOverlayEnabled(boolean enabled) {
        voiceOverlayEnabled = enabled;
    }

    /** The player's voice track is used when the overlay is switched on. */
    public static boolean isPlayerEnabled() {
        return isVoiceOverlayEnabled();
    }


    public static String getDefaultTitle() {
        return defaultTitle;
    }

    public static String getDefaultDescription() {
        return defaultDescription;
    }

    public static String getTitlePrefix() {
        return titlePrefix;
    }

    public static String getDefaultEmailTitle() {
        return defaultTitle;
    }

    public static String getDefaultEmailDescription() {
        return defaultDescription;
    }

    public static String getFacebookDescription() {
        return defaultDescription;
    }

    public static String getNicoNicoDescription() {
        return defaultDescription;
    }

    public static String getTwitterTitle() {
        return defaultTitle;
    }

    public static String getTwitterDescription() {
        return defaultDescription;
    }

    public static String getYouTubeDescription() {
        return defaultDescription;
    }

    public static String getKakaoTitle() {
        return defaultTitle;
    }
}
