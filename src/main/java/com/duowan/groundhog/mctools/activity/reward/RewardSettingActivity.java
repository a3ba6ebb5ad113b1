/*
 * Lets the user turn the reward feature on or off and edit three reward texts, and keeps a copy of
 * accepted values in the "reward" SharedPreferences. onCreate sets up the views and shows loading,
 * and each onResume calls loadRewardAccount, whose response lets bindRewardInfo fill the switch
 * and the three TextViews from rewardAccountResult. Flipping the switch sends tipSwitch at once
 * and sets the switch back if the server call fails. Tapping a text row opens showEditDialog with
 * a type, title, limit and TextCallback; confirming sends the filtered text through
 * sendTextUpdate, which applies it through the callback and commits it to preferences only after
 * the server reports success.
 */
package com.duowan.groundhog.mctools.activity.reward;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.mycontribute.ContributeUtil;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.WiperSwitch;
import com.selbezo.model.entity.reward.RewardAccountResult;
import com.selbezo.netapi.RewardApi;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.netapi.response.RewardCallback;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class RewardSettingActivity extends BaseActionBarActivity implements View.OnClickListener {
    private View noNetLayout;
    private WiperSwitch rewardSwitch;
    private View rewardSettingView;
    private View begDescLayout;
    private View thankDescLayout;
    private View thankPrivateLayout;
    private TextView tipTxt;
    private TextView rewardTxt;
    private TextView msgTxt;
    /**
     * Null until the first successful getTipAccount response; the dialog prefill, bindRewardInfo
     * and the account-settings extra all check it before use.
     */
    private RewardAccountResult rewardAccountResult;

    private void initViews() {
        noNetLayout = findViewById(R.id.no_net_layout);
        rewardSwitch = (WiperSwitch) findViewById(R.id.reward_switch);
        rewardSettingView = findViewById(R.id.reward_setting_view);
        rewardSwitch.setOnChangedListener(new WiperSwitch.OnSwitchChangedListener() {
            final RewardSettingActivity activity = RewardSettingActivity.this;

            @Override
            public void onChanged(final WiperSwitch switchView, final boolean checked) {
                // The settings panel follows the switch before the server answers.
                activity.rewardSettingView.setVisibility(checked ? View.VISIBLE : View.GONE);
                Map<String, String> params = new HashMap();
                // Sent as "1" or "0", and stored as int 1 or 0 under the same key once the server
                // accepts it.
                params.put("tipSwitch", checked ? "1" : "0");

                RewardApi.getInstance().updateTipSetting(MyApplication.getInstance().getCookies(), params, new RewardCallback<ApiResponse>() {

                    @Override
                    public void onApiSuccess(ApiResponse o) {
                        if (activity.isFinishing()) {
                            return;
                        }
                        try {
                            // Written only after the server accepted the change; preference errors
                            // are printed and otherwise ignored.
                            getSharedPreferences("reward", Context.MODE_PRIVATE).edit().putInt("tipSwitch", checked ? 1 : 0).commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onApiFailure(int errorCode, String errorMsg) {
                        if (activity.isFinishing()) {
                            return;
                        }
                        ToastUtil.showMessage(activity.getApplicationContext(), errorMsg);
                        // Puts the switch back to its state before the change that the server
                        // rejected.
                        switchView.setChecked(!checked);
                    }

                    @Override
                    public boolean isCanceled() {
                        return activity.isFinishing();
                    }
                });
            }
        });
        begDescLayout = findViewById(R.id.beg_desc_layout);
        thankDescLayout = findViewById(R.id.thank_desc_layout);
        thankPrivateLayout = findViewById(R.id.thank_private_layout);
        begDescLayout.setOnClickListener(this);
        thankDescLayout.setOnClickListener(this);
        thankPrivateLayout.setOnClickListener(this);
        tipTxt = (TextView) findViewById(R.id.tip_txt);
        rewardTxt = (TextView) findViewById(R.id.reward_txt);
        msgTxt = (TextView) findViewById(R.id.msg_txt);

        findViewById(R.id.account_setting_layout).setOnClickListener(this);
    }

    /**
     * Lets each dialog caller decide which TextView receives the text once the server has accepted
     * it.
     */
    interface TextCallback {
        void applyText(String text);
    }

    private void sendTextUpdate(int editType,final String text,final TextCallback cb) {
        Map<String, String> params = new HashMap();
        final SharedPreferences preferences = getSharedPreferences("reward", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        // editType 1, 2 and 3 pick tipText, rewardText and msgText, each used as both the request
        // parameter name and the preference key; any other value leaves the map and the editor
        // empty.
        String str ="";
        switch (editType){
            case 1:
                 str = "tipText";
                params.put(str,text);
                // Only staged in the editor here; nothing reaches the preferences file unless
                // commit runs in the success callback.
                editor.putString(str,text);
                break;
            case 2:
                 str = "rewardText";
                params.put(str,text);
                editor.putString(str,text);
                break;
            case 3:
                 str = "msgText";
                params.put(str,text);
                editor.putString(str,text);
                break;
            default:
                break;
        }
        RewardApi.getInstance().updateTipSetting(MyApplication.getInstance().getCookies(), params, new RewardCallback<ApiResponse>() {
            final RewardSettingActivity activity = RewardSettingActivity.this;

            @Override
            public void onApiSuccess(ApiResponse o) {
                if (activity.isFinishing()) {
                    return;
                }
                try {
                    // A response delivered to onApiSuccess can still report failure, and then
                    // neither the TextView nor the preferences change.
                    if (o.isSuccess()){
                        cb.applyText(text);
                        editor.commit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onApiFailure(int errorCode, String errorMsg) {
                if (activity.isFinishing()) {
                    return;
                }
                ToastUtil.showMessage(activity.getApplicationContext(), errorMsg);
            }

            @Override
            public boolean isCanceled() {
                return activity.isFinishing();
            }
        });
    }

    private void showEditDialog(final int editType,final String title, final String tip, final int limit,final TextCallback cb) {
        LayoutInflater inflater =   LayoutInflater.from(this);
        View rootView = inflater.inflate(R.layout.reward_setting_input_layout,null);
        TextView titleTxt = (TextView) rootView.findViewById(R.id.title);
        titleTxt.setText(title);
        TextView limitTip = (TextView) rootView.findViewById(R.id.limit_tip);
        final TextView limitNum = (TextView) rootView.findViewById(R.id.limit_num);
        limitTip.setText(tip);
        final EditText edit = (EditText) rootView.findViewById(R.id.edit);
        // Prefill happens only once the account has loaded; the text is read from the row's
        // TextView, which bindRewardInfo or an earlier accepted edit has set.
        if (rewardAccountResult != null && rewardAccountResult.item != null && rewardAccountResult.item.tipUserDetail != null){
            String editTxt="";
            switch (editType){
                case 1:
                    editTxt=tipTxt.getText().toString();
                    break;
                case 2:
                    editTxt = rewardTxt.getText().toString();
                    break;
                case 3:
                    editTxt = msgTxt.getText().toString();
                    break;
                default:
                    break;
            }
            if (!TextUtils.isEmpty(editTxt)) {
                // Cuts an over-limit text to a prefix that fits: end starts at min(limit, length)
                // and drops one character at a time until the prefix measures at most limit. E.g.
                // with limit 50 and a 60-character text, end starts at 50 and keeps shrinking
                // while the first end characters still measure more than 50.
                if (UiUtil.countDisplayWidth((CharSequence) editTxt)>limit) {
                    int end = Math.min(limit, editTxt.length());
                    while (end > 0 && UiUtil.countDisplayWidth((CharSequence) editTxt.substring(0, end)) > limit) {
                        end--;
                    }
                    editTxt = editTxt.substring(0, end);
                }

                int count=UiUtil.countDisplayWidth((CharSequence) editTxt);
                // The counter turns red at or above the limit; below it, the counter keeps the
                // layout's color.
                if (count>=limit){
                    limitNum.setTextColor(Color.parseColor("#ec4f44"));
                }
                // Shown as width over limit, e.g. "12/50".
                limitNum.setText(String.format("%d/%d",count,limit));
                edit.setText(editTxt);
            }
        }
        edit.addTextChangedListener(new TextWatcher() {
            // Text before the latest edit, put back when an edit pushes the width over the limit.
            CharSequence temp;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                temp=s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // restore the previous text once the limit is exceeded
                if (UiUtil.measureDisplayWidth(s)>limit){
                    // setText re-enters this watcher; when the restored text is within the limit,
                    // that nested pass sets the gray color, and this pass then continues and sets
                    // red, so the counter ends red.
                    edit.setText(temp);
                    limitNum.setTextColor(Color.parseColor("#ec4f44"));
                }else{
                    limitNum.setTextColor(Color.parseColor("#989696"));
                }

                // Recomputed from the field after any restore, so the counter matches what the
                // field actually holds.
                limitNum.setText(String.format("%d/%d",UiUtil.measureDisplayWidth((CharSequence) edit.getText().toString()),limit));
            }

        });

        // Puts the cursor after any prefilled text.
        edit.setSelection(edit.getText().length());

        // The dialog is sized by the FILL_PARENT params set below, and it closes on cancel, on a
        // touch outside or on back.
        final Dialog dialog = new Dialog(this,R.style.loading_dialog);
        rootView.findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        rootView.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Editable et = edit.getText();
                if (et == null||et.toString()==null) {
                    ToastUtil.showMessage(getApplicationContext(),tip);
                }
                // The text is trimmed and passed through ContributeUtil.filterText before sending. An
                // empty result is still sent, since the tips allow an empty value.
                String text =  ContributeUtil.filterText(et.toString().trim());
                sendTextUpdate(editType,text,cb);

                // Dismissed as soon as the request is sent; the row updates later through cb only
                // if the server accepts, and a failure only shows a toast.
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(rootView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        dialog.show();
    }

    private void bindRewardInfo() {
        if (rewardAccountResult != null && rewardAccountResult.item != null && rewardAccountResult.item.tipUserDetail != null) {
            // tipSwitch 1 means on; any other value means off and hides the settings panel.
            if (rewardAccountResult.item.tipUserDetail.tipSwitch == 1) {
                rewardSwitch.setChecked(true);
                rewardSettingView.setVisibility(View.VISIBLE);
            } else {
                rewardSwitch.setChecked(false);
                rewardSettingView.setVisibility(View.GONE);
            }
            tipTxt.setText(rewardAccountResult.item.tipUserDetail.tipText);
            rewardTxt.setText(rewardAccountResult.item.tipUserDetail.rewardText);
            msgTxt.setText(rewardAccountResult.item.tipUserDetail.msgText);
        }
    }

    private void loadRewardAccount() {
        if (NetToolUtil.isNetworkAvailable(this)) {
            final RewardSettingActivity activity = RewardSettingActivity.this;
            RewardApi.getInstance().getTipAccount(MyApplication.getInstance().getCookies(), MyApplication.getInstance().getLoginUserId(), new RewardCallback<ApiResponse<RewardAccountResult>>() {
                @Override
                public boolean isCanceled() {
                    // Never cancels the request; the callbacks check isFinishing themselves.
                    return false;
                }

                @Override
                public void onApiFailure(int errorCode, String errorMsg) {
                    if (activity.isFinishing()) {
                        return;
                    }
                    ToastUtil.showMessage(activity.getApplicationContext(), errorMsg);
                }

                @Override
                public void onApiSuccess(ApiResponse<RewardAccountResult> data) {
                    if (activity.isFinishing()) {
                        return;
                    }
                    if (data != null && data.getResult() != null) {
                        rewardAccountResult = data.getResult();
                        bindRewardInfo();
                    }
                }
            });
            // These run when getTipAccount returns, not when the response arrives, so loading
            // hides and the no-network layout clears without waiting for the result.
            noNetLayout.setVisibility(View.GONE);
            hideLoading();
        } else {
            // Without network no request is made, and the no-network layout is shown instead.
            hideLoading();
            noNetLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        TextCallback cb;
        int editType;
        String title;
        switch (view.getId()) {
            case R.id.beg_desc_layout:
                // editType must match the cases in sendTextUpdate and showEditDialog; the limit
                // passed below bounds both the prefill cut and the text watcher.
                editType=1;
                title= "设置求赏文案";
                cb = new TextCallback()
                { @Override
                    public void applyText(String text) {
                        tipTxt.setText(text);
                    }
                };
                showEditDialog(editType,title,"限制50个字,允许为空",50,cb);
                break;

            case R.id.thank_desc_layout:
                editType=2;
                title="设置感谢文案";
                cb = new TextCallback(){
                    @Override
                    public void applyText(String text) {
                        rewardTxt.setText(text);
                    }
                };
                showEditDialog(editType,title,"限制50个字,允许为空",50,cb);
                break;

            case R.id.thank_private_layout:
                editType=3;
                title="设置私信文案";
                cb = new TextCallback(){
                    @Override
                    public void applyText(String text) {
                        msgTxt.setText(text);
                    }
                };
                showEditDialog(editType,title,"限制100个字,允许为空",100,cb);
                break;
            case R.id.account_setting_layout:
                startActivity(new Intent(this, RewardAccountSettingActivity.class).putExtra("tipUser",
                        rewardAccountResult != null && rewardAccountResult.item != null ? rewardAccountResult.item.tipUserDetail : null));
                break;

            default:
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reward_setting_layout);
        setTitleText("投币设置");
        initViews();

        // Loading stays up until loadRewardAccount runs from onResume and hides it.
        showLoading();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the account settings screen fetches and binds
        // all values again.
        loadRewardAccount();
    }

}
