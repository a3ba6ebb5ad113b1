/*
 * Shows a paged list of one user's forum posts or forum replies, chosen by ContentType, inside a
 * pull-to-refresh list. onRefresh resets the paging cursor, and loadData dispatches to loadPosts
 * or loadReplies, whose callbacks append each page to posts or replies and notify the matching
 * adapter. onLoadMore repeats loadData while hasMore holds. The two adapters render rows and open
 * topic, forum or profile screens on taps. In reply rows the forum name is drawn as a ForumSpan
 * badge; LinkTouchMethod routes taps on that badge, while the title's own click listener handles
 * taps elsewhere by checking that no selection was set.
 */
package com.duowan.groundhog.mctools.activity.community;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonManager;
import com.duowan.groundhog.mctools.activity.user.UserBadgeRenderer;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.compat.RuleApiBridge;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.community.Forum;
import com.selbezo.model.entity.community.Post;
import com.selbezo.model.entity.community.PostList;
import com.selbezo.model.entity.community.PostReply;
import com.selbezo.model.entity.community.PostReplyList;
import com.selbezo.util.DateUtil;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.Map;

/**
 * 我的提的帖子和我的回复公用的Fragment
 */
public class MyPostReplyFragment extends BaseLoadingFragment implements PullToRefreshBase.OnRefreshListener, PullToRefreshListView.LoadMoreListener {

    /**
     * Only one of the two adapters is created, in onActivityCreated, according to type; the other
     * stays null for the life of the fragment.
     */
    private PostAdapter postAdapter;
    private ReplyAdapter replyAdapter;
    /**
     * Defaults to Post, so a fragment built through the empty constructor lists posts unless saved
     * state says otherwise.
     */
    private ContentType type = ContentType.Post;
    private PullToRefreshListView pullRefreshList;
    private PullToRefreshListView.MyListView listView;
    /**
     * One-based page number sent with each request: onRefresh sets it to 1, and each successful
     * response adds one, even when the page came back empty.
     */
    private int pageIndex;
    /**
     * True while the last page returned a full 20 items; onLoadMore only requests another page
     * while this holds.
     */
    private boolean hasMore;
    private ArrayList<Post> posts = new ArrayList<Post>();
    private ArrayList<PostReply> replies = new ArrayList<PostReply>();
    private View connectView;
    private RelativeLayout noDataLayout;
    private ImageView noDataImage;
    private TextView noDataTips;
    /**
     * Cursor sent with the page request: -1 on refresh, then the id of the last post or the
     * commentId of the last reply received.
     */
    private long lastItemId;
    /**
     * The user whose posts or replies are listed; compared with the logged-in user id to pick the
     * empty-list wording.
     */
    private long userId;

    public MyPostReplyFragment() {

    }

    /**
     * Used when creating the fragment in code; type and userId also go into the saved state so
     * they survive recreation through the empty constructor.
     */
    public MyPostReplyFragment(ContentType type, long userId) {
        this.type = type;
        this.userId = userId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.my_post_reply_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When the system recreates the fragment through the empty constructor, type and userId
        // would otherwise be lost, so they are read back from the keys written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            type = (ContentType) savedInstanceState.getSerializable("contentType");
            userId = savedInstanceState.getLong("userId");
        }
        noDataLayout = (RelativeLayout) getView().findViewById(R.id.rl_nodata);
        noDataImage = (ImageView) getView().findViewById(R.id.tv_no_data);
        pullRefreshList = (PullToRefreshListView) getView().findViewById(R.id.listview);
        listView = pullRefreshList.getrefreshableView();
        pullRefreshList.setOnRefreshListener(this);
        listView.setOnLoadMoreListener(this);
        // The adapter is picked once here; every later branch on type assumes the matching adapter
        // and list field are the ones in use.
        if (type == ContentType.Post) {
            postAdapter = new PostAdapter();
            listView.setAdapter(postAdapter);

        } else {
            replyAdapter = new ReplyAdapter();
            listView.setAdapter(replyAdapter);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (type == ContentType.Post) {
                    // The bounds check guards against a click arriving for a position the posts
                    // list does not hold, so get never throws here.
                    if (posts.size() > position) {
                        Post post = posts.get(position);
                        if (post != null) {
                            Intent intent = null;
                            // A forum with typeId 2 opens the VFans topic screen; every other
                            // post, including one with no forum, opens the regular topic screen.
                            if (post.tieba != null && post.tieba.typeId == 2) {
                                intent = new Intent(getActivity(), VFansTopicDetailActivity.class);
                            } else {
                                intent = new Intent(getActivity(), TopicDetailActivity.class);
                            }
                            if (post.tieba != null) {
                                intent.putExtra("forumId", post.tieba.id);
                            }
                            // The post id is passed as a String extra, not a long, so the
                            // receiving screen has to read it as a String.
                            intent.putExtra("postId", String
                                    .valueOf(post.id));
                            startActivity(intent);
                            //统计帖子查看数
                            StatisticsUtil.logEvent((Context) getActivity(), "m_mypostreply_view_post", (Map<String, String>) null);
                            StatisticsUtil.logEvent((Context) getActivity(), "m_all_view_post", (Map<String, String>) null);
                        }
                    }
                } else {
                    if (replies.size() > position) {
                        PostReply reply = replies.get(position);
                        if (reply != null) {
                            //统计帖子查看数
                            StatisticsUtil.logEvent((Context) getActivity(), "m_mypostreply_view_post", (Map<String, String>) null);
                            StatisticsUtil.logEvent((Context) getActivity(), "m_all_view_post", (Map<String, String>) null);
                            // A reply opens its parent topic, with the floor number and comment id
                            // as String extras so the topic screen can locate that comment.
                            startActivity(new Intent(getActivity(), TopicDetailActivity.class)
                                    .putExtra("postId", "" + reply.tieId)
                                    .putExtra("floorCount", "" + reply.floorCount)
                                    .putExtra("commentId", "" + reply.commentId)
                            );
                        }
                    }
                }
            }
        });
        connectView = getView().findViewById(R.id.connect);
        connectView.findViewById(R.id.btn_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryConnect();
            }
        });
        noDataTips = (TextView) getView().findViewById(R.id.no_data_tips);

        // Chooses between the "my posts/replies" and "their posts/replies" empty-list texts by
        // whether the listed user is the logged-in one.
        if(userId==MyApplication.getInstance().getLoginUserId()){
            noDataTips.setText(getResources().getString(type == ContentType.Post?R.string.community_no_topics_post:R.string.community_no_topics_reply));
        }else{
            noDataTips.setText(getResources().getString(type == ContentType.Post?R.string.community_no_topics_post_ta:R.string.community_no_topics_reply_ta));
        }

        // Puts the list into its refreshing state, and this fragment is the registered refresh
        // listener, so the first page is requested without a user pull.
        pullRefreshList.setRefreshing();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the same keys that onActivityCreated reads back.
        outState.putSerializable("contentType", type);
        outState.putLong("userId",userId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Bound to the retry button on the no-network view: it hides that view, shows the list again
     * and restarts the refresh from page one.
     */
    public void retryConnect() {
        showContent();
        pullRefreshList.setRefreshing();
    }

    public static enum ContentType {
        Post, //帖子
        Reply//回复
    }

    /**
     * Shared by refresh and load-more; without a network it swaps the list for the connect view
     * and sends no request.
     */
    private void loadData() {
        if (!NetToolUtil.isNetworkAvailable(getActivity())){
            showNoNetwork();
            return;
        }

        if (type == ContentType.Post) {
            loadPosts();
        } else {
            loadReplies();
        }
    }

    private void loadPosts(){
        // Sends the current pageIndex and lastItemId; isCanceled returning true once the fragment
        // is detached lets the client drop the response.
        ApiClient.getCommunityApi().getUserPosts(userId, pageIndex, lastItemId, new ApiCallback2<PostList>() {
            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onApiSuccess(PostList data) {
                // The isAdded check repeats the cancel test, because views and getActivity are
                // unusable after detach.
                if (isAdded()) {
                    // Load-more and refresh indicators are cleared before the data is read, so
                    // they stop even when data is null.
                    hasMore = false;
                    listView.resetLoadMore();
                    pullRefreshList.onRefreshComplete();
                    if (data != null) {
                        // A page of 20 or more items is taken to mean another page may exist; for
                        // example, 20 items gives hasMore true, while a later page of 7 gives
                        // false and further load-more shows the no-more toast.
                        if (data.items != null && data.items.size() >= 20) {
                            hasMore = true;
                        } else {
                            hasMore = false;
                        }
                        // Page 1 means a refresh, so the old rows are dropped before the new ones
                        // are added; later pages append.
                        if (pageIndex == 1) {
                            posts.clear();
                        }
                        pageIndex++;
                        if (data.items != null && data.items.size() > 0) {
                            // The last item's id becomes the cursor for the next request; on an
                            // empty page the previous cursor is kept.
                            lastItemId = data.items.get(data.items.size() - 1).id;
                            posts.addAll(data.items);
                        }
                        postAdapter.notifyDataSetChanged();
                    }
                    // The empty layout replaces the list whenever nothing has been loaded,
                    // including after a null response on the first page.
                    if (posts.size() == 0) {
                        pullRefreshList.setVisibility(View.GONE);
                        noDataLayout.setVisibility(View.VISIBLE);
                    } else {
                        noDataLayout.setVisibility(View.GONE);
                        pullRefreshList.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onApiFailure(int resultCode, String errString) {
                if (isAdded()) {
                    // On failure the rows already shown are kept; only the indicators stop, and
                    // hasMore is cleared so load-more stops until the next refresh.
                    pullRefreshList.onRefreshComplete();
                    listView.resetLoadMore();
                    hasMore = false;
                    if (posts.size() == 0) {
                        pullRefreshList.setVisibility(View.GONE);
                        noDataLayout.setVisibility(View.VISIBLE);
                    } else {
                        noDataLayout.setVisibility(View.GONE);
                        pullRefreshList.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    private void loadReplies(){
        // Same flow as loadPosts, but for replies; the cursor is the commentId of the last reply
        // instead of a post id.
        ApiClient.getCommunityApi().getUserReplies(userId, pageIndex, lastItemId, new ApiCallback2<PostReplyList>() {
            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onApiSuccess(PostReplyList data) {
                if (isAdded()) {
                    hasMore = false;
                    listView.resetLoadMore();
                    pullRefreshList.onRefreshComplete();
                    if (data != null) {
                        if (data.items != null && data.items.size() >= 20) {
                            hasMore = true;
                        } else {
                            hasMore = false;
                        }
                        if (pageIndex == 1) {
                            replies.clear();
                        }
                        pageIndex++;
                        if (data.items != null && data.items.size() > 0) {
                            // Replies are paged by comment id, because a reply row is identified
                            // by its comment rather than its post.
                            lastItemId = data.items.get(data.items.size() - 1).commentId;
                            replies.addAll(data.items);
                        }
                        replyAdapter.notifyDataSetChanged();
                    }
                    //无数据提醒
                    if (replies.size() == 0) {
                        pullRefreshList.setVisibility(View.GONE);
                        noDataLayout.setVisibility(View.VISIBLE);
                    } else {
                        noDataLayout.setVisibility(View.GONE);
                        pullRefreshList.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onApiFailure(int resultCode, String errString) {
                // Mirrors the post failure path: existing replies stay, and the empty layout shows
                // only when none were ever loaded.
                if (isAdded()) {
                    pullRefreshList.onRefreshComplete();
                    listView.resetLoadMore();
                    hasMore = false;
                    if (replies.size() == 0) {
                        pullRefreshList.setVisibility(View.GONE);
                        noDataLayout.setVisibility(View.VISIBLE);
                    } else {
                        noDataLayout.setVisibility(View.GONE);
                        pullRefreshList.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Hides the list, but not the empty-data layout, behind the connect view with its retry
     * button.
     */
    private void showNoNetwork() {
        pullRefreshList.setVisibility(View.GONE);
        connectView.setVisibility(View.VISIBLE);
    }

    private void showContent() {
        pullRefreshList.setVisibility(View.VISIBLE);
        connectView.setVisibility(View.GONE);
    }

    @Override
    public void onLoadMore() {
        if (NetToolUtil.isNetworkAvailable(getActivity())) {
            if (hasMore) {
                // loadData uses the pageIndex and lastItemId left by the previous successful
                // response, so this fetches the next page.
                loadData();
            } else {
                listView.resetLoadMore();
                ToastUtil.showToast(getActivity(), "没有更多内容了");
            }
        } else {
            listView.resetLoadMore();
            ToastUtil.showToastRes(getActivity().getApplicationContext(), R.string.connect_net);
        }
    }

    @Override
    public void onRefresh() {
        if (NetToolUtil.isNetworkAvailable(getActivity())) {
            pageIndex = 1;
            // -1 marks "no cursor yet" for the first page request.
            lastItemId = -1;
            hasMore = true;
            loadData();
        } else {
            pullRefreshList.onRefreshComplete();
            ToastUtil.showToastRes(getActivity().getApplicationContext(), R.string.connect_net);
        }
    }

    /**
     * Image span that draws a fixed-size badge in place of the forum name and remembers the forum
     * to open when the badge is tapped.
     */
    private class ForumSpan extends ImageSpan {

        private Forum forum;
        private int width;
        private int height;

        /**
         * The badge is 60 by 20 dp, converted to pixels once here; getSize and draw both use these
         * sizes instead of the drawable's own bounds.
         */
        public ForumSpan(Forum forum) {
            super(getResources().getDrawable(R.drawable.message_main_page_bt), ALIGN_BASELINE);
            this.forum = forum;
            width = DensityUtil.dipToPx(getActivity(), 60);
            height = DensityUtil.dipToPx(getActivity(), 20);
        }

        /**
         * Not a ClickableSpan, so it is only reached through LinkTouchMethod when the touch lands
         * inside the span.
         */
        public void onForumClick(View widget) {
            //点击帖子中的贴吧
            if (forum != null) {
                //开启社区吧页面
                Intent intent = new Intent(getActivity(), ForumActivity.class);
                intent.putExtra("forum", forum);
                startActivity(intent);
            }
        }

        /**
         * Reports the badge width as the span's advance, and, when asked for line metrics, sets
         * them from the badge height and a quarter of the font height.
         */
        @Override
        public int getSize(Paint paint, CharSequence text,
                           int start, int end,
                           Paint.FontMetricsInt fm) {
            Rect d = new Rect(0, 0, width, height);
            if (fm != null) {
                Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
                int fontHeight = fmPaint.bottom - fmPaint.top;
                int drHeight = d.bottom - d.top;
                // Example: a 20 dp badge of 60 px and a font 40 px tall give centerY 10, top 20
                // and bottom 40, so ascent and top become -40 and descent and bottom become 20.
                int centerY = fontHeight / 4;

                int top = drHeight / 2 - centerY;
                int bottom = drHeight / 2 + centerY;

                fm.ascent = -bottom;
                fm.top = -bottom;
                fm.bottom = top;
                fm.descent = top;
            }
            // The width is returned whatever the text, so the badge always takes 60 dp of the
            // line.
            return width;
        }

        /**
         * Draws the badge drawable, then paints the spanned characters (the forum name) over it in
         * 10 dp white text.
         */
        @Override
        public void draw(Canvas canvas, CharSequence text,
                         int start, int end, float x,
                         int top, int y, int bottom, Paint paint) {

            // These calls change the Paint object passed in by the layout, setting its size and
            // colour before the text metrics are read.
            paint.setTextSize(DensityUtil.dipToPxFloat(getActivity(), 10.0F));
            paint.setColor(getResources().getColor(R.color.white));
            Paint.FontMetricsInt fm = paint.getFontMetricsInt();

            Drawable d = getDrawable();
            d.setBounds(0, 0, width, height);
            canvas.save();
            // The drawable is shifted 3 dp down from the canvas top, and up again by the font
            // descent when the span uses baseline alignment.
            int transY = DensityUtil.dipToPx(getActivity(), 3);
            if (mVerticalAlignment == ALIGN_BASELINE) {
                transY -= fm.descent;
            }
            // save and restore keep this translation from moving the text drawn afterwards.
            canvas.translate(x, transY);
            d.draw(canvas);
            canvas.restore();
            paint.setTextAlign(Paint.Align.LEFT);
            Rect bound = new Rect();
            String content = text.subSequence(start, end).toString();
            paint.getTextBounds(content, 0, content.length(), bound);
            // The text is centred in the width-by-height box measured from the canvas origin,
            // without the x offset; for example, a 180 px wide badge and 90 px wide text put the
            // text at x 45.
            canvas.drawText(content, (width - bound.width()) / 2, (height + bound.height()) / 2, paint);
        }
    }

    /**
     * Row adapter over the fragment's posts list; it reads the list directly, so rows change only
     * after loadPosts calls notifyDataSetChanged.
     */
    class PostAdapter extends BaseAdapter {
        class PostViewHolder {
            TextView postTimeView;
            TextView postTitleView;
            TextView descView;
            TextView forumView;
            TextView likeView;
            ImageView dingImage;
            ImageView jingImage;
            ImageView topImage;
            ImageView replyImage;
            ImageView iconImage;
        }

        @Override
        public int getCount() {
            return posts == null ? 0 : posts.size();
        }

        @Override
        public Post getItem(int position) {
            return posts == null ? null : posts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id; nothing here depends on stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final PostViewHolder holder;
            final View view;
            final Post post = posts.get(position);
            // Standard holder reuse: views are looked up once per inflated row and found again
            // through the tag when a row is recycled.
            if (convertView == null) {
                holder = new PostViewHolder();
                view = getActivity().getLayoutInflater().inflate(R.layout.item_community_my_topics_post, null);
                holder.postTimeView = (TextView) view.findViewById(R.id.time);
                holder.postTitleView = (TextView) view.findViewById(R.id.title);
                holder.descView = (TextView) view.findViewById(R.id.desc);
                holder.forumView = (TextView) view.findViewById(R.id.type);
                holder.likeView = (TextView) view.findViewById(R.id.like);
                holder.dingImage = (ImageView) view.findViewById(R.id.img_ding);
                holder.jingImage = (ImageView) view.findViewById(R.id.img_jing);
                holder.topImage = (ImageView) view.findViewById(R.id.img_tu);
                holder.replyImage = (ImageView) view.findViewById(R.id.img_re);
                holder.iconImage = (ImageView) view.findViewById(R.id.iv_icon);
                view.setTag(holder);
            } else {
                holder = ((PostViewHolder) convertView.getTag());
                view = convertView;
            }

            // Every visible field is set again on each bind, so a recycled row does not keep the
            // previous post's badges or texts.
            if (post != null) {
                holder.jingImage.setVisibility(post.best == 1 ? View.VISIBLE : View.GONE);
                holder.topImage.setVisibility(post.image == 1 ? View.VISIBLE : View.GONE);
                // The hot badge appears only for posts that are hot but not marked best, so both
                // badges never show together.
                holder.replyImage.setVisibility(post.hotest == 1 && post.best != 1 ? View.VISIBLE : View.GONE);

                holder.postTimeView.setText(DateUtil.formatFriendlyTime(post.createTime));
                holder.postTitleView.setText(RuleApiBridge.postTitleRich(getActivity(), post.title, post.parsedContent));
                // Plain text is set first and replaced only when the emoticon builder returns
                // non-empty text, so a null or empty result leaves the plain text in place.
                holder.descView.setText(RuleApiBridge.stripHongbao(post.blankContent));
                SpannableString emoticonText = EmoticonManager.getInstance().buildScaledEmoticonSpannable(getActivity(), RuleApiBridge.stripHongbao(post.blankContent), post.user!=null && !TextUtils.isEmpty(post.user.permItemCodeStr));
                if(emoticonText!=null && emoticonText.length()> 0){
                    holder.descView.setText(emoticonText);
                }
                if (post.tieba != null) {
                    // A non-blank post type name is preferred over the forum name as the label.
                    holder.forumView.setText(post.tieType != null && !StringUtil.isBlank(post.tieType.name) ? post.tieType.name : post.tieba.name);
                    holder.forumView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (post != null) {
                                Intent intent = new Intent(getActivity(), ForumActivity.class);
                                intent.putExtra("forum", post.tieba);
                                // The post type id is passed as -1 when the post has no type.
                                intent.putExtra("postType", post.tieType == null ? -1 : post.tieType.id);
                                startActivity(intent);
                            }
                        }
                    });
                } else {
                    holder.forumView.setText("xx贴吧");
                }
                holder.likeView.setText(GameUtils.formatCount(post.replyCounts, "%1$s"));
                // A thumbnail is shown only when the first image has a URL; otherwise the icon is
                // hidden so a recycled row shows no stale picture.
                if(post.imageList!=null && post.imageList.size()>0 && post.imageList.get(0).imageUrl != null)
                {
                    holder.iconImage.setVisibility(View.VISIBLE);
                    ImageLoader.loadThumbnail(getActivity(), post.imageList.get(0).imageUrl, holder.iconImage, true);
                }else{
                    holder.iconImage.setVisibility(View.GONE);
                }
            }
            return view;
        }
    }

    /**
     * Lazily created single instance shared by every reply row of this fragment.
     */
    public LinkTouchMethod getTouchMethod() {
        // This is created on first use and kept for this fragment instance.
        if (touchMethod == null) {
            touchMethod = new LinkTouchMethod();
        }
        return touchMethod;
    }

    private LinkTouchMethod touchMethod;

    /**
     * Movement method that treats a touch on a ForumSpan like a link: ACTION_DOWN selects the
     * span's range and ACTION_UP fires its click.
     */
    class LinkTouchMethod extends LinkMovementMethod {
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Converts the touch point from view coordinates to layout coordinates by removing
                // padding and adding scroll, before finding the character offset.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // Both arrays hold spans covering the touched offset; a ClickableSpan is checked
                // before a ForumSpan, and only the first match of each is used.
                ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
                ForumSpan[] forums = buffer.getSpans(off, off, ForumSpan.class);

                if (links.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        links[0].onClick(widget);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer,
                                buffer.getSpanStart(links[0]),
                                buffer.getSpanEnd(links[0]));
                    }
                    // Returning true consumes the event over a span.
                    return true;
                } else if (forums.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        forums[0].onForumClick(widget);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer,
                                buffer.getSpanStart(forums[0]),
                                buffer.getSpanEnd(forums[0]));
                    }
                    return true;
                } else {
                    // A touch outside every span clears the selection; the title's click listener
                    // treats a cleared selection as a tap outside the forum badge.
                    Selection.removeSelection(buffer);
                }
            }
            return super.onTouchEvent(widget, buffer, event);
        }
    }

    /**
     * Row adapter over the fragment's replies list, showing the author, the reply, the comment it
     * answered and the parent post's title line.
     */
    class ReplyAdapter extends BaseAdapter {
        class ReplyViewHolder {
            ImageView avatarView;
            TextView nameView;
            TextView timeView;
            TextView floorView;
            TextView contentView;
            View replyLayout;
            View beReplyLayout;
            TextView beReplyNameView;
            TextView beReplyFloorView;
            TextView beReplyContentView;
            TextView postTitleView;
            ImageView authImageView;
        }

        @Override
        public int getCount() {
            return replies == null ? 0 : replies.size();
        }

        @Override
        public PostReply getItem(int position) {
            return replies == null ? null : replies.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ReplyViewHolder holder;
            final View view;
            if (convertView == null) {
                holder = new ReplyViewHolder();
                view = getActivity().getLayoutInflater().inflate(R.layout.item_community_my_topics_reply, null);
                holder.avatarView = (ImageView) view.findViewById(R.id.profile);
                holder.authImageView = (ImageView) view.findViewById(R.id.auth_type_image);
                holder.replyLayout = view.findViewById(R.id.reply_layout);
                holder.nameView = (TextView) view.findViewById(R.id.name);
                holder.timeView = (TextView) view.findViewById(R.id.time);
                holder.floorView = (TextView) view.findViewById(R.id.floor_num);
                holder.contentView = (TextView) view.findViewById(R.id.content);
                holder.beReplyLayout = view.findViewById(R.id.bereply_layout);
                holder.beReplyNameView = (TextView) view.findViewById(R.id.bereply_name);
                holder.beReplyFloorView = (TextView) view.findViewById(R.id.bereply_floor_num);
                holder.beReplyContentView = (TextView) view.findViewById(R.id.bereply_content);
                holder.postTitleView = (TextView) view.findViewById(R.id.post_title);
                view.setTag(holder);
            } else {
                holder = ((ReplyViewHolder) convertView.getTag());
                view = convertView;
            }

            // The reply is fetched after the holder is ready and captured as final by every click
            // listener below, so each tap acts on the row's current reply.
            final PostReply postReply = replies.get(position);
            if (postReply != null) {
                if (postReply.user != null && !StringUtil.isBlank(postReply.user.getAvatarUrl())) {
                    ImageLoader.loadAvatarImage(getActivity(), postReply.user.getAvatarUrl(), holder.avatarView);
                } else {
                    holder.avatarView.setImageResource(R.drawable.user_profile_default);
                }
                // The verification badge shows only for a user with a positive auth status and a
                // non-blank badge URL.
                if (postReply.user != null && postReply.user.userAuthStatus > 0 && !StringUtil.isBlank(postReply.user.authTypeImgUrl)) {
                    holder.authImageView.setVisibility(View.VISIBLE);
                    ImageLoader.loadImage(getActivity(), postReply.user.authTypeImgUrl, holder.authImageView);
                } else {
                    holder.authImageView.setVisibility(View.GONE);
                }

                holder.nameView.setText(postReply.user != null && !StringUtil.isBlank(postReply.user.getNickName()) ? postReply.user.getNickName() : "");
                // Renders the nickname with badges into nameView, after the plain nickname has
                // been set on the line before.
                UserBadgeRenderer.setNicknameWithBadges(getActivity(), holder.nameView, postReply.user, postReply.user != null && !TextUtils.isEmpty(postReply.user.permItemCodeStr), false, false, false, null);
                holder.timeView.setText(DateUtil.formatFriendlyTime(postReply.publishTime));
                // Example: floorCount 12 shows as 回复在12楼.
                holder.floorView.setText(String.format("回复在%d楼", postReply.floorCount));
                holder.contentView.setText(postReply.content);
                SpannableString emoticonText = EmoticonManager.getInstance().buildScaledEmoticonSpannable(getActivity(), postReply.content, postReply.user!=null && !TextUtils.isEmpty(postReply.user.permItemCodeStr));
                if(emoticonText!=null && emoticonText.length() > 0){
                    holder.contentView.setText(emoticonText);
                }
                holder.beReplyNameView.setText(postReply.beUser != null && !StringUtil.isBlank(postReply.beUser.getNickName()) ? postReply.beUser.getNickName() : "");
                holder.beReplyFloorView.setText(postReply.beComment != null ? postReply.beComment.floorCount + "楼" : "");
                holder.beReplyContentView.setText(postReply.beComment != null && !StringUtil.isBlank(postReply.beComment.content) ? postReply.beComment.content : "");
                // The emoticon text for the quoted comment is built from what the view now holds,
                // which is the comment content or an empty string.
                SpannableString beEmoticonText = EmoticonManager.getInstance().buildScaledEmoticonSpannable(getActivity(), holder.beReplyContentView.getText()!=null?holder.beReplyContentView.getText().toString():"", postReply.beUser!=null && !TextUtils.isEmpty(postReply.beUser.permItemCodeStr));
                if(beEmoticonText!=null && beEmoticonText.length() > 0){
                    holder.beReplyContentView.setText(beEmoticonText);
                }
                // The quoted block shows only when both the replied-to user and the replied-to
                // comment are present.
                holder.beReplyLayout.setVisibility(postReply.beUser != null && postReply.beComment != null ? View.VISIBLE : View.GONE);
                String replyName = "";
                String replyTitle = "";
                String replyCount = String.format("%d评论", postReply.tieReplyCounts);
                if (postReply.tieba != null) {
                    replyName = postReply.tieba.name;
                }
                replyTitle = postReply.tieTitle;
                String prefix;
                if (StringUtil.isBlank(replyName)) {
                    prefix = "原贴: " + replyTitle;
                } else {
                    prefix = replyName + " " + replyTitle;
                }
                // Example: forum name Maps, title Hello and 5 replies give "Maps Hello5评论": the
                // badge covers offsets 0 to 4, and the size and colour spans cover "5评论" from the
                // prefix length 10 to the end.
                String content = prefix + replyCount;
                SpannableString result = new SpannableString(content);

                // The forum badge and the custom touch method are attached only when a forum name
                // exists; otherwise the line starts with the 原贴 prefix and has no badge.
                if (!StringUtil.isBlank(replyName)) {
                    result.setSpan(new ForumSpan(postReply.tieba), 0, replyName.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.postTitleView.setMovementMethod(getTouchMethod());
                }
                // AbsoluteSizeSpan with true reads 12 as dp, so the reply count is drawn at 12 dp
                // whatever the title's text size.
                result.setSpan(new AbsoluteSizeSpan(12, true), prefix.length(), prefix.length() + replyCount.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                result.setSpan(new ForegroundColorSpan(0xffddc4a2), prefix.length(), prefix.length() + replyCount.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.postTitleView.setText(result);
            } else {
                // A null reply still gets a row, with every field blanked so recycled content does
                // not leak into it.
                holder.avatarView.setImageResource(R.drawable.user_profile_default);
                holder.authImageView.setVisibility(View.GONE);
                holder.nameView.setText("");
                holder.timeView.setText("");
                holder.floorView.setText("");
                holder.contentView.setText("");
                holder.beReplyNameView.setText("");
                holder.beReplyFloorView.setText("");
                holder.beReplyContentView.setText("");
                holder.postTitleView.setText("");
            }

            holder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is set even for a null reply, so the null checks inside it are
                    // what stop navigation.
                    if (postReply == null || postReply.user == null) {
                        return;
                    }
                    startActivity(new Intent(getActivity(), UserHomePageActivity.class).putExtra("userId", postReply.user.getUserId()));
                }
            });

            holder.replyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (postReply == null) {
                        return;
                    }

                    //统计评论查看数
                    StatisticsUtil.logEvent((Context) getActivity(),  "m_mypostreply_view_post",   (Map<String, String>) null);
                    StatisticsUtil.logEvent((Context) getActivity(), "m_all_view_post", (Map<String, String>) null);

                    startActivity(new Intent(getActivity(), TopicDetailActivity.class)
                            .putExtra("postId", "" + postReply.tieId)
                            .putExtra("floorCount", "" + postReply.floorCount)
                            .putExtra("commentId", "" + postReply.commentId)
                    );
                }
            });

            holder.beReplyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (postReply == null || postReply.beComment == null) {
                        return;
                    }

                    //统计评论查看数
                    StatisticsUtil.logEvent((Context) getActivity(),  "m_mypostreply_view_post",   (Map<String, String>) null);
                    StatisticsUtil.logEvent((Context) getActivity(), "m_all_view_post", (Map<String, String>) null);

                    Intent intent = new Intent(getActivity(), TopicDetailActivity.class)
                            .putExtra("postId", "" + postReply.tieId);
                    if (postReply.beComment != null) {
                        intent.putExtra("floorCount", "" + postReply.beComment.floorCount)
                                .putExtra("commentId", "" + postReply.beComment.commentId);
                    }
                    startActivity(intent);
                }
            });

            holder.postTitleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView tv = (TextView) v;
                    // A selection is set only by LinkTouchMethod on ACTION_DOWN over the forum
                    // badge, so -1 at both ends means the tap hit the rest of the title and should
                    // open the post instead of the forum.
                    if (tv.getSelectionStart() == -1 && tv.getSelectionEnd() == -1 && postReply != null) {
                        //点击评论中贴吧外的其他部分，进入帖子
                        //统计帖子查看数
                        StatisticsUtil.logEvent((Context) getActivity(),  "m_mypostreply_view_post",   (Map<String, String>) null);
                        StatisticsUtil.logEvent((Context) getActivity(), "m_all_view_post", (Map<String, String>) null);
                        Intent intent = new Intent(getActivity(), TopicDetailActivity.class)
                                .putExtra("postId", "" + postReply.tieId);
                        if (postReply.tieba != null) {
                            intent.putExtra("forumId", postReply.tieba.id);
                        }
                        startActivity(intent);
                    }
                }
            });

            return view;
        }
    }

    /**
     * Exposes the inner list view; it is null until onActivityCreated has run.
     */
    public ListView getListView() {
        return listView;
    }

}
