/*
 * Shows a RepealConfirmDialog built with a count and a listener, and checks that the count is
 * formatted into its content string. Cancel must close the dialog without calling the listener,
 * while ok calls onConfirm once and closes it. The one-element int array lets the anonymous
 * listener change a value the test reads afterwards.
 */
package com.duowan.groundhog.mctools.activity.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The confirm dialogs open with their texts and buttons and hand the choice back. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Test
    public void repealDialogShowsTheCountAndOnlyOkConfirms() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] confirms = {0};
        RepealConfirmDialog.RepealConfirmListener listener = new RepealConfirmDialog.RepealConfirmListener() {
            @Override
            public void onConfirm() {
                confirms[0]++;
            }
        };
        // The count 3 becomes the format argument of R.string.contribute_repeal_dialog_content.
        RepealConfirmDialog dialog = new RepealConfirmDialog(activity, 3, listener);
        dialog.show();
        assertEquals(activity.getString(R.string.contribute_repeal_dialog_content, 3),
                ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());
        dialog.findViewById(R.id.cancel).performClick();
        assertEquals(0, confirms[0]);
        assertFalse(dialog.isShowing());

        // A fresh dialog sharing the same listener; confirms is still 0 after the cancel above, so
        // reaching 1 shows that only the ok click counted.
        RepealConfirmDialog again = new RepealConfirmDialog(activity, 1, listener);
        again.show();
        assertTrue(again.isShowing());
        again.findViewById(R.id.ok).performClick();
        assertEquals(1, confirms[0]);
        assertFalse(again.isShowing());
    }
}
