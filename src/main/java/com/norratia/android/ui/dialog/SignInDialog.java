/*
 * Asks the user to sign in, showing a given message with three buttons: OK closes, one opens the
 * sign-in screen and one opens profile creation. The message travels in the fragment arguments so
 * that it survives the dialog being made anew.
 */
package com.norratia.android.ui.dialog;

import static app.media.util.MediaUtils.getStringResource;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import app.media.base.fragment.BaseDialogFragment;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.fragment.SignInFragment;
import com.norratia.android.ui.fragment.CreateProfileFragment;
import com.norratia.android.ui.helpers.UrlBuilder;

public final class SignInDialog extends BaseDialogFragment {
    NorratiaActivity activity;
    private String message = "";

    /**
     * Needed by the system to make the dialog anew; such an instance gets its message only from
     * the arguments it had saved.
     */
    public SignInDialog() {
    }

    public SignInDialog(NorratiaActivity activity, String message) {
        this.activity = activity;
        this.message = message;
        // The message is stored under the key message, which build reads back.
        Bundle arguments = new Bundle();
        arguments.putString("message", message);
        setArguments(arguments);
    }

    @Override
    public Dialog build() {
        // A dialog made anew by the system has its message back from its arguments.
        this.message = getArguments().getString("message");
        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
        // OK is the negative button with no listener, so it only dismisses; each of the other two
        // buttons shows a new fragment on the host activity.
        builder.setTitle(getStringResource("norratiaSignIn")).setMessage(this.message).setNegativeButton(getStringResource("norratiaOk"), null).setNeutralButton(getStringResource("norratiaSignIn"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Navigation uses the host activity the dialog is shown on now, which a dialog
                // made anew by the system has too.
                UrlBuilder.showFragment(getHostActivity(), new SignInFragment());
            }
        }).setPositiveButton(getStringResource("norratiaCreateProfile"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                UrlBuilder.showFragment(getHostActivity(), new CreateProfileFragment());
            }
        });
        return builder.create();
    }
}
