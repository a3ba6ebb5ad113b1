/*
 * Drives DialogHelper's confirm and rename dialogs on a Robolectric activity and checks what they
 * show and what they pass to one shared Callback. Each invoke appends its argument array as a list
 * to answers, so the recorded lists keep the order of the callbacks. A test can therefore check
 * which buttons were pressed, in order, and also that rejected input produced no call at all.
 */
package com.duowan.groundhog.mctools.activity.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.util.Callback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** DialogHelper's dialogs open with their texts and buttons and hand the choice back to the caller. */
@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * One entry per callback invocation, in order; it starts empty in each test because JUnit
     * builds a new test instance per test method.
     */
    private final List<List<Object>> answers = new ArrayList<List<Object>>();
    private final Callback callback = new Callback() {
        @Override
        public void invoke(Object... args) {
            answers.add(Arrays.asList(args));
        }
    };

    @Test
    public void theConfirmDialogShowsItsTextAndHandsBackWhichButton() {
        // Null button texts make the dialog use its default labels, which is why the confirm
        // button is expected to read the R.string.confirm text.
        DialogHelper.showConfirmDialog(activity, "Switch the game version?", null, null, callback);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Switch the game version?", ((TextView) dialog.findViewById(R.id.tip_txt)).getText().toString());
        assertEquals(activity.getString(R.string.confirm), ((TextView) dialog.findViewById(R.id.confirm)).getText().toString());
        // Cancel closes the dialog and reports 0; the second dialog's confirm reports 1, so
        // answers ends as [[0], [1]].
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());

        DialogHelper.showConfirmDialog(activity, "Again?", "Yes", "No", callback);
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals("No", ((TextView) again.findViewById(R.id.cancel)).getText().toString());
        again.findViewById(R.id.confirm).performClick();

        assertEquals(Arrays.asList(Arrays.<Object>asList(0), Arrays.<Object>asList(1)), answers);
    }

    @Test
    public void theRenameDialogHandsBackOnlyAValidName() {
        DialogHelper.showNamedRenameDialog(activity, "old", null, callback);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.label_map_name), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        EditText name = (EditText) dialog.findViewById(R.id.rename_ed);
        assertEquals("old", name.getText().toString());

        // "a" is refused with the too-short toast and "my*world" is refused too; neither reaches
        // the callback, so answers stays empty until a valid name is saved.
        name.setText("a");
        dialog.findViewById(R.id.save_btn).performClick();
        assertEquals(activity.getString(R.string.contribute_char_less_toast), ShadowToast.getTextOfLatestToast());
        name.setText("my*world");
        dialog.findViewById(R.id.save_btn).performClick();
        assertTrue(answers.isEmpty());

        name.setText("myworld");
        dialog.findViewById(R.id.save_btn).performClick();
        assertEquals(1, answers.size());
        assertEquals("myworld", answers.get(0).get(0));
        // The callback receives the accepted name as its first argument and the dialog itself as
        // its second.
        assertEquals(dialog, answers.get(0).get(1));
    }
}
