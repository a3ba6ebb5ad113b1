package com.duowan.groundhog.mctools.activity.mycontribute;

import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.TimerTask;

class ShowKeyboardTask extends TimerTask
{
	final InputMethodManager manager;
	final EditText editText;
	final FocusHintListener listener;

	ShowKeyboardTask(FocusHintListener listener, InputMethodManager manager, EditText editText)
	{
		this.listener = listener;
		this.manager = manager;
		this.editText = editText;
	}

	@Override
	public void run()
	{
		this.manager.showSoftInput(this.editText, 0);
	}
}
