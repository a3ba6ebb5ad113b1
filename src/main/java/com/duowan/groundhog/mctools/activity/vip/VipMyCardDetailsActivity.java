/*
 * Shows a user's VIP cards one per page in a swipeable pager and lets the user use or give away
 * the selected card. Cards arrive page by page from VipApi.getCardDetails. Reaching the last
 * loaded card fetches the next page until a request returns nothing. The list in cards feeds both
 * the pager adapter and the detail texts and buttons below it, and currentPosition ties the two
 * together. Status changes come back through the CardUseObserver and PayApiObserver callbacks,
 * which are registered in onCreate and removed in onDestroy; they update or remove the selected
 * card and refresh the view.
 */
package com.duowan.groundhog.mctools.activity.vip;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.login.UserSettings;
import com.duowan.groundhog.mctools.activity.mine.CardUseObserver;
import com.duowan.groundhog.mctools.activity.resource.ResourceDetailActivity;
import com.duowan.groundhog.mctools.activity.signin.SigninActivity;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.model.entity.vip.ApiVipCardDetailsItem;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.netapi.PayApi;
import com.selbezo.netapi.PayApi.PayApiListener;
import com.selbezo.netapi.PayApi.PayApiObserver;
import com.selbezo.netapi.PayApi.PayApiResult;
import com.selbezo.netapi.PayApi.PayApiWhich;
import com.selbezo.netapi.PayApi.ResourcePaidResult;
import com.selbezo.netapi.VipApi;
import com.selbezo.netapi.VipApi.GetCardDetailsResult;
import com.selbezo.netapi.VipApi.VipApiListener;
import com.selbezo.netapi.VipApi.VipApiResult;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;

public class VipMyCardDetailsActivity extends Activity implements OnPageChangeListener, OnClickListener, CardUseObserver, PayApiObserver {
    private ViewPager viewPager;
    private TextView expireText;
    private TextView descText;
    private TextView statusText;
    private TextView useButton;
    private TextView giveButton;
    private TextView currentPosText;
    private TextView titleText;
    private CardPagerAdapter adapter;
    /**
     * These four filters come from the launching intent, default to 0 when absent, and are resent
     * unchanged with every page request.
     */
    private int ticketTypeId;
    private int status;
    private int typeId;
    private int subTypeId;
    /**
     * Next page number to request; it advances only when a response brings at least one card.
     */
    private int page = 1;
    /**
     * Shared by the adapter, showItem and the use, give and status-update paths, all of which
     * index it by currentPosition.
     */
    protected ArrayList<ApiVipCardDetailsItem> cards = new ArrayList<ApiVipCardDetailsItem>();
    /**
     * Set while a page request is in flight so repeated triggers from showItem start only one
     * request.
     */
    private boolean loading = false;
    /**
     * True after a non-empty page, false after an empty page or an error; it gates fetching the
     * next page.
     */
    private boolean hasMore = false;
    /**
     * Index of the page the pager last reported as selected; it stays 0 until the user swipes.
     */
    private int currentPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_my_card);
        String title = getIntent().getStringExtra("title");
        ((TextView) findViewById(R.id.title)).setText(title);
        this.ticketTypeId = getIntent().getIntExtra("ticketTypeId", 0);
        this.status = getIntent().getIntExtra("status", 0);
        this.typeId = getIntent().getIntExtra("typeId", 0);
        this.subTypeId = getIntent().getIntExtra("subTypeId", 0);

        // The activity registers with both notifiers before any request starts, and onDestroy
        // unregisters it, so status callbacks reach it only while it lives.
        UiUtil.addListener(this);
        PayApi.addObserver(this);
        // Views and the adapter must exist before loadCards, because the response handler writes
        // to them.
        initViews();

        loadCards();
    }

    @Override
    protected void onDestroy() {
        UiUtil.removeListener(this);
        PayApi.removeObserver(this);
        super.onDestroy();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers holding a non-Activity Context, such as the application,
     * start this screen.
     */
    public static void start(Context context, int typeId, int subTypeId, String title, int ticketTypeId, int cardStatus) {
        Intent intent = new Intent(context, VipMyCardDetailsActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("typeId", typeId);
        intent.putExtra("subTypeId", subTypeId);
        intent.putExtra("ticketTypeId", ticketTypeId);
        intent.putExtra("status", cardStatus);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.title);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        adapter = new CardPagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
        // Keeps up to five pages on each side of the current one attached, so nearby card images
        // are not re-inflated and reloaded while swiping.
        viewPager.setOffscreenPageLimit(5);
        expireText = (TextView) findViewById(R.id.time);
        descText = (TextView) findViewById(R.id.desc);
        statusText = (TextView) findViewById(R.id.expired);
        currentPosText = (TextView) findViewById(R.id.current_pos);
        useButton = (TextView) findViewById(R.id.use_bt);
        useButton.setOnClickListener(this);
        giveButton = (TextView) findViewById(R.id.give_bt);
        giveButton.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
    }

    /**
     * Calls that arrive while a request is pending return at once; the flag is cleared in both
     * onSuccess and onError.
     */
    protected void loadCards() {
        if (loading) {
            return;
        }
        loading = true;
        final VipMyCardDetailsActivity host = this;
        VipApi.getCardDetails(MyApplication.getInstance().getApiContext(), typeId, subTypeId, ticketTypeId, status, page,
                new VipApiListener() {
                    public void handleResult(GetCardDetailsResult result, Object... objects) {
                        loading = false;
                        boolean hasMore = false;
                        if (result != null && result.items != null && result.items.size() > 0) {
                            // The post-increment compares the old value. If the old page was 1,
                            // the list is cleared before the first page is added, and page becomes
                            // 2. Later pages are appended. An empty result leaves page unchanged
                            // and ends paging.
                            if (host.page++ == 1) {
                                cards.clear();
                            }
                            hasMore = true;
                            cards.addAll(result.items);
                            // The details are refreshed for the card already selected, so the
                            // first load fills the texts for position 0 without a page-change
                            // event.
                            showItem(currentPosition);
                            adapter.notifyDataSetChanged();
                        }
                        host.hasMore = hasMore;
                    }

                    @Override
                    public void onSuccess(VipApiResult result, Object... objects) {
                        handleResult((GetCardDetailsResult) result, objects);
                    }

                    @Override
                    public boolean isCanceled() {
                        // Returns true once the activity is finishing, so a reply that arrives
                        // after the user has left can be treated as canceled.
                        if (isFinishing()) {
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void onError(int errCode, String errMessage, Object... objects) {
                        loading = false;
                        hasMore = false;
                        ToastUtil.show(host, errMessage);
                    }
                });
    }

    /**
     * Returns early when position is beyond the loaded list. For example, before any data arrives
     * the count is 0 and position is 0, so nothing is drawn.
     */
    private void showItem(int position) {
        int count = cards.size();
        if (count <= position) {
            return;
        }
        // Shown as one-based, e.g. the third of ten loaded cards reads "3/10".
        currentPosText.setText((currentPosition + 1) + "/" + count);
        // Load the next page once the last card is shown
        if (hasMore && position == count - 1) {
            loadCards();
        }
        ApiVipCardDetailsItem item = cards.get(position);
        if (item != null) {
            expireText.setText("过期时间：" + item.expireDateStr);
            descText.setText(item.descn);
            titleText.setText(item.name);
            // Only unused or given cards get action buttons; every other status hides both buttons
            // and shows the status name.
            if ((item.status == EnumsCardStatus.unused.getCode()) || item.status == EnumsCardStatus.give.getCode()) {
                // The use button also needs the card not to be a hebi card and allowUseBtn to
                // equal 1. The give button depends only on canSend.
                if ((!item.isHebiCard()) && item.allowUseBtn == 1) {
                    useButton.setVisibility(View.VISIBLE);
                } else {
                    useButton.setVisibility(View.GONE);
                }
                if (item.canSend == 1) {
                    giveButton.setVisibility(View.VISIBLE);
                } else {
                    giveButton.setVisibility(View.GONE);
                }
                statusText.setVisibility(View.GONE);
            } else {
                giveButton.setVisibility(View.GONE);
                useButton.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(EnumsCardStatus.getName(item.status));
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Every selection is recorded before showItem runs, because the use, give and
        // status-update paths read currentPosition rather than a passed index.
        currentPosition = position;
        showItem(currentPosition);
    }

    /**
     * Builds one page per entry in cards. The pages depend on cards and are not cached elsewhere.
     */
    private class CardPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return cards == null ? 0 : cards.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager rebuild every attached page on
            // notifyDataSetChanged, which keeps pages aligned after a card is removed from the
            // middle of the list.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ApiVipCardDetailsItem card = cards.get(position);
            // The view is inflated without a parent and then attached explicitly in
            // instantiateItem, and that same view is the key checked by isViewFromObject.
            View view = getLayoutInflater().inflate(R.layout.inflate_vip_card_viewpager_item, null);
            if (card != null) {
                ImageView cardImage = (ImageView) view.findViewById(R.id.card_icon);
                LayoutParams params = cardImage.getLayoutParams();
                View resourceView = view.findViewById(R.id.resource_layout);
                View coinLayout = view.findViewById(R.id.coin_layout);
                // Cards with typeId 3 show the coin layout with their hebi amount and a 140dp
                // image. All others use a 280dp image, and typeId 2 additionally shows the
                // resource name and its resource type name.
                if (card.typeId == 3) {
                    params.height = DensityUtil.dpToPx(VipMyCardDetailsActivity.this, 140);
                    resourceView.setVisibility(View.GONE);
                    coinLayout.setVisibility(View.VISIBLE);
                    TextView coinName = (TextView) view.findViewById(R.id.coin_name);
                    coinName.setText("X" + card.hebi);
                } else {
                    coinLayout.setVisibility(View.GONE);
                    if (card.typeId == 2) {
                        resourceView.setVisibility(View.VISIBLE);
                        TextView resourceName = (TextView) view.findViewById(R.id.res_name);
                        TextView resourceDetail = (TextView) view.findViewById(R.id.res_type);
                        resourceName.setText(card.name);
                        resourceDetail.setText(McResourceBaseTypeEnums.getName(card.subTypeId));
                    } else {
                        resourceView.setVisibility(View.GONE);
                    }
                    params.height = DensityUtil.dpToPx(VipMyCardDetailsActivity.this, 280);
                }
                cardImage.setLayoutParams(params);
                ImageLoader.loadImage(VipMyCardDetailsActivity.this, card.imageUrl, cardImage);
            }
            container.addView(view);
            return view;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.use_bt:
            useCard();
            break;
        case R.id.give_bt:
            giveCard();
            break;
        case R.id.back:
            finish();
            break;
        default:
            break;
        }
    }

    private void useCard() {
        // Works on the currently selected card; for typeId values other than 1 and 2 nothing
        // happens.
        ApiVipCardDetailsItem item = cards.get(currentPosition);
        if (item.typeId == 1) {
            switch (item.subTypeId) {
            case 20:
                SigninActivity.start(this, item.ticketEntityId, item.name, item.iconUrl);
                break;
            case 21:
                UserSettings.launchForNickname(this, item.ticketEntityId, item.name, item.iconUrl);
                break;
            case 22:
                UserSettings.launchForProfile(this, item.ticketEntityId, item.name, item.iconUrl);
                break;
            case 23:
                // For subtype 23, a VIP user only gets a message dialog, and the card is consumed
                // through activateDanmaku only for non-VIP users.
                if (MyApplication.getInstance().isVip()) {
                    showMessageDialog("会员你好，你已具备弹幕能力，无需再消耗一张弹幕卡，可以把它赠送给你的好友。");
                } else {
                    activateDanmaku(item.ticketEntityId);
                }
                break;
            default:
                break;
            }
        } else if (item.typeId == 2) {
            // typeId 2 cards open the resource detail screen, passing the card's ticket entity id
            // along with the resource subtype and object id.
            ResourceDetailActivity.launchDetailActivity((Context) this, item.subTypeId, item.objectId, item.ticketEntityId);
        }
    }

    private void giveCard() {
        ApiVipCardDetailsItem item = cards.get(currentPosition);
        // Hands the card's id, name and icon to the user search screen; the result comes back
        // through onCardStatusChanged.
        UiUtil.openUserSearch(this, item.ticketEntityId, item.name, item.iconUrl);
    }

    private void activateDanmaku(long ticketEntityId) {
        // Consumes the given ticket entity through PayApi and reports success or failure in a
        // dialog.
        PayApi.consumeProp(MyApplication.getInstance().getApiContext(), ticketEntityId,
               new PayApiListener() {
                    @Override
                    public boolean isCanceled() {
                        if (isFinishing()) {
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void onSuccess(PayApiResult result, Object... objects) {
                        showMessageDialog("弹幕能力已激活，24小时内可以发送视频弹幕！");
                        // The bounds check guards against the list shrinking before the reply
                        // arrives. The card at the current position is marked used locally and
                        // redrawn, so the action buttons disappear without a reload.
                        if (cards.size() > currentPosition) {
                            ApiVipCardDetailsItem item = cards.get(currentPosition);
                            if (item != null) {
                                item.status = EnumsCardStatus.used.getCode();
                                showItem(currentPosition);
                            }
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg, Object... objects) {
                        showMessageDialog(errMsg);
                    }
                });
    }

    /**
     * Builds a title-less dialog from a custom layout. Its confirm button only dismisses it.
     */
    private void showMessageDialog(String message) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_danma_card_use, null);
        TextView messageText = (TextView) dialogView.findViewById(R.id.dialog_msg);
        messageText.setText(message);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        // The width is the screen width minus 40dp, e.g. 360dp minus 40dp leaves 320dp. The
        // transparent background lets the layout's own background show at the edges.
        dialog.getWindow().setLayout(DensityUtil.getScreenWidth(this) - DensityUtil.dpToPx(this, 40), LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialogView.findViewById(R.id.dialog_confirm).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onCardStatusChanged(long ticketEntityId, int cardStatus) {
        // Forwards status changes reported for a card, for example after it is given away or used.
        updateCardStatus(ticketEntityId, cardStatus);
    }

    @Override
    public void onPayApiSuccess(PayApiWhich apiWhich, PayApiResult apiResult) {
        // Only resource-paid results are used here. A positive ticketEntityId means a card paid
        // for the resource, so that card is marked used.
        if (apiWhich == PayApiWhich.ePayApiResourcePaid && apiResult != null) {
            ResourcePaidResult payApiResult = (ResourcePaidResult) apiResult;
            if (payApiResult.ticketEntityId > 0) {
                updateCardStatus(payApiResult.ticketEntityId, EnumsCardStatus.used.getCode());
            }
        }
    }

    /**
     * Only the currently selected card is compared, since the use and give actions start from that
     * card; an id mismatch is logged and nothing changes.
     */
    private void updateCardStatus(long ticketEntityId, int cardStatus) {
        if (cards.size() <= currentPosition) {
            return;
        }
        ApiVipCardDetailsItem item = cards.get(currentPosition);
        if (item.ticketEntityId == ticketEntityId) {
            // A card that was given away leaves the list. If it was the only card the screen
            // closes; otherwise the adapter rebuilds the pages and the card that moves into the
            // current index is shown.
            if (cardStatus == EnumsCardStatus.give.getCode()) {
                if (cards.size() <= 1) {
                    finish();
                    return;
                } else {
                    cards.remove(item);
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Any other status is written onto the item, and showItem then redraws the buttons
                // or the status label from it.
                item.status = cardStatus;
            }
            showItem(currentPosition);
        } else {
            Log.e("error", "==onGiftUsed==ApiVipCardDetailsItem item.ticketEntityId != giftId");
        }

    }

    @Override
    public void onPayApiError(PayApiWhich apiWhich, int errCode, String errMsg) {

    }
}
