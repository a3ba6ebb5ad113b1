/*
 * Shows a paged list of past ranking periods and opens the week-details screen for the one that is
 * tapped. onCreate connects a LoadMoreListview to HistoryAdapter, which reads the shared periods
 * list, and then requests page 1. Each load-more scroll increments page and calls loadPeriods
 * again while hasMore is true. The reply replaces the list on page 1 and appends on later pages.
 * The tips layout is visible whenever the adapter has no rows after a non-null reply.
 */
package com.duowan.groundhog.mctools.activity.wallet.ranking;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.widget.LoadMoreListview;
import com.selbezo.netapi.ChargeRankingApi;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;

public class ActivityRankingHistory extends BaseActionBarActivity {
    private LoadMoreListview listView;

    /**
     * The 1-based number of the last requested page. It is moved back by one when a later page
     * fails or the device is offline, so the next scroll asks for the same page again.
     */
    private int page = 1;
    private ArrayList<ChargeRankingApi.PeriodsItem> periods = new ArrayList<>();

    private HistoryAdapter adapter;

    /**
     * Set true when a page returns at least one item, and false on an empty or missing result. It
     * starts false, so load-more makes no request before the first page has brought rows.
     */
    private boolean hasMore;


    static class ViewHolder {
        protected TextView numberView;
    }

    /**
     * Requests the current page. The list's loading state is finished on every path (offline,
     * success or error) so the list can fire another load-more. Example: offline with page 3 moves
     * page back to 2 and sends no request.
     */
    private void loadPeriods() {
        if (!NetToolUtil.isNetworkAvailable(this)) {
            ToastUtil.showToast(this, R.string.connect_net);
            if (page > 1) {
                page--;
            }
            listView.finishLoading();
            return;
        }
        final ActivityRankingHistory activity = this;
        ChargeRankingApi.loadPeriods(page, new ChargeRankingApi.ResultCallback<ChargeRankingApi.PeriodsListResult>() {
            @Override
            public void onSuccess(ChargeRankingApi.PeriodsListResult result, Object... args) {
                activity.listView.finishLoading();

                // A null reply keeps the current rows and tips unchanged and only stops further
                // paging.
                if (result == null || result.items == null) {
                    activity.hasMore = false;
                    return;
                }

                // Page 1 means a fresh load, so the old rows are dropped before the new ones are
                // added. Later pages append.
                if (activity.page == 1) {
                    activity.periods.clear();
                }

                if (result.items.size() > 0) {
                    activity.hasMore = true;
                    activity.periods.addAll(result.items);
                    adapter.notifyDataSetChanged();
                } else {
                    activity.hasMore = false;
                }

                updateTipsVisibility();
            }

            @Override
            public void onError(int errorCode, String msg, Object... args) {
                ToastUtil.showToast(activity, msg);
                if (activity.page > 1) {
                    activity.page--;
                }

                activity.listView.finishLoading();
            }

            @Override
            public boolean isCanceled() {
                // The reply is ignored once the activity is finishing, so it never updates a
                // closing screen.
                return activity.isFinishing();
            }
        });
    }

    private void updateTipsVisibility() {
        View tipsView = adapter.getCount() == 0? findViewById(R.id.tips_layout) : findViewById(R.id.tips_layout);
        tipsView.setVisibility(adapter.getCount() == 0? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking_history_main);
        setTitleText("土豪充值历史记录");

        listView = (LoadMoreListview) findViewById(R.id.load_more_view);
        adapter = new HistoryAdapter();
        listView.setAdapter(adapter);
        final ActivityRankingHistory activity = this;
        listView.setOnLoadMoreListener(new LoadMoreListview.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // When the last page was empty, the scroll is acknowledged without a request so
                // the loading footer stops.
                if (activity.hasMore) {
                    page++;
                    loadPeriods();
                } else {
                    activity.listView.finishLoading();
                }
            }
        });

        loadPeriods();
        StatisticsUtil.recordEvent(getApplicationContext(), "event_ranking_enter/@item:history", (String) null);
    }

    /**
     * Adapter over periods. Clicks read periods directly by position, so getItem and getItemId are
     * not used to find a row's period.
     */
    class HistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return periods.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when the list offers none to reuse. Its ViewHolder is kept in
            // the view tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_ranking_list_history_week, parent, false);
                holder = new ViewHolder();
                holder.numberView = (TextView) convertView.findViewById(R.id.number);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ChargeRankingApi.PeriodsItem item = periods.get(position);
            holder.numberView.setText(item.periodsName);

            HistoryAdapter adapter = this;
            // The listener is set again on every bind, so a recycled row opens the period it now
            // shows and not the one it was first built for.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(adapter.activity, ActivityRankingHistoryWeekDetails.class);
                    // These extra keys must match the ones ActivityRankingHistoryWeekDetails
                    // reads.
                    intent.putExtra("extra_periods_id", item.id);
                    intent.putExtra("extra_periods_title", item.periodsName);
                    adapter.activity.startActivity(intent);
                }
            });

            return convertView;
        }

        final ActivityRankingHistory activity = ActivityRankingHistory.this;
    }
}
