/*
 * Loads the withdrawal details once the activity is created, keeps the last good result in
 * extractDetail and writes it into views that initViews looked up. onActivityCreated fixes the
 * order: views are bound first, then the detail request is sent, and its success handler calls
 * bindExtractDetail. Clicks all go through onClick, which either opens another screen, reissues
 * the detail request or calls submitExtract. Each network callback checks isAdded before touching
 * views or the activity.
 */
package com.duowan.groundhog.mctools.activity.reward;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.selbezo.app.util.UiUtil;
import com.selbezo.model.entity.reward.RewardExtractDetailResult;
import com.selbezo.model.entity.reward.RewardExtractSuccessResult;
import com.selbezo.netapi.RewardApi;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.netapi.response.RewardCallback;
import com.selbezo.util.ToastUtil;

/**
 * Withdrawal tab: shows the current and last periods, the fee text and the payout account, and
 * submits withdrawal requests.
 */
public class RewardExtractFragment extends BaseLoadingFragment implements View.OnClickListener {

    private View noAccountLayout;
    private View noNetLayout;
    private TextView accountTxt;
    private TextView modifyTxt;
    private TextView lastExtractTime;
    private TextView currentExtractTime;
    private TextView handlingChargeTxt;
    private TextView extractRequestTip;
    private TextView extractRecordTxt;
    private Button extractRequestBtn;
    private View gotoAccountSettingBtn;
    /**
     * Null until the first successful detail response. Afterwards it is replaced only by another
     * successful one, and bindExtractDetail reads nothing else.
     */
    private RewardExtractDetailResult extractDetail;


    /**
     * Results arriving after the fragment is detached are dropped, because getActivity() can be
     * null by then.
     */
    private void loadExtractDetail() {
        // Captured so the anonymous callback can ask the fragment itself whether it is still
        // added.
        final RewardExtractFragment fragment = this;
        RewardApi.getInstance().getExtractDetail(MyApplication.getInstance().getCookies(),
            MyApplication.getInstance().getLoginUserId(), new RewardCallback<ApiResponse<RewardExtractDetailResult>>() {
                @Override
                public void onApiFailure(int errorCode, String errorMsg) {
                    if (!fragment.isAdded()) {
                        return;
                    }
                    ToastUtil.showMessage(fragment.getActivity(), errorMsg);
                }

                @Override
                public void onApiSuccess(ApiResponse<RewardExtractDetailResult> data) {
                    if (!fragment.isAdded()) {
                        return;
                    }
                    // Only a successful response with a result replaces extractDetail. A failure
                    // keeps whatever is already on screen.
                    if (data != null && data.isSuccess() && data.getResult() != null) {
                        extractDetail = data.getResult();
                        bindExtractDetail();
                    }
                }

                // Reports the request as canceled once the fragment is no longer added, the same
                // test both handlers apply before acting.
                @Override
                public boolean isCanceled() {
                    return !fragment.isAdded();
                }
            });
    }

    /**
     * Needs getView() to be non-null, so it must run after onCreateView has returned. It must also
     * run before bindExtractDetail, which writes into the fields assigned here.
     */
    private void initViews() {
        getView().findViewById(R.id.goto_account_setting_btn).setOnClickListener(this);
        TextView extractAttention = (TextView) getView().findViewById(R.id.extract_attention);
        // setFlags replaces every paint flag with the underline flag alone, which drops
        // anti-aliasing; the next line turns it back on. The modify link below repeats the same
        // pair for the same reason.
        extractAttention.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        extractAttention.getPaint().setAntiAlias(true);
        extractAttention.setOnClickListener(this);
        gotoAccountSettingBtn = getView().findViewById(R.id.goto_account_setting_btn);
        noAccountLayout= getView().findViewById(R.id.no_account_layout);
        noNetLayout= getView().findViewById(R.id.no_net_layout);
        accountTxt = (TextView)getView().findViewById(R.id.account_txt);
        modifyTxt = (TextView)getView().findViewById(R.id.modify);
        modifyTxt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        modifyTxt.getPaint().setAntiAlias(true);
        modifyTxt.setOnClickListener(this);

        lastExtractTime = (TextView) getView().findViewById(R.id.last_extract_time);
        currentExtractTime = (TextView) getView().findViewById(R.id.current_extract_time);
        handlingChargeTxt = (TextView) getView().findViewById(R.id.handling_charge_txt);
        extractRequestTip= (TextView) getView().findViewById(R.id.extract_request_tip);
        extractRecordTxt= (TextView) getView().findViewById(R.id.extract_record_txt);
        extractRecordTxt.setOnClickListener(this);
        extractRequestBtn = (Button) getView().findViewById(R.id.extract_request_btn);
        extractRequestBtn.setOnClickListener(this);

        // The retry button goes through onClick like the others, which calls loadExtractDetail
        // again.
        getView().findViewById(R.id.btn_connect).setOnClickListener(this);

    }

    /**
     * When item is null, nothing changes. That includes the account row, even if tipUser holds an
     * account.
     */
    private void bindExtractDetail() {
        if (extractDetail!=null && extractDetail.item !=null){
            // canPick 1 enables the request button; any other value disables it.
            if (extractDetail.item.canPick ==1){
                extractRequestBtn.setEnabled(true);
            }else{
                extractRequestBtn.setEnabled(false);
            }
            // Empty fields leave the layout's default text in place.
            if(!TextUtils.isEmpty(extractDetail.item.lastPeriods)){
                // The period string is appended after the label, so a lastPeriods value of "A"
                // shows as "上次提现周期: A".
                lastExtractTime.setText(String.format("上次提现周期: %s", extractDetail.item.lastPeriods));
            }

            if(!TextUtils.isEmpty(extractDetail.item.currentPeriods)){
                currentExtractTime.setText(String.format("本次提现周期: %s", extractDetail.item.currentPeriods));
            }


            if(!TextUtils.isEmpty(extractDetail.item.pickText)){
                handlingChargeTxt.setText(extractDetail.item.pickText);
            }

            if(!TextUtils.isEmpty(extractDetail.item.tipText)){
                extractRequestTip.setText(extractDetail.item.tipText);
            }

            // The account row is filled only when accountInfo is present, and the link then reads
            // "修改".
            if (extractDetail.tipUser!=null && extractDetail.tipUser.accountInfo !=null){
                accountTxt.setText(extractDetail.tipUser.accountInfo);
                modifyTxt.setText("修改");
            }
        }
    }


    /**
     * A failure toasts the server message. A response that arrives but is not marked successful
     * produces no message and no navigation. Nothing here checks the button state, so every click
     * sends a new request.
     */
    private void submitExtract() {
        final RewardExtractFragment fragment = this;
        // The request carries only the token. On success, ExtractSuccessActivity opens with the
        // result under the extra "result".
        RewardApi.getInstance().requestExtract(MyApplication.getInstance().getCookies(), new RewardCallback<ApiResponse<RewardExtractSuccessResult>>() {
            @Override
            public void onApiFailure(int errorCode, String errorMsg) {
                if (!fragment.isAdded()) {
                    return;
                }
                ToastUtil.showMessage(fragment.getActivity(), errorMsg);
            }

            @Override
            public void onApiSuccess(ApiResponse<RewardExtractSuccessResult> data) {
                if (!fragment.isAdded()) {
                    return;
                }
                if (data != null && data.isSuccess()) {
                    fragment.startActivity(new Intent(fragment.getActivity(), ExtractSuccessActivity.class).putExtra("result",data.getResult()));
                }
            }

            @Override
            public boolean isCanceled() {
                return !fragment.isAdded();
            }
        });
    }

    /**
     * initViews runs before loadExtractDetail, so the view fields are set before any response can
     * bind into them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        loadExtractDetail();
    }

    /**
     * All clickable views registered in initViews share this one handler and are told apart only
     * by view id.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()){
            // Both the setup button and the modify link open the same account settings screen.
            case R.id.goto_account_setting_btn:
            case R.id.modify:
                intent = new Intent(getActivity(), RewardAccountSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.extract_request_btn:

                submitExtract();
                break;
            case R.id.extract_record_txt:
                intent = new Intent(getActivity(), RewardRecordActivity.class);
                startActivity(intent);
                break;

            // Hands a fixed in-app link string to UiUtil.openUrl. The activity is cast to Context
            // to pick that overload.
            case R.id.extract_attention:
                UiUtil.openUrl((Context) getActivity(), "selbezo://2/138409");
                break;

            // The retry button simply repeats the detail request.
            case R.id.btn_connect:
                loadExtractDetail();
                break;

            default:
                break;
        }
    }

    /**
     * Inflating with a null parent means the layout root's own layout parameters are not resolved
     * against the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reward_extract_fragment, null);
    }
}
