/*
 * Shows one community post and its replies in a paged, pull-to-refresh list, with the menu, reply,
 * moderation and reward actions around it. loadPage is the single entry point for fetching a page
 * of replies. It serves most load types from pageCache; otherwise it requests either all replies
 * or only the author's, and passes every response to showPostDetail. showPostDetail stamps each
 * reply with its page number, merges the page into items according to the load type, and caches
 * it. ItemAdapter renders items, with the post body as an optional row 0 and replies after it,
 * reading permission flags filled by loadOperationRoles and follow state from loadUserRelation.
 * Replies and edits go through WritePostActivity and come back through onActivityResult, which
 * reloads the affected page; the reply at the top of the list is saved as a read position on pause
 * and destroy and restored when the same post is opened again.
 */
package com.duowan.groundhog.mctools.activity.community;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.common.GestureBackBaseActivity;
import com.duowan.groundhog.mctools.activity.dialog.ForbidReasonDialog;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonManager;
import com.duowan.groundhog.mctools.activity.resource.ResourceDetailActivity;
import com.duowan.groundhog.mctools.activity.reward.RewardDialog;
import com.duowan.groundhog.mctools.activity.reward.RewardRankActivity;
import com.duowan.groundhog.mctools.activity.user.UserBadgeRenderer;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.duowan.groundhog.mctools.activity.web.ViewAnimator;
import com.duowan.groundhog.mctools.activity.web.WebBigImageActivity;
import com.duowan.groundhog.mctools.share.SharePlaformActivity;
import com.selbezo.app.widget.gifsupport.GifImageView;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ClickThrottle;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.numberpicker.NumberPicker;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.base.Engine;
import com.selbezo.compat.ReadwInlinePlayer;
import com.selbezo.compat.RuleApiBridge;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.model.Constant;
import com.selbezo.model.entity.ContributeImageItem;
import com.selbezo.model.entity.ImageUrl;
import com.selbezo.model.entity.JsToJavaResponse;
import com.selbezo.model.entity.Page;
import com.selbezo.model.entity.ShareEntity;
import com.selbezo.model.entity.UserRelativeResult;
import com.selbezo.model.entity.cloud.BaseRespone;
import com.selbezo.model.entity.community.Forum;
import com.selbezo.model.entity.community.ForumOperationList;
import com.selbezo.model.entity.community.ForumOperationRole;
import com.selbezo.model.entity.community.Post;
import com.selbezo.model.entity.community.PostCanComment;
import com.selbezo.model.entity.community.PostDetail;
import com.selbezo.model.entity.community.PostRefResource;
import com.selbezo.model.entity.community.PostReply;
import com.selbezo.model.entity.community.PostType;
import com.selbezo.model.entity.community.RefResourceList;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.model.entity.reward.CanBeRewardResult;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.netapi.RewardApi;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.netapi.response.RewardCallback;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;
import com.selbezo.util.DateUtil;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.FileSizeUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.io.InputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own listener in four roles. onClick handles the menu, filter, sort, page and
 * reply buttons. The scroll callbacks keep the page indicator current and pull in the previous
 * page. onRefresh and onLoadMore drive the pull-down header and the list footer. All of these
 * paths end in loadPage.
 */
public class TopicDetailActivity extends GestureBackBaseActivity implements OnClickListener, OnScrollListener,
        PullToRefreshBase.OnRefreshListener, PullToRefreshListView.LoadMoreListener {

    /**
     * Request codes for WritePostActivity. onActivityResult reloads replies for REQUEST_REPLY and
     * page 1 for REQUEST_EDIT. The reward dialog's comment action also uses REQUEST_REPLY, so its
     * result takes the same path.
     */
    private static final int REQUEST_REPLY = 0;
    private static final int REQUEST_EDIT = 1;

    // 回帖列表的加载方式
    private static final int LOAD_MORE = 0;
    /**
     * LOAD_MORE, defined just above, prepends the page before the first loaded reply and keeps the
     * scroll position. LOAD_NEXT appends the page after the last loaded reply. Both may be served
     * from pageCache.
     */
    private static final int LOAD_NEXT = 1;
    /**
     * Replaces the whole list with the given page and scrolls to its top. It is used after
     * reordering, switching the reply filter and jumping to a page, and may be served from
     * pageCache.
     */
    private static final int LOAD_REFRESH = 2;
    /**
     * Always goes to the network and, once the response lands, clears pageCache and replaces the
     * list. It is used on open, after an edit, and when pulling down with the post at the top.
     */
    private static final int LOAD_INIT = 3;
    /**
     * Re-fetches a page, normally the last one in ascending order, to pick up replies added since
     * it was loaded. For page 1 it replaces the whole list. For any other page it swaps that
     * page's rows near the end of the list for the fresh copy.
     */
    private static final int LOAD_ALL_LOU = 4;
    /**
     * Reloads page 1 in descending order after the user replies, then selects newCommentId if it
     * appears there. Like LOAD_INIT and LOAD_ALL_LOU, it always goes to the network.
     */
    private static final int LOAD_ALL_LOU_DESC = 5;

    /**
     * Parsed in onCreate from the "postId" string extra or the launch Uri. It stays 0 when neither
     * is present or the value does not parse. Every post, reply, collect, delete and share request
     * is keyed on it.
     */
    private long postId;
    /**
     * 0 means the forum is unknown. loadPostDetail or showPostDetail can fill it later from the
     * post's forum, and loadOperationRoles is only called once it is above 0. checkCanEditPost
     * also sends this value, not the post's own forum id.
     */
    private long forumId;
    /**
     * The latest post entity, replaced by every response that carries one, whether from
     * loadPostDetail or showPostDetail. While it is null, sharePost and editPost fetch the post
     * first and continue from the callback.
     */
    private Post post;
    /**
     * The inner list of refreshListView, assigned in initViews. Positions, selection and the
     * load-more footer are all handled through it.
     */
    PullToRefreshListView.MyListView listView;
    BaseAdapter adapter = new ItemAdapter();
    /**
     * Screen width in pixels. bindImages combines it with maxImageWidth and minImageWidth, which
     * onCreate reads from SettingsStore with fallbacks of 600 and 200, to rescale images.
     */
    private int screenWidth;
    private int maxImageWidth;
    private int minImageWidth;

    private List<ContributeImageItem> contributeImages = new ArrayList<ContributeImageItem>();

    private TextView gameButton;
    /**
     * 所有的数据
     */
    private ArrayList<Object> items = new ArrayList<Object>();

    /**
     * 按页缓存数据
     */
    SparseArray<ArrayList<Object>> pageCache = new SparseArray<ArrayList<Object>>();
    /**
     * The last Page from the server. It is null until the first response; loadPage uses its page
     * count as the upper bound.
     */
    private Page page;
    /**
     * Limits taps on the title bar to one scroll-to-top per interval; onCreate sets the interval
     * to 1000 ms.
     */
    private ClickThrottle clickGuard;
    PullToRefreshListView refreshListView;
    /**
     * Set for LOAD_MORE requests. While true, autoLoadPrevious does not start another one.
     */
    boolean loadingMore;
    /**
     * windowManager and pageJumpView are created on the first showPageJump. The overlay is
     * attached straight to the window rather than to the content view, so onDestroy has to detach
     * it explicitly.
     */
    protected WindowManager windowManager;
    View pageJumpView;
    DisplayMetrics displayMetrics;
    /**
     * Menu labels. Their current text is sent as the "item" parameter of the menu statistics
     * event, so a tap on the sort item reports the label it showed at that moment.
     */
    private TextView sortText;
    private TextView titleText;
    private View loadingView;
    private ImageView loadingImage;
    private TextView collectText;
    private TextView shareText;
    private TextView reportText;
    private TextView deleteText;

    private TextView editText;
    /**
     * Menu entries whose visibility is decided each time the menu opens, from isAuthor,
     * authorUserId and canDeleteTie.
     */
    private View collectLayout;
    private View shareLayout;
    private View reportLayout;
    private View deleteLayout;
    private View editLayout;

    /**
     * Disabled until the first reply-list response in the all-replies branch of loadPage. Its
     * background switches between a clickable and an unclickable drawable with the lock state.
     * replyEnabled, not the background, decides whether a tap goes ahead.
     */
    private Button replyButton;

    /**
     * 带图片的新回复Id，加载到该回复后将其图片地址替换为资源服务器地址
     */
    private ArrayList<Long> replyImageIds = new ArrayList<Long>();


    /**
     * 最新的评论Id，主要是在回复评论结束后，跳转到所回复评论的位置
     */
    private long newCommentId = -1;

    /**
     * 被评论信息的主键Id，回复帖子本身时为-1
     */
    private long replyCommentId = -1;


    /**
     * True requests all replies through getPostComments. False requests only replies by
     * authorUserId through getAuthorComments.
     */
    private boolean louzhuOnly = true;
    /**
     * Persisted in SettingsStore. The first run forces it to false (see onCreate).
     */
    private boolean ascending = true;

    /**
     * 0 until a post is known. It is the user id sent by the author-only request, the default
     * reply target, the owner checked before post deletion, and the id bindUser uses to mark reply
     * authors as the post author. bindPost also rewrites it from the post it binds.
     */
    private long authorUserId = 0;
    private String authorNickName;
    /**
     * From the "commentId" extra. It is sent with the first reply request and then cleared in
     * showPostDetail.
     */
    private long targetCommentId = -1;
    /**
     * Restored only when the saved post id matches this post and showTie is not set.
     */
    private long lastReadCommentId = -1;
    /**
     * Holds the saved post id only while onCreate compares it with postIdStr. showPostDetail
     * resets it to -1 after the first response.
     */
    private long lastReadPostId = -1;

    /**
     * Starts true and follows the post's lockStatus on every page 1 response and every post-detail
     * response. replyTo refuses with a toast while it is false.
     */
    boolean replyEnabled = true;
    /**
     * While true, post deletion is refused.
     */
    private boolean lockedOrTopped = false;
    /**
     * One Dialog instance reused for both post and reply deletion. showDeleteDialog gives it a
     * fresh content view each time.
     */
    private Dialog deleteDialog;
    /**
     * Views of the reward overlay, assigned when showRewardDialog inflates it. The packed and
     * spread views slide in and out in place of each other.
     */
    private View rewardPackedView;
    private View rewardSpreadView;
    private GifImageView rewardGifView;

    private ImageView menuImage;
    private ImageView louzhuImage;
    private View menuLayout;
    /**
     * Resources referenced by the post. It is null until the first load and emptied when the post
     * has none, so bindRefResources hides its section. openEditPost passes it to the editor as it
     * stands.
     */
    private List<PostRefResource> refResources;
    /**
     * Shows the message of a failed reply-list request. The next successful one hides it again.
     */
    private TextView errorTips;
    private LayoutInflater inflater;
    /**
     * Keeps checkCanBeRewarded to one call per activity instance.
     */
    private boolean rewardInfoRequested;
    /**
     * The post author from the last page 1 response. The reward button and the reward rank link do
     * nothing while it is null.
     */
    private UserInfo authorInfo;
    private View rewardRootView;
    /**
     * null until getForbidReasons returns a non-blank value. The forbid buttons need it to build
     * their dialog.
     */
    private String[] forbidReasons;
    private ForbidReasonDialog forbidDialog;

    /**
     * The action to run once loadPostDetail has a post: share it, edit it, or nothing.
     */
    private enum Operation {
        NONE, SHARE, EDIT;
    }

    /**
     * Roles returned for the current user in this forum. Each role code that matches sets one of
     * the can* flags below.
     */
    private List<ForumOperationRole> operationRoles = new ArrayList<ForumOperationRole>();
    /**
     * Moderation permissions. They start false and only loadOperationRoles sets them to true.
     * bindPost and bindComment read them on every bind to show or hide the matching buttons.
     */
    private boolean canDeleteTie = false;
    private boolean canDeleteComment = false;
    private boolean isAuthor = false;
    private boolean canBest = false;
    private boolean canRecommend = false;
    private boolean canTop = false;
    private boolean canLock = false;
    private boolean canForbid = false;
    /**
     * -1 hides the follow button, 0 means not following (also when logged out), 1 means following.
     * followedState 1 adds the mutual icon.
     */
    private int followState = -1;
    /**
     * The relation in the other direction, read from the same response as followState. It only
     * changes the icon while followState is 1.
     */
    private int followedState = -1;
    /**
     * Previous first-visible position and on-screen y of row 0, compared in onScroll to detect a
     * pull at the top.
     */
    private int lastFirstVisible = 0;
    private int lastScrollY = 0;

    /**
     * Shows "current page/page count" and opens the page picker. Like replyButton, it starts
     * disabled.
     */
    private Button pageButton;

    /**
     * Whether the viewer has collected the post. It is only set through updateCollectButton, from
     * a response's isStore or from a confirmed collect or cancel call.
     */
    private boolean collected;

    /**
     * Reads the post id, forum id, jump target and saved read position from the launch intent and
     * preferences, sets up views and image bounds, then starts the first loads. initViews runs
     * before loadPage because the response handlers use the views it binds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.community_topic_detail);
        Intent intent = getIntent();
        // postId is read as a string extra; a long-typed "postId" extra is not looked at.
        String postIdStr = intent.getStringExtra("postId");
        // forumId may arrive as a long extra or as a string extra. Unparseable strings fall back
        // to 0, which means unknown.
        forumId = intent.getLongExtra("forumId", 0);
        if (forumId == 0) {
            String forumIdStr = getIntent().getStringExtra("forumId");
            if (!StringUtil.isBlank(forumIdStr)) {
                Long fid = StringUtil.parseLong(forumIdStr, 0L);
                if (fid != null)
                    forumId = fid;
            }
        }
        // Falls back to query parameters of the launch Uri. forumId is only taken from the Uri
        // when a postId was also found there.
        if (StringUtil.isBlank(postIdStr)) {
            Uri data = getIntent().getData();
            if (data != null) {
                postIdStr = data.getQueryParameter("postId");
                if (!StringUtil.isBlank(postIdStr)) {
                    String forumIdStr = data.getQueryParameter("forumId");
                    if (!StringUtil.isBlank(forumIdStr)) {
                        Long fid = StringUtil.parseLong(forumIdStr, 0L);
                        if (fid != null)
                            forumId = fid;
                    }
                }
            }
        }
        // With showTie set, the saved read position is not restored and the post opens at its top.
        boolean showTie = intent.getBooleanExtra("showTie", false);
        // The read position lives in this store. saveReadProgress and showPostDetail write and
        // clear the same two keys.
        SharedPreferences sp = LauncherUtil.getPrefs(Context.MODE_PRIVATE);
        WindowManager wm = this.getWindowManager();
        displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        if (sp != null && !showTie) {
            lastReadPostId = sp.getLong("lastReadPostId", -1);
            // The saved reply is restored only if the saved post id matches this post. Otherwise
            // lastReadPostId is reset to -1 and no saved comment is used.
            if (lastReadPostId != -1 && String.valueOf(lastReadPostId).equals(postIdStr)) {
                lastReadCommentId = sp.getLong("lastReadCommentId", -1);
            } else {
                lastReadPostId = -1;
            }
        }
        // The jump target comes from the "commentId" string extra. It takes priority over the
        // saved read position, both in the first reply request and in showPostDetail's jump
        // search.
        String targetCommentIdStr = intent.getStringExtra("commentId");
        if (!StringUtil.isBlank(targetCommentIdStr)) {
            this.targetCommentId = Long.valueOf(targetCommentIdStr);
        }
        // A postId that fails to parse is only logged, so postId stays 0.
        if (postIdStr != null) {
            try {
                postId = Long.valueOf(postIdStr);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // clickGuard is created here; the title bar listener in initViews also creates one if it
        // is missing.
        clickGuard = new ClickThrottle();
        clickGuard.setInterval(1000L);
        inflater = LayoutInflater.from(this);

        // 首次进入时重置排序设置
        ascending = SettingsStore.isTopicViewPositive(this);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // After the first run the flag is stored as true, so from then on the order comes from
        // SettingsStore, which the sort menu item updates. The removed key is cleared in the same
        // edit.
        if (!preferences.getBoolean("readw_comment_asc_default", false)) {
            ascending = false;
            SettingsStore.setTopicViewPositive(this, ascending);
            preferences.edit().putBoolean("readw_comment_asc_default", true).remove("readw_comment_desc_default")
                    .apply();

        }

        // Measured before any image binding, because bindImages reads it when scaling.
        screenWidth = DensityUtil.getScreenWidth(this);
        initViews();
        // The spinner is dismissed by hideLoading when a page 1 response or error arrives.
        showLoading();
        // -1 from SettingsStore means no value is stored. The fallbacks of 600 and 200 px are the
        // bounds used by bindImages scaling.
        maxImageWidth = SettingsStore.getCommunityWidthLarge(this);
        if (maxImageWidth == -1) {
            maxImageWidth = 600;
        }
        minImageWidth = SettingsStore.getCommunityWidthSmall(this);
        if (minImageWidth == -1) {
            minImageWidth = 200;
        }
        // When opening at a specific reply, the first response may be a later page. showPostDetail
        // only applies author, lock and reply state from page 1, so the post detail is fetched
        // separately here.
        if (targetCommentId != -1 || lastReadCommentId != -1) {
            loadPostDetail(Operation.NONE);
        }
        // LOAD_INIT always goes to the network. In the all-replies branch it is this request that
        // carries targetCommentId or lastReadCommentId.
        loadPage(1, LOAD_INIT);
        // Operation roles need both a known forum and a login. When forumId is still 0, they are
        // requested later, once the post reveals its forum.
        if (forumId > 0 && ((MyApplication) getApplication()).isLoggedIn()) {
            loadOperationRoles();
        }
        // Fetched up front so the forbid buttons can open their dialog on the first tap.
        loadForbidReasons();
        EmoticonManager.loadPacks();
    }

    /**
     * The read position is saved whenever the screen leaves the foreground, not only when it
     * closes.
     */
    @Override
    protected void onPause() {
        saveReadProgress();
        super.onPause();
    }

    /**
     * Saves the read position once more before detaching the page picker overlay.
     */
    @Override
    protected void onDestroy() {
        saveReadProgress();
        if (windowManager != null && pageJumpView != null && pageJumpView.getParent() != null) {
            windowManager.removeView(pageJumpView);
        }
        super.onDestroy();
    }

    /**
     * Stores the reply at the top of the list as the read position for this post. If the top row
     * is the post body, or nothing can be read, the finally block removes both keys so the next
     * visit starts at the top. commit() writes synchronously, before the activity goes away.
     */
    private void saveReadProgress() {
        SharedPreferences sp = LauncherUtil.getPrefs(Context.MODE_PRIVATE);
        boolean saved = false;
        try {
            // getItem with a position past the end of items throws. The catch absorbs it, and the
            // finally block then clears the saved keys.
            int firstVisibleIndex = listView.getFirstVisiblePosition();
            if (firstVisibleIndex >= 0) {
                Object firstVisiableItem = adapter.getItem(firstVisibleIndex);
                if (firstVisiableItem != null && firstVisiableItem instanceof PostReply) {
                    PostReply comment = (PostReply) firstVisiableItem;
                    if (sp != null) {
                        SharedPreferences.Editor editor = sp.edit();
                        // The reply's own tieId is stored. onCreate later compares it with the
                        // opened post id before restoring.
                        editor.putLong("lastReadCommentId", comment.commentId);
                        editor.putLong("lastReadPostId", comment.tieId);
                        editor.commit();
                        saved = true;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (!saved && sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                editor.remove("lastReadPostId");
                editor.remove("lastReadCommentId");
                editor.commit();
            }
        }
    }


    /**
     * 加载操作权信息
     */
    public void loadOperationRoles() {
        // Replaces the role list on success and turns on the matching permission flags. Flags set
        // by an earlier response are not turned off here.
        ApiClient.getCommunityApi().getForumOperations(((MyApplication) getApplication()).getLoginUserId(), this.forumId, 1,
                new ApiCallback2<ApiResponse<ForumOperationList>>() {
                    // Stops delivery once the activity is finishing. Each callback repeats the
                    // same check at its start.
                    @Override
                    public boolean isCanceled() {
                        return TopicDetailActivity.this.isFinishing();
                    }

                    @Override
                    public void onSuccess(ApiResponse<ForumOperationList> response) {
                        if (isFinishing()) {
                            return;
                        }
                        // A missing or empty item list keeps the previous roles and flags.
                        if (response != null && response.getResult() != null
                                && response.getResult().items != null
                                && response.getResult().items.size() > 0) {
                            operationRoles.clear();
                            operationRoles.addAll(response.getResult()
                                    .items);
                            // Role codes not listed here are ignored.
                            for (ForumOperationRole role : operationRoles) {
                                if ("delete_tie".equals(role.operationCode)) {
                                    canDeleteTie = true;
                                } else if ("delete_tie_comment".equals(role.operationCode)) {
                                    canDeleteComment = true;
                                } else if ("do_topest_tie".equals(role.operationCode)) {
                                    canTop = true;
                                } else if ("lock_tie".equals(role.operationCode)) {
                                    canLock = true;
                                } else if ("forbid_tie".equals(role.operationCode)) {
                                    canForbid = true;
                                } else if ("do_best_tie".equals(role.operationCode)) {
                                    canBest = true;
                                } else if ("do_recommend_tie".equals(role.operationCode)) {
                                    canRecommend = true;
                                }
                            }
                            // Redraws the rows so the newly allowed moderator buttons appear.
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        if (TopicDetailActivity.this.isFinishing()) {
                            return;
                        }
                        ToastUtil.show(TopicDetailActivity.this.getApplicationContext(), errMsg);
                    }
                });
    }

    /**
     * Wraps a menu label into the parameter map of the m_post_detail_menu event, under the key
     * "item".
     */
    private Map<String, String> buildStatParams(String txt) {
        Map<String, String> uid = new HashMap<>();
        uid.put("item", txt);
        return uid;
    }

    @Override
    public void onClick(View v) {
        // Every menu branch hides menuLayout. The collect, report and start-game branches first
        // require a login; when logged out they return with the menu still open.
        switch (v.getId()) {
            case R.id.post_collect_layout:
                if (!MyApplication.getInstance().isLoggedIn()) {
                    UiUtil.showLoginDialog(this, getResources().getString(R.string.comment_need_login_tips), "M社-帖子详情");
                    return;
                }
                // The statistics event is logged before the request, with the label as it read
                // before the tap.
                StatisticsUtil.onEvent(this, "m_post_detail_menu",
                        buildStatParams(collectText.getText().toString()));
                // collected decides between collect and cancel. The label changes only after the
                // server confirms, through updateCollectButton.
                if (collected) {
                    //如果当前已经收藏,取消收藏
                    ApiClient.getCommunityApi().cancelCollectPost(postId, new ApiCallback2<ApiResponse>() {
                        @Override
                        public boolean isCanceled() {
                            return TopicDetailActivity.this.isFinishing();
                        }

                        @Override
                        public void onSuccess(ApiResponse response) {
                            if (isFinishing()) {
                                return;
                            }
                            if (response.isSuccess()) {
                                updateCollectButton(false);
                                ToastUtil.show(getApplicationContext(), "取消收藏成功");
                            } else {
                                ToastUtil.show(TopicDetailActivity.this, response.getMsg());
                            }
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                            if (isFinishing()) {
                                return;
                            }
                            ToastUtil.show(TopicDetailActivity.this, errMsg);
                        }
                    });
                } else {
                    ApiClient.getCommunityApi().collectPost(postId, new ApiCallback2<ApiResponse>() {

                        @Override
                        public boolean isCanceled() {
                            return TopicDetailActivity.this.isFinishing();
                        }

                        @Override
                        public void onSuccess(ApiResponse response) {
                            if (isFinishing()) {
                                return;
                            }
                            if (response.isSuccess()) {
                                updateCollectButton(true);
                                ToastUtil.show(getApplicationContext(), "收藏成功");
                            } else {
                                ToastUtil.show(TopicDetailActivity.this, response.getMsg());
                            }
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                            if (isFinishing()) {
                                return;
                            }
                            ToastUtil.show(TopicDetailActivity.this, errMsg);
                        }
                    });
                }
                // The menu closes at once. The label and the collected flag only change when the
                // response arrives.
                menuLayout.setVisibility(View.GONE);
                break;
            case R.id.post_share_layout:
                menuLayout.setVisibility(View.GONE);
                StatisticsUtil.onEvent(this, "m_post_detail_menu", buildStatParams(shareText.getText().toString()));
                sharePost();
                break;
            case R.id.post_report_layout:
                if (!MyApplication.getInstance().isLoggedIn()) {
                    UiUtil.showLoginDialog(this, getResources().getString(R.string.comment_need_login_tips), "M社-帖子详情");
                    return;
                }
                StatisticsUtil.onEvent(this, "m_post_detail_menu", buildStatParams(reportText.getText().toString()));
                Intent intent = new Intent(this, CommunityReportActivity.class);
                intent.putExtra("postId", postId);
                startActivity(intent);
                menuLayout.setVisibility(View.GONE);
                break;
            case R.id.post_edit_layout:
                // If the post is not loaded yet, editPost fetches it and then continues into the
                // edit check.
                menuLayout.setVisibility(View.GONE);
                StatisticsUtil.onEvent(this, "m_post_detail_menu", buildStatParams(editText.getText().toString()));
                editPost();
                break;
            case R.id.post_del_layout:
                menuLayout.setVisibility(View.GONE);
                StatisticsUtil.onEvent(this, "m_post_detail_menu", buildStatParams(deleteText.getText().toString()));
                // Locked, topped or best posts cannot be deleted from the app.
                if (lockedOrTopped) {
                    ToastUtil.show(this, "精华帖，置顶帖，锁定帖删除请联系官方");
                } else {
                    showDeleteDialog(0, null);
                }
                break;
            case R.id.view_louzhu:
                // Switching between all replies and author-only replies invalidates every loaded
                // and cached page, so both are cleared before reloading page 1.
                if (louzhuOnly) {
                    // louzhuOnly false selects author-only replies with the louzhu_on icon;
                    // louzhuOnly true selects all replies with louzhu_off.
                    louzhuOnly = false;
                    louzhuImage.setImageResource(R.drawable.louzhu_on);
                    StatisticsUtil.onEvent(this, "m_post_detail_menu", buildStatParams("只看楼主"));

                } else {
                    louzhuOnly = true;
                    louzhuImage.setImageResource(R.drawable.louzhu_off);
                    StatisticsUtil.onEvent(this, "m_post_detail_menu", buildStatParams("查看全部"));

                }
                menuLayout.setVisibility(View.GONE);
                showLoading();
                items.clear();
                pageCache.clear();
                adapter.notifyDataSetChanged();
                loadPage(1, LOAD_REFRESH);
                break;
            case R.id.btn_go_action:
                showPageJump();
                break;
            case R.id.topic_interact_reply:
                // -1 makes the reply target the post itself rather than a reply.
                replyCommentId = -1;
                replyTo(authorUserId, authorNickName);
                break;
            case R.id.post_txt_view_sort:
                StatisticsUtil.onEvent(this, "m_post_detail_menu", buildStatParams(sortText.getText().toString()));

                // The menu label names the order a tap switches to, so descending shows "正序查看".
                // Cached pages were fetched in the old order and are discarded.
                if (ascending) {
                    ascending = false;
                    Drawable img_on = getResources().getDrawable(R.drawable.post_order_positive);
                    img_on.setBounds(0, 0, img_on.getMinimumWidth(), img_on.getMinimumHeight());
                    sortText.setCompoundDrawables(img_on, null, null, null);
                    sortText.setText("正序查看");
                } else {
                    ascending = true;
                    Drawable img_on = getResources().getDrawable(R.drawable.post_order_inverted);
                    img_on.setBounds(0, 0, img_on.getMinimumWidth(), img_on.getMinimumHeight());
                    sortText.setCompoundDrawables(img_on, null, null, null);
                    sortText.setText("倒序查看");
                }
                SettingsStore.setTopicViewPositive(this, ascending);
                menuLayout.setVisibility(View.GONE);
                showLoading();
                items.clear();
                pageCache.clear();
                adapter.notifyDataSetChanged();
                loadPage(1, LOAD_REFRESH);
                break;
            // Requires a login like collect and report, then passes this screen's name and the
            // post id to GameUtils.
            case R.id.post_start_game:
                if (!MyApplication.getInstance().isLoggedIn()) {
                    UiUtil.showLoginDialog(this, getResources().getString(R.string.comment_need_login_tips), "M社-帖子详情");
                    return;
                }
                GameUtils.handleStartParams(this, "TopicDetailActivity", Long.valueOf(postId));
                break;
            default:
                break;
        }
    }


    /**
     * 回复完毕后重新加载末页（正序）或首页（倒序）以显示新回复
     */
    private void loadMoreIfNeeded() {
        // For a viewer other than the post author, in the author-only filter (louzhuOnly false),
        // the viewer's new reply would not appear, so nothing is reloaded.
        if (authorUserId > 0 && authorUserId != MyApplication.getInstance().getLoginUserId()) { //普通会员
            if (!louzhuOnly) {
                return;
            }
        }
        // The size and the first or last row decide which page is re-fetched. An empty list
        // reloads nothing.
        int size = items.size();
        // In ascending order, the last page is re-fetched only if the last loaded reply is already
        // on it, so new replies appended to it show up. A list that ends with the post body
        // reloads page 1. In descending order, page 1 is reloaded only when the post body is at
        // the head, so the new reply can be selected.
        if (size >= 1) {
            if (ascending) {
                Object last = items.get(items.size() - 1);
                if (last instanceof PostReply) {
                    PostReply lastComment = (PostReply) last;
                    if (lastComment.index
                            == page.getPageCount().intValue()) {
                        loadPage(lastComment.index, LOAD_ALL_LOU);
                    }
                } else {
                    loadPage(1, LOAD_ALL_LOU);
                }
            } else {
                Object first = items.get(0);
                if (first instanceof Post) {  // 倒序加载
                    loadPage(1, LOAD_ALL_LOU_DESC);
                }
            }
        }
    }

    /**
     * replyCommentId is sent as "commentId". -1 means a reply to the post itself.
     */
    public void openWritePost(long authorUserId, String userName) {
        // The extras tell WritePostActivity which post and which reply the new reply targets, and
        // whose name to show. The result comes back under REQUEST_REPLY.
        Intent intent = new Intent(this, WritePostActivity.class);
        intent.putExtra("postId", postId);
        intent.putExtra("commentId", replyCommentId);
        intent.putExtra("beReplyUserId", authorUserId);
        intent.putExtra("beReplyUserName", userName);
        this.startActivityForResult(intent, REQUEST_REPLY);
    }

    /**
     * 回复评论的入口
     */
    public void replyTo(long authorUserId, String userName) {
        // The statistics event is logged on every attempt, including those that stop at the login
        // prompt or the lock check.
        StatisticsUtil.onEvent((Context) this, "post_addcomment", (String) null);
        if (!MyApplication.getInstance().isLoggedIn()) {
            UiUtil.showLoginDialog(this, getResources().getString(R.string.comment_need_login_tips), "M社-帖子详情");
            return;
        }
        if (!replyEnabled) {
            ToastUtil.show(getApplicationContext(), "帖子已锁定，不能回复");
        } else {
            // Only one permission check runs at a time. Both callbacks clear the flag, except when
            // they return early because the activity is finishing.
            if (replySubmitting) {
                return;
            }
            replySubmitting = true;
            // The server decides whether this user may reply to authorUserId on this post.
            // canSubmitCode 1 opens the editor; any other code shows canSubmitMsg.
            ApiClient.getCommunityApi().checkCanComment(postId, authorUserId, new ApiCallback2<ApiResponse<PostCanComment>>() {

                @Override
                public boolean isCanceled() {
                    return TopicDetailActivity.this.isFinishing();
                }

                @Override
                public void onSuccess(ApiResponse<PostCanComment> response) {
                    if (isFinishing()) {
                        return;
                    }
                    replySubmitting = false;
                    if (response.isSuccess() && response.getResult() != null) {
                        if (response.getResult().canSubmitCode == 1) {
                            openWritePost(authorUserId, userName);
                        } else {
                            ToastUtil.show(getApplicationContext(), response.getResult().canSubmitMsg);
                        }
                    } else {
                        ToastUtil.show(getApplicationContext(), response.getMsg());
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    if (isFinishing()) {
                        return;
                    }
                    replySubmitting = false;
                    ToastUtil.show(getApplicationContext(), errMsg);
                }
            });
        }
    }


    /**
     * Finds the loading views on first use, then shows them and restarts the rotation on every
     * call.
     */
    public void showLoading() {
        // The views are looked up here rather than in initViews, so showLoading also works when it
        // runs first.
        if (loadingView == null) {
            loadingView = findViewById(R.id.loading);
            loadingImage = (ImageView) findViewById(R.id.img);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            Animation rotate = AnimationUtils.loadAnimation(this, R.anim.round_loading);
            LinearInterpolator lit = new LinearInterpolator();
            rotate.setInterpolator(lit);
            loadingImage.startAnimation(rotate);
        }
    }

    /**
     * Only acts while the spinner is visible, so later calls from other responses change nothing.
     */
    public void hideLoading() {
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
            loadingImage.clearAnimation();
        }
    }

    /**
     * Fetches only the post, not its replies, and applies author, lock, forum and reference state.
     * Errors are ignored. Without network or with postId not above 0, nothing is requested, so a
     * pending SHARE or EDIT never runs.
     */
    private void loadPostDetail(final Operation operation) {
        if (!NetToolUtil.isNetworkAvailable(this)) {
            ToastUtil.show(getApplicationContext(), getString(R.string.connect_net));
            return;
        }
        if (postId > 0) {
            ApiClient.getCommunityApi().getPostDetail(postId, new ApiCallback2<ApiResponse<PostDetail>>() {
                @Override
                public void onError(int errCode, String errMsg) {
                }

                @Override
                public boolean isCanceled() {
                    return TopicDetailActivity.this.isFinishing();
                }

                @Override
                public void onSuccess(ApiResponse<PostDetail> response) {
                    if (isFinishing()) {
                        return;
                    }
                    if (response != null && response.getResult() != null) {
                        PostDetail detail = response.getResult();
                        if (detail != null && detail.tie != null) {
                            post = detail.tie;
                            // Recomputed from the fetched post and the current login. The menu
                            // uses it to show edit, rather than collect and report, to the author.
                            isAuthor = ((MyApplication) getApplication()).isLoggedIn() &&
                                    detail.tie.user != null &&
                                    detail.tie.user.getUserId() == ((MyApplication) getApplication()).getLoginUserId();
                            // A forum learned from the post also triggers the role request that
                            // onCreate skipped.
                            if (forumId <= 0 && detail.tie.tieba != null) {
                                forumId = detail.tie.tieba.id;
                                if (forumId > 0 &&
                                        ((MyApplication) getApplication()).isLoggedIn()) {
                                    loadOperationRoles();
                                }
                            }
                            if (detail.tie.referenceResourceFlag == 1) {//查询是否有关联资源
                                loadRefResources(operation);
                            } else {//没有关联资源
                                if (refResources != null) {
                                    refResources.clear();
                                }
                            }
                            // The author fields become the default reply target and the user sent
                            // by the author-only request.
                            if (detail.tie.user != null) {
                                authorUserId = detail.tie.user.getUserId();
                                authorNickName = detail.tie.user.getNickName();

                            }
                            // lockedOrTopped is only ever set to true here and in showPostDetail.
                            // While true, deleting the post is refused with a toast.
                            if (detail.tie.lockStatus == 1 || detail.tie.topest == 1 || detail.tie.best == 1) {
                                lockedOrTopped = true;
                            }
                            if (detail.tie.lockStatus == 1) { //锁定帖不能回复
                                replyEnabled = false;
                                replyButton.setBackgroundResource(R.drawable.sign_btn_unclickable);
                            } else {
                                replyEnabled = true;
                                replyButton.setBackgroundResource(R.drawable.login_loginbtn_selector);
                            }
                            // Setting a background resource can replace the view's padding with
                            // the drawable's, so the padding is reset to 0 afterwards.
                            replyButton.setPadding(0, 0, 0, 0);

                            adapter.notifyDataSetChanged();
                            // SHARE and EDIT are the actions that were waiting for the post to
                            // load, because sharePost and editPost found no post yet.
                            if (operation == Operation.SHARE) {
                                sharePostEntity(post);
                            } else if (operation == Operation.EDIT) {
                                // Posts with referenced resources are not edited from here.
                                // loadRefResources was given the same operation and opens the
                                // editor once the resources are loaded, so the editor receives
                                // them.
                                if (detail.tie.referenceResourceFlag != 1) {//没有关联资源帖才会跳转编辑
                                    checkAndEditPost(post);
                                }
                            }
                            return;
                        }
                    }
                }
            });
        }
    }

    /**
     * The setting is a ';'-separated list of reasons. A blank value leaves forbidReasons as it
     * was, so forbid buttons keep re-requesting.
     */
    public void loadForbidReasons() {
        // The try only covers building and sending the request; the callbacks run later, outside
        // it.
        try {
            ApiClient.getCommunityApi().getForbidReasons(new ApiCallback2<ApiResponse>() {

                @Override
                public void onError(int errCode, String errMsg) {
                }

                @Override
                public boolean isCanceled() {
                    return TopicDetailActivity.this.isFinishing();
                }

                @Override
                public void onSuccess(ApiResponse response) {
                    if (isFinishing()) {
                        return;
                    }
                    if (response != null && response.getResult() != null) {
                        String settingValue = (String) response.getResult();
                        if (StringUtil.isBlank(settingValue)) {
                            return;
                        }
                        // Example: "a;b;c" gives three reasons. An empty part between two
                        // separators is kept, while trailing empty parts are dropped by split.
                        forbidReasons = settingValue.split(";");
                        return;
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 根据page参数加载不同的回帖列表
     *
     * @param page     页号
     * @param loadType 加载方向
     */
    private void loadPage(final int page, final int loadType) {
        // Only negative ids are rejected here. An unparsed postId stays 0 and still reaches the
        // request.
        if (postId < 0) {
            ToastUtil.show(getApplicationContext(), "帖子不存在");
            return;
        }
        // A page is only requested when it is at least 1 and, once a page count is known, no
        // larger than it. Before the first response, any positive page passes. Out-of-range calls
        // return silently, without completing the refresh header or the load-more footer.
        if (page > 0 && (this.page == null || this.page.getPageCount().intValue() >= page)) {
            // loadingMore is raised before the cache lookup. It is lowered by the cached LOAD_MORE
            // branch, the offline branch or the response callbacks, so autoLoadPrevious cannot
            // start a second LOAD_MORE in between.
            if (loadType == LOAD_MORE) {
                loadingMore = true;
            }
            // LOAD_INIT, LOAD_ALL_LOU and LOAD_ALL_LOU_DESC skip the cache because they exist to
            // pick up fresh server data. Every other type first tries pageCache and, on a hit,
            // completes synchronously without a request.
            if (loadType != LOAD_INIT && loadType != LOAD_ALL_LOU
                    && loadType != LOAD_ALL_LOU_DESC) {
                // Cache keys are server page numbers, as written by showPostDetail.
                ArrayList<Object> cacheItems = pageCache.get(page);
                if (cacheItems != null) {
                    // A cached LOAD_NEXT page is appended and the footer reset, just as a network
                    // response would do.
                    if (loadType == LOAD_NEXT) {
                        listView.resetLoadMore();
                        items.addAll(cacheItems);
                        adapter.notifyDataSetChanged();
                    } else if (loadType == LOAD_MORE) {
                        // A cached LOAD_MORE page is prepended. Selecting its last row keeps the
                        // row the user was reading just below the top of the screen. Example:
                        // prepending 20 cached rows selects position 19.
                        refreshListView.onRefreshComplete();
                        items.addAll(0, cacheItems);
                        int count = cacheItems.size();
                        adapter.notifyDataSetChanged();
                        if (page == 1) {
                            listView.setSelection(count - 1);
                        } else {
                            listView.setSelection(count - 1);
                        }
                        loadingMore = false;
                    } else if (loadType == LOAD_REFRESH) {
                        refreshListView.onRefreshComplete();
                        items.clear();
                        items.addAll(cacheItems);
                        adapter.notifyDataSetChanged();
                        listView.setSelection(0);
                    }
                    // The indicator is refreshed here because no response callback will run for a
                    // cached page.
                    updatePageIndicator();
                    return;
                }
            }
            // The network check comes after the cache lookup, so cached pages still display
            // offline.
            if (!NetToolUtil.isNetworkAvailable(this)) {
                // Only LOAD_MORE lowers its flag and closes the header here. Other load types
                // return without touching the header or footer.
                ToastUtil.show(getApplicationContext(), getString(R.string.connect_net));
                if (loadType == LOAD_MORE) {
                    loadingMore = false;
                    refreshListView.onRefreshComplete();
                }
                return;
            }
            // Only network LOAD_NEXT requests count as a pull-up load-more event; cached ones do
            // not.
            if (loadType == LOAD_NEXT) {
                StatisticsUtil.onEvent((Context) this, "m_post_pullup_loadmore", (Map) null);
            }
            // When louzhuOnly is true, every reply is fetched with getPostComments. When it is
            // false, only replies by authorUserId are fetched with getAuthorComments. The
            // view_louzhu button flips between the two.
            if (louzhuOnly) {
                // Only this request carries the jump target: targetCommentId when set, otherwise
                // lastReadCommentId, or -1 when there is neither.
                ApiClient.getCommunityApi().getPostComments(postId, page, ascending,
                        new ApiCallback2<ApiResponse<PostDetail>>() {
                            @Override
                            public boolean isCanceled() {
                                return TopicDetailActivity.this.isFinishing();
                            }

                            @Override
                            public void onSuccess(ApiResponse<PostDetail> response) {
                                if (isFinishing()) {
                                    return;
                                }
                                // pageButton and replyButton start disabled in initViews. The
                                // first response in this branch, success or error, enables them.
                                if (!pageButton.isEnabled())
                                    pageButton.setEnabled(true);
                                if (!replyButton.isEnabled())
                                    replyButton.setEnabled(true);
                                // The full-screen spinner is only started before page 1 loads, so
                                // only page 1 hides it.
                                if (page == 1) {
                                    hideLoading();
                                }
                                // Appending loads (LOAD_NEXT, LOAD_ALL_LOU) are finished on the
                                // list footer. All other types are finished on the pull-to-refresh
                                // header.
                                if (loadType == LOAD_NEXT
                                        || loadType == LOAD_ALL_LOU) {
                                    listView.resetLoadMore();
                                } else {
                                    refreshListView.onRefreshComplete();
                                }
                                // Cleared for every load type, though only LOAD_MORE sets it.
                                loadingMore = false;
                                showPostDetail(response, page, loadType);
                                // A successful response hides any earlier error and shows the menu
                                // and filter buttons again.
                                errorTips.setVisibility(View.GONE);
                                menuImage.setVisibility(View.VISIBLE);
                                louzhuImage.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError(int errCode, String errMsg) {
                                if (isFinishing()) {
                                    return;
                                }
                                if (!pageButton.isEnabled())
                                    pageButton.setEnabled(true);
                                if (!replyButton.isEnabled())
                                    replyButton.setEnabled(true);
                                if (page == 1) {
                                    hideLoading();
                                }
                                if (loadType == LOAD_NEXT
                                        || loadType == LOAD_ALL_LOU) {
                                    listView.resetLoadMore();
                                } else {
                                    refreshListView.onRefreshComplete();
                                }
                                loadingMore = false;
                                ToastUtil.show(getApplicationContext(), errMsg);
                                // The error is shown both as a toast and in errorTips. The menu
                                // and filter buttons are hidden until a later response succeeds.
                                errorTips.setVisibility(View.VISIBLE);
                                errorTips.setText(errMsg);
                                menuImage.setVisibility(View.GONE);
                                louzhuImage.setVisibility(View.GONE);
                            }
                        }, new long[]{targetCommentId == -1 ? lastReadCommentId : targetCommentId});
            } else {
                // The author-only request sends no jump target and leaves the enabled state of
                // pageButton and replyButton alone. authorUserId is still 0 here if no post has
                // been loaded. Otherwise its callbacks mirror those of the all-replies branch.
                ApiClient.getCommunityApi().getAuthorComments(postId, page, ascending, authorUserId,
                        new ApiCallback2<ApiResponse<PostDetail>>() {
                            @Override
                            public boolean isCanceled() {
                                return TopicDetailActivity.this.isFinishing();
                            }

                            @Override
                            public void onSuccess(ApiResponse<PostDetail> response) {
                                if (isFinishing()) {
                                    return;
                                }
                                // Same header and footer rules as the all-replies branch, but the
                                // spinner is hidden after the header or footer is finished rather
                                // than before.
                                if (loadType == LOAD_NEXT
                                        || loadType == LOAD_ALL_LOU) {
                                    listView.resetLoadMore();
                                } else {
                                    refreshListView.onRefreshComplete();
                                }
                                if (page == 1) {
                                    hideLoading();
                                }
                                loadingMore = false;
                                showPostDetail(response, page, loadType);
                                errorTips.setVisibility(View.GONE);
                                menuImage.setVisibility(View.VISIBLE);
                                louzhuImage.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError(int errCode, String errMsg) {
                                if (isFinishing()) {
                                    return;
                                }
                                if (loadType == LOAD_NEXT
                                        || loadType == LOAD_ALL_LOU) {
                                    listView.resetLoadMore();
                                } else {
                                    refreshListView.onRefreshComplete();
                                }
                                if (page == 1) {
                                    hideLoading();
                                }
                                loadingMore = false;
                                ToastUtil.show(getApplicationContext(), errMsg);
                                errorTips.setVisibility(View.VISIBLE);
                                errorTips.setText(errMsg);
                                menuImage.setVisibility(View.GONE);
                                louzhuImage.setVisibility(View.GONE);
                            }
                        });
            }
        }
    }

    /**
     * Replaces refResources with the server list, or leaves it empty when there are none. EDIT
     * continues into checkAndEditPost from here, so the editor always gets the loaded resources.
     */
    public void loadRefResources(final Operation operation) {
        // Called by loadPostDetail and by page 1 responses in showPostDetail when
        // referenceResourceFlag is 1. Errors are ignored, so a pending EDIT does not continue.
        ApiClient.getCommunityApi().getRefResources(postId, new ApiCallback2<RefResourceList>() {
            @Override
            public void onError(int errCode, String errMsg) {
            }

            @Override
            public boolean isCanceled() {
                return TopicDetailActivity.this.isFinishing();
            }

            @Override
            public void onSuccess(RefResourceList refResourceList) {
                if (isFinishing()) {
                    return;
                }
                // Once created, the list object is reused, so openEditPost always passes the same
                // instance.
                if (refResources != null) {
                    refResources.clear();
                } else {
                    refResources = new ArrayList<PostRefResource>();
                }
                if (refResourceList != null && refResourceList.items != null
                        && refResourceList.items.size() > 0) {
                    refResources.addAll(refResourceList.items);
                }
                // Redraws the post row so bindRefResources renders the new list.
                adapter.notifyDataSetChanged();
                if (operation == Operation.EDIT) {
                    checkAndEditPost(post);
                }
            }
        });
    }

    /**
     * @param response 接口返回的帖子详情
     * @param page     当前请求的页号
     * @param loadType 加载类型
     */
    public void showPostDetail(ApiResponse<PostDetail> response, int page, int loadType) {
        // On an empty response all jump targets are dropped, so no later page tries to scroll to a
        // stale comment.
        if (response == null || response.getResult() == null) {
            ToastUtil.show(getApplicationContext(), "数据请求失败");
            targetCommentId = -1;
            lastReadCommentId = -1;
            lastReadPostId = -1;
            return;
        }
        // Set to the reply matching newCommentId during a LOAD_ALL_LOU_DESC merge, then selected
        // once items has been replaced.
        PostReply jumpPlaceholder = null;
        PostDetail detail = response.getResult();
        if (detail != null && detail.tie != null) {
            // Every response that carries the post replaces the field and requests the follow
            // relation for its author again.
            post = detail.tie;
            loadUserRelation(detail.tie.user);
        }
        if (forumId <= 0 && detail != null && detail.tie != null && detail.tie.tieba != null) {
            forumId = detail.tie.tieba.id;
            if (forumId > 0 &&
                    ((MyApplication) getApplication()).isLoggedIn()) {
                loadOperationRoles();
            }
        }
        // Recomputed on every response. With no post in the response, isAuthor becomes false.
        isAuthor = ((MyApplication) getApplication()).isLoggedIn() && detail != null && detail.tie != null &&
                detail.tie.user != null &&
                detail.tie.user.getUserId() == ((MyApplication) getApplication()).getLoginUserId();
        // Referenced resources belong to the post body, so they are refreshed only with page 1.
        // When the flag is not 1, any earlier list is emptied so bindRefResources hides the
        // section.
        if (detail != null && detail.tie != null && page == 1) {//查询是否有关联资源
            if (detail.tie.referenceResourceFlag == 1) {
                loadRefResources(Operation.NONE);
            } else {
                if (refResources != null) {
                    refResources.clear();
                }
            }
        }

        //当前是否帖子已经被收藏
        if (detail.isStore == 1) {
            updateCollectButton(true);
        } else {
            updateCollectButton(false);
        }

        // tmpItems is merged into items and, for every page but the last, stored as that page's
        // cache entry. The list and the cache therefore share the same reply objects, which is why
        // deleteComment removes a reply from both.
        ArrayList<Object> tmpItems = new ArrayList<Object>();
        // Everything below uses the page number the server reports, not the one requested, because
        // the two can differ. Replies get tagged with it, it decides whether the post body is
        // added, and it keys pageCache. this.page also takes the server's page count, which bounds
        // every later loadPage call.
        if (response.getPage() != null) {
            // this.page is only replaced when the response has a Page. Otherwise the previous page
            // count stays in force.
            page = response.getPage().getPageIndex();
            this.page = response.getPage();
        }
        // The post body is only put at the head of the list with page 1. Author, lock and reply
        // state are likewise only refreshed from a page 1 response.
        if (detail != null && detail.tie != null && page == 1) {
            if (detail.tie.user != null) {
                // authorInfo feeds the reward overlay. loadRewardInfo returns at once after its
                // first call or for the viewer's own post.
                authorInfo = detail.tie.user;
                loadRewardInfo(authorInfo.userId);
                authorUserId = detail.tie.user.getUserId();
                authorNickName = detail.tie.user.getNickName();
            }
            if (detail.tie.lockStatus == 1 || detail.tie.topest == 1 || detail.tie.best == 1) {
                lockedOrTopped = true;
            }
            if (detail.tie.lockStatus == 1) { //锁定帖不能回复
                replyEnabled = false;
                replyButton.setBackgroundResource(R.drawable.sign_btn_unclickable);
            } else {
                replyEnabled = true;
                replyButton.setBackgroundResource(R.drawable.login_loginbtn_selector);
            }
            replyButton.setPadding(0, 0, 0, 0);
            // The post body goes in before any reply, so it is row 0 whenever page 1 is merged at
            // the head.
            tmpItems.add(detail.tie);
        }
        if (detail.tieComments != null && detail.tieComments.size() > 0) {
            for (PostReply comment : detail.tieComments) {
                // Each reply is stamped with the page it came from. updatePageIndicator,
                // showPageJump, onRefresh, onLoadMore, autoLoadPrevious, loadMoreIfNeeded and the
                // delete handlers all read this index. A reply without it would be placed on the
                // wrong page or evicted from the wrong cache entry.
                comment.index = page;
                // In LOAD_ALL_LOU_DESC the first reply whose commentId equals newCommentId becomes
                // the scroll target, and only the first match is kept. Once a target is found,
                // later replies on the page take the else branch, but they go through the same
                // image rewrite and are added the same way.
                if (loadType == LOAD_ALL_LOU_DESC && jumpPlaceholder == null) {
                    // newCommentId comes from the WritePostActivity result in onActivityResult.
                    if (newCommentId == Long.valueOf(comment.commentId)) {
                        jumpPlaceholder = comment;
                    }
                    // replyImageIds holds new replies posted with images, queued in
                    // onActivityResult.
                    if (replyImageIds.contains(comment.commentId)) {
                        int size = comment.imageList.size();
                        for (int i = 0; i < size; i++) {
                            ImageUrl imageUrl = comment.imageList.get(i);
                            if (!StringUtil.isBlank(imageUrl.smallImageUrl) && imageUrl.smallImageUrl.startsWith("http://")) {
                                int pos = imageUrl.smallImageUrl.indexOf("/images");
                                if (pos > 0) {
                                    imageUrl.smallImageUrl = "http://files.example" + imageUrl.smallImageUrl.substring(pos);
                                    comment.imageList.get(i).smallImageUrl = imageUrl.smallImageUrl;
                                }

                            }
                            if (!StringUtil.isBlank(imageUrl.imageUrl) && imageUrl.imageUrl.startsWith("http://")) {
                                int pos = imageUrl.imageUrl.indexOf("/images");
                                if (pos > 0) {
                                    imageUrl.imageUrl = "http://files.example" + imageUrl.imageUrl.substring(pos);
                                    comment.imageList.get(i).imageUrl = imageUrl.imageUrl;
                                }

                            }
                        }
                        // Removing the id makes the rewrite happen once per reply, even if the
                        // page is merged again.
                        replyImageIds.remove(Long.valueOf(comment.commentId));
                    }
                    tmpItems.add(comment);
                } else {

                    // Same one-time image host rewrite as in the LOAD_ALL_LOU_DESC branch above,
                    // applied to replies merged by any other load type.
                    if (replyImageIds.contains(comment.commentId)) {
                        int size = comment.imageList.size();
                        for (int i = 0; i < size; i++) {
                            ImageUrl imageUrl = comment.imageList.get(i);
                            if (!StringUtil.isBlank(imageUrl.smallImageUrl) && imageUrl.smallImageUrl.startsWith("http://")) {
                                int pos = imageUrl.smallImageUrl.indexOf("/images");
                                if (pos > 0) {
                                    imageUrl.smallImageUrl = "http://files.example" + imageUrl.smallImageUrl.substring(pos);
                                    comment.imageList.get(i).smallImageUrl = imageUrl.smallImageUrl;
                                }

                            }
                            if (!StringUtil.isBlank(imageUrl.imageUrl) && imageUrl.imageUrl.startsWith("http://")) {
                                int pos = imageUrl.imageUrl.indexOf("/images");
                                if (pos > 0) {
                                    imageUrl.imageUrl = "http://files.example" + imageUrl.imageUrl.substring(pos);
                                    comment.imageList.get(i).imageUrl = imageUrl.imageUrl;
                                }
                            }
                        }
                        replyImageIds.remove(Long.valueOf(comment.commentId));
                    }
                    tmpItems.add(comment);


                }
            }
        }

        // Nothing is merged into items until at least one Page has been received. Before that, the
        // parsed replies are discarded.
        if (this.page != null) {
            // LOAD_NEXT appends the page below the current rows.
            if (loadType == LOAD_NEXT) {
                listView.resetLoadMore();
                items.addAll(tmpItems);
                adapter.notifyDataSetChanged();
            } else if (loadType == LOAD_MORE) {
                // A network LOAD_MORE page is prepended and selected the same way as the cached
                // case in loadPage.
                refreshListView.onRefreshComplete();
                items.addAll(0, tmpItems);
                adapter.notifyDataSetChanged();
                int count = tmpItems.size();
                if (page == 1) {
                    listView.setSelection(count - 1);
                } else {
                    listView.setSelection(count - 1);
                }
            } else if (loadType == LOAD_REFRESH) {
                // LOAD_REFRESH replaces the rows with this page and scrolls to the top.
                // jumpToPage, the filter switch and the sort switch all end here.
                refreshListView.onRefreshComplete();
                items.clear();
                items.addAll(tmpItems);
                adapter.notifyDataSetChanged();
                listView.setSelection(0);
            } else if (loadType == LOAD_INIT) {
                // The cache is emptied before this page's own entry is stored below, so after an
                // edit or a pull at the top no earlier page is reused.
                pageCache.clear();
                refreshListView.onRefreshComplete();
                items.clear();
                items.addAll(tmpItems);
                adapter.notifyDataSetChanged();
            } else if (loadType == LOAD_ALL_LOU) {
                // A re-fetched page 1 replaces the whole list, since page 1 also holds the post
                // body.
                if (page == 1) {
                    // The old last row is kept so the "没有更多了" toast can tell whether the re-fetch
                    // brought anything new.
                    Object lastTmp = items.isEmpty() ? null : items.get(items.size() - 1);
                    items.clear();
                    items.addAll(tmpItems);
                    adapter.notifyDataSetChanged();
                    if (items.size() > 0) {
                        if (tmpItems.size() > 0) {
                            // firstTmp holds the last row of the fresh page.
                            Object firstTmp = tmpItems.get(tmpItems.size() - 1);
                            // The toast shows when the old and the new list both end with the post
                            // body, meaning page 1 still has no replies.
                            if (lastTmp != null && lastTmp instanceof Post) {
                                if (firstTmp != null && firstTmp instanceof Post) {
                                    ToastUtil.show(this, "没有更多了");
                                }
                            } else if (lastTmp != null && lastTmp instanceof PostReply && firstTmp instanceof PostReply) {
                                // The same last reply before and after the re-fetch, on the last
                                // page, means no new replies arrived.
                                PostReply lastSrc = (PostReply) lastTmp;
                                PostReply firstTmpComment = (PostReply) firstTmp;
                                if (lastSrc.commentId == firstTmpComment.commentId &&
                                        this.page.getPageCount().intValue() == page) {
                                    ToastUtil.show(this, "没有更多了");
                                }
                            }
                        }
                    }
                } else {
                    // For a page other than 1, rows stamped with this page are searched for only
                    // among the last 20 items, or all items when there are 20 or fewer. They are
                    // removed and replaced by the fresh copy appended at the end.
                    listView.getFirstVisiblePosition();
                    // Example: with 50 rows, indices 30 to 49 are checked for replies stamped with
                    // this page.
                    int lastPosition = items.size();
                    ArrayList<Object> itemsToRemoved = new ArrayList<Object>();
                    Object firstTmp = null;
                    if (lastPosition > 20) {
                        for (int i = lastPosition - 20; i < lastPosition; i++) {
                            firstTmp = items.get(i);
                            if (firstTmp != null && firstTmp instanceof PostReply
                                    && ((PostReply) firstTmp).index == page) {
                                itemsToRemoved.add(firstTmp);
                            }
                        }
                    } else {

                        for (int i = 0; i < lastPosition; i++) {
                            firstTmp = items.get(i);
                            if (firstTmp != null && firstTmp instanceof PostReply
                                    && ((PostReply) firstTmp).index == page) {
                                itemsToRemoved.add(firstTmp);
                            }
                        }
                    }

                    // firstTmp is now the last row scanned, which is the last row of the current
                    // list. It is compared with the last fresh reply, and only on the last page.
                    if (firstTmp != null && !tmpItems.isEmpty()) {
                        PostReply firstTmpComment = (PostReply) firstTmp;
                        if (firstTmpComment.commentId == ((PostReply) tmpItems.get(tmpItems.size() - 1)).commentId &&
                                this.page.getPageCount().intValue() == page) {
                            ToastUtil.show(this, "没有更多了");
                        }
                    }

                    // The stale copies collected above are dropped and the fresh page is appended,
                    // so the re-fetched page stays at the end of the list.
                    items.removeAll(itemsToRemoved);
                    items.addAll(tmpItems);
                    adapter.notifyDataSetChanged();
                }
            } else if (loadType == LOAD_ALL_LOU_DESC) {
                // The descending reload after a reply replaces everything with the fresh page 1.
                items.clear();
                items.addAll(tmpItems);
                adapter.notifyDataSetChanged();
                if (jumpPlaceholder != null) {
                    // indexOf returns -1 when the row is absent, so the bounds check decides
                    // whether to select.
                    int index = items.indexOf(jumpPlaceholder);
                    if (index > -1 && index < items.size()) {
                        listView.setSelection(index);
                    }
                }
            }
            // The page that equals the server's page count is never cached, so returning to it
            // always fetches fresh replies. Every other page is cached under its number and reused
            // by LOAD_NEXT, LOAD_MORE and LOAD_REFRESH.
            if (page != this.page.getPageCount().intValue()) {
                pageCache.put(page, tmpItems);
            }
            updatePageIndicator();
            // The reply to jump to is the explicit target if there is one, otherwise the saved
            // read position. The search only runs while the list is still short: at most 20 rows,
            // or 21 when the post body is present. That means it only runs right after the first
            // page lands. On a hit, the saved read position is removed so the next visit starts
            // fresh.
            long lastCommentId = targetCommentId;
            if (lastCommentId == -1) {
                lastCommentId = lastReadCommentId;
            }
            if (lastCommentId > 0 && (items.size() <= 20 || (detail.tie != null && items.size() <= 21))) {
                int count = items.size();
                for (int i = 0; i < count; i++) {
                    Object item = items.get(i);
                    if (item instanceof PostReply && ((PostReply) item).commentId == lastCommentId) {
                        listView.setSelection(i);
                        // Once the jump target is found and selected, the saved keys are removed
                        // with apply, which writes asynchronously.
                        SharedPreferences sp = LauncherUtil.getPrefs(Context.MODE_PRIVATE);
                        if (sp == null) {
                            break;
                        }
                        SharedPreferences.Editor editor = sp.edit();
                        editor.remove("lastReadPostId");
                        editor.remove("lastReadCommentId");
                        editor.apply();
                        break;
                    }
                }
            }
        }
        // These are cleared after every response, matched or not, so only the first load after
        // opening can jump. Later pages, refreshes and reorders never scroll to the old target.
        targetCommentId = -1;
        lastReadCommentId = -1;
        lastReadPostId = -1;
    }

    /**
     * Logged-out viewers get followState 0, so the button reads "关注" and tapping it asks for a
     * login. Relation errors leave the state unchanged.
     */
    private void loadUserRelation(final UserInfo user) {
        // Logged-out viewers get no relation request.
        if (!MyApplication.getInstance().isLoggedIn()) { // 未登录
            followState = 0;
            adapter.notifyDataSetChanged();
            return;
        }
        // A missing author or an id below 1 leaves the follow state as it was.
        if (user == null || user.getUserId() < 1) {
            return;
        }
        ApiClient.getUserApi().getUserRelation(user.getUserId(), new ApiCallback2<ApiResponse<UserRelativeResult>>() {

            @Override
            public void onError(int errCode, String errMsg) {
            }

            @Override
            public boolean isCanceled() {
                return TopicDetailActivity.this.isFinishing();
            }

            @Override
            public void onSuccess(ApiResponse<UserRelativeResult> response) {
                if (isFinishing()) {
                    return;
                }
                if (response != null && response.getResult() != null && response.getResult().userRelaWrap != null
                        && response.getResult().userRelaWrap.userRela != null) {
                    // attend becomes followState and attended becomes followedState; bindPost then
                    // draws both.
                    followState = response.getResult().userRelaWrap.userRela.attend;
                    followedState = response.getResult().userRelaWrap.userRela.attended;
                    adapter.notifyDataSetChanged();
                    return;
                }
            }
        });
    }

    /**
     * State 0 follows and any other state unfollows. followState changes only after the server
     * confirms.
     */
    public void toggleFollow() {
        if (!MyApplication.getInstance().isLoggedIn()) { // 未登录
            UiUtil.showLoginDialog(this, null, "M社-帖子详情");
            return;
        }
        // Without a loaded post author there is nobody to follow, so the tap does nothing.
        if (post == null || post.user == null || post.user.getUserId() < 1) {
            return;
        }
        // Any state other than 0, including -1, takes the unfollow branch; bindPost makes the
        // button invisible in the -1 state.
        if (followState == 0) {
            ApiClient.getUserApi().follow(1, post.user.getUserId(), new ApiCallback2<ApiResponse>() {

                @Override
                public boolean isCanceled() {
                    return TopicDetailActivity.this.isFinishing();
                }

                @Override
                public void onSuccess(ApiResponse response) {
                    if (isFinishing()) {
                        return;
                    }
                    if (response.isSuccess()) {
                        // The state changes locally and the row is redrawn; followedState is not
                        // read again.
                        followState = 1;
                        Toast.makeText(getApplicationContext(), "关注成功", Toast.LENGTH_SHORT).show();
                        adapter.notifyDataSetChanged();
                    } else {
                        ToastUtil.showMessage(getApplicationContext(), response.getMsg());
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    if (isFinishing()) {
                        return;
                    }
                    ToastUtil.showMessage(getApplicationContext(), errMsg);
                }
            });
        } else {
            ApiClient.getUserApi().unfollow(1, post.user.getUserId(), new ApiCallback2<ApiResponse>() {

                @Override
                public boolean isCanceled() {
                    return TopicDetailActivity.this.isFinishing();
                }

                @Override
                public void onSuccess(ApiResponse response) {
                    if (isFinishing()) {
                        return;
                    }
                    if (response.isSuccess()) {
                        // After unfollowing, followState 0 makes bindPost show "关注" again.
                        followState = 0;
                        Toast.makeText(getApplicationContext(), "取消关注成功", Toast.LENGTH_SHORT).show();
                        adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getApplicationContext(), response.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    if (isFinishing()) {
                        return;
                    }
                    Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Two row types share items: type 0 is the post body, only ever at position 0, and type 1 is a
     * reply.
     */
    class ItemAdapter extends BaseAdapter {

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Two view types let the list recycle post rows and reply rows separately, so convertView
         * always has the layout that getItemViewType asked for.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            if (items == null) {
                return null;
            }
            return items.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 is checked for the post body; every other position is typed as a
            // reply.
            if (position == 0 && items.get(0) instanceof Post) {
                return 0;// 首项为帖子正文
            }
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Post rows use topic_detail_list_item and reply rows topic_detail_list_comment_item.
            // Each holder is built once per inflated view and kept in its tag.
            if (getItemViewType(position) == 0) {// 帖子详情信息
                View view;
                PostViewHolder holder;
                if (convertView != null) {
                    view = convertView;
                    holder = (PostViewHolder) view.getTag();
                } else {
                    // Inflated without a parent, so the list supplies the layout params.
                    view = inflater.inflate(R.layout.topic_detail_list_item, null);
                    holder = new PostViewHolder();
                    holder.nameView = (TextView) view.findViewById(R.id.name);
                    holder.avatarView = (ImageView) view.findViewById(R.id.profile);
                    holder.contentView = (TextView) view.findViewById(R.id.txt_content);
                    holder.contentLayout = (LinearLayout) view.findViewById(R.id.content_layout);
                    holder.timeView = (TextView) view.findViewById(R.id.txt_time);
                    holder.reportView = (TextView) view.findViewById(R.id.txt_report);
                    holder.replyView = (TextView) view.findViewById(R.id.txt_reply);
                    holder.floorView = (TextView) view.findViewById(R.id.txt_floor);
                    holder.likeView = (TextView) view.findViewById(R.id.txt_like);
                    holder.titleView = (TextView) view.findViewById(R.id.title);
                    holder.forumView = (TextView) view.findViewById(R.id.post_type);
                    holder.tagView = (TextView) view.findViewById(R.id.post_tag);
                    holder.pvView = (TextView) view.findViewById(R.id.txt_pv);
                    holder.commentCountView = (TextView) view.findViewById(R.id.txt_comment);
                    holder.imageLayout = (LinearLayout) view.findViewById(R.id.image_layout);
                    holder.separator = view.findViewById(R.id.post_detail_separate);
                    holder.authTypeImage = (ImageView) view.findViewById(R.id.auth_type_image);
                    holder.deleteView = (TextView) view.findViewById(R.id.txt_del);
                    holder.resLayout = (LinearLayout) view.findViewById(R.id.res_layout);
                    holder.bestView = (TextView) view.findViewById(R.id.txt_good);
                    holder.lockView = (TextView) view.findViewById(R.id.txt_lock);
                    holder.topView = (TextView) view.findViewById(R.id.txt_top);
                    holder.postForbidView = (TextView) view.findViewById(R.id.txt_forbid);
                    holder.recommendView = (TextView) view.findViewById(R.id.txt_recommend);
                    view.setTag(holder);
                }
                // Bound on every getView call, recycled or not. Any view state bindPost sets in
                // one branch of a condition has to be set in the other branch as well, or a
                // recycled row keeps the old value.
                bindPost(holder, position);
                return view;
            }
            // 回帖内容
            View view;
            BaseViewHolder holder;
            if (convertView != null) {
                view = convertView;
                // Reply rows are also built with a PostViewHolder instance, whose post-only fields
                // stay null. So this cast matches what the else branch stores as the tag.
                holder = (PostViewHolder) view.getTag();
            } else {
                view = inflater.inflate(R.layout.topic_detail_list_comment_item, null);
                holder = new PostViewHolder();
                holder.nameView = (TextView) view.findViewById(R.id.name);
                holder.louzhuView = (TextView) view.findViewById(R.id.louzhu);
                holder.avatarView = (ImageView) view.findViewById(R.id.profile);
                holder.contentView = (TextView) view.findViewById(R.id.txt_content);
                holder.contentLayout = (LinearLayout) view.findViewById(R.id.content_layout);
                holder.timeView = (TextView) view.findViewById(R.id.txt_time);
                holder.reportView = (TextView) view.findViewById(R.id.txt_report);
                holder.replyView = (TextView) view.findViewById(R.id.txt_reply);
                holder.floorView = (TextView) view.findViewById(R.id.txt_floor);
                holder.imageLayout = (LinearLayout) view.findViewById(R.id.image_layout);
                holder.beCommentLayout = view.findViewById(R.id.be_comment_view);
                holder.beCommentImageLayout = view.findViewById(R.id.be_comment_image_layout);
                holder.beCommentName = (TextView) view.findViewById(R.id.be_comment_name);
                holder.beCommentFloor = (TextView) view.findViewById(R.id.be_comment_floor);
                holder.beCommentContent = (TextView) view.findViewById(R.id.be_comment_content);
                holder.beCommentImage = (ImageView) view.findViewById(R.id.be_reply_image);
                holder.beCommentTime = (TextView) view.findViewById(R.id.be_comment_time);
                holder.authTypeImage = (ImageView) view.findViewById(R.id.auth_type_image);
                holder.deleteView = (TextView) view.findViewById(R.id.txt_del);
                holder.forbidView = (TextView) view.findViewById(R.id.txt_forbid);
                view.setTag(holder);
            }
            bindComment(holder, position);
            return view;
        }

        /**
         * Binds the post body: title, forum and type chips, follow button, counters, author,
         * content, images and referenced resources, plus the action and moderator buttons. Every
         * listener captures the bound post, so a tap acts on the post this row was last bound to.
         */
        private void bindPost(final PostViewHolder holder, int position) {
            // Guards against a position that no longer exists after items has changed.
            if (items == null || items.size() < position + 1) {
                return;
            }
            final Post post = (Post) items.get(position);
            if (post == null) {
                return;
            }
            // The separator under the post is hidden when the post is the only row.
            if (items.size() == 1) {
                holder.separator.setVisibility(View.GONE);
            } else {
                holder.separator.setVisibility(View.VISIBLE);
            }
            // The flag only adds the resource marker to the title; bindRefResources draws the
            // resources themselves.
            boolean hasRefResource = post.referenceResourceFlag == 1;
            // The hot marker is passed only when the post is neither topped nor best. The flag
            // after recommend is always false.
            ForumPostListFragment.setTitleText(TopicDetailActivity.this, holder.titleView, post.title,
                    post.topest == 1, post.best == 1, post.recommend == 1, false,
                    post.topest != 1 && post.best != 1 && post.hotest == 1, hasRefResource);
            // Topic spans are appended after the title text set just above.
            TopicSpans.appendTopics(TopicDetailActivity.this, holder.titleView, post.topics);
            final Forum forum = post.tieba;
            if (forum != null && !StringUtil.isBlank(forum.name)) {
                holder.forumView.setText(forum.name);
                holder.forumView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(TopicDetailActivity.this, ForumActivity.class);
                        intent.putExtra("forum", forum);
                        // -1 is sent when the post has no type.
                        intent.putExtra("postType", post.tieType == null ? -1 : post.tieType.id);
                        startActivity(intent);
                    }
                });
            }
            // Without a type the chip is hidden and its listener removed, so a recycled row does
            // not keep an old handler.
            if (post.tieType != null && !StringUtil.isBlank(post.tieType.name)) {
                holder.tagView.setText(post.tieType.name);
                holder.tagView.setVisibility(View.VISIBLE);
                holder.tagView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Opens the forum filtered to this post type, then closes this screen.
                        if (forum != null) {
                            startActivity(new Intent(TopicDetailActivity.this, ForumActivity.class)
                                    .putExtra("forum", forum).putExtra("postType", post.tieType.id));
                            finish();
                        }
                    }
                });
            } else {
                holder.tagView.setOnClickListener(null);
                holder.tagView.setVisibility(View.GONE);
            }
            // In the post layout, floorView is the follow button. State 0 shows "关注" in white,
            // state 1 shows "已关注" on another background, and any other state makes it invisible
            // while keeping its space.
            if (followState == 0) {
                holder.floorView.setVisibility(View.VISIBLE);
                holder.floorView.setText("关注");
                holder.floorView.setTextColor(-1);
                Drawable followWhiteImg = getResources().getDrawable(R.drawable.homepage_follow1);
                followWhiteImg.setBounds(0, 0, followWhiteImg.getMinimumWidth(), followWhiteImg.getMinimumHeight());
                holder.floorView.setCompoundDrawables(followWhiteImg, null, null, null);
                holder.floorView.setBackgroundResource(R.drawable.topic_detail_attend_bg);
            } else if (followState == 1) {
                holder.floorView.setBackgroundResource(R.drawable.topic_detail_attend_bg1);
                holder.floorView.setTextColor(0xffddc4a2);
                holder.floorView.setVisibility(View.VISIBLE);
                // The mutual icon becomes the left drawable; otherwise the drawable is cleared so
                // a recycled row loses it.
                if (followedState == 1) {
                    Drawable hasFollowImg = getResources().getDrawable(R.drawable.commutative);
                    hasFollowImg.setBounds(0, 0, hasFollowImg.getMinimumWidth(), hasFollowImg.getMinimumHeight());
                    holder.floorView.setCompoundDrawables(hasFollowImg, null, null, null);
                } else {
                    holder.floorView.setCompoundDrawables(null, null, null, null);
                }
                holder.floorView.setText("已关注");
            } else {
                holder.floorView.setVisibility(View.INVISIBLE);
            }
            // Counts of 10000 or more are shown in units of ten thousand, with one decimal and the
            // wan string. Example: 12345 becomes "1.2".
            if (post.lightCounts >= 10000) {
                float wan = post.lightCounts / 10000f;
                DecimalFormat df = new DecimalFormat("##0.0");
                holder.likeView.setText(df.format(wan) + getResources().getString(R.string.wan));
            } else {
                holder.likeView.setText(String.valueOf(post.lightCounts));
            }
            // Page views and reply counts use the same ten-thousand format as the like count.
            if (post.pvCounts >= 10000) {
                float wan = post.pvCounts / 10000f;
                DecimalFormat df = new DecimalFormat("##0.0");
                holder.pvView.setText(df.format(wan) + getResources().getString(R.string.wan));
            } else {
                holder.pvView.setText(String.valueOf(post.pvCounts));
            }
            if (post.replyCounts >= 10000) {
                float wan = post.replyCounts / 10000f;
                DecimalFormat df = new DecimalFormat("##0.0");
                holder.commentCountView.setText(df.format(wan) + getResources().getString(R.string.wan));
            } else {
                holder.commentCountView.setText(String.valueOf(post.replyCounts));
                // Whether the post is already liked is checked off the UI thread. The green icon
                // is applied on the UI thread unless the activity is finishing, and any failure
                // there is ignored.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!RuleApiBridge.isSpaceLiked(postId)) {
                            return;
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (isFinishing())
                                        return;

                                    Drawable likedDrawable = getResources().getDrawable(R.drawable.community_like_green);
                                    likedDrawable.setBounds(0, 0, likedDrawable.getMinimumWidth(), likedDrawable.getMinimumHeight());
                                    holder.likeView.setCompoundDrawables(likedDrawable, null, null, null);
                                    holder.likeView.setTextColor(getResources().getColor(R.color.green));
                                } catch (Throwable ignored) {
                                }
                            }
                        });
                    }
                }, "readw-liked").start();
            }
            // authorUserId is refreshed on each bind of the post row, so it follows whatever post
            // row 0 holds.
            if (post.user != null) {
                authorUserId = post.user.getUserId();
            }
            // The follow handler is set on every bind, even while the button is hidden.
            holder.floorView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFollow();
                }
            });
            // bindUser renders the author's name, avatar and badges for this row.
            bindUser(holder, post.user);
            // Replies and quoted replies use the same friendly time format with the flag true.
            holder.timeView.setText(DateUtil.formatFriendlyTime(
                    post.publishTime, new boolean[]{true}));
            // setHtmlText must run first, because the emoticon spannable is built from the text it
            // produced. An empty spannable leaves the HTML text in place.
            if (!StringUtil.isBlank(post.parsedContent)) {
                // The content shown is the parsed HTML form of the post.
                holder.contentView.setVisibility(View.VISIBLE);
                UiUtil.setHtmlText(holder.contentView, post.parsedContent);
                SpannableString spannable = EmoticonManager.getInstance()
                        .buildEmoticonSpannable(TopicDetailActivity.this, holder.contentView.getText(), post.user != null && !TextUtils.isEmpty(post.user.permItemCodeStr));
                if (spannable != null && spannable.length() > 0) {
                    holder.contentView.setText(spannable);
                }
                // The post body passes true to applyRich; reply rows use the overload without it.
                RuleApiBridge.applyRich(TopicDetailActivity.this, holder.contentView, true);
                try {
                    // The inline player gets the layout and the raw parsed content. Any failure is
                    // swallowed so the rest of the row still binds.
                    ReadwInlinePlayer.attach(TopicDetailActivity.this, holder.contentLayout, post.parsedContent, holder.contentView);
                } catch (Throwable ignored) {
                }
            } else {
                holder.contentView.setVisibility(View.GONE);
            }
            // A long press offers to copy the whole text. It returns true in every case, so the
            // press is always consumed.
            holder.contentView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (v instanceof TextView) {
                        TextView tv = (TextView) v;
                        if (tv != null && tv.getText() != null) {
                            showCopyPopup(TopicDetailActivity.this, v, tv.getText().toString());
                            return true;
                        }
                    }
                    return true;
                }
            });
            // Images are rebuilt on every bind. With none, the layout is emptied so a recycled row
            // shows no stale images.
            if (post.imageList != null && post.imageList.size() > 0) {
                holder.imageLayout.setVisibility(View.VISIBLE);
                bindImages(holder.imageLayout, post.imageList, true);
            } else {
                holder.imageLayout.setVisibility(View.GONE);
                holder.imageLayout.removeAllViews();
            }

            // Rebuilt from refResources on every bind.
            holder.bindRefResources();

            // On success, the like count is incremented locally and shown as a plain number. The
            // scale animation starts at the tap, before the request returns.
            holder.likeView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logged-out taps show the login prompt and send nothing.
                    if (MyApplication.getInstance().isLoggedIn()) {
                        // The extra argument is an empty long array. The count is incremented on
                        // the post object held in items, so the next bind reads the new value.
                        ApiClient.getCommunityApi().likePost(postId, new ApiCallback2<ApiResponse>() {
                            @Override
                            public boolean isCanceled() {
                                return TopicDetailActivity.this.isFinishing();
                            }

                            @Override
                            public void onSuccess(ApiResponse response) {
                                if (isFinishing()) {
                                    return;
                                }
                                if (response != null && response.isSuccess()) {
                                    // After a like the count is shown as a plain number, even
                                    // above 10000; the next bind formats it again.
                                    post.lightCounts++;
                                    holder.likeView.setText(String.valueOf(post.lightCounts));
                                    Drawable likedDrawable = getResources().getDrawable(R.drawable.community_like_green);
                                    likedDrawable.setBounds(0, 0, likedDrawable.getMinimumWidth(), likedDrawable.getMinimumHeight());
                                    holder.likeView.setCompoundDrawables(likedDrawable, null, null, null);
                                    holder.likeView.setTextColor(getResources().getColor(R.color.green));
                                }
                            }

                            @Override
                            public void onError(int errCode, String erroMsg) {
                                if (isFinishing()) {
                                    return;
                                }
                                ToastUtil.show(TopicDetailActivity.this, erroMsg);
                            }
                        }, new long[0]);
                        // The animation starts right away, without waiting for the response.
                        v.startAnimation(AnimationUtils.loadAnimation(TopicDetailActivity.this, R.anim.scale_out));
                    } else {
                        UiUtil.showLoginDialog(TopicDetailActivity.this, getResources().getString(R.string.comment_need_login_tips), "M社-帖子详情");
                    }
                }
            });
            holder.replyView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // -1 makes the new reply target the post, as the bottom reply button does.
                    replyCommentId = -1;
                    replyTo(authorUserId, authorNickName);
                }
            });
            // Reports the post as a whole; report from a reply row also sends the reply's
            // commentId.
            holder.reportView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!MyApplication.getInstance().isLoggedIn()) {
                        UiUtil.showLoginDialog(TopicDetailActivity.this, getResources().getString(R.string.comment_need_login_tips), "M社-帖子详情");
                        return;
                    }
                    Intent intent = new Intent(TopicDetailActivity.this, CommunityReportActivity.class);
                    intent.putExtra("postId", postId);
                    startActivity(intent);
                }
            });
            // Shown to the post owner or a holder of the delete role. The locked, topped or best
            // check only happens on tap.
            if (authorUserId == MyApplication.getInstance().getLoginUserId() || canDeleteTie) {
                holder.deleteView.setVisibility(View.VISIBLE);
                holder.deleteView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!lockedOrTopped) {
                            showDeleteDialog(0, null);
                        } else {
                            ToastUtil.show(TopicDetailActivity.this, "精华帖，置顶帖，锁定帖删除请联系官方");
                        }
                    }
                });
            } else {
                holder.deleteView.setVisibility(View.GONE);
            }
            // All moderator buttons are hidden first, then only those allowed by the loaded
            // operation roles are shown again.
            holder.postForbidView.setVisibility(View.GONE);
            holder.bestView.setVisibility(View.GONE);
            holder.recommendView.setVisibility(View.GONE);
            holder.lockView.setVisibility(View.GONE);
            holder.topView.setVisibility(View.GONE);
            // Each moderator button is shown only when its flag is set and is labelled from the
            // post's state at bind time. On code 200 it flips its own label, so between taps the
            // label, not the post model, carries the state.
            if (canBest) {
                if (post.best == 1) {
                    holder.bestView.setText("已加精");
                } else {
                    holder.bestView.setText("加精");
                }
                holder.bestView.setVisibility(View.VISIBLE);
                holder.bestView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(final View view) {
                        // The label is flipped from its current text only on code 200. The server
                        // message is shown on any non-null response.
                        ApiClient.getCommunityApi().toggleBest(String.valueOf(post.id),
                                new ApiCallback2<BaseRespone>() {

                                    @Override
                                    public boolean isCanceled() {
                                        return TopicDetailActivity.this.isFinishing();
                                    }

                                    @Override
                                    public void onSuccess(BaseRespone respone) {
                                        if (isFinishing()) {
                                            return;
                                        }
                                        if (respone != null) {
                                            if (respone.getCode() == 200) {
                                                if (((TextView) view).getText().toString().equals("加精")) {
                                                    ((TextView) view).setText("已加精");
                                                } else {
                                                    ((TextView) view).setText("加精");
                                                }
                                            }
                                            ToastUtil.showMessage(getApplicationContext(), respone.getMsg());
                                        }
                                    }

                                    @Override
                                    public void onError(int errCode, String erroMsg) {
                                        if (isFinishing()) {
                                            return;
                                        }
                                        if (StringUtil.isBlank(erroMsg)) {
                                            return;
                                        }
                                        ToastUtil.showMessage(getApplicationContext(), erroMsg);
                                    }
                                });
                    }
                });
            }
            // Same flow as the best button, for the recommend state.
            if (canRecommend) {
                if (post.recommend == 1) {
                    holder.recommendView.setText("已推荐");
                } else {
                    holder.recommendView.setText("推荐");
                }
                holder.recommendView.setVisibility(View.VISIBLE);
                holder.recommendView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(final View view) {
                        ApiClient.getCommunityApi().toggleRecommend(String.valueOf(post.id),
                                new ApiCallback2<BaseRespone>() {

                                    @Override
                                    public boolean isCanceled() {
                                        return TopicDetailActivity.this.isFinishing();
                                    }

                                    @Override
                                    public void onSuccess(BaseRespone respone) {
                                        if (isFinishing()) {
                                            return;
                                        }
                                        if (respone != null) {
                                            if (respone.getCode() == 200) {
                                                if (((TextView) view).getText().toString().equals("推荐")) {
                                                    ((TextView) view).setText("已推荐");
                                                } else {
                                                    ((TextView) view).setText("推荐");
                                                }
                                            }
                                            ToastUtil.showMessage(getApplicationContext(), respone.getMsg());
                                        }
                                    }

                                    @Override
                                    public void onError(int errCode, String erroMsg) {
                                        if (isFinishing()) {
                                            return;
                                        }
                                        if (StringUtil.isBlank(erroMsg)) {
                                            return;
                                        }
                                        ToastUtil.showMessage(getApplicationContext(), erroMsg);
                                    }
                                });
                    }
                });
            }
            // Same flow as the best button, for the lock state.
            if (canLock) {
                if (post.lockStatus == 1) {
                    holder.lockView.setText("已锁定");
                } else {
                    holder.lockView.setText("锁定");
                }
                holder.lockView.setVisibility(View.VISIBLE);
                holder.lockView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(final View view) {
                        ApiClient.getCommunityApi().toggleLock(String.valueOf(post.id),
                                new ApiCallback2<BaseRespone>() {

                                    @Override
                                    public boolean isCanceled() {
                                        return TopicDetailActivity.this.isFinishing();
                                    }

                                    @Override
                                    public void onSuccess(BaseRespone respone) {
                                        if (isFinishing()) {
                                            return;
                                        }
                                        if (respone != null) {
                                            if (respone.getCode() == 200) {
                                                if (((TextView) view).getText().toString().equals("锁定")) {
                                                    ((TextView) view).setText("已锁定");
                                                } else {
                                                    ((TextView) view).setText("锁定");
                                                }
                                            }
                                            ToastUtil.showMessage(getApplicationContext(), respone.getMsg());
                                        }
                                    }

                                    @Override
                                    public void onError(int errCode, String erroMsg) {
                                        if (isFinishing()) {
                                            return;
                                        }
                                        if (StringUtil.isBlank(erroMsg)) {
                                            return;
                                        }
                                        ToastUtil.showMessage(getApplicationContext(), erroMsg);
                                    }
                                });
                    }
                });
            }
            // Same flow as the best button, for the top state.
            if (canTop) {
                if (post.topest == 1) {
                    holder.topView.setText("已置顶");
                } else {
                    holder.topView.setText("置顶");
                }
                holder.topView.setVisibility(View.VISIBLE);
                holder.topView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(final View view) {
                        ApiClient.getCommunityApi().toggleTop(String.valueOf(post.id),
                                new ApiCallback2<BaseRespone>() {

                                    @Override
                                    public boolean isCanceled() {
                                        return TopicDetailActivity.this.isFinishing();
                                    }

                                    @Override
                                    public void onSuccess(BaseRespone respone) {
                                        if (isFinishing()) {
                                            return;
                                        }
                                        if (respone != null) {
                                            if (respone.getCode() == 200) {
                                                if (((TextView) view).getText().toString().equals("置顶")) {
                                                    ((TextView) view).setText("已置顶");
                                                } else {
                                                    ((TextView) view).setText("置顶");
                                                }
                                            }
                                            ToastUtil.showMessage(getApplicationContext(), respone.getMsg());
                                        }
                                    }

                                    @Override
                                    public void onError(int errCode, String erroMsg) {
                                        if (isFinishing()) {
                                            return;
                                        }
                                        if (StringUtil.isBlank(erroMsg)) {
                                            return;
                                        }
                                        ToastUtil.showMessage(getApplicationContext(), erroMsg);
                                    }
                                });
                    }
                });
            }
            // Forbidding only goes one way from here: success sets "已禁言" and nothing on this
            // screen sets it back.
            if (canForbid) {
                if (post.forbid == 1) {
                    holder.postForbidView.setText("已禁言");
                } else {
                    holder.postForbidView.setText("禁言");
                }
                holder.postForbidView.setVisibility(View.VISIBLE);
                holder.postForbidView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(final View view) {
                        // The forbid dialog needs the reasons list. If it has not arrived, this
                        // click only re-requests it and the user has to tap again.
                        if (forbidReasons != null) {
                            // A new dialog is built on each tap and stored in forbidDialog. Its
                            // listener relabels the button only on result code 200.
                            forbidDialog = new ForbidReasonDialog(
                                    TopicDetailActivity.this,
                                    forbidReasons,
                                    new ForbidReasonDialog.ForbidResultListener() {

                                        @Override
                                        public void onForbidden(int resultCode) {
                                            if (resultCode == 200) {
                                                ((TextView) view)
                                                        .setText("已禁言");
                                            }
                                        }
                                    });
                            // Without a post author the dialog is built but not shown.
                            if (post.user != null) {
                                forbidDialog.setTarget(
                                        post.user.getUserId(), post.id);
                                forbidDialog.show();
                            }
                        } else {
                            loadForbidReasons();
                        }
                    }
                });
            }
        }

        /**
         * Binds a reply row: the removal notice or the content and images, the quoted reply, the
         * floor name, the author, and the reply, report, delete and forbid actions.
         */
        private void bindComment(final BaseViewHolder holder, int position) {
            if (items == null || items.size() < position + 1) {
                return;
            }
            Object item = items.get(position);
            // A Post at this position is bound by bindPost instead.
            if (item == null || item instanceof Post) {
                return;
            }
            final PostReply postReply = (PostReply) items.get(position);
            if (postReply != null) {
                // Status 1 replaces the reply with a fixed removal notice and hides its images and
                // quoted reply. Text colors are set in both branches because rows are recycled.
                if (postReply.status == 1) {
                    holder.contentView.setVisibility(View.VISIBLE);
                    //更改帖子内容
                    holder.contentView.setText("==该帖因违规已被删除==");
                    holder.contentView.setTextColor(0xffbe9574);
                    holder.imageLayout.setVisibility(View.GONE);
                    holder.beCommentLayout.setVisibility(View.GONE);
                } else {
                    holder.contentView.setTextColor(0xff724719);
                    // The check is made on the raw content, while the text shown is parsedContent.
                    if (!StringUtil.isBlank(postReply.content)) {
                        holder.contentView.setVisibility(View.VISIBLE);
                        UiUtil.setHtmlText(holder.contentView, postReply
                                .parsedContent);
                        SpannableString spannable = EmoticonManager.getInstance()
                                .buildEmoticonSpannable(TopicDetailActivity.this, holder.contentView.getText(), postReply.user != null && !TextUtils.isEmpty(postReply.user.permItemCodeStr));
                        if (spannable != null && spannable.length() > 0) {
                            holder.contentView.setText(spannable);
                        }
                        // Emoticon spans are built from the HTML text and applyRich runs on the
                        // result, in the same order as for the post body.
                        RuleApiBridge.applyRich(TopicDetailActivity.this, holder.contentView);
                    } else {
                        holder.contentView.setVisibility(View.GONE);
                    }
                    if (postReply.imageList != null && postReply.imageList.size() > 0) {
                        holder.imageLayout.setVisibility(View.VISIBLE);
                        bindImages(holder.imageLayout, postReply.imageList, false);
                    } else {
                        holder.imageLayout.setVisibility(View.GONE);
                        holder.imageLayout.removeAllViews();
                    }
                    if (postReply.beComment != null) {
                        // 被回复信息
                        holder.beCommentLayout.setVisibility(View.VISIBLE);
                        // The quoted reply is nested inside this reply. Its author comes from
                        // postReply.beUser, not from beComment.
                        final PostReply beComment = postReply.beComment;
                        // Without a quoted author the name is blanked, so a recycled row does not
                        // show an old name.
                        if (postReply.beUser == null
                                || StringUtil.isBlank(postReply.beUser.getNickName())) {
                            holder.beCommentName.setText("");
                        } else {
                            holder.beCommentName.setText(postReply.beUser.getNickName());
                        }
                        // The quoted reply's floor is shown only for positive floor counts.
                        if (beComment.floorCount > 0) {
                            // Example: floorCount 5 shows "发表于5楼".
                            holder.beCommentFloor.setVisibility(View.VISIBLE);
                            holder.beCommentFloor.setText(String.format("发表于%d楼", beComment.floorCount));
                        } else {
                            holder.beCommentFloor.setVisibility(View.GONE);
                        }
                        if (beComment.status == 1) {
                            holder.beCommentContent.setVisibility(View.VISIBLE);
                            holder.beCommentContent.setText("==该帖因违规已被删除==");
                            holder.beCommentImageLayout.setVisibility(View.GONE);
                        } else {
                            if (StringUtil.isBlank(beComment.content)) {
                                holder.beCommentContent.setVisibility(View.GONE);
                            } else {
                                UiUtil.setHtmlText(holder.beCommentContent, beComment.parsedContent);
                                // Quoted replies use the scaled variant of the emoticon spannable.
                                SpannableString spannable = EmoticonManager.getInstance()
                                        .buildScaledEmoticonSpannable(TopicDetailActivity.this, holder.beCommentContent.getText(), postReply.beUser != null && !TextUtils.isEmpty(postReply.beUser.permItemCodeStr));
                                if (spannable != null && spannable.length() > 0) {
                                    holder.beCommentContent.setText(spannable);
                                }
                                RuleApiBridge.applyRich(TopicDetailActivity.this, holder.beCommentContent);
                                holder.beCommentContent.setVisibility(View.VISIBLE);
                            }
                            if (beComment.imageList != null && beComment.imageList.size() > 0) {
                                holder.beCommentImageLayout.setVisibility(View.VISIBLE);
                                // 单图片显示
                                holder.beCommentImage.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openImageViewer(
                                                1,
                                                UiUtil.toImageItems(beComment.imageList));
                                    }
                                });
                                // Only the first quoted image is loaded as a thumbnail, with a
                                // default picture passed to the loader. A tap opens the viewer at
                                // position 1 with every quoted image.
                                if (!StringUtil
                                        .isBlank(beComment.imageList.get(0).smallImageUrl)) {
                                    ImageLoader.load(TopicDetailActivity.this, beComment.imageList.get(0).smallImageUrl,
                                            holder.beCommentImage, false, null, null, getResources().getDrawable(R.drawable.community_be_comment_default_pic), null);
                                }
                            } else {
                                holder.beCommentImageLayout.setVisibility(View.GONE);
                            }
                        }
                        // The quoted time is shown even when the quoted reply has been removed.
                        holder.beCommentTime.setText(DateUtil.formatFriendlyTime(
                                beComment.publishTime, new boolean[]{true}));
                    } else {
                        holder.beCommentLayout.setVisibility(View.GONE);
                    }
                }
                holder.contentView.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (v instanceof TextView) {
                            TextView tv = (TextView) v;
                            if (tv != null && tv.getText() != null) {
                                showCopyPopup(TopicDetailActivity.this, v, tv.getText().toString());
                                return true;
                            }
                        }
                        return true;
                    }
                });
                // The reply's own publish time, in the same format as the post.
                holder.timeView.setText(DateUtil.formatFriendlyTime(
                        postReply.publishTime, new boolean[]{true}));
                // Floors 2, 3 and 4 get fixed names; every other floor shows its number followed
                // by 楼.
                if (postReply.floorCount == 2) {
                    holder.floorView.setText("沙发");
                } else if (postReply.floorCount == 3) {
                    holder.floorView.setText("板凳");
                } else if (postReply.floorCount == 4) {
                    holder.floorView.setText("地板");
                } else {
                    holder.floorView.setText(postReply.floorCount + "楼");
                }
                // bindUser also shows the louzhu marker when the reply author equals authorUserId.
                bindUser(holder, postReply.user);
                holder.replyView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // replyCommentId must be set before replyTo, because openWritePost passes
                        // it as the reply target.
                        replyCommentId = postReply.commentId;
                        if (postReply.user != null) {
                            replyTo(postReply.user.getUserId(), postReply.user.getNickName());
                        }
                    }
                });
                // Sending commentId makes the report target this reply rather than the whole post.
                holder.reportView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!MyApplication.getInstance().isLoggedIn()) {
                            UiUtil.showLoginDialog(TopicDetailActivity.this, getResources().getString(R.string.comment_need_login_tips), "M社-帖子详情");
                            return;
                        }
                        Intent intent = new Intent(TopicDetailActivity.this, CommunityReportActivity.class);
                        intent.putExtra("postId", postId);
                        intent.putExtra("commentId", postReply.commentId);
                        startActivity(intent);
                    }
                });
                // Delete is offered for the viewer's own reply, or to a role holder when the reply
                // is not already removed.
                if ((postReply.user != null && postReply.user.getUserId() == MyApplication.getInstance().getLoginUserId()) || (canDeleteComment && postReply.status != 1)) {
                    // The delete handler goes through showDeleteDialog, which chooses the owner or
                    // the moderator endpoint.
                    holder.deleteView.setVisibility(View.VISIBLE);
                    holder.deleteView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDeleteDialog(1, postReply);
                        }
                    });
                } else {
                    holder.deleteView.setVisibility(View.GONE);
                }
                // The same forbid flow as the post row; the target is the reply author together
                // with the reply's post id.
                if (canForbid) {
                    if (postReply.forbid == 1) {
                        holder.forbidView.setText("已禁言");
                    } else {
                        holder.forbidView.setText("禁言");
                    }
                    holder.forbidView.setVisibility(View.VISIBLE);
                    holder.forbidView.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(final View v) {
                            if (forbidReasons != null) {
                                forbidDialog = new ForbidReasonDialog(
                                        TopicDetailActivity.this,
                                        forbidReasons,
                                        new ForbidReasonDialog.ForbidResultListener() {

                                            @Override
                                            public void onForbidden(
                                                    int resultCode) {
                                                if (resultCode == 200) {
                                                    ((TextView) v).setText("已禁言");
                                                }
                                            }
                                        });
                                if (postReply.user != null) {
                                    forbidDialog.setTarget(postReply.user.getUserId(),
                                            postReply.tieId);
                                    forbidDialog.show();
                                }
                            } else {
                                loadForbidReasons();
                            }
                        }
                    });
                } else {
                    holder.forbidView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * 显示用户信息
         */
        private void bindUser(BaseViewHolder holder,
                              final UserInfo user) {
            // A null user shows a fixed name and the default avatar, and removes the name click
            // listener.
            if (user == null) {
                holder.nameView.setText("未知用户");
                holder.avatarView.setImageResource(R.drawable.user_profile_default);
                if (holder.louzhuView != null) {
                    holder.louzhuView.setVisibility(View.GONE);
                }
                holder.nameView.setOnClickListener(null);
            } else {
                // A blank nickname clears the text; otherwise the renderer draws the name with
                // badges. The flag passed is whether permItemCodeStr is non-empty.
                if (!StringUtil.isBlank(user.getNickName())) {
                    // getView builds a PostViewHolder for both row types, so this branch runs for
                    // reply rows too, where titleView is null.
                    if (holder instanceof PostViewHolder) {
                        UserBadgeRenderer.setNicknameStyled(TopicDetailActivity.this, holder.nameView,
                                ((PostViewHolder) holder).titleView, user, user != null && !TextUtils.isEmpty(user.permItemCodeStr),
                                false, true, true, null);
                    } else {
                        UserBadgeRenderer.setNicknameWithBadges(TopicDetailActivity.this, holder.nameView,
                                user, user != null && !TextUtils.isEmpty(user.permItemCodeStr), false, true, true, null);
                    }
                } else {
                    holder.nameView.setText("");
                }

                if (holder.louzhuView != null) {
                    // Marks reply authors who are also the post author.
                    holder.louzhuView.setVisibility(user.getUserId() == authorUserId ? View.VISIBLE : View.GONE);
                }
                // A blank avatar URL shows the default picture, so recycled rows lose the old
                // avatar.
                if (!StringUtil.isBlank(user.getAvatarUrl())) {
                    ImageLoader.loadAvatar(TopicDetailActivity.this, user.getAvatarUrl(), holder.avatarView);
                } else {
                    holder.avatarView.setImageResource(R.drawable.user_profile_default);
                }
                // Both the avatar and the name open the user's home page with page index 1; only
                // the avatar tap is counted.
                holder.avatarView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        StatisticsUtil.onEvent((Context) TopicDetailActivity.this, "m_user_icon_click", (Map) null);
                        startActivity(new Intent(TopicDetailActivity.this, UserHomePageActivity.class)
                                .putExtra("userId", user.getUserId())
                                .putExtra("pageIndex", 1));
                    }
                });
                // The auth badge needs both a positive userAuthStatus and a badge URL.
                if (user.userAuthStatus > 0 && !StringUtil.isBlank(user.authTypeImgUrl)) {
                    holder.authTypeImage.setVisibility(View.VISIBLE);
                    ImageLoader.load(TopicDetailActivity.this, user.authTypeImgUrl, holder.authTypeImage);
                } else {
                    holder.authTypeImage.setVisibility(View.GONE);
                }
                holder.nameView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(TopicDetailActivity.this, UserHomePageActivity.class)
                                .putExtra("userId", user.getUserId())
                                .putExtra("pageIndex", 1));
                    }
                });
            }
        }

        /**
         * Rebuilds the image rows for the post body (isPostBody true) or a reply. Null entries and
         * entries with a blank small URL are skipped. A null or empty list leaves the layout
         * untouched, so callers clear it themselves.
         */
        private void bindImages(LinearLayout imageLayout,
                                final List<ImageUrl> images, final boolean isPostBody) {
            if (images == null || images.size() < 1) {
                return;
            }
            int size = images.size();
            imageLayout.removeAllViews();
            int i = 0;

            // One listener serves every image in this call. It reads the tapped view's tag to find
            // the index and hands the whole list to the viewer.
            OnClickListener onClickListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    int position = ((Integer) v.getTag()).intValue();
                    openImageViewer(position,
                            UiUtil.toImageItems(images));
                }
            };
            for (; i < size; i++) {
                ImageUrl imageUrl = images.get(i);
                if (imageUrl == null) {
                    continue;
                }
                if (StringUtil.isBlank(imageUrl.smallImageUrl)) {
                    continue;
                }
                View imageItem = inflater.inflate(
                        R.layout.post_detail_img_item, null);
                final ImageView image = (ImageView) imageItem.findViewById(R.id.image);
                final ImageView logo = (ImageView) imageItem.findViewById(R.id.logo);
                // A ".gif" suffix on the small URL shows the gif marker; otherwise it is hidden,
                // which matters for recycled rows.
                if(imageUrl.smallImageUrl.endsWith(".gif")){
                    imageItem.findViewById(R.id.gifView).setVisibility(View.VISIBLE);
                }else{
                    imageItem.findViewById(R.id.gifView).setVisibility(View.GONE);
                }
                image.setBackgroundColor(0xFFF6EACF);
                // The tag is the 1-based position in the full images list, including skipped
                // entries, and is what openImageViewer receives on tap.
                image.setTag(i + 1);
                image.setScaleType(ScaleType.FIT_XY);
                image.setOnClickListener(onClickListener);


                // Scaling is done once per ImageUrl and written back into the model. The scaled
                // flag stops rebinding a recycled row from rescaling an already scaled size.
                if (!imageUrl.scaled) {
                    // A width of 0 or less is marked as scaled and left as is. The check below
                    // then skips the image, so it never gets a view.
                    if (imageUrl.width <= 0) {
                        imageUrl.scaled = true;
                    } else {

                        // The height-to-width ratio is taken before the width changes, so the
                        // height can be recomputed with the same proportions.
                        float ratio = ((float) imageUrl.height) / imageUrl.width;
                        // Images at least minImageWidth but narrower than maxImageWidth are
                        // widened to maxImageWidth, capped at the screen width minus 72dp, keeping
                        // the aspect ratio. Example: screen 1080px at density 3 gives a cap of
                        // 864, so a 400x300 image with bounds 200/600 becomes 600x450. Images
                        // narrower than minImageWidth keep their width.
                        if (imageUrl.width < maxImageWidth) {
                            if (imageUrl.width < maxImageWidth
                                    && imageUrl.width >= minImageWidth) {
                                // In the widening branch, post bodies and replies share this 72dp
                                // cap.
                                int maxScreenwidth = screenWidth - DensityUtil.dip2px(TopicDetailActivity.this, 72);
                                if (maxImageWidth <= maxScreenwidth) {
                                    imageUrl.width = maxImageWidth;
                                } else {
                                    imageUrl.width = maxScreenwidth;
                                }
                                imageUrl.height = (int) (imageUrl.width * ratio);
                                imageUrl.scaled = true;
                            }
                        } else {
                            // Images at least maxImageWidth wide fill the row. For the post body
                            // that is the screen width minus 22dp, for a reply minus 72dp.
                            // Example: 1080px at density 3 gives 1014 for the body, so a 1200x900
                            // body image becomes 1014x760.
                            if (isPostBody) {
                                imageUrl.width = screenWidth - DensityUtil.dip2px(TopicDetailActivity.this, 22);
                            } else {
                                imageUrl.width = screenWidth - DensityUtil.dip2px(TopicDetailActivity.this, 72);
                            }
                        }
                        // Example for an image narrower than minImageWidth: 150x300 keeps width
                        // 150, and its height becomes 150 * 2.0 = 300, unchanged.
                        imageUrl.height = (int) (imageUrl.width * ratio);
                        imageUrl.scaled = true;
                    }
                }

                // This also skips images whose scaled height rounds down to 0. Example: a 2000x1
                // body image widened to 1014 gives 1014 * 0.0005 = 0.507, which becomes 0.
                if (imageUrl.width <= 0 || imageUrl.height <= 0) {
                    continue;
                } else {
                    // Height is recomputed from the stored ratio, plus 10dp of extra space.
                    // Example: 600x450 at density 3 gives 450 + 30 = 480px.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            imageUrl.width, (int) (imageUrl.width * ((float) imageUrl.height / imageUrl.width))
                               + DensityUtil.dip2px(TopicDetailActivity.this, 10));
                    // The logo placeholder and the tan background show until the thumbnail loads.
                    // Only a successful load clears them. On error the placeholder stays.
                    logo.setVisibility(View.VISIBLE);
                    // The loader gets null for its extra argument and a callback that clears the
                    // placeholder.
                    ImageLoader.load(TopicDetailActivity.this, imageUrl.smallImageUrl, image, null, new ImageLoader.ImageLoadCallback() {

                        @Override
                        public void onSuccess() {
                            logo.setVisibility(View.GONE);
                            image.setBackgroundColor(0x00000000);
                        }

                        @Override
                        public void onError() {
                        }
                    });
                    // Views are added in list order, so skipped entries leave no gap.
                    imageLayout.addView(imageItem, params);
                }
            }
        }
    }

    /**
     * Holds the views for both row layouts. A field whose view does not exist in a layout is never
     * assigned and stays null, which is why louzhuView is null-checked before use.
     */
    class BaseViewHolder {
        public TextView timeView;
        public TextView nameView;
        public TextView contentView;
        public TextView replyView;
        public LinearLayout imageLayout;
        public View beCommentLayout;
        public View beCommentImageLayout;
        public TextView beCommentName;
        public TextView beCommentFloor;
        public TextView beCommentTime;
        public TextView beCommentContent;
        public ImageView beCommentImage;
        public TextView reportView;
        public TextView floorView;
        public LinearLayout contentLayout;
        public TextView louzhuView;
        public ImageView avatarView;
        public ImageView authTypeImage;
        public TextView deleteView;
        public TextView forbidView;
    }

    /**
     * Reply rows are also built with this class, so they carry these fields unassigned.
     * bindComment never reads them, and bindUser's instanceof check is true for them as well.
     */
    class PostViewHolder extends BaseViewHolder {
        public TextView pvView;
        public TextView commentCountView;
        public TextView bestView;
        public TextView topView;
        public TextView lockView;
        public TextView postForbidView;
        public TextView recommendView;
        public View separator;
        public LinearLayout resLayout;
        public TextView likeView;
        public TextView titleView;
        public TextView forumView;
        public TextView tagView;

        /**
         * Rebuilds the referenced-resource list for the post body. Null entries are skipped, and a
         * divider goes only between rendered entries. The section is hidden when the list is null
         * or empty.
         */
        public void bindRefResources() {
            // Cleared first so each bind starts from an empty section.
            resLayout.removeAllViews();
            if (refResources != null && refResources.size() != 0) {
                int padding = DensityUtil.dip2px(TopicDetailActivity.this, 10);
                int height = DensityUtil.dip2px(TopicDetailActivity.this, 1);
                // needBar becomes true after the first rendered item, so dividers only go between
                // items.
                boolean needBar = false;
                for (int i = 0; i < refResources.size(); i++) {
                    final PostRefResource resource = refResources.get(i);
                    if (resource == null) {
                        continue;
                    }
                    if (needBar) {
                        View line = new View(TopicDetailActivity.this);
                        line.setBackgroundColor(0xFFF1E6D3);
                        LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                        lineLayoutParams.setMargins(padding, 0, padding, 0);
                        resLayout.addView(line, lineLayoutParams);
                    }
                    needBar = true;
                    // Inflated with the activity's LayoutInflater and no parent; the LinearLayout
                    // params are supplied when it is added.
                    View itemView = getLayoutInflater().inflate(
                            R.layout.post_ref_resource_item, null);
                    ImageView icon = (ImageView) itemView.findViewById(R.id.res_cover);
                    // Covers not starting with "http" are treated as relative and prefixed with
                    // the pictures host.
                    if (resource.coverImage != null && resource.coverImage.startsWith("http")) {
                        ImageLoader.load(TopicDetailActivity.this, resource.coverImage, icon, true);
                    } else {
                        ImageLoader.load(TopicDetailActivity.this, "http://pictures.example" + resource.coverImage, icon, true);
                    }
                    TextView title = (TextView) itemView.findViewById(R.id.txt_title);
                    title.setText(resource.title);
                    TextView type = (TextView) itemView.findViewById(R.id.txt_type);

                    // Only four resource types get a label. Any other innerTypeId leaves the type
                    // text as inflated.
                    if (resource.innerTypeId.intValue() == McResourceBaseTypeEnums.Map.getCode()) {
                        type.setText(McResourceBaseTypeEnums.Map.getName());

                    } else if (resource.innerTypeId.intValue() == McResourceBaseTypeEnums.Script.getCode()) {
                        type.setText(McResourceBaseTypeEnums.Script.getName());

                    } else if (resource.innerTypeId.intValue() == McResourceBaseTypeEnums.Texture.getCode()) {
                        type.setText(McResourceBaseTypeEnums.Texture.getName());

                    } else if (resource.innerTypeId.intValue() == McResourceBaseTypeEnums.Skin.getCode()) {
                        type.setText(McResourceBaseTypeEnums.Skin.getName());

                    }
                    TextView publisher = (TextView) itemView.findViewById(R.id.txt_publisher);
                    publisher.setText("发布者:" + resource.authorUserName);
                    // objectSize is passed to FileSizeUtil as a string, or as an empty string when
                    // it is null.
                    TextView size = (TextView) itemView.findViewById(R.id.txt_size);
                    size.setText(FileSizeUtil.formatSize(TopicDetailActivity.this,
                            resource.objectSize != null ? (resource.objectSize.intValue() + "") : ""));
                    resLayout.addView(itemView, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    // A tap goes to openRefResource, which logs the event and opens the resource
                    // detail screen.
                    itemView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openRefResource(resource);
                        }
                    });
                }
                resLayout.setVisibility(View.VISIBLE);
            } else {
                resLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ignores items missing a type or resource id. For maps and skins, ids of 10000000000 or more
     * are logged under the personal event names and lower ids under the official ones. Only the
     * statistics differ; the detail screen opens the same way.
     */
    public void openRefResource(PostRefResource item) {
        if (item == null || item.innerTypeId == null || item.resourceId == null) {
            return;
        }
        // Script and texture resources only have an official event name.
        if (item.innerTypeId.intValue() == McResourceBaseTypeEnums.Map.getCode()) {
            if (item.resourceId >= 10000000000L) {
                StatisticsUtil.onEvent((Context) this, "M_ref_personal_map_detail", (String) null);
            } else {
                StatisticsUtil.onEvent((Context) this, "M_ref_offical_map_detail", (String) null);
            }
        } else if (item.innerTypeId.intValue() == McResourceBaseTypeEnums.Script.getCode()) {
            StatisticsUtil.onEvent((Context) this, "M_ref_offical_mod_detail", (String) null);
        } else if (item.innerTypeId.intValue() == McResourceBaseTypeEnums.Texture.getCode()) {
            StatisticsUtil.onEvent((Context) this, "M_ref_offical_texture_detail", (String) null);
        } else if (item.innerTypeId.intValue() == McResourceBaseTypeEnums.Skin.getCode()) {
            if (item.resourceId >= 10000000000L) {
                StatisticsUtil.onEvent((Context) this, "M_ref_personal_skin_detail", (String) null);
            } else {
                StatisticsUtil.onEvent((Context) this, "M_ref_offical_skin_detail", (String) null);
            }
        }
        // The detail screen receives the raw type id and resource id.
        ResourceDetailActivity.startDetailActivity(this, item.innerTypeId.intValue(), item.resourceId.longValue());
        StatisticsUtil.onEvent((Context) this, "m_post_detail_resource_click", (Map) null);
    }


    /**
     * index is 1-based, as produced by bindImages tags and the quoted-reply thumbnail.
     */
    public void openImageViewer(int index, List<JsToJavaResponse.ImageItem> images) {
        // The cast to Serializable requires the list returned by UiUtil.toImageItems to be of a
        // serializable type.
        Intent intent = new Intent(this, WebBigImageActivity.class);
        intent.putExtra("position", index);
        Bundle bundle = new Bundle();
        bundle.putSerializable("images", (Serializable) images);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * The indicator shows the page of the first visible row over the server's page count, or "0/0"
     * before anything is loaded. Pull-to-refresh is enabled only when the post body is the first
     * visible row.
     */
    private void updatePageIndicator() {
        if (items.size() > 0 && page != null) {
            // The page is read from the first visible row, so scrolling across a page boundary
            // updates the label.
            int firstIndex = listView.getFirstVisiblePosition();
            int pageNo = 1;

            // A position outside items leaves the indicator unchanged.
            if (firstIndex >= items.size() || firstIndex < 0) {
                return;
            }

            Object item = items.get(firstIndex);
            // The post body counts as page 1 and shows the generic title. Once a reply is at the
            // top, the title bar shows the post title.
            if (item instanceof Post) {
                pageNo = 1;
                refreshListView.setCanRefresh(true);
                titleText.setText("帖子");
            } else {
                refreshListView.setCanRefresh(false);
                pageNo = ((PostReply) item).index;
                if (post != null && !StringUtil.isBlank(post.title)) {
                    titleText.setText(post.title);
                }
            }
            // Example: a top reply from page 3 of 7 shows "3/7".
            pageButton.setText(pageNo + "/" + page.getPageCount());
        } else {
            pageButton.setText("0/0");
        }
    }

    /**
     * The picker overlay is inflated and its listeners are bound once, then reused. Its maximum is
     * reset on every show because the page count can change. It opens on the page of the first
     * visible reply, or on 1 when the top row is the post body.
     */
    public void showPageJump() {
        // There is no picker before the first response, since the page count is unknown.
        if (page == null) {
            return;
        }
        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }
        if (pageJumpView == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            pageJumpView = inflater.inflate(R.layout.goto_page, null);
            final NumberPicker numberPicker = (NumberPicker) pageJumpView.findViewById(R.id.page);
            // Five visible rows, with bounds from 1 to the page count.
            numberPicker.setVisibaleItems(5);
            numberPicker.setMaxValue(page.getPageCount());
            numberPicker.setMinValue(1);
            numberPicker.setValue(1);
            numberPicker.setFocusable(true);
            numberPicker.setFocusableInTouchMode(true);

            // Confirm jumps to the chosen page and slides the picker out; cancel and the shade
            // only slide it out.
            pageJumpView.findViewById(R.id.confirm).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    int pageIndex = numberPicker.getValue();
                    jumpToPage(pageIndex);
                    hidePageJump();
                }
            });
            pageJumpView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    hidePageJump();
                }
            });
            pageJumpView.findViewById(R.id.shade).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    hidePageJump();
                }
            });
        }
        NumberPicker numberPicker = (NumberPicker) pageJumpView.findViewById(R.id.page);

        numberPicker.setMaxValue(page.getPageCount());
        // If the first visible position lies beyond items, the picker starts at 1.
        int firstIndex = listView.getFirstVisiblePosition();
        if (firstIndex < items.size()) {
            Object item = items.get(firstIndex);
            if (item instanceof PostReply) {
                numberPicker.setValue(((PostReply) item).index);
            } else {
                numberPicker.setValue(1);
            }
        } else {
            numberPicker.setValue(1);
        }

        // The overlay is added to the window only if it is not already attached. Later shows just
        // make it visible and replay the slide-up animation.
        if (pageJumpView.getParent() == null) {
            // A full-window, transparent, application-type window, so the overlay and its shade
            // cover the whole screen.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            lp.format = PixelFormat.TRANSPARENT;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            windowManager.addView(pageJumpView, lp);
        }

        pageJumpView.setVisibility(View.VISIBLE);
        // Slides in from one view height below to its own place over 300 ms.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF,
                0);
        animation.setDuration(300);
        pageJumpView.startAnimation(animation);

    }

    public void hidePageJump() {
        // Slides down by one view height over 300 ms; the view is set GONE just before the
        // animation starts.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                1);
        animation.setDuration(300);
        pageJumpView.setVisibility(View.GONE);
        pageJumpView.startAnimation(animation);
    }

    /**
     * Clears the visible rows but not pageCache, so the requested page may come straight from the
     * cache.
     */
    public void jumpToPage(int page) {
        // The rows are cleared before the load, so the list is empty until the requested page
        // arrives.
        items.clear();
        adapter.notifyDataSetChanged();
        loadPage(page, LOAD_REFRESH);
    }


    //删除帖子或回帖的确认对话框
    public void showDeleteDialog(final int operation, final PostReply postReply) {
        if (deleteDialog == null) {
            deleteDialog = new Dialog(this, R.style.loading_dialog);
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        // A new content view and new listeners are built on every call, so the captured operation
        // and reply always belong to this call.
        View view = inflater.inflate(R.layout.dialog_del_post, null);
        TextView content = (TextView) view.findViewById(R.id.dialog_content);
        // Operation 0 deletes the post; any other value deletes postReply.
        if (operation == 0) {
            content.setText(getResources().getString(R.string.community_del_post_dialog_content_1));
        } else {
            content.setText(getResources().getString(R.string.community_del_post_dialog_content_2));
        }
        Button confirm = (Button) view.findViewById(R.id.ok);
        Button cancel = (Button) view.findViewById(R.id.cancel);
        confirm.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Owner deletion takes priority over the moderator endpoint. With neither right,
                // the tap only dismisses the dialog.
                if (operation == 0) {
                    if (authorUserId == MyApplication.getInstance().getLoginUserId()) {
                        deletePost();
                    } else if (canDeleteTie) {
                        deletePostAsAdmin();
                    }
                } else {
                    if (postReply.user != null && postReply.user.getUserId() == MyApplication.getInstance().getLoginUserId()) {
                        deleteComment(postReply);
                    } else if (canDeleteComment) {
                        deleteCommentAsAdmin(postReply);
                    }
                }
                deleteDialog.dismiss();
            }
        });

        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });

        Display display = getWindowManager().getDefaultDisplay();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The dialog is 83% of the display width. Example: 1080px gives 896px.
        layoutParams.width = (int) (display.getWidth() * 0.83);
        deleteDialog.setCanceledOnTouchOutside(true);
        deleteDialog.setCancelable(true);
        deleteDialog.setContentView(view, layoutParams);
        deleteDialog.show();
    }


    /**
     * A deleted post closes this screen, since nothing is left to show.
     */
    public void deletePost() {
        // Owner endpoint. deletePostAsAdmin is the moderator counterpart with the same handling.
        ApiClient.getCommunityApi().deletePost(postId,
                new ApiCallback2<ApiResponse>() {
                    @Override
                    public boolean isCanceled() {
                        return TopicDetailActivity.this.isFinishing();
                    }

                    @Override
                    public void onSuccess(ApiResponse response) {
                        if (isFinishing()) {
                            return;
                        }
                        if (response.isSuccess()) {
                            ToastUtil.show(getApplicationContext(), "删除帖子成功");
                            finish();
                        } else {
                            ToastUtil.show(TopicDetailActivity.this, response.getMsg());
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        if (isFinishing()) {
                            return;
                        }
                        ToastUtil.show(TopicDetailActivity.this, errMsg);
                    }
                });
    }

    /**
     * On success the reply is removed from items and from the cached page it was loaded from (its
     * index), so revisiting that page does not bring it back.
     */
    public void deleteComment(final PostReply reply) {
        if (reply == null) {
            return;
        }
        ApiClient.getCommunityApi().deleteComment(reply.commentId,
                new ApiCallback2<ApiResponse>() {
                    @Override
                    public boolean isCanceled() {
                        return TopicDetailActivity.this.isFinishing();
                    }

                    @Override
                    public void onSuccess(ApiResponse response) {
                        if (isFinishing()) {
                            return;
                        }
                        if (response.isSuccess()) {
                            ToastUtil.show(getApplicationContext(), "删除回帖成功");
                            items.remove(reply);
                            ArrayList<Object> cacheItems = pageCache.get(reply.index);
                            if (cacheItems != null && cacheItems.contains(reply)) {
                                cacheItems.remove(reply);
                            }
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            ToastUtil.show(TopicDetailActivity.this, response.getMsg());
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        if (isFinishing()) {
                            return;
                        }
                        ToastUtil.show(TopicDetailActivity.this, errMsg);
                    }
                });
    }

    /**
     * Same flow as deletePost through the moderator endpoint. showDeleteDialog uses it for role
     * holders who do not own the post.
     */
    public void deletePostAsAdmin() {
        ApiClient.getCommunityApi().adminDeletePost(postId,
                new ApiCallback2<ApiResponse>() {
                    @Override
                    public boolean isCanceled() {
                        return TopicDetailActivity.this.isFinishing();
                    }

                    @Override
                    public void onSuccess(ApiResponse response) {
                        if (isFinishing()) {
                            return;
                        }
                        if (response.isSuccess()) {
                            ToastUtil.show(getApplicationContext(), "删除帖子成功");
                            finish();
                        } else {
                            ToastUtil.show(TopicDetailActivity.this, response.getMsg());
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        if (isFinishing()) {
                            return;
                        }
                        ToastUtil.show(TopicDetailActivity.this, errMsg);
                    }
                });
    }

    /**
     * Same flow as deleteComment through the moderator endpoint, with its own success message.
     */
    public void deleteCommentAsAdmin(final PostReply reply) {
        if (reply == null) {
            return;
        }
        ApiClient.getCommunityApi().adminDeleteComment(reply.commentId,
                new ApiCallback2<ApiResponse>() {
                    @Override
                    public boolean isCanceled() {
                        return TopicDetailActivity.this.isFinishing();
                    }

                    @Override
                    public void onSuccess(ApiResponse response) {
                        if (isFinishing()) {
                            return;
                        }
                        if (response.isSuccess()) {
                            ToastUtil.show(getApplicationContext(), "删除回复成功");
                            items.remove(reply);
                            ArrayList<Object> cacheItems = pageCache.get(reply.index);
                            if (cacheItems != null && cacheItems.contains(reply)) {
                                cacheItems.remove(reply);
                            }
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            ToastUtil.show(TopicDetailActivity.this, response.getMsg());
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        if (isFinishing()) {
                            return;
                        }
                        ToastUtil.show(TopicDetailActivity.this, errMsg);
                    }
                });
    }

    /**
     * Shares at once when the post is loaded; otherwise loadPostDetail shares it after fetching.
     */
    private void sharePost() {
        if (post != null) {
            sharePostEntity(post);
        } else {
            loadPostDetail(Operation.SHARE);
        }
    }

    /**
     * The share image is the first image's small URL, falling back to its full URL. Relative paths
     * get the pictures host, and a fixed default image is used when the post has none.
     */
    public void sharePostEntity(Post post) {
        if (post == null) {
            return;
        }
        ShareEntity shareEntity = new ShareEntity();
        // The title gets a fixed prefix before the post title.
        shareEntity.setTitle("M社-" + post.title);
        // The share link is the POST_SHARE_URL template with {id} replaced by the post id.
        shareEntity.setTagUrl(Constant.POST_SHARE_URL.replace("{id}",
                "" + post.id));
        String imageUrl = null;
        // Only the first image is considered.
        if (post.imageList != null && post.imageList.size() > 0) {
            ImageUrl image = post.imageList.get(0);
            if (!StringUtil.isBlank(image.smallImageUrl)) {
                imageUrl = image.smallImageUrl;
            } else {
                imageUrl = image.imageUrl;
            }
        }
        if (imageUrl != null && !imageUrl.startsWith("http")) {
            imageUrl = "http://pictures.example" + imageUrl;
        }
        if (imageUrl != null) {
            shareEntity.setImgUrl(imageUrl);
        } else {
            shareEntity.setImgUrl("http://site.example/resources/images/img5.jpg");
        }
        // blankContent becomes the share text.
        shareEntity.setContent(post.blankContent);
        Intent intent = new Intent(this, SharePlaformActivity.class);
        intent.putExtra("ShareEntity", shareEntity);
        startActivity(intent);
    }

    /**
     * Mirrors sharePost: edits at once, or fetches the post and lets loadPostDetail continue.
     */
    private void editPost() {
        if (post != null) {
            checkAndEditPost(post);
        } else {
            loadPostDetail(Operation.EDIT);
        }

    }

    /**
     * Editing needs network and a server check with canSubmitCode 1. The post types passed to the
     * editor come from the post's forum. They are fetched when that forum has none loaded, and the
     * editor still opens without them if that fetch fails.
     */
    public void checkAndEditPost(final Post post) {
        if (post == null) {
            return;
        }
        // Checked before the request, with a toast, so nothing is sent offline.
        if (!NetToolUtil.isNetworkAvailable(this)) {
            ToastUtil.show(this, getString(R.string.connect_net));
            return;
        }
        //检测是否允许编辑该帖
        ApiClient.getCommunityApi().checkCanEditPost(forumId, post.id, new ApiCallback2<PostCanComment>() {
            @Override
            public boolean isCanceled() {
                return TopicDetailActivity.this.isFinishing();
            }

            @Override
            public void onSuccess(final PostCanComment canComment) {
                if (isFinishing()) {
                    return;
                }
                if (canComment == null) {
                    return;
                }
                // canSubmitCode 1 allows editing. A null result is dropped without a message.
                if (canComment.canSubmitCode == 1) {
                    // Post types already attached to the post's forum are used directly.
                    if (post.tieba != null && post.tieba.tieTypes != null) {
                        openEditPost(post, post.tieba.tieTypes, canComment);
                    } else if (post.tieba == null) {
                        // Without a forum the editor opens with no types.
                        openEditPost(post, null, canComment);
                    } else {
                        // Otherwise the forum is fetched. Its types, or none on error or when it
                        // comes back null, are passed to the editor.
                        ApiClient.getCommunityApi().getForum(1, post.tieba.id, new ApiCallback2<Forum>() {
                            @Override
                            public boolean isCanceled() {
                                return TopicDetailActivity.this.isFinishing();
                            }

                            @Override
                            public void onSuccess(Forum forum) {
                                if (isFinishing()) {
                                    return;
                                }
                                openEditPost(post, forum != null ? forum.tieTypes : null, canComment);

                            }

                            @Override
                            public void onError(int errCode, String errMsg) {
                                if (isFinishing()) {
                                    return;
                                }
                                openEditPost(post, null, canComment);
                            }
                        });
                    }
                } else {
                    if (canComment.canSubmitMsg != null) {
                        ToastUtil.show(TopicDetailActivity.this, canComment.canSubmitMsg);
                    }
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (isFinishing()) {
                    return;
                }
                ToastUtil.show(TopicDetailActivity.this, errMsg);
            }
        });

    }

    public void openEditPost(Post post, List<PostType> postTypes, PostCanComment canComment) {
        Intent intent = new Intent(this, WritePostActivity.class);
        intent.putExtra("post", post);
        // Passed as it stands, so the editor gets null when no resource list has been loaded yet.
        intent.putExtra("refResources", (Serializable) refResources);
        intent.putExtra("canChangeForum", true);
        // The "changeForum" extra carries the check result only when canChangeTieba is not 1.
        // canChangeForum is always true.
        if (canComment != null && canComment.canChangeTieba != 1) {
            intent.putExtra("changeForum", canComment);
        }
        if (postTypes != null) {
            intent.putExtra("postTypes", (Serializable) postTypes);
        }
        // A REQUEST_EDIT result reloads page 1 in onActivityResult.
        startActivityForResult(intent, REQUEST_EDIT);
    }

    /**
     * 更新收藏按钮的状态
     */
    public void updateCollectButton(boolean pick) {
        // Keeps collected in step with the menu label, so the next tap on the collect item picks
        // the right call.
        if (pick) {
            collected = true;
            Drawable img_on = getResources().getDrawable(R.drawable.post_uncollect);
            img_on.setBounds(0, 0, img_on.getMinimumWidth(), img_on.getMinimumHeight());
            collectText.setCompoundDrawables(img_on, null, null, null);
            collectText.setText("取消收藏");
        } else {
            collected = false;
            Drawable img_on = getResources().getDrawable(R.drawable.post_collect);
            img_on.setBounds(0, 0, img_on.getMinimumWidth(), img_on.getMinimumHeight());
            collectText.setCompoundDrawables(img_on, null, null, null);
            collectText.setText("收藏主题");
        }
    }

    /**
     * When the post body is loaded, smooth scrolling is retried every 50ms, at most 4 times after
     * the first call, before setSelection(0) forces the jump. When page 1 is not in the list, it
     * is reloaded from the network instead.
     */
    public void scrollToTop() {
        if (items != null && items.size() > 0) {
            if (items.get(0) instanceof Post) {
                // When row 0 is already visible, setSelection snaps straight to the exact top.
                if (listView.getFirstVisiblePosition() == 0) {
                    listView.setSelection(0);
                } else {
                    listView.smoothScrollToPosition(0);
                    // A one-element array lets the Runnable update the retry count.
                    final int[] tries = new int[1];
                    // Created on the UI thread, so the retries run there.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // tries counts re-posts. Values 0 to 3 allow another scroll, and the
                            // fifth run jumps directly, so the whole sequence ends after about
                            // 250ms.
                            if (tries[0]++ < 4 && listView.getFirstVisiblePosition() > 0) {
                                listView.smoothScrollToPosition(0);
                                handler.postDelayed(this, 50);
                            } else {
                                listView.setSelection(0);
                            }
                        }
                    }, 50);
                }
            } else {
                // A reply is at the top, so page 1 is not loaded; LOAD_INIT fetches it and
                // replaces the list.
                loadPage(1, LOAD_INIT);
            }
        } else {
            loadPage(1, LOAD_INIT);
        }
    }

    /**
     * Binds the title bar, menu and list. The top bar tap is throttled by clickGuard to one
     * scroll-to-top per second.
     */
    private void initViews() {
        // Tapping the title bar scrolls back to the top.
        findViewById(R.id.top_view).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (clickGuard == null) {
                    clickGuard = new ClickThrottle();
                }
                if (!clickGuard.canClick()) {
                    return;
                }
                scrollToTop();
            }
        });
        titleText = (TextView) findViewById(R.id.title);
        findViewById(R.id.back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        louzhuImage = (ImageView) findViewById(R.id.view_louzhu);
        louzhuImage.setOnClickListener(this);

        menuImage = (ImageView) findViewById(R.id.top_menu);
        menuLayout = findViewById(R.id.top_menu_share);
        // Tapping outside the menu items hides the menu.
        menuLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                menuLayout.setVisibility(View.GONE);
            }
        });
        // Toggles the menu. Each opening relabels the sort entry and re-evaluates the entries
        // against the current isAuthor and permission flags, so roles that arrived later are taken
        // into account.
        menuImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (menuLayout.getVisibility() == View.GONE) {
                    menuLayout.setVisibility(View.VISIBLE);
                    // The label names the order a tap would switch to, as in onClick.
                    if (ascending) {
                        Drawable img_on = getResources().getDrawable(R.drawable.post_order_inverted);
                        img_on.setBounds(0, 0, img_on.getMinimumWidth(), img_on.getMinimumHeight());
                        sortText.setCompoundDrawables(img_on, null, null, null);
                        sortText.setText("倒序查看");
                    } else {
                        Drawable img_on = getResources().getDrawable(R.drawable.post_order_positive);
                        img_on.setBounds(0, 0, img_on.getMinimumWidth(), img_on.getMinimumHeight());
                        sortText.setCompoundDrawables(img_on, null, null, null);
                        sortText.setText("正序查看");
                    }
                    // Author-only menu rules: collect and report are hidden for the author, and
                    // edit is shown only to the author. Delete is shown to the author or a holder
                    // of the delete role.
                    collectLayout.setVisibility(isAuthor ? View.GONE : View.VISIBLE);
                    reportLayout.setVisibility(isAuthor ? View.GONE : View.VISIBLE);
                    editLayout.setVisibility(isAuthor ? View.VISIBLE : View.GONE);
                    deleteLayout.setVisibility(authorUserId ==
                            MyApplication.getInstance().getLoginUserId() ||
                            canDeleteTie ?
                            View.VISIBLE : View.GONE);
                } else {
                    menuLayout.setVisibility(View.GONE);
                }

            }
        });
        sortText = (TextView) findViewById(R.id.post_txt_view_sort);
        collectText = (TextView) findViewById(R.id.post_txt_collect);
        shareText = (TextView) findViewById(R.id.post_txt_share);
        reportText = (TextView) findViewById(R.id.post_txt_report);
        editText = (TextView) findViewById(R.id.post_txt_edit);
        deleteText = (TextView) findViewById(R.id.post_txt_del);
        gameButton = (TextView) findViewById(R.id.post_start_game);

        collectLayout = findViewById(R.id.post_collect_layout);
        shareLayout = findViewById(R.id.post_share_layout);
        reportLayout = findViewById(R.id.post_report_layout);
        editLayout = findViewById(R.id.post_edit_layout);
        deleteLayout = findViewById(R.id.post_del_layout);
        // All menu items and the game button are routed to onClick.
        sortText.setOnClickListener(this);
        gameButton.setOnClickListener(this);
        collectLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        reportLayout.setOnClickListener(this);
        editLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        errorTips = (TextView) this.findViewById(R.id.error_tips);
        // refreshListView wraps listView. Pulls go to onRefresh, footer loads to onLoadMore, and
        // scrolls to onScroll and onScrollStateChanged.
        refreshListView = (PullToRefreshListView) findViewById(R.id.map_list);
        listView = refreshListView.getrefreshableView();
        refreshListView.setOnRefreshListener(this);
        listView.setOnLoadMoreListener(this);
        listView.setOnScrollListener(this);
        listView.setAdapter(adapter);
        replyButton = (Button) findViewById(R.id.topic_interact_reply);
        replyButton.setOnClickListener(this);
        pageButton = (Button) findViewById(R.id.btn_go_action);
        pageButton.setOnClickListener(this);
        // Both stay disabled until the first reply-list response in the all-replies branch of
        // loadPage.
        pageButton.setEnabled(false);
        replyButton.setEnabled(false);
    }

    /**
     * True while a reply permission check is in flight; replyTo ignores taps until a callback
     * clears it.
     */
    boolean replySubmitting;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A new reply id is remembered for the post-reply scroll. Replies with images are also
            // queued for the image host rewrite in showPostDetail.
            case REQUEST_REPLY:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // -1 means no id came back. The value stays set for later
                        // LOAD_ALL_LOU_DESC merges.
                        newCommentId = data.getLongExtra("commentId", -1);
                        boolean hasImage = data.getBooleanExtra("hasImage", false);
                        if (newCommentId > 0 && hasImage) {
                            replyImageIds.add(Long.valueOf(newCommentId));
                        }
                    }
                    // Called even when no result data came back, so the reply list is still
                    // refreshed.
                    loadMoreIfNeeded();
                }
                break;
            // After a successful edit, RESULT_OK is passed on to this activity's caller and page 1
            // is reloaded.
            case REQUEST_EDIT:
                if (resultCode == RESULT_OK) {
                    // RESULT_OK is passed on so that the caller knows the post was edited.
                    setResult(RESULT_OK);
                    loadPage(1, LOAD_INIT);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The page indicator is only updated when scrolling stops.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            updatePageIndicator();
        }
    }

    /**
     * Detects a downward pull while the top row is already at position 0, used to load the
     * previous page automatically. It fires when the first visible position just decreased to 0,
     * or when row 0 has moved down more than 10px on screen since the last event.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int position = firstVisibleItem;
        if (listView.getAdapter() != null && listView.getChildCount() != 0) {
            View pullDown = listView.getChildAt(position);
            if (pullDown != null) {
                int[] location = new int[2];
                // The child's screen y is compared with lastScrollY from the previous event.
                // Example: 120 after 100 is a 20px pull, above the 10px threshold.
                pullDown.getLocationOnScreen(location);
                if (firstVisibleItem == 0) {
                    if (firstVisibleItem != lastFirstVisible) {
                        if (firstVisibleItem < lastFirstVisible) {
                            autoLoadPrevious(firstVisibleItem);
                        }
                    } else if (lastScrollY < location[1]) {
                        if (location[1] - lastScrollY > 10) {
                            autoLoadPrevious(firstVisibleItem);
                        }
                    }
                }
                // Both values are stored on every event that has a child, so the next comparison
                // is against the latest state.
                lastFirstVisible = firstVisibleItem;
                lastScrollY = location[1];
            }
        }

    }

    /**
     * Loads the page before the top reply, and only while no LOAD_MORE is in flight. loadPage
     * ignores page 0, so nothing is requested when the top reply is from page 1.
     */
    private void autoLoadPrevious(int firstVisibleItem) {
        if (!loadingMore && firstVisibleItem < items.size()) {
            Object firstFloor = items.get(firstVisibleItem);
            if (firstFloor instanceof PostReply) {
                int page = ((PostReply) firstFloor).index;
                // The refresh header is shown while the page loads; loadPage's cache branch or its
                // callbacks close it.
                refreshListView.setRefreshingInternal(true);
                loadPage(page - 1, LOAD_MORE);
            }
        }
    }

    /**
     * With the post body at the top, pull-to-refresh reloads page 1 from the network. With a reply
     * at the top, it prepends the previous page, and does nothing when that reply is on page 1.
     */
    @Override
    public void onRefresh() {
        // An empty list starts over with a network load of page 1.
        if (items.size() == 0) {
            loadPage(1, LOAD_INIT);
            return;
        }
        Object firstFloor = items.get(0);
        if (firstFloor instanceof Post) {
            loadPage(1, LOAD_INIT);
        } else {
            int page = ((PostReply) firstFloor).index;
            if (page > 1) {
                loadPage(page - 1, LOAD_MORE);
            }
        }
    }

    /**
     * Appends the next page while one exists. At the last page in ascending order, it re-fetches
     * that page for new replies. A list holding only the post body loads page 1 the same way.
     */
    @Override
    public void onLoadMore() {
        if (items == null || items.size() < 1) {
            return;
        }
        Object lastReply = items.get(items.size() - 1);
        if (lastReply instanceof PostReply) {
            int lastPage = ((PostReply) lastReply).index;
            // page is non-null here, because showPostDetail only merges rows after a Page has
            // arrived.
            if (lastPage < page.getPageCount().intValue()) {
                loadPage(lastPage + 1, LOAD_NEXT);
            } else if (lastPage == page.getPageCount().intValue()) {
                if (ascending) {
                    loadPage(lastPage, LOAD_ALL_LOU);
                } else {
                    // In descending order there is nothing after the last page, so the footer is
                    // just reset.
                    listView.resetLoadMore();
                }
            } else {
                // A reply stamped with a page beyond the current page count ends the load with a
                // toast.
                listView.resetLoadMore();
                ToastUtil.show(this, "没有更多了");
            }
        } else {
            // In descending order with only the post body in the list, nothing is requested.
            if (ascending) {
                loadPage(1, LOAD_ALL_LOU);
            }
        }
    }

    /**
     * Copies the text with &lt; and &gt; turned back into < and >. The popup is centred
     * horizontally on the target, 45dp above its centre. Example: centre y 100 at density 3 gives
     * -35, which is clamped to 50dp (150px). A position past the screen bottom becomes the screen
     * height minus 50dp.
     */
    public static void showCopyPopup(final Context context, View target, final String content) {
        // Static, so it depends only on the Context and view passed in.
        if (context == null || content == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        View convertView = inflater.inflate(
                R.layout.pop_up_message_center_del, null);
        // -2 is WRAP_CONTENT for both sizes, and true makes the popup focusable.
        final PopupWindow pw = new PopupWindow(convertView, -2,
                -2, true);
        pw.setOutsideTouchable(true);
        pw.setBackgroundDrawable(new BitmapDrawable());
        TextView copy = (TextView) convertView.findViewById(R.id.copy);
        copy.setText("复制全文");
        copy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cmb = (ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("mctools",
                        content.replaceAll("&lt;", "<").replaceAll("&gt;", ">")));
                ToastUtil.show(context, context.getResources().getString(R.string.comment_copy_success));
                pw.dismiss();
            }
        });
        target.getLocationInWindow(new int[2]);
        int[] location = new int[2];
        // The target's screen bounds give the centre used for placement.
        target.getLocationOnScreen(location);
        Rect rect = new Rect(location[0], location[1], location[0]
                + target.getWidth(), location[1] + target.getHeight());
        convertView.measure(-2, -2);
        int tipsWidth = convertView.getMeasuredWidth();
        convertView.getMeasuredHeight();
        // Example: a target centred at x 540 with a 200px wide popup gives x 440.
        int x = rect.centerX() - tipsWidth / 2;
        int y = rect.centerY() - DensityUtil.dip2px(context, 45);
        if (y < 0)
            y = DensityUtil.dip2px(context, 50);
        else if (y > DensityUtil
                .getScreenHeight(context))
            y = DensityUtil
                    .getScreenHeight(context)
                    - DensityUtil
                    .dip2px(context, 50);
        // With NO_GRAVITY, x and y are used as absolute coordinates.
        pw.showAtLocation(
                target,
                Gravity.NO_GRAVITY, x, y);
    }


    /**
     * Adds the reward overlay on top of the content. The GIF is read off the UI thread and started
     * on it unless the activity is finishing. The root view is clickable only while the panel is
     * spread, so a tap outside collapses it.
     */
    public void showRewardDialog(final CanBeRewardResult result) {
        // The overlay fills the content area; the gravity places it at the bottom right.
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        fl.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.reward_resdetail_layout, null);
        rewardPackedView = view.findViewById(R.id.reward_resdetail_packed_view);
        rewardGifView = (GifImageView) view.findViewById(R.id.reward_enter_gif);
        // The GIF bytes are read from a raw resource off the UI thread.
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                new Thread() {
                    @Override
                    public void run() {
                        InputStream is = TopicDetailActivity.this.getResources().openRawResource(R.raw.reward_enter_gif);
                        byte[] buffer = null;
                        try {
                            buffer = UiUtil.readBytes(is);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                        try {
                            is.close();
                        } catch (Throwable ex) {
                        }
                        // gifBuffer stays null if reading failed, and is still passed to setBytes.
                        final byte[] gifBuffer = buffer;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing()) {
                                    return;
                                }
                                rewardGifView.setBytes(gifBuffer);
                                rewardGifView.startAnimation();
                            }
                        });
                    }
                }.start();
            }
        });
        rewardRootView = view.findViewById(R.id.dialog_root_view);
        rewardRootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rewardRootView.setClickable(false);
                ViewAnimator.slideOut(rewardSpreadView, 1);
                ViewAnimator.slideIn(rewardPackedView, 2);
            }
        });
        // The root starts unclickable, so taps pass through it while the panel is packed.
        rewardRootView.setClickable(false);
        rewardSpreadView = view.findViewById(R.id.reward_resdetail_spread_view);
        rewardPackedView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rewardRootView.setClickable(true);
                ViewAnimator.slideOut(rewardPackedView, 1);
                ViewAnimator.slideIn(rewardSpreadView, 2);
            }
        });
        // The reward button needs both the author info and a loaded post.
        view.findViewById(R.id.res_reward_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (authorInfo == null || post == null) {
                    return;
                }
                new RewardDialog(TopicDetailActivity.this, R.style.reward_dialog, authorInfo, 9, post.id,
                        result.item.tipUser, new RewardDialog.CommentListener() {
                    // A comment requested from the reward dialog opens the reply editor with the
                    // current replyCommentId. Its result returns under REQUEST_REPLY like any
                    // other reply.
                    @Override
                    public void onCommentRequested() {
                        Intent intent = new Intent(TopicDetailActivity.this, WritePostActivity.class);
                        intent.putExtra("postId", postId);
                        intent.putExtra("commentId", replyCommentId);
                        startActivityForResult(intent, REQUEST_REPLY);
                    }
                }).show();
            }
        });

        View rewardRankLayout = view.findViewById(R.id.goto_rank_layout);
        View rewardUserLayout = view.findViewById(R.id.reward_resdetail_user_layout);
        TextView userRewardedNum = (TextView) view.findViewById(R.id.no_reward_txt);
        // The rank link only opens when author info is present, and is logged with the screen name
        // as its parameter.
        rewardRankLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (authorInfo != null) {
                    StatisticsUtil.onEvent(TopicDetailActivity.this,
                            "reward_goto_rank_enter", "param", "帖子详情");
                    startActivity(new Intent(TopicDetailActivity.this, RewardRankActivity.class)
                            .putExtra("user", authorInfo));
                }
            }
        });
        if (result != null && result.item != null && result.item.orderUsers != null && result.item.orderUsers.size() > 0) {
            // Four fixed avatar slots, filled in layout order.
            List<ImageView> portraitViews = new ArrayList<ImageView>();
            portraitViews.add((ImageView) view.findViewById(R.id.reward_resdetail_user1));
            portraitViews.add((ImageView) view.findViewById(R.id.reward_resdetail_user2));
            portraitViews.add((ImageView) view.findViewById(R.id.reward_resdetail_user3));
            portraitViews.add((ImageView) view.findViewById(R.id.reward_resdetail_user4));
            int userRewardedCount = result.item.orderUsers.size();
            // At most four supporter avatars are filled. Null supporters and empty avatar URLs
            // leave their slot as inflated.
            for (int i = 0; i < 4; i++) {
                if (i < userRewardedCount) {
                    CanBeRewardResult.OrderUsers user = result.item.orderUsers.get(i);
                    if (user == null) {
                        continue;
                    }
                    if (!TextUtils.isEmpty(user.avatarUrl)) {
                        ImageLoader.loadAvatar(TopicDetailActivity.this, user.avatarUrl,
                                portraitViews.get(i));
                    }
                }
            }
            ((TextView) view.findViewById(R.id.reward_num)).setText(String.format("%d人为TA投币", result.item.orderCount));
            // With supporters, the "no reward" text is hidden and the avatar list and rank link
            // are shown; without them, the reverse.
            userRewardedNum.setVisibility(View.GONE);
            rewardRankLayout.setVisibility(View.VISIBLE);
            rewardUserLayout.setVisibility(View.VISIBLE);
        } else {
            userRewardedNum.setVisibility(View.VISIBLE);
            rewardRankLayout.setVisibility(View.GONE);
            rewardUserLayout.setVisibility(View.GONE);
        }
        // Added on top of the existing content; loadRewardInfo calls this at most once per
        // activity.
        addContentView(view, fl);
    }

    /**
     * The reward check runs at most once per activity and never for the viewer's own posts. The
     * overlay appears only when the result names a tip user.
     */
    private void loadRewardInfo(long userId) {

        if (MyApplication.getInstance().getLoginUserId() == userId || rewardInfoRequested) {
            return;
        }
        // The flag is set before the request, so a failed request is not repeated.
        if (!rewardInfoRequested) {
            rewardInfoRequested = true;
        }
        RewardApi.getInstance().checkCanBeRewarded(MyApplication.getInstance().getAuthParams(), userId,
                new RewardCallback<CanBeRewardResult>() {

                    @Override
                    public boolean isCanceled() {
                        return isFinishing();
                    }

                    @Override
                    public void onSuccess(CanBeRewardResult response) {
                        if (isFinishing()) {
                            return;
                        }
                        if (response == null) {
                            return;
                        }
                        if (response != null && response.item != null &&
                                response.item.tipUser != null) {
                            showRewardDialog(response);
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                    }
                });

    }
}
