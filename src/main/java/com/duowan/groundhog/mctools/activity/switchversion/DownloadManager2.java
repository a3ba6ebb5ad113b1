/*
 * Keeps one shared FileDownloadTask and reports to it as its listener, storing the latest progress
 * and passing each callback on to an outer listener when one is set. The task is made on the first
 * startDownload and kept until clearTask.
 */
package com.duowan.groundhog.mctools.activity.switchversion;

import android.os.AsyncTask;

import com.duowan.groundhog.mctools.MyApplication;

import java.io.File;

public class DownloadManager2 implements FileDownloadTask.DownloadListener2 {
    private FileDownloadTask task;
    private long fileSize;
    private int state = -1;
    private String url;
    private FileDownloadTask.DownloadListener2 listener;
    private int bytesDone;
    private int percent;

    public volatile static DownloadManager2 instance = null;

    public static DownloadManager2 getInstance() {
        if (instance == null) {
            synchronized (DownloadManager2.class) {
                instance = new DownloadManager2();
            }
        }
        return instance;
    }

    /**
     * An AsyncTask runs only once: starting the same task again throws, which the catch swallows,
     * so a new run needs clearTask first.
     */
    public FileDownloadTask startDownload(File dir) {
        if (task == null) {
            task = new FileDownloadTask(MyApplication.getContext(), dir.getAbsolutePath(), url, fileSize, this);
        }
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return task;
    }

    public void onComplete() {
        // Completion forces 100 even if the last throttled progress report said less.
        percent = 100;
        if (listener != null) {
            listener.onComplete();
        }
    }

    public void setState(int state) {
        this.state = state;
    }

    public void onProgress(int bytesDone, int percent, String url) {
        this.bytesDone = bytesDone;
        this.percent = percent;
        if (listener != null) {
            listener.onProgress(bytesDone, percent, url);
        }
    }

    public FileDownloadTask getTask() {
        return task;
    }

    public void clearTask() {
        task = null;
    }

    public int getPercent() {
        return percent;
    }
}
