package com.duowan.groundhog.mctools.activity.user;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.community.SignedInScreenTest;
import com.duowan.groundhog.mctools.activity.message.PrivateChatMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A user's home page: the user and their posts; following is stored, a message opens the chat. */
@RunWith(RobolectricTestRunner.class)
public class UserHomePageActivityTest extends SignedInScreenTest {

    @Test
    public void thePageShowsTheUserAFollowIsStoredAndAMessageOpensTheChat() throws Exception {
        signInSteve();
        UserHomePageActivity page = open(UserHomePageActivity.class, new Intent().putExtra("userId", 8L));
        shown(page, "Alex");

        tap(page.findViewById(R.id.attention_btn));
        main.await(() -> server.store.list("follows").size() == 1);
        assertEquals(8, server.store.list("follows").get(0).get("targetId").getAsLong());

        tap(page.findViewById(R.id.private_msg_btn));
        Intent chat = opened(page);
        assertEquals(PrivateChatMainActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(8, chat.getLongExtra("sendUserId", -1));
    }
}
