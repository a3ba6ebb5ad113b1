/*
 * Shows a pull-to-refresh expandable list of reward detail groups with a money summary, and loads
 * each group's orders only when that group is opened. onActivityCreated wires up the list, the
 * adapter and the retry button, then calls refreshData, which either shows the no-connection
 * layout or calls loadDetailPage. A successful page response fills detailItems, which the adapter
 * gets through setGroups, and binds the summary on the first page. Clicking a month calls
 * onMonthClick, which fetches that month's orders with loadOrderDetails and stores them both in
 * detailItems and in the adapter. Each network callback returns early once the fragment is no
 * longer added.
 */
package com.duowan.groundhog.mctools.activity.reward;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshExpandableListView;
import com.selbezo.model.entity.reward.RewardDetailMonthResult;
import com.selbezo.model.entity.reward.RewardDetailResult;
import com.selbezo.netapi.RewardApi;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.netapi.response.RewardCallback;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ToastUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class RewardDetailFragment extends BaseLoadingFragment implements RewardDetailAdapter.OnMonthClickListener, PullToRefreshBase.OnLoadMoreListener, PullToRefreshBase.OnRefreshListener {

    private PullToRefreshExpandableListView refreshLayout;
    private PullToRefreshExpandableListView.MyExpandableListView expandableList;
    private RewardDetailAdapter adapter;
    private LinearLayout connectLayout;
    private TextView connectDescTxt;

    /**
     * Page number sent to getDetailList; nothing in this class changes it from 1, so each
     * successful load replaces detailItems instead of appending to it.
     */
    private int pageIndex = 1;

    private  View noDataView ;

    /**
     * Group data shared with the adapter: loadDetailPage fills it, onMonthClick checks its orders,
     * and loadOrderDetails writes fetched orders into it by position.
     */
    private List<RewardDetailResult.RewardDetailItem> detailItems = new ArrayList<RewardDetailResult.RewardDetailItem>();


    private void bindSummary(RewardDetailResult rewardDetailResult) {
        // Views are looked up from the root of the whole window hierarchy, so the summary
        // TextViews can sit outside this fragment's own layout.
        View v=getView().getRootView();
        TextView totalMoney = (TextView) v.findViewById(R.id.total_money);
        TextView totalRecieveMoney = (TextView) v.findViewById(R.id.total_recieve_money);
        TextView recentRecieveMoney = (TextView) v.findViewById(R.id.recent_recieve_money);
        // A null result or tipInfo leaves the previous summary text in place.
        if (rewardDetailResult != null && rewardDetailResult.tipInfo != null) {
            DecimalFormat df = new DecimalFormat("0.00");
            double balance = rewardDetailResult.tipInfo.balance;
            // balance is divided by 100 and formatted with two decimals, e.g. 1234 shows as 12.34
            // and 5 shows as 0.05.
            totalMoney.setText(df.format(balance / 100));
            totalRecieveMoney.setText(rewardDetailResult.tipInfo.totalTip);
            recentRecieveMoney.setText(rewardDetailResult.tipInfo.yesterdayTip);
        }
    }



    private void refreshData() {
        // Hidden first so that a retry which finds the network clears the no-connection layout;
        // offline, the refresh spinner and loading view are ended so neither keeps showing behind
        // that layout.
        connectLayout.setVisibility(View.GONE);
        if (!NetToolUtil.isNetworkAvailable(getActivity())) {
            refreshLayout.onRefreshComplete();
            hideLoading();
            connectLayout.setVisibility(View.VISIBLE);
        } else {
            loadDetailPage();
        }
    }


    private void loadOrderDetails(final int groupPosition,int year,int month) {
        final RewardDetailFragment fragment = this;
        // Captured now so the success callback can tell whether detailItems still holds this same
        // item at groupPosition.
        final RewardDetailResult.RewardDetailItem item = detailItems.get(groupPosition);
        RewardApi.getInstance().getDetailMonth(MyApplication.getInstance().getCookies(), MyApplication.getInstance().getLoginUserId(),   year, month, new RewardCallback<ApiResponse<RewardDetailMonthResult>>() {

            @Override
            public void onApiFailure(int errorCode, String errorMsg) {
                // On failure the group stays expanded with no orders; since orders is still empty,
                // collapsing and expanding it again requests them again.
                if (!fragment.isAdded()) {
                    return;
                }
            }

            @Override
            public void onApiSuccess(ApiResponse<RewardDetailMonthResult> data) {
                if (!fragment.isAdded()) {
                    return;
                }
                // If a refresh cleared and refilled detailItems while this request ran, the
                // captured item is no longer at groupPosition (indexOf gives -1 or another index),
                // so the orders are not written into a different group. An empty item list leaves
                // orders empty.
                if (data != null && data.getResult() != null && data.getResult().items!=null && data.getResult().items.size()>0 && detailItems.indexOf(item) == groupPosition) {
                    detailItems.get(groupPosition).orders = data.getResult().items;
                    adapter.setOrders(groupPosition, data.getResult().items);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public boolean isCanceled() {
                return !fragment.isAdded();
            }
        });
    }

    private void loadDetailPage() {
        final RewardDetailFragment fragment = this;
        // Requests pages of 20 items using the current login cookies and user id.
        RewardApi.getInstance().getDetailList(MyApplication.getInstance().getCookies(), MyApplication.getInstance().getLoginUserId(), pageIndex, 20, new RewardCallback<ApiResponse<RewardDetailResult>>() {

            @Override
            public void onApiFailure(int errorCode, String errorMsg) {
                if (!fragment.isAdded()) {
                    return;
                }
                hideLoading();
                // The loading view and the pull-to-refresh spinner are ended on failure as well as
                // on success, so neither stays shown.
                refreshLayout.onRefreshComplete();
                ToastUtil.showMessage(getActivity(), errorMsg);
            }

            @Override
            public void onApiSuccess(ApiResponse<RewardDetailResult> data) {
                if (!fragment.isAdded()) {
                    return;
                }
                hideLoading();
                refreshLayout.onRefreshComplete();
                
                if (data != null && data.getResult() != null && data.getResult().items!=null && data.getResult().items.size()>0) {
                    noDataView.setVisibility(View.GONE);
                    // Only the first page resets the list and rebinds the summary; any later page
                    // would append to detailItems.
                    if (pageIndex == 1) {
                        detailItems.clear();
                        bindSummary(data.getResult());
                    }
                    detailItems.addAll(data.getResult().items);

                    adapter.setGroups(detailItems);
                    adapter.notifyDataSetChanged();
                    expandFirstGroup();
                }else{
                    // An empty or null result shows the no-data view but leaves the groups already
                    // in the adapter.
                    noDataView.setVisibility(View.VISIBLE);
                }
                
            }

            @Override
            public boolean isCanceled() {
                return !fragment.isAdded();
            }
        });
        // These run as soon as getDetailList returns, independent of its callback, so the adapter
        // redraws and expands with whatever groups it already holds.
        adapter.notifyDataSetChanged();
        expandFirstGroup();
    }
    
    public void expandFirstGroup(){
        // Guarded because an empty adapter has no group 0 to expand.
        if (adapter.getGroupCount() > 0) {
            expandableList.expandGroup(0);
        }
    }



    @Override
    public void onMonthClick(int groupPosition, int year, int month) {
        // The group is expanded at once; when its orders are not loaded yet it opens empty and
        // fills when loadOrderDetails' callback calls setOrders and notifyDataSetChanged.
        if (expandableList.isGroupExpanded(groupPosition)) {
            expandableList.collapseGroup(groupPosition);
        } else {
            // load the month's orders only if they have not been fetched yet
            if (detailItems == null || detailItems.get(groupPosition).orders ==null || detailItems.get(groupPosition).orders.size()<1) {
               loadOrderDetails(groupPosition,year,month);
            }
            expandableList.expandGroup(groupPosition);
        }
    }

    @Override
    public void onRefresh() {
        // Unlike the offline path in refreshData, a pull-to-refresh without network keeps the
        // current list and the connect layout hidden, and only shows a toast.
        if (NetToolUtil.isNetworkAvailable(getActivity())) {
            refreshData();
        } else {
            refreshLayout.onRefreshComplete();
            ToastUtil.showShort(getActivity(), R.string.connect_net);
        }

    }


    @Override
    public void onLoadMore() {
        // No further page is requested; the load-more state is ended and a toast is shown.
        expandableList.finishLoadMore();
        ToastUtil.showShort(getActivity(),"没有更多");
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reward_detail_fragment, null);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        refreshLayout = (PullToRefreshExpandableListView) getView().findViewById(R.id.item_list);
        adapter = new RewardDetailAdapter(getActivity(), this);
        noDataView = getView().findViewById(R.id.no_data);
        // The adapter and the load-more and group-click listeners go on the inner list view, while
        // the refresh listener goes on the wrapper.
        expandableList = refreshLayout.getrefreshableView();

        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning false leaves expand and collapse on group clicks to the
                // ExpandableListView's default handling.
                return false;
            }
        });

        refreshLayout.setOnRefreshListener(this);
        expandableList.setOnLoadMoreListener(this);
        expandableList.setAdapter(adapter);
        connectDescTxt = (TextView) getView().findViewById(R.id.connnet_desc);
        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        // The retry button on the no-connection layout runs refreshData again.
        getView().findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshData();
            }
        });
        // hideLoading later runs either from the offline path of refreshData or from one of the
        // loadDetailPage callbacks.
        showLoading();
        refreshData();
    }
}
