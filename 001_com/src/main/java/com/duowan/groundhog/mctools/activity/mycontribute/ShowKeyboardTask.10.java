package com.duowan.groundhog.mctools.activity.mycontribute;

import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.TimerTask;

class ShowKeyboardTask extends TimerTask {
    final FocusHintListener listener;
    final InputMethodManager manager;
    final EditText text;
    ShowKeyboardTask(FocusHintListener listener, InputMethodManager manager, EditText text) {
        this.listener = listener;
        this.manager = manager;
        this.text = text;
    }

    @Override
    public void run() {
        manager.showSoftInput(text, 0);
    }
}
