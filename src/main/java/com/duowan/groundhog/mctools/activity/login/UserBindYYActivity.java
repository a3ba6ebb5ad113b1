/*
 * Presents a name and password form, logs in through the login SDK and hands the resulting ids to
 * BindHandler to bind the account. attemptLogin checks the inputs, disables the login button and
 * sends the request on a background executor; eventWatcher then receives the login event and
 * either re-enables the button or stores yyid, uid and passport and sends message 0 to the
 * handler. onCreate initialises the SDK and registers the watcher, and onDestroy unregisters it.
 * The other controls close the screen or open registration and password retrieval.
 */
package com.duowan.groundhog.mctools.activity.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.util.ClickThrottle;
import com.selbezo.base.Engine;
import com.umeng.message.PushAgent;
import com.yy.udbauth.AuthEvent;
import com.yy.udbauth.AuthRequest;
import com.yy.udbauth.AuthSDK;
import com.yy.udbloginsdk.EventWatcher;
import com.yy.udbloginsdk.LoginSDK;

public class UserBindYYActivity extends Activity implements View.OnClickListener {
    /**
     * Package-visible so BindHandler can re-enable it; attemptLogin disables it until a login or
     * bind outcome arrives.
     */
    Button loginButton;
    String[] appIds = {"YOUR_APP_ID"};
    String[] timestamps = {System.currentTimeMillis() + ""};
    /**
     * yyId and yyUid are filled from a successful login event and read by BindHandler for the bind
     * request.
     */
    String yyId;
    String yyUid;
    String passport;
    String userName;
    String password;
    /**
     * Created in the constructor, so it is bound to the looper of the thread that constructs the
     * activity.
     */
    private Handler handler;
    private EditText nameInput;
    private EditText pwInput;
    ClickThrottle clickThrottle;
    EventWatcher eventWatcher = new EventWatcher() {
        // api结果回调接口
        @Override
        public void onEvent(AuthEvent.AuthBaseEvent event) {
            // Events other than LoginEvent are ignored.
            AuthEvent.LoginEvent loginEvent = null;
            if (event instanceof AuthEvent.LoginEvent) {
                loginEvent = (AuthEvent.LoginEvent) event;
            }

            if (loginEvent != null) {
                // A nonzero uiAction is treated as a failed login: it is logged and the button
                // becomes clickable again.
                if (loginEvent.uiAction != 0) {
                    Log.i("UserBindYYActivity", "ERROR CODE : " + loginEvent.uiAction);
                    loginButton.setClickable(true);
                } else {
                    yyId = loginEvent.yyid;
                    yyUid = loginEvent.uid;
                    passport = loginEvent.passport;
                    Log.i("UserBindYYActivity", "yyid: " + yyId + " --- yyuid" + yyUid + " --- passport" + passport);
                    // Message 0 makes BindHandler send the bind request from its own thread rather
                    // than from inside this SDK callback.
                    handler.sendEmptyMessage(0);
                }
            }
        }
    };

    public UserBindYYActivity() {
        handler = new BindHandler(this);
    }

    private void openRegister() {
        Intent registerIntent = new Intent(this, RegisterActivity.class);
        startActivity(registerIntent);
    }

    private void openRetrievePassword() {
        Intent retrieveIntent = new Intent(this, RetrievePWActivity.class);
        startActivity(retrieveIntent);
    }

    public void attemptLogin() {
        // Clicks arriving within the 500 ms interval set in onCreate are dropped.
        if(clickThrottle.isThrottled()){
            return;
        }
        userName = nameInput.getText().toString();
        password = pwInput.getText().toString();
        // Whitespace-only input counts as empty, e.g. "  " trims to length 0 and focuses the name
        // field instead of logging in.
        if (userName == null || userName.trim().length() <= 0) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.udb_login_input_name), Toast.LENGTH_SHORT).show();
            nameInput.setFocusable(true);
            nameInput.requestFocus();

        } else if (password == null || password.trim().length() <= 0) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.udb_login_input_pw), Toast.LENGTH_SHORT).show();
            pwInput.setFocusable(true);
            pwInput.requestFocus();
        } else {
            loginButton.setClickable(false);
            // The request is built and sent off the UI thread, with the password passed through
            // AuthSDK.getPasswdSha1 rather than sent as typed.
            Engine.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    AuthRequest.LoginReq req = new AuthRequest.LoginReq(userName, AuthSDK.getPasswdSha1(password), 0, null, AuthSDK.generateContext());
                    LoginSDK.instance().sendRequest(req);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both close controls behave like the back button.
            case R.id.btn_close:
                super.onBackPressed();
                break;
            case R.id.btn_close_layout:
                super.onBackPressed();
                break;
            case R.id.login_btn:
                attemptLogin();
                break;
            case R.id.retrieve_btn:
                openRetrievePassword();
                break;
            case R.id.register_btn:
                openRegister();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_bind_yy);
        clickThrottle = new ClickThrottle();
        clickThrottle.setInterval(500L);
        findViewById(R.id.btn_close).setOnClickListener(this);
        findViewById(R.id.btn_close_layout).setOnClickListener(this);
        loginButton = (Button) findViewById(R.id.login_btn);
        loginButton.setOnClickListener(this);
        findViewById(R.id.retrieve_btn).setOnClickListener(this);
        findViewById(R.id.register_btn).setOnClickListener(this);

        nameInput = (EditText) findViewById(R.id.login_name);
        nameInput.setFocusable(true);
        nameInput.requestFocus();
        pwInput = (EditText) findViewById(R.id.login_pw);
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();
        // The SDK is initialised with the first app id before the watcher is registered, and
        // onDestroy removes the watcher again.
        LoginSDK.instance().init(getApplicationContext(), appIds[0], "YOUR_APP_SECRET");
        LoginSDK.instance().addEventWatcher(eventWatcher);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoginSDK.instance().removeEventWatcher(eventWatcher);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch released above the top edge of the name field hides the keyboard and is
        // consumed; e.g. with the field's top at y 300, a release at 120 hides it while one at 450
        // goes to the default handling.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float y = event.getY();
            int[] location = new int[2];
            nameInput.getLocationInWindow(location);
            if (y < location[1]) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View currentFocus = getCurrentFocus();
                if (currentFocus != null) {
                    inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
