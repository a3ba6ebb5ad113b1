/*
 * Seeds the test server with two texture packs that differ only in typeId, opens the texture
 * search list with the type id 41 as its search content, and checks that just the matching pack is
 * listed. The list is read through a helper of TextureManagerActivityTest.
 */
package com.duowan.groundhog.mctools.activity.texture;

import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.selbezo.server.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** A class of texture packs, as the classes page opens it: the server's packs of that class are listed. */
@RunWith(RobolectricTestRunner.class)
public class TextureSearchListActivityTest extends ServerTestBase {
    @Override
    protected String seed() {
        // The packs are typed 41 and 42, so a list that also held Sphax would fail the singleton
        // comparison below.
        return "{\"resources\":[{\"id\":4001,\"baseTypeId\":4,\"typeId\":41,\"title\":\"Faithful\",\"status\":1},"
                + "{\"id\":4002,\"baseTypeId\":4,\"typeId\":42,\"title\":\"Sphax\",\"status\":1}]}";
    }

    @Test
    public void thePacksOfTheClassAreListed() throws Exception {
        Intent intent = new Intent().putExtra("searchContent", "41").putExtra("title", "Classic").putExtra("type", 1);
        final TextureSearchListActivity screen = Robolectric.buildActivity(TextureSearchListActivity.class, intent).setup().get();
        // The list fills asynchronously after the server answers; waiting until it is non-empty
        // keeps the equality check from running against an empty list.
        waitFor(() -> !TextureManagerActivityTest.listed(screen).isEmpty());
        assertEquals(Collections.singletonList("Faithful"), TextureManagerActivityTest.listed(screen));
    }
}
