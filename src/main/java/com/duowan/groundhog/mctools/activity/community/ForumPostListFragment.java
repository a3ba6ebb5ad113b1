/*
 * Shows one forum's posts as a paged pull-to-refresh list, with an optional header of pinned posts
 * above it and an empty-state header below that. A refresh resets paging, and fetchPosts starts
 * the page request chosen by postStatus, plus a pinned-post request when one is needed. Each reply
 * sets its own flag, topPostsLoaded or pageLoaded, and then calls refreshIfReady. The list, the
 * pinned header and the empty view are redrawn only once both flags are true. Pages of 20 are
 * merged into posts, skipping ids already held, and the static title helpers build the
 * icon-prefixed titles each row shows.
 */
package com.duowan.groundhog.mctools.activity.community;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonManager;
import com.duowan.groundhog.mctools.activity.user.UserBadgeRenderer;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.TagImageSpan;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.compat.RuleApiBridge;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.community.Post;
import com.selbezo.model.entity.community.PostList;
import com.selbezo.util.DateUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.Map;

public class ForumPostListFragment extends BaseLoadingFragment implements PullToRefreshBase.OnRefreshListener,
        PullToRefreshListView.LoadMoreListener, ApiCallback2<PostList> {
    /**
     * refreshAndScrollToTop sets this flag. refreshIfReady clears it after it schedules a smooth
     * scroll to position 0. setUserVisibleHint uses it to start a refresh that was deferred while
     * the fragment was hidden.
     */
    private boolean scrollToTopPending;

    /**
     * These are the ordering and filter modes for the list. loadPosts maps each constant to one
     * API call. The code and name values are carried but never read in this class.
     */
    public static enum PostStatus {
        NewestReply(1, "新回复"), NewestPublish(2, "新发帖"), Best(3, "精华"), Recommend(4, "推荐"), Hot(5, "热帖");
        private int code;
        private String name;

        PostStatus(int code, String name) {
            this.code = code;
            this.name = name;
        }

        public int getCode() {
            return code;
        }

        public String getName() {
            return name;
        }
    }

    private PullToRefreshListView pullToRefreshListView;
    private View emptyView;
    private PullToRefreshListView.MyListView listView;
    private PostAdapter adapter;
    /**
     * This is true only when the last page came back with exactly 20 items. A full last page
     * therefore still allows one more request, which then returns fewer items.
     */
    private boolean hasMore;
    /**
     * This is the 1-based page number sent with the next page request. onRefresh resets it to 1,
     * and onApiSuccess advances it only when a page brings items.
     */
    private int pageIndex;
    /**
     * This accumulated list backs the adapter, and onApiSuccess merges new pages into it.
     */
    private PostList posts;
    private PostStatus postStatus = PostStatus.NewestReply;
    private Activity activity;
    /**
     * These are the pinned posts drawn into topPostContainer by showTopPosts. onRefresh empties
     * its list so that a refresh can fetch them again.
     */
    private PostList fetchedPosts;
    private ViewGroup topPostContainer;

    private long forumId;
    private int postType;

    /**
     * Both flags gate refreshIfReady. Each one is cleared when its request starts and set when
     * that request succeeds or fails.
     */
    private boolean topPostsLoaded;
    private boolean pageLoaded;

    /**
     * Fragments are re-created through the public no-argument constructor. forumId and postType
     * then come from the saved Bundle in onActivityCreated and otherwise stay 0.
     */
    public ForumPostListFragment() {

    }

    public ForumPostListFragment(long forumId, int postType) {
        this.forumId = forumId;
        this.postType = postType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_postlist_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This restores the ids written by onSaveInstanceState, which must happen before any
        // request reads forumId or postType.
        if (null != savedInstanceState) {
            forumId = savedInstanceState.getLong("forumId");
            postType = savedInstanceState.getInt("postType");
        }
        activity = this.getActivity();

        pullToRefreshListView = (PullToRefreshListView) getView().findViewById(R.id.post_list);
        listView = pullToRefreshListView.getrefreshableView();
        listView.setHeaderDividersEnabled(false);
        listView.setFooterDividersEnabled(false);

        // Each header is wrapped in a fresh LinearLayout, and only the inner view's visibility is
        // toggled later. The header rows therefore stay registered with the list while their
        // content collapses to nothing.
        topPostContainer = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.topest_post_header, null);
        LinearLayout divLink = new LinearLayout(activity);
        divLink.addView(topPostContainer, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        topPostContainer.setVisibility(View.GONE);
        listView.addHeaderView(divLink);

        // The empty-state view is the second header, so it sits below the pinned posts.
        // updateEmptyView toggles it.
        emptyView = activity.getLayoutInflater().inflate(R.layout.empty_view, null);
        divLink = new LinearLayout(activity);
        divLink.addView(emptyView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        emptyView.setVisibility(View.GONE);
        listView.addHeaderView(divLink);

        pullToRefreshListView.setOnRefreshListener(this);
        listView.setOnLoadMoreListener(this);

        adapter = new PostAdapter();
        listView.setAdapter(adapter);
        // The flag is cleared before the first refresh starts, so this initial load does not
        // trigger a scroll to the top.
        scrollToTopPending = false;
        pullToRefreshListView.setRefreshing();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("forumId", this.forumId);
        outState.putInt("postType", this.postType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding picks up read state changed in ReadPostManager while a post was open, so
        // titles return in the read colors.
        if (getUserVisibleHint() && isAdded() && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This runs on every visibility change, whether the fragment is becoming visible or
        // hidden, while a scroll-to-top refresh is pending. The null check covers calls that
        // arrive before onActivityCreated has found the widget.
        if (scrollToTopPending && pullToRefreshListView != null) {
            pullToRefreshListView.setRefreshing();
        }
    }

    public PullToRefreshListView getPullToRefreshListView() {
        return pullToRefreshListView;
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * This caches a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    private class ViewHolder {
        TextView titleView;
        TextView contentView;
        TextView nameView;
        TextView replyNumView;
        TextView timeView;
        ImageView coverView;
    }

    private class PostAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count is 0 until the first page arrives, because both posts and its list start
            // out null.
            if (posts == null || posts.items == null) {
                return 0;
            }

            return posts.items.size();
        }

        @Override
        public Object getItem(int position) {
            // A position past the end returns null, and getView casts that result without checking
            // it.
            if (posts == null || posts.items == null || position >= posts.items.size()) {
                return null;
            }

            return posts.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports the same id, 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final Post post = (Post) getItem(position);
            View view = null;
            ViewHolder holder = null;
            // A convertView is reused only when its tag is a ViewHolder; any other view gets a
            // freshly inflated row.
            if (convertView != null && convertView.getTag() instanceof ViewHolder) {
                view = convertView;
                holder = (ViewHolder) view.getTag();

            } else {
                view = activity.getLayoutInflater().inflate(R.layout.post_item, null);
                holder = new ViewHolder();
                holder.titleView = (TextView) view.findViewById(R.id.txt_title);
                holder.contentView = (TextView) view.findViewById(R.id.txt_content);
                holder.nameView = (TextView) view.findViewById(R.id.txt_name);
                holder.replyNumView = (TextView) view.findViewById(R.id.txt_reply_num);
                holder.timeView = (TextView) view.findViewById(R.id.txt_time);
                holder.coverView = (ImageView) view.findViewById(R.id.img_cover);
                view.setTag(holder);
            }

            
            // List rows never show the sticky icon. The hot icon is shown only when the post is
            // not also best, so a post with best=1 and hotest=1 gets just the essence icon.
            setTitleSequence(activity, holder.titleView,RuleApiBridge.postTitleRich(activity, post.title, post.parsedContent), false, post.best==1,
                post.recommend==1, post.image==1, post.hotest==1 && post.best!=1,post.referenceResourceFlag==1);
            TopicSpans.appendTopics(activity, holder.titleView, post.topics);
            
            final TextView titleView = holder.titleView;
            final TextView contentView = holder.contentView;
            // The title's line count is known only after layout, so the check is posted to run
            // later. A title wrapped to 2 lines limits the content to 1 line, and any other count
            // allows 2, which keeps row height bounded.
            titleView.post(new Runnable() {
                @Override
                public void run() {
                    if (titleView.getLineCount() == 2) {
                        contentView.setMaxLines(1);
                    } else {
                        contentView.setMaxLines(2);
                    }
                }
            });
            // Plain text goes in first and is replaced only by a non-empty emoticon spannable. A
            // null or empty result from the builder therefore leaves the plain text in place. The
            // third argument is true when the author has a non-empty permItemCodeStr.
            holder.contentView.setText(RuleApiBridge.stripHongbao(post.blankContent));
            SpannableString emoticonSpannable = EmoticonManager.getInstance().buildScaledEmoticonSpannable(
                    activity, RuleApiBridge.stripHongbao(post.blankContent),
                    (post.user != null && !TextUtils.isEmpty(post.user.permItemCodeStr)));
            if (emoticonSpannable != null && emoticonSpannable.length() > 0) {
                holder.contentView.setText(emoticonSpannable);
            }

            // Both branches set both colors, because a recycled row may still carry the other
            // state's colors.
            if (ReadPostManager.getInstance().isRead(post)) {
                holder.titleView.setTextColor(getResources().getColor(R.color.post_title_color_read));
                holder.contentView.setTextColor(getResources().getColor(R.color.post_brief_color_read));
            } else {
                holder.titleView.setTextColor(getResources().getColor(R.color.post_title_color));
                holder.contentView.setTextColor(getResources().getColor(R.color.post_brief_color));
            }

            // Only the first image is used. The row prefers smallImageUrl, falls back to imageUrl,
            // and hides the cover when both are blank.
            if (post.imageList != null && post.imageList.size() > 0) {
                holder.coverView.setVisibility(View.VISIBLE);
                if (!StringUtil.isBlank(post.imageList.get(0).smallImageUrl)) {
                    ImageLoader.loadImage(activity, post.imageList.get(0).smallImageUrl, holder.coverView, true);
                } else if (!StringUtil.isBlank(post.imageList.get(0).imageUrl)) {
                    ImageLoader.loadImage(activity, post.imageList.get(0).imageUrl, holder.coverView, true);
                } else {
                    holder.coverView.setVisibility(View.GONE);
                }
            } else {
                holder.coverView.setVisibility(View.GONE);
            }

            // When postType is 1 the row shows the publish time; otherwise it shows the last reply
            // time. A zero or negative time sets an empty string, so a recycled row does not keep
            // an old time.
            if(postType == 1){
                if(post.publishTime > 0){
                    holder.timeView.setText(DateUtil.formatFriendlyTime(post.publishTime));
                }else{
                    holder.timeView.setText("");
                }
            }else{
                if (post.lastReplyTime > 0) {
                    holder.timeView.setText(DateUtil.formatFriendlyTime(post.lastReplyTime));
                } else {
                    holder.timeView.setText("");
                }
            }
           
            if(post.user == null){
                holder.nameView.setVisibility(View.GONE);
            }else{
                holder.nameView.setText(post.user.getNickName());
                holder.nameView.setVisibility(View.VISIBLE);
            }
            // An author with a non-empty permItemCodeStr gets an orange-red name with the VIP
            // icon. Everyone else gets a tan name with the default icon. setCompoundDrawables uses
            // each drawable's bounds as they are, so the bounds are set first.
            if(post.user != null && !TextUtils.isEmpty(post.user.permItemCodeStr)){
                holder.nameView.setTextColor(0xFFF63D18);
                Drawable drawable =  getResources().getDrawable(R.drawable.vip_icon_small);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                holder.nameView.setCompoundDrawables(drawable, null, null, null); // 设置左图标
            }else{
                holder.nameView.setTextColor(0xFFDDC4A2);
                Drawable drawable =  getResources().getDrawable(R.drawable.name);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                holder.nameView.setCompoundDrawables(drawable, null, null, null); // 设置左图标
            }
            // The badge is appended only after the base name, color and icon are set.
            if(post.user!=null){
                UserBadgeRenderer.appendAuthIcon(activity, holder.nameView, post.user);
            }
            
            holder.replyNumView.setText(formatReplyCount(post.replyCounts));

            // A new listener is attached on every bind and captures this row's post, so a recycled
            // row opens the post it now shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    openPost(post);
                }
            });
            return view;

        }
        
        private String formatReplyCount(int n) {
            return GameUtils.formatNumber(n, "%s");
        }
    }

    /**
     * Posts without tieba are ignored, because the forum id passed on comes from it. The post is
     * marked read before the detail screen starts, so the rebind in onResume shows it in the read
     * colors. The post id is sent as a String.
     */
    public void openPost(Post post) {
        if (post == null || post.tieba == null) {
            return;
        }
        StatisticsUtil.onEvent(activity, "m_all_view_post", (Map) null);

        ReadPostManager.getInstance().markRead(post);

        Intent intent = new Intent();
        intent.setClass(activity, TopicDetailActivity.class);
        intent.putExtra("postId", String.valueOf(post.id));
        intent.putExtra("forumId", post.tieba.id);
        startActivity(intent);
    }

    /**
     * The flag is cleared first, so refreshIfReady waits for this reply. Both isCanceled and the
     * isAdded checks drop replies that arrive after the fragment is detached.
     */
    private void loadTopPosts() {
        topPostsLoaded = false;
        ApiClient.getInstance().getTopPosts(1, forumId, postType, new ApiCallback2<PostList>() {

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onApiSuccess(PostList result) {
                if (!isAdded()) {
                    return;
                }
                topPostsLoaded = true;
                fetchedPosts = result;
                refreshIfReady();
            }

            @Override
            public void onApiFailure(int errorCode, String errorMessage) {
                if (!isAdded()) {
                    return;
                }

                ToastUtil.showToast(activity, errorMessage);
                topPostsLoaded = true; // 出错也置为加载完成，否则列表一直都不刷新出来了
                refreshIfReady();
            }
        });
    }

    /**
     * The flag is cleared before each request. The page size of 20 here must match the size check
     * in onApiSuccess, or hasMore would be wrong. The NewestPublish and Hot calls pass extra fixed
     * arguments.
     */
    private void loadPosts() {
        pageLoaded = false;
        if (postStatus == PostStatus.NewestReply) {
            ApiClient.getInstance().getPostsByReply(pageIndex, 20, forumId, postType, this);
        } else if (postStatus == PostStatus.NewestPublish) {
            ApiClient.getInstance().getPostsByPublish(1, pageIndex, 20, forumId, postType, this);
        } else if (postStatus == PostStatus.Best) {
            ApiClient.getInstance().getBestPosts(pageIndex, 20, forumId, postType, this);
        } else if (postStatus == PostStatus.Recommend) {
            ApiClient.getInstance().getRecommendPosts(pageIndex, 20, forumId, postType, this);
        } else if (postStatus == PostStatus.Hot) {
            ApiClient.getInstance().getHotPosts(pageIndex, 20, forumId, postType, 7, this);
        }
    }

    /**
     * Pinned posts are requested only when postType is negative and none are currently held. In
     * every other case the flag is set at once, so only the page request gates the redraw. For
     * example, a refresh with postType -1 refetches them, a load-more skips them, and postType 0
     * never requests them. When offline, only a toast is shown and neither flag changes.
     */
    private void fetchPosts() {
        if (NetToolUtil.isNetworkAvailable(activity)) {
            if (postType >= 0 || (fetchedPosts != null && fetchedPosts.items != null && fetchedPosts.items.size()>0)) {
                topPostsLoaded = true;
            } else {
                loadTopPosts();
            }
            loadPosts();
        } else {
            ToastUtil.showToast(activity.getApplicationContext(), R.string.connect_net);
        }
    }

    /**
     * The container is rebuilt from scratch on every call. A 1dp divider goes between items but
     * not after the last one, so 3 pinned posts produce 3 items and 2 dividers.
     */
    private void showTopPosts() {
        if (fetchedPosts == null || fetchedPosts.items == null || fetchedPosts.items.size() <= 0) {
            topPostContainer.setVisibility(View.GONE);
            return;
        }
        topPostContainer.setVisibility(View.VISIBLE);
        topPostContainer.removeAllViews();
        for (int i = 0; i < fetchedPosts.items.size(); i++) {
            final Post post = fetchedPosts.items.get(i);
            View div = activity.getLayoutInflater().inflate(R.layout.topest_post_item, null);
            topPostContainer.addView(div);
            // The post is stored in the tag, and the click handler reads it back from there.
            div.setTag(post);
            TextView txtTitle = (TextView) div.findViewById(R.id.txt_title);
            txtTitle.setText(post.title);

            div.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View divClick) {
                    if (divClick.getTag() instanceof Post) {
                        openPost((Post) divClick.getTag());
                    }
                }
            });

            if (i != fetchedPosts.items.size() - 1) {
                View divider = new View(activity);
                divider.setBackgroundResource(R.color.post_list_div_color);
                topPostContainer.addView(divider, LayoutParams.MATCH_PARENT, UiUtil.dpToPx(activity, 1.0F));
            }
        }
    }

    /**
     * The empty view shows only when both the pinned list and the page list are null or empty. For
     * example, 0 pinned posts and 0 page posts show it, while 2 pinned posts and 0 page posts hide
     * it.
     */
    private void updateEmptyView() {
        int postCount = 0;
        if (fetchedPosts != null && fetchedPosts.items != null) {
            postCount += fetchedPosts.items.size();
        }
        if (posts != null && posts.items != null) {
            postCount += posts.items.size();
        }

        if (postCount == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * This does nothing until both requests have finished. It then refreshes the rows, clears the
     * load-more footer, ends the pull spinner, and redraws the header and the empty view.
     */
    public void refreshIfReady() {
        if (topPostsLoaded && pageLoaded) {

            adapter.notifyDataSetChanged();
            listView.resetLoadMore();
            pullToRefreshListView.onRefreshComplete();
            showTopPosts();
            updateEmptyView();
            if (scrollToTopPending) {
                // The scroll is posted so that it runs after the list has laid out the new rows.
                listView.post(new Runnable() {

                    @Override
                    public void run() {
                        listView.smoothScrollToPositionFromTop(0, 0);
                    }
                });
            }
            // The flag is cleared only inside this branch, so a pending scroll survives until both
            // loads complete.
            scrollToTopPending = false;
        }
    }

    @Override
    public boolean isCanceled() {
        return !isAdded();
    }

    /**
     * Replies for the page requests started in loadPosts arrive here, because loadPosts passes
     * this fragment as the callback.
     */
    @Override
    public void onApiSuccess(PostList result) {
        if (!isAdded()) {
            return;
        }

        pageLoaded = true;
        // A page with exactly 20 items leaves paging open. For example, 20 items set hasMore to
        // true, while 13 items or a null result set it to false.
        hasMore = (result != null && result.items != null && result.items.size() == 20);

        // On page 1 the existing items are cleared in place, so a refresh replaces the list. This
        // happens even when the new result is empty, which leaves the list empty.
        if (pageIndex == 1 && posts != null && posts.items != null) {
            posts.items.clear();
        }

        if (result != null && result.items != null && result.items.size() > 0) {
            // The first non-empty result object itself becomes the backing list.
            if (posts == null) {
                posts = result;
            } else {
                if (posts.items == null) {
                    posts.items = new ArrayList<Post>();
                }
                // Each new post is checked against every held post by id, so a post that shifted
                // between pages is not shown twice. For example, with ids 1 to 20 already held, a
                // page containing 20 and 21 appends only 21.
                if (posts.items.size() > 0) {
                    for (Post post : result.items) {
                        boolean exists = false;
                        for (Post existingPost : posts.items) {
                            if (existingPost.id == post.id) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            posts.items.add(post);
                        }
                    }
                } else {
                    posts.items.addAll(result.items);
                }
            }
            // The index advances only when the page brought items, so an empty page is requested
            // again on the next load-more.
            pageIndex++;
        }
        refreshIfReady();
    }

    /**
     * A failure still marks the page as loaded, so the spinner and footer are reset. The toast
     * uses the application context rather than the activity.
     */
    @Override
    public void onApiFailure(int errorCode, String errorMessage) {
        if (!isAdded()) {
            return;
        }
        Toast.makeText(MyApplication.getInstance(), errorMessage, Toast.LENGTH_SHORT).show();
        pageLoaded = true; // 出错也置为加载完成，否则列表一直都不刷新出来了
        refreshIfReady();
    }

    /**
     * This requests the next page, because pageIndex was already advanced by the previous
     * successful page. When no request is made, resetLoadMore is called here, because
     * refreshIfReady will not run to clear the footer.
     */
    @Override
    public void onLoadMore() {
        if (NetToolUtil.isNetworkAvailable(activity)) {
            if (hasMore) {
                fetchPosts();
            } else {
                listView.resetLoadMore();
                ToastUtil.showToast(activity, "没有更多帖子了");
            }
        } else {
            listView.resetLoadMore();
            ToastUtil.showToast(activity.getApplicationContext(), R.string.connect_net);
        }
    }

    /**
     * A refresh restarts at page 1 with paging open. It also empties the pinned list so that
     * fetchPosts requests the pinned posts again. When offline, onRefreshComplete stops the
     * spinner, since no callback will arrive to do it.
     */
    @Override
    public void onRefresh() {
        if (NetToolUtil.isNetworkAvailable(activity)) {
            pageIndex = 1;
            hasMore = true;
            if (fetchedPosts != null && fetchedPosts.items != null) {
                fetchedPosts.items.clear();
            }
            fetchPosts();
        } else {
            pullToRefreshListView.onRefreshComplete();
            ToastUtil.showToast(activity.getApplicationContext(), R.string.connect_net);
        }
    }

    /**
     * When the fragment is not visible, only the flag is set, and setUserVisibleHint starts the
     * refresh later.
     */
    public void refreshAndScrollToTop() {
        scrollToTopPending = true;
        if (isVisible()) {
            pullToRefreshListView.setRefreshing();
        }
    }

    /**
     * Choosing the status already in use does nothing. Any other status reloads the list and
     * scrolls to the top.
     */
    public void setPostStatus(PostStatus status) {
        if (status != postStatus) {
            this.postStatus = status;
            refreshAndScrollToTop();
        }
    }

    /**
     * This String overload and the CharSequence overload below both delegate to the same builder.
     * The CharSequence form keeps any spans already in the title.
     */
    public static void setTitleText(Context context,TextView txt_title, String title, boolean isSticky, boolean isEssense,
                                    boolean isRecommended, boolean isHave, boolean isHot, boolean isRef) {
        readwTitle(context,txt_title, title, isSticky, isEssense, isRecommended, isHave, isHot, isRef);
    }

    public static void setTitleSequence(Context context,TextView txt_title, CharSequence title, boolean isSticky, boolean isEssense,
                                        boolean isRecommended, boolean isHave, boolean isHot, boolean isRef) {
        readwTitle(context,txt_title, title, isSticky, isEssense, isRecommended, isHave, isHot, isRef);
    }

    /**
     * Each enabled flag appends a two-space string with an icon span on its first character. The
     * icons follow a fixed order: sticky, essence, recommended, image, hot, reference. The title
     * is appended after them only when it is non-empty. For example, the essence and image flags
     * with the title "Hi" give four spaces carrying two icons, then "Hi".
     */
    private static void readwTitle(Context context,TextView txt_title, CharSequence title, boolean isSticky, boolean isEssense,
                                   boolean isRecommended, boolean isHave, boolean isHot, boolean isRef) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // span only holds each new piece before it is appended; the text finally shown comes from
        // spannableStringBuilder.
        Spannable span = spannableStringBuilder;
        if (isSticky) {
            span = new SpannableString("  ");
            span.setSpan(new TagImageSpan(context, R.drawable.ding), 0, 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.append(span);
        }
        if (isEssense) {
            span = new SpannableString("  ");
            span.setSpan(new TagImageSpan(context, R.drawable.jing), 0, 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.append(span);
        }
        if (isRecommended) {
            span = new SpannableString("  ");
            span.setSpan(new TagImageSpan(context, R.drawable.jian), 0, 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.append(span);
        }
        if (isHave) {
            span = new SpannableString("  ");
            span.setSpan(new TagImageSpan(context, R.drawable.tu), 0, 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.append(span);
        }
        if (isHot) {
            span = new SpannableString("  ");
            span.setSpan(new TagImageSpan(context, R.drawable.re), 0, 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.append(span);
        }
        if (isRef) {
            span = new SpannableString("  ");
            span.setSpan(new TagImageSpan(context, R.drawable.yuan), 0, 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.append(span);
        }
        if(title!=null&&title.length()>0){
            spannableStringBuilder.append(title);
        }
        CharSequence r = RuleApiBridge.applyOwo(context, spannableStringBuilder);
        // The processed text is used unless it is null or empty, in which case the unprocessed
        // builder is shown instead.
        if (r == null || r.length() == 0) {
            r = spannableStringBuilder;
        }
        txt_title.setText(r);
    }
}
