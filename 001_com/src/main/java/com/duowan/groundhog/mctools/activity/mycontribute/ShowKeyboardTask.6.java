package com.duowan.groundhog.mctools.activity.mycontribute;

import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.TimerTask;

class ShowKeyboardTask extends TimerTask {
    final FocusHintListener listener;
    final InputMethodManager inputMethodManager;
    final EditText text;
    ShowKeyboardTask(FocusHintListener listener,InputMethodManager inputMethodManager, EditText text){
        this.listener=listener;
        this.inputMethodManager=inputMethodManager;
        this.text=text;
    }
    @Override
    public void run() {
        inputMethodManager.showSoftInput(text, 0);
    }
}
