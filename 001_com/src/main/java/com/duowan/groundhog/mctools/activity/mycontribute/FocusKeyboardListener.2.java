package com.duowan.groundhog.mctools.activity.mycontribute;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.Timer;

class FocusKeyboardListener implements View.OnFocusChangeListener {
    FocusKeyboardListener(MapPublishFragment fragment) {
        this.fragment = fragment;
    }

    final MapPublishFragment fragment;

    /**
     * Expects an EditText with a non-null hint, and fragment.context must be set when focus
     * arrives. The hint is restored from the tag on blur, and the keyboard opens 200 ms after
     * focus.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        EditText text = (EditText) v;
        if (hasFocus) {
            // keep the hint in the tag so it can be restored when focus is lost
            text.setTag(text.getHint().toString());
            text.setHint("");
            InputMethodManager imm = (InputMethodManager) fragment.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            new Timer().schedule(new ShowKeyboardTask(this, imm, text), 200L);
        } else {
            text.setHint(text.getTag().toString());
        }
    }
}
