package com.duowan.groundhog.mctools.activity.message;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.duowan.groundhog.mctools.activity.community.SignedInScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The message centre: a row per kind with its latest message; a chat's row opens the chat. */
@RunWith(RobolectricTestRunner.class)
public class MessageCenterActivityTest extends SignedInScreenTest {

    @Test
    public void theRowsShowTheLatestMessagesAndAChatRowOpensTheChat() throws Exception {
        signInSteve();
        MessageCenterActivity centre = open(MessageCenterActivity.class, new Intent());
        shown(centre, "Welcome all");
        tap(shown(centre, "Hey Steve"));

        Intent chat = opened(centre);
        assertEquals(PrivateChatMainActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(8, chat.getLongExtra("sendUserId", -1));
    }
}
