/*
 * Keeps an EditText's hint out of the way while it has focus and then asks for the soft keyboard.
 * On focus gain the hint is parked in the view's tag and cleared, and a ShowKeyboardTask is posted
 * to run 200 ms later. On focus loss the hint is read back from that tag.
 */
package com.duowan.groundhog.mctools.activity.mycontribute;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class FocusKeyboardListener implements View.OnFocusChangeListener {
    final PublishAddonFragment fragment;
    final MapPublishFragment mapFragment;

    FocusKeyboardListener(PublishAddonFragment fragment) {
        this.fragment = fragment;
        this.mapFragment = null;
    }

    FocusKeyboardListener(MapPublishFragment fragment) {
        this.fragment = null;
        this.mapFragment = fragment;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        EditText tv = (EditText)v;
        if (hasFocus) {
            tv.setTag(tv.getHint().toString());
            tv.setHint("");
            // Each constructor sets the other fragment field to null, so the context comes from
            // whichever fragment was passed in.
            final InputMethodManager inputManager = (InputMethodManager) (fragment != null ? fragment.activityContext : mapFragment.context)
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            tv.postDelayed(new ShowKeyboardTask(this, inputManager, tv), 200);
        } else {
            tv.setHint(tv.getTag().toString());
        }
    }
}
