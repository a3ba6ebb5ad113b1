package com.duowan.groundhog.mctools.activity.edit;

import com.duowan.groundhog.mctools.activity.listener.EditListVisibility;

/**
 * Shows and hides the edit list of a screen that edits the user's works; the action bar's
 * resource toggle (EditListVisibility) reaches it under its own names.
 */
public interface WorkEditListener extends EditListVisibility {
    void hideEditList();

    void showEditList();

    @Override
    default void onHide() {
        hideEditList();
    }

    @Override
    default void onShow() {
        showEditList();
    }
}
