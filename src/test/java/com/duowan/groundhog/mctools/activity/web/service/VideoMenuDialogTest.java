/*
 * Builds a VideoMenuDialog on a plain activity and records the ids its listener receives. It
 * checks how setInfo shapes the dialog for a video with a definition and for one without.
 */
package com.duowan.groundhog.mctools.activity.web.service;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The video manager's menu of a video: what it offers, and the choice it hands back. */
@RunWith(RobolectricTestRunner.class)
public class VideoMenuDialogTest {

    @Test
    public void aDownloadWithADefinitionOffersExportAndARecordingOnlyDelete() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> chosen = new ArrayList<Integer>();
        VideoMenuDialog menu = new VideoMenuDialog(activity);
        menu.setMenuListener(new VideoMenuDialog.OnMenuClickListener() {
            @Override
            public void onMenuItemClick(int viewId) {
                chosen.add(viewId);
            }
        });

        menu.setInfo("Castle tour", "12 MB", "720P");
        assertEquals("Castle tour", ((TextView) menu.findViewById(R.id.tv_title)).getText().toString());
        // The definition follows the 分辨率： label, and with a definition set the size line stays
        // hidden even though a size was passed.
        assertEquals("分辨率：720P", ((TextView) menu.findViewById(R.id.tv_hd)).getText().toString());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btn_export).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.tv_size).getVisibility());
        menu.findViewById(R.id.btn_export).performClick();
        menu.findViewById(R.id.btn_delt).performClick();
        // The listener gets the id of each clicked view, in the order of the clicks.
        assertEquals(R.id.btn_export, (int) chosen.get(0));
        assertEquals(R.id.btn_delt, (int) chosen.get(1));

        // The same dialog is reused, so this call must also hide what the first call showed; an
        // empty definition leaves only delete visible.
        menu.setInfo("Recording", "3 MB", "");
        assertEquals(View.GONE, menu.findViewById(R.id.tv_hd).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.btn_export).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.btn_rename).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btn_delt).getVisibility());
    }
}
