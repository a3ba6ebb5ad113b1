package com.duowan.groundhog.mctools.activity.callback;

/**
 * Handed by a host activity to its list fragments, which call it when the user touches the list.
 */
public interface ActivityCallback {
    void onCallback();
}
