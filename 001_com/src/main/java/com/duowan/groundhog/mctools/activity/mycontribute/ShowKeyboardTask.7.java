package com.duowan.groundhog.mctools.activity.mycontribute;

import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.TimerTask;

class ShowKeyboardTask extends TimerTask {

	final HintFocusListener listener;
	final InputMethodManager inputMethodManager;
	final EditText editText;

	public ShowKeyboardTask(HintFocusListener hintFocusListener,
			InputMethodManager inputMethodManager, EditText et) {
		super();
		this.listener = hintFocusListener;
		this.inputMethodManager = inputMethodManager;
		this.editText = et;
	}

	public void run() {
		inputMethodManager.showSoftInput(editText, 0);                   
	}    

}
