package com.duowan.groundhog.mctools.activity.mycontribute;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.Timer;

class FocusHintListener implements View.OnFocusChangeListener {
    final ContributeTextureFragment fragment;
    FocusHintListener(ContributeTextureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        EditText editText = (EditText) view;
        if (hasFocus) {
            String hint = editText.getHint().toString();
            editText.setTag(hint);
            editText.setHint("");
            final InputMethodManager inputMethodManager = (InputMethodManager) fragment.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            Timer timer = new Timer();
            timer.schedule(new ShowKeyboardTask(this, inputMethodManager, editText), 200);
        } else {
            editText.setHint(editText.getTag().toString());
        }
    }
}
