/*
 * Robolectric tests of the review screens and ReviewStateManager. A signed-in reviewer opens the
 * list of skins waiting for review, opens one, downloads it and passes it; the server stores the
 * verdict and the list drops the skin once the detail's result comes back. Other tests check that
 * ReviewStateManager matches whole ids, that a skin page whose details have not arrived opens
 * nothing, and that a map found by search cannot be judged before it is downloaded.
 * LaidOutAbsSpinner and LaidOutSpinner are Robolectric shadows that only the search test uses.
 */
package com.duowan.groundhog.mctools.activity.mycontribute.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.AbsSpinner;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.community.SignedInScreenTest;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.model.entity.resource.ResourceReviewEntity;
import com.selbezo.model.enums.McResourceBaseTypeEnums;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Reviewing: the skins waiting for review, one downloaded from its details and passed, then gone from the list. */
@RunWith(RobolectricTestRunner.class)
public class ResourceReviewTest extends SignedInScreenTest {

    /**
     * Three contributions by user 8 waiting for review (verifyStatus 0, pending 1): skin 60, whose
     * address points at the test server's files, and maps 61 and 62; only 61 has a description.
     */
    @Override
    protected String seed() {
        return "{\"users\":[{\"userId\":7,\"nickName\":\"Alex\"},{\"userId\":8,\"nickName\":\"Steve\"}],"
                + "\"resources\":[{\"id\":60,\"userId\":8,\"title\":\"Knight\",\"baseTypeId\":2,\"isContribute\":1,"
                + "\"verifyStatus\":0,\"pending\":1,\"objectSize\":200,\"createTime\":1000,\"address\":\"" + server.base() + "/files/knight.png\"},"
                + "{\"id\":61,\"userId\":8,\"title\":\"Sky Base\",\"description\":\"A castle on the clouds\",\"baseTypeId\":1,"
                + "\"isContribute\":1,\"verifyStatus\":0,\"pending\":1,\"objectSize\":300},"
                + "{\"id\":62,\"userId\":8,\"title\":\"Cave\",\"baseTypeId\":1,\"isContribute\":1,\"verifyStatus\":0,\"pending\":1}]}";
    }

    /**
     * The pull-to-refresh widget wraps a ListView; the tests read rows from that inner list.
     */
    private static ListView latest(Fragment f) {
        return ((PullToRefreshListView) f.getView().findViewById(R.id.latest_list)).getrefreshableView();
    }

    @Test
    public void aSkinWaitingForReviewIsDownloadedPassedAndLeavesTheList() throws Exception {
        // Writes a real PNG at the path skin 60's address points to, so its download finds a file.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", new File(server.files, "knight.png"));
        signInAs(7, "Alex");
        final ResourceReviewActivity review = Robolectric.buildActivity(ResourceReviewActivity.class).setup().get();
        ((ViewPager) review.findViewById(R.id.pager)).setCurrentItem(1);
        final Fragment skins = review.getSupportFragmentManager().getFragments().get(1);
        final ListView list = latest(skins);
        // Header and footer views are counted in the adapter, so the wait is for at least one real
        // data row; the same sum is subtracted when rows are counted later.
        new Answer<Object>().await(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("Knight", ((TextView) row.findViewById(R.id.txt_title)).getText().toString());

        shadowOf(list).performItemClick(list.getHeaderViewsCount());
        Intent open = shadowOf(review).getNextStartedActivity();
        assertEquals(SkinDetailActivity.class.getName(), open.getComponent().getClassName());
        // The detail screen gets the resource id as a string extra, "60".
        assertEquals("60", open.getStringExtra("detailId"));

        final SkinDetailActivity detail = Robolectric.buildActivity(SkinDetailActivity.class, open).setup().get();
        // The action button gets a tag once the details have loaded; it is clicked only after
        // that, and then the test waits for the detail's downloaded flag.
        new Answer<Object>().await(() -> detail.findViewById(R.id.action).getTag() != null);
        detail.findViewById(R.id.action).performClick();
        new Answer<Object>().await(() -> detail.downloaded);

        // The review is opened only after the download; the search test shows a map refusing
        // review before it.
        detail.findViewById(R.id.action_review).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.pass_bt).performClick();
        new Answer<Object>().await(() -> !server.store.list("reviews").isEmpty());
        assertEquals(7, server.store.list("reviews").get(0).get("userId").getAsLong());
        // The stored review records the reviewer (user 7) and verifyStatus 1, a pass.
        assertEquals(1, server.store.list("reviews").get(0).get("verifyStatus").getAsLong());

        // the verdict goes back to the list, which drops the skin
        new Answer<Object>().await(() -> shadowOf(detail).getResultIntent() != null);
        // The detail's result code and intent are passed to the list under the intent that opened
        // the detail; the list must then have no data rows, since 60 was the only skin.
        shadowOf(review).receiveResult(open, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
    }

    /** A resource whose id ends another reviewed id (5 after 15) is not taken as reviewed. */
    @Test
    public void aReviewedIdDoesNotMarkTheIdItEndsWith() {
        // Id 15 is recorded first, so a check that matched the end of an id's text would wrongly
        // mark 5 as reviewed.
        ReviewStateManager.getInstance().addReviewId(15);
        ResourceReviewEntity five = new ResourceReviewEntity();
        five.id = 5;
        assertFalse(ReviewStateManager.getInstance().hasReviewed(five));
        ReviewStateManager.getInstance().addReviewId(5);
        assertTrue(ReviewStateManager.getInstance().hasReviewed(five));
    }

    /** A resource whose id begins another read id (1 after 15) is not shown as read. */
    @Test
    public void aReadIdDoesNotMarkTheIdItBeginsWith() {
        ResourceReviewEntity fifteen = new ResourceReviewEntity();
        fifteen.id = 15;
        // Read state is recorded per resource and base type, so the same pair is used to check it.
        ReviewStateManager.getInstance().markRead(fifteen, McResourceBaseTypeEnums.Map);
        ResourceReviewEntity one = new ResourceReviewEntity();
        one.id = 1;
        assertFalse(ReviewStateManager.getInstance().isRead(one, McResourceBaseTypeEnums.Map));
        assertTrue(ReviewStateManager.getInstance().isRead(fifteen, McResourceBaseTypeEnums.Map));
    }

    /** The skin's cover tapped before its details have come opens nothing yet, and the page stays. */
    @Test
    public void theCoverTappedBeforeTheDetailsComeKeepsThePage() throws Exception {
        signInAs(7, "Alex");
        // Id 99 is not in the seed, so the details never arrive and the cover has nothing to open.
        SkinDetailActivity detail = Robolectric.buildActivity(SkinDetailActivity.class, new Intent().putExtra("detailId", "99")).setup().get();
        detail.findViewById(R.id.skin_cover).performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    /**
     * The spinner as on a device: a selection made before the first layout reaches the listener
     * after onCreate (Robolectric's own shadow calls it at once, before the search box is there).
     */
    @Implements(AbsSpinner.class)
    public static class LaidOutAbsSpinner extends ShadowAbsSpinner {
        /**
         * The real spinner whose setSelection is being shadowed.
         */
        @RealObject
        AbsSpinner real;

        @Implementation
        @Override
        protected void setSelection(int position) {
            // Calls AbsSpinner's own setSelection, bypassing the behaviour of ShadowAbsSpinner.
            reflector(Direct.class, real).setSelection(position);
        }

        @ForType(AbsSpinner.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            void setSelection(int position);
        }
    }

    /** The action bar's spinner (AppCompat's) gets the shadow above by its own name, so earlier tests' spinners don't decide it. */
    @Implements(AppCompatSpinner.class)
    public static class LaidOutSpinner extends LaidOutAbsSpinner {
    }

    /**
     * The two shadows apply to this test alone.
     */
    @Test
    @Config(shadows = {LaidOutAbsSpinner.class, LaidOutSpinner.class})
    public void aSearchFindsTheMapWaitingForReviewWhoseDetailsAskForTheDownloadFirst() throws Exception {
        signInAs(7, "Alex");
        // resType chooses which base type the search covers, here maps.
        final ReviewSearchActivity search = Robolectric.buildActivity(ReviewSearchActivity.class,
                new Intent().putExtra("resType", McResourceBaseTypeEnums.Map)).setup().get();
        ((EditText) search.getSupportActionBar().getCustomView().findViewById(R.id.search_txt)).setText("Sky");
        search.getSupportActionBar().getCustomView().findViewById(R.id.search_action).performClick();
        final ListView results = (ListView) search.findViewById(R.id.post_list);
        new Answer<Object>().await(() -> results.getAdapter().getCount() > results.getHeaderViewsCount() + results.getFooterViewsCount());
        assertEquals("共有1条结果", ((TextView) search.findViewById(R.id.txt_review_num)).getText().toString());
        int first = results.getHeaderViewsCount();
        // Only "Sky Base" matches "Sky"; "Cave" does not.
        assertEquals(1, results.getAdapter().getCount() - first - results.getFooterViewsCount());
        assertEquals("Sky Base", ((TextView) results.getAdapter().getView(first, null, results).findViewById(R.id.txt_title)).getText().toString());

        shadowOf(results).performItemClick(first);
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(MapDetailActivity.class.getName(), open.getComponent().getClassName());
        final MapDetailActivity detail = Robolectric.buildActivity(MapDetailActivity.class, open).setup().get();
        new Answer<Object>().await(() -> ((TextView) detail.findViewById(R.id.title_map)).getText().length() > 0);
        assertEquals("Sky Base", ((TextView) detail.findViewById(R.id.title_map)).getText().toString());
        // The description is shown after a label and a line break.
        assertEquals("地图介绍：\nA castle on the clouds", ((TextView) detail.findViewById(R.id.detail_info)).getText().toString());

        // a map not played yet can't be judged
        detail.findViewById(R.id.action_review).performClick();
        // A map not downloaded yet only gets a toast, and the server stores no review.
        assertEquals("请先下载试玩后审核", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.store.list("reviews").size());
    }
}
