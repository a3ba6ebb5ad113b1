package com.duowan.groundhog.mctools.activity.comment;

import android.view.View;
import android.view.ViewGroup;

/**
 * Opens and closes the top layout (R.id.top) of a comment screen above its list by setting its
 * height.
 */
public class CommentTopLayoutUtil {

    public static void expand(View top, int height) {
        setHeight(top, height);
    }

    public static void collapse(View top, int height) {
        setHeight(top, height);
    }

    private static void setHeight(View top, int height) {
        ViewGroup.LayoutParams params = top.getLayoutParams();
        if (params != null) {
            params.height = height;
            top.setLayoutParams(params);
        }
    }
}
