/*
 * Central store of app-wide values: share-page URL templates carrying an {id} placeholder, host
 * names, numeric codes for resource, login, operator and post types, relative storage paths with
 * their file suffixes, and cache file names. Most members are compile-time constants. The
 * non-final statics (UID, domainConfigList, the white lists, ip_option, the online download URL
 * and MD5) start at 0, null or empty and are meant to be assigned at runtime. Whatever writes them
 * shares them with every reader, with no synchronization in this class.
 */
package com.selbezo.model;

import com.selbezo.model.entity.DomainItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Constant {

	/**
	 * The two headline type ids here, -1 and 0, are distinct values, so the global and the
	 * recommended headline types can be told apart by id alone.
	 */
	public static final long GLOBAL_VIDEO_HEADLINE_TYPE_ID = -1;

	public static final long RECOMMEND_VIDEO_HEADLINE_TYPE_ID = 0;

	/**
	 * 0x4D is 77 in decimal, the same value as RESOURCE_TYPE_ADDON below.
	 */
	public static final int PROGRESS_DOWNLOAD_ADDON = 0x4D;
	// 本地皮肤 预览图和 纹理包缩略图和纹理包路径前缀
	public static final String LOCAL_SKIN_FILE_PREFIX = "L_";

	/**
	 * Skin and texture files use the same prefix, so a file name's prefix alone cannot tell a
	 * local skin from a local texture.
	 */
	public static final String LOCAL_TEXTURE_FILE_PREFIX = "L_";

	public static final String DOWNLOAD_INFOS_PATH = "download_infos";

	public static final String HEADLINE_TABS_PATH = "headline_tabs";

	// 问答ID
	public static final int COMMUNITY_ID = 602;

	/**
	 * Not final, so it can be reassigned at runtime. The share URLs built from it below copy its
	 * value once, when the class initializes, and do not follow later changes.
	 */
	public static String SharePrexUrl = "http://portal.appsite.example/box";
	public static String TestSharePrexUrl = "http://portal-test.appsite.example/box";

	public static String ImgUrl = "http://img.appsite.example";
	public static String PkgUrl = "http://pkg.appsite.example";
	public static String MC_PACKAGE_NAME = "com.mojang.minecraftpe";

	/**
	 * Built by concatenating a non-final field, so this is not a compile-time constant. It is
	 * evaluated during class initialization, after SharePrexUrl above has been set. The {id} token
	 * must be substituted before the URL is used.
	 */
	public static final String CONTRIBUTE_REVIEW_SHARE_URL = SharePrexUrl + "/resources/assist/share/{id}.html";

	public static final String PESERVER = "peserver";

	public static final String PESERVER_SHARE_URL = SharePrexUrl + "/peserver/share/{id}.html";

	public static final String POST_SHARE_URL = SharePrexUrl + "/tieba/share/{id}.html"; // 发帖子的详情

	/**
	 * Non-final, so these article links can be replaced at runtime.
	 */
	public static String MAP_BACKUP_URL = "http://portal.appsite.example/box/article/app/97897.html";// 资源备份教程
	public static String DOWNLOAD_INTRODUCE_URL = "http://portal.appsite.example/box/article/107197.html";
	public static String DOWNLOAD_INTRODUCE_APP_URL = "http://portal.appsite.example/box/article/app/107197.html";

	// user_id
	public static long UID = 0L;

	// 域名
	public static final String IDC_DOMAIN = "data.appsite.example";
	public static final String CDN_DOMAIN = "pkg.appsite.example";
	public static final String CDN_IMG_DOMAIN = "img.appsite.example";
	public static final String CDN_HUANJUYUN_DOMAIN = "files.storage-cdn.example";
	public static final String CDN_HUANJUYUN_RES_DOMAIN = "files.media-cdn.example";

	/**
	 * Stays null until assigned, so readers must handle null before iterating it.
	 */
	public static List<DomainItem>  domainConfigList;
	/**
	 * An opaque encoded value, used as is and not interpreted in this class.
	 */
	public static final String encodedStringConstant = "wovCisOZwrTDlsKuwofCrMKZwqfCmsOQwoXCiMKTw5Y=";

	public static final String mcPackageName = "com.mojang.minecraftpe";

	public static final String apkSaveDir = "download";

	/**
	 * Both stay null until some code assigns them, so a null value means no online package has
	 * been configured yet.
	 */
	public static String selbeZoOnlineDownloadUrl = null;

	public static String selbeZoOnlineMD5 = null;

	public static final String KEY_WORDS_RES_PATH = "key_words_res";

	public static final String KEY_WORDS_COMMUNITY_PATH = "key_words_community";

	public static final String KEY_WORDS_HEADLINE_PATH = "key_words_headline";

	public static final String KEY_WORDS_REVIEW_RES_PATH = "key_words_review_res";


	public static final String MONEY_LABEL_CONFIG ="moneyLabel.txt";

	public static final String HELP_CONFIG ="helpConfig.txt";


	/**
	 * Asset or cache file names, not full paths. They must be joined to a base directory before
	 * use.
	 */
	public static final String DOMAIN_CONFIG = "domainConfig.txt";
	public static final String CONFIG_MODULE = "ConfigModule.txt";



	public static final String CARICATURE_JSON_PATH = "caricature_json";

	/** 下载地图cache文件名称 **/
	public static final String MAP_CACHE_DATA = "map_data_news.txt";
	/* 我的作品对应的分享前缀 */
	public static final String PERSONAL_WORKS_SHARE_URL = "/perw/share/{id}.html";

	/** 下载皮肤cache文件名称 **/
	public static final String SKIN_CACHE_DATA = "skin_data_news.txt";

	/** 下载纹理cache文件名称 **/
	public static final String TEXTURE_CACHE_DATA = "texture_data_news.txt";
	public static final String MAP_CLASSFY_CACHE_DATA = "introduce_new.txt";

	public static String addOnsBlackList;

	/**
	 * Boxed Integer rather than int, so it unboxes when used in arithmetic.
	 */
	public static final Integer defaultMinUpdateDay = 1;

	/**
	 * 启动我的世界的方式
	 */
	public final static Integer startMcInternal = 1;

	/**
	 * The two launch modes have the codes 1 and 2.
	 */
	public final static Integer startMcWithPlug = 2;

	/**
	 * 资源批次号
	 */
	public final static String RESOURCE_VERSION_COMMON = "通用";

	/**
	 * Upper bound of 5 on the number of resource versions.
	 */
	public final static int RESOURCE_VERSION_COUNT_MAX = 5;
	/**
	 * 资源类型：地图 1
	 */
	public final static int RESOURCE_TYPE_MAP = 1;

	/**
	 * 资源类型：皮肤 2
	 */
	public final static int RESOURCE_TYPE_SKIN = 2;

	/**
	 * 资源类型：材质 4
	 */
	public final static int RESOURCE_TYPE_TEXTURE = 4;

	/**
	 * 资源类型：插件 6
	 */
	public final static int RESOURCE_TYPE_PLUGIN = 6;

	/**
	 * 资源类型: 服务器 7
	 */
	public final static int RESOURCE_TYPE_SERVER = 7;

	/**
	 * 资源类型：声音资源 9
	 */
	public final static int RESOURCE_TYPE_SOUND = 9;

	/**
	 * 资源类型：addon 77
	 */
	public final static int RESOURCE_TYPE_ADDON = 77;

	/**
	 * 本地皮肤资源类型：102
	 */
	public final static int RESOURCE_TYPE_LOCAL_SKIN = 102;

	/**
	 * 本地皮肤资源描述：本地资源
	 */
	public final static String RESOURCE_TYPE_LOCAL_SKIN_DESC = "本地资源";

	/**
	 * 本地材质资源类型：104
	 */
	public final static int RESOURCE_TYPE_LOCAL_TEXTURE = 104;

	/**
	 * 本地材质资源描述：本地资源
	 */
	public final static String RESOURCE_TYPE_LOCAL_TEXTURE_DESC = "本地资源";

	/**
	 * 本地插件资源类型：106
	 */
	public final static int RESOURCE_TYPE_LOCAL_PLUGIN = 106;

	// 材质地址
	public final static String TEXTURE_LOAD_PATH = "games/com.mojang/resource_packs/";
    // 材质文件
	public final static String TEXTURE_RESOURCE_PACKS = "games/com.mojang/minecraftpe/resource_packs.txt";

	/**
	 * A JSON resource-pack list, kept apart from the plain-text list in TEXTURE_RESOURCE_PACKS
	 * above.
	 */
	public final static String TEXTURE_RESOURCE_PACKS_016 = "games/com.mojang/minecraftpe/global_resource_packs.json";

	/**
	 * The qualified forward reference compiles because MC_GAME_PATH is a constant String that is
	 * inlined at compile time. The result is the game path followed by "/custom.png", not
	 * "null/custom.png".
	 */
	public static final String CUSTOM_SKIN_FILE_PATH = Constant.MC_GAME_PATH+"/custom.png";//自定义皮肤路径
	/**
	 * All game paths here are relative, with no leading slash, so they resolve against whatever
	 * storage root they are joined to.
	 */
	public final static String MC_GAME_PATH = "games/com.mojang/minecraftpe";
    // minecraftWorlds地址
	public final static String MC_MAP_PATH = "games/com.mojang/minecraftWorlds";
	public final static String MC_VERSION_0_11 = "0.11";
	public final static String RESOURCE_SHARE_URL = "/resources/share/{id}.html";

	/**
	 * Package names of third-party apps, for comparison with installed package names.
	 */
	public final static String WEIXIN_PKGNAME = "com.tencent.mm";
	public final static String WEIBO_PKGNAME = "com.sina.weibo";
	public final static String QQ_PKGNAME = "com.tencent.mobileqq";

	public final static String MCONLINE_PKGNAME = "com.duowan.selbezo.mconline";

	/** 应用市场包名 **/
	public final static String APP_MARKET_PKGNAME =
	";com.tencent.android.qqdownloader;com.baidu.appsearch;com.hiapk.marketpho;com.wandoujia.phoenix2;" +
	"com.xiaomi.market;cn.goapk.market;com.diguayouxi;com.mumayi.market.ui;" +
	"com.lenovo.leos.appstore;com.sogou.androidtool;com.eoemobile.netmarket;com.pp.assistant;" +
	"com.oppo.market;com.yingyonghui.market;com.mappn.gfan;com.gionee.aora.market;" +
	"com.taobao.appcenter;com.ijinshan.ShouJiKong.AndroidDaemon;com.huawei.appmarket;" +
	"com.nduoa.nmarket;com.infinit.wostore.ui;";


	public final static String CACHE_FILE_TEXTURE_INTRODUCE = "texture_introduce.txt";

	// 社区板块版本jsZip包名
	public final static String JS_PACKAGE_FILE_NAME = "jsnew14.zip";

	public static final String Instruction="http://portal.appsite.example/box/article/71947.html";

	public final static String DWPKG_FILE_POSTFIX = ".dwpkg";
	public final static String MODPKG_FILE_POSTFIX = ".modpkg";

	public static final String HEADLINE = "/article/";

	public final static String SCREEN_SHOT_PATH = "mctools/screenshot";
	public final static String SCREENSHORT_LOACTION_PICTURE_PATH = "mctools/picture";

	/**
	 * List positions for ads in three kinds of list: 2, 4 and 6.
	 */
	public final static int AD_POS_IN_LIST = 2;
	public final static int AD_POS_IN_LIST_COMMUNITY = 4;
	public final static int AD_POS_IN_LIST_HEADLINE_BANNER = 6;

	/**
	 * Each download folder is paired with the file suffix of its content. Texture, addon and sound
	 * downloads all share ".zip".
	 */
	public static final String TEXTURE_DOWNLOAD_PATH = "mctools/texture";
	public static final String TEXTURE_FILE_POSTFIX = ".zip";

	public static final String SCRIPTS_DOWNLOAD_PATH = "mctools/scripts";
	public static final String LAUNCHER_PREF_KEY_enabledScripts = "enabledScripts";
	public static final String PLUGIN_FILE_POSTFIX = ".js";

	public static final String ADDON_DOWNLOAD_PATH = "mctools/addon";
	public static final String ADDON_FILE_POSTFIX = ".zip";

	public static final String SOUND_DOWNLOAD_PATH = "mctools/sound";
	public static final String SOUND_FILE_POSTFIX = ".zip";

	public static final String SKIN_DOWNLOAD_PATH = "mctools/skin";// 皮肤包放在sdcard上
	public static final String SKIN_DOWNLOAD_TEMP_PATH = "mctools/skin_temp";
	public static final String SKIN_FILE_POSTFIX = ".png";

	public static final String MAP_DOWNLOAD_PATH = "mctools/map";
	public static final String RECORD_FILE_POSTFIX = ".mp4";

	/**
	 * Mutable selector starting at 0.
	 */
	public static int ip_option=0;

	// IP列表
	public static final String[] baseIps = {"203.0.113.4","203.0.113.5","203.0.113.6"
	};

	public final static String[] commonIps = {"203.0.113.4","203.0.113.5","203.0.113.6"
	};
	/**
	 * Each fixed server entry here carries its port after the colon.
	 */
	public final static String SPECIFIED_IP = "203.0.113.1:8021";
	public final static String SPECIFIED_IP2 = "203.0.113.2:8021";
	public final static String SPECIFIED_IP3 = "203.0.113.3:8021";

	/**
	 * Plain HashMaps and lists that start empty and are not filled anywhere in this class.
	 * Concurrent writes need outside synchronization.
	 */
	public static Map<Integer, Integer> versionCountMap = new HashMap<Integer, Integer>();
	public static Map<String,String> gameWhiteList = new HashMap<String,String>();

	public static Map<String,String> gameNetEaseWhiteList = new HashMap<String,String>(); //网易版包名白名单

	public static List<Integer> supportNetEaseVersionCodes = new ArrayList<Integer>();

	public static String special_map_can_post =null;

	public static long GAME_LIVE_POSTID  = 0L;

	/**
	 * Login type codes run 11 to 14, one per login channel.
	 */
	public static final int LOGIN_TYPE_UDB = 11;

	public static final int LOGIN_TYPE_WX = 12;

	public static final int LOGIN_TYPE_QQ = 13;

	public static final int LOGIN_TYPE_WB = 14;
	
	public static final int RESOURCE_ID = 100;
	public static final int RESOURCE_REVIEW_ID = 700;

	public static final int HEADLINE_ID = 2;

	public static final int HEADLINE_ARTICLE_ID = 64;

	public static final int HEADLINE_STRATEGY_ID = 70;

	/** 头条视频分类id **/
	public static final int HEADLINE_VIDEO_ID = 67;

	/**
	 * Operator codes run 1 to 3.
	 */
	public static final int OPERATOR_TELECOM = 1;

	public static final int OPERATOR_MOBILE = 2;

	public static final int OPERATOR_UNICOM = 3;

	public static final String LOGIN_WX_ACTION = "login_wx_action";
	public static final String isEnableReceiveNotice= "isEnableReceiveNotice";
	/**
	 * The stored key name ends in "2" even though the field name does not, so the key string must
	 * be kept exactly as written.
	 */
	public static final String isEnableMemCleanKey= "isEnableMemClean2";

	/**
	 * 主贴子类型
	 */
	public static final int TYPE_SUBJECTTYPE_ARTICAL = 1;
	/**
	 * The project variants 110 and 210 differ from the plain resource and article codes 2 and 1.
	 */
	public static final int TYPE_SUBJECTTYPE_RES = 2;
	public static final int TYPE_SUBJECTTYPE_PROJECT_RES = 110;
	public static final int TYPE_SUBJECTTYPE_PROJECT_ARTICAL = 210;
	public static final int TYPE_SUBJECTTYPE_USER = 3;

	public static final String DESCRIPTOR = "com.umeng.share";

	public static final String SHARE_SKIN_NAME = "zixun_screenshot.png";

}
