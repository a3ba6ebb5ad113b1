package com.selbezo.app.widget;

import android.graphics.Rect;
import android.view.View;
import android.widget.AdapterView;

import com.duowan.groundhog.mctools.start.StartApp;

/** A list's rows as the user sees them: laid out in the window, inside the list, with a height. */
public class ListRows {

    /** The row of the list that shows this text on screen; null while none does. */
    public static View shown(AdapterView<?> list, String text) {
        Rect seen = new Rect();
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getHeight() > 0 && row.getGlobalVisibleRect(seen) && seen.height() > 0 && StartApp.withText(row, text) != null) {
                return row;
            }
        }
        return null;
    }
}
