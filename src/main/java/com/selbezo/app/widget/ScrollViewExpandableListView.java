package com.selbezo.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * The expandable list of ScrollViewListView: placed inside a ScrollView, it measures all its shown
 * groups and rows, so the ScrollView scrolls it whole.
 */
public class ScrollViewExpandableListView extends ExpandableListView {

    public ScrollViewExpandableListView(Context context) {
        super(context);
    }

    public ScrollViewExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
    }
}
