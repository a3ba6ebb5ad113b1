package com.duowan.groundhog.mctools.activity.brocast;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * When the system's download manager has finished a download the app asked for (e.g. a game from
 * the online hall), an app package is handed to the installer.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {

    private static final String APK_TYPE = "application/vnd.android.package-archive";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            return;
        }
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (id == -1 || dm == null) {
            return;
        }
        Uri uri = dm.getUriForDownloadedFile(id);
        if (uri != null && APK_TYPE.equals(dm.getMimeTypeForDownloadedFile(id))) {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, APK_TYPE);
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(install);
        }
    }
}
