/*
 * Shows the signed-in user's own comments as an expandable list: each group row is one comment and
 * its child rows are that comment's first replies, capped at replyLimit. loadComments requests the
 * page numbered pageIndex, appends it to comments, then calls loadReplies, which fires one reply
 * request per new comment and stores each reply list in replyMap under the comment id.
 * CommentAdapter reads both comments and replyMap, so every callback that changes either calls
 * notifyDataSetChanged. onLoadMore uses the page info in the last response to decide whether to
 * fetch again. A separate status request on create sets reportEnabled, which the report action in
 * the reply popup checks.
 */
package com.duowan.groundhog.mctools.activity.mycomment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.callback.ActivityCallback;
import com.duowan.groundhog.mctools.activity.common.UserReportActivity;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.duowan.groundhog.mctools.activity.user.message.CommentAllReplyActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.AppUtil;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.LoadMoreExpandableListview;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.callback.ApiCallback3;
import com.selbezo.model.entity.CommentFunctionStatus;
import com.selbezo.model.entity.CommentReplyItem;
import com.selbezo.model.entity.MyComment;
import com.selbezo.model.entity.MyCommentResponse;
import com.selbezo.model.result.CommentReplyLikeResult;
import com.selbezo.model.result.CommentReplyResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.DateUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyCommentActivity extends BaseActionBarActivity implements LoadMoreExpandableListview.OnLoadMoreListener {
    CommentAdapter adapter;
    /**
     * Last response from loadComments, kept so onLoadMore can read its page count and index; stays
     * null until the first response arrives.
     */
    MyCommentResponse response = null;
    List<MyComment> comments = new ArrayList<MyComment>();
    LoadMoreExpandableListview listView;
    TextView noCommentView;
    /**
     * Static, so one Toast built from the application context is shared and reused by showToast
     * across instances, replacing the text instead of stacking toasts.
     */
    private static Toast toast;
    LinearLayout connectLayout;
    /**
     * Optional hook run on every touch of the list; the list's touch listener checks it for null
     * first.
     */
    private ActivityCallback touchListener = null;
    private View loadingView;
    private ImageView loadingImage;
    TextView connectDescView;
    /**
     * Number of the next page to request; starts at 1 and only advances after a successful
     * response that carries a comment list.
     */
    int pageIndex = 1;
	private Activity context = null;
	/**
	 * Reply lists keyed by comment id, filled by loadReplies, read by the adapter for child rows
	 * and edited in place by sendLike when a like succeeds.
	 */
	private Map<Long , List<CommentReplyItem>> replyMap = new HashMap<Long , List<CommentReplyItem>>();
	/**
	 * Most child rows shown per comment; the row at index replyLimit - 1 also shows the link to
	 * all replies.
	 */
	private int replyLimit = 5;
    /**
     * Defaults to true, so reporting stays allowed if the status request fails or never returns.
     */
    private boolean reportEnabled = true;


    /**
     * Sends a like for one reply with the app's base params, token and user id; on success it
     * bumps that reply's like count in replyMap so the list updates without reloading.
     */
    private void sendLike(final String commentId, final String replyId) {
        Map<String, String> baseParams = ((MyApplication)context.getApplicationContext()).getBaseParams();
        String sessionId = ((MyApplication)context.getApplicationContext()).getToken();
        long uid = ((MyApplication)context.getApplicationContext()).getLoginUserId();
        ApiClient.getCommentApi().likeReply(baseParams, sessionId, uid, commentId, replyId, new ApiCallback2<CommentReplyLikeResult>() {
            @Override
            public boolean isCanceled() {
                return isFinishing();
            }

            @Override
            public void onFailure(int resultCode, String msg) {
                ToastUtil.showToast(context, msg);
            }

            @Override
            public void onSuccess(CommentReplyLikeResult result) {
                // The response may arrive after the screen is closing; updating views then is
                // skipped.
                if (isFinishing()) {
                    return;
                }
                if(result != null&&result.getReplyLight()!=null){
                    // The comment and reply ids come from the server result, not from the tapped
                    // row, so only the matching entry in replyMap is increased by one.
                    List<CommentReplyItem> sublist = replyMap.get(result.getReplyLight().getCommentId());
                    if(sublist != null){
                        for(CommentReplyItem item : sublist){
                            if(item.getReplyId() == result.getReplyLight().getReplyId()){
                                item.setLightCounts(item.getLightCounts() + 1);
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
                // The like confirmation is shown on every success, even when the result had no
                // reply data to apply.
                ToastUtil.showToast(context,getResources().getString(R.string.comment_has_like));
            }
        });
    }
    /**
     * Requests the page at pageIndex and appends it; used for the first load, the retry button and
     * load-more.
     */
    private void loadComments(){
        ApiClient.getUserCommentApi().getMyComments(new ApiCallback2<MyCommentResponse>() {
            @Override
            public boolean isCanceled() {
                return isFinishing();
            }

            @Override
            public void onFailure(int resultCode, String msg) {
                // Failure shows the server message in the empty-state view and ends the spinner
                // and the load-more footer.
                if (isFinishing()) {
                    return;
                }
                hideLoading();
                listView.onLoadMoreComplete();
                noCommentView.setVisibility(View.VISIBLE);
                noCommentView.setText(msg);
            }

            @Override
            public void onSuccess(MyCommentResponse result) {
                if (isFinishing()) {
                    return;
                }
                listView.onLoadMoreComplete();
                // Any success hides the offline panel, since the network evidently worked.
                connectLayout.setVisibility(View.GONE);
                response = result;
                // Only code 200 with a non-null result counts as data; anything else falls to the
                // error branch below.
                if (response != null && response.getCode() == 200&&response.getResult()!=null) {
                    if(response.getResult().getComments() != null){
                        pageIndex = pageIndex + 1;
                        comments.addAll(response.getResult().getComments());
                        loadReplies(response.getResult().getComments());
                        // Checks the accumulated list, not the new page, so an empty later page
                        // leaves earlier comments visible.
                        if (comments.size() > 0) {
                            listView.setVisibility(View.VISIBLE);
                            adapter.notifyDataSetChanged();
                            noCommentView.setVisibility(View.GONE);
                        } else {
                            noCommentView.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        }
                    }else{
                        //没有评论
                        noCommentView.setVisibility(View.VISIBLE);
                        noCommentView.setText(getResources().getString(R.string.my_comment_no_comment));
                        listView.setVisibility(View.GONE);
                    }
                }else{
                    // Error branch: shows the response's own message, or a generic error text when
                    // there was no response at all.
                    noCommentView.setVisibility(View.VISIBLE);
                    if(response != null){
                        noCommentView.setText(response.getMsg());
                    }else{
                        noCommentView.setText(getResources().getString(R.string.unknown_error));
                    }
                }
                hideLoading();
            }
        }, pageIndex);
    }
    /**
     * Fetches the first page of each comment's replies into replyMap under the comment's id, so the
     * adapter shows them as child rows.
     */
    private void loadReplies(List<MyComment> page) {
        // One request per comment on the new page; replies arrive in any order and each one
        // refreshes the list on its own.
        for (final MyComment comment : page) {
            // Page 1 of the replies is enough because the adapter shows at most replyLimit of
            // them.
            ApiClient.getInstance().loadReplyList(comment.getCommentId(), 1, new ApiCallback3<CommentReplyResult>() {
                @Override
                public boolean isCanceled() {
                    return isFinishing();
                }

                @Override
                public void onSuccess(ApiResponse<CommentReplyResult> result) {
                    if (result.getResult() != null && result.getResult().getReplyList() != null) {
                        // put replaces any list already stored for the same comment id.
                        replyMap.put(comment.getCommentId(), result.getResult().getReplyList());
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }
    @Override
    public void onLoadMore() {
        // Without network it just stops the footer and asks the user to connect.
        if (NetToolUtil.isNetworkAvailable(this)) {
            if (response == null || response.getResult() == null) {
                // No usable last response yet, so request the current pageIndex again.
                loadComments();
                return;
            }
            Log.i("onLoadMore", "count:" + response.getResult().getPage().getPageCount() + ", index:" + response.getResult().getPage().getPageIndex());
            // Fetches while the server's page count is above its page index: with 3 pages, index 2
            // loads again, while index 3 ends with the no-more toast.
            if (response.getResult().getPage().getPageCount() > response.getResult().getPage().getPageIndex()) {
            	loadComments();
            } else {
                listView.onLoadMoreComplete();
                showToast(getResources().getString(R.string.comment_no_more_comment_toast));
            }
        } else {
            listView.onLoadMoreComplete();
            showToast(getResources().getString(R.string.connect_net));
        }
    }
    /**
     * Reuses the shared toast when it exists, so rapid calls update one message rather than
     * queueing several.
     */
    public void showToast(String msg) {
        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored so adapter and callback code can use this activity as a Context.
        context = this;
        setContentView(R.layout.my_comment);
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(getResources().getString(R.string.my_comment));
        listView = (LoadMoreExpandableListview) findViewById(R.id.map_list);
        connectLayout = (LinearLayout) findViewById(R.id.connect);
        adapter = new CommentAdapter();
        listView.setAdapter(adapter);
        listView.setOnLoadMoreListener(this);
        final Activity activity = this;
        // Returns false so the list still scrolls and handles the touch after the hook runs.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (touchListener != null) {
                    touchListener.onCallback();
                }
                return false;
            }
        });
        connectDescView = (TextView) findViewById(R.id.connnet_desc);

        noCommentView = (TextView) findViewById(R.id.no_comment);
        // Retry button on the offline panel: with network it hides the panel and starts the first
        // load, otherwise it repeats the connect prompt.
        findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (NetToolUtil.isNetworkAvailable(activity)) {
                    Log.i("-", "connect");
                    connectLayout.setVisibility(View.GONE);
                    showLoading();
                    loadComments();
                } else {
                    showToast(getResources().getString(R.string.connect_net));
                }
            }
        });
        // The first page loads only when the network is up; otherwise the list is hidden and the
        // offline panel with its retry button is shown.
        if (NetToolUtil.isNetworkAvailable(this)) {
            showLoading();
            loadComments();
        } else {
            listView.setVisibility(View.GONE);
            connectLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
            if (connectDescView != null) {
                connectDescView.setText(getResources().getString(R.string.no_wifi_map));
            }
        }
        MyApplication application = MyApplication.getInstance();
        // Asks the server which comment features are on; only canInform equal to "1" keeps
        // reporting enabled, and failures are ignored.
        ApiClient.getCommentApi().getCommentFunctionStatus(application.getBaseParams(), application.getToken(), application.getLoginUserId(), new ApiCallback2<ApiResponse>() {
            @Override
            public boolean isCanceled() {
                return isFinishing();
            }

            @Override
            public void onFailure(int resultCode, String msg) {
            }

            @Override
            public void onSuccess(ApiResponse result) {
                if (isFinishing()) {
                    return;
                }
                if (result.isSuccess()) {
                    CommentFunctionStatus status = (CommentFunctionStatus) result.getResult();
                    reportEnabled = "1".equals(status.canInform);
                }
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Looks up the loading views the first time, then shows the overlay and starts the rotation
     * with a linear interpolator so it spins at an even speed.
     */
    @Override
    public void showLoading() {
        if (loadingView == null) {
            loadingView = findViewById(R.id.loading);
            loadingImage = (ImageView) findViewById(R.id.img);
            // If the layout has no loading view, it returns without showing anything, and
            // hideLoading then stays a no-op.
            if (loadingView == null) {
                return;
            }
            loadingView.setVisibility(View.VISIBLE);
            Animation mRotateAnimation = AnimationUtils.loadAnimation(this, R.anim.round_loading);
            LinearInterpolator lin = new LinearInterpolator();
            mRotateAnimation.setInterpolator(lin);
            loadingImage.startAnimation(mRotateAnimation);
        } else {
            loadingView.setVisibility(View.VISIBLE);
            Animation mRotateAnimation = AnimationUtils.loadAnimation(this, R.anim.round_loading);
            LinearInterpolator lin = new LinearInterpolator();
            mRotateAnimation.setInterpolator(lin);
            loadingImage.startAnimation(mRotateAnimation);
        }
    }

    @Override
    public void hideLoading() {
        // Does nothing when showLoading never found the loading view.
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            loadingImage.clearAnimation();
        }
    }

    /**
     * Adapter over comments (groups) and replyMap (children); group positions index comments
     * directly, and child positions index the reply list stored under that comment's id.
     */
    class CommentAdapter extends BaseExpandableListAdapter {
        /**
         * Returns null when the group has no reply list yet; callers that bind rows check for null
         * before using it.
         */
        public CommentReplyItem getReplyItem(int groupPosition , int childPosition) {
            MyComment comment = getComment(groupPosition);
            CommentReplyItem item = null;
            if(comment != null) {
                List<CommentReplyItem> list = replyMap.get(comment.getCommentId());
                if (list != null) {
                    item = list.get(childPosition);
                }
            }
            return item;
        }

        public MyComment getComment(int groupPosition) {
            return comments.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getReplyItem(groupPosition, childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Reuses a recycled row through its ChildViewHolder tag, binds the reply, sets the divider
         * or all-replies link by position, and installs the click handlers.
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final ChildViewHolder holder;
            if (convertView == null) {
                holder = new ChildViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.comment_reply_item, null);
                holder.contentView = (TextView) convertView.findViewById(R.id.content);
                holder.avatarView = (ImageView) convertView.findViewById(R.id.head);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.timeView = (TextView) convertView.findViewById(R.id.time);
                holder.likeView = (TextView) convertView.findViewById(R.id.like);
                holder.replyLineView = (TextView)convertView.findViewById(R.id.replay_line);
                holder.replyBottomLineView = (TextView)convertView.findViewById(R.id.replay_bottom_line);
                holder.allReplyView = (TextView)convertView.findViewById(R.id.all_reply);
                holder.wrapperView = convertView.findViewById(R.id.warper);
                holder.authTypeView = (ImageView) convertView.findViewById(R.id.auth_type_image);
                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }
            final CommentReplyItem item = getReplyItem(groupPosition, childPosition);
            if (item != null) {
                if (item.getUserSimple() != null) {
                    holder.nameView.setText(item.getUserSimple().getNickName());
                    String avatarUrl = item.getUserSimple().getAvatarUrl();
                    // An avatar URL that is null, the literal text "null" or blank falls back to
                    // the default profile image.
                    if (avatarUrl != null && !avatarUrl.equals("null") && !avatarUrl.trim().equals("")) {
                        ImageLoader.loadAvatar(context, avatarUrl, holder.avatarView);
                    } else {
                        holder.avatarView.setImageResource(R.drawable.user_profile_default);
                    }
                    if(item.getUserSimple().isAuthed()){
                        if(!StringUtil.isEmpty(item.getUserSimple().authTypeImgUrl)){
                            ImageLoader.loadImage(context, item.getUserSimple().authTypeImgUrl, holder.authTypeView);
                        }
                        holder.authTypeView.setVisibility(View.VISIBLE);
                    }else{
                        holder.authTypeView.setVisibility(View.GONE);
                    }
                    // The avatar opens that reply author's home page, passing the author's user
                    // id.
                    holder.avatarView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, UserHomePageActivity.class);
                            intent.putExtra("userId", item.getUserSimple().getUserId());
                            startActivity(intent);
                        }
                    });
                }
                holder.contentView.setText(item.getReplyContent());
                holder.timeView.setText(StringUtil.formatTime(String.valueOf(item.getCreateTime())));
                holder.likeView.setText(item.getLightCounts() + getResources().getString(R.string.comment_like));
            }
            // With replyLimit 5 the fifth row (index 4) gets the all-replies link and a bottom
            // line; since getChildrenCount caps at 5, it is also the last row shown.
            if(childPosition == replyLimit- 1){
                holder.allReplyView.setVisibility(View.VISIBLE);
                holder.replyLineView.setVisibility(View.GONE);
                holder.replyBottomLineView.setVisibility(View.VISIBLE);
            }else{
                holder.allReplyView.setVisibility(View.GONE);
                // Otherwise the last row of a shorter list gets the bottom line and the rest get
                // the separator line; with 3 replies, index 2 is last.
                if(childPosition == getChildrenCount(groupPosition) - 1){
                    holder.replyBottomLineView.setVisibility(View.VISIBLE);
                    holder.replyLineView.setVisibility(View.GONE);
                }else{
                    holder.replyLineView.setVisibility(View.VISIBLE);
                    holder.replyBottomLineView.setVisibility(View.GONE);
                }
            }

            holder.allReplyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MyComment comment = getComment(groupPosition);
                    Intent intent = new Intent(context, CommentAllReplyActivity.class);
                    intent.putExtra("commmendId", comment.getCommentId());
                    // -2 is passed as beReplyId when opening all replies, while the popup's reply
                    // action passes a real reply id.
                    intent.putExtra("beReplyId", -2l);
                    startActivity(intent);
                }
            });
            // Tapping a reply opens a small popup with reply, copy and report actions, placed just
            // above the tapped view.
            holder.wrapperView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LayoutInflater layoutInflater = LayoutInflater.from(context);
                    final View flowView = layoutInflater.inflate(R.layout.comment_pop, null);
                    // Focusable popup with a background drawable, so touches outside it close it.
                    final PopupWindow window = new PopupWindow(flowView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
                    window.setOutsideTouchable(true);
                    window.setBackgroundDrawable(new BitmapDrawable());
                    final TextView reply = (TextView) flowView.findViewById(R.id.reply);
                    reply.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Looks up the reply again by position at click time and replies to
                            // that reply in the all-replies screen.
                            CommentReplyItem currItem = getReplyItem(groupPosition, childPosition);
                            MyComment comment = getComment(groupPosition);
                            Intent intent = new Intent(context, CommentAllReplyActivity.class);
                            intent.putExtra("commmendId", comment.getCommentId());
                            intent.putExtra("beReplyId", currItem.getReplyId());
                            startActivity(intent);
                            window.dismiss();
                        }
                    });
                    final TextView copy = (TextView) flowView.findViewById(R.id.copy);
                    copy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ClipboardManager clip = (ClipboardManager)context.getSystemService(CLIPBOARD_SERVICE);
                            // Copies the reply's text to the clipboard as plain text, then
                            // confirms with a toast.
                            clip.setPrimaryClip(ClipData.newPlainText("mctools",item.getReplyContent()));
                            Toast.makeText(context, getResources().getString(R.string.comment_copy_success), Toast.LENGTH_SHORT).show();
                            window.dismiss();
                        }
                    });
                    final TextView report = (TextView) flowView.findViewById(R.id.report);
                    report.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        	// Reporting opens the report screen with the comment and reply ids
                        	// only while reportEnabled is true; otherwise a notice says reporting
                        	// is off. The popup closes in both cases.
                        	if(reportEnabled){
	                            CommentReplyItem currItem = getReplyItem(groupPosition, childPosition);
	                            Intent intent = new Intent(context, UserReportActivity.class);
	                            intent.putExtra("commmendId", currItem.getCommentId());
	                            intent.putExtra("beReplyId", currItem.getReplyId());
	                            startActivity(intent);
                        	}else{
                        		ToastUtil.showMessage(context.getApplicationContext(), "非常抱歉，举报功能已关闭");
                        	}
                            window.dismiss();
                        }
                    });
                    // Places the popup 40 px above the view's top; if that would go above the
                    // window (negative y), it uses the view's own top instead.
                    int verticalMargin = 40;
                    int[] location = new int[2];
                    view.getLocationInWindow(location); //获取在当前窗口内的绝对坐标
                    int downX = location[0];
                    int downY = location[1] - verticalMargin;
                    if (downY < 0) {
                        downY = location[1];
                    }
                    window.showAtLocation(view, Gravity.TOP, downX, downY);
                    window.setOutsideTouchable(true);
                }
            });
            holder.likeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A like is sent only with network and only when checkLogin returns true; the
                    // press animation plays in every case.
                    if(NetToolUtil.isNetworkAvailable(context)){
                        if (((MyApplication) context.getApplicationContext()).checkLogin()) {
                            sendLike(String.valueOf(item.getCommentId()), String.valueOf(item.getReplyId()));
                        }
                    }else{
                        ToastUtil.showToast(context,getResources().getString(R.string.comment_check_network));
                    }
                    Animation myAnimation_AlphaAndScale = AnimationUtils.loadAnimation(context, R.anim.scale_out);
                    v.startAnimation(myAnimation_AlphaAndScale);
                }
            });

            return convertView;
        }

        /**
         * Returns min(reply count, replyLimit): 8 stored replies give 5 rows and 3 give 3; a
         * comment id of 0 or no stored list gives 0.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            MyComment comment = getComment(groupPosition);
            if(comment != null){
                if(comment.getCommentId() == 0){
                    return  0;
                }
                if(replyMap.get(comment.getCommentId()) != null){
                    return replyMap.get(comment.getCommentId()).size() > replyLimit ?replyLimit: replyMap.get(comment.getCommentId()).size();
                }
            }
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return getComment(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return comments.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are just positions, matching hasStableIds false, since rows shift as pages and
            // replies arrive.
            return groupPosition;
        }

        /**
         * Binds one comment row; the avatar, nickname and badge come from the signed-in user in
         * MyApplication, because every comment here is the user's own.
         */
        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(MyCommentActivity.this).inflate(R.layout.my_comment_list_item, null);
                holder = new GroupViewHolder();
                holder.avatarView = (ImageView) convertView.findViewById(R.id.head);
                holder.nicknameView = (TextView) convertView.findViewById(R.id.nickname);
                holder.timeView = (TextView) convertView.findViewById(R.id.time);
                holder.contentView = (TextView) convertView.findViewById(R.id.content);
                holder.likeView = (TextView) convertView.findViewById(R.id.like);
                holder.fromView = (TextView) convertView.findViewById(R.id.comment_from);
                holder.spreadView = convertView.findViewById(R.id.sprend_action);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow);
                holder.authTypeView = (ImageView) convertView.findViewById(R.id.auth_type_image);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }

            final MyComment comment = getComment(groupPosition);
            if(comment != null){
                holder.timeView.setText(DateUtil.formatDashDateTime(comment.getCreateTime()));
                holder.contentView.setText(comment.getContent());
                holder.likeView.setText(comment.getLightCounts() + getResources().getString(R.string.comment_like));
                // Source label by subject type: 1 adds an article prefix, 2 adds the name for the
                // comment's subtype, and any other type shows the plain title.
                if(comment.getCommentSubjectType() == 1){
                    holder.fromView.setText(getResources().getString(R.string.my_comment_artical) + comment.getoTitle());
                }else if(comment.getCommentSubjectType() == 2){
                    holder.fromView.setText(AppUtil.getSearchTypeName(comment.getoSubType()) + comment.getoTitle());
                }else{
                    holder.fromView.setText(comment.getoTitle());
                }
                // Tapping the source opens its detail screen for types 1 and 2 (type 1 with
                // subtype 0); other types do nothing.
                holder.fromView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(comment.getCommentSubjectType() == 1){
                            AppUtil.startDetailActivity(MyCommentActivity.this, 0, -1,comment.getoTitle() , comment.getObjectId());
                        }else if(comment.getCommentSubjectType() == 2){
                            AppUtil.startDetailActivity(MyCommentActivity.this, comment.getoSubType(), -1,comment.getoTitle() , comment.getObjectId());
                        }
                    }
                });
			    String avatarUrl = ((MyApplication)getApplication()).getAvatarUrl();
                String nickName = ((MyApplication)getApplication()).getNickName();
                if (avatarUrl != null) {
                    ImageLoader.loadAvatar(MyCommentActivity.this, avatarUrl, holder.avatarView);
                }else{
                    holder.avatarView.setImageResource(R.drawable.user_profile_default);
                }
                if (nickName != null) {
                    holder.nicknameView.setText(nickName);
                }
                // The badge shows only when the user is authenticated and has a badge image URL;
                // otherwise it is hidden so recycled rows don't keep an old badge.
                if (MyApplication.getInstance().isAuthed() && !StringUtil.isEmpty(MyApplication.getInstance().authTypeImgUrl)) {
                    ImageLoader.loadImage(context, MyApplication.getInstance().authTypeImgUrl, holder.authTypeView);
                    holder.authTypeView.setVisibility(View.VISIBLE);
                }else{
                    holder.authTypeView.setVisibility(View.GONE);
                }

            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child rows are not selectable; taps are handled by the listeners set on their inner
            // views instead.
            return false;
        }

        /**
         * Caches the group row's subviews in the row tag so recycled rows skip findViewById.
         */
        class GroupViewHolder {
            ImageView avatarView;
            TextView contentView;
            TextView nicknameView;
            TextView timeView;
            TextView likeView;
            TextView fromView;
            View spreadView;
            ImageView arrowView;
            ImageView authTypeView;
        }

        /**
         * Same caching for reply rows, including both divider lines and the all-replies link that
         * getChildView toggles.
         */
        class ChildViewHolder {
            TextView contentView;
            ImageView avatarView;
            TextView nameView;
            TextView timeView;
            TextView likeView;
            TextView replyLineView;
            TextView allReplyView;
            TextView replyBottomLineView;
            View wrapperView;
            ImageView authTypeView;
        }
    }
}
