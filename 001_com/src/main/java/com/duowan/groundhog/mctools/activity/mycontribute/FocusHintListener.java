package com.duowan.groundhog.mctools.activity.mycontribute;

import android.content.Context;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.Timer;

/**
 * Hides the hint of a focused edit text and shows the soft keyboard.
 */
class FocusHintListener implements OnFocusChangeListener {
	final PublishTextureFragment fragment;

	FocusHintListener(PublishTextureFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Stores the hint in the view's tag on focus and restores it on blur, so blur needs an
		// earlier focus. The keyboard request is delayed 200 ms.
		if (hasFocus) {
			InputMethodManager imm = (InputMethodManager) fragment.context.getSystemService(Context.INPUT_METHOD_SERVICE);
			EditText editText = (EditText) v;
			editText.setTag(editText.getHint().toString());
			editText.setHint("");
			new Timer().schedule(new ShowKeyboardTask(imm, editText), 200L);
		} else {
			((EditText) v).setHint(((EditText) v).getTag().toString());

		}
	}

}
