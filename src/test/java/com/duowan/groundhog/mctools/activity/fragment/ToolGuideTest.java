/*
 * Starts the main screen, waits until a ToolResourceFragment is among its fragments, and then
 * looks for the guide overlay in the window's decor view. The test presses the button next to the
 * guide and checks that the overlay has left the window.
 */
package com.duowan.groundhog.mctools.activity.fragment;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The tools page's first-run guide: laid over the main screen, gone when its button is pressed. */
@RunWith(RobolectricTestRunner.class)
public class ToolGuideTest {

    @Test
    public void theGuideShowsOnceAndItsButtonRemovesIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitMain(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof ToolResourceFragment) return true;
            }
            return false;
        });
        // The guide appears a moment after the fragment does, so the main looper runs one more
        // second before the test looks for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View decor = main.getWindow().getDecorView();
        View guide = decor.findViewById(R.id.iv_tool);
        assertNotNull(guide);

        ((View) guide.getParent()).findViewById(R.id.btn).performClick();
        // findViewById also finds hidden views, so null here means the overlay was detached, not
        // just made invisible.
        assertNull(decor.findViewById(R.id.iv_tool));
    }
}
