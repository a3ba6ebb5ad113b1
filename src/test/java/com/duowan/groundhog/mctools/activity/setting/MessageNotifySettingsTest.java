/*
 * Gives the AccountServer rule's first user a setting object with all four notify flags at 1,
 * opens MessageNotifySettings and waits until the system switch shows the server's value. The tap
 * helper turns the comment reply switch off by touch, and the test checks that the master switch
 * stays on. Destroying the activity then sends the settings back, and the test waits until the
 * stored msgBizToast is 0 while the other checked flags stay at 1.
 */
package com.duowan.groundhog.mctools.activity.setting;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selbezo.app.widget.WiperSwitch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The notification switches of a signed-in user: read from the server, one switched off, the master kept, sent back on leaving. */
@RunWith(RobolectricTestRunner.class)
public class MessageNotifySettingsTest {

    @Rule
    public AccountServer account = new AccountServer();

    /**
     * Dispatches a down and then an up event at the same instant and at point 0,0, so the
     * WiperSwitch receives a full touch rather than a click.
     */
    private static void tap(WiperSwitch w) {
        long t = SystemClock.uptimeMillis();
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void theServersSwitchesShowAndAChangeGoesBack() throws Exception {
        // The setting is added to the store's first user before the activity is built, so the
        // screen's first load already sees it.
        JsonObject user = account.server.store.list("users").get(0);
        user.add("setting", JsonParser.parseString(
                "{\"msgNotifyToast\":1,\"msgSysToast\":1,\"msgBizToast\":1,\"msgPrivateToast\":1}"));
        ActivityController<MessageNotifySettings> screen = Robolectric.buildActivity(MessageNotifySettings.class).setup();
        WiperSwitch system = (WiperSwitch) screen.get().findViewById(R.id.system_message_notify_btn);
        WiperSwitch reply = (WiperSwitch) screen.get().findViewById(R.id.comment_reply_notify_btn);
        WiperSwitch master = (WiperSwitch) screen.get().findViewById(R.id.open_message_push_notify_btn);
        // Waiting on the system switch shows that the server's flags have reached the screen, so
        // the reply switch can be read right away.
        waitMain(() -> system.getChecked());
        assertTrue(reply.getChecked());

        tap(reply);
        assertFalse(reply.getChecked());
        assertTrue(master.getChecked());

        // Leaving the screen is what sends the switches back, so the store is polled after
        // destroy.
        screen.pause().stop().destroy();
        waitMain(() -> {
            JsonObject set = account.server.store.list("users").get(0).getAsJsonObject("setting");
            // The reply switch maps to msgBizToast: tapping it off must store 0 there and leave
            // msgSysToast and msgNotifyToast at 1.
            return set.get("msgBizToast").getAsInt() == 0;
        });
        JsonObject set = account.server.store.list("users").get(0).getAsJsonObject("setting");
        assertEquals(0, set.get("msgBizToast").getAsInt());
        assertEquals(1, set.get("msgSysToast").getAsInt());
        assertEquals(1, set.get("msgNotifyToast").getAsInt());
    }
}
