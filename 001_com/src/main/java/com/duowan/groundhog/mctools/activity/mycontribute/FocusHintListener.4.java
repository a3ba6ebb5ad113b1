package com.duowan.groundhog.mctools.activity.mycontribute;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.Timer;

/**
 * Clears the hint while an input has focus and opens the soft keyboard shortly after.
 */
class FocusHintListener implements View.OnFocusChangeListener
{
	final PublishSkinFragment2 fragment;

	FocusHintListener(PublishSkinFragment2 fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onFocusChange(View paramView, boolean paramBoolean)
	{
		EditText localEditText = (EditText) paramView;
		if (paramBoolean)
		{
			localEditText.setTag(localEditText.getHint().toString());
			localEditText.setHint("");
			final InputMethodManager localInputMethodManager = (InputMethodManager) this.fragment.context.getSystemService("input_method");
			new Timer().schedule(new ShowKeyboardTask(this, localInputMethodManager, localEditText), 200L);
		}
		else
		{
			localEditText.setHint(localEditText.getTag().toString());
		}
	}
}
