/*
 * Tests ReadwUpdater.check against a MockWebServer. setUp points the static UPDATE_API_BASE at the
 * mock server with a local versionCode of 100, clears the static sChecked and sRetry fields by
 * reflection and wipes the readw_upd preferences, so each case starts unchecked. Each case queues
 * one or two JSON version records, runs check, and polls the main looper until an AlertDialog
 * appears or about 4 s pass. The cases cover a newer version offered with a download intent and
 * not offered again, an out-of-range record giving no dialog, and a minVersionCode above the local
 * one making the dialog impossible to dismiss.
 */
package com.duowan.groundhog.mctools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.robolectric.Shadows.shadowOf;

/** The update check at start, against a version server run by the test on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ReadwUpdaterTest {

    private MockWebServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        // The base ends in platform=, so the updater appends the platform name; the first request
        // is expected to end in platform=readw. versionCode=100 is the local version the records
        // in these cases sit above or below.
        ReadwUpdater.UPDATE_API_BASE = server.url("/api.php").toString() + "?r=/app/version&versionCode=100&platform=";
        setStatic("sChecked", false);
        setStatic("sRetry", 0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clearing the preferences removes anything remembered by an earlier case; the second half
        // of the first test depends on what the first half stores here.
        activity.getSharedPreferences("readw_upd", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field f = ReadwUpdater.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Builds a data record whose version name is 1.<code>, e.g. record(150, "") gives versionCode
     * 150 and version "1.150"; extra is spliced in before the closing braces, so it must start
     * with a comma.
     */
    private static MockResponse record(int versionCode, String extra) {
        return new MockResponse().setBody("{\"data\":{\"versionCode\":" + versionCode
                + ",\"version\":\"1." + versionCode + "\",\"content\":\"fixes\",\"url\":\"http://127.0.0.1/readw.apk\"" + extra + "}}");
    }

    /** Runs one check to its end: both platform queries, then the dialog posted to the main thread. */
    private AlertDialog check() throws Exception {
        ShadowAlertDialog.reset();
        ReadwUpdater.check(activity);
        // The dialog is posted back to the main thread, so the loop sleeps 20 ms and drains the
        // looper up to 200 times, about 4 s, stopping at the first dialog; null after that means
        // none was shown.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerReadwVersionIsOfferedAndOpensItsDownload() throws Exception {
        server.enqueue(record(150, ""));
        AlertDialog dialog = check();
        assertNotNull(dialog);
        RecordedRequest first = server.takeRequest();
        assertTrue(first.getPath().endsWith("platform=readw"));
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("1.150") && message.contains("fixes"));
        assertTrue(ReadwUpdater.alreadyChecked());

        // The positive button must start an ACTION_VIEW intent on the record's url.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1/readw.apk", opened.getDataString());

        // The same version is not offered twice.
        setStatic("sChecked", false);
        // Two records are queued because a check can make both platform queries; with sChecked
        // reset, only the preferences written during the first half can keep the dialog from
        // showing.
        server.enqueue(record(150, ""));
        server.enqueue(record(150, ""));
        assertNull(check());
    }

    @Test
    public void androidRecordOutsideTheReadwRangeIsNotOffered() throws Exception {
        // The readw query answers with null data, so the updater makes a second query; its record
        // at 250 lies outside the range accepted here, so no dialog appears and exactly two
        // requests reach the server.
        server.enqueue(new MockResponse().setBody("{\"data\":null}"));
        server.enqueue(record(250, ""));
        assertNull(check());
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void minVersionAboveLocalForcesTheUpdate() throws Exception {
        // minVersionCode 101 is above the local 100, so the dialog must hide its negative button
        // and refuse to be cancelled.
        server.enqueue(record(120, ",\"minVersionCode\":101"));
        AlertDialog dialog = check();
        assertNotNull(dialog);
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        assertFalse(shadowOf(dialog).isCancelable());
    }
}
