/*
 * Tests how ScreenRecorderFactory picks a recorder from the three device lists that
 * ScreenRecorderUtils fetches from the test server. A device on BlackList gets null, one on
 * WhiteListA gets NorratiaScreenRecorder, and the unlisted model tried here gets
 * MediaCodecScreenRecorder. The lists are static and filled after updateBlackWhiteList returns, so
 * update() waits on matchRule until the device shows up, and tearDown clears all three lists.
 * Further tests cover an entry with no sdk field, lists kept from an earlier fetch when the server
 * answers 500, the capture request of two other recorders, and matchRule's brand, model and
 * version checks.
 */
package com.duowan.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;

import com.selbezo.netapi.http.ServerRule;

import okhttp3.mockwebserver.MockResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** The device lists that the server sends at the app's start choose the screen recorder of the game. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecorderFactoryTest {
    /**
     * This test server sends the app whatever the tests set through answer() and enqueue().
     */
    @Rule
    public ServerRule server = new ServerRule();

    private Activity activity;

    @Before
    public void setUp() {
        // The Build values are static; the device is set before the activity is built and before
        // matchRule reads Build.BRAND and Build.MODEL.
        ShadowBuild.setBrand("Xiaomi");
        ShadowBuild.setModel("MI 5");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        ScreenRecorderUtils.whiteListA.clear();
        ScreenRecorderUtils.whiteListB.clear();
        ScreenRecorderUtils.blackList.clear();
    }

    /** The server's answer with this device (Xiaomi MI 5, Android 5 and up) in the given list. */
    private static String lists(String listOfDevice) {
        // The sdk field is an operator followed by an API level, here level 21 or higher.
        String device = "[{\"brand\":\"xiaomi\",\"model\":\"MI 5\",\"sdk\":\">=21\"}]";
        StringBuilder json = new StringBuilder("{");
        for (String name : new String[] {"WhiteListA", "WhiteListB", "BlackList"}) {
            // A comma goes before every name except the first, because after the opening brace the
            // length is 1. For BlackList the result is {WhiteListA:[], WhiteListB:[],
            // BlackList:[device]}, with each name in quotes.
            json.append(json.length() > 1 ? "," : "").append('"').append(name).append("\":")
                    .append(name.equals(listOfDevice) ? device : "[]");
        }
        return json.append('}').toString();
    }

    private void update(final String listOfDevice) throws Exception {
        ScreenRecorderUtils.updateBlackWhiteList(activity);
        // Waits until matchRule finds this device on the list the answer put it on; for any name
        // other than BlackList, WhiteListA is the list checked.
        ServerRule.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ScreenRecorderUtils.matchRule(Build.BRAND, Build.MODEL, Integer.toString(Build.VERSION.SDK_INT),
                        listOfDevice.equals("BlackList") ? ScreenRecorderUtils.blackList : ScreenRecorderUtils.whiteListA);
            }
        });
    }

    @Test
    public void theServersListsPickTheRecorder() throws Exception {
        server.answer(lists("BlackList"));
        update("BlackList");
        // A blacklisted device gets no recorder at all.
        assertNull(ScreenRecorderFactory.create(activity));

        server.answer(lists("WhiteListA"));
        update("WhiteListA");
        assertTrue(ScreenRecorderFactory.create(activity) instanceof NorratiaScreenRecorder);
        // The new answer replaces the old lists, so the device is no longer on BlackList.
        assertTrue(ScreenRecorderUtils.blackList.isEmpty());

        ShadowBuild.setModel("MI 6");
        // Changing only the model takes the device off WhiteListA, and the factory then returns
        // MediaCodecScreenRecorder.
        assertTrue(ScreenRecorderFactory.create(activity) instanceof MediaCodecScreenRecorder);
    }

    @Test
    public void anEntryWithoutItsVersionDoesNotDropTheDevicesAfterIt() throws Exception {
        // The first BlackList entry has no sdk field; the device's entry after it must still be
        // read, which update's wait confirms.
        server.answer("{\"WhiteListA\":[],\"WhiteListB\":[],\"BlackList\":[{\"brand\":\"huawei\",\"model\":\"P9\"},"
                + "{\"brand\":\"xiaomi\",\"model\":\"MI 5\",\"sdk\":\">=21\"}]}");
        update("BlackList");
        assertNull(ScreenRecorderFactory.create(activity));
    }

    @Test
    public void theListsKeptLastTimeServeWhenTheServerFails() throws Exception {
        server.answer(lists("BlackList"));
        update("BlackList");
        // This clears the in-memory lists as a fresh start would, so only what the first fetch
        // kept can make create return null below.
        tearDown(); // the next start: nothing in memory
        server.enqueue(new MockResponse().setResponseCode(500));
        ScreenRecorderUtils.updateBlackWhiteList(activity);
        // Checked right after the new fetch begins, so the kept lists must already apply before
        // the fetch finishes.
        assertNull(ScreenRecorderFactory.create(activity));
        server.takeRequest();
        // The first request taken is the earlier successful fetch; the second is the one answered
        // with 500.
        server.takeRequest(); // the failed fetch, which leaves the lists as they are
        assertNull(ScreenRecorderFactory.create(activity));
    }

    @Test
    public void theMediaRecorderAndFfmpegRecordersAskForTheScreenCapture() {
        for (Recorder recorder : new Recorder[] {new MediaRecorderScreenRecorder(activity), new FfmpegScreenRecorder(activity)}) {
            // Neither recorder returns an intent; each is expected to start the screen-capture
            // request itself with request code 1000.
            assertNull(recorder.sendScreenCaptureIntent());
            assertEquals(1000, org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult().requestCode);
        }
    }

    @Test
    public void rulesMatchBrandModelAndVersion() {
        // An empty model and an empty version in a rule accept any model and any version.
        DeviceRule anyModel = new DeviceRule("Huawei", "", "");
        DeviceRule below = new DeviceRule("Xiaomi", "MI 5", "<23");
        DeviceRule unknownOperator = new DeviceRule("Xiaomi", "MI 5", "~21");
        // The brand matches without regard to case and ignores the trailing space.
        assertTrue(ScreenRecorderUtils.matchRule("HUAWEI ", "P9", "24", Arrays.asList(anyModel)));
        assertTrue(ScreenRecorderUtils.matchRule("Xiaomi", "MI 5", "22", Arrays.asList(below)));
        // The < operator is strict, so level 23 fails <23.
        assertFalse(ScreenRecorderUtils.matchRule("Xiaomi", "MI 5", "23", Arrays.asList(below)));
        // An operator the rule does not understand gives no match, even at level 21.
        assertFalse(ScreenRecorderUtils.matchRule("Xiaomi", "MI 5", "21", Arrays.asList(unknownOperator)));
        // A null model does not match, even a rule that accepts any model.
        assertFalse(ScreenRecorderUtils.matchRule("Xiaomi", null, "21", Arrays.asList(anyModel)));
    }
}
