/*
 * Shows the consumption history as a paged, pull-to-refresh list for the filter selected in the
 * base class. A refresh resets the selected query to page 1, a load-more bumps its page, and both
 * send requestHistory with the application's cookies. The listener built in onCreate checks each
 * response against the selected query and then replaces or extends records. The paging fields of
 * that shared HistoryQuery are the only state linking these handlers.
 */
package com.duowan.groundhog.mctools.activity.wallet;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.listener.EditListVisibility;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.netapi.PayApi;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class MyWalletConsumeHistoryActivity extends MyWalletHistoryActivity {
    /**
     * Data source read directly by ConsumeHistoryAdapter; it is cleared on page 1 and appended on
     * later pages.
     */
    List<PayApi.ConsumeRecord> records;
    private BaseAdapter adapter;
    private PullToRefreshListView listView;
    private PayApi.PayApiListener<PayApi.GetConsumeHistoryResult> listener;

    /**
     * All requests report to the listener field, which onCreate assigns before initFilters wires
     * up refresh and load-more.
     */
    private void requestHistory(HistoryQuery query) {
        PayApi.getConsumeHistory(MyApplication.getInstance().getCookies(),
                query.queryType, query.pageIndex, listener);
    }

    private void initFilters() {
        final MyWalletConsumeHistoryActivity activity = this;
        setResourceToggleListener(new EditListVisibility() {
            @Override
            public void onHide() {
                activity.dismissPopup();
            }

            @Override
            public void onShow() {
                activity.showPopup();
            }
        });

        adapter = new ConsumeHistoryAdapter(this);
        listView = (PullToRefreshListView) findViewById(R.id.list);
        listView.getrefreshableView().setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                HistoryQuery query = activity.getSelectedQuery();
                query.pageIndex =1;
                activity.requestHistory(query);
            }
        });
        listView.getrefreshableView().setOnLoadMoreListener(new PullToRefreshListView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                HistoryQuery query = activity.getSelectedQuery();
                // After a response reports no more data, load-more just ends its loading state
                // without a request.
                if (query.endReached) {
                    activity.listView.getrefreshableView().resetLoadMore();
                } else {
                    // Advanced before sending so the response's pageIndex can be matched; a
                    // failure steps it back in onError.
                    ++query.pageIndex;
                    activity.requestHistory(query);
                }
            }
        });
    }

    private void updateEmptyView() {
        View view = records.size() == 0?
                findViewById(R.id.bar_empty):
                findViewById(R.id.bar_empty);
        view.setVisibility(records.size() == 0?View.VISIBLE:View.INVISIBLE);
    }

    @Override
    public void onQuerySelected(HistoryQuery query) {
        setTitleText(String.format("%s消费记录", query.label));
        // No request is sent here; the refresh listener set in initFilters resets the page to 1
        // and calls requestHistory.
        listView.setRefreshing();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.my_wallet_activity_consume_history);

        records = new ArrayList<PayApi.ConsumeRecord>();
        final MyWalletConsumeHistoryActivity activity = this;

        listener=new PayApi.PayApiListener<PayApi.GetConsumeHistoryResult>() {
            @Override
            public void onError(int code, String msg, Object... params) {
                ToastUtil.show(activity, msg);
                // A failed load-more gives its page back, so the next load-more asks for it again.
                HistoryQuery query = activity.getSelectedQuery();
                // On a failed refresh the page stays at 1.
                if (query.pageIndex > 1) {
                    --query.pageIndex;
                }
                activity.listView.getrefreshableView().resetLoadMore();
                activity.listView.onRefreshComplete();
                activity.updateEmptyView();
            }

            @Override
            public void onSuccess(PayApi.GetConsumeHistoryResult result, Object... objects) {
                HistoryQuery query = activity.getSelectedQuery();
                // Stale responses are ignored: if the user switches filter while the old one's
                // page is loading, its queryType no longer matches and nothing is merged.
                if (query.queryType != result.queryType
                        || query.pageIndex != result.pageIndex) {
                    Log.e("MyWallet", "MyWalletConsumeHistoryActivity onSuccess with an invalid request!");
                    return;
                }

                // Page 1 replaces the records and later pages are appended. A response without a
                // list leaves the records unchanged, but it still updates endReached and the
                // indicators.
                if (result.items !=null && result.items.list != null) {
                    if (result.pageIndex == 1) {
                        activity.records.clear();
                    }
                    activity.records.addAll(result.items.list);
                    activity.adapter.notifyDataSetChanged();
                }

                query.endReached = result.noMoreData();
                activity.listView.getrefreshableView().resetLoadMore();
                activity.listView.onRefreshComplete();
                activity.updateEmptyView();
            }
            @Override
            public boolean isCanceled(){
                // Reports the request as canceled once the activity is finishing.
                return activity.isFinishing();
            }
        };

        // Runs after setContentView and after the listener exists, because both methods depend on
        // the list view and the listener.
        initFilters();
        onQuerySelected(getSelectedQuery());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
