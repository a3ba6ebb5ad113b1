/*
 * Lets the signed-in user change email, password or tagline, with one layout reused for all three
 * and the active field held in mode. onCreateView shapes the form for that mode, submit checks the
 * input and starts an UpdateAccountTask that reports back through onUpdateSuccess or
 * onUpdateFailure, and the nested SuccessDialog confirms a success and clears the form. The mode
 * is written to saved state and read back in onCreate, so a recreated fragment keeps it. A pending
 * task is cancelled when a new submit starts and when the fragment stops.
 */
package com.norratia.android.ui.fragment;

import static app.media.util.MediaUtils.getResourceId;
import static app.media.util.MediaUtils.getStringResource;
import static app.media.util.MediaUtils.isNetworkConnected;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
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

import lib.ui.base.fragment.ContentFragment;
import com.norratia.android.Norratia;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.share.PlatformFactory;
import com.norratia.android.ui.dialog.MessageDialog;
import com.norratia.android.ui.dialog.NoInternetDialog;
import com.norratia.android.ui.feed.TaglineFilter;
import com.norratia.android.ui.helpers.TextFormatter;
import com.norratia.android.ui.helpers.UrlBuilder;
import com.norratia.android.ui.tasks.UpdateAccountTask;
import com.norratia.android.ui.tasks.UpdateAccountTask.UpdateListener;
import com.norratia.android.ui.tasks.UpdateAccountTask.UpdateField;

public final class CredentialChangeFragment extends ContentFragment implements UpdateListener {
    /**
     * The one task in flight, if any; replaced on each submit and cancelled in onStop.
     */
    private UpdateAccountTask credentialTask;
    private EditText currentPasswordField;
    private EditText newCredAgainField;
    private EditText newCredField;
    /**
     * EMAIL is the default, which the no-argument constructor keeps until onCreate brings back the
     * saved mode.
     */
    UpdateField mode = UpdateField.EMAIL;
    private Button submitButton;
    /**
     * The inflated root, kept so clearFields can reach its window token to hide the keyboard.
     */
    private View view;

    /**
     * A static class, so Android can make it anew; the mode comes in its arguments.
     */
    public static final class SuccessDialog extends DialogFragment {
        /**
         * Set directly by onUpdateSuccess right after the dialog is made; it is a plain field, not
         * part of the arguments.
         */
        CredentialChangeFragment fragment;

        public SuccessDialog() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = getStringResource("norratiaSuccess");
            // Stays empty for any mode other than these three.
            String message = "";
            // Reads the mode that the fragment put in the arguments when it showed the dialog.
            switch ((UpdateField) getArguments().getSerializable("mode")) {
                case EMAIL:
                    message = getStringResource("norratiaSuccessfullyChangedEmail");
                    break;
                case PASSWORD:
                    message = getStringResource("norratiaSuccessfullyChangedPassword");
                    break;
                case TAGLINE:
                    message = getStringResource("norratiaSuccessfullyChangedTagline");
                    break;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setNeutralButton(getStringResource("norratiaOk"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Pressing OK after a success empties the fields and hides the keyboard; a dialog
                    // made anew by Android has no fragment to clear.
                    if (SuccessDialog.this.getFragment() != null) {
                        SuccessDialog.this.getFragment().clearFields();
                    }
                }
            }).setTitle(title).setMessage(message);
            return builder.create();
        }

        CredentialChangeFragment getFragment() {
            return this.fragment;
        }
    }

    public CredentialChangeFragment() {
    }

    /**
     * Sets the mode for a new form; onSaveInstanceState keeps it across recreation.
     */
    public CredentialChangeFragment(UpdateField type) {
        this.mode = type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Overrides the constructor value with the saved one, so the form is rebuilt in the
            // same mode.
            this.mode = (UpdateField) savedInstanceState.getSerializable("mode");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written after the superclass state, under the same key onCreate reads.
        outState.putSerializable("mode", this.mode);
    }

    public void clearFields() {
        // Needs onCreateView to have run, since the fields and the view are set only there.
        this.currentPasswordField.setText("");
        this.newCredField.setText("");
        this.newCredAgainField.setText("");
        ((InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.view.getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String newCredHint = "";
        String newCredAgainHint = "";
        // Each of the three cases replaces these defaults; the same input type goes to both
        // new-value fields.
        int inputType = -1;
        String submitButtonText = "";
        this.view = inflater.inflate(getResourceId("layout", "z_norratia_fragment_change_creds"), container, false);
        // All four views are looked up before the mode switch, which hides or reconfigures some of
        // them.
        this.currentPasswordField = (EditText) this.view.findViewById(getResourceId("id", "currentPasswordEditText"));
        this.newCredField = (EditText) this.view.findViewById(getResourceId("id", "newCredEditText"));
        this.newCredAgainField = (EditText) this.view.findViewById(getResourceId("id", "newCredAgainEditText"));
        this.submitButton = (Button) this.view.findViewById(getResourceId("id", "changeCredButton"));
        switch (this.mode) {
            case EMAIL:
                newCredHint = getStringResource("norratiaNewEmail");
                newCredAgainHint = getStringResource("norratiaNewEmailAgain");
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                submitButtonText = getStringResource("norratiaChangeEmail");
                break;
            case PASSWORD:
                newCredHint = getStringResource("norratiaNewPassword");
                newCredAgainHint = getStringResource("norratiaNewPasswordAgain");
                // The password variation masks the input.
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                submitButtonText = getStringResource("norratiaChangePassword");
                break;
            case TAGLINE:
                // Only the second field is shown for the tagline; it hints the current tagline.
                PlatformFactory.getInstance();
                // Reads the signed-in user held by the platform target; its tagline, when set,
                // becomes the hint so the user sees what they are replacing.
                UserModel currentUser = PlatformFactory.getTarget().getCurrentUser();
                if (currentUser.tagline == null || currentUser.tagline.isEmpty()) {
                    newCredAgainHint = getStringResource("norratiaNewTagline");
                } else {
                    newCredAgainHint = currentUser.tagline;
                }
                submitButtonText = getStringResource("norratiaChangeTagline");
                // Hidden as GONE, so these views take no space.
                this.view.findViewById(getResourceId("id", "currentPasswordEditTextContainer")).setVisibility(View.GONE);
                this.view.findViewById(getResourceId("id", "newCredEditTextDivider")).setVisibility(View.GONE);
                // The tagline filter is applied only to the field that stays visible, which is the
                // one whose text is submitted.
                this.newCredAgainField.setFilters(new InputFilter[]{new TaglineFilter()});
                this.newCredField.setVisibility(View.GONE);
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE;
                break;
        }
        this.newCredField.setHint(newCredHint);
        this.newCredField.setInputType(inputType);
        this.newCredAgainField.setHint(newCredAgainHint);
        this.newCredAgainField.setInputType(inputType);
        this.submitButton.setText(submitButtonText);
        // The header title follows the mode through getHeaderTitle.
        UrlBuilder.setHeaderTitle(this.view, getHeaderTitle());
        this.newCredAgainField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Only the Done action on the last field submits, taking the same path as the button.
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Returning true consumes every editor action, including
                // those that don't submit.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    CredentialChangeFragment.this.submit();
                }
                return true;
            }
        });
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CredentialChangeFragment.this.submit();
            }
        });
        return this.view;
    }

    private String getHeaderTitle() {
        // Returned only when the mode matches none of the three cases.
        String headerTitle = "";
        switch (this.mode) {
            case EMAIL:
                return getStringResource("norratiaChangeEmail");
            case PASSWORD:
                return getStringResource("norratiaChangePassword");
            case TAGLINE:
                return getStringResource("norratiaChangeTagline");
            default:
                return headerTitle;
        }
    }

    @Override
    public void onUpdateFailure(UpdateAccountTask task, StatusModel status) {
        String statusMessage;
        // Logs the field and, when a status came back, its code and reason before telling the
        // user.
        Norratia.Logger.log("Something when wrong when changing credential " + task.field);
        if (status != null) {
            Norratia.Logger.log("    status_code: " + status.status_code);
            Norratia.Logger.log("    status_reason: " + status.status_reason);
        }
        String message = "";
        switch (task.field) {
            case EMAIL:
                message = getStringResource("norratiaCouldntChangeEmail");
                break;
            case PASSWORD:
                message = getStringResource("norratiaCouldntChangePassword");
                break;
            case TAGLINE:
                message = getStringResource("norratiaCouldntChangeTagline");
                break;
        }
        // Picks the dialog text: a null status means no server answer, so the user is told to
        // check the connection; otherwise the formatted status message is used, or try again later
        // when the formatter gives null. For example, a failed email change with a null status
        // shows the couldn't-change-email title over the check-connection message.
        statusMessage = getStringResource("norratiaCheckInternetConnection");
        if (status != null) {
            statusMessage = TextFormatter.getStatusMessage(status);
            if (statusMessage == null) {
                statusMessage = getStringResource("norratiaTryAgainLater");
            }
        }
        // This dialog goes through the support fragment manager, while the success and no-internet
        // dialogs use the platform one.
        new MessageDialog().setTitle(message).setMessage(statusMessage).show(getHostActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void onUpdateSuccess(UpdateAccountTask task, String tagline) {
        SuccessDialog dialog = new SuccessDialog();
        // Hands the dialog this fragment so its OK button can clear the form; the mode goes in the
        // arguments so the text survives recreation.
        dialog.fragment = this;
        Bundle arguments = new Bundle();
        arguments.putSerializable("mode", this.mode);
        dialog.setArguments(arguments);
        if (task.field == UpdateField.TAGLINE) {
            PlatformFactory.getInstance();
            // Copies the new tagline into the current user, shows it as the hint and saves the
            // user through the platform target, so the next form opens with it.
            UserModel user = PlatformFactory.getTarget().getCurrentUser();
            user.tagline = tagline;
            this.newCredAgainField.setHint(user.tagline);
            PlatformFactory.getInstance();
            PlatformFactory.getTarget().saveUser(user);
        }
        dialog.show(getHostActivity().getFragmentManager(), null);
    }

    public void submit() {
        // Each check below runs even after one fails, so every bad field gets its own error at
        // once.
        boolean isValid = true;
        String currentPassword = this.currentPasswordField.getText().toString();
        String newCred = this.newCredField.getText().toString();
        String newCredAgain = this.newCredAgainField.getText().toString();
        // Tagline mode skips all checks, so any text in the tagline field, even empty, is sent.
        if (this.mode != UpdateField.TAGLINE) {
            if (currentPassword.length() == 0) {
                isValid = false;
                this.currentPasswordField.setError(getStringResource("norratiaPasswordEnter"));
            }
            if (newCred.length() == 0) {
                isValid = false;
                switch (this.mode) {
                    case EMAIL:
                        this.newCredField.setError(getStringResource("norratiaEmailEnter"));
                        break;
                    case PASSWORD:
                        this.newCredField.setError(getStringResource("norratiaPasswordEnter"));
                        break;
                }
            }
            if (newCredAgain.length() == 0) {
                isValid = false;
                switch (this.mode) {
                    case EMAIL:
                        this.newCredAgainField.setError(getStringResource("norratiaEmailEnter"));
                        break;
                    case PASSWORD:
                        this.newCredAgainField.setError(getStringResource("norratiaPasswordEnter"));
                        break;
                }
            }
            // Runs after the empty check, so an empty new email ends with the invalid error, which
            // replaces the enter-email one on the same field.
            if (this.mode == UpdateField.EMAIL && !Patterns.EMAIL_ADDRESS.matcher(newCred).matches()) {
                this.newCredField.setError(getStringResource("norratiaEmailInvalid"));
                isValid = false;
            }
            if (!newCred.equals(newCredAgain)) {
                isValid = false;
                String message = "";
                switch (this.mode) {
                    case EMAIL:
                        message = getStringResource("norratiaNewEmailsDoNotMatch");
                        break;
                    case PASSWORD:
                        message = getStringResource("norratiaNewPasswordsDoNotMatch");
                        break;
                }
                // Replaces any enter-value error already set on the second field.
                this.newCredAgainField.setError(message);
            }
        }
        if (isValid) {
            // Nothing is sent without a connection; the no-internet dialog is shown instead.
            if (isNetworkConnected()) {
                if (this.credentialTask != null) {
                    // A task still running from an earlier submit is asked to cancel before the
                    // new one starts.
                    this.credentialTask.cancel(true);
                }
                this.credentialTask = new UpdateAccountTask(this, this.mode);
                // The second new-value field is the one sent, which passes the match check for
                // email and password and is the only visible one for tagline.
                this.credentialTask.execute(new String[]{currentPassword, newCredAgain});
            } else {
                new NoInternetDialog().show(getHostActivity().getFragmentManager(), null);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling here stops a pending update from reporting to a fragment that is no longer
        // visible.
        if (this.credentialTask != null) {
            this.credentialTask.cancel(true);
        }
    }
}
