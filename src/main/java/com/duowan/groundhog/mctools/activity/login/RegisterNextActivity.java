/*
 * Registration finishes in one request. The phone number arrives with the intent and is shown
 * without an input. A click on register checks that the code and password are not blank and sends
 * a RegisterReq, and the result comes back later as a RegisterEvent to registerWatcher. The
 * watcher is added in onCreate and removed in onDestroy, so it hears results only while this
 * screen exists.
 */
package com.duowan.groundhog.mctools.activity.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.R;
import com.yy.udbauth.AuthEvent;
import com.yy.udbauth.AuthRequest;
import com.yy.udbauth.AuthSDK;
import com.yy.udbloginsdk.EventWatcher;
import com.yy.udbloginsdk.LoginSDK;

/**
 * The second step of registering by phone (RegisterActivity sends the code and opens this with
 * the "phone" extra): the code received and a password register the phone through the account
 * SDK. A registered phone closes the screen; a refusal shows the SDK's description.
 */
public class RegisterNextActivity extends Activity implements View.OnClickListener {
    String phone;
    EditText codeInput;
    EditText passwordInput;

    EventWatcher registerWatcher = new EventWatcher() {
        @Override
        public void onEvent(AuthEvent.AuthBaseEvent ev) {
            // Events of other kinds are ignored, and so are results that arrive after the screen
            // has begun finishing.
            if (!(ev instanceof AuthEvent.RegisterEvent) || isFinishing()) {
                return;
            }
            // A uiAction of 0 means the phone was registered: a done toast is shown and the screen
            // finishes. Any other value shows the SDK's description as the message and leaves the
            // form open.
            if (ev.uiAction == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_register_done), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(getApplicationContext(), ev.description, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yy_register_next);
        // This is kept in a field because the request sends this number, not anything typed on
        // this screen. A missing extra leaves it null.
        phone = getIntent().getStringExtra("phone");
        ((TextView) findViewById(R.id.phone_number)).setText(phone);
        codeInput = (EditText) findViewById(R.id.sms_code);
        passwordInput = (EditText) findViewById(R.id.login_pw);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.register_btn).setOnClickListener(this);
        LoginSDK.instance().addEventWatcher(registerWatcher);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoginSDK.instance().removeEventWatcher(registerWatcher);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.register_btn:
                // The code is trimmed before it is sent. The password is trimmed only for the
                // blank check and is hashed as typed.
                String code = codeInput.getText().toString().trim();
                String password = passwordInput.getText().toString();
                if (code.length() == 0) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_register_input_code), Toast.LENGTH_SHORT).show();
                } else if (password.trim().length() == 0) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.udb_login_input_pw), Toast.LENGTH_SHORT).show();
                } else {
                    // No button is disabled here, so each click with valid input sends another
                    // request.
                    LoginSDK.instance().sendRequest(new AuthRequest.RegisterReq(phone, code, AuthSDK.getPasswdSha1(password), AuthSDK.generateContext()));
                }
                break;
            default:
                break;
        }
    }
}
