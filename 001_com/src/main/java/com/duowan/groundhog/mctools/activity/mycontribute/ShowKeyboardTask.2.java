package com.duowan.groundhog.mctools.activity.mycontribute;

import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.TimerTask;

/**
 * Runs once on the Timer's thread after the focus delay and asks the input method to show the
 * keyboard.
 */
class ShowKeyboardTask extends TimerTask {
    final InputMethodManager manager;
    final EditText text;

    @Override
    public void run() {
        this.manager.showSoftInput(this.text, 0);
    }

    ShowKeyboardTask(FocusKeyboardListener paramFocusKeyboardListener, InputMethodManager paramInputMethodManager, EditText paramEditText) {
        this.manager = paramInputMethodManager;
        this.text = paramEditText;
    }
}
