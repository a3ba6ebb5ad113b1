/*
 * Seeds one add-on resource and opens AddonManagerActivity; after running the main looper for 5 s,
 * it waits until the list of AddonResourceFragment, located with
 * ResourceClassifyFragmentTest.list, shows a row titled Friendly Mobs.
 */
package com.duowan.groundhog.mctools.activity.addon;

import static com.duowan.groundhog.mctools.activity.fragment.ResourceClassifyFragmentTest.list;
import static com.selbezo.netapi.http.ServerRule.waitFor;

import com.selbezo.app.widget.ListRows;
import com.selbezo.server.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The add-ons from the server: the first page of the add-on section shows them on screen. */
@RunWith(RobolectricTestRunner.class)
public class AddonManagerActivityTest extends ServerTestBase {
    @Override
    protected String seed() {
        return "{\"resources\":[{\"id\":7701,\"baseTypeId\":77,\"typeId\":771,\"title\":\"Friendly Mobs\",\"status\":1,\"createTime\":1000}]}";
    }

    @Test
    public void theFirstPageShowsTheAddonsOnScreen() throws Exception {
        final AddonManagerActivity screen = Robolectric.buildActivity(AddonManagerActivity.class).setup().get();
        // Idling 5 s of looper time lets posted and delayed work run before the wait for the row
        // begins.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor(() -> ListRows.shown(list(screen, AddonResourceFragment.class, android.R.id.list), "Friendly Mobs") != null);
    }
}
