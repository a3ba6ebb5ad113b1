/*
 * Handles system download-complete broadcasts by looking up the finished download by its id. For a
 * successful download it either installs a fixed temp APK from the public download folder, or
 * installs the downloaded file and reports a user stat with a reward parsed from the download's
 * description. installApk starts the system package installer through a view intent on a file URI.
 */
package com.duowan.groundhog.mctools.activity.appwall;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.selbezo.app.util.GameUtils;

import java.io.File;

public class CompleteReceiver extends BroadcastReceiver {

    /**
     * Opens the APK with ACTION_VIEW and the package-archive MIME type. FLAG_ACTIVITY_NEW_TASK is
     * needed because a receiver's context is not an activity. Failures are logged.
     */
    private void installApk(Context context, String apkPath) {
        try {
            File apkFile = new File(apkPath);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory("android.intent.category.DEFAULT");
            Uri uri = Uri.fromFile(apkFile);
            // On devices from one manufacturer, an extra naming a caller package is added before
            // the intent is sent.
            if(Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")){
                intent.putExtra("caller_package", "com.huawei.appmarket");
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Ignores broadcasts with no action or any action other than download complete.
        if (TextUtils.isEmpty(action)) return;
        if (!action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) return;
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Bundle bundle = intent.getExtras();
        if (bundle == null) return;
        DownloadManager.Query query = new DownloadManager.Query();
        // getLong returns 0 when the extra is absent, and the query then filters on id 0.
        long downId = bundle.getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
        query.setFilterById(downId);
        Cursor c = dm.query(query);
        // A null or empty cursor skips all handling. The cursor is still closed at the end when it
        // is not null.
        if (c != null && c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            // The description column carries the reward id that is parsed into an int below.
            String rewardId = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
            String title = "";
            switch (status) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    title = c.getString(c.getColumnIndex("title"));
                    // A download with this exact title is installed from temp.apk in the public
                    // "download" directory, not from its recorded path. This branch sends no stat
                    // report.
                    if (TextUtils.equals(title, "下载应用")) {
                        File file = Environment.getExternalStoragePublicDirectory("download");
                        if (file != null) {
                            installApk(context, file.getAbsolutePath() + "/temp.apk");
                        }
                    } else {
                        String fileName = null;
                        // Above API 23 the path comes from the local URI. On API 23 and below it
                        // comes from the local filename column.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            if(localUri!=null){
                                fileName = Uri.parse(localUri).getPath();
                            }
                        } else {
                            fileName = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                        }
                        String type = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                        long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
                        String urlStr = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                        if (fileName != null && (type != null)) {
                            // Only these two MIME types start an install. Other successful
                            // downloads still get the stat report below.
                            if (type.equals("application/octet-stream") || type.equals("application/vnd.android.package-archive")) {
                                installApk(context, fileName);
                            }
                        }
                        // The reward defaults to 0. A null description, or one that is not an
                        // integer such as "abc", leaves it at 0, while "5" gives 5.
                        int reward = 0;
                        if (rewardId != null) {
                            try {
                                reward = Integer.valueOf(rewardId);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // Sent for every successful download outside the fixed-title branch,
                        // whether or not an install was attempted.
                        GameUtils.reportUserStat(context, 1, reward, 300, 1, null);
                    }
                    break;
                default:
                    break;
            }
        }
        if (c != null)
            c.close();
    }

}
