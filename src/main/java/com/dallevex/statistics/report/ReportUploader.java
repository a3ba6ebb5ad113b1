/*
 * Queues reports and sends them to one endpoint in batches. enqueue encodes params on the
 * TaskScheduler and adds the record to a ReportCache. uploadTask copies the head of the cache's
 * memory list, posts it as one SDKReport, removes it on success and backs off after failures. A
 * one-off thread drains takeBatch output from the store at startup, and a connectivity receiver
 * restarts the task early when the network returns after failures. A send succeeds when
 * NetworkClient.post returns a non-null body.
 */
package com.dallevex.statistics.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.duowan.taf.jce.JceInputStream;
import com.dallevex.statistics.cache.ReportCache;
import com.dallevex.statistics.cache.ReportRecord;
import com.dallevex.statistics.cache.ReportStore;
import com.dallevex.statistics.log.Logger2;
import com.dallevex.statistics.util.NetworkClient;
import com.dallevex.statistics.util.TaskScheduler;
import com.dallevex.statistics.util.CommonUtils;
import com.dallevex.statistics.jce.DataInfo;
import com.dallevex.statistics.jce.SDKReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ReportUploader {

    private ReportStore cache;
    private DataInfo header = new DataInfo();
    /**
     * Fixed once when the class loads, set one millisecond early, and passed to takeBatch by the
     * startup thread.
     */
    private static final long launchTime = System.currentTimeMillis() - 1;
    private Context context;
    private String endpoint;
    private String tag = ReportUploader.class.getSimpleName();

    /**
     * Base delay, used for the first run after construction. Each later run waits
     * retryDelay*(failCount+1): 5000 ms after a success, 10000 ms after one failure, 15000 ms
     * after two, with no upper bound.
     */
    private long retryDelay = 5000;
    private int failCount = 0;

    public ReportUploader(Context context, String endpoint) {
        this.cache = new ReportCache(context);
        this.context = context;
        this.endpoint = endpoint;
        TaskScheduler.postDelayed(uploadTask, retryDelay);
        startUploadThread();
        registerNetworkReceiver();
    }

    private Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            if (NetworkClient.isNetworkAvailable(context)) {
                // Each run sends up to six batches of up to 400 records, so at most 2400. An empty
                // batch ends the run and does not count as a failure.
                for (int i = 0; i <= 5; i++) {
                    Collection<ReportRecord> payload = cache.copyHead(400);
                    if (payload == null || payload.isEmpty()) {
                        break;
                    }
                    // A failed batch ends the run, and any remaining batches wait for the retry.
                    if (!upload(payload, false)) {
                        failCount ++;
                        TaskScheduler.postDelayed(uploadTask, retryDelay*(failCount + 1));
                        return;
                    } else {
                        failCount = 0;
                    }
                }
                TaskScheduler.postDelayed(uploadTask, retryDelay*(failCount + 1));
            } else {
                // Having no network also counts as a failure, so the wait keeps growing while
                // offline until the receiver resets it.
                failCount ++;
                TaskScheduler.postDelayed(uploadTask, retryDelay*(failCount + 1));
            }
        }
    };

    private boolean upload(Collection<ReportRecord> samples, boolean flush) {
        long beginTime = System.currentTimeMillis();

        if (samples != null && samples.size() > 0) {
            Iterator<ReportRecord> iter = samples.iterator();
            ArrayList<DataInfo> dataList = new ArrayList<>();

            int size = samples.size();
            Object[] uuids = new Object[size];

            for (int i = 0; i < size; i++) {
                ReportRecord sample = iter.next();
                DataInfo info = sample.getInfo();
                // A record without a decoded info is rebuilt from its encoded payload.
                if (sample.getInfo() == null) {
                    JceInputStream ios = new JceInputStream(sample.getPayload());
                    info = new DataInfo();
                    info.readFrom(ios);
                }
                dataList.add(info);
                // extra holds the uuid bytes, and this array is what markSent receives for the
                // whole batch.
                uuids[i] = sample.getExtra();
            }
            SDKReport report = new SDKReport();
            report.setVBody(dataList);
            report.setTHeader(header);
            byte[] data = report.toByteArray();
            byte[] ret = NetworkClient.post(endpoint, data, 1);
            if (ret != null) {
                cache.markSent(uuids, true);
                // The startup thread passes flush=true because its records come from takeBatch,
                // not the memory list, so removing the head there would drop records that were
                // never sent.
                if (!flush) {
                    cache.removeHead(size);
                }
                Logger2.debug(tag, "CostTime:" + (System.currentTimeMillis() - beginTime) + " size" + dataList.size()) ;
                return true;
            } else {
                cache.markSent(uuids, false);
            }
        }
        // Also returns false for empty input, but both callers stop on an empty batch before
        // calling.
        return false;
    }
    private void startUploadThread() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Waits 2 s and flushes the delegate, then sends takeBatch results of up to
                    // 400 until one comes back empty. A failed send sleeps 5 s and tries again,
                    // and any exception ends the thread.
                    Thread.sleep(2*1000);
                    cache.flush();
                    while (true) {
                        Collection<ReportRecord> samples = cache.takeBatch(400, launchTime);
                        if (samples == null || samples.size() == 0) {
                            return;
                        }
                        if (!upload(samples, true)) {
                            Thread.sleep(5*1000L);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, tag).start();
    }

    private void registerNetworkReceiver() {
        IntentFilter itFilter = new IntentFilter();
        itFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // After failures the pending run is replaced by one 5000 ms later. For example,
                // after three failures a pending 20000 ms wait becomes 5000 ms.
                if (NetworkClient.isNetworkAvailable(ReportUploader.this.context) && failCount > 0) {
                    TaskScheduler.remove(uploadTask);
                    failCount = 0;
                    TaskScheduler.postDelayed(uploadTask, retryDelay);
                }
            }
        }, itFilter);
    }

    public void enqueue(final ReportParams params) {
        TaskScheduler.post(new Runnable() {
            @Override
            public void run() {
                ReportRecord record = new ReportRecord();
                // This runs later on TaskScheduler, so changes made to params after enqueue but
                // before this point still end up in the record.
                DataInfo info = new DataInfo(params.getParams());
                record.setPayload(info.toByteArray());
                record.setExtra(CommonUtils.toBytes(params.getUuid()));
                record.setSendTime(System.currentTimeMillis());
                record.setInfo(info);
                cache.add(record);
            }
        });
    }

}
