/*
 * Shows the list of pending charge orders with pull-to-refresh and load-more paging, without the
 * filter popup of the history screens. A single HistoryQuery owned by this activity holds the
 * paging state; its queryType stays at the int default of 0 and its pageIndex starts at 1.
 * Refresh, load-more and the listener built in onCreate share that query the same way the history
 * screens share their selected filter, and records feeds PendingOrdersAdapter.
 */
package com.duowan.groundhog.mctools.activity.wallet;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.netapi.PayApi;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class MyWalletPendingOrdersActivity extends BaseActionBarActivity {
    List<PayApi.ChargeRecord> records;
    private BaseAdapter adapter;
    private PullToRefreshListView listView;
    private PayApi.PayApiListener<PayApi.GetPendingOrdersResult> listener;
    /**
     * Created in onCreate before any listener can fire; the refresh, load-more and response
     * handlers all work on this same object.
     */
    private MyWalletHistoryActivity.HistoryQuery query;

    private void initViews() {
        final MyWalletPendingOrdersActivity activity = this;
        setTitleText("未完成订单");

        adapter = new PendingOrdersAdapter(this);
        listView = (PullToRefreshListView) findViewById(R.id.list);
        listView.getrefreshableView().setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                query.pageIndex =1;
                activity.requestPendingOrders(activity.query);
            }
        });
        listView.getrefreshableView().setOnLoadMoreListener(new PullToRefreshListView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // After a response reports no more data, load-more just ends its loading state.
                if (activity.query.endReached) {
                    activity.listView.getrefreshableView().resetLoadMore();
                } else {
                    // Advanced before requesting so the response's pageIndex can match it; onError
                    // steps it back on failure.
                    ++query.pageIndex;
                    activity.requestPendingOrders(activity.query);
                }
            }
        });
    }

    private void requestPendingOrders(MyWalletHistoryActivity.HistoryQuery query) {
        PayApi.getPendingOrders(MyApplication.getInstance().getCookies(),
                query.queryType, query.pageIndex, listener);
    }

    private void updateEmptyView() {
        View view = records.size() == 0?
                findViewById(R.id.bar_empty):
                findViewById(R.id.bar_empty);
        view.setVisibility(records.size() == 0?View.VISIBLE:View.INVISIBLE);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.my_wallet_activity_pending_orders);

        // Must exist before initViews and setRefreshing, since the refresh listener writes its
        // pageIndex.
        query = new MyWalletHistoryActivity.HistoryQuery();
        records = new ArrayList<PayApi.ChargeRecord>();
        final MyWalletPendingOrdersActivity activity = this;

        listener=new PayApi.PayApiListener<PayApi.GetPendingOrdersResult>() {
            @Override
            public void onError(int code, String msg, Object... params) {
                ToastUtil.show(activity, msg);
                // A failed load-more gives its page back so that the next load-more asks for it again.
                if (activity.query.pageIndex > 1) {
                    --activity.query.pageIndex;
                }
                activity.listView.getrefreshableView().resetLoadMore();
                activity.listView.onRefreshComplete();
                activity.updateEmptyView();
            }

            @Override
            public void onSuccess(PayApi.GetPendingOrdersResult result, Object... objects) {
                MyWalletHistoryActivity.HistoryQuery query = activity.query;
                // Drops a response whose type or page differs from the current query, such as page
                // 2 arriving after a pull refresh has reset the page to 1.
                if (query.queryType != result.queryType
                        || query.pageIndex != result.pageIndex) {
                    Log.e("MyWallet", "MyWalletPendingOrdersActivity onSuccess with an invalid request!");
                    return;
                }

                if (result.items !=null && result.items.list != null) {
                    // Page 1 replaces the records and later pages are appended; a response without
                    // a list leaves them unchanged.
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

        initViews();
        // The first load goes through the list's refresh path rather than a direct call to
        // requestPendingOrders.
        listView.setRefreshing();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
