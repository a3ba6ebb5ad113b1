/*
 * Hides an EditText's hint while it has focus and restores it afterwards, using the view's tag as
 * storage. On gaining focus it saves and blanks the hint, then schedules the soft keyboard to
 * appear.
 */
package com.duowan.groundhog.mctools.activity.mycontribute;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class FocusHighlightListener implements View.OnFocusChangeListener {
    final ContributePublishFragment fragment;

    FocusHighlightListener(final ContributePublishFragment contributePublishFragment) {
        fragment = contributePublishFragment;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        EditText editText = (EditText) v;
        if (hasFocus) {
            // The hint is copied into the tag, replacing any earlier tag, so the focus-lost branch
            // can read it back.
            editText.setTag(editText.getHint().toString());
            editText.setHint("");
            final InputMethodManager inputManager = (InputMethodManager) fragment.context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // 显示软键盘
            // Shows the keyboard after 200 ms, on the view's UI thread.
            editText.postDelayed(new ShowKeyboardTask(this, inputManager, editText), 200);
        } else {
            // This relies on the tag stored when focus was gained.
            editText.setHint(v.getTag().toString());
        }
    }
}
