/*
 * Shows and updates one custom notification per download URL, keyed in a static map that every
 * instance shares. showStartNotification is the only method that creates an entry and assigns its
 * id. The pause, progress, complete and cancel methods do nothing for a URL without an entry,
 * while the waiting method creates one first. Each update rewrites text or the progress bar on the
 * entry's stored RemoteViews and reposts it under the same id, so the system replaces the old
 * notification instead of adding another. All builds go through one builder per instance, so flags
 * set in one call carry into later ones.
 */
package com.duowan.groundhog.mctools.activity.web.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.MainActivity;

import java.util.HashMap;

public class VideoDownloadNotifier {

    /**
     * Pre-incremented before use, so the first notification gets id 101 and no id is handed out
     * twice.
     */
    private static int notificationId = 100;              //每次加1，id在本类只增不减
    /**
     * Entries are added only by showStartNotification and removed only by cancelNotification, so a
     * URL keeps its id through every status change.
     */
    private static HashMap<String, NotificationEntry> activeEntries = new HashMap<>();  //  下载中的文件url对应的notification
    private Context context;
    public NotificationManager notificationManager;
    /**
     * Shared by every method, so flags such as auto-cancel set by one call stay set for later
     * builds.
     */
    private NotificationCompat.Builder notificationBuilder;

    public VideoDownloadNotifier(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setWhen(System.currentTimeMillis())
                .setContentIntent(createContentIntent(0))
                .setPriority(Notification.PRIORITY_MAX)
                .setSmallIcon(R.drawable.tbs_logo);
    }

    /**
     * Builds the tap action that opens MainActivity with a fixed action string. The request code
     * and flags are the same on every call, so PendingIntent.getActivity returns the matching
     * existing intent instead of creating a new one.
     */
    public PendingIntent createContentIntent(int notifyStatus) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.duowan.groundhog.mctools.videodownload");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        int requestCode = 1;
        return PendingIntent.getActivity(context, requestCode, intent, 0);
    }

    public void cancelNotification(String url) {
        // Removing the entry first means a later start for the same URL creates a fresh entry with
        // a new id.
        NotificationEntry entry = activeEntries.remove(url);
        if (entry == null) {
            return;
        }
        notificationManager.cancel(entry.id);
    }


    public void showPausedNotification(String url, int progress) {
        final NotificationEntry entry = activeEntries.get(url);
        if (entry == null) {
            return;
        }
        RemoteViews views = entry.views;
        views.setTextViewText(R.id.desc, context.getResources().getString(R.string.video_download_pause_desc));
        Notification notification = notificationBuilder.build();
        // Assigned after build so this URL's stored views are shown, even though the builder's
        // content was last set for whichever URL started most recently.
        notification.contentView = views;
        notificationManager.notify(entry.id, notification);
    }

    public void updateProgressNotification(String url, int progress, String desc) {
        final NotificationEntry entry = activeEntries.get(url);
        if (entry == null) {
            return;
        }
        RemoteViews views = entry.views;
        views.setTextViewText(R.id.desc, desc);
        // The bar uses a fixed maximum of 100, so callers pass a percentage.
        views.setProgressBar(R.id.progress, 100, progress, false);
        views.setViewVisibility(R.id.progress, View.VISIBLE);
        Notification notification = notificationBuilder.build();
        notification.contentView = views;
        notificationManager.notify(entry.id, notification);
    }

    public void showStartNotification(String url, String title, int progress) {
        if (activeEntries.containsKey(url)) {
            return;
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.activity_video_manager_notify_item);
        views.setImageViewResource(R.id.icon, R.drawable.tbs_logo);
        views.setTextViewText(R.id.title, title);
        views.setTextViewText(R.id.desc, "准备开始下载");
        // An already finished download (100 or more) gets an empty, hidden bar. Otherwise the bar
        // shows the percentage out of 100, so 35 fills about a third.
        if (progress >= 100) {
            views.setProgressBar(R.id.progress, 0, 0, false);
            views.setViewVisibility(R.id.progress, View.INVISIBLE);
        } else {
            views.setProgressBar(R.id.progress, 100, progress, false);
            views.setViewVisibility(R.id.progress, View.VISIBLE);
        }
        // The id is incremented here and read again below, so the stored entry and the posted
        // notification share it.
        activeEntries.put(url, new NotificationEntry(++notificationId, progress, title, views));

        notificationBuilder.setContent(views).setContentIntent(createContentIntent(0))
                .setTicker("盒子视频下载")
                .setAutoCancel(false)
                .setOngoing(false);
        Notification notification = notificationBuilder.build();
        notification.contentView = views;
        notificationManager.notify(notificationId, notification);
    }

    public void showCompleteNotification(String url) {
        NotificationEntry entry = activeEntries.get(url);
        if (entry == null) {
            return;
        }
        RemoteViews views = entry.views;
        views.setTextViewText(R.id.desc, context.getResources().getString(R.string.video_download_complete_desc));
        views.setViewVisibility(R.id.progress, View.INVISIBLE);
        // Lets a tap dismiss the finished notification; this flag stays on the shared builder for
        // later calls as well.
        notificationBuilder.setAutoCancel(true)
                .setOngoing(false);
        Notification notification = notificationBuilder.build();
        notification.contentView = views;
        notificationManager.notify(entry.id, notification);
    }

    public void showWaitingNotification(String url, String title, int progress) {
        NotificationEntry entry = activeEntries.get(url);
        if (entry == null) {
            // A URL without an entry is started first so the lookup below finds one; its start
            // text is then replaced by the waiting text.
            showStartNotification(url, title, progress);
            entry = activeEntries.get(url);
        }
        RemoteViews views = entry.views;
        views.setTextViewText(R.id.desc, context.getResources().getString(R.string.video_download_waiting));
        Notification notification = notificationBuilder.build();
        notification.contentView = views;
        notificationManager.notify(entry.id, notification);
    }


    /**
     * Per-URL record of the notification id and the RemoteViews reused on each update.
     */
    class NotificationEntry {

        int id;
        int progress;
        String title;
        RemoteViews views;

        public NotificationEntry(int id, int progress, String title, RemoteViews views) {
            this.id = id;
            this.progress = progress;
            this.title = title;
            this.views = views;
        }
    }

}
