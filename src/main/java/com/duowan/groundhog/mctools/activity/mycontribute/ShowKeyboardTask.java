package com.duowan.groundhog.mctools.activity.mycontribute;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.TimerTask;

/**
 * Single-shot task that asks for the soft keyboard. The focus listeners post it to the view's UI
 * thread.
 */
class ShowKeyboardTask extends TimerTask {
    final View.OnFocusChangeListener listener;
    final InputMethodManager manager;
    final EditText text;

    ShowKeyboardTask(View.OnFocusChangeListener listener, InputMethodManager manager, EditText text) {
        this.listener = listener;
        this.manager = manager;
        this.text = text;
    }

    ShowKeyboardTask(InputMethodManager imm, EditText editText) {
        this(null, imm, editText);
    }

    @Override
    public void run() {
        manager.showSoftInput(text, 0);
    }
}
