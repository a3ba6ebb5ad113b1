package com.duowan.groundhog.mctools.activity.myresource;

import android.support.v4.app.Fragment;

/**
 * A side page of MyResourceActivity (set through setSideFragment), resumed and taken out of edit
 * mode with the other pages.
 */
public abstract class SideFragment extends Fragment {
    public abstract void exitEditMode();
}
