package com.norratia.android.ui.dialog;

import app.util.media.AppUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Dialog that informs users that no video is available.
 */
public final class NoVideoDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This builds a title-only alert with a single OK button.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
            .setNeutralButton(AppUtils.getStringResource("norratiaOk"), new DialogInterface.OnClickListener() {
                // The click handler is empty because the alert already closes itself when a button
                // is pressed.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .setTitle(AppUtils.getStringResource("norratiaNoVideoAvailable"));
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Workaround: one entry is put into the saved state before the superclass adds its own, so
        // the bundle is never empty.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }
}
