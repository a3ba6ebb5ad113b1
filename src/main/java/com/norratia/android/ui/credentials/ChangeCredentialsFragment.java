/*
 * A screen lets the user change one account field (email, password or tagline), chosen by
 * credentialType. onCreateView sets hints, input types and visible fields for that type, and both
 * the Done key and the button call submit. For email and password, submit checks the entries
 * locally before starting an UpdateAccountTask; a tagline is sent without checks. The task reports
 * through onUpdateSuccess or onUpdateFailure, which show a SuccessDialog or a MessageDialog. The
 * chosen type is saved in the instance state and read back in onCreate, so a recreated fragment
 * keeps it. A pending task is cancelled on a new submit and in onPause.
 */
package com.norratia.android.ui.credentials;

import app.media.util.MediaUtils;
import lib.ui.base.fragment.ContentFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norratia.android.Norratia;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.share.PlatformFactory;
import com.norratia.android.ui.dialog.MessageDialog;
import com.norratia.android.ui.dialog.NoInternetDialog;
import com.norratia.android.ui.tasks.UpdateAccountTask;
import com.norratia.android.ui.helpers.TextFormatter;
import com.norratia.android.ui.helpers.UrlBuilder;

/**
 * Fragment that allows a user to change their email address, password, or profile tagline.
 */
public final class ChangeCredentialsFragment extends ContentFragment implements UpdateAccountTask.UpdateListener {

    private View rootView;
    private EditText currentPasswordField, newCredField, newCredAgainField;
    private Button changeButton;
    /**
     * At most one update runs at a time: a new submit and onPause cancel the previous task.
     */
    private UpdateAccountTask updateTask;

    /**
     * This defaults to EMAIL. The no-argument constructor, which Android uses when it recreates
     * the fragment, leaves the default in place; onCreate then brings back the saved type.
     */
    UpdateAccountTask.UpdateField credentialType = UpdateAccountTask.UpdateField.EMAIL;

    public ChangeCredentialsFragment() {

    }

    /**
     * Used when the screen is first opened. Android's recreation goes through the no-argument
     * constructor instead.
     */
    public ChangeCredentialsFragment(UpdateAccountTask.UpdateField credentialType) {
        this.credentialType = credentialType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation this replaces the EMAIL default with the type stored by
        // onSaveInstanceState below.
        if (savedInstanceState != null) {
            credentialType = (UpdateAccountTask.UpdateField) savedInstanceState.getSerializable("credentialType");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("credentialType", credentialType);
    }

    /**
     * Needs onCreateView to have run, since the fields and rootView are set there. Called from
     * SuccessDialog's OK button.
     */
    public void clearFields() {
        this.currentPasswordField.setText("");
        this.newCredField.setText("");
        this.newCredAgainField.setText("");

        // Hide the keyboard
        InputMethodManager imm = (InputMethodManager) getHostActivity()
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(
                MediaUtils.getResourceId("layout", "z_norratia_fragment_change_creds"), container, false);
        currentPasswordField = (EditText) rootView.findViewById(MediaUtils.getResourceId("id",
                "currentPasswordEditText"));
        newCredField = (EditText) rootView.findViewById(MediaUtils.getResourceId("id",
                "newCredEditText"));
        newCredAgainField = (EditText) rootView.findViewById(MediaUtils.getResourceId("id",
                "newCredAgainEditText"));
        changeButton = (Button) rootView.findViewById(MediaUtils.getResourceId("id",
                "changeCredButton"));

        // The switch sets all four values once, and they are then applied the same way to both
        // fields and the button.
        final String newCredHint;
        final String newCredAgainHint;
        final String changeText;
        final int inputType;
        switch (credentialType) {
            case EMAIL:
                newCredHint = MediaUtils.getStringResource("norratiaNewEmail");
                newCredAgainHint = MediaUtils.getStringResource("norratiaNewEmailAgain");
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                changeText = MediaUtils.getStringResource("norratiaChangeEmail");
                break;
            case PASSWORD:
                newCredHint = MediaUtils.getStringResource("norratiaNewPassword");
                newCredAgainHint = MediaUtils.getStringResource("norratiaNewPasswordAgain");
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                changeText = MediaUtils.getStringResource("norratiaChangePassword");
                break;
            case TAGLINE:
                // A tagline needs no current password and uses only the second field, so the
                // password container, the divider and the first field are hidden.
                UserModel user = PlatformFactory.getTarget().getCurrentUser();
                newCredHint = "";
                // The hint shows the user's current tagline when it is non-null and non-empty;
                // otherwise it shows the generic new-tagline prompt.
                newCredAgainHint = user.tagline != null && !user.tagline.isEmpty() ? user.tagline : MediaUtils.getStringResource("norratiaNewTagline");
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE;
                changeText = MediaUtils.getStringResource("norratiaChangeTagline");

                rootView.findViewById(MediaUtils.getResourceId("id",
                        "currentPasswordEditTextContainer")).setVisibility(View.GONE);
                rootView.findViewById(MediaUtils.getResourceId("id",
                        "newCredEditTextDivider")).setVisibility(View.GONE);
                // The tagline filter replaces any existing input filters on this field.
                newCredAgainField.setFilters(new InputFilter[]{new com.norratia.android.ui.feed.TaglineFilter()});

                newCredField.setVisibility(View.GONE);
                break;
            default:
                newCredHint = "";
                newCredAgainHint = "";
                // An unknown type gets empty hints and the value -1 as its input type.
                inputType = -1;
                changeText = "";
        }
        newCredField.setHint(newCredHint);
        newCredField.setInputType(inputType);
        newCredAgainField.setHint(newCredAgainHint);
        newCredAgainField.setInputType(inputType);
        changeButton.setText(changeText);

        final ChangeCredentialsFragment fragment = this;
        // Any type not listed keeps an empty header title.
        String barText = "";
        switch (credentialType) {
            case EMAIL:
                barText = MediaUtils.getStringResource("norratiaChangeEmail");
                break;
            case PASSWORD:
                barText = MediaUtils.getStringResource("norratiaChangePassword");
                break;
            case TAGLINE:
                barText = MediaUtils.getStringResource("norratiaChangeTagline");
                break;
        }
        UrlBuilder.setHeaderTitle(rootView, barText);

        newCredAgainField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action submits, but every editor action returns true and is marked
                // as handled.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    fragment.submit();
                }
                return true;
            }
        });

        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.submit();
            }
        });

        return rootView;
    }

    /**
     * A static class, so Android can make it anew; it reads the credentialType from its arguments.
     * Its OK button clears the fields of the fragment that showed it and hides the keyboard.
     */
    public static final class SuccessDialog extends DialogFragment {
        /**
         * Set by onUpdateSuccess. It is null when Android recreates the dialog through the
         * no-argument constructor.
         */
        ChangeCredentialsFragment fragment;

        public SuccessDialog() {}

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String title = MediaUtils.getStringResource("norratiaSuccess");
            String message = "";
            // The arguments bundle must be present, and onUpdateSuccess supplies it. With no
            // default branch, any other type leaves the message empty.
            switch ((UpdateAccountTask.UpdateField) getArguments().getSerializable("credentialType")) {
                case EMAIL:
                    message = MediaUtils.getStringResource("norratiaSuccessfullyChangedEmail");
                    break;
                case PASSWORD:
                    message = MediaUtils.getStringResource("norratiaSuccessfullyChangedPassword");
                    break;
                case TAGLINE:
                    message = MediaUtils.getStringResource("norratiaSuccessfullyChangedTagline");
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder
                    .setNeutralButton(MediaUtils.getStringResource("norratiaOk"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // A dialog made anew by Android has no fragment to clear.
                                    if (fragment != null) {
                                        fragment.clearFields();
                                    }
                                }
                            })
                    .setTitle(title)
                    .setMessage(message);
            return builder.create();
        }
    }

    /**
     * Validates the entries, checks the network, then starts a fresh UpdateAccountTask. On any
     * check failure it returns with error marks on the fields.
     */
    public void submit() {
        final String currentPw = currentPasswordField.getText().toString();
        final String cred = newCredField.getText().toString();
        final String credAgain = newCredAgainField.getText().toString();

        // Every check runs even after one fails, so several fields can show errors at the same
        // time.
        boolean isCredsValid = true;

        // Tagline changes skip all local checks, so even empty text is sent.
        if (credentialType != UpdateAccountTask.UpdateField.TAGLINE) {
            if (currentPw.length() == 0) {
                currentPasswordField.setError(MediaUtils.getStringResource("norratiaPasswordEnter"));
                isCredsValid = false;
            }
            if (cred.length() == 0) {
                switch (credentialType) {
                    case EMAIL:
                        newCredField.setError(MediaUtils
                                .getStringResource("norratiaEmailEnter"));
                        break;
                    case PASSWORD:
                        newCredField.setError(MediaUtils
                                .getStringResource("norratiaPasswordEnter"));
                        break;
                }
                isCredsValid = false;
            }
            if (credAgain.length() == 0) {
                switch (credentialType) {
                    case EMAIL:
                        newCredAgainField.setError(MediaUtils
                                .getStringResource("norratiaEmailEnter"));
                        break;
                    case PASSWORD:
                        newCredAgainField.setError(MediaUtils
                                .getStringResource("norratiaPasswordEnter"));
                        break;
                }
                isCredsValid = false;
            }
            // An empty email also fails this pattern, so its "enter email" error is replaced with
            // the invalid-email error.
            if (credentialType == UpdateAccountTask.UpdateField.EMAIL && !Patterns.EMAIL_ADDRESS.matcher(cred).matches()) {
                newCredField.setError(MediaUtils.getStringResource("norratiaEmailInvalid"));
                isCredsValid = false;
            }

            if (!cred.equals(credAgain)) {
                String errorMessage = "";
                switch (credentialType) {
                    case EMAIL:
                        errorMessage = MediaUtils
                                .getStringResource("norratiaNewEmailsDoNotMatch");
                        break;
                    case PASSWORD:
                        errorMessage = MediaUtils
                                .getStringResource("norratiaNewPasswordsDoNotMatch");
                        break;
                }
                newCredAgainField.setError(errorMessage);
                isCredsValid = false;
            }
        }

        if (!isCredsValid) {
            return;
        }

        // Without a connection, a dialog is shown and no task is started.
        if (!MediaUtils.isNetworkConnected()) {
            new NoInternetDialog().show(getHostActivity().getFragmentManager(), null);
            return;
        }
        if (updateTask != null) {
            updateTask.cancel(true);
        }
        updateTask = new UpdateAccountTask(this, credentialType);
        // The task receives the current password and the repeated entry. For a tagline these are
        // the hidden password field's text and the tagline typed into the visible field.
        updateTask.execute(currentPw, credAgain);
    }

    @Override
    public void onUpdateFailure(UpdateAccountTask task, StatusModel error) {
        Norratia.Logger.log("Something when wrong when changing credential " + task.field);
        if (error != null) {
            Norratia.Logger.log("    status_code: " + error.status_code);
            Norratia.Logger.log("    status_reason: " + error.status_reason);
        }

        String errorTitle = "";
        String errorMessage = MediaUtils.getStringResource("norratiaCheckInternetConnection");

        switch (task.field) {
            case EMAIL:
                errorTitle = MediaUtils.getStringResource("norratiaCouldntChangeEmail");
                break;
            case PASSWORD:
                errorTitle = MediaUtils.getStringResource("norratiaCouldntChangePassword");
                break;
            case TAGLINE:
                errorTitle = MediaUtils.getStringResource("norratiaCouldntChangeTagline");
                break;
        }

        if (error != null) {
            // With a status, its formatted message is used, falling back to a try-again-later text
            // when formatting yields null.
            errorMessage = TextFormatter.getStatusMessage(error);
            if (errorMessage == null) {
                errorMessage = MediaUtils.getStringResource("norratiaTryAgainLater");
            }
        }

        // Shown through the host's support fragment manager, unlike the success dialog.
        new MessageDialog()
                .setTitle(errorTitle)
                .setMessage(errorMessage)
                .show(getHostActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void onUpdateSuccess(UpdateAccountTask task, String message) {
        // The dialog keeps a direct reference to this fragment so it can clear the fields, and it
        // gets the type in its arguments so it can rebuild its message after recreation.
        SuccessDialog dialog = new SuccessDialog();
        dialog.fragment = this;
        Bundle arguments = new Bundle();
        arguments.putSerializable("credentialType", credentialType);
        dialog.setArguments(arguments);

        // For a tagline, the returned message becomes the user's tagline; it is shown as the new
        // hint and saved.
        if (task.field == UpdateAccountTask.UpdateField.TAGLINE) {
            UserModel user = PlatformFactory.getTarget().getCurrentUser();
            user.tagline = message;
            newCredAgainField.setHint(user.tagline);

            PlatformFactory.getTarget().saveUser(user);
        }

        dialog.show(getHostActivity().getFragmentManager(), null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen asks any pending update to cancel.
        if (updateTask != null) {
            updateTask.cancel(true);
        }
    }
}
