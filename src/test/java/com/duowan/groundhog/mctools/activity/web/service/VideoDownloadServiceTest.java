package com.duowan.groundhog.mctools.activity.web.service;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.selbezo.persistence.VideoDownloadDao;
import com.selbezo.model.persistence.VideoDownLoadItem;
import com.selbezo.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** A video downloaded on Wi-Fi by the download service: the file fetched, the row kept, a second ask refused. */
@RunWith(RobolectricTestRunner.class)
public class VideoDownloadServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LocalServer server;

    @Before
    public void startServer() throws Exception {
        server = LocalServer.start(0, null, tmp.newFolder("files"));
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // the phone's storage has room (Robolectric's file systems report none)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theVideoIsDownloadedOnceByItsId() throws Exception {
        byte[] video = new byte[3000];
        for (int i = 0; i < video.length; i++) video[i] = (byte) i;
        Files.write(new File(tmp.getRoot(), "files/house.mp4").toPath(), video);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDownloadService.class)
                .putExtra("title", "Building a house").putExtra("uri", server.base() + "/files/house.mp4")
                .putExtra("image", "").putExtra("size", (long) video.length).putExtra("vid", "601").putExtra("definition", 1);
        ServiceController<VideoDownloadService> service = Robolectric.buildService(VideoDownloadService.class, intent).create();
        service.startCommand(0, 1);

        VideoDownloadDao dao = new VideoDownloadDao(RuntimeEnvironment.getApplication());
        waitMain(() -> dao.findByVid("601") != null && dao.findByVid("601").getStatus() == 1);
        VideoDownLoadItem item = dao.findByVid("601");
        assertEquals(100, (int) item.getProgress());
        assertArrayEquals(video, Files.readAllBytes(new File(item.getAddress()).toPath()));

        int rows = dao.listByCreateTime().size();
        service.startCommand(0, 2);
        assertEquals(rows, dao.listByCreateTime().size());
        assertEquals(RuntimeEnvironment.getApplication().getString(com.duowan.groundhog.mctools.R.string.video_download_has_download),
                ShadowToast.getTextOfLatestToast());
    }
}
