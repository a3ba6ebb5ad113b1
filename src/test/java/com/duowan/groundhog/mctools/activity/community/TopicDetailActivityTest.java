/*
 * Opens the page of seeded post 1 with Steve signed in and checks both directions with the
 * replacement server: what the page shows comes from the stored post and reply, and what the user
 * does lands in the server's store. One test taps like and expects a stored like for user 7 and a
 * count of 1. The other pre-stores the like and expects the like label turned green, then follows
 * the report button through the report screen until a report for post 1 is stored.
 */
package com.duowan.groundhog.mctools.activity.community;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.duowan.groundhog.mctools.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A post's page: the post, its reply floors, a like and a report reaching the server. */
@RunWith(RobolectricTestRunner.class)
public class TopicDetailActivityTest extends SignedInScreenTest {

    @Before
    public void steve() {
        signInSteve();
    }

    @Test
    public void thePostAndItsRepliesShowAndALikeIsStored() throws Exception {
        TopicDetailActivity detail = open(TopicDetailActivity.class, new Intent().putExtra("postId", "1"));
        shown(detail, "Say hello");
        shown(detail, "Hello back");

        tap(detail.findViewById(R.id.txt_like));
        main.await(() -> server.store.list("postLikes").size() == 1);
        assertEquals(7, server.store.list("postLikes").get(0).get("userId").getAsLong());
        shown(detail, "1");
    }

    @Test
    public void aLikedPostShowsItsLikeAndAReportIsStored() throws Exception {
        server.store.add("postLikes", json("{\"userId\":7,\"tieId\":1,\"commentId\":0}"));
        TopicDetailActivity detail = open(TopicDetailActivity.class, new Intent().putExtra("postId", "1"));
        shown(detail, "Say hello");
        int green = detail.getResources().getColor(R.color.green);
        main.await(() -> ((android.widget.TextView) detail.findViewById(R.id.txt_like)).getCurrentTextColor() == green);

        tap(detail.findViewById(R.id.txt_report));
        Intent report = opened(detail);
        // open() rewrites the intent's component to the report screen, so the extras the post page
        // put on it reach that screen.
        CommunityReportActivity page = open(CommunityReportActivity.class, report);
        tap(page.findViewById(R.id.report_type_106));
        ((EditText) page.findViewById(R.id.auth_edit)).setText("1234");
        tap(page.findViewById(R.id.yes));
        main.await(page::isFinishing);
        assertEquals("1", server.store.list("reports").get(0).get("tieId").getAsString());
    }
}
