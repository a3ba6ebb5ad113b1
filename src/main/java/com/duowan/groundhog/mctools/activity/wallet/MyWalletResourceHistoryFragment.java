/*
 * Loads the account's unlocked-resource history from PayApi page by page into a pull-to-refresh
 * list and opens a resource's detail screen on tap. HistoryQueryState holds the query, the page
 * counter and the end-of-data flag. Pull-to-refresh resets to page 1, load-more advances the page,
 * and both call requestHistory, which replies through the one historyListener built in onCreate.
 * On success, page 1 replaces the rows and later pages are appended. Both reply paths stop the
 * spinners and update the empty bar. onCreate must run before onCreateView, because initListView
 * reads state and the adapter reads paidResources.
 */
package com.duowan.groundhog.mctools.activity.wallet;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.resource.ResourceDetailActivity;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.netapi.PayApi;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class MyWalletResourceHistoryFragment extends BaseLoadingFragment {

    /**
     * Defaults: baseTypeId -1, page 1, and emptyHint for the empty text; noMoreData stays false
     * until a reply sets it.
     */
    public static class HistoryQueryState {
        public int baseTypeId = -1;
        public int pageIndex = 1;
        public String emptyHint = "资源";
        public boolean noMoreData;
    }
    private HistoryQueryState state;


    private PayApi.PayApiListener<PayApi.GetResourceHistoryResult> historyListener;
    /**
     * Package-private so that ResourceListAdapter reads it directly; list rows and click positions
     * both index into it.
     */
    List<PayApi.PaidResource> paidResources;

    /**
     * Sends the application's cookies with the query; the reply arrives asynchronously in
     * historyListener.
     */
    private void requestHistory() {
        PayApi.getResourceHistory(MyApplication.getInstance().getCookies(),
                this.state.baseTypeId,
                this.state.pageIndex,
                this.historyListener);
    }

    private PullToRefreshListView listView;
    private BaseAdapter adapter;

    private void initListView(View rootView) {
        final MyWalletResourceHistoryFragment fragment = this;

        this.adapter = new ResourceListAdapter(this);

        listView = (PullToRefreshListView) rootView.findViewById(R.id.list);
        listView.getrefreshableView().setAdapter(this.adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Setting page 1 makes onSuccess clear the old rows before adding the new ones.
                fragment.state.pageIndex = 1;
                fragment.requestHistory();
            }
        });

        // 加载更多
        listView.getrefreshableView().setOnLoadMoreListener(new PullToRefreshListView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (fragment.state.noMoreData) {
                    // Once the server has said there is no more data, only the load-more spinner
                    // is reset and no request is sent.
                    fragment.listView.getrefreshableView().resetLoadMore();
                } else {
                    // pageIndex is advanced before the request, and onError gives it back.
                    fragment.state.pageIndex++;
                    fragment.requestHistory();
                }
            }
        });
        listView.getrefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                PayApi.PaidResource pr = fragment.paidResources.get(position);
                // Records the resource as paid locally for the current account before its detail
                // screen opens.
                PayApi.markPaidLocally(MyApplication.getInstance().getAccountId(), pr.paidObject.getId().longValue(), 100);
                ResourceDetailActivity.startDetailActivity(
                        fragment.getActivity(),
                        pr.paidObject.getBaseTypeId(),
                        pr.paidObject.getId());
                // The event key carries the resource's base type id, so each type is counted
                // apart.
                StatisticsUtil.onEvent(fragment.getActivity(), "mywallet_menu_resource_detail/@baseTypeId:"+pr.paidObject.getBaseTypeId(), "");
            }
        });

        TextView textEmptyView = (TextView)rootView.findViewById(R.id.text_empty);
        // The %s is filled from state.emptyHint, so the empty text follows that field.
        textEmptyView.setText(String.format("暂无已解锁%s", this.state.emptyHint));
    }

    private void updateEmptyView() {
        // INVISIBLE rather than GONE keeps the bar's layout space when rows exist.
        if(this.paidResources.size() ==0){
            getView().findViewById(R.id.bar_empty).setVisibility(View.VISIBLE);
        }else{
            getView().findViewById(R.id.bar_empty).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.state = new HistoryQueryState();
        this.paidResources = new ArrayList<PayApi.PaidResource>();

        final MyWalletResourceHistoryFragment fragment = this;
        this.historyListener = new PayApi.PayApiListener<PayApi.GetResourceHistoryResult>() {
            @Override
            public boolean isCanceled() {
                // Tells PayApi the request is cancelled once the fragment is detached from its
                // activity.
                return fragment.getActivity() == null;
            }

            @Override
            public void onSuccess(PayApi.GetResourceHistoryResult payApiResult, Object... params) {

                if(fragment.getActivity() != null) {
                    // Ignore responses that belong to neither the current type nor the current page
                    if(fragment.state.baseTypeId != payApiResult.baseTypeId &&
                            fragment.state.pageIndex != payApiResult.pageIndex) {
                        Log.e("MyWallet", "MyWalletResourceHistoryFragment onSuccess with an invalid request!");
                    }
                    else {
                        // A null items field leaves the rows untouched, but the end flag, the
                        // spinners and the empty bar are still updated.
                        if(payApiResult.items != null) {
                            // For example, after pull-to-refresh pageIndex is 1, so old rows are
                            // cleared; at page 3 the new items are appended after pages 1 and 2.
                            if(fragment.state.pageIndex == 1) {
                                fragment.paidResources.clear();
                            }
                            fragment.paidResources.addAll(payApiResult.items);
                            fragment.adapter.notifyDataSetChanged();
                        }

                        // Read by the load-more listener to decide whether to request again.
                        fragment.state.noMoreData = payApiResult.noMoreData();
                        fragment.listView.getrefreshableView().resetLoadMore();
                        fragment.listView.onRefreshComplete();
                        fragment.updateEmptyView();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage, Object... params) {
                if(fragment.getActivity() != null) {
                    // On error the rows already loaded are kept. A failed load-more gives its page
                    // back so the next load-more asks for it again.
                    ToastUtil.show(fragment.getActivity(), errorMessage);
                    // For example, a load-more that moved the page from 2 to 3 and failed sets it
                    // back to 2; a failed page-1 refresh stays at 1.
                    if (fragment.state.pageIndex > 1) {
                        --fragment.state.pageIndex;
                    }
                    fragment.listView.getrefreshableView().resetLoadMore();
                    fragment.listView.onRefreshComplete();
                    fragment.updateEmptyView();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with a null parent; the fragment framework attaches the returned view.
        View rootView = inflater.inflate(R.layout.my_wallet_fragment_resource_history, null);
        initListView(rootView);
        // Puts the list into its refreshing state as soon as the view is built.
        this.listView.setRefreshing();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
