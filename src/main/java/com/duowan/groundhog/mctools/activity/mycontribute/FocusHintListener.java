/*
 * On focus gain, stores the EditText's current hint in the view's tag, clears the hint, and posts
 * a ShowKeyboardTask to run 200 ms later. On focus loss, puts the hint back from that tag. There
 * is one constructor per owning fragment type, and the context for the input method service comes
 * from whichever owner field that constructor set.
 */
package com.duowan.groundhog.mctools.activity.mycontribute;

import android.content.Context;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Hides the hint of a focused edit text and shows the soft keyboard.
 */
class FocusHintListener implements OnFocusChangeListener {
	/**
	 * Only the owner field assigned by the constructor that ran is non-null, so onFocusChange
	 * checks them in declaration order and falls through to textureFragment last.
	 */
	PublishTextureFragment fragment;
	ContributeAddonFragment addonFragment;
	PublishModeFragment modeFragment;
	PublishSkinFragment2 skinFragment;
	ContributeTextureFragment textureFragment;

	FocusHintListener(PublishTextureFragment fragment) {
		this.fragment = fragment;
	}

	FocusHintListener(ContributeAddonFragment fragment) {
		this.addonFragment = fragment;
	}

	FocusHintListener(PublishModeFragment fragment) {
		this.modeFragment = fragment;
	}

	FocusHintListener(PublishSkinFragment2 fragment) {
		this.skinFragment = fragment;
	}

	FocusHintListener(ContributeTextureFragment fragment) {
		this.textureFragment = fragment;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			Context context = fragment != null ? fragment.context : addonFragment != null ? addonFragment.context
					: modeFragment != null ? modeFragment.context : skinFragment != null ? skinFragment.context
					: textureFragment.context;
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			EditText editText = (EditText) v;
			// Focus loss reads the hint back from this tag, so a view must gain focus through this
			// listener before losing it, or there is no saved hint to restore.
			editText.setTag(editText.getHint().toString());
			editText.setHint("");
			editText.postDelayed(new ShowKeyboardTask(imm, editText), 200L);
		} else {
			((EditText) v).setHint(((EditText) v).getTag().toString());

		}
	}

}
