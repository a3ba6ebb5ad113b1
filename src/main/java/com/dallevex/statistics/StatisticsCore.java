/*
 * Every report goes through report, which stamps scope, event, duration, user and session on its
 * params and queues them on the ReportUploader made by the first init. Page calls keep the current
 * page and its start time. A resume after a long enough pause starts a new session id.
 * addDefaultParams adds the page and the stored defaults to any params.
 */
package com.dallevex.statistics;

import android.content.Context;

import com.dallevex.statistics.report.ReportParams;
import com.dallevex.statistics.report.ReportUploader;
import com.dallevex.statistics.report.StatisticsConfig;
import com.dallevex.statistics.util.CommonUtils;

import java.util.Map;
import java.util.TreeMap;

/**
 * The SDK's core: holds the context, the user, the session and the page, and hands each report
 * to the uploader. Reports made before init are dropped.
 */
public class StatisticsCore {
    private static Context context;
    private static ReportUploader uploader;
    private static boolean started;
    private static Long userId;
    private static String sessionPrefix;
    private static long heartbeatInterval = 60 * 1000;
    /**
     * In milliseconds; thirty seconds by default.
     */
    private static long sessionTimeout = 30 * 1000;
    private static String currentPage;
    private static long pageStartTime;
    private static long lastPauseTime;
    private static final Map<String, String> defaults = new TreeMap<>();

    /**
     * Only the first call counts; later ones return once the uploader exists, whatever config they
     * pass.
     */
    public static synchronized void init(Context applicationContext, StatisticsConfig config) {
        if (uploader != null) {
            return;
        }
        // Keeps the application context when there is one, so the statics do not hold an activity.
        context = applicationContext.getApplicationContext() != null
                ? applicationContext.getApplicationContext() : applicationContext;
        sessionPrefix = CommonUtils.generateSession();
        uploader = new ReportUploader(context, config.getEndpoint());
    }

    public static boolean isInit() {
        return uploader != null;
    }

    public static void start() {
        started = true;
    }

    public static Context getContext() {
        return context;
    }

    public static String getSessionPrefix() {
        return sessionPrefix;
    }

    public static void setUserId(Long id) {
        userId = id;
    }

    public static void setHeartbeatInterval(long interval) {
        heartbeatInterval = interval;
    }

    public static long getHeartbeatInterval() {
        return heartbeatInterval;
    }

    /** A page resumed after the app was away longer than this starts a new session. */
    public static void setSessionTimeout(long timeout) {
        sessionTimeout = timeout;
    }

    public static void setDefaultParam(String key, String value) {
        synchronized (defaults) {
            defaults.put(key, value);
        }
    }

    public static void onPageResumed(String page) {
        long now = System.currentTimeMillis();
        // lastPauseTime 0 means there has been no pause yet. With a pause at 100000 ms and a
        // resume at 140000 ms, the 40000 ms gap passes the 30000 ms default, so a new session id
        // is made.
        if (lastPauseTime != 0 && now - lastPauseTime > sessionTimeout) {
            sessionPrefix = CommonUtils.generateSession();
        }
        currentPage = page;
        pageStartTime = now;
        ReportParams params = new ReportParams();
        addDefaultParams(params);
        report("page", "pagestart", null, params);
    }

    public static void onPagePaused(String page) {
        long now = System.currentTimeMillis();
        lastPauseTime = now;
        ReportParams params = new ReportParams();
        addDefaultParams(params);
        // Put after the defaults, so the paused page wins over the current page or over a default
        // named curl.
        params.put("curl", page);
        // The duration runs from the last resume; with no resume yet, it is left out.
        report("page", "pageend", pageStartTime == 0 ? null : now - pageStartTime, params);
    }

    /** The current page and the values set with setDefaultParam. */
    public static void addDefaultParams(ReportParams params) {
        if (currentPage != null) {
            params.put("curl", currentPage);
        }
        synchronized (defaults) {
            // Defaults go in after curl, so a default with that key replaces the page; the TreeMap
            // adds them in key order.
            params.putAll(defaults);
        }
    }

    public static void report(String scope, String event, Long durationMs, ReportParams params) {
        if (uploader == null) {
            return;
        }
        // These keys are set last, so they replace any values a caller put in params under the
        // same names.
        params.put("scope", scope);
        if (event != null) {
            params.put("eid", event);
        }
        if (durationMs != null) {
            params.putLong("dur", durationMs);
        }
        if (userId != null) {
            params.putLong("uid", userId);
        }
        if (sessionPrefix != null) {
            params.put("sid", sessionPrefix);
        }
        uploader.enqueue(params);
    }
}
