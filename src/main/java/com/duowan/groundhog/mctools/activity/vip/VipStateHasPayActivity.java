/*
 * Paid-member variant of VipStateActivity. It sets its own layout, adds the privilege, prop and
 * coupon sections, shows a right-hand action that calls startVipPay(true), and shows the remaining
 * days of the first VIP record.
 */
package com.duowan.groundhog.mctools.activity.vip;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.selbezo.model.entity.vip.ApiUserVipInfo;

import java.util.List;

public class VipStateHasPayActivity extends VipStateActivity {
    @Override
    protected void initViews() {
        super.initViews();
        initPrivilegeFragment();
        initPropFragment();
        initCoinFragment();

        findViewById(R.id.right_tv).setVisibility(View.VISIBLE);
        findViewById(R.id.right_tv).setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, which looks its views up by id.
        setContentView(R.layout.activity_vip_state_has_pay);
        initViews();

        TextView topTips = (TextView) findViewById(R.id.top_tips);
        List<ApiUserVipInfo> userVipInfos = MyApplication.getInstance().vipUserInfoList;
        // Only the first record is read. When remainDays is above 0, the count is printed with a
        // days-left suffix, e.g. 5 prints 5 followed by that suffix; when it is 0 or less, the
        // expires-today text is shown.
        if (userVipInfos != null && userVipInfos.get(0) != null) {
            topTips.setText(userVipInfos.get(0).remainDays>0?userVipInfos.get(0).remainDays+"天后到期":"今天到期");
        }
    }

    @Override
    protected boolean isExpiredState() {
        return true;
    }

    @Override
    public void onClick(View v) {
        // The parent handles shared clicks first; this adds only the right_tv action.
        super.onClick(v);
        if (v.getId() == R.id.right_tv) {
            startVipPay(true);
        }
    }
}
