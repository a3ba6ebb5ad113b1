package com.selbezo.app.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The recommend strip at the head of the resource lists: a fully measured grid of items.
 */
public class GrapeListview extends GrapeGridview {

    public GrapeListview(Context context) {
        super(context);
    }

    public GrapeListview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
