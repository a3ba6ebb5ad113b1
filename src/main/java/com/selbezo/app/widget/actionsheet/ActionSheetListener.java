package com.selbezo.app.widget.actionsheet;

/**
 * The callbacks of an ActionSheet.
 */
public class ActionSheetListener {

    /**
     * Told which item of the sheet was tapped (its index in the shown list); the sheet stays
     * open until its owner dismisses it.
     */
    public interface ItemCallback<T> {
        void onItemSelected(T item);
    }
}
