/*
 * Lets the user view and change withdrawal account details (real name, account and phone), with
 * every change confirmed by an SMS code. onCreate takes a TipUser from the intent or fetches one
 * with loadAccountInfo. fillForm, run on resume and after each fetch, copies it into the form and
 * locks fields the server disallows. Submit validates the form and opens showVerifyDialog, which
 * sends a code, runs a resend countdown and acts once four characters are typed. A phone change
 * verifies the current number, then showTelChangeDialog takes the new one and verifies it.
 */
package com.duowan.groundhog.mctools.activity.reward;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.VerifyCodeView;
import com.selbezo.model.entity.reward.RewardAccountResult;
import com.selbezo.model.entity.reward.TipUser;
import com.selbezo.netapi.RewardApi;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.netapi.response.RewardCallback;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ToastUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 修改提现信息
 */
public class RewardAccountSettingActivity extends BaseActionBarActivity {

    /**
     * Created with the activity on the main thread; it is used to dismiss the verify dialog two
     * seconds after a successful submit.
     */
    Handler handler = new Handler();
    
    /**
     * Current account state, taken from the intent or the server; fillForm, isInfoChanged and the
     * phone-change checks all read it, and a successful loadAccountInfo replaces it.
     */
    private TipUser tipUser;
    Button extractRequestBtn;
    EditText editName, editAccount;
    private EditText editPhone;
    /**
     * Countdown value shared by every resend timer; each countdown resets it to 60, and its ticks
     * decrement it on the UI thread.
     */
    int secondsLeft;

    private TextView extractSettingTipTxt;
    private TextView commitTipTxt;
    private TextView telModify;
    private TextView telModifyTip;

    /**
     * Must run before fillForm, which writes into the views found here; onCreate calls it before
     * onResume can fill the form.
     */
    private void initViews() {
        extractSettingTipTxt = (TextView) findViewById(R.id.extract_setting_tip_txt);
        commitTipTxt = (TextView) findViewById(R.id.commit_tip_txt);
        telModify = (TextView) findViewById(R.id.tel_modify);
        telModify.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        telModify.getPaint().setAntiAlias(true);
        final RewardAccountSettingActivity activity = this;
        telModify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 2 sends the code to the currently bound number, to prove ownership
                // before a new number may be entered.
                showVerifyDialog(2, tipUser.tel);
            }
        });
        telModifyTip = (TextView) findViewById(R.id.tel_modify_tip);

        editName = (EditText) findViewById(R.id.edit_name);
        editAccount = (EditText) findViewById(R.id.edit_account);
        editPhone = (EditText) findViewById(R.id.edit_phone);

        extractRequestBtn = (Button) findViewById(R.id.extract_request_btn);

        extractRequestBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks run in this order: all fields filled, something changed, then an
                // 11-character phone. The first failing check shows its toast and stops.
                if (isEmpty(editName) || isEmpty(editAccount) || isEmpty(editPhone)) {
                    ToastUtil.show(activity.getApplicationContext(), "请填写完您的所有信息！");
                    return;
                }

                if (!isInfoChanged()) {
                    ToastUtil.show(activity.getApplicationContext(), "您没有任何修改！");
                    return;
                }

                if (editPhone.getText().toString().trim().length() != 11) {
                    ToastUtil.show(activity.getApplicationContext(), "请检查输入的手机号是否正确！！");
                    return;
                }

                // Request code 1 submits the whole form once the code is entered, using the phone
                // number typed here.
                showVerifyDialog(1, editPhone.getText().toString().trim());

            }
        });

    }

    /**
     * Builds and shows the code-entry dialog for tel and sends the first code right away.
     * requestCode picks what a completed code does: 1 submits the account form with tel as the
     * phone, and 2 verifies the current number and then opens showTelChangeDialog.
     */
    private void showVerifyDialog(final int requestCode, String tel) {
        LayoutInflater mInflater = LayoutInflater.from(RewardAccountSettingActivity.this);
        final Dialog dialog = new Dialog(RewardAccountSettingActivity.this, R.style.loading_dialog);
        View view = mInflater.inflate(R.layout.reward_setting_phone_code_layout, null);
        final VerifyCodeView codeView = (VerifyCodeView) view.findViewById(R.id.edit);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(String.format("请输入%s收到的验证码", tel));

        final RewardAccountSettingActivity activity = this;
        View close = view.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final Button sendButton = (Button) view.findViewById(R.id.send_again_btn);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Resending asks for a new code for the same number and, on success, restarts the
                // same countdown as the first request.
                requestVerifyCode(tel, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (dialog != null && dialog.isShowing()) {
                            final Timer timer = new Timer();
                            // Ticks start after one second and repeat every second. The first tick
                            // shows 60; the 61st shows 0 and leaves the value at -1; the 62nd
                            // re-enables the button. The wait is therefore about 62 seconds.
                            secondsLeft = 60;
                            sendButton.setEnabled(false);
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // TimerTask runs on a background thread, so button changes are
                                    // posted to the UI thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // A tick that arrives after the dialog is hidden
                                            // stops the timer and leaves the button unchanged.
                                            if (dialog != null && !dialog.isShowing() && sendButton != null) {
                                                timer.cancel();
                                                return;
                                            }
                                            if (secondsLeft < 0) {
                                                timer.cancel();
                                                sendButton.setEnabled(true);
                                                sendButton.setText("重新发送");
                                                return;
                                            }

                                            sendButton.setText(String.format("重新发送(%d)", secondsLeft));
                                            secondsLeft--;
                                        }
                                    });
                                }
                            }, 1000, 1000);
                        }
                    }
                });
                // Clears any partly typed code as soon as resend is tapped, before the server
                // replies.
                codeView.clear();
            }
        });

        // The first code is requested when the dialog opens. The countdown starts only if the
        // dialog is showing when the success callback runs, so a dialog closed in the meantime
        // starts no timer.
        requestVerifyCode(tel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    final Timer timer = new Timer();
                    secondsLeft = 60;
                    // Disabling the resend button here keeps a second countdown from starting
                    // while this one runs.
                    sendButton.setEnabled(false);
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (dialog != null && !dialog.isShowing() && sendButton != null) {
                                        timer.cancel();
                                        return;
                                    }
                                    if (secondsLeft < 0) {
                                        sendButton.setEnabled(true);
                                        sendButton.setText("重新发送");
                                        timer.cancel();
                                        return;
                                    }

                                    sendButton.setText(String.format("重新发送(%d)", secondsLeft));
                                    secondsLeft--;
                                }
                            });
                        }
                    }, 1000, 1000);
                }
            }
        });

        TextView notReceiveCode = (TextView) view.findViewById(R.id.not_recieve_code);
        notReceiveCode.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        notReceiveCode.getPaint().setAntiAlias(true);
        // Shows the server's reply or a default message inside the dialog, so an error leaves the
        // dialog open for another try.
        final TextView serverResponse = (TextView) view.findViewById(R.id.server_responce);
        notReceiveCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens a fixed in-app link through UiUtil for users who did not get a code.
                UiUtil.openUrl((Context) activity, "selbezo://2/" + 138385);
            }
        });

        codeView.setInputListener(new VerifyCodeView.OnCodeCompleteListener() {
            @Override
            public void onComplete(String code) {
                try {
                    // Ignores input until the trimmed code has exactly 4 characters; shorter or
                    // longer codes send nothing.
                    if (code == null || code.toString().trim().length() != 4) {
                        return;
                    }

                    if (requestCode == 1) {
                        // Name and account are read from the main form when the code completes.
                        // The phone is the tel this dialog was opened for, which after a phone
                        // change is the new number.
                        Map<String, String> param = new HashMap<String, String>();
                        param.put("realName", editName.getText().toString().trim());
                        param.put("accountInfo", editAccount.getText().toString().trim());
                        param.put("tel", tel);
                        param.put("verifyCode", code.toString().trim());
                        RewardApi.getInstance().submitAccountInfo(MyApplication.getInstance().getCookies(), param, new RewardCallback<ApiResponse>() {

                            @Override
                            public void onApiFailure(int errorCode, String errorMessage) {
                                // Callbacks return early once the activity is finishing, so no
                                // views are touched while it closes.
                                if (isFinishing()) {
                                    return;
                                }
                                serverResponse.setText(errorMessage == null ? "验证失败" : errorMessage);
                            }

                            @Override
                            public void onApiSuccess(ApiResponse response) {
                                if (isFinishing()) {
                                    return;
                                }
                                // Reloads the account so tipUser and the form show what was saved.
                                // The submit button is disabled here, and a later fillForm enables
                                // it again only when canSubmit is 1.
                                loadAccountInfo();
                                serverResponse.setText(response.getMsg() == null ? "设置成功" : response.getMsg());
                                extractRequestBtn.setEnabled(false);
                                // The dialog stays open for two seconds so the success message can
                                // be read.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                    }
                                }, 2000);
                            }

                            @Override
                            public boolean isCanceled() {
                                return false;
                            }
                        });
                    } else if (requestCode == 2) {
                        RewardApi.getInstance().verifyTelCode(MyApplication.getInstance().getCookies(), code.toString().trim(), new RewardCallback<ApiResponse>() {

                            @Override
                            public void onApiFailure(int errorCode, String errorMessage) {
                                serverResponse.setText(errorMessage == null ? "验证失败" : errorMessage);
                            }

                            @Override
                            public void onApiSuccess(ApiResponse response) {
                                // A correct code for the current number leads on to the dialog
                                // that takes the new number.
                                showTelChangeDialog();
                                dialog.dismiss();
                            }

                            @Override
                            public boolean isCanceled() {
                                return false;
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any exception while building the request is printed and the dialog stays
                    // open.
                    e.printStackTrace();
                }

            }
        });
        dialog.setCancelable(true);
        // The dialog is 243dp wide and as tall as its content.
        dialog.setContentView(view, new LinearLayout.LayoutParams(DensityUtil.dpToPx(this, 243), LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.show();
    }

    private boolean isEmpty(EditText edit) {
        // A null field, or one holding only whitespace, counts as empty.
        return edit == null || edit.getText() == null || edit.getText().toString() == null
                || TextUtils.isEmpty(edit.getText().toString().trim());
    }

    private void fillForm() {

        // Does nothing while tipUser is null. Empty text values leave form fields as they are
        // rather than clearing them.
        if (tipUser != null) {
            if (!TextUtils.isEmpty(tipUser.verifyAccountResult)) {
                extractSettingTipTxt.setText(tipUser.verifyAccountResult);
            }
            if (!TextUtils.isEmpty(tipUser.buttonText)) {
                commitTipTxt.setText(tipUser.buttonText);
            }
            if (!TextUtils.isEmpty(tipUser.realName)) {
                editName.setText(tipUser.realName);
            }

            if (!TextUtils.isEmpty(tipUser.accountInfo)) {
                editAccount.setText(tipUser.accountInfo);
            }

            // A known phone number is locked in the field and can only be changed through the
            // tel_modify link, which is hidden when there is no number.
            if (!TextUtils.isEmpty(tipUser.tel)) {
                editPhone.setEnabled(false);
                editPhone.setBackgroundColor(0xfffaeed9);

                editPhone.setText(tipUser.tel);
                telModify.setVisibility(View.VISIBLE);
            } else {

                telModify.setVisibility(View.GONE);
            }

            // The link is clickable only when canSubmitTel is 1; otherwise it is shown disabled.
            if (tipUser.canSubmitTel == 1) {
                telModify.setTextColor(0xfff16c13);
                telModify.setEnabled(true);
            } else {
                telModify.setTextColor(0xffd5bd9c);
                telModify.setEnabled(false);
            }

            // Any value other than 1 locks name and account and disables submit. A value of 1
            // enables submit but does not unlock fields locked by an earlier fill.
            if (tipUser.canSubmit == 1) {
                extractRequestBtn.setEnabled(true);
            } else {
                editName.setEnabled(false);
                editName.setBackgroundColor(0xfffaeed9);

                editAccount.setEnabled(false);
                editAccount.setBackgroundColor(0xfffaeed9);

                extractRequestBtn.setEnabled(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reward_setting_account_layout);
        setTitleText("修改提现信息");
        

        Serializable obj = getIntent().getSerializableExtra("tipUser");
        tipUser = (TipUser) obj;
        initViews();

        // With a TipUser from the intent, no request is made and onResume fills the form directly.
        if (tipUser == null) {
            loadAccountInfo();
        }

    }

    final void loadAccountInfo() {
        // Without a network nothing is requested and the form keeps its current content.
        if (NetToolUtil.isNetworkAvailable(this)) {
            final RewardAccountSettingActivity activity = this;
            RewardApi.getInstance().getAccountInfo(MyApplication.getInstance().getCookies(), MyApplication.getInstance().getLoginUserId(), new RewardCallback<ApiResponse<RewardAccountResult>>() {

                @Override
                public void onApiFailure(int errorCode, String errorMessage) {
                    if (isFinishing()) {
                        return;
                    }
                    ToastUtil.show(activity.getApplicationContext(), errorMessage);
                }

                @Override
                public void onApiSuccess(ApiResponse<RewardAccountResult> response) {
                    if (isFinishing()) {
                        return;
                    }
                    // Each link of the reply is checked; a reply missing any of them leaves
                    // tipUser and the form unchanged.
                    if (response != null && response.getResult() != null && response.getResult().item != null && response.getResult().item.tipUserDetail != null) {
                        tipUser = response.getResult().item.tipUserDetail;
                        fillForm();

                    }

                }

                @Override
                public boolean isCanceled() {
                    return false;
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on every return to the screen; with no tipUser yet it does
        // nothing until loadAccountInfo succeeds.
        fillForm();
    }

    private boolean isInfoChanged() {
        // Counts as changed when any stored value is missing, so a first-time setup always passes.
        // Otherwise trimmed input is compared with stored values: a stored name "abc" and a typed
        // " abc " count as unchanged.
        return tipUser == null || TextUtils.isEmpty(tipUser.realName) || TextUtils.isEmpty(tipUser.accountInfo) || TextUtils.isEmpty(tipUser.tel)
                || !tipUser.realName.equals(editName.getText().toString().trim()) || !tipUser.accountInfo.equals(editAccount.getText().toString().trim())
                || !tipUser.tel.equals(editPhone.getText().toString().trim());
    }

    /**
     * Collects the new phone number after the current one has been verified. A valid, different
     * number opens showVerifyDialog with request code 1 for it and closes this dialog.
     */
    final void showTelChangeDialog() {
        LayoutInflater mInflater = LayoutInflater.from(RewardAccountSettingActivity.this);
        final Dialog dialog = new Dialog(RewardAccountSettingActivity.this, R.style.loading_dialog);
        View view = mInflater.inflate(R.layout.reward_setting_phone_code_layout1, null);
        final EditText text = (EditText) view.findViewById(R.id.edit);

        View close = view.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final TextView errorTip = (TextView) view.findViewById(R.id.error_tip);
        final Button sendButton = (Button) view.findViewById(R.id.send_again_btn);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The number must be exactly 11 characters after trimming and differ from the
                // bound tipUser.tel. Either failure shows its message here and keeps the dialog
                // open.
                if (isEmpty(text) || text.getText().toString().trim().length() != 11) {
                    {
                        errorTip.setText("请检查输入的手机号是否正确！");
                        return;
                    }
                }
                if (text.getText().toString().trim().equals(tipUser.tel)) {
                    errorTip.setText("新的手机号码与当前绑定号码重复！");
                    return;
                }

                showVerifyDialog(1, text.getText().toString().trim());
                dialog.dismiss();
            }
        });

        dialog.setCancelable(true);
        dialog.setContentView(view, new LinearLayout.LayoutParams(DensityUtil.dpToPx(this, 243), LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.show();
    }

    /**
     * 请求验证码
     */
    public void requestVerifyCode(String tel, final View.OnClickListener listener) {
        // Sends a code to tel and calls listener with a null view only when the reply reports
        // success; an unsuccessful reply does nothing. A failure shows its message as a toast
        // unless the activity is finishing.
        final RewardAccountSettingActivity activity = RewardAccountSettingActivity.this;
        RewardApi.getInstance().sendVerifyCode(MyApplication.getInstance().getCookies(), tel, new RewardCallback<ApiResponse>() {

            @Override
            public void onApiFailure(int errorCode, String errorMessage) {
                if (isFinishing()) {
                    return;
                }
                ToastUtil.show(activity.getApplicationContext(), errorMessage);
            }

            @Override
            public void onApiSuccess(ApiResponse response) {
                if (response.isSuccess()) {
                    listener.onClick(null);
                }
            }

            @Override
            public boolean isCanceled() {
                // Reports the request as canceled once the activity is finishing.
                return activity.isFinishing();
            }
        });
    }
}
