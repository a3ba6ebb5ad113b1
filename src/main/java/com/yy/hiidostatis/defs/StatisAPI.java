/*
 * Builds and sends statistics reports for an Android app, one method per kind of report, such as
 * install, run, page, event, crash, device, location and app list. Every report starts as a
 * StatisContent of key/value fields. Built-in reports go through reportStatisticContentInner,
 * which merges fields from registered act listeners and picks a queue order.
 * reportStatisticContentAll then stamps the app identity and session id and hands the content to
 * the GeneralStatisTool created in init. init must succeed first, because the context, option and
 * tool it sets are read by every report. launchTime, set by reportRun, and sessionId are
 * per-instance state read by later reports; exit clears both.
 */
package com.yy.hiidostatis.defs;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.yy.hiidostatis.api.StatisContent;
import com.yy.hiidostatis.api.StatisOption;
import com.yy.hiidostatis.defs.interf.IStatisAPI;
import com.yy.hiidostatis.defs.listener.ActAdditionListenerController;
import com.yy.hiidostatis.defs.listener.ActListener;
import com.yy.hiidostatis.defs.monitor.ScreenMonitor;
import com.yy.hiidostatis.defs.monitor.TrafficMonitor;
import com.yy.hiidostatis.defs.obj.Act;
import com.yy.hiidostatis.defs.obj.EventElementInfo;
import com.yy.hiidostatis.defs.obj.EventInfo;
import com.yy.hiidostatis.defs.obj.Property;
import com.yy.hiidostatis.inner.AbstractConfig;
import com.yy.hiidostatis.inner.GeneralProxy;
import com.yy.hiidostatis.inner.GeneralStatisTool;
import com.yy.hiidostatis.inner.implementation.CommonFiller;
import com.yy.hiidostatis.inner.util.ArdUtil;
import com.yy.hiidostatis.inner.util.DefaultPreference;
import com.yy.hiidostatis.inner.util.ProcessUtil;
import com.yy.hiidostatis.inner.util.Util;
import com.yy.hiidostatis.inner.util.cipher.Base64Util;
import com.yy.hiidostatis.inner.util.cipher.Coder;
import com.yy.hiidostatis.inner.util.hdid.DeviceProxy;
import com.yy.hiidostatis.inner.util.log.L;
import com.yy.hiidostatis.pref.HdStatisConfig;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * <PRE>
 * 发送统计功能对外接口。 <br>
 * 包含"预定义接口"，扩展可以自定义API接口。<br>
 * 一个StatisAPI实例，只需要被初始化一次。
 * </PRE>
 */
public class StatisAPI implements IStatisAPI {
    /**
     * Appended to the act and time values of the app-list content before hashing, so the DES key
     * in reportAppList depends on this constant as well as on those two fields.
     */
    private static final String KEY_MAGIC = "HiidoData";
    /**
     * reportStatisticContentInner uses this order for every priority built-in act except the app
     * list, which gets PRIORITY_INNER_SECOND.
     */
    private static final long PRIORITY_INNER = -2l;//inner priority（imedietly up）
    private static final long PRIORITY_INNER_SECOND = -1l;//inner priority second （applist）
    /**
     * Public priority reports pass this order; non-priority reports pass null instead.
     */
    private static final long PRIORITY_OUTER = 0l;//outter priority (0 is default)
    /**
     * Exceeding this only logs a warning in the event methods; the eid or label is still sent
     * unchanged. Length is measured with getBytes(), so it uses the platform default charset.
     */
    private static final int MAX_EVENT_FIELD_BYTES = 256; //event content max limit

    /**
     * Fetched by appkey on every init call. It is the target that setTestServer, setAbroad and
     * setBusinessType write through to once it exists.
     */
    private AbstractConfig mAbstractConfig;
    /**
     * Kept as the application context so the instance does not hold on to an Activity.
     */
    private Context mContext;
    /**
     * Set to true after the first init even when that init failed validation, so later init calls
     * only log a warning.
     */
    private boolean mIsInit = false;
    /**
     * Stays null if init rejected its input; reports then throw inside reportStatisticContentAll,
     * which catches the exception and returns false.
     */
    private GeneralStatisTool mGeneralStatisTool;
    private StatisOption mOption;
    /**
     * Added to every report under "sessionid"; it is null until generateSession or setSession
     * runs, and exit sets it back to null.
     */
    private String sessionId = null;
    private ActAdditionListenerController mActListernerController = new ActAdditionListenerController();
    /**
     * Wall-clock millis of the last reportRun, used for "dur" in reportDoShort and "ltime" in
     * crash reports; null before reportRun and after exit.
     */
    private Long launchTime = null;
    /**
     * These three values can be set before init. init re-applies them to the config it fetches, so
     * settings made early are not lost.
     */
    private String testServer;
    private boolean isAbroad = false;
    public int businessType = 100;

    @Override
    public StatisOption getOption() {
        return mOption;
    }

    public Context getContext() {
        return mContext;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.yy.hiidostatis.defs.IStatisAPI#init(android.content .Context,
	 * com.yy.hiidostatis.api.StatisOption)
	 */
    @Override
    public void init(Context context, StatisOption option) {
        // A null option gives a config lookup with a null appkey. This lookup and the three setter
        // calls below run on every init, even after the first one.
        mAbstractConfig = HdStatisConfig.getConfig(option == null ? null : option.getAppkey());
        setTestServer(testServer);
        setAbroad(isAbroad);
        setBusinessType(businessType);
        if (!mIsInit) {
            // A null context keeps the current mContext, which is null on the first call, so
            // validation below then fails.
            mContext = (context == null) ? mContext : context.getApplicationContext();
            mOption = option;
            if (mContext == null || mOption == null || Util.empty(mOption.getAppkey())) {
                L.errorOn(this,
                        "init incorrect! Input context is null || mOption is null || Appkey is null");
            } else {
                mGeneralStatisTool = GeneralProxy
                        .getGeneralStatisInstance(mContext, mAbstractConfig);
                L.infoOn(this, "init finish! appId:%s; appkey:%s; from:%s; ver:%s; sdkver:%s",
                        mOption.getAppId(), mOption.getAppkey(), mOption.getFrom(),
                        mOption.getVer(), mAbstractConfig.getSdkVer());
            }
            L.info(this, "statisApi init. Context:%s ;api:%s", mContext, this);
            // Marked initialised whether or not validation passed, so a failed init cannot be
            // retried on this instance.
            mIsInit = true;
        } else {
            L.warnOn(this, "statisAPI only be init once");
        }
    }

    /**
     * Stores the value and pushes it to the config only if init has already fetched one; otherwise
     * init applies the stored value later.
     */
    public void setTestServer(String testServer) {
        this.testServer = testServer;
        if (mAbstractConfig != null) {
            ((HdStatisConfig)mAbstractConfig).setTestServer(testServer);
        }
    }

    public void setAbroad(boolean isAbroad) {
        this.isAbroad = isAbroad;
        if (mAbstractConfig != null) {
            ((HdStatisConfig)mAbstractConfig).setAbroad(isAbroad);
        }
    }

    public void setBusinessType(int businessType) {
        this.businessType = businessType;
        if (mAbstractConfig != null) {
            ((HdStatisConfig)mAbstractConfig).setBusinessType(businessType);
        }
    }

    /**
     * Common end point for all reports. It returns true only when the content was handed to the
     * tool without an exception. isReadOnly makes it work on a copy, so the caller's StatisContent
     * is not changed by the fields added here. fillCommon, fillConcrete, isCover and order are
     * passed through to reportCustom unchanged.
     */
    private boolean reportStatisticContentAll(String act, StatisContent content, boolean isReadOnly,
                                              boolean fillCommon,
                                              boolean fillConcrete, boolean isCover, Long order) {
        boolean sendflag = false;
        // Rejects a null context, which happens before a successful init, or an empty act or
        // content before any field is written.
        if (mContext == null || Util.empty(act) || Util.empty(content)) {
            L.error(StatisAPI.class,
                    "Input error! context is null || act is null || content is null ");
        } else {
            try {
                // 如果自定义了额外数组,需要先复制,再填充
                if (isReadOnly) {
                    content = content.copy();
                }

                // app, appkey, from and ver come from the option given to init. If there was no
                // option these fields are skipped, but sessionid is still put.
                StatisOption comInfo = getOption();
                if (comInfo != null) {
                    content.put("app", comInfo.getAppId());
                    content.put("appkey", comInfo.getAppkey());
                    content.put("from", comInfo.getFrom());
                    content.put("ver", comInfo.getVer());
                }
                content.put("sessionid", sessionId);
                mGeneralStatisTool.reportCustom(mContext, act, content, fillCommon,
                        fillConcrete, isCover, order);
                sendflag = true;
            } catch (Exception e) {
                // Any exception, including one from a null tool after a failed init, ends here and
                // leaves sendflag false.
                L.errorOn(this, "reportStatisticContentAll exception .%s", e);
            }
        }
        return sendflag;
    }

    /**
     * Report the data with generic parameter. such as appkey, run times and so on. And append the param
     * content.
     *
     * @param act     act field
     * @param content parameters
     */
    public void reportStatisticContent(String act, StatisContent content,
                                       boolean fillCommon, boolean isCover) {
        // When common fields are not wanted, the caller's content is copied before the key is
        // filled in, so the caller's object is left unchanged. fillConcrete simply follows
        // fillCommon.
        if (!fillCommon) {
            content = content.copy();
            CommonFiller.fillKey(content, act);
        }
        reportStatisticContentAll(act, content, true, fillCommon, fillCommon, isCover, null);
    }

    /**
     * Report the data with generic parameter. such as appkey, run times and so on. And append the param
     * content.
     *
     * @param act        act field
     * @param content    parameters
     * @param isPriority is the log high priority(or quick)
     */
    public void reportStatisticContent(String act, StatisContent content,
                                       boolean fillCommon, boolean isCover,
                                       boolean isPriority) {
        if (!fillCommon) {
            content = content.copy();
            CommonFiller.fillKey(content, act);
        }
        // isPriority true sends order PRIORITY_OUTER (0); false sends null.
        reportStatisticContentAll(act, content, true, fillCommon, fillCommon, isCover, isPriority ? PRIORITY_OUTER : null);
    }

    /**
     * Report the data which not append to the generic parameter
     *
     * @param context The context that the thread runs in.
     * @param act     act field
     * @param content parameters
     */
    public void reportStatisticContentWithNoComm(Context context, String act, StatisContent content) {
        if (Util.empty(act) || Util.empty(content)) {
            L.error(StatisAPI.class, "Input error! act is null || content is null ");
        } else {
            // Copied before fillKey so the caller's content stays unchanged. The copy is then
            // passed with isReadOnly false, so it is not copied again.
            StatisContent newSc = content.copy();
            CommonFiller.fillKey(newSc, act);
            reportStatisticContentAll(act, newSc, false, false, false, false, null);
        }
    }

    /**
     * Report the data which not append to the generic parameter
     *
     * @param context    The context that the thread runs in.
     * @param act        act field
     * @param content    parameters
     * @param isPriority is the log high priority(or quick)
     */
    public void reportStatisticContentWithNoComm(Context context, String act, StatisContent content, boolean isPriority) {
        if (Util.empty(act) || Util.empty(content)) {
            L.error(StatisAPI.class, "Input error! act is null || content is null ");
        } else {
            StatisContent newSc = content.copy();
            CommonFiller.fillKey(newSc, act);
            // Same as the overload above, except that a priority report gets order PRIORITY_OUTER
            // (0).
            reportStatisticContentAll(act, newSc, false, false, false, false, isPriority ? PRIORITY_OUTER : null);
        }
    }

    /*
     * Reports a predefined act: merges the listener additions into the content
     * and, for priority reports, picks the inner queue order.
     */
    private boolean reportStatisticContentInner(Act act, StatisContent content, boolean fillCommon, boolean fillConcrete, boolean isPriority) {
        try {
            // Looks up the listener registered for this act and asks it for extra fields. A null
            // result means there is nothing to merge.
            ActListener actlistener = mActListernerController.getListerner(act);
            StatisContent actContent = mActListernerController.getActAddition(actlistener);
            if (actContent != null) {
                content.putContent(actContent, false);
            }

            // Non-priority reports keep order null. Priority ones get -1 for the app list and -2
            // for any other act.
            Long order = null;
            if (isPriority) {
                if (Act.MBSDK_APPLIST == act) {// only for applist
                    order = PRIORITY_INNER_SECOND;//second priority
                } else {
                    order = PRIORITY_INNER;// first priority
                }
            }

            // isReadOnly is false because each public caller builds a fresh StatisContent for this
            // call. isCover is always false here.
            return reportStatisticContentAll(act.toString(), content, false, fillCommon, fillConcrete, false, order);
        } catch (Exception e) {
            L.errorOn(StatisAPI.class, "reportStatisticContentInner act:%s ,exception:%s",
                    act.toString(), e);
            return false;
        }
    }

    @Override
    public boolean reportInstall(int newFlag) {
        StatisContent content = new StatisContent();
        content.put("new", newFlag);
        // The htype value comes from DeviceProxy for the stored context.
        content.put("htype", DeviceProxy.getType(mContext));
        return reportStatisticContentInner(Act.MBSDK_INSTALL, content, true, true, true);
    }

    /**
     * Records the launch time before sending, so later reportDoShort and crash reports measure
     * from this call even if sending fails.
     */
    public void reportRun(long uid) {
        launchTime = System.currentTimeMillis();
        StatisContent content = new StatisContent();
        content.put("uid", uid);
        content.put("rot", ArdUtil.isRoot() ? 1 : 0);
        // Wi-Fi fields are added only when ArdUtil returns connection info; rssi is the signal
        // strength in dBm.
        WifiInfo wi = ArdUtil.getWifiInfo(mContext);
        if (wi != null) {
            content.put("bssid", wi.getBSSID());
            content.put("ssid", wi.getSSID());
            // java doc:dbm
            content.put("rssi", wi.getRssi());
        }
        reportStatisticContentInner(Act.MBSDK_RUN, content, true, true, true);
    }

    public void reportDo(long uid) {
        StatisContent content = new StatisContent();
        content.put("uid", uid);
        // The server time and htype are optional; if reading them throws, the report is still sent
        // without the missing fields.
        try {
            content.put("srvtm", GeneralProxy
                    .getGeneralConfigInstance(mContext, mAbstractConfig).getSrvTime());
            content.put("htype", DeviceProxy.getType(mContext));
        } catch (Exception e) {
            L.error(this, "get srvtm error,%s", e);
        }
        reportStatisticContentInner(Act.MBSDK_DO, content, true, true, true);
    }

    public void reportDo5(long uid) {
        StatisContent content = new StatisContent();
        content.put("uid", uid);
        // Unlike reportDo, this sends no concrete fields (fillConcrete false) and adds only uid.
        reportStatisticContentInner(Act.MBSDK_DO5, content, true, false, true);
    }

    public void reportDoShort(long uid, Map<String, String> prop) {
        StatisContent content = new StatisContent();
        content.put("uid", uid);
        // A null prop map leaves sid, subsid and auid as null values instead of failing.
        content.put("sid", prop == null ? null : prop.get("sid"));
        content.put("subsid", prop == null ? null : prop.get("subsid"));
        content.put("auid", prop == null ? null : prop.get("auid"));
        // Duration since reportRun in millis. Example: launch at 1,000,000 and now 1,045,000 gives
        // dur 45000. It is skipped when reportRun never ran, or when the clock moved back so the
        // difference is 0 or less.
        if (launchTime != null) {
            Long dur = System.currentTimeMillis() - launchTime;
            if (dur > 0) {
                content.put("dur", dur.longValue());
            }
        }
        content.put("prop", getPropString(prop));
        reportStatisticContentInner(Act.MBSDK_DO1, content, true, false, true);
    }

    /**
     * get extend dict string
     *
     * @param prop string key-value dict
     * @return extend prop string
     */
    private String getPropString(Map<String, String> prop) {
        String propStr = null;
        if (prop != null && prop.size() > 0) {
            StringBuffer sb = new StringBuffer();
            Set<Map.Entry<String, String>> entrySet = prop.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                try {
                    // URLEncoder.encode throws NullPointerException on a null key or value, and
                    // this catch does not handle that, so such a map fails the whole report call.
                    sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
                            .append(URLEncoder.encode(entry.getValue(), "UTF-8")).append(",");
                } catch (UnsupportedEncodingException e) {
                }
            }
            if (sb.length() > 0) {
                // Drops the trailing comma added after the last pair.
                propStr = sb.toString().substring(0, sb.length() - 1);
            }

            sb.setLength(0);// clean
        }
        return propStr;
    }

    public void reportLogin(long uid) {
        StatisContent content = new StatisContent();
        content.put("uid", uid);
        reportStatisticContentInner(Act.MBSDK_LOGIN, content, true, false, false);
    }

    public void reportReg(String uid, String name, String type, Map<String, String> prop) {
        StatisContent content = new StatisContent();
        content.put("uid", uid);
        // The same uid string is sent under both "uid" and "acc".
        content.put("acc", uid);
        content.put("name", name);
        content.put("type", type);
        String propStr = getPropString(prop);// extend prop string
        content.put("prop", propStr);
        reportStatisticContentInner(Act.MBSDK_REG, content, true, false, false);
    }

    public void reportAction(long uid, String appa, String page, String event) {
        // Skips the report only when all three strings are empty; any one non-empty value is
        // enough. Note the event goes under the key "even".
        if (Util.empty(appa) && Util.empty(page) && Util.empty(event)) {
            L.warn(StatisAPI.class, "Input appa is null && page is null && event is null ");
        } else {
            StatisContent content = new StatisContent();
            content.put("uid", uid);
            content.put("appa", appa);
            content.put("page", page);
            content.put("even", event);
            reportStatisticContentInner(Act.MBSDK_ACTION, content, true, false, false);
        }
    }

    @Override
    public void reportLanuch(long uid, String appa) {
        if (Util.empty(appa)) {
            L.warn(StatisAPI.class, "Input appa is null ");
        } else {
            StatisContent content = new StatisContent();
            content.put("uid", uid);
            content.put("appa", appa);
            try {
                content.put("alr", TrafficMonitor.instance.getAlr());
                content.put("als", TrafficMonitor.instance.getAls());
                content.put("apr", TrafficMonitor.instance.getApr());
                content.put("aps", TrafficMonitor.instance.getAps());
                // Bit 1 is set when there are at least 4 clicks and bit 0 when there are at least
                // 3 slides. Example: 5 clicks and 2 slides give 2|0 = 2; 1 click and 4 slides give
                // 1; both thresholds met give 3.
                int cht = (ScreenMonitor.instance.getClick() < 4 ? 0 : 2)
                        | (ScreenMonitor.instance.getSlide() < 3 ? 0 : 1);
                content.put("cht", cht);
                content.put("pan", ScreenMonitor.instance.getSlide());
                content.put("tap", ScreenMonitor.instance.getClick());
            } catch (Exception e) {
                L.warn(this, "reportLanuch exception=%s", e);
            }
            reportStatisticContentInner(Act.MBSDK_LANUCH, content, true, false, false);
        }
    }

    @Override
    public void reportPage(long uid, String page) {
        if (Util.empty(page)) {
            L.warn(StatisAPI.class, "Input page is null ");
        } else {
            StatisContent content = new StatisContent();
            content.put("uid", uid);
            content.put("page", page);
            reportStatisticContentInner(Act.MBSDK_PAGE, content, true, false, false);
        }
    }

    @Override
    public void reportEvent(long uid, String event) {
        if (Util.empty(event)) {
            L.warn(StatisAPI.class, "Input event is null ");
        } else {
            StatisContent content = new StatisContent();
            content.put("uid", uid);
            content.put("event", event);
            try {
                // The server time comes from the general config instance. A failure here is logged
                // and the event is sent without srvtm.
                content.put("srvtm", GeneralProxy
                        .getGeneralConfigInstance(mContext, mAbstractConfig).getSrvTime());
            } catch (Exception e) {
                L.error(this, "get srvtm error,%s", e);
            }
            reportStatisticContentInner(Act.MBSDK_EVENT, content, true, false, false);
        }
    }

    /**
     * Sent with no input checks; null ids or messages are put as null values.
     */
    public void reportError(long uid, String errId, String msg, String parm) {
        StatisContent content = new StatisContent();
        content.put("uid", uid);
        content.put("eid", errId);
        content.put("emsg", msg);
        content.put("parm", parm);
        reportStatisticContentInner(Act.MBSDK_ERROR, content, true, false, false);
    }

    @Override
    public void reportCrash(long uid, String crashmsg) {
        // Checks the stored context, because the memory, package and process lookups below all
        // need it.
        if (mContext == null) {
            L.warn(StatisAPI.class, "Input context is null");
        } else {
            StatisContent content = new StatisContent();
            content.put("uid", uid);
            content.put("crashmsg", crashmsg);
            // rtyp 2 marks an app crash; reportCrashInner sends 1 for crashes inside the SDK.
            content.put("rtyp", 2);
            content.put("rot", ArdUtil.isRoot() ? 1 : 0);
            content.put("tram", ArdUtil.getTotalMemory(mContext));
            content.put("trom", ArdUtil.getTotalInternalStorgeSize());
            content.put("tsd", ArdUtil.getTotalExternalStorgeSize());
            content.put("aram", ArdUtil.getAvailMemory(mContext));
            content.put("arom", ArdUtil.getAvailInternalStorgeSize());
            content.put("asd", ArdUtil.getAvailExternalStorgeSize());
            content.put("ctyp", "1");
            // A random UUID gives each crash report its own id.
            content.put("crashid", UUID.randomUUID().toString());
            if (launchTime != null) {
                // Seconds since reportRun, truncated. Example: 125,400 ms gives 125. Left out when
                // reportRun has not run or exit cleared it.
                content.put("ltime", (System.currentTimeMillis() - launchTime) / 1000);
            }
            // The current page is read from the shared preference PREF_CPAGE, defaulting to null.
            content.put("cpage", DefaultPreference.getPreference().getPrefString(mContext,
                    "PREF_CPAGE", null));
            content.put("cpkg", ArdUtil.getPackageName(mContext));
            // Formatted as process name, '#', then the calling thread id, so it names the thread
            // doing the reporting.
            content.put("cthread", String.format("%s#%d", ProcessUtil
                    .getCurProcessName(mContext), android.os.Process.myTid()));
            reportStatisticContentInner(Act.MBSDK_CRASH, content, true, true, false);
        }
    }

    /**
     * SDK crash fill error code 1
     *
     * @param uid       user id
     * @param throwable throwable object
     */
    @Override
    public void reportCrashInner(long uid, Throwable throwable) {
        if (mContext == null) {
            L.warn(StatisAPI.class, "Input context is null");
        } else {
            StatisContent content = new StatisContent();
            content.put("uid", uid);
            // Same field set as reportCrash(long, String). The message is the stack trace of the
            // throwable and rtyp is 1.
            content.put("crashmsg", getErrorInfo(throwable));
            content.put("rtyp", 1);
            content.put("rot", ArdUtil.isRoot() ? 1 : 0);
            content.put("tram", ArdUtil.getTotalMemory(mContext));
            content.put("trom", ArdUtil.getTotalInternalStorgeSize());
            content.put("tsd", ArdUtil.getTotalExternalStorgeSize());
            content.put("aram", ArdUtil.getAvailMemory(mContext));
            content.put("arom", ArdUtil.getAvailInternalStorgeSize());
            content.put("asd", ArdUtil.getAvailExternalStorgeSize());
            content.put("ctyp", "1");
            content.put("crashid", UUID.randomUUID().toString());
            if (launchTime != null) {
                content.put("ltime", (System.currentTimeMillis() - launchTime) / 1000);
            }
            content.put("cpage", DefaultPreference.getPreference().getPrefString(mContext,
                    "PREF_CPAGE", null));
            content.put("cpkg", ArdUtil.getPackageName(mContext));
            content.put("cthread", String.format("%s#%d", ProcessUtil
                    .getCurProcessName(mContext), android.os.Process.myTid()));
            reportStatisticContentInner(Act.MBSDK_CRASH, content, true, true, false);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.yy.hiidostatis.defs.IStatisAPI#reportCrash(long, java.lang.Throwable)
     */
    @Override
    public void reportCrash(long uid, Throwable throwable) {
        // Delegates to the string version, so this is reported with rtyp 2 like any app crash.
        reportCrash(uid, getErrorInfo(throwable));
    }

    /**
     * get error message
     *
     * @param throwable throwable object
     * @return error string
     */
    private String getErrorInfo(Throwable throwable) {
        String va;
        try {
            Writer writer = new StringWriter();
            PrintWriter pw = new PrintWriter(writer);
            throwable.printStackTrace(pw);
            va = writer.toString();
            // The string is read before the writers are closed; closing a StringWriter does not
            // discard its buffer.
            pw.close();
            writer.close();
        } catch (Throwable e) {
            L.error(StatisAPI.class, "SDK Get Crash Error Info Exception!" + e);
            va = "SDK Get Crash Error Info Exception!" + e;
        }
        return va;
    }

    public void reportSuccess(long uid, String aid, String type, long duration, String parm) {
        if (mContext == null) {
            L.warn(StatisAPI.class, "Input context is null!");
        } else {
            StatisContent statisContent = new StatisContent();
            statisContent.put("uid", uid);
            statisContent.put("actionid", aid);
            statisContent.put("type", type);
            statisContent.put("duration", duration);
            statisContent.put("parm", parm);
            // Both success and failure reports fill common and concrete fields; they differ in act
            // and in carrying duration or failcode/failmsg.
            reportStatisticContentInner(Act.MBSDK_SUCCESS, statisContent, true, true, false);
        }
    }

    public void reportFailure(long uid, String aid, String type, String code, String msg,
                              String parm) {
        if (mContext == null) {
            L.warn(StatisAPI.class, "Input context is null!");
        } else {
            StatisContent statisContent = new StatisContent();
            statisContent.put("uid", uid);
            statisContent.put("actionid", aid);
            statisContent.put("type", type);
            statisContent.put("failcode", code);
            statisContent.put("failmsg", msg);
            statisContent.put("parm", parm);
            reportStatisticContentInner(Act.MBSDK_FAILURE, statisContent, true, true, false);
        }
    }

    public void reportCustomContent(long uid, String type, String content) {
        // An empty or null content string is not sent, but a null type is.
        if (mContext == null || content == null || content.length() == 0) {
            L.warn(StatisAPI.class, "Input context is null || content is null");
        } else {
            StatisContent statisContent = new StatisContent();
            statisContent.put("uid", uid);
            statisContent.put("type", type);
            statisContent.put("content", content);
            reportStatisticContentInner(Act.MBSDK_REPORT, statisContent, true, true, false);
        }
    }

    @Override
    public void reportAppList(long uid, String type, String applist) {
        // Same as the four-argument form with applist2 null.
        reportAppList(uid, type, applist, null);
    }

    @Override
    public void reportAppList(long uid, String type, String applist, String applist2) {
        // Sends the report if either list is non-empty. Only applist is encrypted; applist2 is
        // sent as given.
        if ((applist != null && applist.length() != 0)
                || (applist2 != null && applist2.length() != 0)) {
            StatisContent content = new StatisContent();
            try {
                String act = Act.MBSDK_APPLIST.toString();
                // Common fields are filled into the content here, before the key is derived,
                // because the key is read from the act and time fields this call sets. That is
                // also why the later flags pass fillCommon false.
                CommonFiller.fillCommonNew(mContext, content, act, mAbstractConfig.getSdkVer());
                String key = content.get("act") + content.get("time") + KEY_MAGIC;
                // The DES key is the first 8 characters of the lowercased MD5 of act + time +
                // KEY_MAGIC. Because time is part of the content, the receiver can rebuild the
                // same key.
                key = Coder.encryptMD5(key).toLowerCase().substring(0, 8);
                L.debug(StatisAPI.class, "des key generated");
                applist = Coder.encryptDES(applist, key);
                L.debug(StatisAPI.class, "applist length is %d", applist.length());
            } catch (Exception e) {
                // If filling, hashing or encryption throws, this only logs, and the report
                // continues with whatever value applist holds at that point.
                L.error(StatisAPI.class, "encrypt exception %s", e);
            }
            content.put("uid", uid);
            content.put("type", type);
            content.put("applist", applist);
            content.put("applist2", applist2);
            // The app-list act with priority true gets order PRIORITY_INNER_SECOND (-1).
            reportStatisticContentInner(Act.MBSDK_APPLIST, content, false, false, true);// inner high priority report queue
        } else {
            L.warn(StatisAPI.class, "applist is empty，no report applist !");
        }
    }

    /**
     * report times event
     *
     * @param uid uid
     * @param eid event id
     */
    public void reportTimesEvent(long uid, String eid) {
        // With a null label and property this counts one occurrence of the event.
        reportTimesEvent(uid, eid, null);
    }

    /**
     * report times event
     *
     * @param uid   uid
     * @param eid   event id
     * @param label event label
     */
    public void reportTimesEvent(long uid, String eid, String label) {
        reportTimesEvent(uid, eid, label, null);
    }

    /**
     * report times report
     *
     * @param uid      uid
     * @param eid      eid
     * @param label    label
     * @param property property
     */
    public void reportTimesEvent(long uid, String eid, String label, Property property) {
        if (Util.empty(eid)) {
            L.error(this, "eid is not allow null.");
        } else {
            // Oversize eid or label values are only warned about here; they are still sent.
            if (eid.getBytes().length > MAX_EVENT_FIELD_BYTES) {
                L.warn(this, "eid[%s] bytes[%d] must under %d bytes.", eid, eid.getBytes().length,
                        MAX_EVENT_FIELD_BYTES);
            }
            if (!Util.empty(label)) {
                if (label.getBytes().length > MAX_EVENT_FIELD_BYTES) {
                    L.warn(this, "label[%s] bytes[%d] must under %d bytes.", label,
                            label.getBytes().length, MAX_EVENT_FIELD_BYTES);
                }
            }

            EventInfo mEventInfo = new EventInfo();
            // A times event always carries a count of 1. The label and property are attached to
            // the single element.
            EventElementInfo event = new EventElementInfo(eid, 1);
            event.addParam(label);
            event.setProperty(property);

            mEventInfo.addElem(event);
            // The encoded event string from EventInfo becomes the event field of reportEvent,
            // which also adds srvtm and sends it as an event act.
            String ev = mEventInfo.getResult();
            reportEvent(uid, ev);
        }
    }

    /**
     * report count event
     *
     * @param uid    uid
     * @param eid    event id
     * @param evalue statis count of event.such as uedit length.
     */
    public void reportCountEvent(long uid, String eid, double evalue) {
        reportCountEvent(uid, eid, evalue, null);
    }

    /**
     * report count event
     *
     * @param uid    uid
     * @param eid    event id
     * @param evalue statis count of event.such as uedit length.
     * @param label  event label
     */
    public void reportCountEvent(long uid, String eid, double evalue, String label) {
        reportCountEvent(uid, eid, evalue, label, null);
    }

    /**
     * report count event
     *
     * @param uid      uid
     * @param eid      event id
     * @param evalue   statis count of event.such as uedit length
     * @param label    event label
     * @param property property of element
     */
    public void reportCountEvent(long uid, String eid, double evalue, String label,
                                 Property property) {
        if (Util.empty(eid)) {
            L.error(this, "eid is not allow null.");
        } else {
            if (eid.getBytes().length > MAX_EVENT_FIELD_BYTES) {
                L.warn(this, "eid[%s] bytes[%d] must under %d bytes.", eid, eid.getBytes().length,
                        MAX_EVENT_FIELD_BYTES);
            }
            if (!Util.empty(label)) {
                if (label.getBytes().length > MAX_EVENT_FIELD_BYTES) {
                    L.warn(this, "label[%s] bytes[%d] must under %d bytes.", label,
                            label.getBytes().length, MAX_EVENT_FIELD_BYTES);
                }
            }

            EventInfo mEventInfo = new EventInfo();
            // The value is sent as text. Example: 2.5 becomes "2.5", and 3 becomes "3.0" because
            // it is a double.
            EventElementInfo event = new EventElementInfo(eid, String.valueOf(evalue));
            event.addParam(label);
            event.setProperty(property);

            mEventInfo.addElem(event);
            String ev = mEventInfo.getResult();
            reportEvent(uid, ev);
        }
    }

    @Override
    public void reportSdkList(long uid, String sdkList) {
        if (mContext == null || sdkList == null || sdkList.length() == 0) {
            L.warn(StatisAPI.class, "Input context is null || sdkList is null");
        } else {
            String enSdkList = sdkList;
            try {
                // The list is Base64-encoded from its UTF-8 bytes. If encoding fails, the plain
                // string is sent instead.
                byte[] bt = enSdkList.getBytes("UTF-8");
                enSdkList = Base64Util.encode(bt);
            } catch (UnsupportedEncodingException e) {
                L.error(StatisAPI.class, "encrypt exception %s", e);
            }
            StatisContent statisContent = new StatisContent();
            statisContent.put("uid", uid);
            statisContent.put("sdklist", enSdkList);
            reportStatisticContentInner(Act.MBSDK_SDKLIST, statisContent, true, false, false);
        }
    }

    @Override
    public boolean reportDevice(long uid) {
        // Sends only the device fields collected below, with no extra content.
        return reportDevice(uid, null);
    }

    @Override
    public boolean reportDevice(long uid, StatisContent content) {
        boolean ret = false;
        if (mContext == null) {
            L.warn(StatisAPI.class, "Input context is null");
        } else {
            StatisContent statisContent = new StatisContent();
            statisContent.put("uid", uid);
            statisContent.put("cpunum", ArdUtil.getCpuNum());
            statisContent.put("cpu", ArdUtil.getMaxCpuFreq());
            statisContent.put("memory", ArdUtil.getTotalMemory());
            statisContent.put("rot", ArdUtil.isRoot() ? 1 : 0);
            if (content != null) {
                // Caller fields are merged after the device fields, passing true as the second
                // argument, while the listener merge in reportStatisticContentInner passes false.
                statisContent.putContent(content, true);
            }
            ret = reportStatisticContentInner(Act.MBSDK_SDKDEVICE, statisContent, true, true, false);
        }
        return ret;
    }

    public boolean reportLocation(long uid, double lon, double lat, double alt) {
        boolean ret = false;
        if (mContext == null) {
            L.warn(StatisAPI.class, "Input context is null");
        } else {
            StatisContent statisContent = new StatisContent();
            statisContent.put("uid", uid);
            statisContent.put("lon", lon);
            statisContent.put("lat", lat);
            statisContent.put("alt", alt);
            CellLocation c = ArdUtil.getCellId(mContext);
            if (c != null) {
                // GSM and CDMA cells share the ceid and lac keys: GSM sends cell id and area code,
                // CDMA sends base station id and network id. Other cell types add neither key.
                if (c instanceof GsmCellLocation) {
                    statisContent.put("ceid", ((GsmCellLocation) c).getCid());
                    statisContent.put("lac", ((GsmCellLocation) c).getLac());
                } else if (c instanceof CdmaCellLocation) {
                    statisContent.put("ceid", ((CdmaCellLocation) c).getBaseStationId());
                    statisContent.put("lac", ((CdmaCellLocation) c).getNetworkId());
                }

            }

            WifiInfo wi = ArdUtil.getWifiInfo(mContext);
            if (wi != null) {
                statisContent.put("bssid", wi.getBSSID());
                statisContent.put("ssid", wi.getSSID());
                // java doc:dbm
                statisContent.put("rssi", wi.getRssi());
            }

            ret = reportStatisticContentInner(Act.MBSDK_LOCATION, statisContent, true, true, false);
        }
        return ret;
    }

    public boolean reportFeedback(long uid, String fbId, String cont, String link, String remk) {
        boolean ret = false;
        // Feedback needs non-empty cont. The other fields may be null, and no uid field is put
        // even though uid is a parameter.
        if (mContext == null || Util.empty(cont)) {
            L.warn(StatisAPI.class, "Input context is null||cont is null");
        } else {
            StatisContent statisContent = new StatisContent();
            statisContent.put("fbid", fbId);
            statisContent.put("cont", cont);
            statisContent.put("link", link);
            statisContent.put("remk", remk);
            ret = reportStatisticContentInner(Act.MBSDK_FBACK, statisContent, true, true, false);
        }
        return ret;
    }

    public void addActAdditionListener(ActListener listener) {
        // Listeners are looked up by act in reportStatisticContentInner, so one added here affects
        // every later built-in report for its act.
        mActListernerController.add(listener);
    }

    public void removeActAdditionListener(ActListener listener) {
        mActListernerController.remove(listener);
    }

    public void generateSession() {
        try {
            // The new session id is the first 20 characters of the MD5 result of a random UUID. On
            // failure the previous sessionId is kept.
            sessionId = Coder.encryptMD5(UUID.randomUUID().toString()).substring(0, 20);
            L.brief("generate new session:%s", sessionId);
        } catch (Exception e) {
            L.error(this, "generateSession exception:%s", e);
        }
    }

	/*
     * (non-Javadoc)
	 *
	 * @see com.yy.hiidostatis.defs.IStatisAPI#getSession()
	 */
    @Override
    public String getSession() {
        return sessionId;
    }

    /*
     * @see
     * com.yy.hiidostatis.defs.IStatisAPI#setSession(java.lang.String)
     */
    @Override
    public void setSession(String session) {
        // Any string, including null, is taken as is and sent in later reports.
        sessionId = session;
    }

    /*
     * (non-javadoc)
     *
     * @see
     * com.yy.hiidostatis.defs.IStatisAPI#create()
     */
    @Override
    public IStatisAPI create() {
        // Returns a fresh instance that needs its own init; it shares no state with this one.
        return new StatisAPI();
    }

    /**
     * Clears the session and launch time. Until reportRun and generateSession or setSession run
     * again, reports carry a null sessionid and leave out dur and ltime.
     */
    public void exit() {
        sessionId = null;
        launchTime = null;
    }

    @Override
    public Long getLaunchTime() {
        return launchTime;
    }

}
