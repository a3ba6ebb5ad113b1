/*
 * Shows a fixed alert about unclaimed videos: its title and message both come from string
 * resources and its single OK button has no listener, so it only closes the dialog.
 */
package com.norratia.android.ui.dialog;

import static app.media.util.MediaUtils.getStringResource;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public final class UnclaimedVideosDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getStringResource("norratiaUnclaimedVideos");
        String message = getStringResource("norratiaAnyUnclaimedVideos");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setNeutralButton(getStringResource("norratiaOk"), null).setTitle(title).setMessage(message);
        return builder.create();
    }
}
