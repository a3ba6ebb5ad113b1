/*
 * Lets a user reset an account password by phone. One button asks the login SDK to send an SMS
 * code to an 11-character number. Another sends that number, the code and the new password (passed
 * through AuthSDK.getPasswdSha1) as a reset request. Results arrive asynchronously at an event
 * watcher, which is registered in onCreate and removed in onDestroy. The watcher toasts each
 * outcome and closes the screen once a reset succeeds.
 */
package com.duowan.groundhog.mctools.activity.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.duowan.groundhog.mctools.R;
import com.yy.udbauth.AuthEvent;
import com.yy.udbauth.AuthRequest;
import com.yy.udbauth.AuthSDK;
import com.yy.udbloginsdk.EventWatcher;
import com.yy.udbloginsdk.LoginSDK;

/**
 * Retrieving the password of an account (from UserBindYYActivity): a code is sent by SMS to the
 * account's phone, and the code with a new password sets it through the account SDK.
 */
public class RetrievePWActivity extends Activity implements View.OnClickListener {
    EditText phoneInput;
    EditText codeInput;
    EditText passwordInput;

    /**
     * Receives SDK events while registered. For both the SMS send and the password change,
     * uiAction 0 is treated as success; any other value shows the event's description as the error
     * text.
     */
    EventWatcher watcher = new EventWatcher() {
        @Override
        public void onEvent(AuthEvent.AuthBaseEvent ev) {
            // Events can still arrive after finish() was called; resource lookups and a second
            // finish are skipped then.
            if (isFinishing()) {
                return;
            }
            if (ev instanceof AuthEvent.SendSmsEvent) {
                Toast.makeText(getApplicationContext(), ev.uiAction == 0
                        ? getResources().getString(R.string.user_register_has_send_msg) : ev.description, Toast.LENGTH_SHORT).show();
            } else if (ev instanceof AuthEvent.SmsModPwdEvent) {
                if (ev.uiAction == 0) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_password_changed), Toast.LENGTH_SHORT).show();
                    // The screen closes only on a successful change, so after a failure the typed
                    // phone, code and password stay for a retry.
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), ev.description, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.retrieve_pw);
        phoneInput = (EditText) findViewById(R.id.phone_number);
        codeInput = (EditText) findViewById(R.id.sms_code);
        passwordInput = (EditText) findViewById(R.id.login_pw);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.send_code_btn).setOnClickListener(this);
        findViewById(R.id.retrieve_btn).setOnClickListener(this);
        LoginSDK.instance().init(getApplicationContext(), "YOUR_APP_ID", "YOUR_APP_KEY");
        // Pairs with the removal in onDestroy; without it the SDK would keep calling into this
        // activity after it is destroyed.
        LoginSDK.instance().addEventWatcher(watcher);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoginSDK.instance().removeEventWatcher(watcher);
    }

    @Override
    public void onClick(View v) {
        // Read before the switch because both request buttons validate it; the back button ignores
        // it.
        String phone = phoneInput.getText().toString().trim();
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.send_code_btn:
                // Only the length is checked, so any 11-character trimmed text passes, e.g.
                // "12345678901", while a 10-character entry shows the input hint.
                if (phone.length() != 11) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_register_input_correct), Toast.LENGTH_SHORT).show();
                } else {
                    LoginSDK.instance().sendRequest(new AuthRequest.SendSmsReq(phone, 2, 0, null, AuthSDK.generateContext()));
                }
                break;
            case R.id.retrieve_btn:
                String code = codeInput.getText().toString().trim();
                // The password is sent untrimmed, so leading or trailing spaces become part of it;
                // only the emptiness test below trims.
                String password = passwordInput.getText().toString();
                // Checks run in order phone, code, password, and only the first failing field is
                // reported.
                if (phone.length() != 11) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_register_input_correct), Toast.LENGTH_SHORT).show();
                } else if (code.length() == 0) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_register_input_code), Toast.LENGTH_SHORT).show();
                } else if (password.trim().length() == 0) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.udb_login_input_pw), Toast.LENGTH_SHORT).show();
                } else {
                    LoginSDK.instance().sendRequest(new AuthRequest.SmsModPwdReq(phone, code, AuthSDK.getPasswdSha1(password), AuthSDK.generateContext()));
                }
                break;
            default:
                break;
        }
    }
}
