/*
 * Serves a 5000-byte package from a local HttpServer and opens the version download screen with a
 * VersionItem2 pointing at it. Each test then polls the main looper until the screen starts the
 * installer or shows a toast. The success case checks the saved file, the install intent and the
 * full progress bar; the failure case requests a path the server has no handler for.
 */
package com.duowan.groundhog.mctools.activity.resource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** The game version download: the package is fetched to the device's storage and handed to the installer; a failed one is told. */
@RunWith(RobolectricTestRunner.class)
public class VersionDownloadActivityTest {

    /**
     * Each byte is set to its own index cast to byte, so the values wrap every 256; a truncated or
     * reordered download shows up in the array comparison.
     */
    private final byte[] apk = new byte[5000];
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, and the test URLs read it back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/mc-cn.apk", exchange -> {
            // A positive length sends a fixed Content-Length of 5000, and the progress bar's
            // maximum is expected to equal it.
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port at once; setUp builds a new server for every test.
        server.stop(0);
    }

    @Test
    public void theVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/mc-cn.apk";
        // The size label is passed through as text: 5000 bytes / 1024 is about 4.9 KB.
        Intent intent = new Intent().putExtra("versionChineseItem", new VersionItem2("1.1.0 中文版", "4.9KB", url));
        VersionDownloadActivity screen = Robolectric.buildActivity(VersionDownloadActivity.class, intent).setup().get();
        assertEquals("1.1.0 中文版", ((TextView) screen.findViewById(R.id.versionText)).getText().toString());
        assertEquals("4.9KB", ((TextView) screen.findViewById(R.id.versionSize)).getText().toString());

        Intent install = null;
        // The download runs off the main thread, so the loop sleeps 50 ms and drains the main
        // looper up to 100 times (about five seconds) until an activity start appears.
        for (int i = 0; i < 100 && install == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(screen).getNextStartedActivity();
        }
        // The package is saved at the external storage root under its URL's file name, mc-cn.apk.
        File saved = new File(Environment.getExternalStorageDirectory(), "mc-cn.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(saved.getAbsolutePath(), install.getData().getPath());
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        ProgressBar bar = (ProgressBar) screen.findViewById(R.id.downloadProgressBar);
        assertEquals(apk.length, bar.getMax());
        assertEquals(apk.length, bar.getProgress());
    }

    @Test
    public void aFailedDownloadIsToldToTheUser() throws Exception {
        // No context is registered for mc-old.apk, so the HttpServer answers this request with
        // 404.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/mc-old.apk";
        Intent intent = new Intent().putExtra("versionChineseItem", new VersionItem2("0.9.0 中文版", "4.9KB", url));
        VersionDownloadActivity screen = Robolectric.buildActivity(VersionDownloadActivity.class, intent).setup().get();

        // Uses the same 50 ms, 100-round polling as the success case, stopping at the first toast.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the server has no such file: the error is shown, nothing is installed
        assertTrue(ShadowToast.getTextOfLatestToast().contains("mc-old.apk"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
