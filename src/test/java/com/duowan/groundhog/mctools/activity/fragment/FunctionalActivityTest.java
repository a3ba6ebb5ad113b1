package com.duowan.groundhog.mctools.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.duowan.groundhog.mctools.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The world editor opened with no world (the toolbox's entry before a map is picked): its edits ask for a map first. */
@RunWith(RobolectricTestRunner.class)
public class FunctionalActivityTest {

    @Test
    public void withNoWorldTheModeButtonAsksForAMap() {
        FunctionalActivity activity = Robolectric.buildActivity(FunctionalActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.mode_btn).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.map_choice), ShadowToast.getTextOfLatestToast());
    }
}
