/*
 * Fetches a topic's posts through CommunityApi, one page at a time, and keeps them in a single
 * list that the inner adapter draws. A pull-down resets page and hasMore, and reaching the list's
 * end asks for the next page only while hasMore holds. Both paths go through loadPosts, whose
 * callback appends the items, moves page forward and notifies the adapter. Reload and load-more
 * share the page fields, and clicks read posts back through the adapter to open the detail screen.
 */
package com.duowan.groundhog.mctools.activity.community;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.callback.remote.CommunityApi;
import com.selbezo.model.entity.community.MPostResult;
import com.selbezo.model.entity.community.Post;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.DateUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab of MTopicDetailActivity: the topic's posts in one order (sortType 1 recommended, 2
 * newest), 20 a page, pulled down to reload and scrolled to the end for more. The first page's
 * topic is shown in the activity's header; a post opens its detail.
 */
public class TopicFragment extends BaseLoadingFragment implements PullToRefreshBase.OnRefreshListener,
        PullToRefreshListView.LoadMoreListener, AdapterView.OnItemClickListener {

    private int sortType;
    private long topicId;
    private PullToRefreshListView pullListView;
    private PullToRefreshListView.MyListView listView;
    private final List<Post> posts = new ArrayList<Post>();
    private final PostAdapter adapter = new PostAdapter();
    /**
     * The 1-based number of the next page to request. It moves forward only when a response brings
     * at least one item.
     */
    private int page = 1;
    /**
     * Set after each response: a page of 20 items keeps it true and a page of 19 makes it false.
     * onRefresh sets it true again.
     */
    private boolean hasMore = true;

    /**
     * Leaves sortType and topicId at zero. On recreation, onActivityCreated fills them from the
     * saved bundle.
     */
    public TopicFragment() {
    }

    public TopicFragment(int sortType, long topicId) {
        this.sortType = sortType;
        this.topicId = topicId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_postlist_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The bundle is non-null only on recreation, and then it holds the keys written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            sortType = savedInstanceState.getInt("sortType");
            topicId = savedInstanceState.getLong("topicId");
        }
        pullListView = (PullToRefreshListView) getView().findViewById(R.id.post_list);
        listView = pullListView.getrefreshableView();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnLoadMoreListener(this);
        pullListView.setOnRefreshListener(this);
        // Comes after every listener is attached, so the refresh this starts reaches onRefresh.
        pullListView.setRefreshing();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("sortType", sortType);
        outState.putLong("topicId", topicId);
        super.onSaveInstanceState(outState);
    }

    public PullToRefreshListView getPullListView() {
        return pullListView;
    }

    public ListView getListView() {
        return listView;
    }

    /** Reloads from the first page, e.g. after the user posted in the topic. */
    public void refresh() {
        // pullListView stays null until onActivityCreated, so a call made earlier does nothing.
        if (pullListView != null) {
            pullListView.setRefreshing();
        }
    }

    @Override
    public void onRefresh() {
        page = 1;
        hasMore = true;
        loadPosts();
    }

    @Override
    public void onLoadMore() {
        if (hasMore) {
            loadPosts();
        } else {
            // With no more pages, the load-more indicator is cleared and no request is sent.
            listView.resetLoadMore();
        }
    }

    private void loadPosts() {
        // Without a network both indicators stop and page and hasMore keep their values, so a
        // retry asks for the same page.
        if (!NetToolUtil.isNetworkAvailable(getActivity())) {
            pullListView.onRefreshComplete();
            listView.resetLoadMore();
            ToastUtil.showToast(getActivity().getApplicationContext(), R.string.connect_net);
            return;
        }
        new CommunityApi(getActivity()).getMTopicDetail(topicId, page, 20, sortType,
                new ApiCallback2<ApiResponse<MPostResult>>() {
                    @Override
                    public void onSuccess(ApiResponse<MPostResult> response) {
                        // The callback can arrive after the fragment is detached. isAdded guards
                        // the view access and the getActivity calls below, and isCanceled reports
                        // the same state.
                        if (!isAdded()) {
                            return;
                        }
                        pullListView.onRefreshComplete();
                        listView.resetLoadMore();
                        MPostResult result = response.getResult();
                        // page still holds the requested number here because it grows only below.
                        // Page 1 replaces the list and hands the topic to the host, which is cast
                        // to MTopicDetailActivity.
                        if (page == 1) {
                            posts.clear();
                            if (result != null && result.topic != null) {
                                ((MTopicDetailActivity) getActivity()).showTopic(result.topic);
                            }
                        }
                        hasMore = result != null && result.items != null && result.items.size() >= 20;
                        if (result != null && result.items != null && result.items.size() > 0) {
                            posts.addAll(result.items);
                            // After two full pages, page is 3. An empty page leaves page as it is,
                            // but it also sets hasMore to false.
                            page++;
                        }
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (!isAdded()) {
                            return;
                        }
                        pullListView.onRefreshComplete();
                        listView.resetLoadMore();
                        // A failure leaves the list, page and hasMore unchanged, so the next load
                        // asks for the same page again.
                        ToastUtil.showToast(getActivity(), msg);
                    }

                    @Override
                    public boolean isCanceled() {
                        return !isAdded();
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem returns null for positions outside the list, and the click is then ignored.
        Post post = (Post) adapter.getItem(position);
        if (post == null) {
            return;
        }
        // The post is marked read before the detail screen opens, so the next bind draws its title
        // in the read color.
        ReadPostManager.getInstance().markRead(post);
        Intent intent = new Intent(getActivity(), TopicDetailActivity.class);
        // The detail screen receives the post id as a string. The forum id is added only when the
        // post carries its tieba.
        intent.putExtra("postId", String.valueOf(post.id));
        if (post.tieba != null) {
            intent.putExtra("forumId", post.tieba.id);
        }
        startActivity(intent);
    }

    private class PostAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return posts.size();
        }

        @Override
        public Object getItem(int position) {
            // The bounds check makes any position outside the list return null instead of
            // throwing.
            return position >= 0 && position < posts.size() ? posts.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // No holder is kept, so every bind looks its views up again with findViewById.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.post_item, null);
            }
            Post post = posts.get(position);
            // The hot flag is passed only for posts that are not best, so best wins when a post is
            // both.
            ForumPostListFragment.setTitleText(getActivity(), (TextView) convertView.findViewById(R.id.txt_title), post.title,
                    post.topest == 1, post.best == 1, post.recommend == 1, post.image == 1,
                    post.hotest == 1 && post.best != 1, post.referenceResourceFlag == 1);
            ((TextView) convertView.findViewById(R.id.txt_content)).setText(post.blankContent);
            ((TextView) convertView.findViewById(R.id.txt_name)).setText(post.user != null ? post.user.getNickName() : "");
            ((TextView) convertView.findViewById(R.id.txt_reply_num)).setText(GameUtils.formatNumber(post.replyCounts, "%s"));
            ((TextView) convertView.findViewById(R.id.txt_time)).setText(DateUtil.formatFriendlyTime(post.createTime));
            ((TextView) convertView.findViewById(R.id.txt_title)).setTextColor(getResources().getColor(
                    ReadPostManager.getInstance().isRead(post) ? R.color.post_title_color_read : R.color.post_title_color));
            return convertView;
        }
    }
}
