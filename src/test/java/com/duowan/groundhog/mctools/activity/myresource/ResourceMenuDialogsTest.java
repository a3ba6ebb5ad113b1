/*
 * Shows TextureMenuDialog and SkinMenuDialog over a bare Robolectric activity and checks their
 * views and the button ids passed to the listener. Both dialogs report clicks into the shared
 * chosen list, one through setListener and one through its constructor. The order of the asserts
 * follows the order of the clicks.
 */
package com.duowan.groundhog.mctools.activity.myresource;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.pesdk.util.LauncherMiscUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The menus of a texture or skin on the device (my resources): what they show and which button was chosen. */
@RunWith(RobolectricTestRunner.class)
public class ResourceMenuDialogsTest {

    /**
     * Collects the ids the dialog listeners report, in click order; JUnit makes a new test
     * instance for each method, so each test starts with an empty list.
     */
    private final List<Integer> chosen = new ArrayList<Integer>();

    @Test
    public void theTextureMenuShowsThePackAndHandsOnTheChosenButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextureMenuDialog menu = new TextureMenuDialog(activity);
        // A size of 0 makes the size view show the description string as it is.
        menu.setInfo("水彩材质", "本地导入", 0);
        menu.setListener(chosen::add);
        // Set before show, and checked after show as GONE.
        menu.setIntroduceVisible(false);
        menu.show();
        assertEquals("水彩材质", ((TextView) menu.findViewById(R.id.title_txt)).getText().toString());
        assertEquals("本地导入", ((TextView) menu.findViewById(R.id.size)).getText().toString());
        assertEquals(View.GONE, menu.findViewById(R.id.btn_introduce).getVisibility());

        // Calling setInfo again on a dialog already shown updates its views; a non-zero size
        // replaces the description with the formatted byte size.
        menu.setInfo("水彩材质", "本地导入", 2048);
        // a size on the device is shown before the description
        assertEquals(LauncherMiscUtil.getFileSizeWithByte(activity, "2048"), ((TextView) menu.findViewById(R.id.size)).getText().toString());
        menu.findViewById(R.id.btn_sort).performClick();
        menu.findViewById(R.id.btn_delt).performClick();
        // Index 0 is btn_sort and index 1 is btn_delt, matching the order of the clicks.
        assertEquals(R.id.btn_sort, (int) chosen.get(0));
        assertEquals(R.id.btn_delt, (int) chosen.get(1));
    }

    @Test
    public void aSkinUnderReviewOffersTheReviewAndNoExport() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The listener is given in the constructor here, instead of through a setter.
        SkinMenuDialog menu = new SkinMenuDialog(activity, chosen::add);
        // Review mode relabels the introduce button and hides both the export and model buttons.
        menu.setReviewMode(true);
        menu.show();
        assertEquals(activity.getString(R.string.myresource_review), ((Button) menu.findViewById(R.id.btn_introduce)).getText().toString());
        assertEquals(View.GONE, menu.findViewById(R.id.btn_export).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.btn_model).getVisibility());

        // Turning review mode off after show restores the skin label and shows export again on the
        // same dialog.
        menu.setReviewMode(false);
        assertEquals(activity.getString(R.string.myresource_skin_introduce), ((Button) menu.findViewById(R.id.btn_introduce)).getText().toString());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btn_export).getVisibility());
        menu.findViewById(R.id.btn_model).performClick();
        // Index 0, since this test's list started empty and model was its only click.
        assertEquals(R.id.btn_model, (int) chosen.get(0));
    }
}
