/*
 * Shows one group's posts as a paged pull-to-refresh list, with a header of top posts above it.
 * onActivityCreated reads groupId from the host intent, wires the list to a PostAdapter and calls
 * setRefreshing. onRefresh resets page to 1 and onLoadMore advances page; both then call
 * loadPosts, which fetches top posts only while none are held and always requests the current
 * page. A response is dropped if the fragment is detached or page has moved on since the request
 * was sent. Page one replaces posts and later pages append to it, and the adapter reads that list
 * directly.
 */
package com.duowan.groundhog.mctools.activity.community;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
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

public class NewestFragment extends BaseLoadingFragment
        implements PullToRefreshBase.OnRefreshListener, PullToRefreshListView.LoadMoreListener {
    PullToRefreshListView pullListView;
    private MyListView listView;

    /**
     * Read from the intent extra "groupId", defaulting to -1, and sent with both the page request
     * and the top-post request.
     */
    long groupId;

    /**
     * Page number of the latest request: onRefresh sets it to 1, onLoadMore increments it, and a
     * failed request for a later page decrements it so the next load asks for the same page again.
     */
    int page;

    /**
     * True when the last page returned at least 20 items, the page size requested; onRefresh also
     * sets it to true.
     */
    boolean hasMore;
    /**
     * Header posts; an empty or failed response keeps the ones already held, and loadPosts skips
     * the fetch while this list has entries.
     */
    private List<Post> topPosts = new ArrayList<Post>();

    /**
     * Backing list that PostAdapter reads for its count and rows.
     */
    List<Post> posts = new ArrayList<Post>();

    BaseAdapter adapter = new PostAdapter(this);

    private ViewGroup headerContainer;

    /**
     * Picks the small image url, falling back to the normal and then the big one.
     */
    String pickImageUrl(List<ImageUrl> list, int index) {

        if (list != null) {
            String result = list.get(index).smallImageUrl;
            if (StringUtils.isEmpty(result)) {
                result = list.get(index).imageUrl;
            }
            if (StringUtils.isEmpty(result)) {
                result = list.get(index).bigImageUrl;
            }
            return result;
        }
        return null;
    }


    void openPostDetail(Post post){
        // The forum id comes from post.tieba, so posts without it open nothing.
        if(post==null||post.tieba==null)return;
        Intent intent = new Intent(getActivity(), VFansTopicDetailActivity.class);
        intent.putExtra("postId", String.valueOf(post.id));
        intent.putExtra("forumId", post.tieba.id);
        startActivity(intent);
        StatisticsUtil.logEvent(getActivity(), "vfan_tie_click", null);
    }

    private void requestPosts() {
        // Captured at send time; both callbacks compare it with the current page, so a page 3
        // response that arrives after a refresh reset page to 1 is discarded.
        final int requestPage = page;
        // Asks for 20 items per page, the same number that onApiSuccess uses as the hasMore
        // threshold.
        ApiClient.getCommunityApi().getPostList(2, this.page, 20, groupId, -1, new ApiCallback2<PostList>() {
            @Override
            public boolean isCanceled() {
                return !NewestFragment.this.isAdded();
            }

            @Override
            public void onApiSuccess(PostList res) {
                if (!isAdded() || requestPage != page)
                    return;
                // A first-page result replaces the list, while any later page is appended below
                // the rows already shown.
                if (page == 1) {
                    posts.clear();
                }
                if (res != null) {
                    if (res.items != null && res.items.size() > 0) {
                        posts.addAll(res.items);
                    }
                }
                // Example: 20 items give hasMore true, 7 items give false, and a null response or
                // null items give false.
                hasMore = res != null && res.items != null && res.items.size() >= 20;
                // Both the pull-down indicator and the load-more footer are reset, because the
                // same callback serves refreshes and load-more.
                pullListView.onRefreshComplete();
                listView.resetLoadMore();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onApiFailure(int code, String message) {
                if (!isAdded() || requestPage != page)
                    return;
                // Rolls back the increment made by onLoadMore, so page keeps pointing at the last
                // page that loaded.
                if (page > 1) {
                    page--;
                }
                pullListView.onRefreshComplete();
                listView.resetLoadMore();
            }
        });

    }

    private void fetchTopPosts() {
        ApiClient.getCommunityApi().getTopPostList(2, this.groupId, -1, new ApiCallback2<PostList>() {

            @Override
            public void onApiSuccess(PostList res) {
                if (getActivity() == null || !isAdded())
                    return;
                if (res != null) {
                    if (res.items != null && res.items.size() > 0) {
                        // The list is cleared only once a non-empty result has arrived, so an
                        // empty response leaves the current header in place.
                        topPosts.clear();
                        topPosts.addAll(res.items);
                        renderTopPosts();
                    }
                }
            }

            @Override
            public void onApiFailure(int code, String message) {
                if (getActivity() == null || !isAdded())
                    return;
                ToastUtil.show(getActivity(), message);
            }

            @Override
            public boolean isCanceled() {
                return !NewestFragment.this.isAdded();
            }
        });
    }

    private void renderTopPosts() {
        // With no top posts the header container is hidden, so only the post list shows.
        if (getActivity() != null && isAdded() && topPosts != null && topPosts.size() > 0) {
            headerContainer.setVisibility(View.VISIBLE);
            // Clears earlier rows so that rendering again does not duplicate them.
            headerContainer.removeAllViews();

            for (int i = 0; i < topPosts.size(); i++) {
                final Post post = topPosts.get(i);
                if(post==null)continue;
                View itemView = getActivity().getLayoutInflater().inflate(R.layout.topest_post_item, null);
                headerContainer.addView(itemView);
                // The click listener reads the post back from this tag.
                itemView.setTag(post);

                final TextView title = (TextView) itemView.findViewById(R.id.txt_title);
                if (!StringUtils.isEmpty(post.title)) {
                    title.setText(post.title);
                }

                itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (v.getTag() instanceof Post) {
                            Post post = (Post) v.getTag();
                            openPostDetail(post);
                        }
                    }
                });
                // Dividers go between rows only: 3 top posts give 2 dividers, each 1dp tall.
                if (i != topPosts.size() - 1) {
                    View div = new View(getActivity());
                    div.setBackgroundResource(R.color.post_list_div_color);
                    headerContainer.addView(div, LayoutParams.MATCH_PARENT, UiUtil.dpToPx(getActivity(), 1.0F));
                }

            }

        } else {
            headerContainer.setVisibility(View.GONE);
        }

    }

    /**
     * 加载列表
     */
    public boolean loadPosts() {
        // 如果网络可用

        boolean isNet = NetToolUtil.isNetworkAvailable(getActivity());
        if (isNet) {
            // Top posts are requested only while none are held, so a refresh after a successful
            // fetch keeps the current header.
            if (this.topPosts == null || topPosts.size() == 0) {
                fetchTopPosts();
            }
            requestPosts();
            return true;
        } else {
            // Returns false without touching page or the list indicators; callers that need the
            // indicators reset do it themselves.
            ToastUtil.show(getActivity().getApplicationContext(), R.string.connect_net);
            return false;
        }
    }

    public PullToRefreshListView getListView() {
        return this.pullListView;
    }

    @Override
    public void onLoadMore() {
        if (NetToolUtil.isNetworkAvailable(getActivity())) {
            if (hasMore) {
                // Must be incremented before loadPosts, since requestPosts reads page when it
                // builds the request.
                page++;
                // 加载列表信息
                loadPosts();
            } else {
                // Clears the footer's loading state, because no request will be sent to clear it.
                listView.resetLoadMore();
                ToastUtil.show(getActivity(), "没有更多帖子了");
            }
        } else {
            listView.resetLoadMore();
            ToastUtil.show(getActivity().getApplicationContext(), R.string.connect_net);
        }
    }

    @Override
    public void onRefresh() {
        boolean isNet = NetToolUtil.isNetworkAvailable(getActivity());
        if (isNet) {
            this.page = 1;
            this.hasMore = true;
            ((VFansActivity) getActivity()).loadVfansInfo();
            loadPosts();// 刷新列表信息

        } else {
            // No request is made, so the pull indicator is stopped here.
            pullListView.onRefreshComplete();
            ToastUtil.show(getActivity().getApplicationContext(), R.string.connect_net);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        groupId = getActivity().getIntent().getLongExtra("groupId", -1);
        headerContainer = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.vfans_topest_post_header, null);

        // The container sits inside a wrapper that is added once as the list header;
        // renderTopPosts only toggles the container's visibility and refills it.
        LinearLayout headerLayout = new LinearLayout(getActivity());
        headerLayout.addView(headerContainer, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Stays hidden until renderTopPosts finds at least one top post.
        headerContainer.setVisibility(View.GONE);

        pullListView = (PullToRefreshListView) getView().findViewById(R.id.post_list);

        listView = pullListView.getrefreshableView();

        // The header is added before setAdapter, which older ListView versions require.
        listView.addHeaderView(headerLayout);
        listView.setAdapter(adapter);
        pullListView.setOnRefreshListener(this);
        listView.setOnLoadMoreListener(this);
        pullListView.setRefreshing();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent; the layout must contain the post_list view that
        // onActivityCreated looks up.
        return inflater.inflate(R.layout.vfans_newest_fragment, null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
