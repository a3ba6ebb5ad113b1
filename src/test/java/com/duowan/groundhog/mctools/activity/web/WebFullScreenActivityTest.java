/*
 * Checks that ReadwVideo.play, given a link to a video file, starts WebFullScreenActivity, and
 * that the activity built from that same intent loads HTML whose video tag points at the link.
 */
package com.duowan.groundhog.mctools.activity.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.compat.ReadwVideo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A video file linked in a text plays full screen in the app's own video page. */
@RunWith(RobolectricTestRunner.class)
public class WebFullScreenActivityTest {

    @Test
    public void aVideoFilePlaysInAVideoTag() {
        Activity post = Robolectric.buildActivity(Activity.class).setup().get();
        ReadwVideo.play(post, "http://127.0.0.1/files/house.mp4");
        Intent intent = shadowOf(post).getNextStartedActivity();
        assertEquals(WebFullScreenActivity.class.getName(), intent.getComponent().getClassName());

        // The player is built from the captured intent, so it receives exactly what play put into
        // that intent.
        WebFullScreenActivity player = Robolectric.buildActivity(WebFullScreenActivity.class, intent).setup().get();
        // The page is taken from the data of the last loadDataWithBaseURL call that the shadow
        // WebView recorded.
        String page = shadowOf((WebView) player.findViewById(R.id.web)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<video src=\"http://127.0.0.1/files/house.mp4\""));
    }
}
