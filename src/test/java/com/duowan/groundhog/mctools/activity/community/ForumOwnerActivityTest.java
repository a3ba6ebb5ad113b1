/*
 * Sets forum 301's tiebaManagerRule in the seeded store, opens the forum, taps its header and
 * opens the started intent as ForumOwnerActivity. The rule text and master Steve must show there,
 * and tapping Steve must start UserHomePageActivity with userId 7.
 */
package com.duowan.groundhog.mctools.activity.community;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A forum's owner page, opened from the forum's header: its masters and its rules. */
@RunWith(RobolectricTestRunner.class)
public class ForumOwnerActivityTest extends SignedInScreenTest {

    @Test
    public void theHeaderOpensTheMastersAndRules() throws Exception {
        // Set before opening, so the forum the page loads carries the rule.
        server.store.byId("forums", 301).addProperty("tiebaManagerRule", "Be kind");
        ForumActivity forum = open(ForumActivity.class, new Intent().putExtra("forumId", 301));
        // The header is tapped only after the forum's posts are shown.
        shown(forum, "Welcome post");
        forum.findViewById(R.id.forum_header).performClick();
        ForumOwnerActivity owners = open(ForumOwnerActivity.class, opened(forum));
        shown(owners, "Be kind");

        tap(shown(owners, "Steve"));
        Intent home = opened(owners);
        assertEquals(UserHomePageActivity.class.getName(), home.getComponent().getClassName());
        // The -1 default makes a missing extra fail instead of passing as 0.
        assertEquals(7, home.getLongExtra("userId", -1));
    }
}
