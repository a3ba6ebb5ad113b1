/*
 * Shows the result of a finished top-up, using the order id, charged amount, deal time and channel
 * name that MyWalletChargeActivity.openChargeDone puts in the intent. onCreate reads these extras
 * and then fills the four labels in initViews. If the order id is missing, it shows a toast and
 * finishes before any label is set.
 */
package com.duowan.groundhog.mctools.activity.wallet;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.BasePayActivity;
import com.selbezo.util.DateUtil;

public class MyWalletChargeDoneActivity extends BasePayActivity {

    private String orderId;
    private int chargedBi;
    private long dealTime;
    private String channelName;

    private void initViews() {
        // Hides the custom action bar's back view. The link button labelled for completion calls
        // finish instead.
        getSupportActionBar().getCustomView().findViewById(R.id.back).setVisibility(View.INVISIBLE);
        showLinkLayout(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        }, "  完成  ");

        ((TextView) findViewById(R.id.text_bi)).setText(String.format("%d盒币已到账", chargedBi));
        ((TextView) findViewById(R.id.text_order)).setText(String.format("交易订单：%s", orderId));
        ((TextView) findViewById(R.id.text_time)).setText(String.format("交易时间：%s", DateUtil.formatWithFormat(dealTime, DateUtil.dashDateTime)));
        ((TextView) findViewById(R.id.text_channel)).setText(String.format("交易方式：%s", channelName));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_wallet_activity_charge_done);
        orderId = getIntent().getStringExtra("EXTRA_STRING_ORDER_ID");
        // The order id is the only extra that is checked. Missing amount or time defaults to 0,
        // and a missing channel stays null, and these are displayed as they are.
        if (orderId == null) {
            Toast.makeText(this, "订单参数错误！", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        chargedBi = getIntent().getIntExtra("EXTRA_INT_BI_CHARGED", 0);
        dealTime = getIntent().getLongExtra("EXTRA_LONG_DEAL_TIME", 0);
        channelName = getIntent().getStringExtra("EXTRA_STRING_CHANNEL_NAME");

        initViews();
    }
}
