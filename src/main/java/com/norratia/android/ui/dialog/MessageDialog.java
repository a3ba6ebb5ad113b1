/*
 * Builds a plain alert with a title, a message and one OK button, configured through chained
 * setters that each return the same instance.
 */
package com.norratia.android.ui.dialog;

import static app.media.util.MediaUtils.getStringResource;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import app.media.base.fragment.BaseDialogFragment;

public final class MessageDialog extends BaseDialogFragment {
    /**
     * Left null, the OK button only closes the dialog.
     */
    private DialogInterface.OnClickListener buttonListener = null;
    private String message = null;
    private String title = null;

    @Override
    public Dialog build() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
        builder.setNeutralButton(getStringResource("norratiaOk"), this.buttonListener).setTitle(this.title).setMessage(this.message);
        return builder.create();
    }

    public MessageDialog setButtonListener(DialogInterface.OnClickListener onClickListener) {
        this.buttonListener = onClickListener;
        return this;
    }

    public MessageDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public MessageDialog setTitle(String title) {
        this.title = title;
        return this;
    }
}
