package com.duowan.groundhog.mctools.activity.listener;

/**
 * Told by BaseActionBarActivity's title toggle when the resource list is shown or hidden.
 */
public interface EditListVisibility {
    void onHide();

    void onShow();
}
