/*
 * Drives ReadwBootFix under Robolectric's paused main looper: before each case three private
 * static flags of the class are reset by reflection, MainActivity instances are built, and the
 * looper clock is advanced to let the scheduled work run. The first case checks that the pager
 * gets an adapter within 200 ms, that the screen saw the defer and Readw_takeDefer then reports
 * false, and that the screen's tail runs once, only after a further 2.6 s. The second checks that
 * scheduling for a plain Activity does not stop the first MainActivity from being handled, and
 * that a second one is left untouched.
 */
package com.duowan.groundhog.mctools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.duowan.groundhog.mctools.bootfix.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

/** The boot fix: a main screen whose pager has no adapter gets its first screen built. */
@RunWith(RobolectricTestRunner.class)
public class ReadwBootFixTest {

    /** The start tasks ask the app's server (the remote config): one on this machine. */
    @org.junit.Rule
    public com.selbezo.netapi.http.ServerRule server = new com.selbezo.netapi.http.ServerRule();

    @Before
    public void reset() throws Exception {
        // The flags are static, so they outlive a test's activities; setting all three to false
        // lets each case start as a new process would, rather than finding the work already
        // scheduled or done by an earlier case.
        for (String name : new String[]{"scheduled", "healed", "deferArmed"}) {
            Field f = ReadwBootFix.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, false);
        }
    }

    @Test
    public void missingFirstScreenIsBuiltThenFinished() {
        // The app schedules the fix when a main screen resumes.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 200 ms of looper time is enough for the adapter to appear but not for the tail, which is
        // asserted to still be 0 just after.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNotNull(main.pager().getAdapter());
        assertTrue(main.deferSeen);
        assertFalse(ReadwBootFix.Readw_takeDefer());
        assertEquals(0, main.tails);
        // 200 + 2600 ms passes the point where the tail runs; it must have run exactly once, and
        // the offscreen page limit is then 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertEquals(1, main.tails);
        assertEquals(5, main.pager().getOffscreenPageLimit());
    }

    @Test
    public void otherScreensAndASecondMainScreenAreLeftAlone() {
        // A plain Activity handed to schedule must be ignored, so the main screen built next still
        // gets its adapter.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        ReadwBootFix.schedule(other);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNotNull(main.pager().getAdapter());
        // The second MainActivity keeps a null adapter even after 3000 ms, so only one main screen
        // is handled.
        assertNull(second.pager().getAdapter());
    }
}
