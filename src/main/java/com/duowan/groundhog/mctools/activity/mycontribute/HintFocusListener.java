/*
 * Hides an edit field's hint while it has focus and restores it afterwards, keeping the text in
 * the view's tag. On focus it also posts a ShowKeyboardTask 200 ms later, using the input method
 * manager from the fragment's context.
 */
package com.duowan.groundhog.mctools.activity.mycontribute;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class HintFocusListener implements View.OnFocusChangeListener {
    final ContributePublishFragment2 fragment;

    HintFocusListener(ContributePublishFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        EditText et = (EditText) v;
        if (hasFocus) {
            v.setTag(((EditText) v).getHint().toString());
            et.setHint("");
            InputMethodManager inputMethodManager = (InputMethodManager) fragment.context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            et.postDelayed(new ShowKeyboardTask(this, inputMethodManager, et), 200);
        } else {
            // Relies on the tag stored when focus was gained.
            et.setHint(v.getTag().toString());
        }
    }

}
