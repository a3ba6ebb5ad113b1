/*
 * Opens an ActionSheet with two items and no title on a Robolectric activity, then works it
 * through the dialog that ShadowDialog reports as the latest. The items container holds one view
 * per string, in order, and the title view is gone. Tapping an item passes its zero-based index to
 * the callback without closing the sheet; tapping the cancel view then closes it.
 */
package com.selbezo.app.widget.actionsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The action sheet shows its items and hands the tapped one's index back. */
@RunWith(RobolectricTestRunner.class)
public class ActionSheetTest {

    @Test
    public void tappedItemIndexIsHandedBackAndCancelCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActionSheet sheet = new ActionSheet(activity);
        // Starts at -1 so that a callback that never runs cannot pass for index 0 or 1.
        final int[] chosen = {-1};
        sheet.show(new String[]{"拍照", "从相册选择"}, new ActionSheetListener.ItemCallback<Integer>() {
            @Override
            public void onItemSelected(Integer item) {
                chosen[0] = item;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout items = (LinearLayout) dialog.findViewById(R.id.action_sheet_items);
        assertEquals(2, items.getChildCount());
        assertEquals("从相册选择", ((TextView) items.getChildAt(1)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.action_sheet_title).getVisibility());
        items.getChildAt(1).performClick();
        assertEquals(1, chosen[0]);
        assertTrue(sheet.isShowing());
        dialog.findViewById(R.id.action_sheet_cancel).performClick();
        assertFalse(sheet.isShowing());
    }
}
