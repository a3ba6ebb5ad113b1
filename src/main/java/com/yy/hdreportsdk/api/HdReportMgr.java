/*
 * Builds report URLs for each app id and sends them as plain GET requests on one background
 * thread. getHdReportApi gives back the same Api object for an app id every time. report encodes
 * the query and adds it to pending. It then flushes at once, or it starts one 30-second timer when
 * pending was empty, so the reports made in that time go out together. flush takes everything
 * queued under the lock and hands that batch to the sender thread.
 */
package com.yy.hdreportsdk.api;

import android.util.Log;

import com.yy.hdreportsdk.defs.StatisConfig;
import com.yy.hdreportsdk.defs.StatisContent;
import com.yy.hdreportsdk.defs.interf.IHdReportApi;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One report api per app id. A report is a GET of reportUrl?appid=&act=&fields...; with the
 * report timer off it goes at once, otherwise with the others of the next 30 s.
 */
public class HdReportMgr {
    /**
     * Guarded by the lock of the synchronized getHdReportApi, since a HashMap is not safe for
     * concurrent use on its own.
     */
    private static final Map<String, Api> apis = new HashMap<>();
    /**
     * Volatile so the sender thread sees a change made by setLogOn from another thread.
     */
    private static volatile boolean logOn;
    /**
     * One thread both runs the timers and performs the sends, so requests go out one at a time, in
     * the order they were submitted.
     */
    private static final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor();

    public static void setLogOn(boolean on) {
        logOn = on;
    }

    public static synchronized IHdReportApi getHdReportApi(String appId) {
        Api api = apis.get(appId);
        if (api == null) {
            api = new Api(appId);
            apis.put(appId, api);
        }
        return api;
    }

    static class Api implements IHdReportApi {
        private final String appId;
        private StatisConfig config = new StatisConfig();
        private final List<String> pending = new ArrayList<>();

        Api(String appId) {
            this.appId = appId;
        }

        @Override
        public StatisConfig getStatisConfig() {
            return config;
        }

        @Override
        public void init(StatisConfig config) {
            this.config = config;
        }

        @Override
        public void report(String act, StatisContent content) {
            try {
                // reportUrl is used as given, and only the parameters are encoded. For example,
                // app id "a b", act "open" and field page=home give reportUrl +
                // "?appid=a+b&act=open&page=home".
                StringBuilder url = new StringBuilder(config.getReportUrl()).append("?appid=")
                        .append(URLEncoder.encode(appId, "UTF-8")).append("&act=").append(URLEncoder.encode(act, "UTF-8"));
                for (Map.Entry<String, String> f : content.getFields().entrySet()) {
                    url.append('&').append(URLEncoder.encode(f.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(f.getValue(), "UTF-8"));
                }
                boolean first;
                synchronized (pending) {
                    // first is true only for the report that finds the queue empty, so one timer
                    // covers a whole batch. Later reports join that batch until flush empties the
                    // queue.
                    first = pending.isEmpty();
                    pending.add(url.toString());
                }
                if (!config.isOpenReportTimer()) {
                    flush();
                } else if (first) {
                    sender.schedule(new Runnable() {
                        @Override
                        public void run() {
                            flush();
                        }
                    }, 30, TimeUnit.SECONDS);
                }
            } catch (Exception e) {
                // Any failure while building the URL drops just this report, and nothing is queued
                // for it.
                Log.w("HdReportMgr", "report " + act + " failed: " + e);
            }
        }

        void flush() {
            final List<String> urls;
            synchronized (pending) {
                // Copying and clearing under the same lock means a report added while sending is
                // in progress lands in the next batch, and no URL is sent twice.
                urls = new ArrayList<>(pending);
                pending.clear();
            }
            sender.execute(new Runnable() {
                @Override
                public void run() {
                    for (String u : urls) {
                        try {
                            HttpURLConnection conn = (HttpURLConnection) new URL(u).openConnection();
                            conn.setConnectTimeout(10000);
                            conn.setReadTimeout(10000);
                            // Asking for the response code is what makes the request go out. The
                            // body is never read.
                            int code = conn.getResponseCode();
                            conn.disconnect();
                            if (logOn) {
                                Log.d("HdReportMgr", "sent " + u + ": " + code);
                            }
                        } catch (Exception e) {
                            if (logOn) {
                                Log.d("HdReportMgr", "send " + u + " failed: " + e);
                            }
                        }
                    }
                }
            });
        }
    }
}
