/*
 * Goes from Steve's chat with user 8 to its settings screen, confirms blacklisting, and checks the
 * test server's blacks and follows stores. It then opens the chat again and checks that the
 * settings Intent the chat starts carries black set to 1.
 */
package com.duowan.groundhog.mctools.activity.message;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.community.SignedInScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A chat's settings, opened from the conversation: the peer blacklisted at the server, and the chat shows it. */
@RunWith(RobolectricTestRunner.class)
public class PrivateChatSettingsActivityTest extends SignedInScreenTest {

    @Test
    public void thePeerIsBlacklistedAfterTheConfirmation() throws Exception {
        signInSteve();
        PrivateChatMainActivity chat = open(PrivateChatMainActivity.class,
                new Intent().putExtra("sendUserId", 8L).putExtra("nickName", "Alex"));
        shown(chat, "Hey Steve");
        // Clicking the peer's bar starts the settings screen, and opened returns that Intent so
        // the settings activity is built from it.
        chat.findViewById(R.id.chat_user_layout).performClick();
        PrivateChatSettingsActivity settings = open(PrivateChatSettingsActivity.class, opened(chat));
        shown(settings, "Alex");

        View blacklist = settings.findViewById(R.id.two_btn);
        long now = SystemClock.uptimeMillis();
        // A touch down and then up at point (1,1), both stamped with the current uptime, presses
        // the button the way a finger would.
        blacklist.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        blacklist.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // The confirmation is the most recent dialog, and its ok button does the blacklisting.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.ok).performClick();
        main.await(() -> server.store.list("blacks").size() == 1);
        assertEquals(8, server.store.list("blacks").get(0).get("targetId").getAsLong());
        // Blacklisting leaves the follows store empty.
        assertEquals(0, server.store.list("follows").size());

        // the conversation opened again knows the peer is blacklisted
        PrivateChatMainActivity again = open(PrivateChatMainActivity.class,
                new Intent().putExtra("sendUserId", 8L).putExtra("nickName", "Alex"));
        shown(again, "Hey Steve");
        // The click sits inside the wait: each try starts the settings again, until the chat has
        // learned the blacklist state and passes black as 1.
        main.await(() -> {
            again.findViewById(R.id.chat_user_layout).performClick();
            return opened(again).getIntExtra("black", 0) == 1;
        });
    }
}
