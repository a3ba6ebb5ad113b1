/*
 * Listens for DownloadManager completion broadcasts and looks up the finished download by its id,
 * restricted to successful status. When the download's title, minus ".apk", matches a stored game
 * entry in shared preferences, it passes the local file path to Util.installApk. Any exception is
 * printed and swallowed, so a failed lookup or install never leaves the receiver.
 */
package com.melvator.boxgamenative.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.melvator.boxgamenative.util.LogUtil;
import com.melvator.boxgamenative.util.SharedPreUtils;
import com.melvator.boxgamenative.util.Util;

//下载监听
public class DownloadAppReceiver extends BroadcastReceiver {
    private static final String TAG = "DownloadAppReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            try {
                DownloadManager.Query query = new DownloadManager.Query();
                //在广播中取出下载任务的id
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // A missing id extra defaults to 0; with the status filter, failed or cancelled
                // downloads yield an empty cursor and nothing happens.
                query.setFilterById(id);
                query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
                Cursor cursor = downloadManager.query(query);
                try {
                // Only the first row is read, since the query is filtered to a single id.
                if (cursor != null && cursor.moveToFirst()) {
                    //下载文件保存位置的本地路径
                    String fileUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    String desc = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                    String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                    LogUtil.LOGD("ACTION_DOWNLOAD_COMPLETE: filename " + fileUri + " desc " + desc + " title " + title);
                    // The title is expected to be the stored key plus ".apk"; for example the
                    // title "com.x.game.apk" gives the key "com.x.game", which needs a non-empty
                    // stored value before installation starts. A null title throws and is caught
                    // below.
                    if (!TextUtils.isEmpty(SharedPreUtils.getGamePackageName(context, title.replace(".apk", "")))) {
                        SharedPreUtils.getChannelPackageName(context);
                        // auto install
                        Util.installApk(context, cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)));
                    }
                }
                } finally {
                    // Closed in finally so the cursor is released even if reading a column or
                    // installing throws.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
