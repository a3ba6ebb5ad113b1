/*
 * Builds the sign-up form for username, password and email and checks each field locally when it
 * loses focus. Username and email are also checked by the server through a ValidationTask, and
 * failures come back through onValidationResult. Submitting, by button or by the keyboard's done
 * action, runs attemptCreate, which disables the form, checks every field again and asks the user
 * to confirm the email before it starts a CreateProfileTask. That task answers through
 * onProfileCreated, which stores the session in shared preferences and leaves the screen, or
 * through onProfileError, which shows a dialog. The three task fields are shared state: each new
 * task cancels the earlier one of its kind, and onDestroyView cancels all of them.
 */
package com.norratia.android.ui.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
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
import com.norratia.android.server.api.request.FieldType;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.ui.dialog.MessageDialog;
import com.norratia.android.ui.dialog.NoInternetDialog;
import com.norratia.android.ui.helpers.TextFormatter;
import com.norratia.android.ui.helpers.UrlBuilder;
import com.norratia.android.ui.tasks.CreateProfileTask;
import com.norratia.android.ui.tasks.ValidationTask;
import lib.ui.base.fragment.ContentFragment;
import app.media.util.MediaUtils;

@SuppressLint("ClickableViewAccessibility")
public final class CreateProfileFragment extends ContentFragment implements CreateProfileTask.CreateProfileListener, ValidationTask.ValidationListener {
   /**
    * Hides the keyboard and cancels any running check or submit task, so none keeps working for a
    * view that is gone.
    */
   @Override
   public final void onDestroyView() {
      super.onDestroyView();
      MediaUtils.hideKeyboard(getHostActivity().getApplicationContext(), getHostActivity().getWindow().getDecorView());
      if (usernameCheckTask != null) {
         usernameCheckTask.cancel(true);
      }
      if (emailCheckTask != null) {
         emailCheckTask.cancel(true);
      }
      if (submitTask != null) {
         submitTask.cancel(true);
      }
   }
   
   private EditText emailField;
   private EditText usernameField;
   private EditText passwordField;
   /**
    * Each task field holds the latest task of its kind, or null until one starts; a new one
    * cancels the previous one, so only the newest check or submit stays live.
    */
   private ValidationTask emailCheckTask = null;
   private ValidationTask usernameCheckTask = null;
   private CreateProfileTask submitTask = null;
   private Button createButton;
   private View rootView;
   
   /**
    * Toggles all inputs together. attemptCreate turns the form off while it validates and
    * confirms, and turns it back on when input is rejected or the confirmation dialog closes.
    */
   private void setFormEnabled(boolean enabled) {
      createButton.setEnabled(enabled);
      usernameField.setEnabled(enabled);
      passwordField.setEnabled(enabled);
      emailField.setEnabled(enabled);
   }
   
   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View fragmentWrapperView = inflater.inflate(MediaUtils.getResourceId("layout", "z_norratia_fragment_create_profile"), container, false);
      TextView textView = (TextView) fragmentWrapperView.findViewById(MediaUtils.getResourceId("id", "privacyAndTerms"));
      String blurb = MediaUtils.getStringResource("norratiaAgreementBlurb");
      String privacyPolicy = MediaUtils.getStringResource("norratiaPrivacyPolicy");
      String termsOfService = MediaUtils.getStringResource("norratiaTermsOfService");
      // indexOf gives the first place each phrase appears in the blurb; each span below covers
      // exactly that phrase, from its index to the index plus its length.
      int privacyPolicyIndex = blurb.indexOf(privacyPolicy);
      int termsOfServiceIndex = blurb.indexOf(termsOfService);
      // The span keeps its address for getURL, and onClick opens that address in a viewer activity
      // started from the host activity.
      URLSpan privacyPolicyListener = new URLSpan("https://www.videoclips.example/app/v2/legal/privacy/") {
         @Override
         public void onClick(View widget) {
            getHostActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getURL())));
         }
      };
      URLSpan termsOfServiceListener = new URLSpan("https://www.videoclips.example/app/v2/legal/tos/") {
         @Override
         public void onClick(View widget) {
            getHostActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getURL())));
         }
      };
      SpannableStringBuilder stringBuilder = new SpannableStringBuilder(blurb);
      stringBuilder.setSpan(privacyPolicyListener, privacyPolicyIndex, privacyPolicyIndex + privacyPolicy.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      stringBuilder.setSpan(termsOfServiceListener, termsOfServiceIndex, termsOfServiceIndex + termsOfService.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      textView.setText(stringBuilder, TextView.BufferType.SPANNABLE);
      // Without LinkMovementMethod the TextView would not pass touches to the URLSpans, so their
      // onClick would never run.
      textView.setMovementMethod(LinkMovementMethod.getInstance());
      rootView = fragmentWrapperView;
      UrlBuilder.setHeaderTitle(rootView, MediaUtils.getStringResource("norratiaCreateProfile"));
      usernameField = (EditText) rootView.findViewById(MediaUtils.getResourceId("id", "username"));
      usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
         @Override
         public final void onFocusChange(View v, boolean hasFocus) {
            // Runs only when the field loses focus: a local length check comes first, then, if the
            // device is online, a server check whose failure is reported to onValidationResult.
            if (!hasFocus) {
               String str = usernameField.getText()
                  .toString();
               if (validateUsername(str) && MediaUtils.isNetworkConnected()) {
                  usernameField.setError(null);
                  if (MediaUtils.isNetworkConnected()) {
                     // Cancels an earlier check that is still running, so only the check for the
                     // latest text stays live.
                     if (usernameCheckTask != null) {
                        usernameCheckTask.cancel(true);
                     }
                     usernameCheckTask = new ValidationTask(CreateProfileFragment.this, FieldType.USERNAME);
                     usernameCheckTask.execute(new String[]{str});
                  }
               }
            }
         }
      });
      passwordField = (EditText) rootView.findViewById(MediaUtils.getResourceId("id", "password"));
      passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
         @Override
         public final void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
               // The password gets only the local length check; no server check is started for it.
               validatePassword(
                  passwordField.getText()
                     .toString());
            }
         }
      });
      emailField = (EditText) rootView.findViewById(MediaUtils.getResourceId("id", "email"));
      emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
         @Override
         public final void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
               String str = emailField.getText()
                  .toString();
               // Same flow as the username: the email must pass the pattern check and the device
               // must be online before the server is asked.
               if (validateEmail(str) && MediaUtils.isNetworkConnected()) {
                  if (emailCheckTask != null) {
                     emailCheckTask.cancel(true);
                  }
                  emailCheckTask = new ValidationTask(CreateProfileFragment.this, FieldType.EMAIL);
                  emailCheckTask.execute(new String[]{str});
               }
            }
         }
      });
      emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         @Override
         public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {                     // the code performed when clicking the finish button on the on screen keyboard
               String username = usernameField.getText()
                  .toString();
               String password = passwordField.getText()
                  .toString();
               String email = emailField.getText()
                  .toString();
               // The done key submits only when the email passes the pattern check; otherwise the
               // error set by validateEmail stays on the field. Returning true consumes every
               // editor action, whether it is done or not.
               if (validateEmail(email)) {
                  attemptCreate(username, password, email);
               }
            }
            return true;
         }
      });
      createButton = (Button) rootView.findViewById(MediaUtils.getResourceId("id", "createProfile"));
      createButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            String username = usernameField.getText()
               .toString();
            String password = passwordField.getText()
               .toString();
            String email = emailField.getText()
               .toString();
            attemptCreate(username, password, email);
         }
      });
      return rootView;
   }
   
   /**
    * Called by a ValidationTask with the field it checked and a status that may be null.
    * TextFormatter turns the status into text, which is shown as the error of the matching field.
    * PASSWORD is handled, though only username and email checks are started in this class.
    */
   @Override
   public final void onValidationResult(FieldType field, StatusModel status) {
      Norratia.KCNorratiaLogger.log("Something when wrong when validating " + field);
      if (status != null) {
         Norratia.KCNorratiaLogger.log("    status_code: " + status.status_code);
         Norratia.KCNorratiaLogger.log("    status_reason: " + status.status_reason);
      }
      switch (field) {
         case USERNAME:
            usernameField.setError(TextFormatter.getStatusMessage(status));
            break;
         case EMAIL:
            emailField.setError(TextFormatter.getStatusMessage(status));
            break;
         case PASSWORD:
            passwordField.setError(TextFormatter.getStatusMessage(status));
            break;
         default:
            break;
      }
   }
   
   /**
    * Hides the loading overlay that was shown on submit, then shows a dialog. The default message
    * is used when status is null or when TextFormatter gives no text for it.
    */
   @Override
   public final void onProfileError(StatusModel status) {
      UrlBuilder.hideLoading((ViewGroup) rootView.getParent());
      String message = MediaUtils.getStringResource("norratiaProfileErrorMessage");
      if (status != null) {
         message = TextFormatter.getStatusMessage(status);
      }
      if (message == null) {
         message = MediaUtils.getStringResource("norratiaProfileErrorMessage");
      }
      MessageDialog dialog = (new MessageDialog()).setTitle(MediaUtils.getStringResource("norratiaProfileErrorTitle"))
         .setMessage(message);
      dialog.show(getHostActivity().getSupportFragmentManager(), "");
   }
   
   /**
    * On success the username, the auth token and the whole user as Gson JSON are saved under fixed
    * keys, and apply writes them without blocking. The keyboard is hidden before the fragment pops
    * itself off the back stack.
    */
   @Override
   public final void onProfileCreated(UserModel user, String authToken) {
      UrlBuilder.hideLoading((ViewGroup) rootView.getParent());
      String username = user.username;
      SharedPreferences.Editor editor = Norratia.getSharedPreferences()
         .edit();
      editor.putString("NorratiaUsername", username);
      editor.putString("NorratiaAuthToken", authToken);
      editor.putString("NorratiaUserModel", (new Gson()).toJson(user));
      editor.apply();
      MediaUtils.hideKeyboard(getHostActivity(), emailField);
      getHostActivity().getSupportFragmentManager()
         .popBackStack();
   }
   
   /**
    * The form is disabled first, so a second tap cannot start another submission while this one is
    * being checked.
    */
   final void attemptCreate(String username, String password, String email) {
      setFormEnabled(false);
      boolean isValid = true;
      // All three validators run instead of stopping at the first failure, so every bad field
      // shows its error at once.
      if (!validateUsername(username)) {
         isValid = false;
      }
      if (!validatePassword(password)) {
         isValid = false;
      }
      if (!validateEmail(email)) {
         isValid = false;
      }
      // The validators accept empty text, so emptiness is checked separately here. For example, an
      // empty username passes validateUsername but then gets the enter-username error below.
      if (isValid) {
         if (username.length() == 0) {
            usernameField.setError(MediaUtils.getStringResource("norratiaUsernameEnter"));
            isValid = false;
         }
         if (password.length() == 0) {
            passwordField.setError(MediaUtils.getStringResource("norratiaPasswordEnter"));
            isValid = false;
         }
         if (email.length() == 0) {
            emailField.setError(MediaUtils.getStringResource("norratiaEmailEnter"));
            isValid = false;
         }
      }
      if (!isValid) {
         setFormEnabled(true);
      } else {
         // The %@ placeholder in the resource is replaced by the typed email, so the user confirms
         // the exact address.
         String confirmationMessage = MediaUtils.getStringResource("norratiaEmailEntered").replace("%@", email);
         AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
         builder.setPositiveButton(MediaUtils.getStringResource("norratiaYes"), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               // Yes checks connectivity again at the moment of confirming; when offline it shows
               // NoInternetDialog and sends nothing.
               if (!MediaUtils.isNetworkConnected()) {
                  new NoInternetDialog().show(getHostActivity().getFragmentManager(), null);
               } else {
                  UrlBuilder.showLoading((ViewGroup) rootView.getParent());
                  if (submitTask != null) {
                     submitTask.cancel(true);
                  }
                  submitTask = new CreateProfileTask(CreateProfileFragment.this);
                  submitTask.execute(new String[]{username, password, email});
               }
            }
         })
            .setNegativeButton(MediaUtils.getStringResource("norratiaNo"), null)
            .setTitle(MediaUtils.getStringResource("norratiaEmailCorrect"))
            .setMessage(confirmationMessage);
         AlertDialog dialog = builder.create();
         // Closing the dialog by either button, or by dismissing it, turns the form back on.
         dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialog) {
               setFormEnabled(true);
            }
         });
         dialog.show();
      }
   }
   
   /**
    * Lengths 1 to 4 are too short and 16 or more are too long, so 0 and 5 to 15 pass. For example,
    * "abc" (3) gets the minimum error and "abcdefghijklmnop" (16) gets the maximum error. Passing
    * clears any earlier error.
    */
   final boolean validateUsername(String username) {
      boolean valid = false;
      if (username.length() < 5 && username.length() > 0) {
         usernameField.setError(MediaUtils.getStringResource("norratiaUsernameMinCharacters"));
      } else if (username.length() >= 16) {
         usernameField.setError(MediaUtils.getStringResource("norratiaUsernameMaxCharacters"));
      } else {
         usernameField.setError(null);
         valid = true;
      }
      return valid;
   }
   
   /**
    * Lengths 1 to 5 are too short and 31 or more are too long, so 0 and 6 to 30 pass; "secret" (6)
    * is accepted and the field's error is cleared.
    */
   final boolean validatePassword(String password) {
      boolean valid = false;
      if (password.length() < 6 && password.length() > 0) {
         passwordField.setError(MediaUtils.getStringResource("norratiaPasswordMinCharacters"));
      } else if (password.length() >= 31) {
         passwordField.setError(MediaUtils.getStringResource("norratiaPasswordMaxCharacters"));
      } else {
         passwordField.setError(null);
         valid = true;
      }
      return valid;
   }
   
   /**
    * Empty text passes. Any other text must match Android's EMAIL_ADDRESS pattern as a whole, and
    * the field's error is set or cleared to match.
    */
   final boolean validateEmail(String email) {
      boolean valid = false;
      if (email.length() > 0 && !android.util.Patterns.EMAIL_ADDRESS.matcher(email)
         .matches()) {
         emailField.setError(MediaUtils.getStringResource("norratiaEmailInvalid"));
      } else {
         emailField.setError(null);
         valid = true;
      }
      return valid;
   }
}
