/*
 * Sign-in takes two asynchronous steps in order. A click on the sign-in button checks the inputs,
 * disables the button and sends a login request from the Engine executor. The SDK later delivers a
 * LoginEvent to loginWatcher: a refusal re-enables the button, and a success hands uid, yyid and
 * passport to LoginManager, whose callbacks re-enable it. The watcher is added in onCreate and
 * removed in onDestroy, so results reach it only while this screen exists.
 */
package com.duowan.groundhog.mctools.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.R;
import com.selbezo.base.Engine;
import com.yy.udbauth.AuthEvent;
import com.yy.udbauth.AuthRequest;
import com.yy.udbauth.AuthSDK;
import com.yy.udbloginsdk.EventWatcher;
import com.yy.udbloginsdk.LoginSDK;

/**
 * The sign-in screen that the app opens where a signed-in user is needed (UiUtil.startLoginActivity:
 * extras "tip", shown above the form, and "from", where it was opened). The account and password
 * sign in to a YY account through the account SDK; its ids then sign in to the app's server with
 * LoginManager (login type 11), which keeps the user and closes this screen. Registering and
 * retrieving the password open their screens.
 */
public class LoginActivity extends Activity implements View.OnClickListener {
    Button loginButton;
    EditText nameInput;
    EditText pwInput;

    EventWatcher loginWatcher = new EventWatcher() {
        @Override
        public void onEvent(AuthEvent.AuthBaseEvent event) {
            // The watcher sees every SDK event, so anything but a login result is ignored, as is a
            // result that arrives once the screen is finishing.
            if (!(event instanceof AuthEvent.LoginEvent) || isFinishing()) {
                return;
            }
            AuthEvent.LoginEvent loginEvent = (AuthEvent.LoginEvent) event;
            // A non-zero uiAction is a refusal. The SDK's description is shown, or the generic
            // login_error text when it is empty, and the button becomes clickable again so the
            // user can retry.
            if (loginEvent.uiAction != 0) {
                Toast.makeText(getApplicationContext(), TextUtils.isEmpty(loginEvent.description)
                        ? getResources().getString(R.string.login_error) : loginEvent.description, Toast.LENGTH_SHORT).show();
                loginButton.setClickable(true);
                return;
            }
            // The SDK ids go to LoginManager as alternating key/value pairs. Both the response and
            // the failure callback make the button clickable again.
            LoginManager.getInstance().login(LoginActivity.this, 11,
                    new Object[]{"yyuid", loginEvent.uid, "yy", loginEvent.yyid, "passport", loginEvent.passport},
                    new LoginManager.LoginCallback() {
                        @Override
                        public void onResponse() {
                            loginButton.setClickable(true);
                        }

                        @Override
                        public void onFailure() {
                            loginButton.setClickable(true);
                        }
                    });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        String tip = getIntent().getStringExtra("tip");
        TextView tipView = (TextView) findViewById(R.id.login_tip);
        if (!TextUtils.isEmpty(tip)) {
            tipView.setText(tip);
            tipView.setVisibility(View.VISIBLE);
        }
        nameInput = (EditText) findViewById(R.id.login_name);
        pwInput = (EditText) findViewById(R.id.login_pw);
        loginButton = (Button) findViewById(R.id.login_btn);
        loginButton.setOnClickListener(this);
        findViewById(R.id.btn_close).setOnClickListener(this);
        findViewById(R.id.register_btn).setOnClickListener(this);
        findViewById(R.id.retrieve_btn).setOnClickListener(this);
        // Each creation of the screen initialises the SDK and adds the watcher; onDestroy removes
        // that same watcher.
        LoginSDK.instance().init(getApplicationContext(), "YOUR_APP_ID", "YOUR_APP_SECRET");
        LoginSDK.instance().addEventWatcher(loginWatcher);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the watcher stops later events from reaching a destroyed activity whose views
        // and toasts it would touch.
        LoginSDK.instance().removeEventWatcher(loginWatcher);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                onBackPressed();
                break;
            case R.id.register_btn:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.retrieve_btn:
                startActivity(new Intent(this, RetrievePWActivity.class));
                break;
            case R.id.login_btn:
                final String userName = nameInput.getText().toString();
                final String password = pwInput.getText().toString();
                // trim() is used only for the blank checks. Whitespace-only input is rejected, but
                // the untrimmed name and password are what get sent.
                if (userName.trim().length() <= 0) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.udb_login_input_name), Toast.LENGTH_SHORT).show();
                } else if (password.trim().length() <= 0) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.udb_login_input_pw), Toast.LENGTH_SHORT).show();
                } else {
                    // The button is disabled here and made clickable again only from loginWatcher
                    // or LoginManager's callbacks, which keeps a second request from being sent
                    // while one is pending.
                    loginButton.setClickable(false);
                    Engine.getInstance().getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            // AuthSDK hashes the password with SHA-1 before the request is built.
                            // sendRequest runs on the Engine executor, not on the UI thread.
                            LoginSDK.instance().sendRequest(new AuthRequest.LoginReq(userName, AuthSDK.getPasswdSha1(password), 0, null, AuthSDK.generateContext()));
                        }
                    });
                }
                break;
            default:
                break;
        }
    }
}
