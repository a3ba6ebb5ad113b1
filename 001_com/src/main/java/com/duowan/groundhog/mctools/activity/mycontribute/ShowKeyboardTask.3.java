package com.duowan.groundhog.mctools.activity.mycontribute;

import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.TimerTask;

/**
 * Timer task that asks the input method to show the soft keyboard for the given EditText. It runs
 * on the Timer's thread, not the main thread.
 */
class ShowKeyboardTask extends TimerTask {
    final FocusHighlightListener listener;
    final InputMethodManager manager;
    final EditText text;

    ShowKeyboardTask(FocusHighlightListener focusHighlightListener, InputMethodManager manager, EditText editText) {
        listener = focusHighlightListener;
        this.manager = manager;
        text = editText;
    }

    @Override
    public void run() {
        manager.showSoftInput(text, 0);
    }
}
