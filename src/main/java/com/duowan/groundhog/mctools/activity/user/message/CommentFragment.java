/*
 * Shows the comments on one resource in a pull-to-refresh expandable list, where each comment is a
 * group and up to five of its replies are its children, and lets the user post, reply, like, copy,
 * report and delete. onActivityCreated wires the input box, the emoticon pager and the list, then
 * requests page 1 of comments and the report switch. The list callback fills comments and starts
 * one reply request per comment, whose answers land in repliesByCommentId. The adapter reads both
 * collections directly, so each change to them is followed by notifyDataSetChanged. Reply actions
 * set replyToCommentId, which the send button submits with the text and then resets to -1.
 */
package com.duowan.groundhog.mctools.activity.user.message;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.common.UserReportActivity;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonFragmentAdapter;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonGroup;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonItem;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonLayout;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonManager;
import com.duowan.groundhog.mctools.activity.user.UserBadgeRenderer;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.CommentReplyTextView;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshExpandableListView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.callback.ApiCallback3;
import com.selbezo.model.entity.CommentFunctionStatus;
import com.selbezo.model.entity.CommentReplyItem;
import com.selbezo.model.entity.CommentResource;
import com.selbezo.model.entity.cloud.BaseRespone;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.model.result.CommentListResult;
import com.selbezo.model.result.CommentReplyLikeResult;
import com.selbezo.model.result.CommentReplyResult;
import com.selbezo.model.result.CommentSubmitResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.DateUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The fragment is itself the callback for two request kinds: as ApiCallback2 it receives the
 * result of a submitted comment, and as ApiCallback3 it receives pages of the comment list. The
 * failure hooks of both funnel into the shared onError.
 */
public class CommentFragment extends BaseLoadingFragment implements PullToRefreshBase.OnLoadMoreListener, PullToRefreshBase.OnRefreshListener, ApiCallback2<CommentSubmitResult>, ApiCallback3<CommentListResult> {

    /**
     * Assigned from getActivity() in onActivityCreated; the click handlers and request callbacks
     * all read it, so they only work once the views have been wired.
     */
    private Activity activity;
    /**
     * Kept from onCreateView so that getGroupView can inflate comment rows with the same inflater.
     */
    private LayoutInflater inflater;
    private PullToRefreshExpandableListView refreshableList;
    private PullToRefreshExpandableListView.MyExpandableListView expandableListView;
    private CommentAdapter adapter;
    private EditText inputEditText;
    private LinearLayout tipsLayout;
    private InputMethodManager inputMethodManager;
    /**
     * Copied from the count in each list response's page info.
     */
    private int totalCount;
    /**
     * Next page to request. A successful list response replaces it with the server's next page,
     * and onRefresh resets it to 1, so the following success clears comments before adding.
     */
    private int pageNumber = 1;
    /**
     * Recomputed from every list response; onLoadMore issues a request only while it is true.
     */
    private boolean hasMore = false;
    /**
     * Cap on reply rows per comment: getChildrenCount returns at most this many, and getChildView
     * puts the all-replies link on the child at index replyPreviewCount - 1, which is index 4 with
     * the value 5.
     */
    private int replyPreviewCount = 5;
    /**
     * Id of the resource whose comments are shown. It is sent with list and submit requests, and
     * the comment popup also compares it with the logged-in user's id when deciding whether to
     * offer delete.
     */
    private long resourceId;
    private String resourceName;
    /**
     * Sent with every list load and submit. The two-argument constructor fixes it at 3; the
     * no-argument constructor leaves it at 0.
     */
    private int resourceType;
    /**
     * When true, onActivityCreated gives the input box focus after wiring it.
     */
    private boolean focusInputOnStart;
    private int replyOffset = 0;
    /**
     * -1 means the next send posts a plain comment. The reply actions store the target comment's
     * id here, and the send handler passes it to submitComment and then sets it back to -1, also
     * when it stops to ask for login.
     */
    private long replyToCommentId = -1;
    /**
     * Group data in display order. Each page of results is appended, and a newly submitted comment
     * is inserted at index 0.
     */
    private List<CommentResource> comments = new ArrayList<CommentResource>();
    /**
     * First page of replies for each comment, keyed by comment id. loadReplies fills it
     * asynchronously, so a comment has children only after its own reply request has answered with
     * a list.
     */
    private Map<Long, List<CommentReplyItem>> repliesByCommentId = new HashMap<Long, List<CommentReplyItem>>();
    private String replyTargetName;
    private boolean replying;
    /**
     * Starts true and stays true unless the function-status request says otherwise. The two report
     * handlers check it before opening the report screen.
     */
    private boolean canReport = true;

    /**
     * Leaves resourceId, resourceName and resourceType at their field defaults of 0, null and 0.
     */
    public CommentFragment() {
        super();
    }

    /**
     * Binds the fragment to one resource; comments for it are loaded with type 3.
     */
    public CommentFragment(long resourceId, String resourceName) {
        super();
        this.resourceId = resourceId;
        this.resourceName = resourceName;
        this.resourceType = 3;
    }

    /**
     * Validates the text, checks login and the VIP emoticon limit, then submits and clears the
     * input immediately. The answer arrives later in onSuccess(CommentSubmitResult) or onError.
     */
    View.OnClickListener sendClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Minimum trimmed length the content must reach. It is 1 for a plain comment, so blank
            // text is refused; with a reply target name it becomes the name length plus 2, for
            // example 6 for a four-character name.
            int startPos = 1;
            if (!StringUtil.isBlank(replyTargetName)) {
                inputEditText.setText(getResources().getString(R.string.comment_reply) + replyTargetName);
                startPos = replyTargetName.length() + 2;
            }
            String content = inputEditText.getText().toString();
            if (content.trim().length() < startPos) {
                Toast.makeText(activity, getResources().getString(R.string.comment_input_content_toast), Toast.LENGTH_SHORT).show();
            } else {
                // Login is checked only after the content check passes. The reply target is
                // dropped here as well, so the next send after logging in posts a plain comment.
                if (!((MyApplication) activity.getApplicationContext()).isLoggedIn()) {
                    showLoginTips();
                    replyToCommentId = -1;
                    return;
                }
                // Only one VIP emoticon is allowed in a post. The emoticon picker refuses a second
                // one, and this check applies the same limit to whatever text is in the box at
                // send time.
                int maxCount = 1;
                if (EmoticonManager.getInstance().countVipEmoticons(inputEditText.getText()) > maxCount) {
                    ToastUtil.show(activity.getApplicationContext(), String.format("最多支持%d个会员表情", maxCount));
                    return;
                }
                // The headers, token and user id come from the application object. The same three
                // values are passed to every authenticated call in this fragment.
                Map<String, String> headers = ((MyApplication) activity.getApplicationContext()).getHeaders();
                String token = ((MyApplication) activity.getApplicationContext()).getToken();
                long userId = ((MyApplication) activity.getApplicationContext()).getLoginUserId();
                // The input box, the reply state and the keyboard are reset right after this
                // asynchronous call, without waiting for the server's answer.
                ApiClient.getInstance().submitComment(headers, token, userId, replyToCommentId, String.valueOf(resourceId), resourceType, content, CommentFragment.this);
                replying = false;
                replyTargetName = null;
                inputEditText.setText("");
                inputEditText.clearFocus();
                // The keyboard is hidden through the box's window token after focus has been
                // cleared.
                inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
                replyToCommentId = -1;
            }
        }
    };

    /**
     * Asks the server to delete one comment. On code 200 that object is removed from comments and
     * the list is redrawn. Any other code shows the server message, but only when it is not blank.
     */
    private void deleteComment(final CommentResource comment) {
        Map<String, String> headers = ((MyApplication) activity.getApplicationContext()).getHeaders();
        String token = ((MyApplication) activity.getApplicationContext()).getToken();
        long userId = ((MyApplication) activity.getApplicationContext()).getLoginUserId();
        ApiClient.getInstance().deleteComment(headers, token, userId, comment.getCommentId(), new ApiCallback2<BaseRespone>() {

            @Override
            public boolean isCanceled() {
                // The request counts as cancelled once the fragment is no longer added. Each
                // handler below repeats the isAdded check before touching views.
                return !isAdded();
            }

            @Override
            public void onError(int code, String errorMsg) {
                if (!isAdded()) {
                    return;
                }
                ToastUtil.show(activity, errorMsg);
            }

            @Override
            public void onSuccess(BaseRespone result) {
                if (!isAdded()) {
                    return;
                }
                int code = result.getCode();
                if (code == 200) {
                    comments.remove(comment);
                    adapter.notifyDataSetChanged();
                } else {
                    String errorMessage = result.getMsg();
                    if (!StringUtil.isBlank(errorMessage)) {
                        ToastUtil.show(activity, errorMessage);
                    }
                }

            }
        });
    }

    /**
     * Likes a top-level comment. On success the local object's like count goes up by one and it is
     * marked as liked, so the row turns green without a reload. When comment is null, only the
     * toast is shown.
     */
    private void likeComment(final CommentResource comment, String appResourceId, String commentId) {
        Map<String, String> headers = ((MyApplication) activity.getApplicationContext()).getHeaders();
        String token = ((MyApplication) activity.getApplicationContext()).getToken();
        long userId = ((MyApplication) activity.getApplicationContext()).getLoginUserId();
        ApiClient.getInstance().likeComment(headers, token, userId, appResourceId, commentId, new ApiCallback2<JSONObject>() {

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onSuccess(JSONObject result) {
                if (!isAdded()) {
                    return;
                }
                if (comment != null) {
                    comment.setLightCounts(comment.getLightCounts() + 1);
                    comment.setCurrentLike(true);
                    adapter.notifyDataSetChanged();

                }
                ToastUtil.show(activity, getResources().getString(R.string.comment_has_like));
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (!isAdded()) {
                    return;
                }
                ToastUtil.show(activity, errorMsg);
            }
        });
    }

    /**
     * Likes one reply. The reply to update is located by the comment id and reply id taken from
     * the server's result, not from the arguments passed in.
     */
    private void likeReply(String commentId, String replyId) {
        Map<String, String> headers = ((MyApplication) activity.getApplicationContext()).getHeaders();
        String token = ((MyApplication) activity.getApplicationContext()).getToken();
        long userId = ((MyApplication) activity.getApplicationContext()).getLoginUserId();
        ApiClient.getInstance().likeReply(headers, token, userId, commentId, replyId, new ApiCallback2<CommentReplyLikeResult>() {

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (!isAdded()) {
                    return;
                }
                ToastUtil.show(activity, errorMsg);
            }

            @Override
            public void onSuccess(CommentReplyLikeResult result) {
                if (!isAdded()) {
                    return;
                }
                // Nothing is changed when the result carries no like information, or when that
                // comment's replies are not cached; the success toast still appears.
                if (result != null && result.getReplyLight() != null) {
                    long cmtId = result.getReplyLight().getCommentId();
                    List<CommentReplyItem> replies = repliesByCommentId.get(cmtId);
                    if (replies != null) {
                        for (CommentReplyItem comment : replies) {
                            // Every cached reply whose id matches the liked reply id gets its
                            // count raised by one.
                            if (comment.getReplyId() == result.getReplyLight().getReplyId().intValue()) {
                                comment.setLightCounts(comment.getLightCounts() + 1);
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
                ToastUtil.show(activity, getResources().getString(R.string.comment_has_like));
            }
        });
    }

    /**
     * Adapts the two collections: group i is comments[i] and its children come from
     * repliesByCommentId under that comment's id. Group and child ids are just positions, which is
     * why hasStableIds returns false.
     */
    class CommentAdapter extends BaseExpandableListAdapter {
        final CommentFragment fragment = CommentFragment.this;

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Returns null when the group is past the end or its replies are not cached yet.
         * childPosition indexes the full cached list, which can be longer than the number of rows
         * shown.
         */
        public CommentReplyItem getReply(int groupPosition, int childPosition) {
            CommentResource comment = getComment(groupPosition);
            if (comment != null) {
                List<CommentReplyItem> replies = repliesByCommentId.get(comment.getCommentId());
                if (replies != null) {
                    return replies.get(childPosition);
                }
            }
            return null;
        }

        /**
         * Returns null past the end instead of throwing, so callers that dereference the result
         * depend on the position being valid.
         */
        public CommentResource getComment(int groupPosition) {
            if (groupPosition < comments.size()) {
                return comments.get(groupPosition);
            }

            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getReply(groupPosition, childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ReplyViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new ReplyViewHolder();
                view = LayoutInflater.from(fragment.activity).inflate(R.layout.comment_reply_item, null);
                holder.contentView = (CommentReplyTextView) view.findViewById(R.id.content);
                holder.headImage = (ImageView) view.findViewById(R.id.head);
                holder.nameView = (TextView) view.findViewById(R.id.name);
                holder.floorView = (TextView) view.findViewById(R.id.floor_num);
                holder.timeView = (TextView) view.findViewById(R.id.time);
                holder.likeView = (TextView) view.findViewById(R.id.like);
                holder.replayLineView = (TextView) view.findViewById(R.id.replay_line);
                holder.replayBottomLineView = (TextView) view.findViewById(R.id.replay_bottom_line);
                holder.allReplyView = (TextView) view.findViewById(R.id.all_reply);
                holder.wrapperView = view.findViewById(R.id.warper);
                holder.authImage = (ImageView) view.findViewById(R.id.auth_type_image);
                view.setTag(holder);
            } else {
                holder = (ReplyViewHolder) convertView.getTag();
                view = convertView;
            }
            final CommentReplyItem reply = getReply(groupPosition, childPosition);
            if (reply != null) {
                // The name, content, avatar and badge are bound only when the reply carries its
                // author.
                if (reply.getUserSimple() != null) {
                    holder.nameView.setText(reply.getUserSimple().getNickName());
                    holder.contentView.setNicknameColor(fragment.getResources().getColor(R.color.comment_reply_nickname_textcolor));
                    UserInfo beUser = reply.getBeUser();
                    // When the reply names the user it answers, bindComment builds text with that
                    // nickname as a clickable part; otherwise the plain reply text is shown.
                    if (beUser != null) {
                        holder.contentView.bindComment(0, null, beUser.getUserId(), beUser.getNickName(), reply.getReplyContent());
                    } else {
                        holder.contentView.setText(reply.getReplyContent());
                    }
                    // Emoticons are parsed from the text already in the view, so the nickname part
                    // is kept. The flag passed in is whether the author has any perm item codes,
                    // and the text is replaced only when a non-empty result comes back.
                    SpannableString commentSpannable = EmoticonManager.getInstance().buildEmoticonSpannable(fragment.activity, holder.contentView.getText(), reply.getUserSimple() != null && !TextUtils.isEmpty(reply.getUserSimple().permItemCodeStr));
                    if (commentSpannable != null && commentSpannable.length() > 0) {
                        holder.contentView.setText(commentSpannable);
                    }
                    if (reply.getFloorCount() != null) {
                        // A floor value of 12 is shown as 12 with a superscript #.
                        holder.floorView.setText(Html.fromHtml(reply.getFloorCount() + "<sup>" + "#" + "</sup>"));
                    }
                    String avatarUrl = reply.getUserSimple().getAvatarUrl();
                    // A null, blank or literal "null" avatar URL falls back to the default profile
                    // image.
                    if (avatarUrl != null && !avatarUrl.equals("null") && !avatarUrl.trim().equals("")) {
                        ImageLoader.loadAvatar(fragment.activity, avatarUrl, holder.headImage);
                    } else {
                        holder.headImage.setImageResource(R.drawable.user_profile_default);
                    }

                    if (reply.getUserSimple().isAuthed()) {
                        if (!StringUtil.isBlank(reply.getUserSimple().authTypeImgUrl))
                            ImageLoader.loadImage(fragment.activity, reply.getUserSimple().authTypeImgUrl, holder.authImage);
                        holder.authImage.setVisibility(View.VISIBLE);
                    } else {
                        holder.authImage.setVisibility(View.GONE);
                    }
                    holder.headImage.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(fragment.activity, UserHomePageActivity.class);
                            intent.putExtra("userId", reply.getUserSimple().getUserId());
                            fragment.startActivity(intent);
                        }
                    });
                }
                holder.timeView.setText(DateUtil.formatFriendlyTime(reply.getCreateTime()));
                holder.likeView.setText(reply.getLightCounts() + fragment.getResources().getString(R.string.comment_like));
            }

            // Decides the row's decoration. With 7 cached replies only 5 rows show, and row 4 gets
            // the all-replies link with the bottom line. With 3 replies, row 2 is the last row and
            // gets the bottom line only; the other rows get the connecting line.
            if (childPosition == replyPreviewCount - 1) {
                holder.allReplyView.setVisibility(View.VISIBLE);
                holder.replayLineView.setVisibility(View.GONE);
                holder.replayBottomLineView.setVisibility(View.VISIBLE);
            } else if (childPosition == getChildrenCount(groupPosition) - 1) {
                holder.allReplyView.setVisibility(View.GONE);
                holder.replayBottomLineView.setVisibility(View.VISIBLE);
                holder.replayLineView.setVisibility(View.GONE);
            } else {
                holder.allReplyView.setVisibility(View.GONE);
                holder.replayBottomLineView.setVisibility(View.GONE);
                holder.replayLineView.setVisibility(View.VISIBLE);
            }

            // Opens the full reply list for this row's comment. The id goes under the key
            // "commmendId" exactly as spelled here, with -2 as beReplyId, so the receiving screen
            // has to read those keys.
            holder.allReplyView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    CommentResource comment = getComment(groupPosition);
                    Intent intent = new Intent(fragment.activity, CommentAllReplyActivity.class);
                    intent.putExtra("commmendId", comment.getCommentId());
                    intent.putExtra("beReplyId", -2l);
                    fragment.startActivity(intent);
                }
            });

            // Tapping a reply opens a popup with reply, copy and report actions anchored just
            // above the tapped row.
            holder.wrapperView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    View popContentView = LayoutInflater.from(fragment.activity).inflate(R.layout.comment_pop, null);
                    final PopupWindow popupWindow = new PopupWindow(popContentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.setBackgroundDrawable(new BitmapDrawable());
                    TextView replyText = (TextView) popContentView.findViewById(R.id.reply);
                    replyText.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // A reply is always addressed to the parent comment, so the group's
                            // comment supplies both replyToCommentId and the hint; the child reply
                            // fetched here is not used.
                            CommentReplyItem reply = getReply(groupPosition, childPosition);
                            CommentResource comment = getComment(groupPosition);
                            // Users cannot reply to their own comment: the logged-in id is
                            // compared with the comment author's id.
                            if (((MyApplication) fragment.activity.getApplicationContext()).getLoginUserId() != comment.getUserSimple().getUserId()) {
                                replyToCommentId = comment.getCommentId();
                                inputEditText.requestFocus();
                                inputEditText.setHint(getResources().getString(R.string.comment_reply) + comment.getUserSimple().getNickName() + ": ");
                                // After the box takes focus, this call brings up the keyboard for
                                // typing.
                                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                                popupWindow.dismiss();
                            } else {
                                ToastUtil.show(fragment.activity, fragment.activity.getResources().getString(R.string.reply_cannt_self));
                            }
                        }
                    });

                    TextView copyText = (TextView) popContentView.findViewById(R.id.copy);
                    copyText.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            ClipboardManager clipboard = (ClipboardManager) fragment.activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            // The reply text is copied as stored, without the &lt;/&gt; unescaping
                            // applied to comments.
                            ClipData clip = ClipData.newPlainText("mctools", reply.getReplyContent());
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(fragment.activity, fragment.getResources().getString(R.string.comment_copy_success), Toast.LENGTH_SHORT).show();
                            popupWindow.dismiss();
                        }
                    });
                    TextView reportText = (TextView) popContentView.findViewById(R.id.report);
                    reportText.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (canReport) {
                                Intent intent = new Intent(fragment.activity, UserReportActivity.class);
                                // A reply is reported with its own comment id and reply id.
                                intent.putExtra("commmendId", reply.getCommentId());
                                intent.putExtra("beReplyId", reply.getReplyId());
                                fragment.startActivity(intent);
                            } else {
                                ToastUtil.showToast(fragment.activity.getApplicationContext(), "非常抱歉，举报功能已关闭");
                            }
                            popupWindow.dismiss();
                        }
                    });
                    int[] location = new int[2];
                    v.getLocationInWindow(location); //获取在当前窗口内的绝对坐标
                    int xoff = location[0];
                    // The popup is raised 40 pixels above the row unless that would go above the
                    // window top. For example, a row at y=300 gives 260, while a row at y=25 stays
                    // at 25.
                    int yoff = location[1] - 40 >= 0 ? location[1] - 40 : location[1];
                    popupWindow.showAtLocation(v, Gravity.LEFT | Gravity.TOP, xoff, yoff);
                }
            });
            holder.likeView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A like needs a network connection and then a login. The scale animation
                    // plays whatever the outcome.
                    if (NetToolUtil.isNetworkAvailable(fragment.activity)) {
                        if (((MyApplication) fragment.activity.getApplicationContext()).isLoggedIn()) {
                            likeReply(String.valueOf(reply.getCommentId()), String.valueOf(reply.getReplyId()));
                        } else {
                            showLoginTips();
                        }
                    } else {
                        ToastUtil.show(fragment.activity, getResources().getString(R.string.comment_check_network));
                    }
                    v.startAnimation(AnimationUtils.loadAnimation(fragment.activity, R.anim.scale_out));
                }
            });
            holder.nameView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(fragment.activity, UserHomePageActivity.class);
                    intent.putExtra("userId", reply.getUserSimple().getUserId());
                    fragment.startActivity(intent);
                }
            });
            // A tap on the nickname embedded in the reply text opens that user's home page.
            holder.contentView.setOnNicknameClickListener(new CommentReplyTextView.OnNicknameClickListener() {

                @Override
                public void onNicknameClick(long userId, String userName) {
                    Intent intent = new Intent(fragment.activity, UserHomePageActivity.class);
                    intent.putExtra("userId", userId);
                    fragment.startActivity(intent);
                }
            });
            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            CommentResource comment = getComment(groupPosition);
            if (comment != null) {
                if (comment.getCommentId() == null) {
                    return 0;
                }
                if (repliesByCommentId.get(comment.getCommentId()) != null) {
                    return repliesByCommentId.get(comment.getCommentId()).size() > replyPreviewCount ? replyPreviewCount : repliesByCommentId.get(comment.getCommentId()).size();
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
            return groupPosition;
        }


        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            CommentViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new CommentViewHolder();
                view = fragment.inflater.inflate(R.layout.user_message_list_item, null);
                holder.headImage = (ImageView) view.findViewById(R.id.head);
                holder.nameView = (TextView) view.findViewById(R.id.name);
                holder.contentView = (CommentReplyTextView) view.findViewById(R.id.content);
                holder.rewardStampView = view.findViewById(R.id.reward_stamp);
                holder.likeView = (TextView) view.findViewById(R.id.like);
                holder.replyView = (TextView) view.findViewById(R.id.reply);
                holder.timeView = (TextView) view.findViewById(R.id.time);
                holder.spreadActionView = view.findViewById(R.id.sprend_action);
                holder.arrowView = (ImageView) view.findViewById(R.id.arrow);
                holder.authImage = (ImageView) view.findViewById(R.id.auth_type_image);
                holder.beLayout = view.findViewById(R.id.be_layout);
                holder.beUserView = (TextView) view.findViewById(R.id.be_user);
                holder.beContentView = (TextView) view.findViewById(R.id.be_content);
                holder.floorView = (TextView) view.findViewById(R.id.floor_num);
                view.setTag(holder);
            } else {
                holder = (CommentViewHolder) convertView.getTag();
                view = convertView;
            }

            final CommentResource comment = getComment(groupPosition);
            if (comment != null) {
                if (comment.getUserSimple() != null) {
                    String avatarUrl = comment.getUserSimple().getAvatarUrl();
                    if (avatarUrl != null && !avatarUrl.equals("null") && !avatarUrl.trim().equals("")) {
                        ImageLoader.loadAvatar(fragment.activity, avatarUrl, holder.headImage);
                    } else {
                        holder.headImage.setImageResource(R.drawable.user_profile_default);
                    }
                    // The badge flag passed in is whether the author has any perm item codes; the
                    // other arguments are passed through unchanged.
                    UserBadgeRenderer.setNicknameWithBadges(
                            fragment.activity,
                            holder.nameView,
                            comment.getUserSimple(),
                            comment.getUserSimple() != null && !TextUtils.isEmpty(comment.getUserSimple().permItemCodeStr),
                            false,
                            true,
                            true,
                            null);
                    if (comment.getUserSimple().isAuthed()) {
                        if (!StringUtil.isBlank(comment.getUserSimple().authTypeImgUrl))
                            ImageLoader.loadImage(fragment.activity, comment.getUserSimple().authTypeImgUrl, holder.authImage);
                        holder.authImage.setVisibility(View.VISIBLE);
                    } else {
                        holder.authImage.setVisibility(View.GONE);
                    }
                }
                // The quoted block appears only when both beCmtId and beUserId are non-zero. In
                // that case beUser and beComment are dereferenced, so they must be present.
                if (comment.beCmtId == 0 || comment.beUserId == 0) {
                    holder.beLayout.setVisibility(View.GONE);
                } else {
                    holder.beLayout.setVisibility(View.VISIBLE);
                    holder.beUserView.setText(comment.beUser.nickName + "发表于" + DateUtil.formatDashDateTime(comment.beComment.createTime));
                    // The quoted text is cleared and then appended, so a recycled row never keeps
                    // the previous comment's quote.
                    holder.beContentView.setText("");
                    SpannableString beCommentSpannable = EmoticonManager.getInstance().buildScaledEmoticonSpannable(activity, comment.beComment.content, comment.beUser != null && !TextUtils.isEmpty(comment.beUser.permItemCodeStr));
                    if (beCommentSpannable != null && beCommentSpannable.length() > 0) {
                        holder.beContentView.append(beCommentSpannable);
                    }
                }


                if (comment.getFloorCount() != null) {
                    // A floor count of 3 is shown as "3楼"; a missing count blanks the field, so
                    // recycled rows don't show a stale floor.
                    holder.floorView.setText(comment.getFloorCount() + "楼");
                } else {
                    holder.floorView.setText("");
                }
                String commentText = comment.getContent();
                // Escaped angle brackets are restored before display and again for copying, e.g.
                // "a &lt;3" shows as "a <3". getContent must not be null.
                holder.contentView.setText("");
                commentText = commentText.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
                holder.contentView.append(commentText);
                SpannableString commentSpannable = EmoticonManager.getInstance().buildEmoticonSpannable(fragment.activity, holder.contentView.getText(), comment.getUserSimple() != null && !TextUtils.isEmpty(comment.getUserSimple().permItemCodeStr));
                if (commentSpannable != null && commentSpannable.length() > 0) {
                    holder.contentView.setText(commentSpannable);
                }
                holder.likeView.setText(comment.getLightCounts() + fragment.getResources().getString(R.string.comment_like));
                String time = DateUtil.formatFriendlyTime(comment.getCreateTime());
                holder.timeView.setText(time);

                // A liked comment shows the pressed icon in green; otherwise the plain icon is
                // shown in a fixed beige.
                if (comment.getCurrentLike()) {
                    Drawable drawable = fragment.getResources().getDrawable(R.drawable.ic_like_press);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    holder.likeView.setCompoundDrawables(drawable, null, null, null);
                    holder.likeView.setTextColor(fragment.getResources().getColor(R.color.green));
                } else {
                    Drawable drawable = fragment.getResources().getDrawable(R.drawable.ic_like);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    holder.likeView.setCompoundDrawables(drawable, null, null, null);
                    holder.likeView.setTextColor(Color.parseColor("#ddc4a2"));
                }

                holder.headImage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(activity, UserHomePageActivity.class);
                        intent.putExtra("userId", comment.getUserSimple().getUserId());
                        fragment.startActivity(intent);
                    }
                });

                // Opens the comment action popup. The report item and its divider are hidden here.
                // Delete is offered when the logged-in id equals the comment author's id or equals
                // resourceId.
                holder.spreadActionView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        View popContentView = LayoutInflater.from(activity).inflate(R.layout.comment_pop, null);
                        TextView replyText = (TextView) popContentView.findViewById(R.id.reply);
                        TextView reportText = (TextView) popContentView.findViewById(R.id.report);
                        View reportDivView = popContentView.findViewById(R.id.div_report);
                        reportText.setVisibility(View.GONE);
                        reportDivView.setVisibility(View.GONE);
                        TextView deleteText = (TextView) popContentView.findViewById(R.id.delete);
                        View deleteDivView = popContentView.findViewById(R.id.div_delete);
                        long currentUserId = ((MyApplication) activity.getApplicationContext()).getLoginUserId();
                        // Both comparisons read the logged-in user id, so a user who is not logged
                        // in gets delete only if that id happens to match.
                        boolean visible = currentUserId == resourceId ? true : currentUserId == comment.getUserSimple().getUserId() ? true : false;
                        deleteText.setVisibility(visible ? View.VISIBLE : View.GONE);
                        deleteDivView.setVisibility(visible ? View.VISIBLE : View.GONE);

                        final PopupWindow popupWindow = new PopupWindow(popContentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
                        popupWindow.setOutsideTouchable(true);
                        popupWindow.setBackgroundDrawable(new BitmapDrawable());
                        replyText.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (((MyApplication) activity.getApplicationContext()).getLoginUserId() != comment.getUserSimple().getUserId()) {
                                    replyToCommentId = comment.getCommentId();
                                    inputEditText.requestFocus();
                                    inputEditText.setHint(getResources().getString(R.string.comment_reply) + comment.getUserSimple().getNickName() + ": ");
                                    inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                                    popupWindow.dismiss();
                                    popupWindow.dismiss();
                                } else {
                                    ToastUtil.show(activity, activity.getResources().getString(R.string.reply_cannt_self));
                                }
                            }
                        });
                        TextView copyText = (TextView) popContentView.findViewById(R.id.copy);
                        copyText.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                // The copied text is unescaped the same way as the displayed text,
                                // so "&lt;3" copies as "<3".
                                String commentText = comment.getContent();
                                commentText = commentText.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
                                ClipData clip = ClipData.newPlainText("mctools", commentText);
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(activity, getResources().getString(R.string.comment_copy_success), Toast.LENGTH_SHORT).show();
                                popupWindow.dismiss();
                            }
                        });

                        reportText.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (canReport) {
                                    Intent intent = new Intent(activity, UserReportActivity.class);
                                    intent.putExtra("commmendId", comment.getCommentId());
                                    intent.putExtra("beReplyId", -2l);
                                    fragment.startActivity(intent);
                                } else {
                                    ToastUtil.showToast(fragment.activity.getApplicationContext(), "非常抱歉，举报功能已关闭");
                                }
                                popupWindow.dismiss();
                            }
                        });
                        deleteText.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The popup closes right away; the row disappears only after the
                                // server confirms the delete with code 200.
                                deleteComment(comment);
                                popupWindow.dismiss();
                            }
                        });
                        int[] location = new int[2];
                        v.getLocationInWindow(location); //获取在当前窗口内的绝对坐标
                        int xoff = location[0];
                        // The popup is raised 20 pixels above the anchor when there is room, and
                        // is placed with TOP gravity only, unlike the reply popup's LEFT and TOP.
                        int yoff = location[1] - 20 >= 0 ? location[1] - 20 : location[1];
                        popupWindow.showAtLocation(v, Gravity.TOP, xoff, yoff);
                    }
                });

                // The row's reply button applies the same self-reply rule and reply setup as the
                // popup's reply item.
                holder.replyView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (((MyApplication) activity.getApplicationContext()).getLoginUserId() != comment.getUserSimple().getUserId()) {
                            replyToCommentId = comment.getCommentId();
                            inputEditText.requestFocus();
                            inputEditText.setHint(getResources().getString(R.string.comment_reply) + comment.getUserSimple().getNickName() + ": ");
                            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                        } else {
                            ToastUtil.show(activity, activity.getResources().getString(R.string.reply_cannt_self));
                        }
                    }
                });

                holder.likeView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (NetToolUtil.isNetworkAvailable(activity)) {
                            if (((MyApplication) activity.getApplicationContext()).isLoggedIn()) {
                                // The resource id and the comment id are both sent as strings.
                                likeComment(comment, String.valueOf(resourceId), String.valueOf(comment.getCommentId()));
                            } else {
                                showLoginTips();
                            }
                        } else {
                            ToastUtil.show(activity, getResources().getString(R.string.comment_check_network));
                        }
                        v.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.scale_out));
                    }
                });

                holder.nameView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, UserHomePageActivity.class);
                        intent.putExtra("userId", comment.getUserSimple().getUserId());
                        fragment.startActivity(intent);
                    }
                });
            }
            view.setClickable(false);
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child rows are not selectable; taps are handled by the listeners attached to each
            // row's views.
            return false;
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
            super.onGroupCollapsed(groupPosition);
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            super.onGroupExpanded(groupPosition);
        }

        @Override
        public void notifyDataSetChanged() {
            // Each refresh, including those triggered from request callbacks, shows the
            // empty-state tips when there are no comments and hides them otherwise.
            tipsLayout.setVisibility(comments.size() == 0 ? View.VISIBLE : View.GONE);
            super.notifyDataSetChanged();
        }

        class ReplyViewHolder {
            ImageView headImage;
            TextView nameView;
            TextView floorView;
            CommentReplyTextView contentView;
            TextView timeView;
            TextView replayLineView;
            TextView allReplyView;
            TextView replayBottomLineView;
            TextView likeView;
            View wrapperView;
            ImageView authImage;
        }

        class CommentViewHolder {
            ImageView headImage;
            TextView nameView;
            CommentReplyTextView contentView;
            View rewardStampView;
            TextView likeView;
            TextView replyView;
            TextView timeView;
            View spreadActionView;
            ImageView arrowView;
            ImageView authImage;
            View beLayout;
            TextView beUserView;
            TextView beContentView;
            TextView floorView;
        }
    }

    /**
     * Hides the keyboard for whichever view currently has focus; it does nothing when no view is
     * focused.
     */
    private void hideKeyboard() {
        if (this.getActivity().getCurrentFocus() != null && this.getActivity().getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Opens the login screen with a message saying that commenting needs a login.
     */
    private void showLoginTips() {
        UiUtil.startLoginActivity(activity, getResources().getString(R.string.comment_need_login_tips), "评论");
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        if (!isAdded()) {
            return;
        }
        hideLoading();
        refreshableList.onRefreshComplete();
        expandableListView.finishLoadMore();
        ToastUtil.showToast(activity.getApplicationContext(), errorMsg);

    }

    @Override
    public boolean isCanceled() {
        return !isAdded();
    }

    // ApiCallback2 and ApiCallback3 both name these hooks: the answers of either request come here.
    @Override
    public boolean isCancelled() {
        return isCanceled();
    }

    @Override
    public boolean isRequestCancelled() {
        return isCanceled();
    }

    /**
     * Each failure hook forwards to onError, so every failure is handled in one place.
     */
    @Override
    public void onApiFailure(int errorCode, String errorMsg) {
        onError(errorCode, errorMsg);
    }

    @Override
    public void onFailure(int errorCode, String errorMsg) {
        onError(errorCode, errorMsg);
    }

    @Override
    public void onRequestFailed(int errorCode, String errorMsg) {
        onError(errorCode, errorMsg);
    }

    /**
     * List height at the previous layout pass. It starts at 0, so the first pass never counts as a
     * shrink.
     */
    private int lastListHeight;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        this.inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        TextView sendText = (TextView) getView().findViewById(R.id.msg_send);
        sendText.setOnClickListener(sendClickListener);

        TextView text = ((TextView) getView().findViewById(R.id.connect_desc));
        text.setText(getText(R.string.usermessage_empty));

        tipsLayout = (LinearLayout) getView().findViewById(R.id.tips);
        inputEditText = (EditText) getView().findViewById(R.id.comment_edittext);
        inputEditText.setHint(getResources().getString(R.string.comment_message_to_ta));
        inputEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the latest text so afterTextChanged can measure it.
                this.lastText = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            private CharSequence lastText;

            @Override
            public void afterTextChanged(Editable s) {
                // The warning fires only when the length is exactly 300, for example when the
                // 300th character is typed, not at 299 or 301.
                if (lastText.toString().length() == 300) {
                    ToastUtil.show(activity, activity.getResources().getString(R.string.contribute_edittext_warning));
                }
            }
        });
        // While the box has focus its hint is stored in the tag and blanked, and the stored hint
        // is restored when focus leaves. Restoring depends on the tag set when focus was gained.
        inputEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText v2 = (EditText) v;
                if (hasFocus) {
                    v2.setTag(v2.getHint().toString());
                    v2.setHint("");
                } else {
                    v2.setHint(v2.getTag().toString());
                }
            }
        });
        if (focusInputOnStart) {
            inputEditText.requestFocus();
        }

        refreshableList = (PullToRefreshExpandableListView) getView().findViewById(R.id.listview);
        expandableListView = refreshableList.getrefreshableView();
        adapter = new CommentAdapter();
        expandableListView.setAdapter(adapter);
        expandableListView.setGroupIndicator(null);

        expandableListView.setDivider(null);
        refreshableList.setVisibility(View.VISIBLE);

        // Touching the list hides the keyboard and the emoticon pager and resets the emoticon
        // button icon, but only when some view has focus. Returning false lets the list still
        // scroll and handle the touch.
        refreshableList.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {
                    inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    viewPager.setVisibility(View.GONE);
                    emoticonButton.setSelected(false);
                    ((ImageView) emoticonButton).setImageResource(R.drawable.emoticon_btn_icon);
                }
                return false;
            }
        });

        refreshableList.setOnRefreshListener(this);
        expandableListView.setOnLoadMoreListener(this);
        // Page 1 of comments is requested once the adapter is attached; the answer arrives in
        // onSuccess(ApiResponse<CommentListResult>).
        ApiClient.getInstance().loadComments(resourceId, resourceType, pageNumber, this);
        MyApplication app = MyApplication.getInstance();
        // Fetches whether reporting is enabled. Only a value of "1" in canInform keeps it on, and
        // errors are ignored, so canReport stays true when this request fails.
        ApiClient.getInstance().loadCommentFunctionStatus(app.getHeaders(), app.getToken(), app.getLoginUserId(), new ApiCallback2<ApiResponse>() {
            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onSuccess(ApiResponse result) {
                if (!isAdded()) {
                    return;
                }
                if (result.isSuccess()) {
                    CommentFunctionStatus status = (CommentFunctionStatus) result.getResult();
                    canReport = "1".equals(status.canInform);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
            }
        });

        // A shrinking list means the keyboard has come up, for example a height of 1200 dropping
        // to 700, so the emoticon pager is hidden and the button deselected to keep the two from
        // showing together.
        inputEditText.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    int listHeight = refreshableList.getHeight();
                    if (listHeight < lastListHeight) {
                        viewPager.setVisibility(View.GONE);
                        emoticonButton.setSelected(false);
                    }
                    lastListHeight = listHeight;
                }
            });
        emoticonButton = getView().findViewById(R.id.btn_emoticon);
        // The selected state means the emoticon pager is showing. Going back to the keyboard hides
        // the pager at once and shows the keyboard after 100 ms. Going to the pager hides the
        // keyboard first and shows the pager after 100 ms.
        emoticonButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                StatisticsUtil.recordEvent(activity, "emoticon_btn_click", null);
                inputEditText.requestFocus();
                if (view.isSelected()) {
                    viewPager.setVisibility(View.GONE);
                    view.setSelected(false);
                    ((ImageView) view).setImageResource(R.drawable.emoticon_btn_icon);

                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            showKeyboard(inputEditText);
                        }
                    }, 100);

                } else {

                    hideKeyboard();
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            ((ImageView) view).setImageResource(R.drawable.input_icon);
                            viewPager.setVisibility(View.VISIBLE);
                            view.setSelected(true);
                        }
                    }, 100);
                }
            }
        });

        viewPager = (ViewPager) getView().findViewById(R.id.emoticon_pager);
        // Builds emoticon pages whose callbacks edit inputEditText directly; both callbacks do
        // nothing once the fragment is detached.
        emoticonAdapter = new EmoticonFragmentAdapter(getChildFragmentManager(), new EmoticonLayout.EmoticonSelectListener() {

            @Override
            public void onEmoticonSelected(EmoticonGroup group, EmoticonItem emoticon) {
                if (!isAdded()) {
                    return;
                }
                try {
                    if (emoticon != null && emoticon.name != null) {
                        EditText editText = inputEditText;
                        // Choosing from the VIP group is refused when the box already holds one
                        // VIP emoticon, which matches the send-time limit.
                        if (group.name.equals("VIP表情") && EmoticonManager.getInstance().countVipEmoticons(editText.getText()) >= 1) {
                            ToastUtil.show(activity.getApplicationContext(), String.format("最多支持%d个会员表情", 1));
                            return;
                        }
                        int start = editText.getSelectionStart();
                        // The emoticon is inserted at the cursor as a token of the form
                        // "[group_name]", for example "[g_smile]" for group g and emoticon smile.
                        // The span is built with the current user's VIP flag.
                        SpannableString spannableString = EmoticonManager.getInstance().buildScaledEmoticonSpannable(activity, String.format("[%s_%s]", group.name, emoticon.name), MyApplication.getInstance().isVipUser());
                        if (spannableString != null && spannableString.length() > 0) {
                            editText.getText().replace(start, start, spannableString, 0, spannableString.length());
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public boolean onDeleteClicked(boolean longPressed) {
                if (!isAdded()) {
                    return false;
                }
                try {
                    if (longPressed) {
                        EditText inputEditText = CommentFragment.this.inputEditText;
                        int start = inputEditText.getSelectionStart();
                        String content = inputEditText.getText().toString();
                        // Cutting the text at the cursor makes lastIndexOf find the "[" nearest
                        // before the cursor, not one further right.
                        if (start < content.length()) {
                            content = content.substring(0, start);
                        }
                        if (start > 0 && "]".equals(inputEditText.getText().toString().substring(start - 1, start))) {
                            int idx = content.lastIndexOf("[");

                            if (idx >= 0 && idx < start) {
                                inputEditText.getText().delete(idx, start);
                                return false;
                            }
                        }
                        if (start > 0) {
                            inputEditText.getText().delete(start - 1, start);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return false;
            }
        });
        viewPager.setAdapter(emoticonAdapter);
    }

    /**
     * Asks the input method to show the keyboard for the given box; a null box is ignored.
     */
    public void showKeyboard(EditText view) {
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    @Override
    public void onSuccess(CommentSubmitResult content) {
        if (!isAdded()) {
            return;
        }
        UserMessageActivity.needRefresh = false;
        comments.add(0, content.getComment());
        adapter.notifyDataSetChanged();
        ToastUtil.show(activity, getResources().getString(R.string.comment_message_success));
    }

    @Override
    public void onSuccess(ApiResponse<CommentListResult> response) {
        if (!isAdded()) {
            return;
        }
        try {

            // Both indicators are stopped before the null check, so a null response still ends the
            // spinner.
            refreshableList.onRefreshComplete();
            expandableListView.finishLoadMore();
            if (response == null) {
                return;
            }
            // The old list is cleared only for page 1 and before the new items are added, so a
            // refresh replaces the list and later pages append.
            if (pageNumber == 1) {
                comments.clear();
            }
            CommentListResult result = response.getResult();
            totalCount = response.getPage().getCount();
            // The server's next page becomes the page that onLoadMore will request.
            pageNumber = response.getPage().getNext();

            if (result.getCommonCommentList() != null) {
                comments.addAll(result.getCommonCommentList());
            }
            // Replies are requested only for this page's comments; a null list is handled by the
            // loop guard in loadReplies.
            loadReplies(result.getCommonCommentList());

            // More pages exist while the page count is larger than the current index: 4 and 2 give
            // true, 4 and 4 give false.
            if (response.getPage().getPageCount() > response.getPage().getPageIndex()) {
                hasMore = true;
            } else {
                hasMore = false;
            }

            adapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches the first page of each comment's replies into repliesByCommentId under the comment's
     * id, so the adapter shows them as child rows.
     */
    private void loadReplies(List<CommentResource> comments) {
        // The null check sits in the loop condition, so a null list starts no requests.
        for (int i = 0; comments != null && i < comments.size(); i++) {
            final Long commentId = comments.get(i).getCommentId();
            // One request per comment for page 1 of its replies. Answers can arrive in any order,
            // and each one refreshes the adapter on its own.
            ApiClient.getInstance().loadReplyList(commentId, 1, new ApiCallback3<CommentReplyResult>() {
                @Override
                public boolean isRequestCancelled() {
                    return !isAdded();
                }

                @Override
                public void onCommentsLoaded(ApiResponse<CommentReplyResult> response) {
                    // Only a non-null reply list is stored; an answer without one leaves any
                    // earlier entry for that comment in place.
                    if (response.getResult() != null && response.getResult().getReplyList() != null) {
                        repliesByCommentId.put(commentId, response.getResult().getReplyList());
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        hasMore = false;
        pageNumber = 1;
        ApiClient.getInstance().loadComments(resourceId, resourceType, pageNumber, this);
    }

    @Override
    public void onLoadMore() {
        if (NetToolUtil.isNetworkAvailable(activity)) {
            if (hasMore)
                ApiClient.getInstance().loadComments(resourceId, resourceType, pageNumber, this);
            else {
                expandableListView.finishLoadMore();
            }
        } else {
            expandableListView.finishLoadMore();
            ToastUtil.show(activity, getResources().getString(R.string.connect_net));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.detail_fragment_comment_artical, null);
        this.inflater = inflater;
        return view;
    }

    /**
     * Pages of emoticons shown in viewPager; their selections are written into inputEditText.
     */
    private EmoticonFragmentAdapter emoticonAdapter;
    /**
     * Toggles between the keyboard and the emoticon pager; its selected state means the pager is
     * visible.
     */
    private View emoticonButton;
    private ViewPager viewPager;
}
