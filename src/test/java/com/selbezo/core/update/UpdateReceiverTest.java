/*
 * Drives the update path end to end: UpdateReceiver.onReceive reads an UpdateApkInfo extra,
 * downloads the package from a local MockWebServer, saves it under external storage and starts a
 * view intent for the package installer. The second test checks that a UpdateController refuses to
 * prepare a download while another controller for the same package is marked as downloading.
 */
package com.selbezo.core.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.selbezo.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** The update download: the broadcast with the new version starts it; the installer opens on it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateReceiverTest {

    @Test
    public void broadcastDownloadsThePackageAndOpensTheInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each byte holds i mod 256, so a truncated or reordered download fails the byte-for-byte
        // comparison at the end.
        byte[] apk = new byte[5000];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) i;
        }
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        server.start();
        try {
            Intent broadcast = new Intent().putExtra("apkinfo",
                    new UpdateApkInfo("mctools-2.apk", server.url("/mctools-2.apk").toString()));
            new UpdateReceiver().onReceive(app, broadcast);

            Intent install = null;
            // Polls at most 300 times at 10 ms, about three seconds, idling the main looper each
            // round, because the installer start comes back to the main thread after the download.
            for (int i = 0; i < 300 && install == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                install = shadowOf(app).getNextStartedActivity();
            }
            assertNotNull(install);
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertTrue(install.getData().toString().endsWith("mctools-2.apk"));
            // The file is expected in the download folder of external storage, under the name
            // given in UpdateApkInfo.
            File saved = new File(Environment.getExternalStorageDirectory(), "download/mctools-2.apk");
            assertArrayEquals(apk, FileUtil.readBytes(saved.getPath()));
        } finally {
            // Stops the server even when an assertion fails, so its port and thread do not outlive
            // the test.
            server.shutdown();
        }
    }

    @Test
    public void secondDownloadWaitsForTheFirst() {
        Application app = RuntimeEnvironment.getApplication();
        UpdateController first = new UpdateController(app, new UpdateApkInfo("a.apk", "http://127.0.0.1/a.apk"), "/tmp");
        assertTrue(first.prepareDownload());
        // Marking the first controller as downloading is what makes the second prepareDownload
        // return false; onDownloadEnd then clears that, and the retry succeeds.
        first.setDownloading(true);
        UpdateController second = new UpdateController(app, new UpdateApkInfo("a.apk", "http://127.0.0.1/a.apk"), "/tmp");
        assertEquals(false, second.prepareDownload());
        first.onDownloadEnd();
        assertTrue(second.prepareDownload());
    }
}
