/*
 * Returns true for every touch, so the view it is attached to consumes the touch itself.
 */
package com.norratia.android.ui.helpers;

import android.view.MotionEvent;
import android.view.View;

final class ConsumeTouchListener implements View.OnTouchListener {
    ConsumeTouchListener() {
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
