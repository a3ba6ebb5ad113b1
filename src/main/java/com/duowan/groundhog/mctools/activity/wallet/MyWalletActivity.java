/*
 * Shows the wallet screen: the coin balance, refreshed on every start through PayApi, and a menu
 * of wallet pages. onCreate builds the views and list adapter first and then asks RewardApi for
 * reward info. The request carries the last reward end time kept in the "reward" preferences, and
 * a usable reply is stored, saved back and used to refresh the adapter. The menu's last entry,
 * reward management, and its pending-order badge appear only after such a reply. The help entry
 * opens a QQ group link instead of an activity.
 */
package com.duowan.groundhog.mctools.activity.wallet;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.community.ForumActivity;
import com.duowan.groundhog.mctools.activity.pay.BasePayActivity;
import com.duowan.groundhog.mctools.activity.reward.RewardManagerActivity;
import com.selbezo.model.entity.reward.CanBeRewardResult;
import com.selbezo.netapi.PayApi;
import com.selbezo.netapi.RewardApi;
import com.selbezo.netapi.response.RewardCallback;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.ToastUtil;

public class MyWalletActivity extends BasePayActivity {

    /**
     * Stays null until a reply with a non-null item and tipUser arrives; it decides whether the
     * last menu row exists and what its badge shows.
     */
    private CanBeRewardResult rewardResult;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_wallet_activity);

        // Must run before loadRewardInfo, because the reward callback calls notifyDataSetChanged
        // on the adapter created here.
        initViews();
        loadRewardInfo();
    }

    private void loadRewardInfo() {
        final SharedPreferences preferences = getSharedPreferences("reward", Context.MODE_PRIVATE);
        // -1 is sent when no end time has been stored yet.
        long lastTime = -1;
        if (preferences != null)
            lastTime = preferences.getLong("lastTime", -1);
        RewardApi.getInstance().getCanBeRewarded(MyApplication.getInstance().getCookies(), lastTime, new RewardCallback<CanBeRewardResult>() {

            @Override
            public boolean isCanceled() {
                // The reward request counts as cancelled once the activity is finishing.
                return isFinishing();
            }

            // Errors are ignored, so the menu keeps five rows.
            @Override
            public void onError(int errorCode, String msg) {

            }

            @Override
            public void onSuccess(CanBeRewardResult result) {
                // An incomplete reply leaves the earlier state and the stored time unchanged.
                if (result == null || result.item == null || result.item.tipUser == null) {
                    return;
                } else {
                    rewardResult = result;
                    adapter.notifyDataSetChanged();
                    SharedPreferences.Editor editor = preferences.edit();
                    // Saves this reply's endTime, which the next request sends as lastTime.
                    editor.putLong("lastTime", result.item.endTime).apply();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Requested on every start, so the balance refreshes after returning from the charge
        // screen; the reply arrives in onPayApiSuccess as ePayApiGetBalance.
        PayApi.getBalanceWithDefaultListener(getPayParams());
        // Statistics failures are swallowed so they cannot break the screen.
        try {
            StatisticsUtil.onEvent(this.getApplicationContext(), "mywallet_menu_item_click/@item:我的钱包", "");
        } catch (Throwable e) {
        }
    }

    @Override
    public void onPayApiSuccess(PayApi.PayApiWhich which, PayApi.PayApiResult result) {
        Log.d("MyWallet", "MyWalletActivity onPayApiSuccess which:" + which);
        // Other PayApi replies are only logged.
        if (which == PayApi.PayApiWhich.ePayApiGetBalance) {
            PayApi.GetBalanceResult r = (PayApi.GetBalanceResult) result;
            // Hides the spinner and writes the same balance to both the shadow text and the main
            // text.
            findViewById(R.id.progress_balance).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.text_balance_shadow_value)).setText(String.valueOf(r.balance));
            ((TextView) findViewById(R.id.text_balance_value)).setText(String.valueOf(r.balance));
        }
    }

    private void initViews() {
        setTitleText("我的钱包");
        findViewById(R.id.btn_charge).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyWalletActivity.this, MyWalletChargeActivity.class));
                try {
                    StatisticsUtil.onEvent(getApplicationContext(), "mywallet_charge_click/@from:mywallet", null);
                } catch (Throwable e) {
                }
            }
        });
        // Loads the font from assets and applies it to both balance views so the shadow lines up
        // with the main text.
        Typeface tf = Typeface.createFromAsset(getResources().getAssets(),
                "fonts/calendar.ttf");
        ((TextView) findViewById(R.id.text_balance_shadow_value)).setTypeface(tf);
        ((TextView) findViewById(R.id.text_balance_value)).setTypeface(tf);

        ((ProgressBar) findViewById(R.id.progress_balance)).getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(R.color.my_wallet_yellow_light), PorterDuff.Mode.SRC_IN);

        // titles, activityClasses and iconIds are parallel arrays indexed by list position, so
        // they must keep the same length and order. The reward management entry must stay last,
        // because getCount hides a row by dropping the last one.
        final String[] titles = new String[]{
                "充值记录", "消费记录", "未完成订单", "已解锁资源", "帮助中心", "投币管理"
        };
        final Class<?>[] activityClasses = new Class<?>[]{
                MyWalletChargeHistoryActivity.class,
                MyWalletConsumeHistoryActivity.class,
                MyWalletPendingOrdersActivity.class,
                MyWalletResourceHistoryActivity.class,
                ForumActivity.class,
                RewardManagerActivity.class
        };
        ListView listView = (ListView) findViewById(R.id.list);
        final int[] iconIds = new int[]{
                R.drawable.ic_my_wallet_charge_history,
                R.drawable.ic_my_wallet_consume_history,
                R.drawable.ic_my_wallet_pending,
                R.drawable.ic_my_wallet_resource_history,
                R.drawable.ic_my_wallet_help,
                R.drawable.my_wallet_coin
        };
        adapter = new BaseAdapter() {

            @Override
            public int getCount() {
                int itemCount = 0;
                // Without a usable reward reply the count is 6 - 1 = 5, which hides the last
                // entry.
                if (rewardResult == null || rewardResult.item == null || rewardResult.item.tipUser == null)
                    itemCount = titles.length - 1;
                else
                    itemCount = titles.length;
                return itemCount;
            }

            @Override
            public Object getItem(int position) {
                // Clicks are resolved by position against the arrays, so no item object or id is
                // needed.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // Inflates only when there is no recycled row, and fixes each row at 47dp.
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.my_wallet_list_item_menu, null);
                    view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dipToPx(MyWalletActivity.this, 47)));
                }
                TextView textView = (TextView) view.findViewById(R.id.text_title);
                textView.setText(titles[position]);
                Drawable drawable = getResources().getDrawable(iconIds[position]);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                textView.setCompoundDrawables(drawable, null, null, null);
                // The badge is made visible only on the reward management row and only when
                // orderCount is positive.
                if (titles[position].equals("投币管理")
                        && rewardResult != null && rewardResult.item != null
                        && rewardResult.item.orderCount > 0) {
                    view.findViewById(R.id.text_num).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.text_num)).setText(String.valueOf(rewardResult.item.orderCount));
                }
                return view;
            }

        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The help entry is matched by its title and opens the QQ group rather than
                // starting ForumActivity from the class array.
                if (titles[position].equals("帮助中心")) {
                    openQqGroup();
                } else {
                    startActivity(new Intent(MyWalletActivity.this, activityClasses[position]));
                }
                try {
                    // The event name ends with the clicked title, so each menu entry is counted
                    // separately.
                    StatisticsUtil.onEvent(getApplicationContext(), "mywallet_menu_item_click/@item:" + titles[position], "");
                } catch (Throwable e) {
                }
            }
        });
    }

    /**
     * Tries a mqqapi deep link to the group card. If starting it throws, for example when no app
     * handles the scheme, the group number is copied to the clipboard with a toast. If that also
     * fails, a toast asks the user to search for the group.
     */
    public void openQqGroup() {
        String qqGroup = "123456789";
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mqqapi://card/show_pslcard?src_type=internal&version=1&uin="
                    + qqGroup + "&card_type=group&source=qrcode")));
        } catch (Throwable e) {
            try {
                ClipboardManager cm = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("QQ群", qqGroup));
                ToastUtil.showText(this, "QQ群号已复制：" + qqGroup);
            } catch (Throwable e1) {
                ToastUtil.showText(this, "请搜索QQ群：" + qqGroup);
            }
        }
    }
}
