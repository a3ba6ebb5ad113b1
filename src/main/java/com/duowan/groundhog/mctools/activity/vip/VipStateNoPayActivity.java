/*
 * Non-member variant of VipStateActivity with its own layout and the same three sections. Its
 * join_vip button calls startVipPay(false), and isExpiredState reports false.
 */
package com.duowan.groundhog.mctools.activity.vip;

import android.os.Bundle;
import android.view.View;

import com.duowan.groundhog.mctools.R;

public class VipStateNoPayActivity extends VipStateActivity {
    @Override
    protected void initViews() {
        super.initViews();
        initPrivilegeFragment();
        initPropFragment();
        initCoinFragment();
        findViewById(R.id.join_vip).setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up join_vip.
        setContentView(R.layout.activity_vip_state_no_pay);
        initViews();
    }

    @Override
    protected boolean isExpiredState() {
        return false;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.join_vip) {
            startVipPay(false);
        }
    }
}
