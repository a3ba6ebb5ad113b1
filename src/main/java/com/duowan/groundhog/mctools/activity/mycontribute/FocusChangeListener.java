/*
 * Hides an EditText's hint while it has focus and restores it when focus leaves, keeping the hint
 * text in the view's tag in between. On gaining focus it also schedules the soft keyboard, using
 * the fragment's activity context.
 */
package com.duowan.groundhog.mctools.activity.mycontribute;

import android.content.Context;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class FocusChangeListener implements OnFocusChangeListener {
    final PublishSkinFragment fragment;

    FocusChangeListener(PublishSkinFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        EditText edit = (EditText) v;
        if (hasFocus) {
            // The tag is the only copy of the hint once it is cleared.
            edit.setTag(edit.getHint().toString());
            edit.setHint("");
            InputMethodManager imm = (InputMethodManager) fragment.activityContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard task runs 200 ms later.
            edit.postDelayed(new ShowKeyboardTask(this, imm, edit), 200);

        } else {
            // Reads back the hint text saved when focus was gained.
            edit.setHint(edit.getTag().toString());
        }
    }
}
