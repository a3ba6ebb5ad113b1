/*
 * Shows the logged-in user's withdrawal records in one list and an optional scrolling banner text
 * above it. onCreate builds the views, shows the loading state and calls loadRecords. loadRecords
 * asks for the first 20 records when the network is up, or shows a retry panel when it is not. A
 * success replaces records and the banner text, and the adapter draws each record by its status
 * code. Records are loaded as one page only, with no paging.
 */
package com.duowan.groundhog.mctools.activity.reward;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.setting.HelperCenterActivity;
import com.duowan.groundhog.mctools.activity.web.ViewAnimator;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.MarqueeTextView;
import com.selbezo.model.entity.reward.RewardExtractRecordResult;
import com.selbezo.netapi.RewardApi;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.netapi.response.RewardCallback;
import com.selbezo.util.DateUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ToastUtil;

import java.util.List;

public class RewardRecordActivity extends BaseActionBarActivity {


    private ListView listView;
    private BaseAdapter adapter;

    /**
     * Replaced wholesale by each successful response and read directly by RecordAdapter. It is
     * null until then, which getCount treats as zero rows.
     */
    private List<RewardExtractRecordResult.RecordlItem> records;

    private View tipLayout;
    private MarqueeTextView tipText;
    private View noDataView;
    private View noNetLayout;

    /**
     * Banner text from the last response. It is shown only when non-empty.
     */
    private String pickBannerText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reward_record_activity);
        setTitleText("提现记录");
        initViews();
        showLoading();
        loadRecords();
    }

    private void initViews() {
        tipLayout = findViewById(R.id.tip_layout);
        noNetLayout = findViewById(R.id.no_net_layout);
        noDataView = findViewById(R.id.no_data);
        final RewardRecordActivity activity = this;
        // Retry runs the full load again. showLoading is not called on this path.
        findViewById(R.id.btn_connect).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.loadRecords();
            }
        });
        listView = (ListView) findViewById(R.id.listview);
        adapter = new RecordAdapter();
        listView.setAdapter(adapter);
    }

    private void loadRecords() {
        if (NetToolUtil.isNetworkAvailable(this)) {
            final RewardRecordActivity activity = this;
            // Always asks for page 1 with 20 records for the logged-in user id, sending the
            // application's cookies.
            RewardApi.getInstance().getExtractRecords(MyApplication.getInstance().getCookies(), MyApplication.getInstance().getLoginUserId(), 1, 20, new RewardCallback<ApiResponse<RewardExtractRecordResult>>() {

                @Override
                public void onFailure(int errorCode, String error) {
                    // Both callbacks return early once the activity is finishing, so views are not
                    // touched after it goes away.
                    if (activity.isFinishing()) return;
                    hideLoading();
                    ToastUtil.showErrorToast(getApplicationContext(), error);
                }

                @Override
                public void onSuccess(ApiResponse<RewardExtractRecordResult> result) {
                    if (activity.isFinishing()) return;
                    hideLoading();
                    // A null result keeps the earlier records and banner. The check below then
                    // decides between refreshing and the no-data view.
                    if (result != null && result.getResult() != null) {
                        records = result.getResult().items;
                        pickBannerText = result.getResult().pickBannerText;
                        showPickBanner();
                    }

                    // Empty or absent records show the no-data view. A non-empty list redraws the
                    // rows.
                    if (records != null && records.size() > 0) {
                        adapter.notifyDataSetChanged();
                    } else {
                        noDataView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public boolean isCanceled() {
                    return activity.isFinishing();
                }
            });
            // This runs right after the request is sent, before any reply, so the no-network panel
            // is hidden while the request is in flight.
            noNetLayout.setVisibility(View.GONE);
        } else {
            hideLoading();
            noNetLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Finds the marquee view on each call, sets the text, starts scrolling and slides the banner
     * layout in. An empty text leaves the banner untouched.
     */
    private void showPickBanner() {
        if (!TextUtils.isEmpty(pickBannerText)) {
            tipText = (MarqueeTextView) findViewById(R.id.tip_txt);
            if (tipText != null)
                tipText.setText(pickBannerText);
            tipText.setMarqueeEnable(true);
            if (tipLayout != null) {
                ViewAnimator.slideIn(tipLayout, 0);
            }
        }
    }

    class RecordAdapter extends BaseAdapter {

        public RewardExtractRecordResult.RecordlItem getRecord(int position) {
            return records.get(position);
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, so the adapter can be attached before the first
            // response.
            return records == null ? 0 : records.size();
        }

        @Override
        public Object getItem(int position) {
            return getRecord(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. Rows are looked up by position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            RecordViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(RewardRecordActivity.this).inflate(R.layout.reward_record_item, null);
                holder = new RecordViewHolder();
                holder.orderNumText = (TextView) convertView.findViewById(R.id.order_number_txt);
                holder.orderStateText = (TextView) convertView.findViewById(R.id.order_state);
                holder.accountText = (TextView) convertView.findViewById(R.id.account);
                holder.applyTimeText = (TextView) convertView.findViewById(R.id.apply_time);
                holder.expectedTimeText = (TextView) convertView.findViewById(R.id.expected_time);
                holder.extractMoneyText = (TextView) convertView.findViewById(R.id.extract_money);
                holder.deductMoneyText = (TextView) convertView.findViewById(R.id.deduct_money);
                convertView.setTag(holder);
            } else {
                holder = (RecordViewHolder) convertView.getTag();
            }

            RewardExtractRecordResult.RecordlItem record = getRecord(position);
            if (record != null) {
                // Both dates are formatted with the same "yyyy-MM-dd" pattern through DateUtil.
                holder.applyTimeText.setText(String.format("发起时间: %s", DateUtil.formatWithPattern("yyyy-MM-dd", record.applyTime)));
                holder.expectedTimeText.setText(String.format("预计到账时间: %s", DateUtil.formatWithPattern("yyyy-MM-dd", record.accountTime)));

                // Order number and account are cleared when absent, so a recycled row does not
                // keep the previous record's values.
                if (!TextUtils.isEmpty(record.applyPickId)) {
                    holder.orderNumText.setText(String.format("订单号: %s", record.applyPickId));
                } else {
                    holder.orderNumText.setText("");
                }
                if (!TextUtils.isEmpty(record.pickAccount)) {
                    holder.accountText.setText(record.pickAccount);
                }
                if (!TextUtils.isEmpty(record.pickAccount)) {
                    holder.accountText.setText(String.format("提现支付宝: %s", record.pickAccount));
                } else {
                    holder.accountText.setText("");
                }

                // Cleared on every bind because only status 3 sets a listener. Without this, a
                // recycled row could keep the support link on another status.
                holder.deductMoneyText.setOnClickListener(null);

                switch (record.status) {
                    // Status 0 has no settled amount yet, so a placeholder replaces the money and
                    // the fee line is blank.
                    case 0:
                        holder.orderStateText.setTextColor(0xFFDDC4A3);
                        holder.orderStateText.setText("待结算");
                        holder.extractMoneyText.setText("待结算");
                        holder.deductMoneyText.setText("");
                        break;
                    // Statuses 1 and 2 differ only in label and color. Both show pickMoney and
                    // feeMoney divided by 100, so 9850 becomes 98.5 before formatting.
                    case 1:
                        holder.orderStateText.setTextColor(0xFFDDC4A3);
                        holder.orderStateText.setText("待到账");
                        holder.extractMoneyText.setText(String.format("￥%s", UiUtil.formatTwoDecimals(record.pickMoney / 100D)));
                        holder.deductMoneyText.setText(String.format("已扣除手续费￥%s", UiUtil.formatTwoDecimals(record.feeMoney / 100D)));
                        break;
                    case 2:
                        holder.orderStateText.setTextColor(0xFF80C269);
                        holder.orderStateText.setText("已到账");
                        holder.extractMoneyText.setText(String.format("￥%s", UiUtil.formatTwoDecimals(record.pickMoney / 100D)));
                        holder.deductMoneyText.setText(String.format("已扣除手续费￥%s", UiUtil.formatTwoDecimals(record.feeMoney / 100D)));
                        break;
                    // Status 3 shows the amount but replaces the fee line with an underlined red
                    // link that opens HelperCenterActivity.
                    case 3:
                        holder.orderStateText.setTextColor(0xFFEE2C0C);
                        holder.orderStateText.setText("未到账");
                        holder.extractMoneyText.setText(String.format("￥%s", UiUtil.formatTwoDecimals(record.pickMoney / 100D)));
                        holder.deductMoneyText.setText(Html.fromHtml("<u><font color=\"#ee2c0c\">联系客服处理</font></u>"));
                        holder.deductMoneyText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(RewardRecordActivity.this, HelperCenterActivity.class);
                                startActivity(i);
                            }
                        });
                        break;
                }
            }
            return convertView;
        }

        class RecordViewHolder {
            public TextView orderNumText;
            public TextView orderStateText;
            public TextView accountText;
            public TextView applyTimeText;
            public TextView expectedTimeText;
            public TextView extractMoneyText;
            public TextView deductMoneyText;

        }
    }


}
