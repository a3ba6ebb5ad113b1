/*
 * Runs the wallet top-up screen, and also a "top up and unlock" flow when the base class carries a
 * buy target (buy mode), letting the user pick a payment channel plus either a product or a typed
 * amount. onCreate builds a PayController, lays out the views, starts the channel load and
 * requests the balance; the controller then calls back into showChannels, which in charge mode
 * loads products, and showProducts preselects one. The fields chargeAmount, selectedProductIndex
 * and minChargeAmount are shared by the balance callback, the product grid, the amount text
 * watcher and the pay button, and together they decide what gets paid. After paying, the order
 * callbacks log statistics and then either notify the purchase and finish, or open
 * MyWalletChargeDoneActivity.
 */
package com.duowan.groundhog.mctools.activity.wallet;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.PayController;
import com.duowan.groundhog.mctools.activity.pay.PayStateView;
import com.selbezo.model.entity.StringUtils;
import com.selbezo.netapi.PayApi;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.ToastUtil;
import com.belnevik.sdk.kpay.entity.PayChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements PayStateView so the PayController can read the current channel, product and pay type
 * from this screen and report order progress back to it.
 */
public class MyWalletChargeActivity extends MyWalletBuyActivityBase implements PayStateView {

    private AbsListView channelsView;
    private GridView productsGrid;
    private TextView payButton;

    private TextView accountText;
    private TextView idBalanceText;
    private TextView rmbNeededText;
    private EditText balanceEdit;

    private PayController payHelper;

    /**
     * Position in payHelper.getChannels(). It starts at 0, so the first channel counts as selected
     * as soon as channels arrive.
     */
    private int selectedChannelIndex = 0;
    private PayChannel selectedChannel;

    /**
     * Grid position of the chosen product. Negative means no grid product is chosen and
     * chargeAmount holds a typed or computed amount. The text watcher stores -1 minus the text
     * length here.
     */
    private int selectedProductIndex = -1;
    /**
     * Amount in hebi that will be charged. It comes from the chosen product's hebi, the typed
     * value, or the computed minimum.
     */
    private int chargeAmount;

    private PayApi.Product selectedProduct;

    /**
     * Set by the balance callback in buy mode. While it is 0, only the fixed 100 and 100000 limits
     * apply in the pay button check.
     */
    private int minChargeAmount;

    /**
     * Suffix passed with every StatisticsUtil.onEvent call on this screen.
     */
    private String umengParams = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The controller must exist before initViews, because initViews takes the channel adapter
        // from it and its click handlers read its lists.
        payHelper = new PayController(this, this);
        payHelper.registerListeners();

        setContentView(R.layout.my_wallet_activity_charge);
        initViews();

        // Starts only after initViews, since showChannels returns early while channelsView is
        // still null.
        payHelper.loadPayChannels();

        // onPayApiSuccess handles the ePayApiGetBalance result, filling in the balance texts and,
        // in buy mode, the minimum charge.
        PayApi.getBalanceWithDefaultListener(getPayParams());

        umengParams = getIntent().getStringExtra("extra_umeng_params");
        // A missing or empty extra falls back to a default source tag.
        if (StringUtils.isEmpty(umengParams)) {
            umengParams = "/@from:default";
        }

    }

    @Override
    protected void onDestroy() {
        if (payHelper != null) {
            // Releases the controller created in onCreate, pairing with registerListeners.
            payHelper.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void showMessage(final String msg) {

    }

    @Override
    public int getChannelIndex() {
        // Always 0. startPay passes this constant to pay2, and selectedChannelIndex is not used
        // for it.
        return 0;
    }

    @Override
    public void onStatusChanged(String msg, int duration) {
        ToastUtil.show(this, msg);
    }

    @Override
    public void showChannels(List<PayChannel> channels, List<PayChannel> mainChannels) {
        if (channelsView == null) {
            return;
        }
        // A null list only hides the spinner, so the pay button is not enabled on this path.
        if (channels == null) {
            findViewById(R.id.progress_channels).setVisibility(View.GONE);
            return;
        }

        payButton.setEnabled(true);

        findViewById(R.id.progress_channels).setVisibility(View.GONE);
        // Sizing uses the controller's full list, not the channels parameter.
        List<PayChannel> list = payHelper.getChannels();
        int channelCount = 0;
        if (list != null) {
            channelCount = list.size();
        }
        if (isChargeMode()) {
            // In charge mode the channel count is halved, rounding up, to get a row count. For
            // example, 5 channels give 3 rows.
            channelCount = (channelCount + 1) / 2;
        }
        // Height is rows times 44dp plus 1dp per gap between rows. For example, 3 rows give 132dp
        // + 2dp = 134dp, converted to pixels.
        int height = channelCount * DensityUtil.dip2px(this, 44) + Math.max(channelCount - 1, 0) * DensityUtil.dip2px(this, 1);
        ViewGroup.LayoutParams lp = channelsView.getLayoutParams();
        lp.height = height;
        channelsView.setLayoutParams(lp);
        if(channelsView.getAdapter()!=null){
            ((BaseAdapter)channelsView.getAdapter()).notifyDataSetChanged();
        }

        if (isChargeMode()) {
            // Products are requested only once channels have arrived, and only in charge mode.
            payHelper.loadProducts();
        }
        updatePayButton();
    }

    @Override
    public PayChannel getCurrentChannel() {
        List<PayChannel> list = payHelper.getChannels();
        // Bounds-checked so an empty list or a stale index yields null instead of throwing.
        if (list != null && !list.isEmpty() && selectedChannelIndex >= 0 && selectedChannelIndex < list.size()) {
            return list.get(selectedChannelIndex);
        }
        return null;
    }

    @Override
    public void showProducts(List<? extends PayApi.Product> products) {
        if (productsGrid == null || products == null) {
            return;
        }
        int productCount = products.size();
        // Each product takes 55dp plus 8dp between items. For example, 4 products give 220dp +
        // 24dp = 244dp.
        int height = productCount * DensityUtil.dip2px(this, 55) + Math.max(productCount - 1, 0) * DensityUtil.dip2px(this, 8);
        ViewGroup.LayoutParams lp = productsGrid.getLayoutParams();
        lp.height = height;
        productsGrid.setLayoutParams(lp);
        ((BaseAdapter) productsGrid.getAdapter()).notifyDataSetChanged();

        if (products.size() > 0) {
            // Preselects a product once the grid has the new data.
            selectProductByPrice();
        }
    }

    private void selectProductByPrice() {
        if (productsGrid == null) {
            return;
        }
        List<? extends PayApi.Product> list = payHelper.getProducts();
        if (list == null || list.size() == 0) {
            return;
        }

        // Targets the computed minimum if there is one, otherwise the full biToPay. It picks the
        // first product, in list order, whose hebi reaches that target. For example, with products
        // of 100, 300 and 600 and a target of 250, index 1 is chosen. A target of 700, or a target
        // of 0, leaves index 0.
        int price = minChargeAmount > 0 ? minChargeAmount : biToPay;
        int indexToSelect = 0;
        if (price > 0) {
            for (int i = 0; i < list.size(); ++i) {
                PayApi.Product p = list.get(i);
                if (p.hebi >= price) {
                    indexToSelect = i;
                    break;
                }
            }
        }

        selectProduct(indexToSelect);
    }

    @Override
    public PayApi.Product getSelectedProduct() {
        // Returns the grid product if one is selected. Otherwise it builds a one-off product named
        // for a hebi top-up that carries the typed or computed chargeAmount.
        if (selectedProductIndex >= 0) {
            return (PayApi.Product) payHelper.getProducts().get(selectedProductIndex);
        }

        PayApi.Product product = new PayApi.Product();
        product.name = "盒币充值";
        product.hebi = chargeAmount;
        return product;
    }

    @Override
    public void reset() {
    }

    @Override
    public int getPayType() {
        // 1 for buy mode, 0 for a plain top-up.
        return isBuyMode() ? 1 : 0;
    }

    @Override
    public long getBalance() {
        return objectIdToBuy;
    }

    @Override
    public int getStatus() {
        return objectTypeToBuy;
    }

    @Override
    public long getStartTime() {
        return ticketId;
    }

    @Override
    public void onChannelPay(String orderId, PayChannel channel, PayApi.Product product) throws Throwable {
        // Stored so onOrderChecked can log the channel id and product name in charge mode.
        selectedChannel = channel;
        selectedProduct = product;
        if (isBuyMode()) {
            StatisticsUtil.onEvent(getApplicationContext(), "mywallet_charge_and_buy_start/@baseTypeId:" + baseTypeId, umengParams);
        } else {
            StatisticsUtil.onEvent(getApplicationContext(), "mywallet_charge_start/@channel:" + channel.getId() + "@product:" + product.name, umengParams);
        }
    }

    @Override
    public void onOrderResult(String orderId, int status, String resultStr) throws Throwable {
        // Logs the order status as an error event, under a different event name for each mode.
        if (isBuyMode()) {
            StatisticsUtil.onEvent(getApplicationContext(), "mywallet_charge_and_buy_error/@baseTypeId:" + baseTypeId + "@err:" + status, umengParams);
        } else {
            StatisticsUtil.onEvent(getApplicationContext(), "mywallet_charge_error/@baseTypeId:" + baseTypeId + "@err:" + status, umengParams);
        }
    }

    @Override
    public void onOrderChecked(String orderId, long otherClientId, int result, PayApi.CheckOrderResult checkOrderRet) throws Throwable {
        // Refreshes the balance after every checked order, before either branch runs.
        PayApi.getBalanceWithDefaultListener(getPayParams());
        if (isBuyMode()) {
            ToastUtil.show(this, "解锁成功！");
            // In buy mode this reports the order to PayApi along with buyHash and the other client
            // id, then closes the screen.
            PayApi.notifyChargeAndPay(MyApplication.getInstance().getLoginUserId(), orderId, otherClientId, result, buyHash);
            finish();
            StatisticsUtil.onEvent(getApplicationContext(), "mywallet_charge_and_buy_done/@baseTypeId:" + baseTypeId, umengParams);
        } else {
            // In charge mode the confirmation screen gets its amount, time and channel name from
            // checkOrderRet.item.
            openChargeDone(orderId, checkOrderRet.item.currency, checkOrderRet.item.chDealTime, checkOrderRet.item.channelName);
            StatisticsUtil.onEvent(getApplicationContext(), "mywallet_charge_done/@channel:" + selectedChannel.getId() + " @product:" + selectedProduct.name, umengParams);
        }
    }

    @Override
    public void onPayApiSuccess(PayApi.PayApiWhich which, PayApi.PayApiResult result) {
        Log.d("MyWallet", "MyWalletChargeActivity onPayApiSuccess which:" + which);
        if (which == PayApi.PayApiWhich.ePayApiGetBalance) {
            PayApi.GetBalanceResult rst = (PayApi.GetBalanceResult) result;
            // Refills the header with the user id and the fresh balance, then hides its spinner.
            idBalanceText.setText(String.format("ID：%d  余额：%d盒币", MyApplication.getInstance().getLoginUserId(), rst.balance));
            findViewById(R.id.progress_balance).setVisibility(View.GONE);
            // 高亮余额数字
            String tmp = String.format("我的余额：%d 盒币", rst.balance);
            SpannableStringBuilder style = new SpannableStringBuilder(tmp);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#ffac2b"));
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.5f);
            // The spans run from index 5 up to the last two characters. This covers the number
            // after the five-character prefix and the space before the unit. For example, a
            // balance of 350 gives an 11-character string, and the span covers [5,9), which is
            // "350 ".
            style.setSpan(colorSpan, 5, tmp.length() - 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            style.setSpan(boldSpan, 5, tmp.length() - 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            style.setSpan(sizeSpan, 5, tmp.length() - 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            ((TextView) findViewById(R.id.text_my_balance)).setText(style);
            if (biToPay > 0) {
                // The minimum is the shortfall, but never below 100, or 1 for privileged users.
                // For example, biToPay 250 with balance 80 gives max(170,100) = 170, and balance
                // 200 gives max(50,100) = 100. The hint is appended only when the shortfall is
                // under 100.
                int minChargeAmount = Math.max(biToPay - rst.balance, MyApplication.getInstance().isPrivilegedUser() ? 1 : 100);
                ((TextView) findViewById(R.id.text_bi_needed)).setText(String.format("%d盒币 %s", minChargeAmount, (biToPay - rst.balance >= 100) ? "" : "（最低充值100盒币）"));
                // Overwrites the amount only when no grid product is chosen. selectProductByPrice
                // below may then pick a product and replace it with that product's hebi.
                if (selectedProductIndex < 0) {
                    chargeAmount = minChargeAmount;
                }
                // The local shadows the field, so it is copied here for the pay check and for
                // selectProductByPrice.
                this.minChargeAmount = minChargeAmount;
                updateRmbNeeded();
                selectProductByPrice();

                // The max above makes this at least 1, so this branch runs whenever biToPay is
                // positive.
                if (minChargeAmount > 0) {
                    ((TextView) findViewById(R.id.text_bi_needed)).setTag(minChargeAmount);
                    ((TextView) findViewById(R.id.text_balance_tip)).setText(String.format("（余额为%d盒币，请至少充值%d盒币）", rst.balance, minChargeAmount));
                }
            }
        }
    }

    private boolean isBuyMode() {
        // Buy mode needs both the object id and the object type to be non-negative.
        return objectIdToBuy >= 0 && objectTypeToBuy >= 0;
    }

    private void initViews() {
        setTitleText(biToPay > 0 ? "充值解锁" : "充值");

        accountText = (TextView) findViewById(R.id.text_account);
        idBalanceText = (TextView) findViewById(R.id.text_id_with_balance);
        rmbNeededText = (TextView) findViewById(R.id.text_rmb_needed);

        String imageUrl = MyApplication.getInstance().getAvatarUrl();
        // The circle background is applied only once the avatar has loaded. Load errors are
        // ignored.
        if (imageUrl != null) {
            final ImageView imageView = (ImageView) findViewById(R.id.image_portrait);
            com.selbezo.app.util.ImageLoader.displayWithCallback(this,imageUrl, imageView, new com.selbezo.app.util.ImageLoader.ImageLoadCallback() {
                @Override
                public void onError() {
                }
                @Override
                public void onSuccess() {
                    imageView.setBackgroundResource(R.drawable.circle);
                }
            });
        }

        // Outside charge mode, the account and hebi bars are shown, the product grid is hidden,
        // and both totals start at biToPay until the balance arrives. A plain top-up with nothing
        // to pay shows the "my balance" line instead.
        if (!isChargeMode()) {
            findViewById(R.id.bar_account).setVisibility(View.VISIBLE);
            findViewById(R.id.bar_products).setVisibility(View.GONE);
            findViewById(R.id.bar_bi).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.text_bi_total)).setText(String.format("%d盒币", biToPay));
            ((TextView) findViewById(R.id.text_bi_needed)).setText(String.format("%d盒币", biToPay));
        } else if (biToPay == 0) {
            // 我的余额：
            findViewById(R.id.text_my_balance).setVisibility(View.VISIBLE);
        }

        payButton = (TextView) findViewById(R.id.btn_pay);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<PayChannel> channels = payHelper.getChannels();
                // With no channels loaded, tapping opens a web top-up page in WebNormalActivity.
                // If launching it throws, a toast says payment is unavailable.
                if (channels == null || channels.isEmpty()) {
                   //no channel, redirect to h5
                    try{
                        Intent intent = new Intent();
                        intent.setClassName(getPackageName(),
                                "com.duowan.groundhog.mctools.activity.web.WebNormalActivity");
                        intent.putExtra("contribute_url", "https://charge.example/h5/#/pages/user/userrecharge");
                        intent.putExtra("title", "充值");
                        startActivity(intent);
                    }catch (Throwable e){
                        Toast.makeText(MyWalletChargeActivity.this, "支付渠道暂不可用，请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                // Checks run in order: at least 100 unless the user is privileged, at most 100000,
                // then at least the computed minimum. For example, 50 from a normal user stops at
                // the first toast.
                if (chargeAmount < 100 && !MyApplication.getInstance().isPrivilegedUser()) {
                    Toast.makeText(MyWalletChargeActivity.this, "至少需充值100盒币！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (chargeAmount > 100000) {
                    Toast.makeText(MyWalletChargeActivity.this, "最多可充值100000盒币！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (minChargeAmount > 0 && chargeAmount < minChargeAmount) {
                    Toast.makeText(MyWalletChargeActivity.this, String.format("至少需充值%d盒币！", minChargeAmount), Toast.LENGTH_SHORT).show();
                    return;
                }
                List<PayChannel> mainChannels = payHelper.getMainChannels();
                if (mainChannels == null) {
                    mainChannels = new ArrayList<>();
                }
                // Falls back to the first channel if the stored index is out of range.
                int index = selectedChannelIndex >= 0 && selectedChannelIndex < channels.size() ? selectedChannelIndex : 0;
                // A channel with id -1 opens a popup listing the main channels, matching the label
                // updatePayButton sets for negative ids. Any other channel pays directly.
                if (channels.get(index).getId() == -1 && mainChannels.size() > 0) {
                    payHelper.showChannelPopup(mainChannels);
                } else {
                    startPay(channels.get(index));
                }
            }
        });

        accountText.setText(MyApplication.getInstance().getAccountName());
        idBalanceText.setText(String.format("ID：%d  余额：", MyApplication.getInstance().getLoginUserId()));

        final int defProgressColor = getResources().getColor(R.color.my_wallet_brown);
        ((ProgressBar) findViewById(R.id.progress_balance)).getIndeterminateDrawable().setColorFilter(defProgressColor, PorterDuff.Mode.SRC_IN);
        ((ProgressBar) findViewById(R.id.progress_channels)).getIndeterminateDrawable().setColorFilter(defProgressColor, PorterDuff.Mode.SRC_IN);

        balanceEdit = (EditText) findViewById(R.id.edit_balance);
        balanceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setText fires this watcher again, so leading zeros are removed one per pass. For
                // example, "007" becomes "07" and then "7", and a lone "0" becomes empty.
                String val = s.toString();
                if (val.startsWith("0")) {
                    balanceEdit.setText(val.substring(1));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty, non-numeric or out-of-int-range text leaves the value at 0, because
                // Integer.valueOf throws NumberFormatException for all of these.
                int val = 0;
                try {
                    val = Integer.valueOf(balanceEdit.getText().toString());
                } catch (NumberFormatException e) {
                }
                chargeAmount = val;
                // The negative index changes with the text length, so selectProduct does not
                // return early on length changes. For example, "150" gives -4, which unchecks any
                // grid product and refreshes the RMB text.
                selectProduct(-1 - balanceEdit.getText().length());
            }
        });

        productsGrid = (GridView) findViewById(R.id.grid_products);
        // The grid tracks a single checked item, which selectProduct sets and clears explicitly.
        productsGrid.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        productsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectProduct(position);
            }
        });
        productsGrid.setAdapter(new BaseAdapter() {
            @Override
            public Object getItem(int i) {
                // getItem is not used. getView reads products straight from the controller.
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public int getCount() {
                List<? extends PayApi.Product> products = payHelper.getProducts();
                return products == null ? 0 : products.size();
            }

            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.my_wallet_list_item_product, null);
                    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(MyWalletChargeActivity.this, 55));
                    view.setLayoutParams(lp);

                    ProductViewHolder holder = new ProductViewHolder();
                    holder.title = (TextView) view.findViewById(R.id.text_title);
                    holder.price = (TextView) view.findViewById(R.id.text_price);
                    holder.linkTag = (TextView) view.findViewById(R.id.text_link_tag);
                    holder.link = (TextView) view.findViewById(R.id.text_link);
                    view.setTag(holder);
                }

                // Rows show the format() result, which supplies the formattedDescn and
                // formattedTag fields used below.
                PayApi.Product product = ((PayApi.Product) payHelper.getProducts().get(position)).format();
                ProductViewHolder holder = (ProductViewHolder) view.getTag();
                holder.title.setText(product.name);
                holder.title.setSelected(selectedProductIndex == position);
                holder.price.setText(PayApi.formatPrice(product.hebi));
                holder.price.setSelected(selectedProductIndex == position);
                holder.link.setText(product.formattedDescn);
                holder.link.setSelected(selectedProductIndex == position);
                ((ViewGroup) holder.link.getParent()).setVisibility(holder.link.length() > 0 ? View.VISIBLE : View.GONE);
                holder.linkTag.setText(product.formattedTag);
                holder.linkTag.setSelected(selectedProductIndex == position);
                holder.linkTag.setVisibility(holder.linkTag.length() > 0 ? View.VISIBLE : View.GONE);

                return view;
            }

            class ProductViewHolder {
                TextView title;
                TextView price;
                TextView linkTag;
                TextView link;
            }
        });

        //---------- 设置充值渠道列表 ----------
        if (isChargeMode()) {
            // Charge mode uses grid_channels and other modes use list_channels. Both share the
            // controller's adapter, and showChannels later sizes whichever one is used.
            channelsView = (AbsListView) findViewById(R.id.grid_channels);
            channelsView.setVisibility(View.VISIBLE);
        } else {
            channelsView = (AbsListView) findViewById(R.id.list_channels);
            channelsView.setVisibility(View.VISIBLE);
        }
        channelsView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        channelsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the tapped position, redraws the highlights and relabels the pay button.
                selectedChannelIndex = position;
                ((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
                updatePayButton();
            }
        });
        channelsView.setAdapter(payHelper.getChannelAdapter());
    }

    public void updatePayButton() {
        List<PayChannel> channels = payHelper.getChannels();
        // With no valid channel selected, the button keeps the generic top-up label.
        if (channels == null || channels.isEmpty() || selectedChannelIndex < 0 || selectedChannelIndex >= channels.size()) {
            payButton.setText("立即充值");
            return;
        }

        PayChannel channel = channels.get(selectedChannelIndex);
        // Negative ids get the label for choosing a scan method, matching the popup branch in the
        // click handler.
        if (channel.getId() < 0) {
            payButton.setText("选择扫码方式");
        } else {
            payButton.setText("立即支付");
        }
    }

    public void startPay(PayChannel channel) {
        // Pays with whatever getSelectedProduct returns, so a typed amount becomes a synthetic
        // product.
        payHelper.pay2(channel, getSelectedProduct(), getChannelIndex());
    }

    public void selectProduct(int position) {
        // Skips redundant work when the same position is selected again.
        if (selectedProductIndex == position) {
            return;
        }
        if (selectedProductIndex >= 0) {
            productsGrid.setItemChecked(selectedProductIndex, false);
        }
        if (position >= 0) {
            productsGrid.setItemChecked(position, true);
            // Clearing the field fires the text watcher, which zeroes chargeAmount and re-enters
            // with -1 while the old index is still stored. The product's hebi must therefore be
            // assigned after this line.
            balanceEdit.setText("");
            chargeAmount = ((PayApi.Product) payHelper.getProducts().get(position)).hebi;
        }
        // Negative positions leave nothing checked, and chargeAmount keeps whatever the caller
        // set.
        selectedProductIndex = position;
        ((BaseAdapter) productsGrid.getAdapter()).notifyDataSetChanged();
        updateRmbNeeded();
    }

    private void updateRmbNeeded() {
        // The controller turns the hebi amount into the displayed RMB text.
        rmbNeededText.setText(payHelper.buildAmountText(chargeAmount));
    }

    private void openChargeDone(String orderId, int biAmount, long dealTime, String channelName) {
        Intent it = new Intent(this, MyWalletChargeDoneActivity.class);
        it.putExtra("EXTRA_STRING_ORDER_ID", orderId);
        // Extras are added only when they hold a real value. The done screen then falls back to 0
        // or null.
        if (biAmount > 0) {
            it.putExtra("EXTRA_INT_BI_CHARGED", biAmount);
        }
        if (dealTime > 0) {
            it.putExtra("EXTRA_LONG_DEAL_TIME", dealTime);
        }
        if (channelName != null) {
            it.putExtra("EXTRA_STRING_CHANNEL_NAME", channelName);
        }
        startActivity(it);
    }

    @Override
    public void onBackPressed() {
        // The controller gets the first chance to consume the back press, and the screen closes
        // only if it declines.
        if (payHelper != null && payHelper.handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
