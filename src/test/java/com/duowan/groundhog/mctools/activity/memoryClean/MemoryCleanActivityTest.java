/*
 * Checks that starting the game with the memory-clean flag goes through MemoryCleanActivity.
 * GameUtils.startGameWithPlug is called from a bare activity, and the intent it starts is read and
 * replayed into a new MemoryCleanActivity. That activity must finish by itself, show the finish
 * text and post a toast whose print_info text is set. The AccountServer rule answers the server
 * calls the start makes.
 */
package com.duowan.groundhog.mctools.activity.memoryClean;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;
import com.selbezo.app.util.GameUtils;
import com.selbezo.model.Constant;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Starting the game with memory clean on: the clean screen runs, tells the result and closes. */
@RunWith(RobolectricTestRunner.class)
public class MemoryCleanActivityTest {

    // the game's start asks the app's server: this machine's
    @Rule
    public AccountServer account = new AccountServer();

    @Test
    public void aStartWithMemoryCleanGoesThroughTheCleanScreen() throws Exception {
        // A plain Activity is enough as the caller, since the test reads only the intents it
        // starts.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        GameUtils.startGameWithPlug(from, true, Constant.startMcInternal);
        Intent clean = shadowOf(from).getNextStartedActivity();
        assertEquals(MemoryCleanActivity.class.getName(), clean.getComponent().getClassName());
        // startType carries the start mode to the clean screen as an int; 0 is the default
        // returned when the extra is missing.
        assertEquals(Constant.startMcInternal.intValue(), clean.getIntExtra("startType", 0));

        MemoryCleanActivity activity = Robolectric.buildActivity(MemoryCleanActivity.class, clean).setup().get();
        // The clean ends after setup returns, so the test waits for the activity to be finishing
        // before it reads the tip text and the toast.
        waitMain(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.clean_finish),
                ((TextView) activity.findViewById(R.id.textViewTip)).getText().toString());
        // The toast uses its own view, so its message is read from print_info inside that view
        // instead of from the toast's text.
        TextView told = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.print_info);
        assertNotNull(told.getText());
    }
}
