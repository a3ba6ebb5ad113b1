/*
 * Covers the video manager from two ends. One test saves a finished download row with a real
 * 2048-byte file and hands the list the download service's binder. It then finds the row by title
 * and deletes it through the menu and a confirming dialog, checking that the row, the file and one
 * list entry are gone. The other test starts VideoDownloadService with the extras that video pages
 * send, under faked Wi-Fi and storage. It checks the saved row, its file address and the
 * notification title.
 */
package com.duowan.groundhog.mctools.activity.web.service;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;
import com.selbezo.model.persistence.VideoDownLoadItem;
import com.selbezo.persistence.VideoDownloadDao;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

/** The video manager lists the downloaded videos; one deleted from its menu is gone with its file; a video sent to download is listed and notified. */
@RunWith(RobolectricTestRunner.class)
public class VideoManagerActivityTest {

    /**
     * Returns the first VideoListFragment whose view exists, or null while none has one, which is
     * the condition the test waits on.
     */
    private static VideoListFragment list(VideoManagerActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof VideoListFragment && f.getView() != null) return (VideoListFragment) f;
        }
        return null;
    }

    @Test
    public void aDownloadedVideoIsListedAndDeleted() throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "house.mp4");
        // The file's 2048 bytes match the size set on the item, and its path becomes the item's
        // address, which the deletion must remove.
        Files.write(video.toPath(), new byte[2048]);
        VideoDownLoadItem item = new VideoDownLoadItem();
        item.setName("Building a house");
        item.setUrl("http://127.0.0.1/files/house.mp4");
        item.setVid("602");
        item.setSize(2048);
        item.setAddress(video.getPath());
        item.setProgress(100);
        item.setStatus(1);
        item.setCreateTime(System.currentTimeMillis());
        VideoDownloadDao dao = new VideoDownloadDao(RuntimeEnvironment.getApplication());
        dao.save(item);

        // the list binds the download service, which hands back its binder
        VideoDownloadService service = Robolectric.buildService(VideoDownloadService.class).create().get();
        // Robolectric performs no real binding; registering this binder for the service's
        // component hands it to any bindService call for that component.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), VideoDownloadService.class), service.onBind(null));
        VideoManagerActivity activity = Robolectric.buildActivity(VideoManagerActivity.class).setup().get();
        // The list fragment may come up after setup, so the test waits until list finds it with a
        // view before reading its list.
        waitMain(() -> list(activity) != null);
        ListView videos = (ListView) list(activity).getView().findViewById(R.id.video_list);
        // the app's database lasts the process: rows of earlier tests may be listed too
        int listed = videos.getAdapter().getCount();
        View row = null;
        // Rows are built from the adapter and matched by title, since rows from other tests may
        // come first.
        for (int i = 0; i < listed && row == null; i++) {
            View v = videos.getAdapter().getView(i, null, videos);
            if ("Building a house".equals(((TextView) v.findViewById(R.id.title)).getText().toString())) row = v;
        }

        // The row's menu button opens a dialog; its delete button opens another dialog, whose ok
        // button confirms.
        row.findViewById(R.id.iv_menue_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delt).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals(null, dao.findByVid("602"));
        assertFalse(video.exists());
        // Comparing with the count read before the deletion keeps the check right whatever other
        // rows are listed.
        assertEquals(listed - 1, videos.getAdapter().getCount());
    }

    @Rule
    public AccountServer account = new AccountServer();

    @Test
    public void aVideoSentToDownloadIsListedAndNotified() throws Exception {
        // on Wi-Fi, with room on the phone
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(net).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the external storage directory with 100000 blocks, 50000 of them free and
        // 50000 available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        String url = account.server.base() + "/files/cave.mp4";
        // as the video pages start it
        Intent start = new Intent(RuntimeEnvironment.getApplication(), VideoDownloadService.class)
                .putExtra("uri", url).putExtra("title", "Cave tour").putExtra("image", "http://127.0.0.1/cave.png")
                .putExtra("size", 4096L).putExtra("vid", "603").putExtra("definition", 1);
        // Runs onCreate, then onStartCommand with flags 0 and start id 1, as the system would for
        // a startService call.
        Robolectric.buildService(VideoDownloadService.class, start).create().startCommand(0, 1);

        VideoDownloadDao dao = new VideoDownloadDao(RuntimeEnvironment.getApplication());
        VideoDownLoadItem item = dao.findByUrl(url);
        assertEquals("Cave tour", item.getName());
        // The address is checked only by its ending: a videos folder and the file name from the
        // URL's last path segment.
        assertTrue(item.getAddress(), item.getAddress().endsWith("/videos/cave.mp4"));
        NotificationManager notices = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's RemoteViews are inflated against the application to read the title
        // view it shows.
        View notice = shadowOf(notices).getAllNotifications().get(0).contentView.apply(RuntimeEnvironment.getApplication(), null);
        assertEquals("Cave tour", ((TextView) notice.findViewById(R.id.title)).getText().toString());
        // the download ends (no file is written: README, hidden strings)
        waitMain(() -> dao.findByUrl(url).getStatus() != 4);
    }
}
