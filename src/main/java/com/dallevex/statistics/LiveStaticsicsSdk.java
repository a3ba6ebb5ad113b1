/*
 * Wraps StatisticsSdk with live-channel reporting: most calls pass straight through, while
 * reportLiveEvent first merges fields from an optional LiveCommonFieldProvider plus live cref/ref
 * values. A channel session runs from chnStartUp to chnEndUp, using the static chnStartUpTime and
 * subSessionId as shared state, and a repeating Counter sends "heartbeat" events in between. init
 * must run before chnStartUp so the counter has its callback. Page tracking comes either from
 * manual onResume/onPause calls or from registerActivityLifecycleMonitor, which turns the manual
 * calls into no-ops.
 */
package com.dallevex.statistics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.dallevex.statistics.core.StatisticsContent;
import com.dallevex.statistics.core.StatisticsOption;
import com.dallevex.statistics.log.SLog;
import com.dallevex.statistics.util.Counter;
import com.dallevex.statistics.util.StatisticsThread;
import com.dallevex.statistics.util.Util;

import java.util.Map;

public class LiveStaticsicsSdk {

    private static String TAG = "LiveStaticsicsSdk";

    /**
     * Start of the current channel session in epoch milliseconds, or null when none is running;
     * live events send a null duration while it is null.
     */
    private static Long chnStartUpTime;

    /**
     * Joined with the base SDK session id as "session_id" in fillLiveCommon, and only while both
     * are non-null.
     */
    private static String subSessionId;

    /**
     * 1 * 60 * 1000 = 60000 ms. It is declared above the counter field because static initializers
     * run in textual order; declared later, the counter would read 0.
     */
    private static long CHANNEL_HEART_BEAT_INTERVAL = 1 * 60 * 1000;

    /**
     * Once true, the manual onPause/onResume return early, since the registered lifecycle
     * callbacks already report every resume and pause.
     */
    private static boolean autoRegisterActivityLife;

    private static LiveCommonFieldProvider liveCommonFieldProvider;

    /**
     * Its callback is attached only in init; chnStartUp starts it and chnEndUp stops it.
     */
    private static final Counter channleHeartbeatInvoker = new Counter(StatisticsThread.getTimerHandler(), 0, CHANNEL_HEART_BEAT_INTERVAL, true);

    private static final Counter.Callback channelHeartBeatCallback = new Counter.Callback() {
        @Override
        public void onCount(int counter) {
            channelHeartBeat();
        }
    };

    private static String liveCref;
    private static String liveRef;

    public static synchronized void init(Context context, StatisticsOption option) {
            StatisticsSdk.init(context, option);

        channleHeartbeatInvoker.setCallback(channelHeartBeatCallback);
    }

    public static void reportStatisticContentAll(StatisticsContent statisticsContent) {
            StatisticsSdk.reportStatisticContentAll(statisticsContent);
    }

    public static void reportEvent(String eid, String eidDesc, long duration, StatisticsContent statisticsContent) {
            StatisticsSdk.reportAllEvent(eid, eidDesc, duration, statisticsContent);
    }

    /**
     * A null content is replaced so fillLiveCommon always has a map to write into. Unlike
     * reportEvent, this path adds the live common fields.
     */
    public static void reportLiveEvent(String eid, String eidDesc, Long duration, StatisticsContent statisticsContent) {
        if (statisticsContent == null) {
            statisticsContent = new StatisticsContent();
        }
        fillLiveCommon(statisticsContent);
        StatisticsSdk.reportAllEvent(eid, eidDesc, duration, statisticsContent);
    }


    public static void setUid(Long uid) {
            StatisticsSdk.setUid(uid);
    }

    public static void setLiveCommonFieldProvider(LiveCommonFieldProvider liveCommonFieldProvider) {
        LiveStaticsicsSdk.liveCommonFieldProvider = liveCommonFieldProvider;
    }


    //======================= 事件收集部分 ================================================

    public static void setFromApp(String app) {

            StatisticsSdk.setFromApp(app);
    }

    public static void setSessionTimeOut(long timeOut) {
            StatisticsSdk.setSessionTimeOut(timeOut);
    }

    /**
     * Reports the Activity's class name as the page; the resume counterpart must use the same name
     * for the pair to match.
     */
    public static void onPause(Activity activity) {
        if (activity == null || autoRegisterActivityLife) {
            return;
        }

        StatisticsSdk.onPagePause(activity.getClass().getName());
    }

    public static void onResume(Activity activity) {
        if (activity == null || autoRegisterActivityLife) {
            return;
        }

        StatisticsSdk.onPageStart(activity.getClass().getName());
    }


    /**
     * Sets subSessionId before reporting, so the "startup" event already carries the combined
     * session_id. isactive is 1 when the app is in the foreground, else 0.
     */
    public static void chnStartUp() {
            StatisticsSdk.checkSDKInit();
        SLog.info(TAG, "chnStartUp");
        subSessionId = Util.generateSession();
        chnStartUpTime = System.currentTimeMillis();
        StatisticsContent statisticsContent = new StatisticsContent();
        statisticsContent.put("isactive", Util.isForeground(StatisticsSdk.getContext()) ? 1 : 0);
        StatisticsSdk.fillPageInfo(statisticsContent);
        reportLiveEvent("startup", null, null, statisticsContent);
        channleHeartbeatInvoker.start(0);
    }

    /**
     * Reports "endup" before clearing the session fields so the event still has its session_id.
     * For example, a start at t=1000 and an end at t=61000 give duration 60000. Without a prior
     * startup, duration is null.
     */
    public static void chnEndUp() {
            StatisticsSdk.checkSDKInit();
        SLog.info(TAG, "chnEndUp");
        Long duration = null;
        if (null != chnStartUpTime) {
            duration = System.currentTimeMillis() - chnStartUpTime;
        }
        StatisticsContent statisticsContent = new StatisticsContent();
        statisticsContent.put("isactive", Util.isForeground(StatisticsSdk.getContext()) ? 1 : 0);
        StatisticsSdk.fillPageInfo(statisticsContent);
        reportLiveEvent("endup", null, duration, statisticsContent);
        subSessionId = null;
        chnStartUpTime = null;
        channleHeartbeatInvoker.stop();
    }


    /**
     * Gives the session a new sub-id but keeps chnStartUpTime, so duration still counts from the
     * original startup. Unlike startup and endup, it skips checkSDKInit and sends no isactive
     * field.
     */
    public static void onMultiLineSwitch() {
        SLog.info(TAG, "onMultiLineSwitch");
        Long duration = null;
        subSessionId = Util.generateSession();
        if (null != chnStartUpTime) {
            duration = System.currentTimeMillis() - chnStartUpTime;
        }
        StatisticsContent statisticsContent = new StatisticsContent();
        StatisticsSdk.fillPageInfo(statisticsContent);
        reportLiveEvent("videoload", null, duration, statisticsContent);
    }


    /**
     * Requires StatisticsSdk.getContext() to return an Application; otherwise the cast throws.
     */
    public static void registerActivityLifecycleMonitor() {
            StatisticsSdk.checkSDKInit();
        autoRegisterActivityLife = true;


        Application application = (Application) StatisticsSdk.getContext();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Resumed pages use the bare class name, without the suffix that onActivityPaused
                // may add.
                StatisticsSdk.onPageStart(activity.getClass().getName());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // With a provider set and an ayyuid present, the paused page name gets a "." + ayyuid suffix, for
                // example "com.x.MainActivity.123".
                String curl = activity.getClass().getName();
                if (liveCommonFieldProvider != null) {
                    Map<String, String> commons = liveCommonFieldProvider.getLiveCommonField();
                    String ayyuid = commons == null ? null : commons.get("ayyuid");
                    if (!TextUtils.isEmpty(ayyuid)) {
                        curl = curl + "." + ayyuid;
                    }
                }
                StatisticsSdk.onPagePause(curl);
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    /**
     * cref/ref set here go to the base SDK, while setLiveCref/setLiveRef values are only applied
     * to live events.
     */
    public static void setCref(String cref) {
        StatisticsSdk.setCref(cref);
    }
    public static void setRef(String ref) {
        StatisticsSdk.setRef(ref);
    }


    public static void setLiveCref(String cref) {
        LiveStaticsicsSdk.liveCref = cref;
    }
    public static void setLiveRef(String ref) {
        LiveStaticsicsSdk.liveRef = ref;
    }

    /**
     * Runs on every count of the heartbeat counter. If chnEndUp has already cleared the start
     * time, the heartbeat is still sent, with a null duration.
     */
    private static void channelHeartBeat() {
        StatisticsContent statisticsContent = new StatisticsContent();
        Long duration = null;
        if (chnStartUpTime != null) {
            duration = System.currentTimeMillis() - chnStartUpTime;
        }
        statisticsContent.put("isactive", Util.isForeground(StatisticsSdk.getContext()) ? 1 : 0);
        StatisticsSdk.fillPageInfo(statisticsContent);
        reportLiveEvent("heartbeat", null, duration, statisticsContent);
    }



    /**
     * With no provider set, nothing is added, including session_id and the live cref/ref. For
     * example, base session "abc" and sub-session "x1" give session_id "abc/x1". Null or empty
     * cref/ref values are not written.
     */
    private static void fillLiveCommon(StatisticsContent statisticsContent) {
        if (null != liveCommonFieldProvider) {
            Map<String, String> commons = liveCommonFieldProvider.getLiveCommonField();
            if (null != commons && commons.size() > 0) {
                statisticsContent.putAll(commons);
            }
            String passport_uid = StatisticsSdk.getSessionId();
            if (null != subSessionId && null != passport_uid) {
                statisticsContent.put("session_id", passport_uid + "/" + subSessionId);
            }
            if(!TextUtils.isEmpty(liveCref)){
                statisticsContent.put("cref", liveCref);
            }
            if(!TextUtils.isEmpty(liveRef)){
                statisticsContent.put("ref", liveRef);
            }
        }

    }

}
