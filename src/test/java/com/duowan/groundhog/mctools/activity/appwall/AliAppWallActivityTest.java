/*
 * Starts the app-wall activity after LauncherUtil.init and checks that its first start shows a
 * source toast and loads a page whose URL contains /app/double11.html. The page's WebViewClient
 * turns a market-scheme link into an ACTION_VIEW intent and consumes an http link without starting
 * anything. A second start of the activity shows no toast.
 */
package com.duowan.groundhog.mctools.activity.appwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.selbezo.pesdk.mcfloat.util.LauncherUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The YunOS app wall: a web page whose market links open the market app; its source is told once. */
@RunWith(RobolectricTestRunner.class)
public class AliAppWallActivityTest {

    @Test
    public void marketLinksOpenTheMarketAndTheSourceTipShowsOnce() {
        // set up by the app's start (the launcher's check of the game)
        LauncherUtil.init(RuntimeEnvironment.getApplication());
        // setup() runs create, start and resume, so the toast and the page load have already
        // happened.
        AliAppWallActivity activity = Robolectric.buildActivity(AliAppWallActivity.class).setup().get();
        assertEquals("应用推荐来自YunOS应用商店", ShadowToast.getTextOfLatestToast());
        WebView web = findWebView(activity);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/app/double11.html"));

        // Returning true means the WebView does not load the link itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "alimarket://details?id=a.b"));
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("alimarket://details?id=a.b"), market.getData());
        // other links stay in the page
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/x"));
        // Both kinds of link return true, but only the market link starts an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Clearing the toast record makes the null check below refer only to the second activity,
        // so the once-only state has to outlive the first activity.
        ShadowToast.reset();
        Robolectric.buildActivity(AliAppWallActivity.class).setup();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Takes the WebView to be the first child of the content frame.
     */
    private static WebView findWebView(AliAppWallActivity activity) {
        android.view.ViewGroup content = (android.view.ViewGroup) activity.findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }
}
