/*
 * Builds AboutActivity, checks its version label and that both legal rows are hidden, then taps
 * the questions row. The started intent must target WebNormalActivity with the questions page in
 * its url extra, and building that activity from the intent must load the same page with a t=
 * query appended.
 */
package com.duowan.groundhog.mctools.activity.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.web.WebNormalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** About: the app's version, the legal rows hidden, the questions page opened in the app's web page. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void itShowsTheVersionAndOpensTheQuestionsPage() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(((TextView) activity.findViewById(R.id.version)).getText().toString().startsWith("Ver:"));
        assertEquals(View.GONE, activity.findViewById(R.id.private_policy_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.account_cancellation_layout).getVisibility());

        activity.findViewById(R.id.qa).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebNormalActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://studio.example/page/mc_qa.html", page.getStringExtra("url"));

        WebNormalActivity web = Robolectric.buildActivity(WebNormalActivity.class, page).setup().get();
        String loaded = shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl();
        // Only the prefix is compared, because the value of t is not fixed by the test.
        assertTrue(loaded, loaded.startsWith("https://studio.example/page/mc_qa.html?t="));
    }
}
