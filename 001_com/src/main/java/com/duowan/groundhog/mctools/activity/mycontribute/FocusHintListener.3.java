package com.duowan.groundhog.mctools.activity.mycontribute;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.Timer;

class FocusHintListener implements View.OnFocusChangeListener {
	final PublishModeFragment fragment;
	FocusHintListener(PublishModeFragment fragment) {
		this.fragment=fragment;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		EditText editText = (EditText) v;
		if (hasFocus) {
			editText.setTag(editText.getHint().toString());
			editText.setHint("");
			InputMethodManager imm = (InputMethodManager) fragment.context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			new Timer().schedule(new ShowKeyboardTask(this, imm, editText),
					200);
		} else {
			editText.setHint(editText.getTag().toString());
		}
	}
}
