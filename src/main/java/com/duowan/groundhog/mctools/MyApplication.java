package com.duowan.groundhog.mctools;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Process;

import com.dallevex.statistics.LiveStaticsicsSdk;
import com.dallevex.statistics.core.StatisticsOption;
import com.duowan.groundhog.mctools.storage.CacheManager;
import com.google.gson.Gson;
import com.selbezo.app.api.ApiClient;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.model.entity.StarUserTabEntity;
import com.selbezo.model.entity.vip.ApiUserVipInfo;
import com.selbezo.base.BaseApp;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.model.Constant;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.FileUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.selbezo.util.ToastUtils;
import com.selbezo.core.channel.SettingsStore;

import com.selbezo.model.entity.HeadLineNewsTabs;
import com.umeng.message.PushAgent;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;
import com.selbezo.model.entity.SearchClassify;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app. At start (BaseApp.onCreate) it wires the app-wide helpers to itself, brings back the
 * signed-in user, and runs the start tasks (see executeTask); screens wait for them through the
 * task listeners.
 *
 * The signed-in user: id (-1 when nobody is signed in), nickname, avatar, signature, how they
 * signed in, and the sign-in cookies the server set (selbezoToken, selbezoKey). It is kept in the
 * preferences file "login_user" so it survives a restart.
 */
public class MyApplication extends BaseApp {

    /** Task ids of the start tasks; TASK_COUNT of them run (bits 0..TASK_COUNT-1 of the mask). */
    public static final int TASK_STORAGE = 0;
    public static final int TASK_REMOTE_CONFIG = 1;
    public static final int TASK_STATISTICS = 2;
    private static final int TASK_COUNT = 3;

    private static final String PREFS_USER = "login_user";
    private static final String K_LOGGED_IN = "logged_in";
    private static final String K_USER_ID = "user_id";
    private static final String K_NICKNAME = "nick_name";
    private static final String K_AVATAR = "avatar_url";
    private static final String K_SIGNATURE = "signature";
    private static final String K_LOGIN_TYPE = "login_type";
    private static final String K_COOKIE = "cookie.";
    private static final String K_USER_INFO = "user_info";
    private static final String K_CREATE_TIME = "create_time";
    private static final String K_BOX_ID = "box_id";
    private static final String K_YY = "yy_account";

    /** Cookie names of the sign-in the server sets. */
    public static final String COOKIE_TOKEN = "selbezoToken";
    public static final String COOKIE_KEY = "selbezoKey";
    public static final String COOKIE_USER_ID = "selbezoUserId";

    private static MyApplication instance;

    /** 1 when a new avatar waits for review before others see it. */
    public static int needAuditAvatar;

    /** The headline tabs on show; CustomViewPager keeps the live tab ("直播") from paging while it is told to. */
    public static List<HeadLineNewsTabs> tabList = new java.util.ArrayList<HeadLineNewsTabs>();
    /** The star users' categories, when the app has them in memory (else StarUserActivity reads the stored ones). */
    public static List<StarUserTabEntity> starUserTabs;

    private boolean loggedIn;
    private long userId = -1L;
    private String nickName;
    private String avatarUrl;
    private String signature;
    private String loginType;
    private final Map<String, String> cookies = new HashMap<String, String>();
    /** The user as the server last described them (null when nobody is signed in). */
    private UserInfo userInfo;
    private long createTime;
    private long boxId;
    private String yyAccount;

    /** The signed-in user's memberships as the server last listed them (null: not asked yet). */
    public List<ApiUserVipInfo> vipUserInfoList;
    /** Set once the main screen has asked the server for the memberships in this run. */
    public boolean vipStateChecked;

    /** The signed-in user's badge image, school and grade (from their UserInfo). */
    public String authTypeImgUrl;
    public String authImageUrl;
    public String school;
    public String grade;

    /** The new resources of each kind since their manager was last opened (the tool grid's counts). */
    private int mapCount, skinCount, textureCount, pluginCount, seedCount, addonCount;

    /** The kinds the headline search offers (its type picker); empty until the server names them. */
    public List<SearchClassify> searchClassifies = new ArrayList<SearchClassify>();

    /** WeChat's API handle, through which the share screen sends its messages. */
    public IWXAPI wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");

    public MyApplication() {
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static MyApplication getInstence() {
        return instance;
    }

    public static MyApplication getContext() {
        return instance;
    }

    // start

    /** In every process, before anything else: the helpers that need a context get this one. */
    @Override
    protected void preInit() {
        ToastUtil.appContext = this;
        ToastUtils.initChannelName(SettingsStore.getPackerChannel(this), this);
        DensityUtil.init(this);
        com.selbezo.app.util.GameUtils.setAppContext(this);
    }

    /** The main process only: the singletons that the screens use. */
    @Override
    public void initModules() {
        CacheManager.getInstance(this);
    }

    @Override
    public boolean isMainProcess() {
        String name = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            name = Application.getProcessName();
        } else {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null && am.getRunningAppProcesses() != null) {
                for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
                    if (p.pid == Process.myPid()) {
                        name = p.processName;
                    }
                }
            }
        }
        return getPackageName().equals(name);
    }

    @Override
    public int getTaskCount() {
        return TASK_COUNT;
    }

    @Override
    public int computeTaskMask() {
        return (1 << TASK_COUNT) - 1;
    }

    /**
     * Runs one start task off the main thread (0 on the worker thread, the others on the pool),
     * then tells the task listeners on the main thread. Task 0 prepares the local storage of the
     * game's user data; tasks 1 and 2 are the steps the resource screens wait for after it.
     */
    @Override
    public void executeTask(final int taskId) {
        switch (taskId) {
            case TASK_STORAGE:
                GameWorldManager.detectInstalledGames(this);
                CacheManager.getInstance(this).getPath(1);
                break;
            case TASK_REMOTE_CONFIG:
                NeteaseConfigLoader.getInstance().start();
                loadHeadlineTabs();
                // the kinds whose manager shows the expansion-pack, recommended and VIP tabs ("[kind-1],...")
                loadConfig("expand-package", SettingsStore::setExpandPackageConfig);
                loadConfig("recommend_tab_config", SettingsStore::setRecommendTabConfig);
                loadConfig("vip_resource_config", SettingsStore::setVipResourceConfig);
                // the channels ("channel:1,...") whose mine tab shows the game box
                loadConfig(SettingsStore.naikuaiOptionKey, SettingsStore::setNaikuaiOption);
                break;
            case TASK_STATISTICS:
                LiveStaticsicsSdk.init(this, new StatisticsOption());
                break;
            default:
                break;
        }
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                notifyTaskListeners(taskId);
            }
        });
    }

    /** Keeps a config file's text (a setter of SettingsStore). */
    private interface ConfigSetter {
        void set(Context context, String config);
    }

    /** A config file of the server, by name, handed to the setting that keeps it. */
    private void loadConfig(String name, final ConfigSetter setter) {
        ApiClient.getInstance().get("/selbezo-config/" + name, new ApiCallback2<String>() {
            @Override
            public void onSuccess(String config) {
                setter.set(MyApplication.this, config);
            }
        });
    }

    /** The server's headline tabs (its config file of that name), kept where HeadlinesFragment2 reads them. */
    private void loadHeadlineTabs() {
        ApiClient.getInstance().get("/selbezo-config/" + Constant.HEADLINE_TABS_PATH, new ApiCallback2<String>() {
            @Override
            public void onSuccess(String data) {
                if (!StringUtil.isEmpty(data)) {
                    FileUtil.writeFile(getFilesDir().getPath() + File.separator + Constant.HEADLINE_TABS_PATH, data, false);
                }
            }
        });
    }

    /**
     * The remote config's list of the game's other packages (NetEase editions) is in: they are
     * looked for among the installed apps too, and the installed games are found again.
     */
    public void onNeteaseConfigLoaded() {
        for (String pkg : Constant.gameNetEaseWhiteList.keySet()) {
            if (!McInstallInfoUtil.wyPkgName.contains(pkg)) {
                McInstallInfoUtil.wyPkgName.add(pkg);
            }
        }
        GameWorldManager.refreshGames(this);
    }

    // the start tasks, under the names the screens use

    public boolean checkTaskState(int taskId, int completedTaskId) {
        return matchesTaskState(taskId, completedTaskId);
    }

    public boolean isTaskReady(int taskId, int completedTaskId) {
        return matchesTaskState(taskId, completedTaskId);
    }

    public boolean isTaskType(int taskId, int completedTaskId) {
        return matchesTaskState(taskId, completedTaskId);
    }

    public boolean isTaskOfType(int taskId, int completedTaskId) {
        return matchesTaskState(taskId, completedTaskId);
    }

    /** True once every start task is done. */
    public boolean isReady() {
        return allTasksDone();
    }

    public void addListener(TaskStateListener l) {
        addStateListener(l);
    }

    public void removeListener(TaskStateListener l) {
        removeStateListener(l);
    }

    public void addListener(TaskListener l) {
        addTaskListener(l);
    }

    public void removeListener(TaskListener l) {
        removeTaskListener(l);
    }

    public void addTaskStateListener(TaskStateListener l) {
        addStateListener(l);
    }

    public void removeTaskStateListener(TaskStateListener l) {
        removeStateListener(l);
    }

    public Handler getHandler() {
        return getMainHandler();
    }

    // the signed-in user

    private SharedPreferences userPrefs() {
        return getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
    }

    /** Brings back the user saved by saveUserInfo (nobody, when none was saved). */
    public void loadUserInfo() {
        SharedPreferences p = userPrefs();
        loggedIn = p.getBoolean(K_LOGGED_IN, false);
        userId = p.getLong(K_USER_ID, -1L);
        nickName = p.getString(K_NICKNAME, null);
        avatarUrl = p.getString(K_AVATAR, null);
        signature = p.getString(K_SIGNATURE, null);
        loginType = p.getString(K_LOGIN_TYPE, null);
        createTime = p.getLong(K_CREATE_TIME, 0L);
        boxId = p.getLong(K_BOX_ID, 0L);
        yyAccount = p.getString(K_YY, null);
        String json = p.getString(K_USER_INFO, null);
        userInfo = json == null ? null : new Gson().fromJson(json, UserInfo.class);
        copyBadge();
        cookies.clear();
        for (Map.Entry<String, ?> e : p.getAll().entrySet()) {
            if (e.getKey().startsWith(K_COOKIE) && e.getValue() != null) {
                cookies.put(e.getKey().substring(K_COOKIE.length()), e.getValue().toString());
            }
        }
    }

    public void loadUserInfo(Context context) {
        loadUserInfo();
    }

    public void saveUserInfo() {
        SharedPreferences.Editor e = userPrefs().edit().clear()
                .putBoolean(K_LOGGED_IN, loggedIn)
                .putLong(K_USER_ID, userId)
                .putString(K_NICKNAME, nickName)
                .putString(K_AVATAR, avatarUrl)
                .putString(K_SIGNATURE, signature)
                .putString(K_LOGIN_TYPE, loginType)
                .putLong(K_CREATE_TIME, createTime)
                .putLong(K_BOX_ID, boxId)
                .putString(K_YY, yyAccount)
                .putString(K_USER_INFO, userInfo == null ? null : new Gson().toJson(userInfo));
        for (Map.Entry<String, String> c : cookies.entrySet()) {
            e.putString(K_COOKIE + c.getKey(), c.getValue());
        }
        e.apply();
    }

    /** Forgets the user, here and in the saved copy. */
    public void clearUserInfo() {
        loggedIn = false;
        userId = -1L;
        nickName = null;
        avatarUrl = null;
        signature = null;
        loginType = null;
        createTime = 0L;
        boxId = 0L;
        yyAccount = null;
        userInfo = null;
        vipUserInfoList = null;
        copyBadge();
        cookies.clear();
        saveUserInfo();
    }

    /** Takes the user the server described (at sign-in, or when their profile changed). */
    public void setUserInfo(UserInfo info) {
        userInfo = info;
        if (info != null) {
            userId = info.getUserId();
            nickName = info.getNickName();
            avatarUrl = info.getAvatarUrl();
            signature = info.getSignature();
            if (info.getCreateTime() > 0) {
                createTime = info.getCreateTime();
            }
            if (info.selbezoId > 0) {
                boxId = info.selbezoId;
            }
            if (info.getYy() != null) {
                yyAccount = info.getYy();
            }
        }
        copyBadge();
        saveUserInfo();
    }

    public void setUserSimple(UserInfo info) {
        setUserInfo(info);
    }

    /**
     * The emoticon manager's showDeleteItem flag that the message and post texts pass it: a text
     * shows its emoticons without the panel's delete cell.
     */
    public boolean getEmoticonSize() {
        return false;
    }

    /** The same flag for the message centre's scaled emoticons. */
    public boolean getEmoticonScale() {
        return false;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    private void copyBadge() {
        authTypeImgUrl = userInfo == null ? null : userInfo.authTypeImgUrl;
        authImageUrl = authTypeImgUrl;
        school = userInfo == null ? null : userInfo.school;
        grade = userInfo == null ? null : userInfo.grade;
    }

    public boolean isAuthed() {
        return userInfo != null && userInfo.isAuthed();
    }

    public boolean isAuthenticated() {
        return isAuthed();
    }

    public String getUserAuth() {
        return userInfo == null ? null : userInfo.getUserAuth();
    }

    public int getSex() {
        return userInfo == null ? 0 : userInfo.getSex();
    }

    public long getBirthday() {
        return userInfo == null ? 0L : userInfo.getBirthday();
    }

    /** When the account was made, in ms. */
    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
        saveUserInfo();
    }

    /** The user's number in the box (shown on their settings). */
    public long getBoxId() {
        return boxId;
    }

    public void setBoxId(long boxId) {
        this.boxId = boxId;
        saveUserInfo();
    }

    /** The QQ sign-in's open id; none is kept (QQ's SDK is a stand-in that signs nobody in). */
    public String getQqOpenId() {
        return null;
    }

    /** How long a non-member waits before changing the nickname again; the server tells none. */
    public String getNicknameRemainTime() {
        return "";
    }

    /** How long a non-member waits before changing the profile again; the server tells none. */
    public String getModifyRemainTime() {
        return "";
    }

    /** The build's flavor: this one is the plain app, neither of the two flavors. */
    public boolean isPrimaryFlavor() {
        return false;
    }

    public boolean isSecondaryFlavor() {
        return false;
    }

    /** The YY account bound to this user. */
    public String getYyAccount() {
        return yyAccount;
    }

    public void setYyAccount(String yyAccount) {
        this.yyAccount = yyAccount;
        saveUserInfo();
    }

    public void clearUserInfo(Context context) {
        clearUserInfo();
    }

    public boolean hasUserInfo() {
        return userId != -1L;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
        saveUserInfo();
    }

    public boolean isLoggedIn() {
        return loggedIn && userId != -1L;
    }

    public boolean isLogin() {
        return isLoggedIn();
    }

    public boolean isUserLoggedIn() {
        return isLoggedIn();
    }

    public boolean isUserLogin() {
        return isLoggedIn();
    }

    public boolean checkLogin() {
        return isLoggedIn();
    }

    /**
     * The signed-in user's id, -1 when nobody is signed in. (The callers' getUserId: that name
     * is Context's own, the Android user, so the callers call this one.)
     */
    public long getLoginUserId() {
        return isLoggedIn() ? userId : -1L;
    }

    public long getCurrentUserId() {
        return getLoginUserId();
    }

    public String getNickName() {
        return nickName;
    }

    public String getNickname() {
        return nickName;
    }

    public void setNickname(String nickName) {
        this.nickName = nickName;
        saveUserInfo();
    }

    public String getUserName() {
        return nickName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getUserAvatar() {
        return avatarUrl;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
        saveUserInfo();
    }

    /** How the user signed in: "yy", "wx", "qq" or "wb". */
    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
        saveUserInfo();
    }

    /** The sign-in cookies (token, key) as the server set them; a copy. */
    public Map<String, String> getCookies() {
        Map<String, String> copy = new HashMap<String, String>(cookies);
        if (isLoggedIn()) {
            // the cookies the server set at sign-in, as the user API client keeps them
            for (Map.Entry<String, ?> e : getSharedPreferences("user_cookie", Context.MODE_PRIVATE).getAll().entrySet()) {
                if (e.getValue() != null && !copy.containsKey(e.getKey())) {
                    copy.put(e.getKey(), e.getValue().toString());
                }
            }
            copy.put(COOKIE_USER_ID, String.valueOf(userId));
        }
        return copy;
    }

    /** Keeps the sign-in cookies the server set (replacing the earlier ones). */
    public void setCookies(Map<String, String> serverCookies) {
        cookies.clear();
        if (serverCookies != null) {
            cookies.putAll(serverCookies);
        }
        saveUserInfo();
    }

    public Map<String, String> getAppCookies() {
        return getCookies();
    }

    public Map<String, String> getAuthParams() {
        return getCookies();
    }

    public Map<String, String> getAuthData() {
        return getCookies();
    }

    public Map<String, String> getCommonParams() {
        return getCookies();
    }

    public Map<String, String> getRequestParams() {
        return getCookies();
    }

    public Map<String, String> getHeaders() {
        return getCookies();
    }

    public Map<String, String> getAccount() {
        return getCookies();
    }

    public Map<String, String> getLoginParams() {
        return getCookies();
    }

    public Map<String, String> getUserParams() {
        return getCookies();
    }

    public Map<String, String> getSessionParams() {
        return getCookies();
    }

    public Map<String, String> getBaseParams() {
        return getCookies();
    }

    public Map<String, String> getHeaderMap() {
        return getCookies();
    }

    public Map<String, String> getHeadMap() {
        return getCookies();
    }

    public Map<String, String> getApiContext() {
        return getCookies();
    }

    public long getAccountId() {
        return getLoginUserId();
    }

    public String getAccountName() {
        return nickName;
    }

    public String getLoginName() {
        return nickName;
    }

    public String getHeadIconUrl() {
        return avatarUrl;
    }

    public int getMapCount() {
        return mapCount;
    }

    public void clearMapCount() {
        mapCount = 0;
    }

    public int getSkinCount() {
        return skinCount;
    }

    public void clearSkinCount() {
        skinCount = 0;
    }

    public int getTextureCount() {
        return textureCount;
    }

    public void clearTextureCount() {
        textureCount = 0;
    }

    public int getPluginCount() {
        return pluginCount;
    }

    public void clearPluginCount() {
        pluginCount = 0;
    }

    public int getSeedCount() {
        return seedCount;
    }

    public void clearSeedCount() {
        seedCount = 0;
    }

    public int getAddonCount() {
        return addonCount;
    }

    public void clearAddonCount() {
        addonCount = 0;
    }

    // message push (the switches of the message notification settings)

    /** The push switch the user set: theirs when signed in, the device's otherwise (on by default). */
    public boolean isMessagePushEnabled() {
        SharedPreferences prefs = LauncherUtil.getPrefs(Context.MODE_PRIVATE);
        return isLoggedIn() ? prefs.getInt("MessagePushNotify", 1) == 1
                : prefs.getInt("MessagePushNotifyNotLogin", 1) == 1;
    }

    public void startMessagePush(Context context) {
        PushAgent.getInstance(context).enable(null);
    }

    public void stopMessagePush(Context context) {
        PushAgent.getInstance(context).disable(null);
    }

    /** The pushes for this user come to this device. */
    public void bindMessagePushUser(long userId) {
        PushAgent.getInstance(this).addAlias(String.valueOf(userId), "selbezo", null);
    }

    /** The channel (market) the app was packaged for. */
    public String getChannelName() {
        return SettingsStore.getPackerChannel(this);
    }

    // memberships

    private boolean anyMembership(boolean current) {
        if (!isLoggedIn() || vipUserInfoList == null) {
            return false;
        }
        for (ApiUserVipInfo info : vipUserInfoList) {
            if (info != null && (!current || info.remainDays > 0)) {
                return true;
            }
        }
        return false;
    }

    /** True while the signed-in user has a membership with days left. */
    public boolean isVip() {
        return anyMembership(true);
    }

    public boolean isVipMember() {
        return isVip();
    }

    public boolean isVipUser() {
        return isVip();
    }

    public boolean hasVipPrivilege() {
        return isVip();
    }

    public boolean isPrivilegedUser() {
        return isVip();
    }

    /** True when the signed-in user has had a membership. */
    public boolean hasBeenVip() {
        return anyMembership(false);
    }

    /** True when the signed-in user has had a membership and none has days left. */
    public boolean isVipExpired() {
        return hasBeenVip() && !isVip();
    }

    /** A signed-in user without a membership. */
    public boolean isStdUser() {
        return isLoggedIn() && !isVip();
    }

    /** The sign-in token, null when nobody is signed in. */
    public String getToken() {
        return isLoggedIn() ? cookies.get(COOKIE_TOKEN) : null;
    }

    public String getUserToken() {
        return getToken();
    }

    public String getAuthToken() {
        return getToken();
    }

    public String getAccessToken() {
        return getToken();
    }

    public String getLoginToken() {
        return getToken();
    }

    public String getSessionToken() {
        return getToken();
    }

    public String getTicket() {
        return getToken();
    }

    /** The token under the name the comment report passes it (sent as its "token"). */
    public String getAppKey() {
        return getToken();
    }

    /** The signed-in user's id under the name the comment report passes it (sent as its "userId"). */
    public long getAppId() {
        return getLoginUserId();
    }

    /** The sign-in key that goes with the token, null when nobody is signed in. */
    public String getUserKey() {
        return isLoggedIn() ? cookies.get(COOKIE_KEY) : null;
    }

    public String getAuthKey() {
        return getUserKey();
    }

    public String getSecureKey() {
        return getUserKey();
    }

    public String getSessionKey() {
        return getUserKey();
    }

    /** Signs the user out: forgets them; the screen then shows the signed-out state. */
    public void logout(Context context) {
        clearUserInfo();
    }

    public void logout() {
        clearUserInfo();
    }

    /** A sign-in the server did not accept leaves nobody signed in. */
    public void onLoginFailed(Activity activity) {
        clearUserInfo();
    }
}
