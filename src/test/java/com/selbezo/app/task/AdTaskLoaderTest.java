/*
 * Loads banner ads from a seeded test server and checks what the loader does with them. seed()
 * gives the server two ads, at positions 82 and 1. The first test puts the position-82 ad's view
 * into a header, checks the view record it posts, then clicks the view. The second test takes the
 * same ad through the callback form of loadBannerAd.
 */
package com.selbezo.app.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;

import com.duowan.groundhog.mctools.R;
import com.google.gson.JsonObject;
import com.selbezo.app.widget.McAdView;
import com.selbezo.server.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The ad loader of the lists: the ad of the list's position, shown, counted, and its click. */
@RunWith(RobolectricTestRunner.class)
public class AdTaskLoaderTest extends ServerTestBase {

    @Override
    protected String seed() {
        return "{\"ads\":[{\"id\":9,\"position\":82,\"title\":\"Banner\",\"imgUrl\":\"/files/ad.png\",\"orgUrl\":\"http://127.0.0.1/promo\"},"
                + "{\"id\":3,\"position\":1,\"title\":\"Splash\",\"imgUrl\":\"/files/splash.png\",\"orgUrl\":\"http://127.0.0.1/splash\"}]}";
    }

    /**
     * Records in the server's views collection with the given st. The tests read st 1 as a view
     * and st 2 as a click.
     */
    private List<JsonObject> stats(int st) {
        return server.store.where("views", v -> v.get("st").getAsInt() == st);
    }

    @Test
    public void aListsBannerIsShownCountedAndItsClickCountedAndOpened() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout header = new LinearLayout(activity);
        Answer<Object> wait = new Answer<Object>();

        // as the headline list does: its position (82), the loader's flag 0
        new AdTaskLoader().loadBannerAd(null, activity, 82, header, 67, 10, 10, 10, 0, 10f);
        wait.await(() -> header.getChildCount() == 1 && stats(1).size() == 1);
        // oid 9 is the ad at position 82, not ad 3 at position 1, so the ad is chosen by the
        // position passed in.
        assertEquals(9, stats(1).get(0).get("oid").getAsLong());
        assertEquals("300", stats(1).get(0).get("ot").getAsString());

        ((McAdView) header.getChildAt(0)).findViewById(R.id.ad_iv).performClick();
        wait.await(() -> stats(2).size() == 1);
        assertEquals(9, stats(2).get(0).get("oid").getAsLong());
        Intent page = shadowOf(activity).getNextStartedActivity();
        // The click opens a page whose url extra is the ad's orgUrl.
        assertEquals("http://127.0.0.1/promo", page.getStringExtra("url"));
    }

    @Test
    public void aResourceListsAdReachesItsCallback() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Object[] ad = new Object[1];

        // With the one-argument constructor and the callback overload, the ad comes back as a
        // ResourceAdDetailEntity. adCode carries the ad id and linkUrl carries its orgUrl.
        new AdTaskLoader(1).loadBannerAd(null, activity, 82, adData -> ad[0] = adData);
        new Answer<Object>().await(() -> ad[0] != null);
        com.selbezo.model.entity.ResourceAdDetailEntity entity = (com.selbezo.model.entity.ResourceAdDetailEntity) ad[0];
        assertEquals(9, entity.adCode);
        assertEquals("http://127.0.0.1/promo", entity.linkUrl);
    }
}
