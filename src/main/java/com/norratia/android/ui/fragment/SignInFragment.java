/*
 * Shows a sign-in form and sends the entered username and password through SignInTask once both
 * are non-empty and the network is connected. The fragment is the task's listener. On success it
 * stores the user's name, auth token and user model in shared preferences, hides the keyboard and
 * leaves the screen, and it may show an unclaimed-videos dialog. On error it shows a message
 * dialog. A loading overlay is shown on the root view's parent before the task starts and hidden
 * in both callbacks.
 */
package com.norratia.android.ui.fragment;

import lib.ui.base.fragment.ContentFragment;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norratia.android.Norratia;
import com.norratia.android.assets.FontManager;
import com.norratia.android.server.model.sdk.AuthTokenModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.ui.dialog.MessageDialog;
import com.norratia.android.ui.dialog.NoInternetDialog;
import com.norratia.android.ui.dialog.UnclaimedVideosDialog;
import com.norratia.android.ui.helpers.UrlBuilder;
import com.norratia.android.ui.tasks.SignInTask;

import app.media.util.MediaUtils;

public final class SignInFragment extends ContentFragment implements SignInTask.SignInListener {
    /**
     * Kept so the callbacks can reach the parent container that holds the loading overlay.
     */
    private View rootView;
    private EditText usernameField;
    private EditText passwordField;
    private Button signInButton;
    private SignInTask signInTask;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(MediaUtils.getResourceId("layout", "z_norratia_fragment_sign_in"), container, false);

        TextView forgotPassword = (TextView) rootView.findViewById(MediaUtils.getResourceId("id", "forgotPassword"));
        // OR-ing the flag underlines the link while keeping the existing paint flags.
        forgotPassword.setPaintFlags(forgotPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgotPassword.setTypeface(FontManager.getTypeface(FontManager.FontWeight.REGULAR));
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the link opens the forgotten-password form over this one
                UrlBuilder.showFragment(getHostActivity(), new ForgotPasswordFragment());
            }
        });

        // The local rootView shadows this field, so it is stored here for the callbacks.
        this.rootView = rootView;

        UrlBuilder.setHeaderTitle(rootView, MediaUtils.getStringResource("norratiaSignIn"));

        usernameField = (EditText) rootView.findViewById(MediaUtils.getResourceId("id", "username"));
        passwordField = (EditText) rootView.findViewById(MediaUtils.getResourceId("id", "password"));
        // The keyboard's Done action on the password field submits like the button. Returning true
        // for every action consumes the other actions too.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String username = usernameField.getText().toString();
                    String password = passwordField.getText().toString();

                    attemptSignIn(username, password);
                }
                return true;
            }
        });
        signInButton = (Button) rootView.findViewById(MediaUtils.getResourceId("id", "signIn"));
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = usernameField.getText().toString();
                String password = passwordField.getText().toString();

                attemptSignIn(username, password);
            }
        });

        return rootView;
    }

    @Override
    public final void onAuthSuccess(AuthTokenModel authTokenModel) {

        UrlBuilder.hideLoading((ViewGroup) rootView.getParent());

        final String username = authTokenModel.user.username;
        String auth_token = authTokenModel.auth_token;
        boolean hasUnclaimedVideos = authTokenModel.has_unclaimed_videos;
        // apply() writes the three values in the background; the user model is stored as JSON.
        Norratia.getSharedPreferences().edit()
                .putString("NorratiaUsername", username)
                .putString("NorratiaAuthToken", auth_token)
                .putString("NorratiaUserModel", new Gson().toJson(authTokenModel.user))
                .apply();
        MediaUtils.hideKeyboard(getHostActivity(), passwordField);
        // The sign-in screen is popped before the optional dialog, which is shown on the platform
        // fragment manager.
        getHostActivity().getSupportFragmentManager().popBackStack();
        if (hasUnclaimedVideos) {
            UnclaimedVideosDialog dialog = new UnclaimedVideosDialog();
            dialog.show(getHostActivity().getFragmentManager(), null);
        }
    }

    @Override
    public final void onAuthError(StatusModel statusModel) {

        // hideLoading runs before the host-activity check and uses the stored rootView.
        UrlBuilder.hideLoading((ViewGroup) rootView.getParent());


        MediaUtils.hideKeyboard(getHostActivity(), passwordField);
        if (getHostActivity() != null) {

            // With no status, the dialog suggests checking the connection. With any status, the
            // message is cleared and set again only for invalid credentials, so other errors show
            // just the title.
            MessageDialog dialog = new MessageDialog()
                    .setTitle(MediaUtils.getStringResource("norratiaSignInError"))
                    .setMessage(MediaUtils.getStringResource("norratiaCheckInternetConnection"));

            if (statusModel != null) {
                dialog.setMessage((String) null);
                if (StatusModel.ERROR_CODE_INVALID_CREDENTIALS.equals(statusModel)) {
                    dialog.setMessage(MediaUtils.getStringResource("norratiaInvalidUsernameOrPassword"));
                }
            }

            dialog.show(getHostActivity().getSupportFragmentManager(), "");
        }
    }

    /**
     * Both fields are checked before deciding, so both empty-field errors can show at once, and
     * nothing is sent when either is empty. When offline, a NoInternetDialog is shown instead of a
     * request. Otherwise any earlier task is cancelled before a new one starts.
     */
    public final void attemptSignIn(String username, String password) {

        boolean success = true;
        if (username.length() == 0) {
            success = false;
            this.usernameField.setError(MediaUtils.getStringResource("norratiaUsernameEnter"));
        }
        if (password.length() == 0) {
            success = false;
            this.passwordField.setError(MediaUtils.getStringResource("norratiaPasswordEnter"));
        }
        if (success) {

            if (!MediaUtils.isNetworkConnected()) {
                NoInternetDialog dialog = new NoInternetDialog();
                dialog.show(getHostActivity().getFragmentManager(), null);
            } else {
                UrlBuilder.showLoading((ViewGroup) rootView.getParent());

                if (signInTask != null) {
                    signInTask.cancel(true);
                }
                signInTask = new SignInTask(this);
                signInTask.execute(username, password);
            }

        }

    }

    @Override
    public final void onPause() {
        super.onPause();
        // Hides the keyboard through the window's decor view and cancels any running sign-in task.
        MediaUtils.hideKeyboard(getHostActivity().getApplicationContext(), getHostActivity().getWindow().getDecorView());
        if (signInTask != null) {
            signInTask.cancel(true);
        }
    }
}
