/*
 * Lets the user charge hebi to unlock a resource, with PayController doing the payment work and
 * calling back through the PayStateView methods. onCreate builds the controller and one fixed
 * product before initViews, which needs the controller's channel adapter, then asks for channels
 * and the balance. The balance reply sets rechargeAmount to the shortfall against biToPay, with a
 * floor of 100. The pay button checks that this amount lies in 100 to 100000, and
 * getSelectedProduct stamps it into the product. A checked order either completes the unlock and
 * finishes, or opens the charge-done screen, depending on isChargeAndBuy.
 */
package com.duowan.groundhog.mctools.activity.vip;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.PayController;
import com.duowan.groundhog.mctools.activity.pay.PayStateView;
import com.duowan.groundhog.mctools.activity.wallet.MyWalletBuyActivityBase;
import com.duowan.groundhog.mctools.activity.wallet.MyWalletChargeDoneActivity;
import com.selbezo.netapi.PayApi;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.ToastUtil;
import com.selbezo.util.StatisticsUtil;
import com.belnevik.sdk.kpay.entity.PayChannel;

import java.util.List;

public class VipBuyResourceActivity extends MyWalletBuyActivityBase implements PayStateView {
    /**
     * One product object is reused for every payment; its hebi is overwritten on each
     * getSelectedProduct call.
     */
    private PayApi.Product resourceProduct;
    /**
     * Set with currentChannel in onChannelPay and read by the charge-done statistics event.
     */
    private PayApi.Product currentProduct;

    // views
    private TextView balanceText;
    private TextView rmbNeededText;
    private TextView confirmButton;
    private TextView payButton;
    private ListView channelList;

    // data
    private PayChannel currentChannel;
    /**
     * Index into payController.getChannels(), updated by list taps and read by the pay button and
     * getCurrentChannel.
     */
    private int selectedChannelIndex = 0;
    /**
     * Stays 0 until a balance reply arrives with biToPay above 0, so the pay button refuses to pay
     * before then.
     */
    private int rechargeAmount;

    private PayController payController;

    private void payWithChannel(PayChannel channel) {
        PayApi.Product product = getSelectedProduct();
        payController.pay2(channel, product, getChannelIndex());
    }

    private void startChargeDone(String orderId, int biCharged, long dealTime, String channelName) {
        Intent intent = new Intent(this, MyWalletChargeDoneActivity.class);
        intent.putExtra("EXTRA_STRING_ORDER_ID", orderId);
        // Each extra is added only when positive or non-null, so the charge-done screen sees it as
        // absent otherwise.
        if (biCharged > 0) {
            intent.putExtra("EXTRA_INT_BI_CHARGED", biCharged);
        }
        if (dealTime > 0L) {
            intent.putExtra("EXTRA_LONG_DEAL_TIME", dealTime);
        }
        if (channelName != null) {
            intent.putExtra("EXTRA_STRING_CHANNEL_NAME", channelName);
        }
        startActivity(intent);
    }

    /**
     * This takes the charge-and-buy path only when both the object id and type are non-negative.
     */
    private boolean isChargeAndBuy() {
        return objectIdToBuy >= 0L && objectTypeToBuy >= 0;
    }

    private void initViews() {
        setTitleText("会员解锁");
        getSupportActionBar().getCustomView().setBackgroundColor(getResources().getColor(R.color.vip_blue_background));
        ((TextView) findViewById(R.id.text_resource_title)).setText(title);
        ((TextView) findViewById(R.id.text_resource_money)).setText(String.valueOf(biToPay));

        balanceText = (TextView) findViewById(R.id.text_my_balance);
        rmbNeededText = (TextView) findViewById(R.id.text_rmb_needed);

        confirmButton = (TextView) findViewById(R.id.btn_confirm);
        final VipBuyResourceActivity activity = this;
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.confirmButton.setVisibility(View.GONE);
                activity.findViewById(R.id.bar_charge).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.bar_pay).setVisibility(View.VISIBLE);
            }
        });

        payButton = (TextView) findViewById(R.id.btn_pay);
        payButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Amounts outside 100 to 100000 stop here with a toast, and nothing is sent to the
                // controller.
                if (rechargeAmount < 100) {
                    Toast.makeText(activity, "至少需充值100盒币！", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (rechargeAmount > 100000) {
                    Toast.makeText(activity, "最多可充值100000盒币！", Toast.LENGTH_SHORT).show();
                    return;
                }

                List<PayChannel> channels = payController.getChannels();
                List<PayChannel> mainChannels = payController.getMainChannels();

                // a channel with id -1 opens the choice of scan methods
                if (channels.get(selectedChannelIndex).getId() == -1 && mainChannels.size() > 0 ) {
                    payController.showChannelPopup(mainChannels);
                    return;
                }

                payWithChannel(channels.get(selectedChannelIndex));
            }
        });

        // Channels
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_channels);
        progressBar.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.my_wallet_brown), PorterDuff.Mode.SRC_IN);

        channelList = (ListView) findViewById(R.id.list_channels);
        channelList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedChannelIndex = position;
                ((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();

                // Any negative id switches the label to the scan-method prompt, while the pay
                // button opens the popup only for -1.
                if (payController.getChannels().get(selectedChannelIndex).getId() < 0) {
                    payButton.setText("选择扫码方式");
                } else {
                    payButton.setText("立即支付");
                }
            }
        });
        channelList.setAdapter(payController.getChannelAdapter());
    }

    private void updateRmbNeeded() {
        rmbNeededText.setText(payController.buildAmountText(rechargeAmount));
    }

    // PayStateView
    @Override
    public void showMessage(String msg) { }

    @Override
    public void onStatusChanged(String msg, int type) {
        // Status messages from the controller are shown as toasts, while showMessage ignores its
        // text.
        ToastUtil.showToast(VipBuyResourceActivity.this, msg);
    }

    @Override
    public void onOrderResult(String orderId, int errCode, String msg) {
        if (isChargeAndBuy()){
            // The event name embeds baseTypeId and the error code, with separate names for the
            // charge-and-buy and plain charge paths.
            StatisticsUtil.onEvent(getApplicationContext(), "mywallet_charge_and_buy_error/@baseTypeId:" + baseTypeId + "@err:" +errCode, "");
        }else {
            StatisticsUtil.onEvent(getApplicationContext(), "mywallet_charge_error/@baseTypeId:" + baseTypeId + "@err:" +errCode, "");
        }
    }

    /**
     * isChargeAndBuy() reads the inherited object id and type, not these parameters. The
     * parameters are only passed on to notifyChargeAndPay. The balance is refreshed on both paths.
     */
    @Override
    public void onOrderChecked(String orderId, long balance, int status, PayApi.CheckOrderResult result) {
        PayApi.getBalanceWithDefaultListener(getPayParams());

        if (isChargeAndBuy()) {
            // 充币并兑换成功
            ToastUtil.showToast(this, "解锁成功！");
            PayApi.notifyChargeAndPay(MyApplication.getInstance().getLoginUserId(), orderId, balance, status, buyHash);

            finish();
            StatisticsUtil.onEvent(getApplicationContext(), "vip_resource_success/@baseTypeId:" + baseTypeId, "");
        } else {
            startChargeDone(orderId, result.item.currency, result.item.chDealTime, result.item.channelName);
            // currentChannel and currentProduct come from onChannelPay for this order.
            StatisticsUtil.onEvent(getApplicationContext(), "mywallet_charge_done/@channel:" + currentChannel.getId() + " @product:" + currentProduct.name, "");
        }
    }

    @Override
    public void onChannelPay(String orderId, PayChannel channel, PayApi.Product product) {
        // Kept so onOrderChecked can name the channel and product in its event.
        currentChannel = channel;
        currentProduct = product;

        if (isChargeAndBuy()) {
            StatisticsUtil.onEvent(getApplicationContext(), "mywallet_charge_and_buy_start/@baseTypeId:" + baseTypeId, "");
        }else {
            StatisticsUtil.onEvent(getApplicationContext(), "mywallet_charge_start/@channel:" + channel.getId() + "@product:" + product.name, "");
        }
    }

    @Override
    public void showProducts(List<? extends PayApi.Product> products) {
        // 会员解锁 不使用products
    }

    @Override
    public void showChannels(List<PayChannel> channels, List<PayChannel> mainChannels) {
        // A call made before initViews assigns channelList is dropped; a null channel list only
        // hides the spinner and leaves the pay button as it was.
        if (channelList == null) return;
        if (channels == null) {
            findViewById(R.id.progress_channels).setVisibility(View.GONE);
            return;
        }

        payButton.setEnabled(true);
        findViewById(R.id.progress_channels).setVisibility(View.GONE);

        List<PayChannel> payChannels = payController.getChannels();
        // A null controller list counts as zero rows, and dividerCount stays 0 for zero or one
        // channel.
        int count = payChannels != null ? payChannels.size() : 0;
        final int itemHeight = DensityUtil.dip2px(this, 44);
        final int dividerHeight = DensityUtil.dip2px(this, 1);
        final int dividerCount = Math.max(count - 1, 0);
        ViewGroup.LayoutParams lp = channelList.getLayoutParams();
        // Sized to fit every row: 3 channels give 3 * 44 + 2 * 1 = 134 dp, in pixels.
        lp.height = itemHeight * count + dividerCount * dividerHeight;
        channelList.setLayoutParams(lp);
        if (channelList.getAdapter() != null) {
            ((BaseAdapter) channelList.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public PayApi.Product getSelectedProduct() {
        // 会员解锁业务 HEBI使用 rechargeAmount
        resourceProduct.hebi = rechargeAmount;
        return resourceProduct;
    }

    @Override
    public int getPayType() {
        return 4;
    }

    @Override
    public long getBalance() {
        // The controller reads objectIdToBuy through this getter; getStatus and getStartTime
        // likewise hand over objectTypeToBuy and ticketId.
        return objectIdToBuy;
    }

    @Override
    public int getStatus() {
        return objectTypeToBuy;
    }

    @Override
    public int getChannelIndex() {
        // The selected channel is passed to pay2 separately, so pay2 gets 0 here whatever row is
        // tapped.
        return 0;
    }

    @Override
    public void reset() {

    }

    @Override
    public PayChannel getCurrentChannel() {
        return payController.getChannels().get(selectedChannelIndex);
    }

    @Override
    public long getStartTime() {
        return ticketId;
    }

    @Override
    public void onBackPressed() {
        // The controller gets first claim on the back key; the activity closes only when the
        // controller reports it handled nothing.
        if (payController != null && payController.handleBackPressed()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before initViews, which takes the channel adapter from it, and before the
        // load calls below.
        payController = new PayController(this, this);
        payController.registerListeners();

        resourceProduct = new PayApi.Product();
        resourceProduct.name = "会员解锁";
        resourceProduct.hebi = 0;

        setContentView(R.layout.vip_buy_resource_activity);
        initViews();

        // Channels load only after initViews, so showChannels finds channelList and payButton set.
        payController.loadPayChannels();
        PayApi.getBalanceWithDefaultListener(getPayParams());
    }

    @Override
    protected void onDestroy() {
        if (payController != null) {
            payController.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onPayApiSuccess(PayApi.PayApiWhich which, PayApi.PayApiResult result) {

        if (which == PayApi.PayApiWhich.ePayApiGetBalance) {
            PayApi.GetBalanceResult r = (PayApi.GetBalanceResult) result;
            balanceText.setText(String.format("%d盒币", r.balance));
            if (biToPay > 0) {
                // Example with biToPay 350: a balance of 300 leaves 50, raised to 100 with the
                // minimum note; a balance of 100 leaves 250 and no note. A balance at or above the
                // price also yields 100.
                int needed = Math.max(biToPay - r.balance, 100);
                String unit = (biToPay - r.balance >= 100) ? "" : "（最低100盒币）";
                ((TextView) findViewById(R.id.text_bi_needed)).setText(String.format("%d %s", needed, unit));
                // The charge amount and the price text from updateRmbNeeded follow the amount
                // shown.
                rechargeAmount = needed;
                updateRmbNeeded();
            }
        }
    }
}
