/*
 * Tests the splash screen StarActivity against the local test server, whose ads table is seeded
 * from the ads field. A case builds the splash, advances the paused main looper in steps with
 * advance, and reads the next started activity with next to see when MainActivity is launched.
 * With an ad at position 1 the splash is still open at 2.5 s and has left by 3.1 s; without an ad
 * it leaves between 1.9 and 2.1 s, and the skip button leaves at once.
 */
package com.duowan.groundhog.mctools.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.server.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The splash: the version, the ad of position 1, then MainActivity by its timers. */
@RunWith(RobolectricTestRunner.class)
public class StarActivityTest extends ServerTestBase {

    /**
     * Seed for the ads table; no case reassigns it, and the first case adds its ad to the server's
     * store directly instead.
     */
    private String ads = "[]";

    @Override
    protected String seed() {
        return "{\"ads\":" + ads + "}";
    }

    /** MainActivity turns the splash off while it lives (a static of the process); a new start has it. */
    @Before
    public void splashOn() {
        StarActivity.splashEnabled = true;
    }

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String next(StarActivity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Class name of the next started activity, or null while the splash has not started one.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void theSplashShowsTheVersionAndTheAdForThreeSecondsThenOpensMain() throws Exception {
        server.store.add("ads", json("{\"id\":3,\"position\":1,\"title\":\"Splash\",\"imgUrl\":\"/files/splash.png\",\"orgUrl\":\"\"}"));
        StarActivity splash = Robolectric.buildActivity(StarActivity.class).setup().get();
        String version = splash.getPackageManager().getPackageInfo(splash.getPackageName(), 0).versionName;
        assertTrue(((TextView) splash.findViewById(R.id.versionTxt)).getText().toString().contains(" v" + version));

        // the ad came: it is counted as shown (st 1 of ad 3)
        new Answer<Object>().await(() -> !server.store.where("views", v -> v.get("oid").getAsLong() == 3).isEmpty());
        assertEquals(1, server.store.list("views").get(0).get("st").getAsInt());
        // 2500 ms after setup MainActivity has not been started; after 600 ms more, 3100 ms in
        // all, it has, and the splash is finishing.
        advance(2500);
        assertNull(next(splash));
        advance(600);
        assertEquals(MainActivity.class.getName(), next(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutAnAdTheSplashLeavesAfterTwoSecondsAndSkipLeavesAtOnce() {
        StarActivity splash = Robolectric.buildActivity(StarActivity.class).setup().get();
        // 1900 ms is short of the two-second wait and 1900 + 200 = 2100 ms is past it.
        advance(1900);
        assertNull(next(splash));
        advance(200);
        assertEquals(MainActivity.class.getName(), next(splash));

        StarActivity skipped = Robolectric.buildActivity(StarActivity.class).setup().get();
        skipped.findViewById(R.id.skip_btn).performClick();
        assertEquals(MainActivity.class.getName(), next(skipped));
    }
}
