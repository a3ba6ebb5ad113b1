/*
 * Drives the skin details screen against a seeded test server until its cover is shown, takes the
 * intent that clicking the cover starts, and opens the full-screen picture screen with that same
 * intent. The seeded skin lists two images, so the pager's adapter and the dot row should each
 * hold two. The test then waits for the last laid-out page to get a drawable and checks that
 * tapping it finishes the screen. The picture files are written under the temp root before any
 * screen opens.
 */
package com.duowan.groundhog.mctools.activity.skin;

import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.duowan.groundhog.mctools.R;
import com.selbezo.server.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/** A skin's pictures: its cover on the details opens them full screen, a dot for each, and a tap closes them. */
@RunWith(RobolectricTestRunner.class)
public class ResourceDetailBigImageActivityTest extends ServerTestBase {
    @Override
    protected String seed() {
        // The two image URLs use the same file names, a.png and b.png, that the test writes under
        // files/ in the temp root.
        return "{\"resources\":[{\"id\":5001,\"baseTypeId\":2,\"typeId\":21,\"title\":\"Knight\",\"status\":1,"
                + "\"address\":\"/files/knight.png\",\"resourcesImages\":["
                + "{\"smallImageUrl\":\"/files/a.png\",\"bigImageUrl\":\"/files/a.png\"},"
                + "{\"smallImageUrl\":\"/files/b.png\",\"bigImageUrl\":\"/files/b.png\"}]}]}";
    }

    @Test
    public void theCoverOpensTheSkinsPicturesFullScreen() throws Exception {
        for (String name : new String[]{"a.png", "b.png"}) {
            // FileOutputStream does not create folders, so the files/ folder under the temp root
            // must already exist here.
            try (FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), "files/" + name))) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        SkinDetailActivity details = Robolectric.buildActivity(SkinDetailActivity.class,
                new Intent().putExtra("resourceId", 5001L)).setup().get();
        final View cover = details.findViewById(R.id.cover_image);
        // waitFor holds the test until the cover is visible, so the click below can start the
        // picture screen.
        waitFor(() -> cover.getVisibility() == View.VISIBLE);
        cover.performClick();
        Intent open = shadowOf(details).getNextStartedActivity();
        assertEquals(ResourceDetailBigImageActivity.class.getName(), open.getComponent().getClassName());

        ResourceDetailBigImageActivity screen = Robolectric.buildActivity(ResourceDetailBigImageActivity.class, open).setup().get();
        ViewPager pager = (ViewPager) screen.findViewById(R.id.images_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((LinearLayout) screen.findViewById(R.id.game_ad_dot)).getChildCount());
        // Only one page needs its picture for the loop below, and the last laid-out child is the
        // one watched.
        final ImageView page = (ImageView) pager.getChildAt(pager.getChildCount() - 1);
        // Picasso hands its pictures to the screen in batches, 200 ms after they come
        for (int i = 0; i < 100 && page.getDrawable() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(page.getDrawable() != null);
        page.performClick();
        assertTrue(screen.isFinishing());
    }
}
