package com.duowan.groundhog.mctools.activity.edit;

/**
 * Shows and hides the edit list of a screen that edits the user's works.
 */
public interface WorkEditListener {
    void hideEditList();

    void showEditList();
}
