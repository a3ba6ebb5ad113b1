package com.duowan.groundhog.mctools.activity.mycontribute;

import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.TimerTask;

/**
 * Runs on the Timer's background thread, not the main thread.
 */
class ShowKeyboardTask extends TimerTask{
    final FocusChangeListener listener;
    final InputMethodManager imm;
    final EditText et;
    ShowKeyboardTask(FocusChangeListener listener,InputMethodManager imm,EditText et){
        this.listener=listener;
        this.imm=imm;
        this.et=et;
    }
    
    @Override
    public void run() {
        imm.showSoftInput(et, 0);
    }
}
