/*
 * Shows one community post with its replies in a pull-to-refresh list, and lets the signed-in user
 * reply with text, emoticons and up to nine pictures. onCreate reads the post and forum ids, wires
 * the views in initViews and calls loadReplies. Each detail page passes through
 * handleDetailResponse into replyList, which holds the Post as a header row followed by PostReply
 * rows; that step also sets the author, the collect state and the reply target, and starts the
 * relation and role loads. A reply runs submitReply, then checkCanComment, then uploadImages when
 * pictures are attached, then doSubmitComment, with canSubmit blocking overlap. The role flags
 * from loadOperationRoles decide which delete actions appear, and every network callback drops its
 * answer once the activity is finishing.
 */
package com.duowan.groundhog.mctools.activity.community;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.dialog.ForbidReasonDialog;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonFragmentAdapter;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonGroup;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonItem;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonLayout;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonManager;
import com.duowan.groundhog.mctools.activity.mycontribute.ContributeUtil;
import com.duowan.groundhog.mctools.activity.mycontribute.imagechoose.ImgFileListActivity;
import com.duowan.groundhog.mctools.activity.mycontribute.imagechoose.PreviewImageActivity;
import com.duowan.groundhog.mctools.activity.web.WebBigImageActivity;
import com.duowan.groundhog.mctools.share.SharePlaformActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ClickThrottle;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.actionsheet.ActionSheet;
import com.selbezo.app.widget.actionsheet.ActionSheetListener;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.model.Constant;
import com.selbezo.model.entity.ContributeImageItem;
import com.selbezo.model.entity.ImageUrl;
import com.selbezo.model.entity.JsToJavaResponse;
import com.selbezo.model.entity.ShareEntity;
import com.selbezo.model.entity.UserRelativeResult;
import com.selbezo.model.entity.community.CommentId;
import com.selbezo.model.entity.community.ForumOperationList;
import com.selbezo.model.entity.community.ForumOperationRole;
import com.selbezo.model.entity.community.Post;
import com.selbezo.model.entity.community.PostCanComment;
import com.selbezo.model.entity.community.PostDetail;
import com.selbezo.model.entity.community.PostReply;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.model.result.ContributeUploadImagesResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The activity is the click handler for the publish, picture and menu items, the scroll listener
 * that swaps the title, and the refresh and load-more listener of the pull-to-refresh list. All
 * four callbacks lead into the private methods below.
 */
public class VFansTopicDetailActivity extends FragmentActivity implements
        OnClickListener, OnScrollListener,
        PullToRefreshBase.OnRefreshListener, PullToRefreshListView.LoadMoreListener {

    /**
     * Inner list of pullToRefreshView, taken in initViews. It shows replyAdapter and reports
     * load-more and scroll events back to this activity.
     */
    PullToRefreshListView.MyListView listView;
    LayoutInflater inflater;
    /**
     * Backing rows of replyAdapter. A Post object is the header row and every other entry is a
     * PostReply. handleDetailResponse appends each page here, and the list is cleared on refresh
     * and after a successful reply.
     */
    ArrayList<Object> replyList = new ArrayList<Object>();
    Context context;
    private Post post;
    private TextView errorTips;
    private PullToRefreshListView pullToRefreshView;

    /**
     * Stays 0 unless onCreate parses a postId from the intent extra or the launch URI.
     * loadPostDetail sends nothing for values below 1, and loadReplies rejects only negative
     * values.
     */
    long postId = 0;
    /**
     * Forum of the post. It is 0 until it is read from the intent or URI, or learned from the
     * first detail response. A positive value with a signed-in user triggers loadOperationRoles.
     */
    private long forumId;
    /**
     * Created lazily on the first tap of the top bar and then reused, so repeated taps are
     * filtered by the same throttle before scrollToTop runs.
     */
    private ClickThrottle clickThrottle;
    private long replyToId = -1;
    /**
     * 帖子作者的用户ID
     */
    long topicUserId = 0;
    private TextView titleView;

    /**
     * Defaults to -1 and is replaced only when the commentId extra is present and parses.
     * doSubmitComment passes it to the server as a one-element array.
     */
    long commentId = -1;
    private View topMenuShare;
    private ImageView menuButton;
    private View collectLayout;
    private View reportLayout;
    private View deleteLayout;
    private View shareLayout;
    int screenWidth;
    private TextView collectText;
    /**
     * Mirrors the label set by setCollectState. It decides whether the collect menu item calls
     * cancelCollect or collect.
     */
    private boolean isCollected;

    /**
     * Server records for the uploaded pictures. uploadImages replaces this list with the upload
     * result, and doSubmitComment sends it and clears it after a successful reply.
     */
    private List<ContributeImageItem> imageItems = new ArrayList<ContributeImageItem>();
    /**
     * Next page to request, starting at 1. handleDetailResponse increments it after every page,
     * while onRefresh and a successful reply set it back to 1.
     */
    private int pageIndex = 1;
    /**
     * Set false when a page returns fewer than 20 rows or a detail request fails. While it is
     * false, loadReplies only shows the no-more-data toast and resets the list spinners.
     */
    private boolean hasMore = true;
    /**
     * Follow state toward the post author: -1 before any answer, 0 when signed out or after an
     * unfollow, otherwise the server's value. Only 1 shows the followed label and makes
     * toggleFollow unfollow.
     */
    int attendState = -1;
    int attendedState = -1;
    /**
     * Pictures chosen for the next reply, at most nine. The thumbnail strip, the preview and
     * picker intents, onActivityResult and uploadImages all share this list.
     */
    private ArrayList<String> imagePaths = new ArrayList<String>();

    /**
     * Collects the server ids of remote pictures that the user removes from the thumbnail strip in
     * onBindViewHolder.
     */
    private List<Integer> deletedImageIds = new ArrayList<Integer>();
    private TextView publishButton;
    private View picButton;
    /**
     * Guards against double submission. submitReply sets it false before the permission check, and
     * every failure branch and the submit response set it back to true.
     */
    private boolean canSubmit = true;

    /**
     * Read from settings in onCreate, with 600 used when the stored value is -1.
     * emoticonPanelHeight below falls back to 200 the same way.
     */
    int keyboardHeight;
    int emoticonPanelHeight;
    private EditText contentEdit;
    private String commentText;
    /**
     * Answer of checkCanComment. uploadImages reads isTiePrevious from it and doSubmitComment
     * reads its token.
     */
    private PostCanComment canComment;
    /**
     * Millisecond timestamp used as the camera output file name under mctools/user.
     * onActivityResult rebuilds the same path for request code 2 to find the photo.
     */
    private String cameraFileName;
    private RecyclerView selectedRecycler;
    private PostImageAdapter selectedAdapter;
    private View selectedHolder;
    private TextView selectedHint;
    private TextView picNumView;
    private View loadingView;
    /**
     * Last list height seen by the global layout listener. A smaller new height means the keyboard
     * has taken space, so the emoticon pager is closed.
     */
    private int lastContainerHeight;
    ForbidReasonDialog forbidDialog;
    private ActionSheet actionSheet;
    private EmoticonFragmentAdapter emoticonAdapter;
    private ViewPager emoticonPager;
    private View emoticonButton;
    private ImageView loadingImage;
    /**
     * Created once and then reused. showDeleteReplyDialog replaces its content view on every call,
     * so the wording and listeners always match the latest request.
     */
    private Dialog deleteDialog;

    /**
     * Opens the preview screen over the current picks. The same list is passed as both the
     * selected and the full list, and the pick limit equals the current count. The result returns
     * on request code 0, the code the album picker also uses, so onActivityResult rebuilds
     * imagePaths from either screen's "filelist" bundle.
     */
    private void openPreview(int pos) {
        // Positions outside imagePaths are ignored; for example, with three pictures held, 3 and
        // -1 do nothing.
        if (pos < 0 || pos >= imagePaths.size()) return;
        Intent mIntent = new Intent(context, PreviewImageActivity.class);

        Bundle mBundle = new Bundle();
        mBundle.putStringArrayList("filelist", imagePaths);
        mBundle.putStringArrayList("allfilelist", imagePaths);

        mIntent.putExtra("pickNum", imagePaths.size());
        mIntent.putExtra("filelist", mBundle);
        mIntent.putExtra("pos", pos);
        startActivityForResult(mIntent, 0);
    }

    /**
     * Confirms deletion of the topic when type is 0, or of the given reply for any other type.
     * reply may be null only for type 0. The dialog sizes itself from the display and closes on an
     * outside tap or back.
     */
    private void showDeleteReplyDialog(final int type, final PostReply reply) {

        if (deleteDialog == null)
            deleteDialog = new Dialog(this, R.style.loading_dialog);

        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.dialog_del_post, null);
        TextView dialogContent = (TextView) v.findViewById(R.id.dialog_content);
        // The message text switches between the topic wording for type 0 and the reply wording
        // otherwise.
        dialogContent.setText(getResources().getString(type == 0 ? R.string.community_del_post_dialog_content_1 : R.string.community_del_post_dialog_content_2));
        Button ok = (Button) v.findViewById(R.id.ok);
        Button cancel = (Button) v.findViewById(R.id.cancel);
        final VFansTopicDetailActivity activity = this;
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == 0) {
                    // Authorship is compared with the signed-in id first, so an author uses the
                    // owner API. Only a non-author holding canDeleteTopic reaches
                    // deleteTopicByAdmin, and anyone else gets no request.
                    if (activity.topicUserId == MyApplication.getInstance().getLoginUserId()) {
                        deleteTopic();
                    } else if (activity.canDeleteTopic) {
                        deleteTopicByAdmin();
                    }
                } else {
                    // Replies follow the same rule. The owner deletes through deleteComment, a
                    // holder of canDeleteReply through deleteReply, and a reply without a user can
                    // only take the admin path.
                    if (reply.user != null && reply.user.getUserId() == MyApplication.getInstance().getLoginUserId()) {
                        deleteComment(reply);
                    } else if (activity.canDeleteReply) {
                        deleteReply(reply);
                    }
                }

                // The dialog closes immediately, before any delete request answers. Results arrive
                // later as toasts, and for a topic as the screen closing.
                deleteDialog.dismiss();
            }
        });
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });

        Display display = this.getWindowManager().getDefaultDisplay();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The dialog is 83 percent of the display width; for example, 1080 px times 0.83 is 896.4,
        // truncated to 896 px.
        lp.width = (int) (display.getWidth() * 0.83);
        deleteDialog.setCanceledOnTouchOutside(true);
        deleteDialog.setCancelable(true);
        deleteDialog.setContentView(v, lp);
        deleteDialog.show();
    }


    /**
     * Points the next reply at one user. A signed-out user is sent to login instead. Otherwise the
     * input is cleared, the hint names the target, and replyToUserId is stored for
     * checkCanComment.
     */
    private void setReplyTarget(long userId, String nickName) {
        if (!MyApplication.getInstance().isLogin()) {
            UiUtil.startLoginActivity(this, getResources().getString(R.string.comment_need_login_tips), "M社-粉丝圈");
            return;
        }

        this.replyToUserId = userId;
        this.contentEdit.setText("");
        // A blank nickname falls back to the hint without a name.
        this.contentEdit.setHint(!StringUtil.isBlank(nickName) ? String.format("回复%s", nickName) : "回复");
    }

    /**
     * Builds the share payload from the loaded post and opens the share platform screen. A null
     * post does nothing, which is why showEmoticonOrDetail loads the post first when it is
     * missing.
     */
    private void shareTopic(Post post) {
        if (post != null) {
            String platFormImgUrl = null;
            ShareEntity mShareEntity = new ShareEntity();
            mShareEntity.setTitle("粉丝圈-" + post.title);
            // The share link is the configured template with its {id} placeholder replaced by the
            // post id.
            mShareEntity.setTagUrl(Constant.POST_SHARE_URL.replace("{id}", post.id + ""));
            // The preview image is the first attached picture, preferring its small URL and
            // falling back to the full one when the small URL is blank.
            if (post.imageList != null && post.imageList.size() > 0) {
                ImageUrl imageUrl = post.imageList.get(0);
                if (!StringUtil.isBlank(imageUrl.smallImageUrl)) {
                    platFormImgUrl = imageUrl.smallImageUrl;
                } else {
                    platFormImgUrl = imageUrl.imageUrl;
                }
            }
            // Paths that do not start with http get the image host prepended. A post with no
            // picture at all uses a fixed default image.
            if (platFormImgUrl != null && !platFormImgUrl.startsWith("http")) {
                platFormImgUrl = "http://img.cdn.example" + platFormImgUrl;
            }
            mShareEntity.setImgUrl(platFormImgUrl == null ? "http://static.cdn.example/resources/images/img5.jpg" : platFormImgUrl);
            mShareEntity.setContent(post.blankContent);
            Intent intent = new Intent(this, SharePlaformActivity.class);
            intent.putExtra("ShareEntity", mShareEntity);
            startActivity(intent);
        }
    }

    /**
     * View cache for a reply row, stored as the row's tag. getReplyView fills only the name,
     * floor, content, reply and delete fields of this holder.
     */
    class ReplyViewHolder {
        public ImageView avatarView;
        public TextView floorView;
        public TextView nickNameView;
        public TextView levelView;
        public TextView tagView;
        public TextView timeView;
        public TextView locationView;
        public TextView likeView;
        public TextView replyCountView;
        public TextView contentView;
        public GridView imageGrid;
        public View divider;
        public TextView replyButtonView;
        public LinearLayout replyContainer;
        public TextView deleteView;

        public TextView badgeView;
        public ImageView vipIcon;
        public ImageView genderIcon;
        public View footerView;
    }

    /**
     * Holder for the header row that shows the post itself. getHeaderView uses its nickname,
     * title, content and follow button fields.
     */
    class DetailReplyViewHolder extends ReplyViewHolder {
        public View headerView;
        public TextView headerTitleView;
        public TextView authorView;
        public TextView shareCountView;
        public TextView commentCountView;
        public TextView dateView;
        public TextView favoriteCountView;
        public TextView postContentView;
    }


    /**
     * Deletes a reply written by the signed-in user through the owner endpoint. On success it
     * removes that PostReply from replyList and redraws; a server refusal or a transport error
     * shows the message instead. A null reply sends nothing.
     */
    private void deleteComment(final PostReply floor) {
        if (floor == null) return;
        final VFansTopicDetailActivity activity = this;
        ApiClient.getCommunityApi().deleteComment(floor.commentId, new ApiCallback2<ApiResponse>() {
            @Override
            public void onSuccess(ApiResponse result) {
                // Answers that arrive after the activity started finishing are dropped.
                // isCancelled below reports the same condition to the client, so the request can
                // be abandoned.
                if (activity.isFinishing()) return;
                if (result.isSuccess()) {
                    ToastUtil.show(getApplicationContext(), "删除回帖成功");
                    // Floor labels are row positions, so the rows after the removed reply renumber
                    // on the redraw.
                    replyList.remove(floor);
                    if (replyAdapter != null) {
                        replyAdapter.notifyDataSetChanged();
                    }
                } else {
                    ToastUtil.show(activity, result.getMsg());
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                if (activity.isFinishing()) return;
                ToastUtil.show(activity, msg);
            }

            @Override
            public boolean isCancelled() {
                return activity.isFinishing();
            }

        });
    }

    /**
     * Adapter over replyList with two view types, 0 for the Post header and 1 for PostReply rows.
     * ListView recycles convertViews per type, so a header view is never handed to a reply row.
     */
    BaseAdapter replyAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return replyList.size();
        }

        @Override
        public Object getItem(int position) {
            return replyList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are plain positions and change whenever rows are inserted or removed.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // The type comes from the row object: a Post is the header and anything else is
            // treated as a PostReply.
            return replyList.get(position) instanceof Post ? 0 : 1;
        }

        // Inflates the header on first use or reuses the cached holder. It fills in the author,
        // the title and the emoticon-rendered content, and sets the follow button from
        // attendState.
        private View getHeaderView(View convertView, final Post topic) {
            DetailReplyViewHolder holder;
            if (convertView == null) {
                convertView = inflater
                        .inflate(R.layout.list_item_vfans_topic_detail_reply_head, null);
                holder = new DetailReplyViewHolder();
                holder.nickNameView = (TextView) convertView
                        .findViewById(R.id.name);
                holder.headerTitleView = (TextView) convertView
                        .findViewById(R.id.head_title);
                holder.postContentView = (TextView) convertView
                        .findViewById(R.id.post_content);
                holder.authorView = (TextView) convertView
                        .findViewById(R.id.vip_btn);
                convertView.setTag(holder);
            } else {
                holder = (DetailReplyViewHolder) convertView.getTag();
            }

            holder.nickNameView.setText(topic.user != null ? topic.user.getNickName() : "");
            holder.headerTitleView.setText(topic.title);
            holder.postContentView.setText(EmoticonManager.getInstance().buildScaledEmoticonText(
                    VFansTopicDetailActivity.this, topic.blankContent, MyApplication.getInstance().getEmoticonSize()));
            // The followed text appears only when attendState is 1, so the unknown -1 and 0 both
            // show the follow text.
            holder.authorView.setText(attendState == 1 ? "已关注" : "加关注");
            holder.authorView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFollow();
                }
            });
            return convertView;
        }

        // Inflates or reuses a reply row and binds its name, floor, emoticon-rendered content, the
        // delete button and the reply button to this reply.
        private View getReplyView(View convertView, final PostReply reply, int position) {
            ReplyViewHolder holder;
            if (convertView == null) {
                convertView = inflater
                        .inflate(R.layout.list_item_vfans_topic_detail_reply, null);
                holder = new ReplyViewHolder();
                holder.nickNameView = (TextView) convertView
                        .findViewById(R.id.name);
                holder.floorView = (TextView) convertView
                        .findViewById(R.id.floor_txt);
                holder.contentView = (TextView) convertView
                        .findViewById(R.id.content);
                holder.replyButtonView = (TextView) convertView
                        .findViewById(R.id.reply_btn);
                holder.deleteView = (TextView) convertView
                        .findViewById(R.id.community_detail_reply_item_del);
                convertView.setTag(holder);
            } else {
                holder = (ReplyViewHolder) convertView.getTag();
            }

            holder.nickNameView.setText(reply.user != null ? reply.user.getNickName() : "");
            // The floor label is the row position; the header sits at 0, so the first reply shows
            // #1.
            holder.floorView.setText(String.format("#%d", position));
            holder.contentView.setText(EmoticonManager.getInstance().buildScaledEmoticonText(
                    VFansTopicDetailActivity.this, reply.content, MyApplication.getInstance().getEmoticonSize()));

            // 自己的回复或有删除权限时显示删除按钮
            holder.deleteView.setVisibility(reply.user != null && reply.user.getUserId() == MyApplication.getInstance().getLoginUserId() || canDeleteReply ? View.VISIBLE : View.INVISIBLE);
            // The listener is attached even when the button is hidden. INVISIBLE rather than GONE
            // keeps the button's space in the row.
            holder.deleteView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteReplyDialog(1, reply);
                }
            });
            holder.replyButtonView.setText("回复");
            // Tapping reply targets the reply's author. A reply without a user targets user 0 with
            // the generic hint.
            holder.replyButtonView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setReplyTarget(reply.user != null ? reply.user.getUserId() : 0,
                            reply.user != null ? reply.user.getNickName() : null);
                }
            });
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Dispatches on the row object, matching getItemViewType, so the holder cast in each
            // branch fits the recycled view.
            Object obj = replyList.get(position);
            if (obj instanceof Post) {
                return getHeaderView(convertView, (Post) obj);
            }
            return getReplyView(convertView, (PostReply) obj, position);
        }
    };

    /**
     * Fetches the follow relation between the signed-in user and the post author, storing both
     * directions. When signed out it sets attendState to 0 and redraws without a request. A null
     * author, or an author id below 1, sends nothing.
     */
    private void loadRelation(UserInfo toUser) {
        if (!MyApplication.getInstance().isLogin()) {
            attendState = 0;
            replyAdapter.notifyDataSetChanged();
            return;
        }
        if (toUser != null && toUser.getUserId() >= 1) {
            final VFansTopicDetailActivity activity = this;
            ApiClient.getUserApi().getUserRelation(toUser.getUserId(), new ApiCallback2<ApiResponse<UserRelativeResult>>() {
                @Override
                public void onSuccess(ApiResponse<UserRelativeResult> result) {
                    if (activity.isFinishing()) return;
                    // Every level of the nested result must be present. Otherwise both states keep
                    // their old values and nothing is redrawn.
                    if (result != null
                            && result.getResult() != null
                            && result.getResult().userRelaWrap != null
                            && result.getResult().userRelaWrap.userRela != null) {
                        attendState = result.getResult().userRelaWrap.userRela.attend;
                        attendedState = result.getResult().userRelaWrap.userRela.attended;
                        replyAdapter.notifyDataSetChanged();
                    }
                }

                // Failures are ignored, so attendState stays at its previous value, -1 if nothing
                // has answered yet.
                @Override
                public void onFailure(int code, String msg) {
                }

                @Override
                public boolean isCancelled() {
                    return activity.isFinishing();
                }

            });
        }
    }

    /**
     * Merges one page of post detail into the screen state. It stores the post and starts the
     * relation load, and fills forumId when it is unknown. It also sets the collect state, makes
     * the author the reply target, and appends the post and its replies to replyList. A null
     * response or result only shows a failure toast.
     */
    private void handleDetailResponse(ApiResponse<PostDetail> result) {
        if (result != null && result.getResult() != null) {
            PostDetail data = result.getResult();
            if (data != null && data.tie != null) {
                post = data.tie;
                loadRelation(data.tie.user);
            }

            // The forum id from the detail is used only when the intent gave none. The role load
            // then starts for a signed-in user.
            if (forumId <= 0 && data != null && data.tie != null && data.tie.tieba != null) {
                forumId = data.tie.tieba.id;
                if (forumId > 0 && ((MyApplication) getApplication()).isLogin()) {
                    loadOperationRoles();
                }
            }

            // The collect state follows isStore: 1 means collected and any other value means not
            // collected.
            if (data.isStore == 1) {
                setCollectState(true);
            } else
                setCollectState(false);

            List<Object> _replyList = new ArrayList<Object>();
            if (data != null && data.tie != null) {


                if (data.tie.user != null) {
                    topicUserId = data.tie.user.getUserId();
                    authorName = data.tie.user.getNickName();

                    // Every page resets the reply target to the post author and restores the
                    // author hint, even after setReplyTarget chose another user.
                    replyToUserId = topicUserId;
                    this.contentEdit.setHint(!StringUtil.isBlank(authorName) ? String.format("回复%s", authorName) : "回复");
                }

                _replyList.add(data.tie);
            }
            if (data.tieComments != null && data.tieComments.size() > 0) {
                for (PostReply node : data.tieComments) {
                    _replyList.add(node);
                }
            }
            // pageIndex is incremented before the check, so a value of 2 means this was the first
            // page and the old rows are replaced rather than appended.
            pageIndex++;
            if (pageIndex == 2) {
                replyList.clear();
            }
            int pageSize = 20;
            // The row count includes the post when the page carries it. For example, 19 replies
            // plus the post make 20 and keep paging, while 12 replies plus the post make 13 and
            // stop it.
            hasMore = _replyList.size() >= pageSize;
            replyList.addAll(_replyList);

            replyAdapter.notifyDataSetChanged();
        } else {
            ToastUtil.show(getApplicationContext(), "数据请求失败");
        }
    }

    /**
     * Uploads the picked pictures. On success it stores the returned items in imageItems and
     * continues to doSubmitComment; on failure it shows the message and re-enables submission. An
     * empty or null list returns without a request, and without resetting canSubmit.
     */
    private void uploadImages(final ArrayList<String> imagePaths) {
        // context is set to null in onDestroy, so a call after destruction returns before any
        // request.
        if (context == null) return;
        if (imagePaths == null || imagePaths.size() == 0)
            return;

        final VFansTopicDetailActivity activity = this;
        ApiClient.getCommunityApi().uploadImages(canComment.isTiePrevious, 800, 4, imagePaths, null, new ApiCallback2<ContributeUploadImagesResult>() {
            @Override
            public void onSuccess(ContributeUploadImagesResult result) {
                if (activity.context == null || activity.isFinishing()) return;

                imageItems = result.getDataItems();
                doSubmitComment();
            }

            @Override
            public void onFailure(int code, String msg) {
                if (activity.context == null || activity.isFinishing()) return;


                canSubmit = true;
                ToastUtil.show(context, msg);
            }

            @Override
            public boolean isCancelled() {
                return activity.isFinishing();
            }

        });
    }

    /**
     * Fetches page pageIndex of the post with its replies. lastPage asks for the list to scroll to
     * its end once the rows arrive; a successful reply passes true.
     */
    private void loadReplies(final boolean lastPage) {
        if (!hasMore) {
            ToastUtil.show(getApplicationContext(),
                    R.string.no_more_data);
            listView.resetLoadMore();
            pullToRefreshView.onRefreshComplete();
            return;
        }

        // Only negative ids are rejected here, so the default 0 still sends a request.
        long postId = this.postId;
        if (postId < 0) {
            ToastUtil.show(getApplicationContext(), "帖子不存在");
            return;
        }
        if (NetToolUtil.isNetworkAvailable(this)) {
            final VFansTopicDetailActivity activity = this;
            ApiClient.getCommunityApi().getPostDetail(
                    postId,
                    pageIndex, true, new ApiCallback2<ApiResponse<PostDetail>>() {
                        @Override
                        public void onSuccess(ApiResponse<PostDetail> result) {
                            if (activity.isFinishing()) return;

                            hideLoading();

                            // The loading view and list spinners are reset before
                            // handleDetailResponse runs, so they stop even when the response
                            // carries no data.
                            listView.resetLoadMore();
                            pullToRefreshView.onRefreshComplete();
                            handleDetailResponse(result);

                            if (lastPage) {
                                // The selection uses the size after the page was merged, so it
                                // lands on the newest row.
                                listView.setSelection(replyList.size() - 1);
                            }
                            errorTips.setVisibility(View.GONE);
                            menuButton.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onFailure(int code, String msg) {
                            if (activity.isFinishing()) return;
                            hideLoading();
                            pullToRefreshView.onRefreshComplete();
                            // A failed page stops further paging until onRefresh or a successful
                            // reply sets hasMore again. The error text replaces the list, and the
                            // menu is hidden.
                            hasMore = false;
                            ToastUtil.show(getApplicationContext(), msg);
                            errorTips.setVisibility(View.VISIBLE);
                            errorTips.setText(msg);
                            menuButton.setVisibility(View.GONE);
                        }

                        @Override
                        public boolean isCancelled() {
                            return activity.isFinishing();
                        }

                    });
        } else {
            // Without a network no request is made. The loading views are reset and a connection
            // toast is shown, and hasMore stays unchanged so a later pull can retry.
            hideLoading();
            listView.resetLoadMore();
            pullToRefreshView.onRefreshComplete();
            ToastUtil.show(getApplicationContext(), getString(R.string.connect_net));
        }

    }

    /**
     * Moderator deletion of someone else's reply through the admin endpoint. It is otherwise the
     * same as deleteComment: on success it removes the row from replyList and redraws.
     */
    private void deleteReply(final PostReply reply) {
        if (reply == null) return;

        final VFansTopicDetailActivity activity = this;
        ApiClient.getCommunityApi().deleteCommentByAdmin(reply.commentId, new ApiCallback2<ApiResponse>() {
            @Override
            public void onSuccess(ApiResponse result) {
                if (activity.isFinishing()) return;

                if (result.isSuccess()) {
                    ToastUtil.show(getApplicationContext(), "删除回复成功");
                    replyList.remove(reply);
                    if (replyAdapter != null) replyAdapter.notifyDataSetChanged();
                } else {
                    ToastUtil.show(activity, result.getMsg());
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                if (activity.isFinishing()) return;

                ToastUtil.show(activity, msg);
            }

            @Override
            public boolean isCancelled() {
                return activity.isFinishing();
            }
        });
    }

    /**
     * Stores the collect flag and swaps the menu item's icon and label. A collected post shows the
     * uncollect icon with the cancel label; an uncollected post shows the collect icon and label.
     */
    private void setCollectState(boolean hasCollected) {
        if (hasCollected) {
            this.isCollected = true;
            Drawable drawable = getResources().getDrawable(R.drawable.post_uncollect);
            // setCompoundDrawables uses the drawable's bounds as given, so the bounds are set to
            // its minimum size first or the icon would not be drawn.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            collectText.setCompoundDrawables(drawable, null, null, null);
            collectText.setText("取消收藏");
        } else {
            this.isCollected = false;
            Drawable drawable = getResources().getDrawable(R.drawable.post_collect);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            collectText.setCompoundDrawables(drawable, null, null, null);
            collectText.setText("收藏主题");
        }
    }

    /**
     * Looks up and wires every view used by this activity. It must run before showLoading and
     * loadReplies, because their callbacks touch these fields.
     */
    private void initViews() {
        final VFansTopicDetailActivity activity = this;
        // A tap on the top bar scrolls the list to the top, filtered through the lazily created
        // click throttle.
        findViewById(R.id.top_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.clickThrottle == null) {
                    activity.clickThrottle = new ClickThrottle();
                }
                if (activity.clickThrottle.canClick()) {
                    scrollToTop();
                }
            }
        });

        titleView = (TextView) findViewById(R.id.title);


        contentEdit = (EditText) findViewById(R.id.edt_content);
        publishButton = (TextView) findViewById(R.id.btn_publish);
        publishButton.setOnClickListener(this);

        picButton = findViewById(R.id.btn_pic);
        findViewById(R.id.btn_pic_layout).setOnClickListener(this);
        picNumView = (TextView) findViewById(R.id.pic_num);

        selectedHolder = findViewById(R.id.selected_holder);
        selectedHolder.setVisibility(View.GONE);
        selectedHint = (TextView) findViewById(R.id.selected_hint);
        selectedRecycler = (RecyclerView) findViewById(R.id.selected_view);
        LinearLayoutManager linearLayout = new LinearLayoutManager(this);
        linearLayout.setOrientation(LinearLayoutManager.HORIZONTAL);
        selectedRecycler.setLayoutManager(linearLayout);
        // Thumbnails are spaced 6 dp apart, converted to pixels for the item decoration.
        int space = DensityUtil.dip2px(this, 6);
        selectedRecycler.addItemDecoration(new SpaceItemDecoration(space));
        // The adapter is created here but attached to the RecyclerView only when showImagePanel
        // runs.
        selectedAdapter = new PostImageAdapter();

        findViewById(R.id.back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        menuButton = (ImageView) findViewById(R.id.top_menu);


        // Tapping the open menu overlay closes it.
        topMenuShare = findViewById(R.id.top_menu_share);
        topMenuShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                topMenuShare.setVisibility(View.GONE);
            }
        });

        menuButton.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {
                if (topMenuShare.getVisibility() == View.GONE) {
                    topMenuShare.setVisibility(View.VISIBLE);
                } else {
                    topMenuShare.setVisibility(View.GONE);
                }
                // The delete item's visibility is recomputed on every menu tap, so role flags that
                // arrive after the page loaded still take effect.
                deleteLayout.setVisibility(topicUserId == MyApplication.getInstance().getLoginUserId() || canDeleteTopic ? View.VISIBLE : View.GONE);
            }
        });


        collectText = (TextView) findViewById(R.id.post_txt_collect);
        collectLayout = findViewById(R.id.post_collect_layout);
        reportLayout = findViewById(R.id.post_report_layout);
        deleteLayout = findViewById(R.id.post_del_layout);
        shareLayout = findViewById(R.id.post_share_layout);


        collectLayout.setOnClickListener(this);
        reportLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        errorTips = (TextView) findViewById(R.id.error_tips);

        pullToRefreshView = (PullToRefreshListView) findViewById(R.id.map_list);
        listView = pullToRefreshView.getrefreshableView();
        pullToRefreshView.setOnRefreshListener(this);
        listView.setOnLoadMoreListener(this);
        listView.setOnScrollListener(this);
        listView.setAdapter(replyAdapter);

        // Watches layout passes to detect the keyboard opening. emoticonPager and emoticonButton
        // are assigned later in this method, before any layout pass runs.
        contentEdit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // For example, a list height of 1500 px followed by 900 px when the keyboard opens
                // hides the pager and deselects the button. Growing heights are only recorded.
                int h = listView.getHeight();
                if (h < lastContainerHeight) {
                    emoticonPager.setVisibility(View.GONE);
                    emoticonButton.setSelected(false);
                }
                lastContainerHeight = h;
            }
        });

        emoticonButton = findViewById(R.id.btn_emoticon);
        // The button is selected while the pager shows, so a tap then returns to the keyboard;
        // otherwise the tap opens the pager. Focus moves to the input first in both cases.
        emoticonButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsUtil.onEvent(context, "emoticon_btn_click", (String) null);
                contentEdit.requestFocus();
                if (v.isSelected()) {
                    showInputPanel();
                } else {
                    showEmoticonPanel();
                }
            }
        });
        emoticonPager = (ViewPager) findViewById(R.id.emoticon_pager);
        // Receives taps from the emoticon pages and edits contentEdit at the cursor.
        emoticonAdapter = new EmoticonFragmentAdapter(getSupportFragmentManager(), new EmoticonLayout.EmoticonSelectListener() {
            @Override
            public void onEmoticonSelected(EmoticonGroup group, EmoticonItem item) {
                try {
                    if (item == null || item.name == null) return;
                    EditText et = contentEdit;
                    int selIndex = et.getSelectionStart();
                    // The token is built as [group_item]; for example, group g and item smile give
                    // [g_smile]. EmoticonManager renders it into a span, which is spliced in at
                    // the cursor. Exceptions are printed and ignored.
                    String text = String.format("[%s_%s]", group.name, item.name);
                    SpannableString span = EmoticonManager.getInstance()
                            .buildScaledEmoticonText(context, text, MyApplication.getInstance().getEmoticonSize());
                    if (span != null && span.length() > 0) {
                        et.getText().replace(selIndex, selIndex, span, 0, span.length());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public boolean onDeleteClicked(boolean bySkin) {
                // Only deletes triggered from the panel are handled; other deletes return false
                // without touching the text.
                if (!bySkin) return false;
                try {
                    EditText et = contentEdit;
                    int selIndex = et.getSelectionStart();
                    String text = et.getText().toString();
                    // before is the text up to the cursor, or the whole text when the cursor sits
                    // at the end.
                    String before = (selIndex < text.length() ? text.substring(0, selIndex) : text);
                    // 光标前是表情时整体删除
                    if (selIndex > 0 && "]".equals(text.substring(selIndex - 1, selIndex))) {
                        // With the text ab[g_x] and the cursor at 7, the last [ before the cursor
                        // is at 2, so characters 2 to 7 are removed in one step.
                        int beginIndex = before.lastIndexOf("[");
                        if (beginIndex >= 0 && beginIndex < selIndex) {
                            et.getText().delete(beginIndex, selIndex);
                            return false;
                        }
                    }
                    // Otherwise one character before the cursor is removed; with the cursor at 0
                    // nothing happens. The method always answers false.
                    if (selIndex > 0) {
                        et.getText().delete(selIndex - 1, selIndex);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        emoticonPager.setAdapter(emoticonAdapter);

    }

    /**
     * Handles the share menu item. It shares when the post is loaded; otherwise it only fetches
     * the post, so a later tap can share.
     */
    private void showEmoticonOrDetail() {
        if (post != null) {
            shareTopic(post);
        } else {
            loadPostDetail();
        }
    }

    /**
     * Fetches post info without replies. On success it stores the post and the author, fills
     * forumId the same way handleDetailResponse does, and redraws. Offline it shows a toast, and a
     * postId below 1 sends nothing.
     */
    private void loadPostDetail() {
        if (NetToolUtil.isNetworkAvailable(this)) {
            if (postId > 0) {
                final VFansTopicDetailActivity activity = this;
                ApiClient.getCommunityApi().getPostInfo(postId,
                        new ApiCallback2<ApiResponse<PostDetail>>() {
                            @Override
                            public void onSuccess(ApiResponse<PostDetail> result) {
                                if (activity.isFinishing()) return;

                                if (result != null
                                        && result.getResult() != null) {
                                    PostDetail data = result.getResult();
                                    if (data != null && data.tie != null) {
                                        post = data.tie;
                                        // The forum id is filled only when still unknown, which
                                        // also starts the role load for a signed-in user.
                                        if (forumId <= 0 && data.tie.tieba != null) {
                                            forumId = data.tie.tieba.id;
                                            if (forumId > 0 && ((MyApplication) getApplication()).isLogin()) {
                                                loadOperationRoles();
                                            }
                                        }
                                        if (data.tie.user != null) {
                                            topicUserId = data.tie.user.getUserId();
                                            authorName = data.tie.user.getNickName();
                                        }
                                        // The redraw lets the header row pick up the post fields
                                        // that were just loaded.
                                        replyAdapter.notifyDataSetChanged();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int code, String msg) {
                            }

                            @Override
                            public boolean isCancelled() {
                                return activity.isFinishing();
                            }

                        });
            }
        } else {
            ToastUtil.show(getApplicationContext(), getString(R.string.connect_net));
        }
    }

    /**
     * Validates the reply and starts the submission chain. While a submission is running it shows
     * a wait toast, and only when postId is positive.
     */
    private void submitReply() {
        if (!canSubmit) {
            if (postId > 0) {
                ToastUtil.show(context, "正在回帖中，请稍候...");
            }
            return;
        }
        // The click is logged as an analytics event before validation, so rejected attempts are
        // counted too.
        StatisticsUtil.onEvent((Context) this, "vfans_addcomment", (String) null);

        if (contentEdit.getText() != null) {
            commentText = contentEdit.getText().toString();
        }

        // The text is filtered before the length checks, so the limits apply to the filtered
        // string.
        commentText = ContributeUtil.filterText(commentText);
        // Length limits apply only when no picture is attached. With one picture even empty text
        // passes; a text-only reply needs 2 to 2000 characters.
        if (imagePaths.size() < 1) {
            if (StringUtil.isBlank(commentText) || commentText.length() < 2) {
                ToastUtil.show(getApplicationContext(), "请输入回复内容至少2个字或上传图片");
                return;
            }
            if (commentText.length() > 2000) {
                ToastUtil.show(this, "内容不能大于2000个字");
                return;
            }
        }

        // canSubmit is cleared before the asynchronous check, so a second tap during the round
        // trip gets the wait toast.
        canSubmit = false;
        hideKeyboard();
        checkCanComment();
    }

    /**
     * Asks the server whether the user may reply to replyToUserId in this post. canSubmitCode 1
     * continues to the upload or the submit; any other code shows canSubmitMsg and re-enables
     * submission.
     */
    private void checkCanComment() {
        if (context == null) return;

        final VFansTopicDetailActivity activity = this;
        ApiClient.getCommunityApi().checkCanComment(postId, replyToUserId,
                new ApiCallback2<ApiResponse<PostCanComment>>() {
                    @Override
                    public void onSuccess(ApiResponse<PostCanComment> result) {
                        if (activity.isFinishing()) return;

                        if (result.isSuccess() && result.getResult() != null) {
                            // canComment must be stored before uploading or submitting.
                            // uploadImages reads isTiePrevious from it and doSubmitComment reads
                            // selbezoToken.
                            canComment = result.getResult();
                            if (result.getResult().canSubmitCode == 1) {
                                if (imagePaths.size() > 0) {
                                    uploadImages(imagePaths);
                                } else {
                                    doSubmitComment();
                                }
                            } else {
                                canSubmit = true;
                                ToastUtil.show(getApplicationContext(), result.getResult().canSubmitMsg);
                            }
                        } else {
                            canSubmit = true;
                            ToastUtil.show(getApplicationContext(), result.getMsg());
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        if (context == null || activity.isFinishing()) return;

                        canSubmit = true;
                        ToastUtil.show(getApplicationContext(), msg);
                    }

                    @Override
                    public boolean isCancelled() {
                        return activity.isFinishing();
                    }
                });
    }

    /**
     * Posts the reply with the text, the token from canComment, the uploaded items and the
     * commentId array. A successful answer clears the input and pictures and reloads from page 1.
     */
    private void doSubmitComment() {
        // Nothing is sent when the text is blank and imageItems exists but is empty. A null
        // imageItems does not stop the request.
        if (StringUtil.isBlank(commentText) && imageItems != null && imageItems.size() < 1) {
            canSubmit = true;
            return;
        }

        if (NetToolUtil.isNetworkAvailable(this)) {
            final VFansTopicDetailActivity activity = this;
            ApiClient.getCommunityApi().submitComment(2,
                    postId,
                    commentText,
                    canComment.selbezoToken, imageItems,
                    new ApiCallback2<ApiResponse<CommentId>>() {
                        @Override
                        public void onSuccess(ApiResponse<CommentId> result) {
                            if (activity.isFinishing()) return;

                            // The success event is logged and canSubmit is restored for every
                            // answer that reaches this method, including refusals.
                            StatisticsUtil.onEvent((Context) activity, "vfans_addcomment_success", (String) null);
                            canSubmit = true;
                            if (result.isSuccess()) {
                                ToastUtil.show(getApplicationContext(), result.getMsg());
                                if (imageItems != null)
                                    imageItems.clear();
                                if (imagePaths != null)
                                    imagePaths.clear();
                                hideKeyboard();
                                contentEdit.setText("");
                                showInputPanel();

                                // replyList has just been cleared, so the size check holds and
                                // pageIndex returns to 1. loadReplies then refetches from the
                                // first page.
                                hasMore = true;
                                replyList.clear();
                                if (replyList.size() <= 20 + 1) {
                                    pageIndex = 1;
                                }
                                // Passing true scrolls to the last row, where the newest reply
                                // appears.
                                loadReplies(true);
                            } else
                                ToastUtil.show(getApplicationContext(), result.getMsg());
                        }

                        @Override
                        public void onFailure(int code, String msg) {
                            if (activity.context == null || activity.isFinishing()) return;

                            canSubmit = true;
                            ToastUtil.show(getApplicationContext(), msg);
                        }

                        @Override
                        public boolean isCancelled() {
                            return activity.isFinishing();
                        }
                    }, new long[]{commentId});
        } else {
            // Offline, no request is sent and submission is re-enabled. Pictures already uploaded
            // stay in imageItems.
            canSubmit = true;
            ToastUtil.show(getApplicationContext(),
                    getString(R.string.connect_net));
        }
    }

    /**
     * Opens the album picker with the current picks preselected and a limit of 9. The result
     * returns on request code 0.
     */
    private void openImagePicker() {
        Intent mIntent = new Intent(this, ImgFileListActivity.class);

        Bundle mBundle = new Bundle();
        mBundle.putStringArrayList("filelist", imagePaths);

        mIntent.putExtra("filelist", mBundle);
        mIntent.putExtra("pickNum", 9);
        startActivityForResult(mIntent, 0);
    }

    /**
     * Hides the keyboard, then 50 ms later closes the emoticon pager, resets its icon and shows
     * the thumbnail strip. It attaches the adapter, scrolls to the end and updates the counters.
     */
    private void showImagePanel() {
        hideKeyboard();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                emoticonButton.setSelected(false);
                ((ImageView) emoticonButton).setImageResource(R.drawable.emoticon_btn_icon);
                emoticonPager.setVisibility(View.GONE);

                picButton.setSelected(true);
                selectedHolder.setVisibility(View.VISIBLE);
                selectedRecycler.setAdapter(selectedAdapter);
                // Scrolls to the last cell, which is the add tile while fewer than nine pictures
                // are held.
                selectedRecycler.scrollToPosition(selectedAdapter.getItemCount() - 1);
                updateImageCount();
            }
        }, 50);
    }

    /**
     * Switches to the emoticon pager. The icon changes at once to the keyboard icon, and the panel
     * swap runs 200 ms after the keyboard hide request.
     */
    private void showEmoticonPanel() {
        hideKeyboard();
        ((ImageView) emoticonButton).setImageResource(R.drawable.input_icon);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                picButton.setSelected(false);
                selectedHolder.setVisibility(View.GONE);

                emoticonPager.setVisibility(View.VISIBLE);

                emoticonButton.setSelected(true);
            }
        }, 200);
    }

    /**
     * Hides the soft keyboard from the focused view. Without a focused view or window token
     * nothing happens.
     */
    private void hideKeyboard() {
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Returns to plain typing. It closes both the emoticon pager and the thumbnail strip, resets
     * the icons and counters, and focuses the input.
     */
    private void showInputPanel() {
        updateImageCount();
        picButton.setSelected(false);
        emoticonButton.setSelected(false);
        selectedHolder.setVisibility(View.GONE);
        emoticonPager.setVisibility(View.GONE);
        ((ImageView) emoticonButton).setImageResource(R.drawable.emoticon_btn_icon);
        contentEdit.requestFocus();
        // The keyboard is requested 100 ms after focus is requested.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(contentEdit);
            }
        }, 100);
    }

    /**
     * Author nickname from the latest detail, used for the reply hint.
     */
    private String authorName;
    /**
     * Target user of the next reply. It is 0 until a detail page sets it to the author, and
     * setReplyTarget changes it when a reply is tapped.
     */
    private long replyToUserId = 0;

    /**
     * Follows or unfollows the post author according to attendState. On success it updates
     * attendState so the header redraws its label. A signed-out user goes to login, and with no
     * loaded author, or an author id below 1, nothing is sent.
     */
    final void toggleFollow() {
        if (!MyApplication.getInstance().isLogin()) {
            UiUtil.startLoginActivity(this, null, "M社-粉丝圈");
            return;
        }
        if (post == null || post.user == null
                || post.user.getUserId() < 1) return;
        final VFansTopicDetailActivity activity = this;
        // Only state 1 unfollows. Any other value, including the initial -1 before loadRelation
        // answers, takes the follow request.
        if (attendState != 1) {
            ApiClient.getUserApi().follow(1, post.user.getUserId(), new ApiCallback2<ApiResponse>() {
                @Override
                public void onSuccess(ApiResponse result) {
                    if (activity.isFinishing()) return;

                    if (result.isSuccess()) {
                        attendState = 1;
                        Toast.makeText(getApplicationContext(), "关注成功", Toast.LENGTH_SHORT).show();
                        replyAdapter.notifyDataSetChanged();
                    } else {
                        ToastUtil.showMessage(getApplicationContext(), result.getMsg());
                    }
                }

                @Override
                public void onFailure(int code, String msg) {
                    if (activity.isFinishing()) return;

                    ToastUtil.showMessage(getApplicationContext(), msg);
                }

                @Override
                public boolean isCancelled() {
                    return activity.isFinishing();
                }

            });
        } else {
            ApiClient.getUserApi().unfollow(1,
                    post.user.getUserId(),
                    new ApiCallback2<ApiResponse>() {

                        @Override
                        public void onSuccess(ApiResponse result) {
                            if (activity.isFinishing()) return;

                            if (result.isSuccess()) {
                                attendState = 0;
                                Toast.makeText(getApplicationContext(),
                                        "取消关注成功", Toast.LENGTH_SHORT).show();
                                replyAdapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        result.getMsg(), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(int code, String msg) {
                            if (activity.isFinishing()) return;

                            Toast.makeText(getApplicationContext(), msg,
                                    Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public boolean isCancelled() {
                            return activity.isFinishing();
                        }

                    });
        }

    }

    /**
     * Moderation flags for the current forum. Each stays false until loadOperationRoles finds its
     * operation code, and no shown code sets one back to false.
     */
    boolean canDeleteTopic = false;
    boolean canDeleteReply = false;
    boolean canBestTopic = false;
    boolean canTopTopic = false;
    boolean canLockTopic = false;
    boolean canForbidTopic = false;

    /**
     * Last non-empty operation list returned for this forum.
     */
    private List<ForumOperationRole> operationRoles = new ArrayList<ForumOperationRole>();

    /**
     * Loads the signed-in user's operations in forumId and turns each known operation code into
     * its flag. Callers start it only when forumId is positive and the user is signed in.
     */
    private void loadOperationRoles() {
        final VFansTopicDetailActivity activity = this;
        ApiClient.getCommunityApi().getForumOperations(((MyApplication) getApplication()).getLoginUserId(), forumId, 2,
                new ApiCallback2<ApiResponse<ForumOperationList>>() {

                    @Override
                    public void onSuccess(ApiResponse<ForumOperationList> result) {
                        if (activity.isFinishing()) return;

                        // An empty or missing list leaves the flags and operationRoles unchanged.
                        if (result != null && result.getResult() != null && result.getResult().items != null && result.getResult().items.size() > 0) {
                            operationRoles.clear();
                            operationRoles.addAll(result.getResult().items);

                            for (ForumOperationRole role : operationRoles) {
                                if ("delete_tie".equals(role.operationCode)) {
                                    canDeleteTopic = true;
                                } else if ("delete_tie_comment".equals(role.operationCode)) {
                                    canDeleteReply = true;
                                } else if ("do_topest_tie".equals(role.operationCode)) {
                                    canTopTopic = true;
                                } else if ("lock_tie".equals(role.operationCode)) {
                                    canLockTopic = true;
                                } else if ("forbid_tie".equals(role.operationCode)) {
                                    canForbidTopic = true;
                                } else if ("do_best_tie".equals(role.operationCode)) {
                                    canBestTopic = true;
                                }
                            }

                            // The redraw lets reply rows pick up canDeleteReply for their delete
                            // buttons.
                            replyAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        if (activity.isFinishing()) return;

                        ToastUtil.show(getApplicationContext(), msg);
                    }

                    @Override
                    public boolean isCancelled() {
                        return activity.isFinishing();
                    }

                });
    }

    /**
     * Deletes the whole post as its author. Success closes the screen; a refusal or error shows
     * the message.
     */
    private void deleteTopic() {
        final VFansTopicDetailActivity activity = this;
        ApiClient.getCommunityApi().deletePost(postId, new ApiCallback2<ApiResponse>() {
            @Override
            public void onSuccess(ApiResponse result) {
                if (activity.isFinishing()) return;

                if (result.isSuccess()) {
                    ToastUtil.show(getApplicationContext(), "删除帖子成功");
                    finish();
                } else {
                    ToastUtil.show(activity, result.getMsg());
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                if (activity.isFinishing()) return;

                ToastUtil.show(activity, msg);
            }

            @Override
            public boolean isCancelled() {
                return activity.isFinishing();
            }

        });
    }

    /**
     * Deletes the post through the admin endpoint for holders of canDeleteTopic. Success closes
     * the screen in the same way.
     */
    private void deleteTopicByAdmin() {
        final VFansTopicDetailActivity activity = this;
        ApiClient.getCommunityApi().deletePostByAdmin(postId,
                new ApiCallback2<ApiResponse>() {
                    @Override
                    public void onSuccess(ApiResponse result) {
                        if (activity.isFinishing()) return;

                        if (result.isSuccess()) {
                            ToastUtil.show(getApplicationContext(), "删除帖子成功");
                            finish();
                        } else {
                            ToastUtil.show(activity, result.getMsg());
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        if (activity.isFinishing()) return;
                        ToastUtil.show(activity, msg);
                    }

                    @Override
                    public boolean isCancelled() {
                        return activity.isFinishing();
                    }
                });
    }

    /**
     * Values from the config endpoint after splitting on semicolons; null until an answer arrives.
     */
    String[] configValues;

    /**
     * Fetches the community config and splits it into configValues. Failures and exceptions while
     * sending are swallowed, which leaves configValues as it was.
     */
    public void loadConfig() {
        try {
            final VFansTopicDetailActivity activity = this;
            ApiClient.getCommunityApi().getConfig(new ApiCallback2<ApiResponse>() {
                @Override
                public void onSuccess(ApiResponse result) {
                    if (activity.isFinishing()) return;

                    if (result != null && result.getResult() != null) {
                        // The result is cast to String; for example, a;b;c becomes three entries,
                        // and a blank value leaves configValues unchanged.
                        String value = (String) result.getResult();

                        if (!StringUtil.isBlank(value))
                            configValues = value.split(";");
                    }
                }

                @Override
                public void onFailure(int code, String msg) {
                }

                @Override
                public boolean isCancelled() {
                    return activity.isFinishing();
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes taps for the publish button, the picture button and the menu items. Actions that need
     * an account send a signed-out user to login instead.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_publish:
                StatisticsUtil.onEvent((Context) this, "vfan_reply_click", (Map) null);
                if (MyApplication.getInstance().isLogin()) {
                    submitReply();
                } else {
                    UiUtil.startLoginActivity(this, getResources().getString(R.string.comment_need_login_tips), "M社-粉丝圈");
                }
                break;
            case R.id.btn_pic_layout:
                // With no pictures the source chooser opens. With pictures the button toggles
                // between the thumbnail strip and the keyboard, according to picButton's selected
                // state.
                if (imagePaths.size() == 0) {
                    showImageChooser();
                } else {
                    if (picButton.isSelected()) {
                        showInputPanel();
                    } else {
                        showImagePanel();
                    }
                }
                break;
            case R.id.post_collect_layout:
                if (MyApplication.getInstance().isLogin()) {
                    final VFansTopicDetailActivity activity = this;
                    // isCollected picks cancelCollect or collect, and setCollectState runs only
                    // when the server reports success.
                    if (isCollected) {// 取消收藏
                        ApiClient.getCommunityApi().cancelCollect(postId, new ApiCallback2<ApiResponse>() {
                            @Override
                            public void onSuccess(ApiResponse result) {
                                if (isFinishing()) return;

                                if (result.isSuccess()) {
                                    setCollectState(false);
                                    ToastUtil.show(getApplicationContext(), "取消收藏成功");
                                } else {
                                    ToastUtil.show(activity, result.getMsg());
                                }
                            }

                            @Override
                            public void onFailure(int code, String msg) {
                                if (isFinishing()) return;
                                ToastUtil.show(activity, msg);
                            }

                            @Override
                            public boolean isCancelled() {
                                return activity.isFinishing();
                            }

                        });
                    } else {
                        ApiClient.getCommunityApi().collect(postId, new ApiCallback2<ApiResponse>() {
                            @Override
                            public void onSuccess(ApiResponse result) {
                                if (activity.isFinishing()) return;

                                if (result.isSuccess()) {
                                    setCollectState(true);
                                    ToastUtil.show(getApplicationContext(), "收藏成功");
                                } else {
                                    ToastUtil.show(activity, result.getMsg());
                                }
                            }

                            @Override
                            public void onFailure(int code, String msg) {
                                if (activity.isFinishing()) return;
                                ToastUtil.show(activity, msg);
                            }

                            @Override
                            public boolean isCancelled() {
                                return activity.isFinishing();
                            }

                        });
                    }
                    // The menu closes as soon as the request is sent, not when it answers.
                    topMenuShare.setVisibility(View.GONE);
                } else {
                    UiUtil.startLoginActivity(this, getResources().getString(R.string.comment_need_login_tips), "M社-粉丝圈");
                }
                break;
            case R.id.post_report_layout:
                if (MyApplication.getInstance().isLogin()) {
                    Intent intent = new Intent(this, CommunityReportActivity.class);
                    intent.putExtra("postId", postId);
                    startActivity(intent);
                    topMenuShare.setVisibility(View.GONE);
                } else {
                    UiUtil.startLoginActivity(this, getResources().getString(R.string.comment_need_login_tips), "M社-粉丝圈");
                }
                break;
            case R.id.post_del_layout:
                if (MyApplication.getInstance().isLogin()) {
                    topMenuShare.setVisibility(View.GONE);

                    // Type 0 with a null reply selects the topic wording and the topic delete
                    // paths.
                    showDeleteReplyDialog(0, null);
                } else {
                    UiUtil.startLoginActivity(this, getResources().getString(R.string.comment_need_login_tips), "M社-粉丝圈");
                }
                break;
            case R.id.post_share_layout:// 分享
                topMenuShare.setVisibility(View.GONE);
                // The menu closes first, then the post is shared, or fetched when it is still
                // missing.
                showEmoticonOrDetail();
                break;
        }
    }

    /**
     * Holder for one thumbnail cell. All view lookups are skipped for a null view.
     */
    private class ImageItemViewHolder extends RecyclerView.ViewHolder {

        public ImageButton removeButton;
        public TextView titleView;
        /**
         * Server image id for a remote picture whose metadata matched; null for local files and
         * for the add tile.
         */
        public Object imageId;
        public ImageView image;

        public ImageItemViewHolder(View view) {
            super(view);
            if (view != null) {
                image = (ImageView) view.findViewById(R.id.image);
                removeButton = (ImageButton) view
                        .findViewById(R.id.btn_remove);
                titleView = (TextView) view.findViewById(R.id.txt_title);
            }
        }
    }

    /**
     * Drives the horizontal thumbnail strip over imagePaths. It adds an add tile after the
     * pictures while fewer than nine are held.
     */
    private class PostImageAdapter extends RecyclerView.Adapter {

        @Override
        public ImageItemViewHolder onCreateViewHolder(ViewGroup parent, final int pos) {
            View view = inflater
                    .inflate(R.layout.community_recyclerview_item, parent, false);

            return new ImageItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int borderPos) {
            final ImageItemViewHolder holder = (ImageItemViewHolder) viewHolder;
            int mSize = imagePaths.size();
            // Positions at or past the picture count are the add tile. It keeps its height, hides
            // the remove and title views, and opens the source chooser when tapped.
            if (borderPos >= mSize) {
                holder.removeButton.setVisibility(View.GONE);
                holder.titleView.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
                params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                holder.image
                        .setImageResource(R.drawable.post_add_more_pic_bg);
                holder.image.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showImageChooser();
                    }
                });
            } else {
                holder.imageId = null;

                holder.removeButton.setVisibility(View.VISIBLE);
                holder.titleView.setVisibility(View.GONE);
                // Pictures are 100 dp high and their width follows the aspect ratio.
                int itemHeight = DensityUtil.dip2px(context, 100);
                String imagePath = imagePaths.get(borderPos);
                if (imagePath.startsWith("http")) {
                    int itemWidth = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    if (post != null && post.imageList != null && post.imageList.size() > borderPos) {
                        // Remote pictures take their ratio from post.imageList at the same index.
                        // For example, a 100 dp height at density 3 is 300 px, and an 800x600
                        // image gives a ratio of 1.333 and a width of 400 px.
                        float imageRatio = (float) post.imageList.get(borderPos).width / post.imageList.get(borderPos).height;
                        itemWidth = (int) (itemHeight * imageRatio);
                        holder.imageId = post.imageList.get(borderPos).tieImageId;
                    }
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
                    params.width = itemWidth;
                    ImageLoader.displayImage(context, imagePath,
                            holder.image, true);
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decoding only the bounds reads the file's dimensions without allocating a
                    // bitmap.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imagePath, options);
                    // For example, a 3000x4000 photo gives a ratio of 0.75, so a 300 px high cell
                    // is 225 px wide.
                    float imageRatio = (float) options.outWidth / options.outHeight;
                    int itemWidth = (int) (itemHeight * imageRatio);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
                    params.width = itemWidth;
                    ImageLoader.displayImage(context, new File(imagePath),
                            holder.image, itemWidth, itemHeight, true, null);
                }
                holder.image.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a picture opens the preview at that position.
                        openPreview(borderPos);
                    }
                });

                holder.removeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A remote picture's server id is kept in deletedImageIds before the path
                        // is dropped.
                        Integer imageId = (Integer) holder.imageId;
                        if (imageId != null) {
                            deletedImageIds.add(imageId);
                        }
                        // The cell's bound position is removed from imagePaths.
                        // notifyDataSetChanged then rebinds every cell, so the remaining listeners
                        // receive fresh positions.
                        imagePaths.remove(borderPos);
                        selectedAdapter.notifyDataSetChanged();

                        updateImageCount();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // For example, three pictures give four cells, the last being the add tile, while nine
            // pictures give nine cells and no add tile.
            int count = imagePaths == null ? 0 : imagePaths.size();
            return count < 9 ? count + 1 : 9;
        }
    }

    /**
     * Opens the full-screen image viewer at the given position. The list goes into the bundle as a
     * Serializable.
     */
    public void openBigImage(int position, List<JsToJavaResponse.ImageItem> images) {
        Intent intent = new Intent(this, WebBigImageActivity.class);
        intent.putExtra("position", position);
        Bundle bundle = new Bundle();
        bundle.putSerializable("images", (Serializable) images);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Reads the post, forum and comment ids from the intent or its URI, builds the views, then
     * starts the reply load, the role load when possible, the config load, the push agent and the
     * emoticon packs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, so the title bar is removed first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        VFansTopicDetailActivity.this.context = this;
        setContentView(R.layout.activity_vfans_community_topic_detail);
        Intent intent = getIntent();
        // The postId string extra comes first. Only when it is blank are the URI query parameters
        // read, and the URI's forumId replaces the extra only when the URI also has a postId.
        String postId = intent.getStringExtra("postId");
        this.forumId = intent.getLongExtra("forumId", 0);
        if (StringUtil.isBlank(postId)) {
            Uri uri = getIntent().getData();
            if (uri != null) {
                postId = uri.getQueryParameter("postId");
                if (!StringUtil.isBlank(postId)) {
                    String forumIdStr = uri.getQueryParameter("forumId");
                    if (!StringUtil.isBlank(forumIdStr)) {
                        Long id = StringUtil.parseLongOrDefault(forumIdStr, 0L);
                        if (id != null) forumId = id;
                    }
                }
            }
        }
        String commentIdStr = intent.getStringExtra("commentId");
        if (!StringUtil.isBlank(commentIdStr)) {
            // A commentId that yields null keeps the default -1.
            Long cid = StringUtil.parseLongOrDefault(commentIdStr, -1L);
            if (cid != null) this.commentId = cid;
        }
        if (!StringUtil.isBlank(postId)) {
            Long pid = StringUtil.parseLongOrDefault(postId, 0L);
            if (pid != null) this.postId = pid;
        }

        this.inflater = LayoutInflater.from(this);

        this.screenWidth = DensityUtil.getScreenWidth(this);
        // The views must exist before showLoading and loadReplies, whose callbacks use them.
        initViews();

        showLoading();

        keyboardHeight = SettingsStore.getCommunityWidthLarge(this);
        if (keyboardHeight == -1) {
            keyboardHeight = 600;
        }

        emoticonPanelHeight = SettingsStore.getCommunityWidthSmall(this);
        if (emoticonPanelHeight == -1) {
            emoticonPanelHeight = 200;
        }
        loadReplies(false);

        // Roles load here only when the forum is already known. Otherwise the detail response
        // starts the load once it names the forum.
        if (forumId > 0 && ((MyApplication) getApplication()).isLogin()) {
            loadOperationRoles();
        }
        loadConfig();
        // Reports the app start to the push agent on each creation of this screen.
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();
        EmoticonManager.loadPacks();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing context makes the upload, check and submit callbacks that test it return early.
        this.context = null;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

    /**
     * When scrolling stops, the title shows the fixed label while the header row is first visible,
     * and the post title once the header has scrolled away. A blank title leaves the text
     * unchanged.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            if (listView.getFirstVisiblePosition() == 0) {
                titleView.setText("动态");
            } else if (post != null && !StringUtil.isBlank(post.title)) {
                titleView.setText(post.title);
            }
        }
    }

    /**
     * Asks the input method to show the keyboard for the given field. A null field is ignored.
     */
    public void showKeyboard(EditText editText) {
        if (editText == null) return;
        InputMethodManager inputManager = (InputMethodManager) editText.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText, 0);
    }

    /**
     * Jumps to the top at once when the first row is already visible. Otherwise it smooth-scrolls
     * and checks back after 50 ms to snap to row 0. An empty list does nothing.
     */
    public void scrollToTop() {
        if (replyList == null || replyList.size() <= 0) {
            return;
        }
        if (listView.getFirstVisiblePosition() == 0) {
            listView.setSelection(0);
        } else {
            listView.smoothScrollToPosition(0);
            final Handler handler = new Handler();
            // counter grows by 50 on each run and the retry needs it below 50. The first check can
            // therefore reschedule once, and the second either snaps to row 0 or stops.
            final int[] counter = {0};
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (listView.getFirstVisiblePosition() > 0 && counter[0] < 50) {
                        handler.postDelayed(this, 50);
                    } else if (listView.getFirstVisiblePosition() == 0) {
                        listView.setSelection(0);
                    }
                    counter[0] += 50;
                }
            }, 50);
        }
    }

    /**
     * Finds the loading views on first use, shows them and starts the spinner animation. It does
     * nothing if the layout has no loading view.
     */
    public void showLoading() {
        if (loadingView == null) {
            loadingView = findViewById(R.id.loading);
            loadingImage = (ImageView) findViewById(R.id.img);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            // The linear interpolator keeps the spin at a constant speed.
            Animation circle_anim = AnimationUtils.loadAnimation(this, R.anim.round_loading);
            LinearInterpolator interpolator = new LinearInterpolator();
            circle_anim.setInterpolator(interpolator);
            loadingImage.startAnimation(circle_anim);
        }
    }

    /**
     * Hides the loading view and stops its animation only when it is showing, so repeated calls
     * are harmless.
     */
    public void hideLoading() {
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
            loadingImage.clearAnimation();
        }
    }

    /**
     * Load-more fetches the next page; hasMore decides whether a request is sent.
     */
    @Override
    public void onLoadMore() {
        loadReplies(false);
    }

    /**
     * Refresh resets paging and clears the rows before fetching page 1, so handleDetailResponse
     * refills the list from the start.
     */
    @Override
    public void onRefresh() {
        pageIndex = 1;
        replyList.clear();
        hasMore = true;
        loadReplies(false);
    }

    /**
     * Updates the count badge on the picture button and the strip's hint. The badge is hidden at
     * zero.
     */
    public void updateImageCount() {
        if (imagePaths.size() > 0) {
            picNumView.setText(String.valueOf(imagePaths.size()));
            picNumView.setVisibility(View.VISIBLE);
        } else {
            picNumView.setVisibility(View.GONE);
        }
        // For example, three pictures make the hint report 3 chosen and 6 remaining.
        selectedHint.setText(String.format("已选%d张图片，还剩%d张可选", imagePaths.size(), 9 - imagePaths.size()));
    }

    /**
     * Offers camera or album when fewer than nine pictures are held; at nine it shows the limit
     * toast.
     */
    public void showImageChooser() {
        if (imagePaths.size() >= 9) {
            ToastUtil.show(getApplicationContext(), String.format(getResources().getString(R.string.toast_topic_detail_add_nomore_pic), 9));
            return;
        }
        if (actionSheet == null) {
            actionSheet = new ActionSheet(this);
        }

        final VFansTopicDetailActivity me = this;
        actionSheet.show(null, new String[]{
                        getResources().getString(R.string.take_picture),
                        getResources().getString(R.string.pick_from_album)},
                new ActionSheetListener.ItemCallback<Integer>() {
                    @Override
                    public void onItemSelected(Integer index) {
                        if (index == 0) { //take picture
                            // When requestPermission returns false, the method returns before
                            // dismissing the sheet, so no camera intent is sent.
                            if (!UiUtil.requestPermission(me, "android.permission.CAMERA", new int[]{204})) return;

                            Intent mIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                            File dirFile = new File(Environment.getExternalStorageDirectory(),
                                    "mctools/user");
                            if (!dirFile.exists()) {
                                dirFile.mkdirs();
                            }
                            // The file name is stored so onActivityResult can find the photo under
                            // the same directory.
                            cameraFileName = String.valueOf(System.currentTimeMillis());
                            mIntent.putExtra(
                                    "output",
                                    Uri.fromFile(new File(dirFile, cameraFileName)));
                            try {
                                // Request code 2 is handled in onActivityResult. A missing camera
                                // app raises ActivityNotFoundException, which is swallowed.
                                startActivityForResult(mIntent, 2);
                            } catch (ActivityNotFoundException e) {
                            }
                        } else if (index == 1) { //pick from album
                            // The album path needs storage permission and returns early without
                            // it, the same way as the camera path.
                            if (!UiUtil.requestPermission(me, "android.permission.WRITE_EXTERNAL_STORAGE", new int[0])) return;

                            openImagePicker();
                        }
                        actionSheet.dismiss();
                    }
                });
    }

    /**
     * Request code 0, from the album picker or the preview, replaces the picks from the returned
     * bundle. Code 2 adds the camera photo. With no pictures left, either case returns to the
     * keyboard.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                if (data != null) {
                    // A result with data always carries the filelist bundle from the picker or the
                    // preview, and the whole list is replaced with it.
                    Bundle mBundle = data.getBundleExtra("filelist");
                    this.imagePaths.clear();
                    this.imagePaths.addAll(mBundle.getStringArrayList("filelist"));
                    selectedAdapter.notifyDataSetChanged();
                    showImagePanel();
                }
                if (imagePaths.size() == 0) {
                    showInputPanel();
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    // The camera photo path is rebuilt from cameraFileName. A missing file shows a
                    // toast and returns before the panel is updated.
                    File file = new File(Environment.getExternalStorageDirectory(),
                            "mctools/user/" + cameraFileName);
                    if (!file.exists()) {
                        ToastUtil.show(getApplicationContext(), getString(R.string.file_not_found));
                        return;
                    }
                    // The photo is added only while fewer than nine pictures are held, but the
                    // strip opens either way.
                    if (imagePaths.size() < 9) {
                        this.imagePaths.add(file.toString());
                        selectedAdapter.notifyDataSetChanged();
                    }
                    showImagePanel();
                }
                if (imagePaths.size() == 0) {
                    showInputPanel();
                }
                break;
        }
    }

}
