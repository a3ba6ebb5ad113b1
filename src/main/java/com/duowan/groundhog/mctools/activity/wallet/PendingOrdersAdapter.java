/*
 * Supplies rows for the pending orders list from that activity's records, using the charge record
 * type and the history row layout. Each row shows the product name and status description in a
 * fixed pattern, then the order time with the channel name, then the order amount scaled by 100.
 */
package com.duowan.groundhog.mctools.activity.wallet;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.netapi.PayApi;
import com.selbezo.util.DateUtil;
import com.selbezo.util.DensityUtil;

class PendingOrdersAdapter extends BaseAdapter {
    final MyWalletPendingOrdersActivity activity;

    PendingOrdersAdapter(MyWalletPendingOrdersActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return activity.records.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Inflates a row and tags it with a holder only when no view is passed for reuse; reused
        // rows already carry their PendingOrderViewHolder.
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.my_wallet_list_item_history, null);
            view.setLayoutParams(
                    new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(activity, 60)));
            PendingOrderViewHolder viewHolder = new PendingOrderViewHolder();
            viewHolder.titleView = (TextView) view.findViewById(R.id.text_title);
            viewHolder.summaryView = (TextView) view.findViewById(R.id.text_summary);
            viewHolder.balanceView = (TextView) view.findViewById(R.id.text_balance);
            view.setTag(viewHolder);
        }
        PayApi.ChargeRecord record = activity.records.get(i);
        PendingOrderViewHolder viewHolder = (PendingOrderViewHolder)view.getTag();
        viewHolder.titleView.setText(String.format("%s充值 （%s）", record.productName, record.statusDesc));
        viewHolder.summaryView.setText(String.format("%s %s",
                        DateUtil.formatWithFormat(record.orderTime, DateUtil.dashDateTime),
                        record.channelName));
        // amount is multiplied by 100 and the int cast truncates toward zero, so 12.5 shows as
        // 1250, unlike the history adapters, which print currency.
        viewHolder.balanceView.setText(String.format("%d", (int)(record.amount * 100.0)));
        return view;
    }

    class PendingOrderViewHolder {
        public TextView titleView;
        public TextView summaryView;
        public TextView balanceView;
    }
}
