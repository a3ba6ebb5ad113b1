/*
 * Runs AppWallActivity against the AccountServer rule, which is fed "ads" entries with position 4.
 * The first test installs one of two listed packages in the shadow package manager with a launcher
 * activity, and checks that its row's button starts that package instead of downloading it. The
 * second test uses the DeviceDownloads shadow and a mounted external storage with free blocks,
 * then clicks the button of an app that is not installed. It marks the single download request
 * successful, broadcasts download-complete and expects a view intent for the downloaded file with
 * the package archive MIME type.
 */
package com.duowan.groundhog.mctools.activity.appwall;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The app wall: the server's recommended apps listed; an app already on the phone is opened, not downloaded; a downloaded one is offered for install. */
@RunWith(RobolectricTestRunner.class)
public class AppWallActivityTest {

    /**
     * Serves the JSON entries added with add("ads", ...) to the activity.
     */
    @Rule
    public AccountServer account = new AccountServer();

    /**
     * Builds each row afresh with a null convertView and matches its app_name text; it returns
     * null when no row carries the name, which keeps the waitMain conditions false until both rows
     * exist.
     */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView n = (TextView) v.findViewById(R.id.app_name);
            if (n != null && name.equals(n.getText().toString())) return v;
        }
        return null;
    }

    @Test
    public void theAppsAreListedAndAnInstalledOneOpens() throws Exception {
        // The two entries differ in id, name, package code and apk URL.
        account.add("ads", "{\"position\":4,\"id\":1,\"name\":\"Block Chat\",\"code\":\"com.example.chat\",\"orgUrl\":\"http://127.0.0.1/files/chat.apk\",\"size\":\"2M\"}");
        account.add("ads", "{\"position\":4,\"id\":2,\"name\":\"Pixel Paint\",\"code\":\"com.example.paint\",\"orgUrl\":\"http://127.0.0.1/files/paint.apk\",\"size\":\"3M\"}");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        shadowOf(pm).installPackage(chat);
        // A MAIN/LAUNCHER ResolveInfo in com.example.chat gives the installed package an activity
        // to start; the intent checked below must name that package.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.chat";
        launcher.activityInfo.name = "com.example.chat.Main";
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.example.chat"), launcher);

        AppWallActivity activity = Robolectric.buildActivity(AppWallActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.app_list);
        // The list fills only after the server answers, so the clicks below wait for both named
        // rows.
        waitMain(() -> list.getAdapter() != null && row(list, "Block Chat") != null && row(list, "Pixel Paint") != null);

        row(list, "Block Chat").findViewById(R.id.start_or_downlaod_btn).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.chat", open.getComponent().getPackageName());
    }

    /** The system's downloads as a device lists them: a row carries its file's type and is titled by its file (Robolectric's leaves both out). */
    @Implements(DownloadManager.class)
    public static class DeviceDownloads extends ShadowDownloadManager {
        /**
         * Copies each row of the base shadow's cursor into a cursor with the ten columns listed,
         * using the destination's last path segment as the title and its path as the local file
         * name; the base cursor is closed once it has been read.
         */
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            Cursor c = super.query(query);
            MatrixCursor rows = new MatrixCursor(new String[]{"_id", "status", "description", "title", "local_uri", "local_filename", "media_type", "uri", "total_size", "bytes_so_far"});
            while (c.moveToNext()) {
                // Each row's _id selects the stored request whose fields fill the new row.
                ShadowRequest r = shadowOf(getRequest(c.getLong(c.getColumnIndex("_id"))));
                rows.addRow(new Object[]{r.getId(), r.getStatus(), r.getDescription(), r.getDestination().getLastPathSegment(),
                        r.getDestination(), r.getDestination().getPath(), r.getMimeType(), r.getUri(), r.getTotalSize(), r.getBytesSoFar()});
            }
            c.close();
            return rows;
        }
    }

    @Test
    @Config(shadows = DeviceDownloads.class)
    public void aDownloadedAppIsOfferedForInstall() throws Exception {
        account.add("ads", "{\"position\":4,\"id\":2,\"name\":\"Pixel Paint\",\"code\":\"com.example.paint\",\"orgUrl\":\"http://127.0.0.1/files/paint.apk\",\"size\":\"3M\"}");
        // a mounted card with room for the download (Robolectric's has neither)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 100000 blocks with 50000 free and 50000 available for the external storage
        // path.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        AppWallActivity activity = Robolectric.buildActivity(AppWallActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.app_list);
        waitMain(() -> list.getAdapter() != null && row(list, "Pixel Paint") != null);
        row(list, "Pixel Paint").findViewById(R.id.start_or_downlaod_btn).performClick();

        // the system finishes the download and tells the app
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The click must have queued exactly one download request.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        ShadowRequest done = shadowOf(shadowOf(downloads).getRequest(0));
        done.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The broadcast carries that request's id, which the app matches against its own download.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, done.getId()));
        // Runs the receiver on the main looper before the started intent is checked.
        shadowOf(Looper.getMainLooper()).idle();

        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent points at the same file path the download request was given as its
        // destination.
        assertEquals(done.getDestination().getPath(), install.getData().getPath());
    }
}
