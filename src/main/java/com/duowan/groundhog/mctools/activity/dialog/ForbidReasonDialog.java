/*
 * Collects a mute length and a reason, then asks the server to mute a user. Reason options become
 * checkboxes, three per row; ticking one adds its text to the reason field ahead of anything
 * typed. The chosen days come from the tag of the checked radio button. setTarget must be called
 * before confirm, because it supplies the source and user ids and clears the ticks. The server
 * reply code goes to ForbidResultListener.
 */
package com.duowan.groundhog.mctools.activity.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.api.ApiClient;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.cloud.BaseRespone;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

/**
 * 确认对话框
 */
public class ForbidReasonDialog extends Dialog {

    private EditText reasonEdit;//理由
    private RadioButton oneDayRadio;//一天
    private RadioButton threeDayRadio;//三天
    private RadioButton fiveDayRadio;//五天
    private RadioButton sevenDayRadio;//七天
    private Button confirmButton;
    private Button cancelButton;
    /**
     * Default of one day, used until a radio with a numeric tag is checked.
     */
    private int forbidDays = 1; // 禁言天数
    private TextView tipsView;
    private long targetUserId; // 目标用户id
    private long sourceId; // 源id
    private Activity activity;
    /**
     * Typed text with the ticked-reason prefix removed, kept so that ticking rebuilds the field
     * without losing it.
     */
    private String extraReason = ""; // 多余的内容
    private String[] reasons;
    private RadioGroup daysGroup;
    private LinearLayout forbidLayout;
    /**
     * Ticked reason texts, each followed by ';', in tick order; stays null when no reasons were
     * given.
     */
    private String selectedReasons; // 已勾选的
    private ForbidResultListener callback;

    public ForbidReasonDialog(Activity context, String[] reasons, ForbidResultListener callback) {
        super(context, R.style.loading_dialog);
        this.activity = context;
        this.reasons = reasons;
        this.callback = callback;
        setContentView(R.layout.dialog_report_forbid);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = (int) (0.85F * DensityUtil.getScreenWidth(context));
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.getWindow().setAttributes(lp);
        // Needs the layout set just above, because it looks views up by id.
        bindViews();

    }

    public void bindViews() {
        oneDayRadio = (RadioButton) findViewById(R.id.rb_one_day);
        threeDayRadio = (RadioButton) findViewById(R.id.rb_three_day);
        fiveDayRadio = (RadioButton) findViewById(R.id.rb_five_day);
        sevenDayRadio = (RadioButton) findViewById(R.id.rb_seven_day);
        forbidLayout = (LinearLayout) findViewById(R.id.ly_forbid);
        tipsView = (TextView) findViewById(R.id.tv_edtips);
        reasonEdit = (EditText) findViewById(R.id.ed_reason);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        cancelButton = (Button) findViewById(R.id.btn_cancla);
        daysGroup = (RadioGroup) findViewById(R.id.rg_days);
        reasonEdit.addTextChangedListener(textWatcher);
        reasonEdit.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        daysGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                try {
                    RadioButton button = (RadioButton) findViewById(checkedId);
                    // A missing or non-numeric tag throws; the exception is caught and forbidDays
                    // keeps its last value.
                    forbidDays = Integer.valueOf(button.getTag().toString());

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });
        try {
            // With no reasons the return happens inside the try, so no checkboxes are built and
            // selectedReasons stays null.
            if (reasons == null) {
                return;
            }
            selectedReasons = "";
            forbidLayout.removeAllViews();
            LinearLayout.LayoutParams childLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout layout = null;
            for (int i = 0, size = reasons.length; i < size; i++) {
                String reason = reasons[i];

                // 每行三个原因
                if (i % 3 == 0) {
                    layout = new LinearLayout(activity);
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                    forbidLayout.addView(layout);
                }
                // One params object is shared by every box; width 0 with weight 1 splits each row
                // evenly.
                childLp.width = 0;
                childLp.weight = 1;
                CheckBox cb = new CheckBox(activity);
                cb.setBackground(null);
                cb.setButtonDrawable(R.drawable.choose_button);
                cb.setCompoundDrawablePadding(3);
                cb.setText(reason);
                cb.setTextSize(14);
                cb.setTextColor(activity.getResources().getColor(R.color.dark_orange));
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Example: the field is "Spam;hello" with "Spam;" ticked; ticking "Ads"
                        // gives extra "hello", selected "Spam;Ads;" and field "Spam;Ads;hello".
                        String current = buttonView.getText().toString() + ";";
                        // replace removes every occurrence of the selected prefix, not only the
                        // leading one.
                        extraReason = reasonEdit.getText().toString().replace(selectedReasons, "");
                        if (isChecked) {
                            selectedReasons += current;
                        } else {
                            selectedReasons = selectedReasons.replace(current, "");
                        }
                        reasonEdit.setText(selectedReasons + extraReason);
                        // The cursor is moved to the end so that typing continues after the
                        // rebuilt text.
                        reasonEdit.setSelection(reasonEdit.getText().length());
                    }
                });
                cb.setLayoutParams(childLp);

                if (layout != null) {
                    layout.addView(cb);
                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 设置目标
     *
     * @param sourceId 源ID
     * @param userId   目标用户ID
     */
    public void setTarget(long sourceId, long userId) {
        try {
            targetUserId = userId;
            this.sourceId = sourceId;

            // Each child is cast as a row of checkboxes; unchecking fires each box's listener,
            // which strips its reason from the field.
            int childCount = forbidLayout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                LinearLayout lay = (LinearLayout) forbidLayout.getChildAt(i);
                int boxCount = lay.getChildCount();
                for (int j = 0; j < boxCount; j++) {
                    CheckBox cb = (CheckBox) lay.getChildAt(j);
                    cb.setChecked(false);
                }
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 监听器，返回状态码，200表示禁言成功
     */
    public interface ForbidResultListener {
        public void onForbidden(int code);
    }

    /**
     * Shows the length as "n/50" and switches to the first colour only when the text is exactly 50
     * characters long.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Stored before afterTextChanged runs, so it is set by the time that method reads it.
            lastText = s;

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        private CharSequence lastText;

        @Override
        public void afterTextChanged(Editable s) {
            tipsView.setText(reasonEdit.getText().toString().length() + "/50");
            if (lastText.toString().length() == 50) {
                tipsView.setTextColor(Color.parseColor("#ec4f44"));
            } else {
                tipsView.setTextColor(Color.parseColor("#ddc4a2"));
            }
            tipsView.setText(reasonEdit.getText().toString().length() + "/50");
        }
    };

    /**
     * A blank reason shows a toast and keeps the dialog open; otherwise the request is sent and
     * the dialog closes without waiting for the reply. Cancel just closes the dialog, and other
     * views such as the reason field return early.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int id = v.getId();
            if (id == R.id.btn_confirm) {
                if (StringUtil.isBlank(reasonEdit.getText().toString())) {
                    ToastUtil.showToast(activity.getApplicationContext(), "请选择禁言的原因");
                    return;
                }
                ApiClient.getInstance().forbidUser(sourceId, targetUserId, forbidDays, reasonEdit.getText().toString(), new ApiCallback2<BaseRespone>() {

                    @Override
                    public void onApiFailure(int statusCode, String errorString) {
                        // On failure only a non-blank message is shown; the callback is not
                        // called.
                        if (!StringUtil.isBlank(errorString)) {
                            ToastUtil.showToast(activity.getApplicationContext(), errorString);
                        }
                    }

                    @Override
                    public boolean isCanceled() {
                        return false;
                    }

                    @Override
                    public void onApiSuccess(BaseRespone respone) {
                        // Confirm has already dismissed the dialog, so the reply is reported unless
                        // its screen has gone.
                        if (activity.isFinishing()) {
                            return;
                        }
                        // Any non-null reply reaches the callback, with 200 meaning success,
                        // before the toast is chosen.
                        if (respone != null) {// 禁言数据返回

                            if (callback != null) {
                                callback.onForbidden(respone.getCode());
                            }
                            if (respone.getCode() == 200) {
                                ToastUtil.showToast(activity.getApplicationContext(), "禁言成功");
                            } else {
                                if (!StringUtil.isBlank(respone.getMsg())) {
                                    ToastUtil.showToast(activity.getApplicationContext(), respone.getMsg());
                                }
                            }
                        }
                    }
                });
            } else if (id != R.id.btn_cancla) {
                return;
            }
            ForbidReasonDialog.this.dismiss();
        }

    };
}
