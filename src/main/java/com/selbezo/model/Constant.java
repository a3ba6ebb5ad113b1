/*
 * Holds app-wide values: base and share URL templates, relative storage paths, file suffixes,
 * numeric codes for resource, subject, login and operator types, and package names. Most members
 * are final constants, but several, such as the base URLs, UID, the white lists, domainConfigList
 * and ip_option, are plain static fields that other code can overwrite at runtime. apkSaveDir
 * names the folder under external storage where ApkDownloadTask saves update APKs.
 */
package com.selbezo.model;

import com.selbezo.model.entity.DomainItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Constant {
	/**
	 * Not final, so these base addresses can be replaced at runtime; values built from them during
	 * class initialization keep the first value.
	 */
	public static String ImgUrl = "http://img.boxgames.example";
	public static String PkgUrl = "http://pkg.boxgames.example";
	public static String SharePrexUrl = "http://portal.boxgames.example/box";
	public static String TestSharePrexUrl = "http://portal-test.boxgames.example/box";
	public static final String Instruction = "http://portal.boxgames.example/box/article/71947.html";

    /**
     * Same value as mcPackageName, but this copy is not final and can be reassigned, while
     * mcPackageName cannot.
     */
    public static String MC_PACKAGE_NAME = "com.mojang.minecraftpe";

  public static final String mcPackageName = "com.mojang.minecraftpe";
	/**
	 * ApkDownloadTask appends this to the external storage root, giving root + "/download".
	 */
	public static final String apkSaveDir = "download";
	/**
	 * Paths in this block are relative, with no leading slash, so each needs a base directory
	 * before use.
	 */
	public static final String MC_GAME_PATH = "games/com.mojang/minecraftpe";
    public static final String MC_MAP_PATH ="games/com.mojang/minecraftWorlds";
    public static final String CUSTOM_SKIN_FILE_PATH = "games/com.mojang/minecraftpe/custom.png";
	public static final String SCREEN_SHOT_PATH = "mctools/screenshot";
    public static final String SCREENSHORT_LOACTION_PICTURE_PATH = "mctools/picture";
	public static final String SCRIPTS_DOWNLOAD_PATH = "mctools/scripts";
	public static final String MC_VERSION_0_11 = "0.11";

	public static final String SKIN_DOWNLOAD_PATH = "mctools/skin";
	public static final String SKIN_DOWNLOAD_TEMP_PATH = "mctools/skin_temp";
	public static final String SKIN_CACHE_DATA = "skin_data_news.txt";
	public static final String SHARE_SKIN_NAME = "zixun_screenshot.png";

	public static final String MAP_CACHE_DATA = "map_data_news.txt";
	public static final String MAP_CLASSFY_CACHE_DATA = "introduce_new.txt";

	/**
	 * Two resource pack lists in different formats, a plain text file and a JSON file.
	 */
	public static final String TEXTURE_RESOURCE_PACKS = "games/com.mojang/minecraftpe/resource_packs.txt";
	public static final String TEXTURE_RESOURCE_PACKS_016 = "games/com.mojang/minecraftpe/global_resource_packs.json";
    public static final String TEXTURE_DOWNLOAD_PATH = "mctools/texture";
	public static final String TEXTURE_CACHE_DATA = "texture_data_news.txt";
    /**
     * Unlike the other paths, this one ends with a slash, so a file name can be appended directly.
     */
    public static final String TEXTURE_LOAD_PATH = "games/com.mojang/resource_packs/";

    public static final String HEADLINE_TABS_PATH = "headline_tabs";

	//cache file
	public static final String CACHE_FILE_TEXTURE_INTRODUCE = "texture_introduce.txt";

	public static final String MONEY_LABEL_CONFIG = "moneyLabel.txt";
	public static final String DOMAIN_CONFIG = "domainConfig.txt";
	public static final String CONFIG_MODULE = "ConfigModule.txt";
	public static final String HELP_CONFIG = "helpConfig.txt";

	/**
	 * The local skin and local texture descriptions use the same text, so the text alone cannot
	 * tell the two types apart.
	 */
	public final static String RESOURCE_TYPE_LOCAL_SKIN_DESC="本地资源";
	/**
	 * Each local type equals its online counterpart plus 100: skin 2 gives 102, texture 4 gives
	 * 104, plugin 6 gives 106.
	 */
	public final static int    RESOURCE_TYPE_LOCAL_SKIN=102;		//本地皮肤

	public final static String RESOURCE_TYPE_LOCAL_TEXTURE_DESC="本地资源";
	public final static int    RESOURCE_TYPE_LOCAL_TEXTURE=104;		//本地材质

	// 服务器
	public final static int RESOURCE_TYPE_SERVER = 7;

	// 插件
	public final static int RESOURCE_TYPE_PLUGIN = 6;
	public final static int RESOURCE_TYPE_LOCAL_PLUGIN = 106;		//本地插件

	// 地图
	public final static int RESOURCE_TYPE_MAP = 1;
	// 皮肤
	public final static int RESOURCE_TYPE_SKIN = 2;
	// 材质
	public final static int RESOURCE_TYPE_TEXTURE = 4;
	// 音效
	public final static int RESOURCE_TYPE_SOUND = 9;
	/**
	 * Shares the value 77 with PROGRESS_DOWNLOAD_ADDON; they are separate constants, so changing
	 * one leaves the other.
	 */
	public final static int RESOURCE_TYPE_ADDON = 77;

	public final static String RESOURCE_VERSION_COMMON = "通用";

	public final static int RESOURCE_VERSION_COUNT_MAX = 5;

	/**
	 * Neither final nor immutable: other code can replace the map or change its entries, and it
	 * starts empty.
	 */
	public static Map<Integer, Integer> versionCountMap = new HashMap<Integer, Integer>();

	// 运营商
	public final static int OPERATOR_TELECOM = 1;// 电信
	public final static int OPERATOR_MOBILE = 2;// 移动
	public final static int OPERATOR_UNICOM = 3;// 联通
	// 资源id
	public final static int RESOURCE_ID = 100;
	// 资源审核id
    public final static int RESOURCE_REVIEW_ID = 700;
	public final static String DESCRIPTOR = "com.umeng.share";
	/**
	 * Not final; holds 0 until assigned.
	 */
	public static long UID;

	public static final int PROGRESS_DOWNLOAD_ADDON = 77;
	// 广告位置
	public static final int AD_POS_IN_LIST = 2;

	public static final int AD_POS_IN_LIST_COMMUNITY = 4;
	public static final int AD_POS_IN_LIST_HEADLINE_BANNER = 6;
	public static final String LOGIN_WX_ACTION = "login_wx_action";
	/**
	 * Login type codes are consecutive, 11 to 14.
	 */
	public static final int LOGIN_TYPE_UDB = 11;//联合登录
	public static final int LOGIN_TYPE_WX = 12;//微信登录
	public static final int LOGIN_TYPE_QQ = 13;//qq登录
	public static final int LOGIN_TYPE_WB = 14;//weibo登录

    /**
     *  项目相关类型
     */
    //项目文章
    public static final int TYPE_SUBJECTTYPE_PROJECT_ARTICAL=210;
    //项目资源
    public static final int TYPE_SUBJECTTYPE_PROJECT_RES=110;
    /**
     * Subject 常量
     */
    //资讯
    public static final int TYPE_SUBJECTTYPE_ARTICAL=1;
    //资源
    public static final int TYPE_SUBJECTTYPE_RES=2;
    //用户
    public static final int TYPE_SUBJECTTYPE_USER=3;

	/**社区相关的ID**/
    public static final int COMMUNITY_ID=602;

	//攻略ID
	public static final int HEADLINE_STRATEGY_ID=70;

	//视频ID
    public static final int HEADLINE_VIDEO_ID=67;

    //资讯ID
    public  static final int HEADLINE_ARTICLE_ID=64;

	//视频的
	public static final long RECOMMEND_VIDEO_HEADLINE_TYPE_ID=  0L;
	public static final long GLOBAL_VIDEO_HEADLINE_TYPE_ID= -1L;


	public static final int HEADLINE_ID=2;
	// 微信包名
	public static final String WEIXIN_PKGNAME = "com.tencent.mm";
	// qq包名
	public static final String QQ_PKGNAME = "com.tencent.mobileqq";
	// weibo包名
	public static final String WEIBO_PKGNAME = "com.sina.weibo";

    public static final String ADDON_DOWNLOAD_PATH = "mctools/addon";
    /**
     * Three host:port strings that share the same port.
     */
    public static final String SPECIFIED_IP="203.0.113.1:8021";
    public static final String SPECIFIED_IP2="203.0.113.2:8021";
    public static final String SPECIFIED_IP3="203.0.113.3:8021";

	public static final String MAP_DOWNLOAD_PATH = "mctools/map";
	public static final String SOUND_DOWNLOAD_PATH = "mctools/sound";
	
	public static final String DOWNLOAD_INFOS_PATH = "download_infos";
	public static final String HEADLINE="/article/";
	/**
	 * These templates carry an {id} placeholder and no host, so a base URL must be prefixed,
	 * unlike the share templates below that already start with SharePrexUrl.
	 */
	public static final String PERSONAL_WORKS_SHARE_URL = "/perw/share/{id}.html";

    public static final String RESOURCE_SHARE_URL = "/resources/share/{id}.html";
    /**
     * Built once at class initialization from the first value of SharePrexUrl; reassigning
     * SharePrexUrl later does not change these three templates.
     */
    public static final String CONTRIBUTE_REVIEW_SHARE_URL = Constant.SharePrexUrl + "/resources/assist/share/{id}.html";
    public static final String PESERVER_SHARE_URL = Constant.SharePrexUrl + "/peserver/share/{id}.html";
    public static final String POST_SHARE_URL= Constant.SharePrexUrl+"/tieba/share/{id}.html";
	public static final String PESERVER="peserver";
    public static final String CDN_DOMAIN = "pkg.boxgames.example";
    public static final String CDN_IMG_DOMAIN = "img.boxgames.example";
	public static final String CDN_HUANJUYUN_RES_DOMAIN = "res.mirror.example";
	public static final String CDN_HUANJUYUN_DOMAIN = "res.storage.example";
	public static final String IDC_DOMAIN = "data.boxgames.example";
	/**
	 * Suffixes include the leading dot; texture, sound and addon all use ".zip", so the suffix
	 * alone cannot tell those files apart.
	 */
	public static final String SKIN_FILE_POSTFIX = ".png";
	public static final String TEXTURE_FILE_POSTFIX = ".zip";
	public static final String MODPKG_FILE_POSTFIX = ".modpkg";
    public static final String DWPKG_FILE_POSTFIX = ".dwpkg";
	public static final String SOUND_FILE_POSTFIX = ".zip";
	public static final String RECORD_FILE_POSTFIX = ".mp4";
    public static final String ADDON_FILE_POSTFIX = ".zip";
    /**
     * Local texture and local skin files share the same "L_" prefix.
     */
    public static final String LOCAL_TEXTURE_FILE_PREFIX = "L_";
    public static final String LOCAL_SKIN_FILE_PREFIX = "L_";

	public static final String JS_PACKAGE_FILE_NAME = "jsnew14.zip";

	public static String MAP_BACKUP_URL = "http://portal.boxgames.example/box/article/app/97897.html";
	public static long GAME_LIVE_POSTID=0l;

	public static final String PLUGIN_FILE_POSTFIX = ".js";//插件文件*.js

	/**
	 * These fields are not final and start null or empty, so readers must handle the null or empty
	 * case until something assigns them.
	 */
	public static String selbeZoOnlineDownloadUrl = null;
	public static String special_map_can_post = null;
	public static Map<String, String> gameWhiteList = new HashMap<String, String>();
	public static Map<String, String> gameNetEaseWhiteList = new HashMap<String, String>();
	public static List<Integer> supportNetEaseVersionCodes = new ArrayList<Integer>();

	public static String selbeZoOnlineMD5 = null;
	public static String addOnsBlackList = null;
	public static final String CARICATURE_JSON_PATH="caricature_json";//画漫画用到的json文件

	public static final String isEnableMemCleanKey = "isEnableMemClean2";
	public static final String isEnableReceiveNotice = "isEnableReceiveNotice";
	public static final String LAUNCHER_PREF_KEY_enabledScripts = "enabledScripts";

	public static final String ENCODED_STRING = "wovCisOZwrTDlsKuwofCrMKZwqfCmsOQwoXCiMKTw5Y=";
	public static final Integer defaultMinUpdateDay = 1;
	/**
	 * Initialized from defaultMinUpdateDay, so both hold 1; this relies on static fields being set
	 * in textual order, since an Integer is no compile-time constant and a read before its
	 * declaration would give null.
	 */
	public static final Integer startMcInternal = Constant.defaultMinUpdateDay;
	public static final Integer startMcWithPlug = 2;

	/**
	 * Both arrays hold the same three entries; final fixes only the reference, so elements can
	 * still be replaced.
	 */
	public static final String[] baseIps = new String[]{"203.0.113.4", "203.0.113.5", "203.0.113.6"};
	public static final String[] commonIps = new String[]{"203.0.113.4", "203.0.113.5", "203.0.113.6"};
	/**
	 * Null until assigned, not an empty list.
	 */
	public static List<DomainItem> domainConfigList = null;
	/**
	 * Not final; starts at 0.
	 */
	public static int ip_option = 0;//ip的选取选项

	public static final String MCONLINE_PKGNAME = "com.duowan.selbezo.mconline";
	/**
	 * Semicolon-separated list that also starts and ends with a semicolon, so a search for ";" +
	 * name + ";" matches only whole entries.
	 */
	public static final String APP_MARKET_PKGNAME = ";com.tencent.android.qqdownloader;com.baidu.appsearch;com.hiapk.marketpho;com.wandoujia.phoenix2;com.xiaomi.market;cn.goapk.market;com.diguayouxi;com.mumayi.market.ui;com.lenovo.leos.appstore;com.sogou.androidtool;com.eoemobile.netmarket;com.pp.assistant;com.oppo.market;com.yingyonghui.market;com.mappn.gfan;com.gionee.aora.market;com.taobao.appcenter;com.ijinshan.ShouJiKong.AndroidDaemon;com.huawei.appmarket;com.nduoa.nmarket;com.infinit.wostore.ui;";

	//教程
	public static String DOWNLOAD_INTRODUCE_URL = "http://portal.boxgames.example/box/article/107197.html";
	public static String DOWNLOAD_INTRODUCE_APP_URL = "http://portal.boxgames.example/box/article/app/107197.html";

	public static final String KEY_WORDS_COMMUNITY_PATH = "key_words_community";
	public static final String KEY_WORDS_HEADLINE_PATH = "key_words_headline";
	public static final String KEY_WORDS_RES_PATH = "key_words_res";
	public static final String KEY_WORDS_REVIEW_RES_PATH = "key_words_review_res";
}
