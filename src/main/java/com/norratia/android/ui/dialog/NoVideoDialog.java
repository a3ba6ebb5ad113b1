/*
 * Shows an alert titled with the no-video string and one OK button.
 */
package com.norratia.android.ui.dialog;

import static app.media.util.MediaUtils.getStringResource;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

@SuppressLint({"ValidFragment"})
public final class NoVideoDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The listener does nothing, so OK only closes the dialog.
        builder.setNeutralButton(getStringResource("norratiaOk"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).setTitle(getStringResource("norratiaNoVideoAvailable"));
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Puts a fixed key and value into the state bundle before the superclass saves it, so the
        // bundle it writes always holds at least that entry.
        savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(savedInstanceState);
    }
}
