/*
 * Holds shared keys and settings for the app: intent extra names, web and game-hall hosts, login
 * and session values, social-platform app ids, and the package names of related apps and sharing
 * platforms. The non-final fields are public mutable globals, so the values given here are only
 * their starting values.
 */
package com.melvator.boxgamenative.util;

public class Constants {
    public static final String INTENT_URL = "url";
    public static final String INTENT_PARAM_SHAREENTITY_KEY = "intent_param_shareentity_key";
    public static final String INTENT_PARAM_BOX_PACKAGE_KEY = "intent_param_box_package_key";
    public static final String INTENT_PARAM_PACKAGE_NAME_KEY = "intent_param_package_name_key";
    public static final String INTENT_PARAM_TOKEN_KEY = "intent_param_token_key";
    public static final String INTENT_PARAM_SESSION_KEY = "intent_param_session_key";
    public static final String WEB_HOST = "http://mc.gamecenter.example/s/hzGameCenter/";
    public static final String H5_URL = "h5Url";
    public static final String GAME_HALL = "game_hall";
    /** The game hall service asked for the box's page: settings, pointed at this machine. */
    public static String GAME_HALL_HOST = "127.0.0.1";
    public static String GAME_HALL_TEST_HOST = "127.0.0.1";
    /**
     * WEB_URL, LOGIN_TOKEN and UID start empty, so code reading them must handle the empty string
     * until they are assigned.
     */
    public static String WEB_URL = "";
    public static String LOGIN_TOKEN = "";
    public static String UID = "";
    /**
     * These sharing-platform keys are plain mutable strings, not final constants.
     */
    public static String QQ_APP_ID = "YOUR_QQ_APP_ID";//QQappID
    public static String WX_APP_ID = "YOUR_WX_APP_ID";//微信appid
    public static String WB_APP_KEY  = "YOUR_WB_APP_KEY";
    /** 在线在线包名 */
    public static final String ONLINE_BOX_PACKAGE_NAME = "com.duowan.selbezo.mconline";
    /** 星游戏的包名 */
    public static String XGAME_PKGNAME = "com.duowan.xgame.sqhzx";
    /** 米天盒包名 */
    public static final String MC_BOX_PACKAGE_NAME = "yunduo.net.com";
    /** 微信平台名*/
    public static final String WEIXIN_PKGNAME = "com.tencent.mm";
    /** QQ平台名*/
    public static final String QQ_PKGNAME = "com.tencent.mobileqq";
    /** 微博平台名*/
    public static final String WEIBO_PKGNAME = "com.sina.weibo";

    /**
     * Starts empty; like the other non-final fields, it can be reassigned at run time.
     */
    public static String BOX_APP_ID = "";
}
