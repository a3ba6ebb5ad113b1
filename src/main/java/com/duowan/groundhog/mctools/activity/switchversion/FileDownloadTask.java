/*
 * Resumable download: doInBackground takes the length of any file already at savePath as the start
 * offset, downloadFile requests the rest with a Range header and writes it from that offset.
 * Progress is published for each block read, and onProgressUpdate passes it on at most every 1.5
 * seconds, except at 100. cancel stops the read loop before the next block.
 */
package com.duowan.groundhog.mctools.activity.switchversion;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 说明：断点下载任务
 */

public class FileDownloadTask extends AsyncTask<String, Integer, Integer> {

    private String savePath;
    private String url;
    private long totalSize;
    private DownloadListener2 listener;
    private long lastPublishTime;
    /**
     * Set from another thread and read in the loop, hence volatile.
     */
    private volatile boolean cancelled = false;
    public interface DownloadListener2 {

        public void onProgress(int bytesDone, int percent, String url);

        public void onComplete();
    }

    public FileDownloadTask(Context context, String savePath, String url, long totalSize, DownloadListener2 listener) {
        this.listener = listener;
        this.url = url;
        this.totalSize = totalSize;
        this.savePath = savePath;
    }

    private int downloadFile(String downloadUrl, String fileName, long start) {
        InputStream is = null;
        RandomAccessFile raf = null;
        int percent = 0;
        try {
            URL urlStr = new URL(downloadUrl);
            HttpURLConnection conn = (HttpURLConnection) urlStr.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("GET");

            // 设置范围，格式为Range：bytes x-y;
            conn.setRequestProperty("Range", "bytes=" + start + "-" + totalSize);

            // 返回码为206，得到部分数据。注意，请求分段的时候，返回码是206
            if (conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL || conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                // A 200 reply means the server ignored the range and sent the whole file, so
                // writing restarts at 0.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    start = 0;
                }

                // 指定保存文件路径
                File saveFile = new File(savePath);
                // 随机访问文件
                raf = new RandomAccessFile(saveFile, "rw");
                // 设置从什么位置开始写数据
                raf.seek(start);
                int len = 0;
                byte[] buff = new byte[1024];
                long total = 0;
                while (!cancelled) {
                    len = is.read(buff);
                    // End of stream counts as complete only when every byte up to totalSize is on
                    // disk; onComplete is called here on the background thread, unlike onProgress.
                    if (len <= 0) {
                        // 读到末尾且已收到全部数据时视为下载完成
                        if (start + total >= totalSize) {
                            listener.onComplete();
                        }
                        break;
                    }
                    // 写数据
                    raf.write(buff, 0, len);
                    total += len;
                    long positon = start + total;
                    // Example: 500 bytes already on disk, 250 read now, totalSize 1000: 750 * 100
                    // / 1000 = 75. A totalSize of 0 throws ArithmeticException, caught below.
                    percent = (int) (positon * 100L / totalSize);
                    publishProgress((int) positon, percent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the last percent reached is returned.
            return percent;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (raf != null) {
                    raf.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return percent;
    }

    protected Integer downloadInBackground(String... params) {
        int percent = 0;
        try {
            long positon = 0;

            // 下载后保存的文件名
            File file = new File(savePath);
            // The existing file's length is the resume point; with no file the download starts at
            // 0.
            if (file.exists()) {
                positon = file.length();
            }
            percent = downloadFile(url, url.substring(url.lastIndexOf("/") + 1), positon);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return percent;
    }

    public void cancel() {
        this.cancelled = true;
    }

    protected void postResult(Integer result) {
        super.onPostExecute(result);
    }

    protected void reportProgress(Integer... values) {
        super.onProgressUpdate(values);
        // Example: reports at 0 ms and 800 ms with 40 percent, the second is dropped; a 100 report
        // is always passed on.
        if (System.currentTimeMillis() - lastPublishTime < 1500 && values[1] != 100) {
            return;
        }
        lastPublishTime = System.currentTimeMillis();
        listener.onProgress(values[0],  values[1], url);
    }
    @Override
    protected Integer doInBackground(String... params) {
        return downloadInBackground(params);
    }
    @Override
    protected void onPostExecute(Integer result) {
        postResult(result);
    }
    @Override
    protected void onProgressUpdate(Integer... values) {
        reportProgress(values);
    }

}
