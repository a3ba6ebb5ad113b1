/*
 * Shows an alert titled with the no-internet string and a single OK button that has no listener,
 * so pressing it just closes the dialog.
 */
package com.norratia.android.ui.dialog;

import static app.media.util.MediaUtils.getStringResource;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public final class NoInternetDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getStringResource("norratiaNoInternet")).setNeutralButton(getStringResource("norratiaOk"), null);
        return builder.create();
    }
}
