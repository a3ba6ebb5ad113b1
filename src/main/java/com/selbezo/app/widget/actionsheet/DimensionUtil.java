package com.selbezo.app.widget.actionsheet;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts sizes in a unit (dp, sp, ...) to pixels on the context's display.
 */
public class DimensionUtil {

    public static float applyDimension(Context context, int unit, float value) {
        return TypedValue.applyDimension(unit, value, context.getResources().getDisplayMetrics());
    }
}
