/*
 * Builds TitledActivity on BaseActionBarActivity and checks its action bar. The title shows the
 * text set in onCreate, and back finishes the activity. The reflash panel appears only when it is
 * given a listener. Tapping the title toggles a resource-list listener between show and hide, and
 * collapseResources resets that toggle. showLoading and hideLoading work on the panel with id
 * loading.
 */
package com.duowan.groundhog.mctools.activity.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.listener.EditListVisibility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The app's screens' base: its own action bar with a title, back, optional buttons and the loading spinner. */
@RunWith(RobolectricTestRunner.class)
public class BaseActionBarActivityTest {

    /** A screen as the app's screens are built on the base. */
    public static class TitledActivity extends BaseActionBarActivity {
        /**
         * The content holds a frame with ids loading and img, the views the base's spinner methods
         * work on; the title is set after setContentView.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(this);
            FrameLayout loading = new FrameLayout(this);
            loading.setId(R.id.loading);
            // The loading frame starts GONE, so any change seen comes from showLoading.
            loading.setVisibility(View.GONE);
            ImageView img = new ImageView(this);
            img.setId(R.id.img);
            loading.addView(img);
            content.addView(loading);
            setContentView(content);
            setTitleText("地图");
        }
    }

    private TitledActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(TitledActivity.class).setup().get();
    }

    @Test
    public void actionBarShowsTheTitleAndBackFinishes() {
        assertEquals("地图", ((TextView) activity.actionBarView.findViewById(R.id.title)).getText().toString());
        activity.actionBarView.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionalButtonsShowOnlyWithAListener() {
        View reflash = activity.actionBarView.findViewById(R.id.reflash);
        // With a null listener the panel stays GONE even though it is given text.
        activity.showReflashPanel("重试", null);
        assertEquals(View.GONE, reflash.getVisibility());
        // A one-element array lets the anonymous listener count clicks.
        final int[] clicks = {0};
        activity.showReflashPanel("重试", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks[0]++;
            }
        });
        assertEquals(View.VISIBLE, reflash.getVisibility());
        assertEquals("重试", ((TextView) reflash.findViewById(R.id.reflash_text)).getText().toString());
        reflash.performClick();
        assertEquals(1, clicks[0]);
    }

    @Test
    public void titleToggleShowsAndHidesTheResourceList() {
        final List<String> calls = new ArrayList<String>();
        activity.setResourceToggleListener(new EditListVisibility() {
            @Override
            public void onHide() {
                calls.add("hide");
            }

            @Override
            public void onShow() {
                calls.add("show");
            }
        });
        View title = activity.actionBarView.findViewById(R.id.actionbar_title_layout);
        // The first tap calls onShow and the second calls onHide.
        title.performClick();
        title.performClick();
        assertEquals("[show, hide]", calls.toString());
        // collapsing from outside only resets the state; the next tap shows again
        title.performClick();
        activity.collapseResources();
        title.performClick();
        assertEquals("[show, hide, show, show]", calls.toString());
    }

    @Test
    public void loadingSpinnerShowsAndHides() {
        // After showLoading isLoading is true; hideLoading sets the loading frame to GONE.
        activity.showLoading();
        assertTrue(activity.isLoading());
        activity.hideLoading();
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
    }
}
