package com.selbezo.app.widget;

import android.view.View;
import android.widget.AdapterView;

import com.duowan.groundhog.mctools.start.StartApp;

/** A list's rows as the user sees them: laid out with a height, inside the shown list. */
public class ListRows {

    /** The row of the list that shows this text (the text with room of its own) on screen; null while none does. */
    public static View shown(AdapterView<?> list, String text) {
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View label = StartApp.withText(row, text);
            if (label != null && label.getWidth() > 0 && label.getHeight() > 0
                    && row.getHeight() > 0 && row.getBottom() > 0 && row.getTop() < list.getHeight()) {
                return row;
            }
        }
        return null;
    }
}
