/*
 * Takes a username or email and starts a background request that sends a password-reset email,
 * then reports the result in a dialog. The keyboard Done action and the reset button run the same
 * check: empty input puts an error on the field, no network shows a no-internet dialog, and
 * otherwise the running request is cancelled and a new one is started with the text. The task
 * reports back through onResetFailed or onResetSucceeded. On success, the dialog's button pops the
 * host's back stack. The task field is shared by both listeners and by onPause, which cancels it.
 */
package com.norratia.android.ui.fragment;

import lib.ui.base.fragment.ContentFragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.media.util.MediaUtils;

import com.norratia.android.Norratia;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.ui.dialog.MessageDialog;
import com.norratia.android.ui.dialog.NoInternetDialog;
import com.norratia.android.ui.helpers.TextFormatter;
import com.norratia.android.ui.helpers.UrlBuilder;
import com.norratia.android.ui.tasks.ResetPasswordTask;

public final class ForgotPasswordFragment extends ContentFragment implements ResetPasswordTask.ResetPasswordListener {
	/**
	 * Holds at most one live request: each submit cancels the previous task before replacing it,
	 * and onPause cancels it too.
	 */
	private ResetPasswordTask resetTask;
	private View rootView;
	private EditText usernameField;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Captured so the anonymous listeners below can hand the fragment to the task as its
		// result listener.
		final ForgotPasswordFragment fragment = this;

		rootView = inflater.inflate(MediaUtils.getResourceId("layout", "z_norratia_fragment_forgot_password"), container, false);
		usernameField = (EditText)rootView.findViewById(MediaUtils.getResourceId("id", "usernameOrEmail"));

		UrlBuilder.setHeaderTitle(rootView, MediaUtils.getStringResource("norratiaResetPassword"));

		usernameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Other IME actions do nothing here but are still consumed, because the method
				// returns true for every action.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					final String input = usernameField.getText().toString();
		    	
					if (input.length() == 0)
						usernameField.setError(MediaUtils.getStringResource("norratiaEnterUsernameOrEmail"));
					else if (MediaUtils.isNetworkConnected()) {
						// A second submit while a request is in flight interrupts the first one
						// rather than sending two emails in parallel.
						if (resetTask != null)
							resetTask.cancel(true);
						resetTask = new ResetPasswordTask(fragment);
						resetTask.execute(input);
					} else
						new NoInternetDialog().show(getHostActivity().getFragmentManager(), null);
				}
				// Returning true for all actions keeps the editor's default handling from running,
				// including for non-Done actions.
				return true;
			}
		});
		
		((Button) rootView.findViewById(MediaUtils.getResourceId("id", "resetPassword"))).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
		    	final String input = usernameField.getText().toString();
		    
		    	if (input.length() == 0)
		    		usernameField.setError(MediaUtils.getStringResource("norratiaEnterUsernameOrEmail"));
		    	else if (MediaUtils.isNetworkConnected()) {
		    		if (resetTask != null)
		    			resetTask.cancel(true);
		    		resetTask = new ResetPasswordTask(fragment);
		    		resetTask.execute(input);
		    	} else
		    		new NoInternetDialog().show(getHostActivity().getFragmentManager(), null);
		    }
		});
		
		return rootView;
	}
	
	@Override
	public final void onResetFailed(StatusModel model) {
		Norratia.Logger.info("Something when wrong when resetting password.");
        if (model != null) {
        	Norratia.Logger.info("    status_code: " + model.status_code);
        	Norratia.Logger.info("    status_reason: " + model.status_reason);
        }
        
        // Without a status model the failure is treated as a connectivity problem. With one, the
        // formatter's message is used, and a generic try-again text is used when the formatter
        // returns null.
        String message = MediaUtils.getStringResource("norratiaCheckInternetConnection");
        if (model != null) {
        	message = TextFormatter.getStatusMessage(model);
        	if (message == null)
        		message = MediaUtils.getStringResource("norratiaTryAgainLater");
        }

        new MessageDialog()
            .setTitle(MediaUtils.getStringResource("norratiaEmailNotSent"))
            .setMessage(message)
            .show(getHostActivity().getSupportFragmentManager(), "");
	}
	
	@Override
	public final void onResetSucceeded() {
        final ForgotPasswordFragment fragment = this;
		
        new MessageDialog()
            .setTitle(MediaUtils.getStringResource("norratiaEmailSent"))
            .setMessage(MediaUtils.getStringResource("norratiaWeveEmailedYou"))
            .setButtonListener(new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Pops the top entry of the host's support back stack only after the user
                    // acknowledges the dialog.
                    fragment.getHostActivity().getSupportFragmentManager().popBackStack();
                }
            })
            .show(getHostActivity().getSupportFragmentManager(), "");
	}

	@Override
	public final void onPause() {
		super.onPause();
		
		// Stops an in-flight request when the screen leaves the foreground; the next submit
		// creates a fresh task.
		if (resetTask != null)
			resetTask.cancel(true);
	}
}
