package com.selbezo.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's links (an ad's target, a link in a text) and the splash's ad crop. */
@RunWith(RobolectricTestRunner.class)
public class UiUtilTest {

    @Test
    public void appLinksOpenTheirScreenWithTheirExtras() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UiUtil.openUrl(activity, "activity://{\"body\":{\"activity\":\"com.duowan.groundhog.mctools.activity.mycontribute.MedalInfoActivity\",\"after_open\":\"\"},\"extra\":{\"medalId\":43,\"from\":\"ad\"}}");
        // getNextStartedActivity takes each started intent off the queue, so each check sees only
        // the intent from the openUrl call just above it.
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.duowan.groundhog.mctools.activity.mycontribute.MedalInfoActivity", screen.getComponent().getClassName());
        assertEquals(43, screen.getIntExtra("medalId", 0));
        assertEquals("ad", screen.getStringExtra("from"));

        UiUtil.openUrl(activity, "http://127.0.0.1/news/1.html");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.duowan.groundhog.mctools.activity.web.WebNormalActivity", web.getComponent().getClassName());
        assertEquals("http://127.0.0.1/news/1.html", web.getStringExtra("url"));

        // A single space is treated as no link: nothing is started, so the next started activity
        // is null.
        UiUtil.openUrl(activity, " ");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cropKeepsTheMiddleAtTheAskedSize() {
        Bitmap wide = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.RED);
        for (int y = 0; y < 100; y++) {
            for (int x = 100; x < 200; x++) {
                wide.setPixel(x, y, Color.BLUE);
            }
        }
        // The centre pixel and pixel (1, 1) are both expected blue, so even the crop's top-left
        // corner must come from the blue columns 100 to 199, not from the red third on the left.
        Bitmap crop = UiUtil.cropCenter(wide, 50, 50);
        assertEquals(50, crop.getWidth());
        assertEquals(50, crop.getHeight());
        assertEquals(Color.BLUE, crop.getPixel(25, 25));
        assertEquals(Color.BLUE, crop.getPixel(1, 1));
    }
}
