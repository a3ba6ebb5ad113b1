package com.duowan.groundhog.mctools.activity.mycontribute;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.Timer;

class FocusHintListener implements View.OnFocusChangeListener {

    final ContributeAddonFragment fragment;

    FocusHintListener(ContributeAddonFragment fragment) {
        this.fragment=fragment;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        EditText editText = (EditText) v;
        if (hasFocus) {
            editText.setTag(editText.getHint().toString());
            editText.setHint("");

            final InputMethodManager inputMethodManager = (InputMethodManager) fragment.context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            new Timer().schedule(new ShowKeyboardTask(this,inputMethodManager,editText), 200);

        } else {
            editText.setHint(editText.getTag().toString());
        }
    }
}
