/*
 * Status screen for an expired membership. It reports isExpiredState true, sets its layout in
 * onCreate, and then attaches all three fragments. It also shows a right-hand action that opens
 * the payment screen as a renewal.
 */
package com.duowan.groundhog.mctools.activity.vip;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;

public class VipStateHasExpiredActivity extends VipStateActivity {
    @Override
    protected boolean isExpiredState() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because initViews looks up views in it.
        setContentView(R.layout.activity_vip_state_has_expired);
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        initPrivilegeFragment();
        initPropFragment();
        initCoinFragment();

        ((TextView) findViewById(R.id.top_tips)).setText("已过期");
        findViewById(R.id.right_tv).setVisibility(View.VISIBLE);
        findViewById(R.id.right_tv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // super handles the back button before this switch checks for right_tv.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.right_tv:
                // Passed as true so the payment screen treats the purchase as a renewal.
                startVipPay(true);
                break;
        }
    }
}
