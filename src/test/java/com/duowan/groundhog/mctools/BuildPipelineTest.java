/*
 * Checks that the generated resources reach Robolectric. The start_activity layout inflates under
 * AppTheme, its versionTxt view exists and shows the app name, and the app_name constant keeps its
 * pinned id value.
 */
package com.duowan.groundhog.mctools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build's pipeline: aapt's R and resources.ap_ reach the code and Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class BuildPipelineTest {

    @Test
    public void layoutInflatesUnderAppThemeAndPinnedIdResolves() {
        Application app = RuntimeEnvironment.getApplication();
        View root = LayoutInflater.from(new ContextThemeWrapper(app, R.style.AppTheme))
                .inflate(R.layout.start_activity, null);
        TextView version = root.findViewById(R.id.versionTxt);
        assertNotNull(version);
        // com.selbezo.util.R names app_name as the number 2131165283
        assertEquals(app.getString(com.selbezo.util.R.string.app_name), version.getText().toString());
        assertEquals(2131165283, R.string.app_name);
    }
}
