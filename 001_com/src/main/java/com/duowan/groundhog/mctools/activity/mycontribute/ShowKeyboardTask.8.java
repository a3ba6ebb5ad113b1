package com.duowan.groundhog.mctools.activity.mycontribute;

import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.TimerTask;

class ShowKeyboardTask extends TimerTask {
        final FocusHintListener listener;
        final InputMethodManager imm;
        final EditText editText;

        ShowKeyboardTask(FocusHintListener listener,
                                InputMethodManager imm, EditText editText) {
            this.listener = listener;
            this.imm = imm;
            this.editText = editText;
        }

        @Override
        public void run() {
            imm.showSoftInput(editText, 0);
        }
    }
