/*
 * Opens WebNormalActivity on a page address and has the WebView's chrome client show a custom
 * view, the way a page's full-screen video does. It then takes the activity through pause, stop
 * and destroy with that view still shown, and expects the activity to end destroyed without
 * throwing.
 */
package com.duowan.groundhog.mctools.activity.web;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.duowan.groundhog.mctools.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app's web page: closed while a page's video fills the screen. */
@RunWith(RobolectricTestRunner.class)
public class WebNormalActivityTest {

    @Test
    public void closingWhileAVideoFillsTheScreen() {
        Intent page = new Intent(RuntimeEnvironment.getApplication(), WebNormalActivity.class)
                .putExtra("url", "http://127.0.0.1/files/video.html");
        ActivityController<WebNormalActivity> controller = Robolectric.buildActivity(WebNormalActivity.class, page).setup();
        WebView web = (WebView) controller.get().findViewById(R.id.web);
        View video = new View(controller.get());
        // The hide callback given here does nothing; the assertion after it shows that the
        // activity attached the view itself.
        shadowOf(web).getWebChromeClient().onShowCustomView(video, () -> { });
        assertTrue(video.getParent() != null);

        controller.pause().stop().destroy();
        assertTrue(controller.get().isDestroyed());
    }
}
