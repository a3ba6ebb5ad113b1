package com.selbezo.app.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * A list of items shown as text: each row is the given layout, whose TextView android.R.id.text1
 * (or the layout itself when it is that TextView) shows the item's toString().
 */
public class SimpleListAdapter<T> extends ArrayAdapter<T> {

    public SimpleListAdapter(Context context, int layoutId, List<T> items) {
        super(context, layoutId, android.R.id.text1, items);
    }

    public void setDropDownLayout(int layoutId) {
        setDropDownViewResource(layoutId);
    }
}
