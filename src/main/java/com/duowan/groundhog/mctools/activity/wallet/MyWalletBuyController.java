/*
 * Drives the unlock flow for paid resources. bindBuyButton lays an unlock button and an amount
 * badge over a resource's views. onBuyClick checks login and then opens showBuyDialog, where the
 * user picks the normal or VIP price and an optional card. The buy button hands off to
 * buyResource, the VIP pay screen or the charge screen. While a dialog is open it shares
 * cardDetails, cardList and selectedCardIndex with its refreshRunnable, which redraws prices and
 * the button after each balance result, card result, price toggle or card tap. PayApi results come
 * back through per-call listeners and, between register and release, through the observer methods;
 * release sets destroyed so that late results only show toasts.
 */
package com.duowan.groundhog.mctools.activity.wallet;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.PayController;
import com.duowan.groundhog.mctools.activity.vip.VipPayActivity;
import com.duowan.groundhog.mctools.activity.vip.VipPayNeedActivity;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.model.entity.ExpResourceDetailEntity;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.entity.vip.ApiVipCardListItem;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.netapi.PayApi;
import com.selbezo.netapi.VipApi;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.StatisticsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * As a PayApiObserver it receives every PayApi result broadcast while registered, so
 * onPayApiSuccess filters by which call finished and, for charges, by object id and hash code.
 */
public class MyWalletBuyController implements PayApi.PayApiObserver {

    /**
     * Fired from onPayApiSuccess for paid-check and resource-paid results, and only while a
     * listener is set.
     */
    public static interface PayDoneListener {
        public void onPayDone();
    }

    /**
     * Fired when the success dialog is dismissed, after the overlay on the view has been removed.
     */
    public static interface BuyDoneListener {
        public void onBuyDone(ResourceDetailEntity resource, View view);
    }

    /**
     * Package-private because NormalBuyRunnable reads it for the application context.
     */
    Activity activity;

    private ProgressDialog progressDialog;
    private PayDoneListener payDoneListener;

    /**
     * Set only by release; async callbacks check it so that they do not open dialogs or activities
     * on a finished screen.
     */
    private boolean destroyed;

    /**
     * Set by tryBuy once the pending check returns 2 or 3, which stops further polling; nothing
     * here clears it.
     */
    private boolean purchased;

    /**
     * The last card result from VipApi, or null until it arrives. It stays null when normalPrice
     * is 0 because cards are then never requested, and it is reset by each showBuyDialog.
     */
    private VipApi.GetCardDetailsResult cardDetails;
    /**
     * Filtered and ordered cards shown in the grid, rebuilt by refreshRunnable; positions here are
     * the grid positions that selectedCardIndex refers to.
     */
    private List<ApiVipCardListItem> cardList = new ArrayList<ApiVipCardListItem>();
    /**
     * -1 means no card is chosen; getSelectedCard also treats any index outside cardList as no
     * card.
     */
    private int selectedCardIndex = -1;

    private BuyDoneListener buyDoneListener;

    /**
     * resourceEntity and buyView are remembered by startCharge so that onPayApiSuccess can show
     * the done dialog when the charge finishes on the other screen.
     */
    private ResourceDetailEntity resourceEntity;

    private View buyView;

    public MyWalletBuyController(Activity activity) {
        this.activity = activity;
    }

    /**
     * The width is the screen width minus 40dp; for example, 1080px at density 3 gives 1080 − 120
     * = 960px. The transparent window background lets the layout's own background show instead of
     * the default frame.
     */
    private void showBuyError(int errorNo, String errorMsg) {
        View buyError = activity.getLayoutInflater().inflate(R.layout.my_wallet_dialog_buy_error, null);
        TextView dialog_msg = (TextView) buyError.findViewById(R.id.dialog_msg);
        dialog_msg.setText(String.format("充值/解锁失败：%d-%s\r\n请联系客客服QQ：123456789", errorNo, errorMsg));
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(buyError);
        dialog.getWindow().setLayout(DensityUtil.getScreenWidth(activity) - DensityUtil.dip2px(activity, 40),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        dialog.show();

        buyError.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Undoes the overlay that bindBuyButton adds: the container found in the tag is removed from
     * the view's parent, the original view is shown again, and the tag is cleared so that the next
     * bind inflates a fresh container. A null view does nothing.
     */
    private void resetBuyButton(ResourceDetailEntity resource, View view) {
        if (view != null) {
            View container = (View) view.getTag(R.id.tag_buy_button);
            view.setVisibility(View.VISIBLE);
            view.setTag(R.id.tag_buy_button, null);
            if (container != null) {
                ((ViewGroup) view.getParent()).removeView(container);
            }
        }
    }

    /**
     * Opens the charge screen with the amount still due. this.hashCode() travels as the buy hash
     * so that the later ChargeAndPay result can be matched to this controller in onPayApiSuccess.
     */
    private void startCharge(ResourceDetailEntity resource, View view, int bi_to_pay, int payType, long ticketId) {
        resourceEntity = resource;
        buyView = view;
        Intent intent = new Intent(activity, MyWalletChargeActivity.class);
        intent.putExtra("EXTRA_INT_OBJECT_BASETYPEID", resource.getBaseTypeId());
        intent.putExtra("EXTRA_INT_BI_TO_PAY", bi_to_pay);
        intent.putExtra("EXTRA_INT_OBJECT_ID_TO_BUY", resource.getId());
        intent.putExtra("EXTRA_INT_OBJECT_TYPE_TO_BUY", 100);
        intent.putExtra("EXTRA_INT_BUY_HASH", this.hashCode());
        intent.putExtra("EXTRA_LONG_TICKET_ID", ticketId);
        activity.startActivity(intent);
    }

    /**
     * Shown after a successful unlock, either directly from buyResource or after a matching charge
     * result.
     */
    private void showBuyDone(final ResourceDetailEntity resource, final View view) {
        View buyDone = activity.getLayoutInflater().inflate(R.layout.my_wallet_dialog_buy_done, null);
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(buyDone);
        dialog.getWindow().setLayout(DensityUtil.getScreenWidth(activity) - DensityUtil.dip2px(activity, 40),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        dialog.show();

        buyDone.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Hooked to dismiss rather than to the confirm click, so closing the dialog by any means
        // resets the button and notifies. This happens only while buyDoneListener is set, and
        // release clears it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (buyDoneListener != null) {
                    resetBuyButton(resource, view);
                    buyDoneListener.onBuyDone(resource, view);
                }
            }
        });
    }

    /**
     * Sends the purchase. The callers pick payType: 0 for normal with no card, 1 for VIP with no
     * card, 2 for any resource card, 3 for normal with another card, and 4 for VIP with another
     * card. bi_to_pay is the amount that the dialog displayed.
     */
    final void buyResource(final ResourceDetailEntity resource, final View view, final int payType,
            final int bi_to_pay, final long ticketId) {
        final long resourceId = resource.getId();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("正在解锁...");
        progressDialog.show();
        // Clears the cached paid flag for the resource before the request, using the same 100
        // object type as the other PayApi calls. For an expansion package it also clears the flag
        // for each unpaid member.
        PayApi.updatePaidState(MyApplication.getInstance().getLoginUserId(), resourceId, 100, false);
        if (resource.isExpandPackage() && resource instanceof ExpResourceDetailEntity) {
            ExpResourceDetailEntity entity = (ExpResourceDetailEntity) resource;
            if (entity.unpaidResEntitys != null) {
                for (ResourceDetailEntity res : entity.unpaidResEntitys) {
                    PayApi.updatePaidState(MyApplication.getInstance().getLoginUserId(), res.getId(), 100, false);
                }
            }
        }

        PayApi.buyResource(MyApplication.getInstance().getAccount(), resourceId, 100, payType, ticketId,
                new PayApi.PayApiListener() {

            @Override
            public void onSuccess(PayApi.PayApiResult result, Object... extras) {
                handleBuyResult((PayApi.BuyResourceResult) result, extras);
            }

            @Override
            public void onError(int errorNo, String errorMsg, Object... extras) {
                // Once released, only a toast on the application context is shown, because the
                // activity's dialogs may no longer be usable.
                if (destroyed) {
                    Toast.makeText(MyApplication.getInstance(), errorMsg, Toast.LENGTH_LONG).show();
                } else {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Error codes branch here. 405 opens the VIP-needed screen, 305 opens the
                    // charge screen with the same arguments, and 300 only toasts; any other code
                    // shows the error dialog and logs an event carrying the type, the code and the
                    // message.
                    if (errorNo == 405) {
                        int vipFrom = 1;
                        // bi_to_pay is -1 when vipBuyRunnable could not parse the VIP-only label
                        // and fell back to a vipPrice of -1; in that case vipFrom becomes 10 and a
                        // second event is logged.
                        if(bi_to_pay == -1){
                            vipFrom = 10;
                        }
                        Intent intent = new Intent(activity, VipPayNeedActivity.class);
                        intent.putExtra("EXTRA_INT_VIP_FROM", vipFrom);
                        activity.startActivity(intent);
                        StatisticsUtil.onEvent(activity.getApplicationContext(), "vip_from_resource_click/@type:1", "");
                        if(vipFrom == 10){
                            StatisticsUtil.onEvent(activity.getApplicationContext(), "vip_from_vip_resource_click/@type:1", "");
                        }
                    } else if (errorNo == 305) {
                        startCharge(resource, view, bi_to_pay, payType, ticketId);
                    } else if (errorNo == 300) {
                        Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
                    } else {
                        showBuyError(errorNo, errorMsg);
                        StatisticsUtil.onEvent(activity.getApplicationContext(), "mywallet_resource_buy_error/@baseTypeId:"
                                + resource.getBaseTypeId() + "@code:" + errorNo + "@message:" + errorMsg, "");
                    }
                }
            }

            @Override
            public boolean isCanceled() {
                // Never cancelled, so the result arrives even after the dialog closes; the
                // destroyed checks decide what to show.
                return false;
            }

            // Logs a success event that depends on payType: 0 and 3 share one name, 1 and 4 share
            // another, and 2 logs nothing. It then shows the done dialog, or only a toast if
            // released.
            void handleBuyResult(PayApi.BuyResourceResult result, Object... extras) {
                switch (payType) {
                case 0:
                case 3:
                    StatisticsUtil.onEvent(activity.getApplicationContext(), "mywallet_resource_buy_done/@baseTypeId:"
                            + resource.getBaseTypeId(), "");
                    break;
                case 1:
                case 4:
                    StatisticsUtil.onEvent(activity.getApplicationContext(), "vip_resource_success/@baseTypeId:"
                            + resource.getBaseTypeId(), "");
                    break;
                }
                if (destroyed) {
                    Toast.makeText(MyApplication.getInstance(), "解锁成功", Toast.LENGTH_LONG).show();
                } else {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    showBuyDone(resource, view);
                }
            }
        }, MyApplication.getInstance().getLoginUserId());
    }

    /**
     * Builds and shows the purchase dialog, then starts the balance request and, for paid
     * resources, the card request. Each result is stored and followed by refreshRunnable, so the
     * visible state is always recomputed from the stored values plus the selected bar and card.
     */
    private void showBuyDialog(final ResourceDetailEntity resource, final View view, final long ticketId,
            final BuyDoneListener doneListener) {
        final int normalPrice = resource.payMoney;
        final int vipPrice = resource.vipPayMoney;

        View buyDialogView = activity.getLayoutInflater().inflate(R.layout.my_wallet_dialog_buy_resources, null);

        // Skins get a 60dp margin and a square preview; other types use 40dp and width/1.7142857.
        // For example, 1080px at density 3 gives 1080 − 120 = 960px wide and a 960/1.7142857 =
        // 560px tall preview.
        int marginDp = 40;
        if (McResourceBaseTypeEnums.Skin.getCode() == resource.getBaseTypeId()) {
            marginDp = 60;
        }
        int dialogWidth = DensityUtil.getScreenWidth(activity) - DensityUtil.dip2px(activity, marginDp);

        float ratio = 1.7142857f;
        if (McResourceBaseTypeEnums.Skin.getCode() == resource.getBaseTypeId()) {
            ratio = 1f;
        }
        final View preview = buyDialogView.findViewById(R.id.bar_preview);
        ViewGroup.LayoutParams params = preview.getLayoutParams();
        params.height = (int) (dialogWidth / ratio);
        preview.setLayoutParams(params);

        String title = resource.getTitle();
        String typeName = resource.getMcType() != null ? resource.getMcType().getTypeName() : "";
        // An expansion package shows its member count, taken from unpaidResEntitys when that list
        // exists and from refCount otherwise; "Pack" with 5 unpaid members becomes "Pack (5个资源)".
        if (resource.isExpandPackage()) {
            int count = resource.refCount;
            if (resource instanceof ExpResourceDetailEntity) {
                ExpResourceDetailEntity entity = (ExpResourceDetailEntity) resource;
                if (entity.unpaidResEntitys != null) {
                    count = entity.unpaidResEntitys.size();
                }
            }
            title = String.format("%s (%d个资源)", title, count);
            typeName = "拓展包";
        }
        ((TextView) buyDialogView.findViewById(R.id.text_title)).setText(title);
        ((TextView) buyDialogView.findViewById(R.id.text_type)).setText(typeName);

        ImageLoader.loadImage(activity, resource.getCoverImage(), (ImageView) buyDialogView.findViewById(R.id.image_cover));

        final View normalPriceBar = buyDialogView.findViewById(R.id.bar_price_normal);
        final View vipBar = buyDialogView.findViewById(R.id.bar_price_vip);
        final View priceView = buyDialogView.findViewById(R.id.bar_buy);
        final GridView gridView = (GridView) buyDialogView.findViewById(R.id.grid_cards);
        final Dialog buyDialog = new Dialog(activity);

        // Recomputes everything that depends on async data or user choice: the card list, the
        // grid, the price after the card, the balance colour, and the button colour and text.
        // Every listener below calls it after changing state.
        final Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // This price is used only to filter hebi cards; a hebi card is listed only if its
                // value is below the price of the selected bar.
                int price = vipBar.isSelected() ? vipPrice : normalPrice;

                cardList.clear();
                if (cardDetails != null) {
                    ApiVipCardListItem preCard = null;
                    // A resource card for this resource goes to the front, and qualifying hebi
                    // cards go to the end. A card whose ticketEntityId equals ticketId is then
                    // moved to the very front and selected when the current index is 0 or less, or
                    // out of range. For example, items [hebi 5, resource card for this id, ticket
                    // card] at price 10 end as [ticket, resource, hebi 5].
                    for (ApiVipCardListItem card : cardDetails.items) {
                        if(ticketId > 0 && card.ticketEntityId == ticketId){
                            preCard = card;
                        }
                        if (card.isBuyResourceCard() && card.objectId == resource.getId()) {
                            cardList.add(0, card);
                        } else if (card.isHebiCard() && card.hebi < price) {
                            cardList.add(card);
                        }
                    }
                    if(preCard != null){
                        cardList.remove(preCard);
                        cardList.add(0, preCard);
                        if( selectedCardIndex <= 0 ||  selectedCardIndex>=cardList.size()){
                            selectedCardIndex = 0;
                        }
                    }
                }
                // The content area is shown once there is a card or a VIP price; it is not hidden
                // again here.
                if (cardList.size() > 0 || vipPrice > 0) {
                    buyDialog.findViewById(R.id.bar_content).setVisibility(View.VISIBLE);
                }

                buyDialog.findViewById(R.id.bar_cards).setVisibility(cardList.size() == 0 ? View.GONE : View.VISIBLE);
                ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
                // Price after the card: a resource card makes it 0, and a hebi card subtracts its
                // value. Normal 30 with a 10-hebi card gives 20, and that figure is written to
                // text_hebi_needed and later parsed by the buy runnables.
                price = vipBar.isSelected() ? vipPrice : normalPrice;
                ApiVipCardListItem card = getSelectedCard();
                if (card != null) {
                    if (card.isBuyResourceCard()) {
                        price = 0;
                    } else if (card.isHebiCard()) {
                        price -= card.hebi;
                    }
                }
                boolean lackOfHebi = false;
                TextView dialogHebiBanance = (TextView) buyDialog.findViewById(R.id.text_hebi_balance);
                // The tag holds the balance set by handleBalance. Until it arrives, no colouring
                // happens and lackOfHebi stays false. The span skips the 4-character prefix and
                // the 3-character suffix so that only the number is coloured, in the darker shade
                // when the balance covers the price.
                if (dialogHebiBanance.getTag() != null) {
                    int hebi = (Integer) dialogHebiBanance.getTag();
                    String hebiText = String.format("（余额：%d盒币）", hebi);
                    SpannableStringBuilder ssb = new SpannableStringBuilder(hebiText);
                    ssb.setSpan(new ForegroundColorSpan(Color.parseColor(hebi >= price ? "#b17d5a" : "#ff6113")),
                            4, hebiText.length() - 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    dialogHebiBanance.setText(ssb);
                    lackOfHebi = hebi >= price ? false : true;
                }
                TextView buyButton = (TextView) buyDialog.findViewById(R.id.btn_buy);
                
                // A short balance swaps the button to green with the charge text. The flag is also
                // kept as the button's tag.
                buyButton.setBackgroundResource(lackOfHebi ? R.drawable.my_wallet_selector_btn_green_no_radius
                        : R.drawable.my_wallet_selector_btn_yellow_no_radius);
                buyButton.setText(lackOfHebi ? "充值解锁" : "立即解锁");
                buyButton.setTag(lackOfHebi);
                
                //这里修改按钮颜色
                if(vipBar.isSelected() && ! MyApplication.getInstance().isVip()){
                	boolean hasEverBeenVip = MyApplication.getInstance().hasBeenVip();
                	buyButton.setBackgroundResource(R.drawable.my_wallet_selector_btn_purple_no_radius);
                	buyButton.setText( hasEverBeenVip ? "续费会员" : "开通会员" );
                }
                
                ((TextView) priceView.findViewById(R.id.text_hebi_needed)).setText(String.valueOf(price));
                
                // Normal price 0 with VIP price -1 is the VIP-only case. The numeric price is
                // replaced by a label, so text_hebi_needed no longer parses as a number and the
                // buy runnables fall back to their stored price. The balance line is hidden as
                // well.
                if( normalPrice == 0 && vipPrice == -1){
                	TextView textView = (TextView) priceView.findViewById(R.id.text_hebi_needed);
                	Drawable drawable= activity.getResources().getDrawable(R.drawable.vip_icon_small);
                	drawable.setBounds(0, 0, DensityUtil.dip2px(activity, 20), DensityUtil.dip2px(activity, 20)); //第一0是距左边距离，第二0是距上边距离，20分别是长宽    
                	textView.setCompoundDrawables(drawable, null,null, null); 
                	textView.setText("会员免费下载");
                	((TextView) buyDialog.findViewById(R.id.text_free_tip)).setText("会员专属");
                	dialogHebiBanance.setVisibility(View.GONE);
                }
            }
        };

        /**
         * 价格区域
         */
        normalPriceBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The normal bar toggles only when a VIP price exists. The other bar is always set
                // to the opposite state, so exactly one bar ends up selected.
                if (vipPrice > 0) {
                	v.setSelected(!v.isSelected());
                	vipBar.setSelected(!v.isSelected());
                    refreshRunnable.run();
                }
            }
        });
        vipBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	v.setSelected(!v.isSelected());
            	normalPriceBar.setSelected(!v.isSelected());
                refreshRunnable.run();
            }
        });
        // A free normal price shows the free tip, and a positive VIP price reveals the price bars
        // so the user can switch between them.
        if (normalPrice == 0) {
            buyDialogView.findViewById(R.id.text_free_tip).setVisibility(View.VISIBLE);
        }
        if (vipPrice > 0) {
            buyDialogView.findViewById(R.id.bar_content).setVisibility(View.VISIBLE);
            buyDialogView.findViewById(R.id.bar_prices).setVisibility(View.VISIBLE);
        }
        ((TextView) normalPriceBar.findViewById(R.id.text_price)).setText(normalPrice == 0 ? "限时免费" : String
                .format("%d", normalPrice));
        ((TextView) vipBar.findViewById(R.id.text_price)).setText(vipPrice == 0 ? "限时免费" : String.format("%d", vipPrice));
        // A VIP price of 0 hides the VIP bar entirely.
        if (vipPrice == 0) {
        	vipBar.setVisibility(View.GONE);
        }
        // The VIP bar starts selected for VIP-only resources and for VIP users when a positive VIP
        // price exists; otherwise the normal bar starts selected.
        if ((vipPrice == -1 && normalPrice == 0) || (vipPrice > 0 && MyApplication.getInstance().isVip())) {
        	vipBar.setSelected(true);
        } else {
        	normalPriceBar.setSelected(true);
        }

        buyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        buyDialog.setContentView(buyDialogView);
        buyDialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        buyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        buyDialog.show();

        buyDialogView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buyDialog.isShowing()) {
                    buyDialog.dismiss();
                }
            }
        });

        /**
         * 余额区域
         */
        PayApi.getBalance(MyApplication.getInstance().getAccount(), new PayApi.PayApiListener() {
            @Override
            public void onSuccess(PayApi.PayApiResult result, Object... extras) {
                handleBalance((PayApi.GetBalanceResult) result, extras);
            }

            @Override
            public void onError(int errorNo, String errorMsg, Object... extras) {
            }

            @Override
            public boolean isCanceled() {
                return !buyDialog.isShowing();
            }

            void handleBalance(PayApi.GetBalanceResult result, Object... extras) {
                TextView textview_blance = (TextView) buyDialog.findViewById(R.id.text_hebi_balance);
                textview_blance.setTag(result.balance);
                refreshRunnable.run();
            }
        });

        // Card state is shared through fields, so it is reset here to keep cards and the selection
        // from a previous dialog out of this one.
        cardDetails = null;
        cardList.clear();
        selectedCardIndex = -1;
        gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the selected card again deselects it (-1).
                selectedCardIndex = selectedCardIndex == position ? -1 : position;
                ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
                refreshRunnable.run();
            }
        });
        // The adapter reads the shared cardList directly, and getView re-evaluates each radio
        // against selectedCardIndex on every notify.
        gridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return cardList.size();
            }

            @Override
            public Object getItem(int position) {
                return position < getCount() ? cardList.get(position) : null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = activity.getLayoutInflater().inflate(R.layout.my_wallet_list_item_card, null);
                    convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            DensityUtil.dip2px(activity, 40)));
                }
                ApiVipCardListItem card = cardList.get(position);
                ((TextView) convertView.findViewById(R.id.text_title)).setText(card.name);
                ((RadioButton) convertView.findViewById(R.id.radio_card)).setChecked(selectedCardIndex == position);
                return convertView;
            }
        });

        // Cards are requested only for resources with a positive normal price. A failure shows a
        // toast, and the request is treated as cancelled after the dialog closes.
        if (normalPrice > 0) {
            VipApi.getCardDetails(MyApplication.getInstance().getAccount(), 101, 0,
                    0,
                    3,
                    1,
                    new VipApi.VipApiListener() {
                        @Override
                        public void onSuccess(VipApi.VipApiResult result, Object... extras) {
                            handleCardDetails((VipApi.GetCardDetailsResult) result, extras);
                        }

                        @Override
                        public void onError(int errorNo, String errorMsg, Object... extras) {
                            Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public boolean isCanceled() {
                            return !buyDialog.isShowing();
                        }

                        void handleCardDetails(VipApi.GetCardDetailsResult result, Object... extras) {
                            cardDetails = result;
                            refreshRunnable.run();
                        }
                    });
        }

        // The normal-price purchase lives in NormalBuyRunnable, which calls back into
        // getSelectedCard and buyResource.
        final Runnable normalBuyRunnable = new NormalBuyRunnable(this, buyDialog, normalPrice, priceView, resource, view);

        // VIP users buy directly, using the displayed price and payType 1, or 2 and 4 when a card
        // is chosen. Other users are sent to the VIP pay screen, with the keep-VIP flag if they
        // were VIPs before; vipFrom is 10 for VIP-only resources and 1 otherwise.
        final Runnable vipBuyRunnable = new Runnable() {
            @Override
            public void run() {
                if (buyDialog.isShowing()) {
                    buyDialog.dismiss();
                }
                int vipFrom = 1;
				if (vipPrice == -1) {
					vipFrom = 10;
				}
                if (MyApplication.getInstance().isVip()) {
                    int price = vipPrice;
                    try {
                        price = Integer.valueOf(((TextView) priceView.findViewById(R.id.text_hebi_needed))
                                .getText().toString());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    ApiVipCardListItem card = getSelectedCard();
                    long ticketId = 0;
                    int payType = 1;
                    if (card != null) {
                        ticketId = card.ticketEntityId;
                        payType = card.isBuyResourceCard() ? 2 : 4;
                    }

                    Log.d("Wallet", "MyWalletBuyController vip buy ticket id:" + ticketId + ", card:" + card + ", payType:" + payType);
                    buyResource(resource, view, payType, price, ticketId);
                    StatisticsUtil.onEvent(activity.getApplicationContext(), "vip_resource_click/@baseTypeId:"
                            + resource.getBaseTypeId(), "");
                } else {
                	if(MyApplication.getInstance().hasBeenVip()){
                		Intent intent = new Intent(activity, VipPayActivity.class);
                        intent.putExtra("EXTRA_BOOL_KEEP_VIP", true);
                        intent.putExtra("EXTRA_INT_VIP_FROM", vipFrom);
                        activity.startActivity(intent);
                        StatisticsUtil.onEvent(activity.getApplicationContext(), "vip_from_resource_click/@type:1", "");
                        if(vipFrom == 10){
                            StatisticsUtil.onEvent(activity.getApplicationContext(), "vip_from_vip_resource_click/@type:1", "");
                        }
                	}else{
                		Intent intent = new Intent(activity, VipPayActivity.class);
                        intent.putExtra("EXTRA_INT_VIP_FROM", vipFrom);
                        activity.startActivity(intent);
                        StatisticsUtil.onEvent(activity.getApplicationContext(), "vip_from_resource_click/@type:0", "");
                        if(vipFrom == 10){
                            StatisticsUtil.onEvent(activity.getApplicationContext(), "vip_from_vip_resource_click/@type:1", "");
                        }
                	}
                }
            }
        };

        // The selected bar decides which purchase path runs.
        buyDialogView.findViewById(R.id.btn_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (vipBar.isSelected() ? vipBuyRunnable : normalBuyRunnable).run();
            }
        });

        // The field is shared, so a new dialog replaces the done listener of any earlier dialog.
        buyDoneListener = doneListener;
        // The first pass paints prices and the button before any async result arrives.
        refreshRunnable.run();
    }

    /**
     * The bounds check turns a stale index, left after cardList shrinks, into no card. It is
     * package-private for NormalBuyRunnable.
     */
    final ApiVipCardListItem getSelectedCard() {
        if (selectedCardIndex < 0 || selectedCardIndex >= cardList.size()) {
            return null;
        }
        return cardList.get(selectedCardIndex);
    }

    /**
     * Polls the pending check once per second on the application handler. States 0 and 1 retry, 2
     * reports the resource as already unlocked, and 3 opens the buy flow; any other value stops.
     * Polling also stops once the controller is destroyed or purchased.
     */
    private void tryBuy(final ResourceDetailEntity resource, final View view, final long ticketId,
            final BuyDoneListener doneListener) {
        if (destroyed || purchased) {
            return;
        }
        int state = PayApi.enqueuePendingCheck(MyApplication.getInstance().getLoginUserId(), MyApplication.getInstance().getAccount(),
                resource.getId(), 100, true);
        switch (state) {
        case 0:
        case 1:
            MyApplication.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!destroyed && !purchased) {
                        tryBuy(resource, view, ticketId, doneListener);
                    }
                }
            }, 1000);
            break;
        case 2:
            purchased = true;
            Toast.makeText(activity, "你已解锁该资源", Toast.LENGTH_SHORT).show();
            break;
        case 3:
            purchased = true;
            onBuyClick(resource, view, ticketId, doneListener);
            break;
        }
    }

    /**
     * Observer callbacks arrive only after this call, and release undoes it.
     */
    public void register() {
        PayApi.addObserver(this);
    }

    public void setPayDoneListener(PayDoneListener listener) {
        this.payDoneListener = listener;
    }

    /**
     * A logged-out user is sent to login. A non-blank ext8 launches the game with it instead of
     * opening the dialog. Otherwise a tip may be shown, then a download check runs, and the dialog
     * opens in its callback only if the controller has not been released.
     */
    public void onBuyClick(final ResourceDetailEntity resource, final View view, final long ticketId, final BuyDoneListener doneListener) {
        if (!MyApplication.getInstance().isLoggedIn()) {
            UiUtil.startLoginActivity(activity, null, "购买资源");
            return;
        }
        if (!StringUtil.isBlank(resource.getExt8())) {
            GameUtils.launch(activity, "objectId", resource.getExt8());
        } else {
            PayController.popCalsaNiaGameTipIfNeeded(activity, 1, new Runnable() {
                @Override
                public void run() {
                    UiUtil.requestResourceDownload(activity, resource.getId(), false, new UiUtil.ResultCallback() {

                        @Override
                        public void onResult(long resId, Map<String, String> livechecked) {
                            if (!destroyed) {
                                showBuyDialog(resource, view, ticketId, doneListener);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Uses ticketId 0, which never starts the automatic tryBuy path.
     */
    public boolean bindBuyButton(final ResourceDetailEntity resource, final View targetView, final View amountView,
            View bar_resource_line, boolean compact, BuyDoneListener doneListener) {
        return bindBuyButton(resource, targetView, amountView, bar_resource_line, compact, 0, doneListener);
    }

    /**
     * Only non-package resources with encrypt type 2 get the overlay. The container and amount
     * badge are cached in the target views' tags, so rebinding a recycled view reuses them.
     * Returns true while the resource is encrypted and not yet unlocked (state other than 2).
     */
    public boolean bindBuyButton(final ResourceDetailEntity resource, final View targetView, final View amountView,
            View bar_resource_line, boolean compact, final long ticketId, final BuyDoneListener doneListener) {
        int state = 3;
        boolean encrypted = false;
        View container = (View) targetView.getTag(R.id.tag_buy_button);
        View amount = amountView == null ? null : (View) amountView.getTag(R.id.tag_buy_button);

        // resource is checked for null here, but the non-encrypted paths below still read it.
        if (resource != null && !resource.isExpandPackage() && resource.getEncryptType() == 2) {
            encrypted = true;
            if (amountView != null) {
                // The badge copies amountView's layout params and is added to the same parent, so
                // it takes its place while amountView is invisible; in compact mode the height is
                // first set to 16dp.
                if (compact && amountView instanceof TextView) {
                    ((TextView) amountView).setText("88.88MB");
                }
                amountView.setVisibility(View.INVISIBLE);
                if (amount == null) {
                    LayoutInflater inflater = activity.getLayoutInflater();
                    amount = inflater.inflate(R.layout.my_wallet_buy_amount, null);
                    if (compact) {
                        amountView.getLayoutParams().height = DensityUtil.dip2px(activity, 16);
                    }
                    amount.setLayoutParams(amountView.getLayoutParams());
                    ((ViewGroup) amountView.getParent()).addView(amount);
                    amountView.setTag(R.id.tag_buy_button, amount);
                }
            }

            // The container is inserted next to targetView with the same layout params, and the
            // tag links them so that later binds and resetBuyButton can find it.
            if (container == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                container = inflater.inflate(R.layout.my_wallet_buy_button, null);
                ((ProgressBar) container.findViewById(R.id.progress)).getIndeterminateDrawable().setColorFilter(
                        activity.getResources().getColor(R.color.my_wallet_bar_background), PorterDuff.Mode.SRC_IN);

                container.setLayoutParams(targetView.getLayoutParams());
                ((ViewGroup) targetView.getParent()).addView(container);
                targetView.setTag(R.id.tag_buy_button, container);
            }

            // Compact rows use 14dp button text.
            if (compact) {
                ((TextView) container.findViewById(R.id.text_buy)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            }

            container.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onBuyClick(resource, targetView, ticketId, doneListener);
                }
            });

            // Three price cases: VIP-only (0 and -1), free (0) and paid (above 0). Compact mode
            // shows the short unlock text in the first two, and in the paid case it hides the
            // charge amount. A negative normal price that is not the VIP-only pair leaves the
            // texts as they were.
            TextView textView;
            String message = null;
            if (resource.payMoney == 0 && resource.vipPayMoney == -1) {
                targetView.setVisibility(View.INVISIBLE);
                textView = (TextView) container.findViewById(R.id.text_buy);
                message = "会员专属";
                textView.setText(compact ? "解锁" : message);
                container.findViewById(R.id.text_charge).setVisibility(View.GONE);
                if (amount != null) {
                    amount.findViewById(R.id.image_amount).setVisibility(View.GONE);
                    ((TextView) amount.findViewById(R.id.text_amount)).setText(message);
                }
            } else if (resource.payMoney == 0) {
                targetView.setVisibility(View.INVISIBLE);
                textView = (TextView) container.findViewById(R.id.text_buy);
                message = "限时免费";
                textView.setText(compact ? "解锁" : message);
                container.findViewById(R.id.text_charge).setVisibility(View.GONE);
                if (amount != null) {
                    amount.findViewById(R.id.image_amount).setVisibility(View.GONE);
                    ((TextView) amount.findViewById(R.id.text_amount)).setText(message);
                }
            } else if (resource.payMoney > 0) {
                targetView.setVisibility(View.INVISIBLE);
                textView = (TextView) container.findViewById(R.id.text_buy);
                message = "解锁";
                textView.setText(message);
                textView = (TextView) container.findViewById(R.id.text_charge);
                message = String.valueOf(resource.payMoney);
                textView.setText(message);
                container.findViewById(R.id.text_charge).setVisibility(compact ? View.GONE : View.VISIBLE);
                if (amount != null) {
                    amount.findViewById(R.id.image_amount).setVisibility(View.VISIBLE);
                    ((TextView) amount.findViewById(R.id.text_amount)).setText(String.format("%d", resource.payMoney));
                }
            }

            // A logged-out user is treated as state 3, which means ready to buy. State 2 marks the
            // badge as unlocked, 3 enables the button, and any other state disables it and shows
            // the spinner while the check is pending.
            if (MyApplication.getInstance().isLoggedIn()) {
                state = PayApi.enqueuePendingCheck(MyApplication.getInstance().getLoginUserId(), MyApplication.getInstance().getAccount(),
                        resource.getId(), 100, !compact);
            } else {
                state = 3;
            }
            if (state == 2) {
                if (amount != null) {
                    amount.findViewById(R.id.image_amount).setVisibility(View.GONE);
                    ((TextView) amount.findViewById(R.id.text_amount)).setText("已解锁");
                }
            } else if (state != 3) {
                container.setEnabled(false);
                container.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                container.findViewById(R.id.bar_buy).setVisibility(View.INVISIBLE);
            } else {
                container.setEnabled(true);
                container.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
                container.findViewById(R.id.bar_buy).setVisibility(View.VISIBLE);
            }
        }

        // The coin icon depends on whether ext8 is blank, the same test onBuyClick uses to launch
        // the game instead.
        if (container != null && container.getVisibility() == View.VISIBLE) {
            boolean allowHebiPay = StringUtil.isBlank(resource.getExt8());
            TextView textview_charge = (TextView) container.findViewById(R.id.text_charge);
            if (allowHebiPay) {
                textview_charge.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_my_wallet_coin, 0, 0, 0);
            } else {
                textview_charge.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.green_coin, 0, 0, 0);
            }

        }
        if (amount != null && container != null && container.getVisibility() == View.VISIBLE) {
            boolean allowHebiPay = StringUtil.isBlank(resource.getExt8());
            if (allowHebiPay) {
                ((ImageView) amount.findViewById(R.id.image_amount)).setImageResource(R.drawable.ic_my_wallet_coin);
            } else {
                ((ImageView) amount.findViewById(R.id.image_amount)).setImageResource(R.drawable.green_coin);
            }
        }
        // For encrypted resources the line is hidden: INVISIBLE keeps its space in compact rows,
        // GONE removes it otherwise.
        bar_resource_line.setVisibility(encrypted ? (compact ? View.INVISIBLE : View.GONE) : View.VISIBLE);
        // A non-encrypted bind, for example a recycled row now showing a free resource, removes
        // any leftover badge and restores amountView. amount can only be non-null here if
        // amountView was non-null, since it came from amountView's tag.
        if (!encrypted) {
            if (amountView != null) {
                amountView.setVisibility(View.VISIBLE);
                amountView.setTag(R.id.tag_buy_button, null);
            }
            if (amount != null) {
                ((ViewGroup) amountView.getParent()).removeView(amount);
            }
        }
        // Non-encrypted or already unlocked resources get the original view back and lose the
        // overlay.
        if (!encrypted || state == 2) {
            targetView.setVisibility(View.VISIBLE);
            targetView.setTag(R.id.tag_buy_button, null);
            if (container != null) {
                ((ViewGroup) targetView.getParent()).removeView(container);
            }
        }
        // Only a full-size bind with a positive ticket id starts the automatic polling purchase.
        if (encrypted && !compact && ticketId > 0) {
            tryBuy(resource, targetView, ticketId, doneListener);
        }
        
        return encrypted && (state != 2);
    }

    /**
     * After this, pending buy results only show toasts, tryBuy stops polling, and no done or pay
     * listener fires.
     */
    public void release() {
        PayApi.removeObserver(this);
        payDoneListener = null;
        buyDoneListener = null;
        destroyed = true;
    }

    /**
     * Every observed PayApi error is shown as a toast, whichever call failed.
     */
    @Override
    public void onPayApiError(PayApi.PayApiWhich which, int errorNo, String errorMsg) {
        Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Paid-check and resource-paid results reach payDoneListener when one is set. A charge result
     * shows the done dialog only if it matches the resource and the hash from startCharge. Balance
     * and any other results are ignored.
     */
    @Override
    public void onPayApiSuccess(PayApi.PayApiWhich which, PayApi.PayApiResult result) {
        if (which == PayApi.PayApiWhich.ePayApiCheckPaid) {
            if (payDoneListener == null) {
                return;
            }
        } else if (which == PayApi.PayApiWhich.ePayApiGetBalance) {
            return;
        } else if (which == PayApi.PayApiWhich.ePayApiChargeAndPay) {
            PayApi.ChargeAndPayResult chargeResult = (PayApi.ChargeAndPayResult) result;
            if (resourceEntity != null && chargeResult.objectId == resourceEntity.getId()
                    && chargeResult.buyHash == this.hashCode()) {
                showBuyDone(resourceEntity, buyView);
            }
            return;
        } else if (which == PayApi.PayApiWhich.ePayApiResourcePaid) {
            if (payDoneListener == null) {
                return;
            }
        } else {
            return;
        }
        payDoneListener.onPayDone();
    }
}
