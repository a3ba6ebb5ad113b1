/*
 * A thin front over StatisticsCore: each method passes its call on and names the default keys and
 * the scope of each report. setFromApp, setCref and setRef store defaults, which addDefaultParams
 * puts on page reports and on fillPageInfo's content.
 */
package com.dallevex.statistics;

import android.content.Context;

import com.dallevex.statistics.core.StatisticsContent;
import com.dallevex.statistics.core.StatisticsOption;

/**
 * The entry LiveStaticsicsSdk calls: the same core as LiveStatistics (StatisticsCore).
 */
public class StatisticsSdk {
    public static void init(Context context, StatisticsOption option) {
        StatisticsCore.init(context, option);
    }

    /**
     * Throws IllegalStateException until the core has an uploader, that is, until the first init.
     */
    public static void checkSDKInit() {
        if (!StatisticsCore.isInit()) {
            throw new IllegalStateException("StatisticsSdk is not initialised: call init first");
        }
    }

    public static Context getContext() {
        return StatisticsCore.getContext();
    }

    public static String getSessionId() {
        return StatisticsCore.getSessionPrefix();
    }

    public static void setUid(Long uid) {
        StatisticsCore.setUserId(uid);
    }

    public static void setFromApp(String app) {
        StatisticsCore.setDefaultParam("from", app);
    }

    public static void setCref(String cref) {
        StatisticsCore.setDefaultParam("cref", cref);
    }

    public static void setRef(String ref) {
        StatisticsCore.setDefaultParam("ref", ref);
    }

    public static void setSessionTimeOut(long timeOut) {
        StatisticsCore.setSessionTimeout(timeOut);
    }

    public static void onPageStart(String page) {
        StatisticsCore.onPageResumed(page);
    }

    public static void onPagePause(String page) {
        StatisticsCore.onPagePaused(page);
    }

    public static void fillPageInfo(StatisticsContent content) {
        StatisticsCore.addDefaultParams(content);
    }

    public static void reportStatisticContentAll(StatisticsContent content) {
        // Sent with scope "content" and with no event id or duration.
        StatisticsCore.report("content", null, null, content);
    }

    public static void reportAllEvent(String eid, String eidDesc, Long duration, StatisticsContent content) {
        // A null content is replaced, so the event still goes out with just its core fields.
        if (content == null) {
            content = new StatisticsContent();
        }
        if (eidDesc != null) {
            // The description travels as "eid_desc" beside the event id, which report puts under
            // "eid".
            content.put("eid_desc", eidDesc);
        }
        StatisticsCore.report("event", eid, duration, content);
    }
}
