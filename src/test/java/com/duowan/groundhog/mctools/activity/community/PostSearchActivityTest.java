/*
 * Drives the post search screen as a user would: a word is typed into the action bar's search
 * field and its search button pressed, then the seeded post holding that word must appear and the
 * seeded group post, which lacks it, must not.
 */
package com.duowan.groundhog.mctools.activity.community;

import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.duowan.groundhog.mctools.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Searching posts: the words typed in the bar find the posts that hold them. */
@RunWith(RobolectricTestRunner.class)
public class PostSearchActivityTest extends SignedInScreenTest {

    @Test
    public void theTypedWordsFindTheirPosts() throws Exception {
        PostSearchActivity page = open(PostSearchActivity.class, new Intent());
        View bar = page.getSupportActionBar().getCustomView();
        ((EditText) bar.findViewById(R.id.search_txt)).setText("hello");
        bar.findViewById(R.id.search_action).performClick();
        shown(page, "Welcome post");
        // Checked only after the match has appeared, so an absent row means it was filtered out
        // rather than not yet loaded.
        assertNull(find(page.getWindow().getDecorView(), "Group post"));
    }
}
