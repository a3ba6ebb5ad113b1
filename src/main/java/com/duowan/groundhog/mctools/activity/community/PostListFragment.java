/*
 * Shows the posts of one group in a pull-to-refresh list with paged load-more, 20 posts per page.
 * onActivityCreated reads groupId from the host intent and connects the list to PostListAdapter
 * and to this fragment's refresh and load-more callbacks. onRefresh resets page to 1 and hasMore,
 * while onLoadMore advances page. Both go through fetchPosts to requestPosts, whose callback
 * clears posts on page 1, appends the results and stops the list indicators. posts, page and
 * hasMore are shared between the adapter and the callbacks, and the adapter reads posts directly.
 */
package com.duowan.groundhog.mctools.activity.community;

import android.content.Context;
import android.content.Intent;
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
import com.selbezo.model.entity.ImageUrl;
import com.selbezo.model.entity.StringUtils;
import com.selbezo.model.entity.community.Post;
import com.selbezo.model.entity.community.PostList;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 圈子帖子列表页(布局vfans_owner_fragment)
 */
public class PostListFragment extends DelayedHintFragment implements OnRefreshListener, PullToRefreshListView.LoadMoreListener {
    PullToRefreshListView listView;
    private MyListView contentList;
    BaseAdapter adapter;
    /**
     * Read from the activity intent's groupId extra; it is -1 when the extra is absent.
     */
    long groupId;
    List<Post> posts = new ArrayList<Post>();
    /**
     * Set false only when a page comes back empty; onRefresh sets it true again.
     */
    boolean hasMore = true;
    /**
     * The 1-based number of the last page requested. onLoadMore increments it before the request,
     * and a failed load-more decrements it.
     */
    int page = 1;


    public PostListFragment() {
        adapter = new PostListAdapter(this);
    }

    /**
     * Picks a URL for the image at index by trying smallImageUrl, then imageUrl, then bigImageUrl;
     * for example, an empty small URL and a non-empty imageUrl return imageUrl. A null list
     * returns null, and the result is empty when all three are empty. The index must be inside the
     * list.
     */
    String pickImageUrl(List<ImageUrl> imglist, int index) {
        String url = null;
        if (imglist != null) {
            url = imglist.get(index).smallImageUrl;
            if (StringUtils.isEmpty(url)) {
                url = imglist.get(index).imageUrl;
            }
            if (StringUtils.isEmpty(url)) {
                url = imglist.get(index).bigImageUrl;
            }
        }
        return url;
    }

    void openPostDetail(Post post) {
        // A post without its tieba is not opened, since forumId comes from it, so such taps do
        // nothing.
        if (post == null || post.tieba == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), VFansTopicDetailActivity.class);
        intent.putExtra("postId", String.valueOf(post.id));
        intent.putExtra("forumId", post.tieba.id);
        startActivity(intent);
        // Logs the vfan_tie_click statistics event after starting the detail activity.
        StatisticsUtil.onEvent((Context) getActivity(), "vfan_tie_click", (Map) null);
    }

    private void fetchPosts() {
        if (NetToolUtil.isNetworkAvailable(getActivity())) {
            requestPosts();
        } else {
            ToastUtil.showToast(getActivity().getApplicationContext(), R.string.connect_net);
        }
    }

    private void requestPosts() {
        final PostListFragment fragment = this;
        // Asks for 20 posts per page. The page sent is kept and compared with page when the
        // response arrives.
        final int requestPage = page;
        ApiClient.getInstance().loadGroupPosts(page, 20, groupId, new ApiCallback2<PostList>() {
            @Override
            public boolean isCanceled() {
                // The request is treated as canceled once the fragment is no longer added.
                return !fragment.isAdded();
            }

            @Override
            public void onApiSuccess(PostList result) {
                // A response for any page other than the current one is ignored. For example, a
                // page 3 load-more that answers after a refresh has reset page to 1 is dropped.
                if (getActivity() == null || !fragment.isAdded() || requestPage != page) {
                    return;
                }
                // Page 1 replaces the list; later pages append to it.
                if (page == 1) {
                    posts.clear();
                }
                if (result != null && result.items != null && result.items.size() > 0) {
                    posts.addAll(result.items);
                } else {
                    // An empty or missing page ends paging, while a short but non-empty page
                    // leaves hasMore true.
                    hasMore = false;
                }
                listView.onRefreshComplete();
                contentList.resetLoadMore();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onApiFailure(int code, String msg) {
                if (getActivity() == null || !fragment.isAdded() || requestPage != page) {
                    return;
                }
                // On failure, page 1 is left as it is, so the current posts stay on screen.
                if (page > 1) {
                    page--;
                }
                // A failure shows no message. It stops the refresh and load-more indicators and
                // steps page back so a failed load-more page is requested again.
                listView.onRefreshComplete();
                contentList.resetLoadMore();
            }
        });
    }

    public PullToRefreshListView getListView() {
        return listView;
    }

    @Override
    public boolean onLoadHint(boolean hasData) {
        // When there is nothing to show, the list is put into its refreshing state so the first
        // page loads.
        if (!hasData || posts.size() < 1) {
            listView.setRefreshing();
        }
        return true;
    }

    @Override
    public void onLoadMore() {
        if (NetToolUtil.isNetworkAvailable(getActivity())) {
            // When there are no more pages, the load-more footer is reset and a toast is shown
            // instead of sending a request.
            if (hasMore) {
                page++;
                fetchPosts();
            } else {
                contentList.resetLoadMore();
                ToastUtil.showToast(getActivity(), "没有更多帖子了");
            }
        } else {
            contentList.resetLoadMore();
            ToastUtil.showToast(getActivity().getApplicationContext(), R.string.connect_net);
        }
    }

    @Override
    public void onRefresh() {
        if (NetToolUtil.isNetworkAvailable(getActivity())) {
            // A refresh restarts at page 1 and reloads the group info through the host, which must
            // be a VFansActivity or the cast throws, before fetching posts.
            page = 1;
            hasMore = true;
            ((VFansActivity) getActivity()).loadVfansInfo();
            fetchPosts();
        } else {
            // When offline, the refresh indicator is stopped so the list does not stay in its
            // refreshing state.
            listView.onRefreshComplete();
            ToastUtil.showToast(getActivity().getApplicationContext(), R.string.connect_net);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        groupId = getActivity().getIntent().getLongExtra("groupId", -1);
        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        listView = (PullToRefreshListView) getView().findViewById(R.id.post_list);
        contentList = listView.getrefreshableView();
        contentList.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        contentList.setOnLoadMoreListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vfans_owner_fragment, null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
