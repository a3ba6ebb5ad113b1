/*
 * First step of phone-number registration: the user enters an 11-character number, the login SDK
 * checks whether it can register, and if so an SMS is requested and the next screen opens. Two
 * watchers are added in onCreate and removed in onDestroy, and they turn SDK events into the next
 * step. A check event with uiAction 0 sends the SMS request, and an SMS event with uiAction 0
 * opens RegisterNextActivity with the phone. uiAction 1 in either watcher shows the event's
 * description. The phone field undoes edits that fail a pattern check and shows a clear button
 * while it holds text.
 */
package com.duowan.groundhog.mctools.activity.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.util.UiUtil;
import com.yy.udbauth.AuthEvent;
import com.yy.udbauth.AuthRequest;
import com.yy.udbauth.AuthSDK;
import com.yy.udbloginsdk.EventWatcher;
import com.yy.udbloginsdk.LoginSDK;

public class RegisterActivity extends BaseActionBarActivity implements View.OnClickListener {
    /**
     * Set in onCreate and cleared in onDestroy.
     */
    Context context;
    View loadingView;
    ImageView loadingImage;
    
    EditText phoneInput;
    View clearButton;
    /**
     * Field text before the latest edit, put back when the new text fails UiUtil.isMatchedPattern.
     */
    CharSequence lastText;
    
    /**
     * Set by checkRegister and read later by both watchers, so the SMS and the next screen use the
     * number that was checked, not whatever the field holds by then.
     */
    String phone;

    /**
     * Handles only check-register events. uiAction 0 requests the SMS for the stored phone, and
     * uiAction 1 shows the description on the UI thread, skipped if the activity is finishing.
     * Other event types and actions are ignored.
     */
    EventWatcher checkWatcher = new EventWatcher() {
        @Override
        public void onEvent(AuthEvent.AuthBaseEvent ev) {
            if (ev instanceof AuthEvent.CheckRegisterEvent) {
                AuthEvent.CheckRegisterEvent event = (AuthEvent.CheckRegisterEvent) ev;
                final String description = event.description;
                switch (event.uiAction) {
                case 0:
                    Log.i("registerActivity", "I");
                    LoginSDK.instance()
                            .sendRequest(new AuthRequest.SendSmsReq(phone, 1, 0, null, AuthSDK.generateContext()));
                    break;
                case 1:
                    runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            if(isFinishing()){
                                return;
                            }
                            Toast.makeText(getApplicationContext(), description, Toast.LENGTH_SHORT).show();
                        }
                    });
                    
                    break;
                default:
                    break;
                }
            }
        }
    };
    /**
     * Handles only send-SMS events. uiAction 0 confirms with a toast and moves to the next screen,
     * and uiAction 1 shows the description.
     */
    EventWatcher smsWatcher = new EventWatcher() {
        @Override
        public void onEvent(AuthEvent.AuthBaseEvent ev) {
            if (ev instanceof AuthEvent.SendSmsEvent) {
                AuthEvent.SendSmsEvent event = (AuthEvent.SendSmsEvent) ev;
                final String description = event.description;
                switch (event.uiAction) {
                case 0:
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_register_has_send_msg), Toast.LENGTH_SHORT).show();
                    goToNextStep();
                    break;
                case 1:
                    Toast.makeText(getApplicationContext(), description, Toast.LENGTH_SHORT).show();
                    
                    break;
                default:
                    break;
                }
            }         
        }
    };

    /**
     * 切换到下一个界面
     */
    protected void goToNextStep() {
        // The phone is the one the SMS was sent to. finish() keeps back navigation from returning
        // here.
        Intent intent = new Intent(this, RegisterNextActivity.class) ;
        intent.putExtra("phone", phone);
        startActivity(intent);
        finish();
    }

    /**
     * 检查电话号码是否能注册
     */
    protected void checkRegister(String phone) {
       // The number is stored before the request so the watchers can use it when the events arrive
       // later.
       this.phone = phone;
       LoginSDK.instance().sendRequest(new AuthRequest.CheckRegisterReq(phone, AuthSDK.generateContext()));

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            onBackPressed();
            break;
        case R.id.register_next:
            String phone = phoneInput.getText().toString().trim();
            // Only the length is checked here; which characters are allowed is enforced by the
            // text watcher.
            if (phone.length() == 11) {
                checkRegister(phone);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_register_input_correct), Toast.LENGTH_SHORT).show();
            }
            break;
        case R.id.register_clear:
            phoneInput.setText("");
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yy_register);
        findViewById(R.id.back).setOnClickListener(this);
        
        context = this;
        //设置标题
        ((TextView)findViewById(R.id.title)).setText(getResources().getString(R.string.user_register_by_phone));
        
        findViewById(R.id.register_next).setOnClickListener(this);
        
        clearButton = findViewById(R.id.register_clear);
        
        clearButton.setOnClickListener(this);
        
        phoneInput = (EditText) findViewById(R.id.phone_number);
        
        phoneInput.addTextChangedListener(new TextWatcher() {            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Moves the cursor to the end after every change, including a restored value.
                phoneInput.setSelection(s.length());
            }                   
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                lastText = s.toString();
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                if (s != null && !s.toString().equals("")) {
                    clearButton.setVisibility(View.VISIBLE);
                }
                else {
                    clearButton.setVisibility(View.GONE);
                }
                // An edit that fails the pattern is undone by putting lastText back into the
                // field.
                if (!UiUtil.isMatchedPattern(s.toString())) {
                    phoneInput.setText(lastText);
                }
            }
        });
        // The SDK is initialised before the watchers are added. onDestroy removes the watchers
        // again so the SDK keeps no reference to a destroyed activity.
        LoginSDK.instance().init(getApplicationContext(), "YOUR_APP_ID", "YOUR_APP_KEY");
        LoginSDK.instance().addEventWatcher(checkWatcher);
        LoginSDK.instance().addEventWatcher(smsWatcher);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.context = null;
        LoginSDK.instance().removeEventWatcher(checkWatcher);
        LoginSDK.instance().removeEventWatcher(smsWatcher);
    }
    
    /**
     * The loading views are looked up and wired on the first call, and tapping the overlay hides
     * it. The spinner starts only when the overlay was GONE, so repeated calls do not restart the
     * animation.
     */
    @Override
    public void showLoading() {
        hideActionBar();
        if (loadingView == null) {
            loadingView = findViewById(R.id.loading);
            loadingImage = (ImageView) findViewById(R.id.img);
            TextView text = (TextView) findViewById(R.id.loading_txt);
            if (text != null) {
                text.setText(getResources().getString(R.string.common_tip_processing));
            }

            loadingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideLoading();
                }
            });
        }
        if (loadingView != null && loadingView.getVisibility() == View.GONE) {
            loadingView.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.round_loading);
            LinearInterpolator lin = new LinearInterpolator();
            animation.setInterpolator(lin);
            loadingImage.startAnimation(animation);
        }
    }

    @Override
    public void hideLoading() {
        showActionBar();
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            loadingImage.clearAnimation();
        }
    }
}
