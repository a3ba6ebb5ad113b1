package com.selbezo.core.update;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * One download of a new version of the app: one at a time, its progress in a notification, and
 * the installer opened on the downloaded package.
 */
public class UpdateController {

    private static final int NOTIFICATION_ID = 0x5544;
    private static boolean downloading;

    private final Context context;
    private final UpdateApkInfo apkInfo;
    private final String downloadDir;
    private NotificationCompat.Builder notification;

    public UpdateController(Context context, UpdateApkInfo apkInfo, String downloadDir) {
        this.context = context.getApplicationContext();
        this.apkInfo = apkInfo;
        this.downloadDir = downloadDir;
    }

    public UpdateApkInfo getApkInfo() {
        return apkInfo;
    }

    public String getDownloadDir() {
        return downloadDir;
    }

    /** True when this download may start: no other download of the app is running. */
    public synchronized boolean prepareDownload() {
        return !downloading;
    }

    public synchronized void setDownloading(boolean value) {
        downloading = value;
    }

    /** Nothing cancels an update's download once it runs. */
    public boolean isCanceled() {
        return false;
    }

    private NotificationManager manager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void updateProgress(Integer... values) {
        int percent = values != null && values.length > 0 && values[0] != null ? values[0] : 0;
        if (notification == null) {
            notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(apkInfo.getApkName())
                    .setOngoing(true);
        }
        notification.setProgress(100, percent, false).setContentText(percent + "%");
        manager().notify(NOTIFICATION_ID, notification.build());
    }

    /** The download stopped (done, failed or cancelled): another may start. */
    public void onDownloadEnd() {
        setDownloading(false);
        manager().cancel(NOTIFICATION_ID);
    }

    public void onDownloadSuccess() {
        manager().cancel(NOTIFICATION_ID);
    }

    /** Opens the installer on the downloaded package. */
    public void onApkDownloaded(String apkFilePath) {
        File apk = new File(apkFilePath);
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, context.getPackageName() + ".update", apk)
                : Uri.fromFile(apk);
        Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(install);
    }
}
