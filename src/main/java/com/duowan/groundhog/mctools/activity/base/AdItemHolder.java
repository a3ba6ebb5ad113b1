package com.duowan.groundhog.mctools.activity.base;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The row holder of a picture-and-text ad in the resource lists.
 */
public class AdItemHolder {
    public ImageView iconView;
    public TextView titleView;
    public TextView briefView;
    public View actionView;
}
