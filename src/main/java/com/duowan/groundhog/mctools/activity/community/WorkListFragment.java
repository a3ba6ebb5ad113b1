/*
 * Shows a group's works as a pull-to-refresh list with paged load-more of 20 items per page.
 * onActivityCreated takes groupId from the host intent and attaches WorkListAdapter along with
 * this fragment's refresh and load-more callbacks. onRefresh resets page and hasMore, and
 * onLoadMore increments page. Both call fetchWorks, whose callback replaces items on page 1,
 * appends later pages and sets hasMore from the page size. items, page and hasMore are shared with
 * the adapter, which reads items directly.
 */
package com.duowan.groundhog.mctools.activity.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.DelayedHintFragment;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView.MyListView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.HeadlineEntity;
import com.selbezo.model.entity.community.VfansWorkResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 社区作品信息页
 */
public class WorkListFragment extends DelayedHintFragment implements OnRefreshListener, PullToRefreshListView.LoadMoreListener {
    PullToRefreshListView listView;
    private MyListView contentList;
    BaseAdapter adapter;
    long groupId;
    List<HeadlineEntity> items = new ArrayList<>();
    /**
     * Recomputed from each non-empty page: fewer than 20 results means there are no more pages.
     */
    boolean hasMore = true;
    /**
     * The 1-based number of the last page requested.
     */
    int page = 1;

    public WorkListFragment() {
        adapter = new WorkListAdapter(this);
    }

    private void fetchWorks() {
        if (NetToolUtil.isNetworkAvailable(getActivity())) {
            final WorkListFragment fragment = this;
            // The callback reads the page field itself rather than a copy taken here, so it sees
            // page as it is when the response arrives.
            ApiClient.getInstance().loadGroupWorks(page, 20, groupId, new ApiCallback2<ApiResponse<VfansWorkResult>>() {
                @Override
                public boolean isCanceled() {
                    return !fragment.isAdded();
                }

                @Override
                public void onApiSuccess(ApiResponse<VfansWorkResult> response) {
                    if (getActivity() == null || !fragment.isAdded()) {
                        return;
                    }
                    // Page 1 clears the old items and stops the refresh indicator before any new
                    // data is added, so a refresh with no results leaves an empty list.
                    if (page == 1) {
                        listView.onRefreshComplete();
                        items.clear();
                        adapter.notifyDataSetChanged();
                    }
                    // Reached by every response that passes the check above, so the load-more
                    // footer is released whether or not articles came back.
                    contentList.resetLoadMore();
                    if (response != null && response.isSuccess()
                            && response.getResult() != null && response.getResult().articles != null
                            && response.getResult().articles.size() > 0) {
                        List<HeadlineEntity> results = response.getResult().articles;
                        // For example, 20 results keep hasMore true and allow another page, while
                        // 7 results set it false. A successful response with no articles changes
                        // neither items nor hasMore.
                        if (results == null || results.size() < 20) {
                            hasMore = false;
                        } else {
                            hasMore = true;
                        }
                        items.addAll(results);
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onApiFailure(int code, String msg) {
                    if (getActivity() == null || !fragment.isAdded()) {
                        return;
                    }
                    // A failed refresh empties the list. A failed load-more instead keeps the
                    // items shown.
                    if (page == 1) {
                        listView.onRefreshComplete();
                        items.clear();
                        adapter.notifyDataSetChanged();
                    } else {
                        // A failed load-more asks for the same page next time.
                        page--;
                    }
                    contentList.resetLoadMore();
                    // The server's message is shown as a toast after a failure on any page.
                    ToastUtil.showToast(getActivity(), msg);
                }
            });
        } else {
            ToastUtil.showToast(getActivity().getApplicationContext(), R.string.connect_net);
        }
    }

    public PullToRefreshListView getListView() {
        return listView;
    }

    @Override
    public boolean onLoadHint(boolean hasData) {
        // When there is nothing to show, the list is put into its refreshing state so the first
        // page loads.
        if (!hasData || items.size() < 1) {
            listView.setRefreshing();
        }
        return true;
    }

    @Override
    public void onLoadMore() {
        if (NetToolUtil.isNetworkAvailable(getActivity())) {
            // When hasMore is false, the footer is reset and a toast is shown instead of sending a
            // request.
            if (hasMore) {
                page++;
                fetchWorks();
            } else {
                contentList.resetLoadMore();
                ToastUtil.showToast(getActivity(), "没有更多了");
            }
        } else {
            contentList.resetLoadMore();
            ToastUtil.showToast(getActivity().getApplicationContext(), R.string.connect_net);
        }
    }

    @Override
    public void onRefresh() {
        if (NetToolUtil.isNetworkAvailable(getActivity())) {
            page = 1;
            hasMore = true;
            fetchWorks();
        } else {
            listView.onRefreshComplete();
            ToastUtil.showToast(getActivity().getApplicationContext(), R.string.connect_net);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // groupId defaults to -1 when the intent has no such extra.
        groupId = getActivity().getIntent().getLongExtra("groupId", -1);
        listView = (PullToRefreshListView) getView().findViewById(R.id.list);
        contentList = listView.getrefreshableView();
        contentList.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        contentList.setOnLoadMoreListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vfans_work_fragment, null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
