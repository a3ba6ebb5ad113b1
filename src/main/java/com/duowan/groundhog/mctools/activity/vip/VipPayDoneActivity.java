/*
 * Shows the confirmation screen after a VIP purchase, built entirely from three intent extras: a
 * renewal flag, a duration label and an expiry time in milliseconds. onCreate reads the extras and
 * closes with an error toast, before any layout is set, when the duration label is missing.
 * Otherwise initView fills one of two layout branches, renewal or new membership, with the
 * duration and formatted expiry. The confirm button only closes the screen.
 */
package com.duowan.groundhog.mctools.activity.vip;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.BasePayActivity;
import com.selbezo.util.DateUtil;
import com.selbezo.util.ToastUtil;

public class VipPayDoneActivity extends BasePayActivity {

    /**
     * Duration label from the intent, shown as is. A null value here aborts the screen in
     * onCreate.
     */
    private String vipDuration;
    /**
     * Expiry in milliseconds. It defaults to 0 when the extra is absent, and nothing checks it, so
     * 0 is formatted like any other time.
     */
    private long vipExpireTime;
    /**
     * True for a renewal of an existing membership and false for a first purchase. It selects
     * which layout bar initView reveals.
     */
    private boolean keepVip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keepVip = getIntent().getBooleanExtra("EXTRA_BOOL_KEEP_VIP", false);
        vipDuration = getIntent().getStringExtra("EXTRA_STRING_VIP_DURATION");
        vipExpireTime = getIntent().getLongExtra("EXTRA_LONG_VIP_EXPIRE", 0);
        // Only the duration is validated. Finishing and returning before setContentView keeps
        // initView from looking up views in a screen that has no layout.
        if (vipDuration == null) {
            ToastUtil.show(MyApplication.getInstance(), "参数错误");
            finish();
            return;
        }
        setContentView(R.layout.vip_pay_done_activity);

        initView();
    }

    private void initView() {
        setTitleText("盒子会员");
        getSupportActionBar().getCustomView().setBackgroundColor(getResources().getColor(R.color.vip_blue_background));

        String vipTitle = vipDuration;
        String vipExpireTimeDesc = DateUtil.formatWithFormat(vipExpireTime, DateUtil.chineseDate);
        TextView expireTv;
        // The renewal branch shows the duration and date without labels. The new-member branch
        // reveals two bars and prefixes both texts with a label.
        if (keepVip) {
            ImageView imageDone = (ImageView) findViewById(R.id.image_done);
            imageDone.setImageResource(R.drawable.vip_keep_done);

            View barKeep = findViewById(R.id.bar_keep_vip); //续费
            barKeep.setVisibility(View.VISIBLE);
            TextView monthsTv = (TextView) barKeep.findViewById(R.id.text_months);
            monthsTv.setText(vipTitle);
            expireTv = (TextView) barKeep.findViewById(R.id.text_expire); //到期时间
        } else {
            ImageView imageDone = (ImageView) findViewById(R.id.image_done);
            imageDone.setImageResource(R.drawable.vip_new_done);

            View barNew = findViewById(R.id.bar_new_vip); //新会员
            barNew.setVisibility(View.VISIBLE);

            View barDays = findViewById(R.id.bar_days); //开通天数
            barDays.setVisibility(View.VISIBLE);
            TextView vipTitleTv = (TextView) barDays.findViewById(R.id.text_months);
            vipTitleTv.setText("会员有效期："+vipTitle);
            expireTv = (TextView) barDays.findViewById(R.id.text_expire); //会员到期时间
            // The label is prepended only on this branch, so renewals display the bare formatted
            // date.
            vipExpireTimeDesc = "会员到期时间："+vipExpireTimeDesc;
        }
        // Both branches assign expireTv, so it is always set by this point.
        expireTv.setText(vipExpireTimeDesc);

        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
