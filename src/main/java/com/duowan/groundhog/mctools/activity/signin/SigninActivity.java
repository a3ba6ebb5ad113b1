/*
 * Runs a three-page daily sign-in screen (sign, resign, rank) in a ViewPager, and keeps the tab
 * header in step with both swipes and tab clicks through selectTab. On every resume it either
 * shows a login prompt or fetches the sign history. The history goes to the resign fragment and
 * the sign fragment, and its card list is stored in signCards. When the history's flag is set, an
 * automatic sign-in follows, and its result updates the same fragments. The pager adapter caches
 * fragments in a map and points signFragment and resignFragment at the instances really on screen.
 * The activity is a VipApi observer from onCreate to onDestroy and reloads history after any VIP
 * API success.
 */
package com.duowan.groundhog.mctools.activity.signin;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.MainActivity;
import com.duowan.groundhog.mctools.activity.vip.VipPayActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.CustomViewPager;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.sign.McSign;
import com.selbezo.model.entity.sign.SignCard;
import com.selbezo.model.entity.sign.SignHistoryRespone;
import com.selbezo.model.entity.sign.SignHistoryResult;
import com.selbezo.netapi.VipApi;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.umeng.message.PushAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered with VipApi at the end of onCreate and removed in onDestroy. Between those points
 * every VIP API success triggers loadSignHistory and every error is ignored.
 */
public class SigninActivity extends FragmentActivity implements VipApi.VipApiObserver {
    private CustomViewPager viewPager;
    /**
     * Page index (0 sign, 1 resign, 2 rank) to fragment. It is filled by getItem on creation and
     * by instantiateItem on restore, and selectTab(2) reads it to reach the rank fragment.
     */
    private Map<Integer, Fragment> fragments;
    /**
     * Stays null until page 0 is created or restored, so every use below checks for null first.
     */
    private SignLuckyFragment signFragment;
    private TextView signTab;
    private TextView resignTab;
    private TextView rankTab;
    private TextView titleText;
    private View retroactiveButton;
    private TextView yearMonthText;
    private View dateChooseView;
    private View myGiftView;
    /**
     * Set only by the adapter. The date chooser click, loadSignHistory and requestAutoSign all
     * skip it while it is null.
     */
    private ResignFragment resignFragment;
    /**
     * Comes from the launching intent and is -1 when the extra is absent. It is passed on
     * unchanged as the "giftId" argument of the resign fragment.
     */
    private long giftId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call
        // cannot move below the next line.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.signin_layout);
        final SigninActivity activity = this;
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        // Read before the adapter is built, because getItem(1) copies it into the resign
        // fragment's arguments.
        giftId = getIntent().getLongExtra("giftId", -1);
        dateChooseView = findViewById(R.id.signin_date_choose);
        dateChooseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resignFragment != null) {
                    resignFragment.showPicker();
                }
            }
        });
        retroactiveButton = findViewById(R.id.signin_retroactive_btn);
        retroactiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRetroactiveDialog();
            }
        });
        myGiftView = findViewById(R.id.my_gift);
        myGiftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsUtil.onEvent(activity, "signin_my_gift", (String) null);
                UiUtil.openVipCenterWithScroll(activity, 6, true);
            }
        });
        yearMonthText = (TextView) findViewById(R.id.year_month_txt);

        titleText = (TextView) findViewById(R.id.title);
        signTab = (TextView) findViewById(R.id.tab_sign);
        resignTab = (TextView) findViewById(R.id.tab_resign);
        rankTab = (TextView) findViewById(R.id.tab_rank);

        fragments = new HashMap<Integer, Fragment>();

        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        SigninPagerAdapter adapter = new SigninPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // With three pages, a limit of 2 keeps every page alive from any starting page. Both
        // signFragment and resignFragment therefore exist after the first layout, so history
        // callbacks can reach them even if the user never visits them.
        viewPager.setOffscreenPageLimit(2);
        // "rank" wins over "gotoResign" when both are set. These setCurrentItem calls run before
        // the page listener is attached at the next step, so selectTab is called by hand here.
        // Page 0 gets no call and keeps the header state the layout itself defines.
        if (getIntent().getBooleanExtra("rank", false)) {
            viewPager.setCurrentItem(2);
            selectTab(2);
        } else if (getIntent().getBooleanExtra("gotoResign", false)) {
            viewPager.setCurrentItem(1);
            selectTab(1);
        } else {
            viewPager.setCurrentItem(0);
        }

        viewPager.setCanScroll(true);
        // Attached after the initial page is chosen. From now on swipes reach selectTab through
        // onPageSelected. A tab click that changes the page therefore runs selectTab twice, and
        // the rank refresh inside it still fires only once because its flag is cleared on the
        // first run.
        viewPager.setOnPageChangeListener(pageChangeListener);
        signTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
                selectTab(0);
            }
        });
        resignTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
                selectTab(1);
            }
        });

        rankTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(2);
                selectTab(2);
            }
        });
        Intent intent = getIntent();
        // The same extra is read again in onBackPressed to decide where back leads.
        if (intent != null && intent.getBooleanExtra("fromShorttcut", false)) {
            StatisticsUtil.onEvent(this, "signin_from_shortcut", (String) null);
        }
        PushAgent.getInstance(this).onAppStart();
        // Paired with removeObserver in onDestroy.
        VipApi.addObserver(this);
    }

    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        // When the screen was opened from a shortcut, back starts MainActivity and finishes this
        // screen. Otherwise normal back handling applies.
        if (intent != null && intent.getBooleanExtra("fromShorttcut", false)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the login screen opened by
        // showLoginDialog. A user who logs in there gets the history loaded as soon as they come
        // back.
        if (MyApplication.getInstance().isLoggedIn()) {
            loadSignHistory();
        } else {
            showLoginDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // The observer is removed before super.onDestroy, so no VIP callback can start a history
        // load for this screen afterwards.
        VipApi.removeObserver(this);
        super.onDestroy();
    }

    /**
     * tab选择
     *
     * @param position
     */
    private void selectTab(int position) {
        // Each case sets the visibility of the retroactive button, gift link, date chooser and
        // title, then colours all three tabs and swaps their icons. A position outside 0 to 2
        // changes nothing.
        switch (position) {
            case 0:
                retroactiveButton.setVisibility(View.GONE);
                myGiftView.setVisibility(View.VISIBLE);
                dateChooseView.setVisibility(View.GONE);
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(getString(R.string.sign_in_everyday));
                signTab.setTextColor(0xff80c269);
                resignTab.setTextColor(0xffbda285);
                rankTab.setTextColor(0xffbda285);
                signTab.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.signin_tab_roll_sel), null, null, null);
                resignTab.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.signin_check_off), null, null, null);
                rankTab.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.signin_rank_off), null, null, null);
                break;
            case 1:
                retroactiveButton.setVisibility(View.VISIBLE);
                myGiftView.setVisibility(View.GONE);
                dateChooseView.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.GONE);
                signTab.setTextColor(0xffbda285);
                resignTab.setTextColor(0xff80c269);
                rankTab.setTextColor(0xffbda285);
                signTab.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.signin_tab_roll_nor), null, null, null);
                resignTab.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.signin_check_on), null, null, null);
                rankTab.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.signin_rank_off), null, null, null);
                break;
            case 2:
                retroactiveButton.setVisibility(View.GONE);
                myGiftView.setVisibility(View.GONE);
                dateChooseView.setVisibility(View.GONE);
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(getString(R.string.sign_in_rank));
                rankTab.setTextColor(0xff80c269);
                signTab.setTextColor(0xffbda285);
                resignTab.setTextColor(0xffbda285);
                signTab.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.signin_tab_roll_nor), null, null, null);
                resignTab.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.signin_check_off), null, null, null);
                rankTab.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.signin_rank_on), null, null, null);
                // ResignFragment.resignDone is a static flag. It is cleared before the refresh so
                // that one completed resign causes one rank refresh. If page 2 was never created,
                // the map holds no fragment and the flag is simply consumed.
                if (ResignFragment.resignDone) {
                    ResignFragment.resignDone = false;
                    SignRankTabsFragment rankFragment = (SignRankTabsFragment) fragments.get(position);
                    if (rankFragment != null) {
                        rankFragment.refreshAll();
                    }
                }
                break;
        }
    }

    /**
     * 跳转
     *
     * @param context
     * @param giftId
     */
    public static void start(Context context, long giftId, String txt, String iconUrl) {
        Intent intent = new Intent(context, SigninActivity.class);
        intent.putExtra("giftId", giftId);
        intent.putExtra("giftName", txt);
        intent.putExtra("giftIconUrl", iconUrl);
        intent.putExtra("gotoResign", true);
        context.startActivity(intent);
    }

    class SigninPagerAdapter extends FragmentPagerAdapter {

        /**
         * Passed into the sign and resign fragment constructors so those fragments can call back
         * into this activity.
         */
        final SigninActivity activity = SigninActivity.this;

        public SigninPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must match the cases handled in getItem and selectTab, which cover only positions 0
            // to 2.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            // A cached fragment is returned as is; a new one is created only on a map miss. For
            // example, the first call for position 1 builds a ResignFragment with giftId in a
            // fresh Bundle and stores it, and later calls return that same instance.
            Fragment fragment = fragments.get(position);
            if (fragment == null) {
                switch (position) {
                    case 0:
                        fragment = signFragment = new SignLuckyFragment(activity);
                        break;
                    case 1:
                        fragment = resignFragment = new ResignFragment(activity);
                        Bundle bundle = new Bundle();
                        bundle.putLong("giftId", giftId);
                        fragment.setArguments(bundle);
                        break;
                    case 2:
                        fragment = new SignRankTabsFragment();
                        break;
                }
                fragments.put(position, fragment);
            }


            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter calls getItem only when the fragment manager holds no fragment
            // for this page. After the activity is recreated, the restored fragment comes back
            // here instead. So resignFragment and signFragment are pointed at whatever is actually
            // shown, or the date picker and history updates would reach fragments that are not on
            // screen. The fragments map gets it too, so the rank refresh reaches the shown page.
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                fragments.put(position, (Fragment) obj);
                if (obj instanceof ResignFragment) {
                    resignFragment = (ResignFragment) obj;
                } else if (obj instanceof SignLuckyFragment) {
                    signFragment = (SignLuckyFragment) obj;
                }
            }
            return obj;
        }
    }

    ;

    /**
     * Makes links in the text clickable and renders it as HTML. Any exception is printed and
     * swallowed, so the dialog still opens with whatever text the view already had.
     */
    private void setRichText(TextView instructionTxt) {
        try {
            instructionTxt.setMovementMethod(LinkMovementMethod.getInstance());
            instructionTxt.setText(Html.fromHtml(String.format("开通盒子会员每月可领取2张补签卡，享有更多会员特权")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载签到历史
     */
    private void loadSignHistory() {
        // Repeated here because onVipApiSuccess calls this method without checking the login state
        // first.
        if (!MyApplication.getInstance().isLoggedIn()) {
            return;
        }
        final SigninActivity activity = this;
        ApiClient.getInstance().getSignHistory(new ApiCallback2<ApiResponse<SignHistoryResult>>() {
            @Override
            public void onApiFailure(int code, String msg) {
                // Results that arrive after the activity starts finishing are dropped. isCanceled
                // below tells the client the same thing.
                if (activity.isFinishing()) return;
                if (!TextUtils.isEmpty(msg)) {
                    ToastUtil.show(activity.getApplicationContext(), msg);
                }

            }

            @Override
            public boolean isCanceled() {
                return activity.isFinishing();
            }

            @Override
            public void onApiSuccess(ApiResponse<SignHistoryResult> result) {
                if (activity.isFinishing()) return;
                // The result, its result and its items must all be non-null. Otherwise the
                // response is ignored with no message.
                if (result != null && result.getResult() != null && result.getResult().getItems() != null) {
                    if (resignFragment != null) {
                        resignFragment.applyHistory(result.getResult());
                    }
                    // A false isSignFalg marks the sign fragment as signed by writing "isSigned"
                    // into its own argument bundle, then shows the icon. A true value instead
                    // leads to requestAutoSign further down, so a single response takes only one
                    // of the two paths.
                    if (signFragment != null && !result.getResult().getItems().isSignFalg()) {
                        Bundle bundle = signFragment.getArguments();
                        if (bundle != null) {
                            bundle.putBoolean("isSigned", true);
                            signFragment.setArguments(bundle);
                        }
                        signFragment.showSignedIcon();
                    }
                    // signCards is replaced only when the response carries a card list, so an
                    // earlier list survives a response without one.
                    if (result.getResult().getItems().cardList != null) {
                        signCards = result.getResult().getItems().cardList;
                    }
                    if (result.getResult().getItems().isSignFalg()) {
                        requestAutoSign();
                    }
                }
            }
        });
    }

    /**
     * 自动签到
     */
    private void requestAutoSign() {
        // Accepts only code 200 with non-null result and items. On success it updates both
        // fragments as loadSignHistory does, reloads the sign fragment, stores any card list and
        // shows the custom toast. Both the success and failure outcomes are recorded as
        // "signin_auto" statistics.
        final SigninActivity activity = this;
        ApiClient.getInstance().signIn(new ApiCallback2<SignHistoryRespone>() {
            @Override
            public void onApiFailure(int code, String msg) {
                if (!activity.isFinishing()) {
                    StatisticsUtil.onEventWithAttribute(activity, "signin_auto", "result", "fail");
                    if (msg != null) {
                        ToastUtil.show(activity.getApplicationContext(), msg);
                    }
                }
            }

            @Override
            public boolean isCanceled() {
                return false;
            }

            @Override
            public void onApiSuccess(SignHistoryRespone result) {
                if (activity.isFinishing()) return;
                // For example, a response with code 500 and msg "x" shows "x". A null response, or
                // one with an empty msg, shows the built-in failure text instead.
                if (result == null || result.getCode() != 200 || result.getResult() == null || result.getResult().getItems() == null) {
                    ToastUtil.show(activity.getApplicationContext(), result == null || TextUtils.isEmpty(result.getMsg()) ? "签到失败" : result.getMsg());
                    return;
                }
                StatisticsUtil.onEventWithAttribute(activity, "signin_auto", "result", "success");
                if (resignFragment != null) {
                    resignFragment.applyHistory(result.getResult());
                }
                if (signFragment != null) {
                    Bundle bundle = signFragment.getArguments();
                    if (bundle != null) {
                        bundle.putBoolean("isSigned", true);
                        signFragment.setArguments(bundle);
                    }
                    signFragment.showSignedIcon();
                    signFragment.reload();
                }
                if (result.getResult().getItems().cardList != null) {
                    signCards = result.getResult().getItems().cardList;
                }
                showToast("签到成功");
            }
        }, new Object[0]);
    }

    /**
     * Only onPageSelected does anything. It keeps the tab header matched to the page reached by
     * swiping.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int index) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int index) {
            selectTab(index);
        }

    };
    /**
     * Null until a history or sign-in response brings a card list. showRetroactiveDialog treats
     * null and empty the same way.
     */
    public List<SignCard> signCards;
    /**
     * Created as a field while the activity is constructed. showLoginDialog uses it to delay its
     * dismissal.
     */
    Handler handler = new Handler();

    /**
     * 补签
     */
    private void showRetroactiveDialog() {
        // The message depends on the login state: "no cards" for a logged-in user and "log in
        // first" otherwise.
        if (signCards == null || signCards.size() < 1) {
            ToastUtil.show(getApplicationContext(), MyApplication.getInstance().isLoggedIn() ? "没有补签卡" : "请先登录");
            return;
        }
        final Dialog dialog = new Dialog(this, R.style.loading_dialog);
        final LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.signin_retroactive_dialog, null);
        GridView gridView = (GridView) view.findViewById(R.id.gridview);
        // More than three cards use two columns; otherwise there is one column per card. For
        // example, 3 cards give 3 columns, 4 cards give 2 columns in 2 rows, and 1 card gives 1
        // column.
        gridView.setNumColumns(signCards.size() > 3 ? 2 : signCards.size());
        gridView.setAdapter(new BaseAdapter() {

            public SignCard getCard(int position) {
                return signCards.get(position);
            }

            @Override
            public int getCount() {
                return signCards.size();
            }

            @Override
            public Object getItem(int position) {
                return getCard(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Cell views are recycled through the CardViewHolder tag. The badge, icon and text
                // set below therefore overwrite whatever an earlier card left in the view.
                CardViewHolder cardViewHolder;
                View view;
                if (convertView == null) {
                    view = inflater.inflate(R.layout.signin_retroactive_dialog_item, null);
                    cardViewHolder = new CardViewHolder();
                    cardViewHolder.cardIcon = (ImageView) view.findViewById(R.id.card_icon);
                    cardViewHolder.usedText = (TextView) view.findViewById(R.id.card_used_txt);
                    cardViewHolder.cardNameText = (TextView) view.findViewById(R.id.card_name_txt);
                    cardViewHolder.totalNumText = (TextView) view.findViewById(R.id.card_total_num_txt);
                    view.setTag(cardViewHolder);
                } else {
                    cardViewHolder = (CardViewHolder) convertView.getTag();
                    view = convertView;
                }
                final SignCard card = getCard(position);
                if (card != null) {
                    // typeId is cast to int to pick the icon and name. Type 3 with sumNumber 0
                    // gets its badge text and background here, and the check below leaves that
                    // badge in place.
                    switch ((int) card.typeId) {
                        case 1:
                            cardViewHolder.cardIcon.setBackgroundResource(R.drawable.card_normal);
                            cardViewHolder.cardNameText.setText("普通卡");

                            break;
                        case 2:
                            cardViewHolder.cardIcon.setBackgroundResource(R.drawable.card_medal);
                            cardViewHolder.cardNameText.setText("勋章卡");
                            break;
                        case 3:
                            cardViewHolder.cardIcon.setBackgroundResource(R.drawable.card_vip);
                            cardViewHolder.cardNameText.setText("会员卡");
                            if (card.sumNumber == 0) {
                                cardViewHolder.usedText.setText("待领取");
                                cardViewHolder.usedText.setBackgroundResource(R.drawable.card_status_red);
                            }

                            break;
                        case 4:
                            cardViewHolder.cardIcon.setBackgroundResource(R.drawable.card_prop);
                            cardViewHolder.cardNameText.setText("道具卡");
                            break;
                    }
                    // an unclaimed VIP card keeps its "to be claimed" badge
                    if (card.typeId != 3 || (card.typeId == 3 && card.sumNumber != 0)) {
                        // Gray when every card is used and green otherwise. For example, sumNumber
                        // 2 with usedNumber 2 is gray with "used 2"; with usedNumber 1 it is green
                        // with "used 1"; the total label reads "X2" in both cases.
                        cardViewHolder.usedText.setBackgroundResource(card.sumNumber == card.usedNumber ? R.drawable.card_status_gray : R.drawable.card_status_green);
                        cardViewHolder.usedText.setText(String.format("已使用%d", card.usedNumber));
                    }
                    cardViewHolder.totalNumText.setText(String.format("X%d", card.sumNumber));
                    // Type 4 opens the VIP center and closes the dialog. Type 3 with sumNumber 0
                    // opens showLeftTimeDialog and closes this one. Any other card, including a
                    // claimed type 3, does nothing on click.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch ((int) card.typeId) {
                                case 4:
                                    UiUtil.openVipCenter(SigninActivity.this, 6);
                                    dialog.dismiss();
                                    break;
                                case 3:
                                    if (card.sumNumber == 0) {
                                        showLeftTimeDialog();
                                        dialog.dismiss();
                                    }
                                    break;
                            }
                        }
                    });
                }
                return view;
            }
        });
        view.findViewById(R.id.twice_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Either a tap outside the dialog or the back key closes it, as does the confirm button
        // above.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        dialog.show();
    }

    class CardViewHolder {
        ImageView cardIcon;
        TextView cardNameText;
        TextView usedText;
        TextView totalNumText;
    }

    /**
     * Fills the instruction text through setRichText. Confirm opens VipPayActivity with
     * EXTRA_BOOL_KEEP_VIP set to the current VIP status and EXTRA_INT_VIP_FROM set to 6, then
     * closes the dialog.
     */
    public void showLeftTimeDialog() {
        View show_left_time_dialog = LayoutInflater.from(this).inflate(R.layout.left_time_dialog, null);
        TextView instructionTxt = (TextView) show_left_time_dialog.findViewById(R.id.instruction_txt1);
        setRichText(instructionTxt);
        final Dialog dialog = new Dialog(this, R.style.loading_dialog);
        final SigninActivity activity = this;
        show_left_time_dialog.findViewById(R.id.twice_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        show_left_time_dialog.findViewById(R.id.twice_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, VipPayActivity.class);
                boolean isVip = MyApplication.getInstance().isVip();
                intent.putExtra("EXTRA_BOOL_KEEP_VIP", isVip);
                intent.putExtra("EXTRA_INT_VIP_FROM", 6);
                activity.startActivity(intent);
                dialog.dismiss();
                // VIP status is read again after the pay screen is started and appended to the
                // event name as 1 or 0, for example "vip_from_sign_in_click/@type:1".
                int isVipInt = MyApplication.getInstance().isVip() ? 1 : 0;
                StatisticsUtil.onEvent(activity.getApplicationContext(), "vip_from_sign_in_click/@type:" + isVipInt, "");
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(show_left_time_dialog, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        dialog.show();
    }

    /**
     * 签到完成更新界面
     */
    public void onSignResult(McSign sign) {
        if (signFragment != null && sign != null) {
            signFragment.reload();
        }
    }

    /**
     * 设置时间
     *
     * @param yearMonth
     */
    public void setYearMonth(String yearMonth) {
        this.yearMonthText.setText(yearMonth);
    }

    /**
     * 显示登录对话框
     */
    public void showLoginDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.sign_login_dialog, null);
        final Dialog dialog = new Dialog(this, R.style.loading_dialog);
        final SigninActivity activity = this;
        view.findViewById(R.id.twice_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.twice_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtil.startLoginActivity(activity, "", "签到页面");
                // The login screen is started first, and this dialog is dismissed 200 ms later on
                // the activity's handler rather than at once.
                activity.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                }, 200);
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        dialog.show();
    }

    public void showToast(String msg) {
        // A blank message falls back to the default success text. The toast uses a custom layout,
        // is centred and stays up for the long duration.
        msg = StringUtil.isBlank(msg) ? "签到成功" : msg;
        View toastRoot = getLayoutInflater().inflate(R.layout.sign_toast_view, null);
        TextView toastContent = (TextView) toastRoot.findViewById(R.id.msg);
        toastContent.setText(msg);
        Toast toast = new Toast(this);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastRoot);
        toast.show();

    }

    @Override
    public void onVipApiSuccess(VipApi.VipApiWhich which, VipApi.VipApiResult result) {
        loadSignHistory();
    }

    @Override
    public void onVipApiError(VipApi.VipApiWhich which, int errorCode, String errDesp) {
    }
}
