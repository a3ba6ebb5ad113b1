/*
 * Covers the contribution screens against a seeded server: the guide, the rights page where a
 * resource kind is chosen, the list of the user's contributions, and a theme banner that leads
 * through the theme page to the map form. User 7 owns a published map (id 40, kind 1) and a
 * pending contribution (id 41, kind 2). A kind-1 theme links to a file on the test server. Started
 * activities are taken from Robolectric's shadow instead of being launched, and each next screen
 * is built from the captured intent.
 */
package com.duowan.groundhog.mctools.activity.mycontribute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.community.SignedInScreenTest;
import com.selbezo.model.entity.ContributeTheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** "My contributions": the guide first, the page of the user's rights where a kind is chosen, and a theme's call for contributions. */
@RunWith(RobolectricTestRunner.class)
public class MyContributeActivityTest extends SignedInScreenTest {

    @Override
    protected String seed() {
        // Resource 40 is the one published work behind the score of ten; resource 41 is the only
        // contribution, so it is the first row of the second page. The theme link uses
        // server.base() so the page loads from the test server.
        return "{\"users\":[{\"userId\":7,\"nickName\":\"Steve\"}],"
                + "\"resources\":[{\"id\":40,\"userId\":7,\"title\":\"Old Town\",\"baseTypeId\":1,\"verifyStatus\":1},"
                + "{\"id\":41,\"userId\":7,\"title\":\"Red Cape\",\"baseTypeId\":2,\"isContribute\":1,\"pending\":1,\"verifyStatus\":0}],"
                + "\"types\":[{\"id\":31,\"parentTypeId\":1,\"typeName\":\"生存\"}],"
                + "\"themes\":[{\"id\":5,\"themeName\":\"城堡征稿\",\"baseTypeId\":1,\"refLinkUrl\":\"" + server.base() + "/files/castles.html\"}]}";
    }

    @Test
    public void theGuideIsConfirmedOnceAndLeadsToMyContributions() {
        GuideMeActivity guide = Robolectric.buildActivity(GuideMeActivity.class).setup().get();
        // the rules' box unticked: the confirm button does nothing
        guide.findViewById(R.id.copyright_iv).performClick();
        guide.findViewById(R.id.confirm_bt).performClick();
        assertFalse(ContributeUtil.isGuideConfirmed(guide));
        // A second tap ticks the box again, so confirming now stores the flag, starts
        // MyContributeActivity and finishes the guide.
        guide.findViewById(R.id.copyright_iv).performClick();
        guide.findViewById(R.id.confirm_bt).performClick();
        assertTrue(ContributeUtil.isGuideConfirmed(guide));
        assertEquals(MyContributeActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void theRightsAreShownAndTheChosenKindOpensItsForm() throws Exception {
        signInSteve();
        final MyContributeActivity mine = Robolectric.buildActivity(MyContributeActivity.class).setup().get();
        new Answer<Object>().await(() -> ((TextView) mine.findViewById(R.id.res_score)).getText().length() > 0);
        // one published work: ten points
        assertEquals("10", ((TextView) mine.findViewById(R.id.res_score)).getText().toString());
        // With no kind chosen, the button shows the map kind's label.
        assertEquals("发布地图", ((TextView) mine.findViewById(R.id.contribute_bt)).getText().toString());

        // Choosing the skin kind moves the arrow to it and makes the button open the form with
        // baseTypeId 2.
        mine.findViewById(R.id.skin_check).performClick();
        assertEquals(View.VISIBLE, mine.findViewById(R.id.skin_check_arrow).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.map_check_arrow).getVisibility());
        mine.findViewById(R.id.contribute_bt).performClick();
        Intent form = shadowOf(mine).getNextStartedActivity();
        assertEquals(EditContributeActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(2, form.getIntExtra("baseTypeId", 0));
    }

    @Test
    public void theSecondPageListsMyContributionsAndOpensOnesProgress() throws Exception {
        signInSteve();
        final MyContributeActivity mine = Robolectric.buildActivity(MyContributeActivity.class).setup().get();
        ((ViewPager) mine.findViewById(R.id.detail_viewpager)).setCurrentItem(1);
        final ListView list = (ListView) mine.findViewById(R.id.map_list);
        // The adapter count includes the footer view, so rows exist only once the count exceeds
        // the footer count.
        new Answer<Object>().await(() -> list.getAdapter().getCount() > list.getFooterViewsCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Red Cape", ((TextView) row.findViewById(R.id.title)).getText().toString());
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(mine).getNextStartedActivity();
        assertEquals(PublishDetailsActivity.class.getName(), open.getComponent().getClassName());
        // The row opens the progress screen with the resource id as a string and its kind as an
        // int.
        assertEquals("41", open.getStringExtra("resourceId"));
        assertEquals(2, open.getIntExtra("baseTypeId", 0));
    }

    @Test
    public void aThemesBannerOpensTheThemeWhoseButtonOpensTheThemesMapForm() throws Exception {
        signInSteve();
        final MyContributeActivity mine = Robolectric.buildActivity(MyContributeActivity.class).setup().get();
        final View banner = mine.findViewById(R.id.banner_layout);
        new Answer<Object>().await(() -> banner.getVisibility() == View.VISIBLE);
        ViewPager pager = (ViewPager) mine.findViewById(R.id.theme_banner);
        // The banner's first page is clicked directly as the pager's first child.
        pager.getChildAt(0).performClick();
        Intent open = shadowOf(mine).getNextStartedActivity();
        assertEquals(ContributeThemeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("城堡征稿", ((ContributeTheme) open.getSerializableExtra("theme")).themeName);

        final ContributeThemeActivity theme = Robolectric.buildActivity(ContributeThemeActivity.class, open).setup().get();
        final Intent[] form = new Intent[1];
        // The click and the check are repeated together until a started intent is captured, so a
        // click made before the theme is ready does not fail the test.
        new Answer<Object>().await(() -> {
            theme.findViewById(R.id.btn_action).performClick();
            form[0] = shadowOf(theme).getNextStartedActivity();
            return form[0] != null;
        });
        assertEquals(EditContributeActivity.class.getName(), form[0].getComponent().getClassName());
        assertEquals(1, form[0].getIntExtra("baseTypeId", 0));

        EditContributeActivity edit = Robolectric.buildActivity(EditContributeActivity.class, form[0]).setup().get();
        // Kind 1 from the theme gives the map fragment, and the theme's name becomes the action
        // bar title.
        assertTrue(edit.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapPublishFragment);
        assertEquals("城堡征稿", ((TextView) edit.getSupportActionBar().getCustomView().findViewById(R.id.title)).getText().toString());
    }
}
