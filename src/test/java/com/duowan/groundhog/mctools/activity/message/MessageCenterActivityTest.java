package com.duowan.groundhog.mctools.activity.message;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.duowan.groundhog.mctools.activity.community.SignedInScreenTest;
import com.selbezo.persistence.MessageOfficialListDao;
import com.selbezo.persistence.MessageSystemListDao;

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

    @Test
    public void theSystemRowOpensTheSystemMessagesWhichShowsAndKeepsThem() throws Exception {
        signInSteve();
        MessageCenterActivity centre = open(MessageCenterActivity.class, new Intent());
        tap(shown(centre, "Welcome all"));
        Intent next = opened(centre);
        assertEquals(SystemMessageActivity.class.getName(), next.getComponent().getClassName());

        SystemMessageActivity system = open(SystemMessageActivity.class, next);
        shown(system, "Welcome all");
        assertEquals("Welcome all", new MessageSystemListDao(system).findByUserId(7).get(0).content);
    }

    @Test
    public void theOfficialRowOpensTheOfficialMessagesWhichShowsAndKeepsThem() throws Exception {
        server.store.add("messages", json("{\"kind\":\"notify\",\"fromUserId\":8,\"toUserId\":7,\"title\":\"News\",\"content\":\"A new map\"}"));
        signInSteve();
        MessageCenterActivity centre = open(MessageCenterActivity.class, new Intent());
        tap(shown(centre, "News"));
        Intent next = opened(centre);
        assertEquals(SystemOfficialActivity.class.getName(), next.getComponent().getClassName());

        SystemOfficialActivity official = open(SystemOfficialActivity.class, next);
        shown(official, "A new map");
        assertEquals("A new map", new MessageOfficialListDao(official).findByUserId(7).get(0).content);
    }
}
