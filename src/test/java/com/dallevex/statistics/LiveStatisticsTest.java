/*
 * Robolectric tests of the statistics SDK's disk queue. The first test runs a local HTTP server
 * that stores each POST body and reports an event while no network is active. It checks that one
 * record file appears under files/statistics and survives the upload run. Then it turns Wi-Fi on,
 * broadcasts the connectivity change and waits for the body to reach the server and the file to
 * vanish. The second test drives DiskReportStore directly: a record written at time 1000 is taken
 * by a batch with cut-off 2000, and keeps coming back until markSent is called with true.
 */
package com.dallevex.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dallevex.statistics.cache.DiskReportStore;
import com.dallevex.statistics.cache.ReportRecord;
import com.dallevex.statistics.core.StatisticsContent;
import com.dallevex.statistics.core.StatisticsOption;
import com.dallevex.statistics.jce.DataInfo;
import com.duowan.taf.jce.JceInputStream;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/** Statistics: an event is recorded, kept on disk while offline and uploaded once online. */
@RunWith(RobolectricTestRunner.class)
public class LiveStatisticsTest {

    private static File[] cached(Context context) {
        // listFiles returns null while the folder does not exist yet, which counts as no files.
        File[] files = new File(context.getFilesDir(), "statistics").listFiles();
        return files == null ? new File[0] : files;
    }

    /** Waits for the SDK's thread, at most 10 s (as the other tests wait for theirs: a busy 2-core machine). */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms each; on timeout it just returns, and the assertion after it
        // reports the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void eventKeptWhileOfflineIsUploadedWhenOnline() throws Exception {
        final List<String> posted = Collections.synchronizedList(new ArrayList<String>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/statistics", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads chunk by chunk until read stops returning data, so bodies longer than 4096
            // bytes are kept whole.
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            // Decoded as UTF-8 so the non-ASCII field value can be searched for below.
            posted.add(body.toString("UTF-8"));
            // The length 2 is the byte count of "ok".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null active network makes the device look offline before the SDK starts.
            shadowOf(cm).setActiveNetworkInfo(null);

            StatisticsOption option = new StatisticsOption();
            option.setEndpoint("http://127.0.0.1:" + server.getAddress().getPort() + "/statistics");
            // The SDK is initialized only after the network is removed and the endpoint points at
            // the local server.
            LiveStaticsicsSdk.init(app, option);
            StatisticsContent content = new StatisticsContent();
            content.put("parm1", "动态");
            LiveStaticsicsSdk.reportEvent("addBaike", "news", 0, content);

            waitFor(() -> cached(app).length == 1);
            assertEquals(1, cached(app).length);

            // the first upload run comes while offline: nothing is sent, the record stays
            ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
            // The upload runs off the main thread, so a short real-time pause gives it time to act
            // before checking that nothing was posted.
            Thread.sleep(300);
            assertTrue(posted.isEmpty());
            assertEquals(1, cached(app).length);

            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // The broadcast tells the SDK the network is back. The main looper is idled once for
            // the receiver and then moved 6 s forward for the next upload run.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            ShadowLooper.idleMainLooper();
            ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);

            // Both the post and the file removal are awaited, since they are separate steps.
            waitFor(() -> !posted.isEmpty() && cached(app).length == 0);
            // Exactly one post: the offline run sent nothing and the record went out once.
            assertEquals(1, posted.size());
            assertTrue(posted.get(0).contains("addBaike"));
            assertTrue(posted.get(0).contains("动态"));
            assertTrue(posted.get(0).contains("news"));
            assertEquals(0, cached(app).length);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void diskRecordsOfEarlierRunsAreTakenUntilMarkedSent() {
        Context context = RuntimeEnvironment.getApplication();
        DiskReportStore store = new DiskReportStore(context);
        TreeMap<String, String> fields = new TreeMap<>();
        fields.put("eid", "startup");
        ReportRecord record = new ReportRecord();
        // The payload is the serialized DataInfo; the extra bytes are what markSent is later given
        // to identify this record.
        record.setPayload(new DataInfo(fields).toByteArray());
        record.setExtra(new byte[] {1, 2, 3});
        record.setSendTime(1000);
        store.add(record);

        // only records written before the cut-off (this run's start) are taken
        assertTrue(store.takeBatch(10, 1000).isEmpty());
        // With batch size 10 and cut-off 2000, the record of send time 1000 qualifies.
        Collection<ReportRecord> batch = store.takeBatch(10, 2000);
        assertEquals(1, batch.size());
        ReportRecord read = batch.iterator().next();
        DataInfo info = new DataInfo();
        info.readFrom(new JceInputStream(read.getPayload()));
        // Re-serializing the read DataInfo and comparing its bytes with the original shows that
        // the store kept the payload intact.
        assertEquals(new String(new DataInfo(fields).toByteArray()), new String(info.toByteArray()));

        // markSent with false leaves the record in the store, so the next batch still returns it;
        // with true it is gone from later batches.
        store.markSent(new Object[] {read.getExtra()}, false);
        assertEquals(1, store.takeBatch(10, 2000).size());
        store.markSent(new Object[] {read.getExtra()}, true);
        assertTrue(store.takeBatch(10, 2000).isEmpty());
    }
}
