/*
 * Sends analytics events as HTTP GET requests. Each public method builds a query suffix from
 * shared fields plus an event id and a URL-encoded description. The same suffix is then sent to
 * two collection endpoints. Requests run as AsyncTasks on a private pool of three threads, and
 * their results are only logged, so reporting never blocks the caller or throws to it.
 */
package com.melvator.boxgamenative.util;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

// 打点相关
public class ReportUtil {
    private static final String TAG = "ReportUtil";
    private static final String PRODUCT_NAME = "selbezo_lygame";
    private static final String OLD_BASE_URL = "http://stat.report.example/data.do?act=/event";
    private static final String NEW_BASE_URL = "http://ylog.report.example/c.gif?act=zhwebevent";
    /**
     * Shared by every report; at most three requests run at once and the rest wait in the pool's
     * queue.
     */
    private static Executor sExecutor = Executors.newFixedThreadPool(3);

    /**
     * Builds the query part common to every event, starting with "&" so it can follow base URLs
     * that already carry a query. Only eid_desc is encoded elsewhere; these values are appended as
     * given. An empty uuid is left out, an empty gse becomes "s1" and an empty rso becomes
     * "from_desktop". For example, gse "" and rso null give "&gse=s1&rso=from_desktop".
     */
    private static String buildCommonUrl(String game, String sessionId, String engineId, String uuid, String gse, String rso) {
        StringBuilder sb = new StringBuilder();
        sb.append("&dty=pas&session_type=game");
        sb.append("&pro=").append(PRODUCT_NAME);
        sb.append("&session_id=").append(sessionId);
        sb.append("&mid=").append(engineId);
        if (!TextUtils.isEmpty(uuid)) {
            sb.append("&uuid=").append(uuid);
        }
        sb.append("&game=").append(game);
        if (TextUtils.isEmpty(gse)) {
            gse = "s1";
        }
        sb.append("&gse=").append(gse);

        if (TextUtils.isEmpty(rso)) {
            rso = "from_desktop";
        }
        sb.append("&rso=").append(rso);
        return sb.toString();
    }

    /**
     * The request runs off the calling thread. A non-200 code is logged as an error and an
     * IOException is printed; neither reaches the caller. The connection is disconnected in
     * finally in every case.
     */
    private static void doReport(String url) {
        LogUtil.LOGD("report url: " + url);
        AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {

            @Override
            protected Void doInBackground(String... strings) {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(strings[0]).openConnection();
                    connection.connect();
                    int response = connection.getResponseCode();
                    if (response != HttpURLConnection.HTTP_OK) {
                        LogUtil.LOGE("report failed " + response + " for " + strings[0]);
                    } else {
                        LogUtil.LOGD("report success " + response + " for " + strings[0]);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                return null;
            }
        };

        task.executeOnExecutor(sExecutor, url);
    }

    /**
     * The caller supplies every common field. eventDest is added only when non-empty, and if
     * encoding fails an empty eid_desc is sent instead.
     */
    public static void reportEvent(
            String eventID,
            String eventDest,
            String game,
            String sessionId,
            String engineId,
            String uuid,
            String gse,
            String rso) {


        StringBuilder sb = new StringBuilder();
        sb.append(buildCommonUrl(game, sessionId, engineId, uuid, gse, rso));
        sb.append("&eid=").append(eventID);
        if (!TextUtils.isEmpty(eventDest)) {
            try {
                String encoded = URLEncoder.encode(eventDest, "utf-8");
                sb.append("&eid_desc=").append(encoded);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                sb.append("&eid_desc=").append("");
            }
        }

        // Both URLs share one suffix, so each event produces two requests.
        String suffix = sb.toString();
        String oldUrl = OLD_BASE_URL + suffix;
        String newUrl = NEW_BASE_URL + suffix;
        doReport(oldUrl);
        doReport(newUrl);
    }

    /**
     * Fills the common fields itself: the telephony device id as mid, the UUID read from file as
     * both session_id and uuid, and gse fixed to "1". Unlike reportEvent, eventDest is always
     * encoded, and if encoding fails the event id is sent as the description.
     */
    public static void reportGameEvent(Context context, String eventID, String eventDest, String game, String rso) {
        String engineId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        String uuid = Util.getUUIDFromFile();
        StringBuilder sb = new StringBuilder();
        sb.append(buildCommonUrl(game, uuid, engineId, uuid, "1", rso));
        sb.append("&eid=").append(eventID);
        try {
            String encoded = URLEncoder.encode(eventDest, "utf-8");
            sb.append("&eid_desc=").append(encoded);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            sb.append("&eid_desc=").append(eventID);
        }

        String suffix = sb.toString();
        String oldUrl = OLD_BASE_URL + suffix;
        String newUrl = NEW_BASE_URL + suffix;
        doReport(oldUrl);
        doReport(newUrl);
    }

    /**
     * Uses the same field set as reportGameEvent, with a fixed event id and a fixed Chinese
     * description; the English id serves as the fallback description.
     */
    public static void reportGameDownloadCompleteEvent(Context context, String game, String rso) {
        String engineId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        String uuid = Util.getUUIDFromFile();
        StringBuilder sb = new StringBuilder();
        sb.append(buildCommonUrl(game, uuid, engineId, uuid, "1", rso));
        sb.append("&eid=").append("game/download/complete");
        try {
            String encoded = URLEncoder.encode("游戏/下载/完成", "utf-8");
            sb.append("&eid_desc=").append(encoded);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            sb.append("&eid_desc=").append("game/download/complete");
        }

        String suffix = sb.toString();
        String oldUrl = OLD_BASE_URL + suffix;
        String newUrl = NEW_BASE_URL + suffix;
        doReport(oldUrl);
        doReport(newUrl);
    }

    /**
     * The install counterpart of the download report; only the fixed event id and description
     * differ.
     */
    public static void reportGameInstallCompleteEvent(Context context, String game, String rso) {
        String engineId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        String uuid = Util.getUUIDFromFile();
        StringBuilder sb = new StringBuilder();
        sb.append(buildCommonUrl(game, uuid, engineId, uuid, "1", rso));
        sb.append("&eid=").append("game/install/complete");
        try {
            String encoded = URLEncoder.encode("游戏/安装/完成", "utf-8");
            sb.append("&eid_desc=").append(encoded);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            sb.append("&eid_desc=").append("game/install/complete");
        }

        String suffix = sb.toString();
        String oldUrl = OLD_BASE_URL + suffix;
        String newUrl = NEW_BASE_URL + suffix;
        doReport(oldUrl);
        doReport(newUrl);
    }
}
