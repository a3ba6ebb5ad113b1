package com.duowan.groundhog.mctools.activity.mycontribute;

import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.TimerTask;

class ShowKeyboardTask extends TimerTask {

	private final InputMethodManager manager;
	private final EditText editText;

	ShowKeyboardTask(InputMethodManager imm, EditText editText) {
		this.manager = imm;
		this.editText = editText;
	}

	@Override
	public void run() {
		// Runs once on the Timer's thread, 200 ms after the field gains focus.
		manager.showSoftInput(editText, 0);
	}
}
