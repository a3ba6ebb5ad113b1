/*
 * Shows, pages and posts the comments for one item, identified by detailId and detailType, inside
 * an expandable list. commentList is the flat list of group rows. Each row is either a comment
 * (listType 0) or a marker row: 2 is the hot header, 3 the newest header, 4 the member header and
 * 5 the member load-more footer. Replies live in replyMap, keyed by comment id, and appear as
 * child rows. loadComments requests the main list, which arrives in onCommentsLoaded, and it also
 * calls loadCommentPage, which rebuilds the memberComments block and splices it in just before the
 * newest header. A new comment goes through commentClickListener to submitComment and then
 * onCommentSubmitted, which inserts it locally. For detailType 2, the comment button instead runs
 * checkCanComment, which opens a rating dialog that submits text and score together.
 * onActivityCreated must run first, because every loader and callback relies on the views, the
 * adapter and activityContext it sets up.
 */
package com.duowan.groundhog.mctools.activity.map;

import android.app.Activity;
import android.app.Dialog;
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
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.addon.AddonDetailActivity;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.comment.CommentActivity;
import com.duowan.groundhog.mctools.activity.common.UserReportActivity;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonFragmentAdapter;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonGroup;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonItem;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonLayout;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonManager;
import com.duowan.groundhog.mctools.activity.plug.PluginDetailActivity;
import com.duowan.groundhog.mctools.activity.resource.ResourceDetailActivity;
import com.duowan.groundhog.mctools.activity.seed.SeedDetailActivity;
import com.duowan.groundhog.mctools.activity.skin.SkinDetailActivity;
import com.duowan.groundhog.mctools.activity.sound.SoundDetailActivity;
import com.duowan.groundhog.mctools.activity.texture.TextureDetailActivity;
import com.duowan.groundhog.mctools.activity.user.UserBadgeRenderer;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.duowan.groundhog.mctools.activity.user.message.CommentAllReplyActivity;
import com.duowan.groundhog.mctools.mcfloat.DisplayHelper;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.CommentReplyTextView;
import com.selbezo.app.widget.ScrollTabpage;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshExpandableListView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.callback.ApiCallback3;
import com.selbezo.model.entity.CommentFunctionStatus;
import com.selbezo.model.entity.CommentRateItem;
import com.selbezo.model.entity.CommentReplyItem;
import com.selbezo.model.entity.CommentResource;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.model.result.CommentListResult;
import com.selbezo.model.result.CommentRateSubmitResult;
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
 * Acts as the gesture listener for swipe-to-close and as the pull-to-refresh and load-more
 * listener. It is also the callback for both comment submission (ApiCallback2) and main list
 * loading (ApiCallback3), so one instance receives the results of both request kinds. Failures
 * from either kind end up in onRequestFailed, which resets every loading indicator at once.
 */
public class CommentFragment extends BaseLoadingFragment implements GestureDetector.OnGestureListener,
        PullToRefreshBase.OnLoadMoreListener, PullToRefreshBase.OnRefreshListener,
        ApiCallback2<CommentSubmitResult>, ApiCallback3<CommentListResult> {
    /**
     * activityContext and activity both hold getActivity() and are first set in onActivityCreated;
     * almost every method below dereferences them, so none of them may run before that point.
     */
    private Context activityContext;
    private Activity activity;

    /**
     * Score text inside the rate header that createRateHeader inflates; bindRateHeader writes the
     * prefixed score text here.
     */
    private TextView scoreView;

    /**
     * Rate count label plus the five percent labels and five progress bars of the rate header, one
     * pair per score bucket 2, 4, 6, 8 and 10 on the 0–10 scale; all are bound together in
     * bindRateHeader.
     */
    private TextView rateCountView;
    private TextView percent2View;
    private TextView percent4View;
    private TextView percent6View;
    private TextView percent8View;
    private TextView percent10View;
    private ProgressBar progress2;
    private ProgressBar progress4;
    private ProgressBar progress6;
    private ProgressBar progress8;
    private ProgressBar progress10;
    /*
     * 锁定状态
     */
    private int lockState;
    // 是否已下载
    public boolean downloaded;
    /*
     * 是否需要购买后才能评论
     */
    public boolean needPurchase;
    private PullToRefreshExpandableListView refreshList;
    private PullToRefreshExpandableListView.MyExpandableListView listView;
    /**
     * Created in onActivityCreated. Its notifyDataSetChanged also toggles tipsLayout, so the empty
     * tip tracks every refresh.
     */
    private CommentListAdapter adapter;
    private LayoutInflater inflater;
    private EditText commentEdit;
    private ViewPager emoticonPager;
    private EmoticonFragmentAdapter emoticonAdapter;
    private InputMethodManager inputMethodManager;
    private Button commentButton;
    private Dialog ratingDialog;
    private View rateHeaderView;
    /**
     * Marker rows (listType 2–5) are plain CommentResource objects with no comment id, so the
     * adapter gives them no children and binds them as titles or the footer.
     */
    private ArrayList<CommentResource> commentList = new ArrayList<CommentResource>(); // 评论列表
    private LinearLayout tipsLayout;
    private String detailId;
    private int detailType;
    private int commentCount;
    private int headerHeight;
    /**
     * Filled asynchronously by loadReplies, one entry per comment id, and updated in place by
     * likeReply; getChildrenCount shows at most maxReplies of each list.
     */
    private Map<Long, List<CommentReplyItem>> replyMap = new HashMap<Long, List<CommentReplyItem>>();
    /**
     * Caps the reply rows per comment; the row at index maxReplies - 1 (index 4) carries the link
     * to the full reply screen.
     */
    private int maxReplies = 5;
    private int pendingCount = 0;
    /**
     * -1 means a top-level comment. Reply actions set it to the replied comment's id,
     * submitComment sends it, and the send path resets it to -1 after each send or when it
     * redirects to login.
     */
    private long replyToCommentId = -1;
    private boolean autoFocus;
    /**
     * After addSectionPlaceholders, the member header (listType 4) sits at index 0 and the footer
     * (listType 5) at the last index, with member comments in between. So a size above 2 means at
     * least one real member comment. The whole block is always moved into commentList as one
     * contiguous run.
     */
    private ArrayList<CommentResource> memberComments = new ArrayList<CommentResource>();
    /**
     * Member-section page to request next, taken from the server's next-page value after each
     * member response; the collapse action resets it to 2.
     */
    private int nextPage = 1;
    /**
     * Whether the member section has further pages; the footer shows "更多评论" or "无更多评论" from it,
     * and load-more clicks do nothing when it is false.
     */
    private boolean morePages = true;
    /**
     * True while a member page request is in flight; the footer then shows its progress bar
     * instead of its action bar.
     */
    private boolean loadingMore = false;
    /**
     * Blocks a second submit while one is pending; cleared by onCommentSubmitted and by
     * onRequestFailed.
     */
    private boolean sending = false;
    /**
     * Set by startRatingSubmit and cleared when a rating submission succeeds.
     */
    private boolean ratingSubmitting;
    private View emoticonButton;
    /**
     * Height of refreshList at the previous layout pass; a drop below it is taken as the soft
     * keyboard opening.
     */
    private int lastListHeight;
    private View bottomBar;
    /**
     * Publisher's user id from setUserId; comments by this user show the publisher badge.
     */
    private long userId;
    /**
     * The comment last inserted by addLocalComment. When member page 1 reloads, that comment is
     * removed from commentList and this reference is cleared.
     */
    private CommentResource readwLocalCmt;
    /**
     * Starts true and is replaced by the server's canInform flag once the function status request
     * succeeds; the report actions check it.
     */
    private boolean canReport = true;

    private View rootView;

    /**
     * Used when the framework recreates the fragment; detailId and detailType are then restored
     * from the saved state in onCreateView.
     */
    public CommentFragment() {
    }

    /**
     * detailType 2 selects the resource layout with the rate header, comment button and rating
     * dialog; autoFocus makes the input take focus once the views exist.
     */
    public CommentFragment(String detailId, int type, boolean autoFocus) {
        this.detailId = detailId;
        this.detailType = type;
        this.autoFocus = autoFocus;
    }

    /**
     * Only sets the flag; the rating request itself is sent by submitRating.
     */
    public void startRatingSubmit() {
        this.ratingSubmitting = true;
    }

    /**
     * Returns the position of the first newest header (listType 3), or commentList.size() when
     * there is none. For [hot header, c1, c2, newest header, c3] it returns 3, so the member block
     * lands between the hot and newest sections.
     */
    public int getCommonStartIndex() {
        int index = 0;
        for (CommentResource c : commentList) {
            if (c.getListType() == 3)
                break;
            index++;
        }
        return index;
    }

    /**
     * Appends the member header and footer. Callers call it only on an empty memberComments, so
     * the header ends at index 0 and the footer at the end.
     */
    public void addSectionPlaceholders() {
        CommentResource memberHeader = new CommentResource();
        memberHeader.setListType(4);
        memberComments.add(memberHeader);
        CommentResource memberFooter = new CommentResource();
        memberFooter.setListType(5);
        memberComments.add(memberFooter);
    }

    /**
     * Moves one comment into the member block. The block and the comment are first removed from
     * commentList, and the placeholders are created if the block is empty. The comment is then put
     * at index 1, just under the member header, and the block is reinserted before the newest
     * header. For a block [header, m1, footer], the result is [header, c, m1, footer].
     */
    public void updateMemberSection(CommentResource commentResource) {
        if (commentResource == null)
            return;
        // Taking the block out before reinserting it keeps commentList from holding the block
        // twice; removal goes by equals on CommentResource.
        commentList.removeAll(memberComments);
        commentList.remove(commentResource);
        if (memberComments.size() == 0) {
            addSectionPlaceholders();
        }
        memberComments.add(1, commentResource);
        commentList.addAll(getCommonStartIndex(), memberComments);
    }

    /**
     * Puts a just-posted comment directly under the newest header so it shows first in that
     * section. If no newest header exists, a new header and the comment are appended at the end. A
     * comment already in the list, checked by reference, is left alone. Any exception is printed
     * and swallowed.
     */
    public void addLocalComment(CommentResource commentResource) {
        if (commentResource == null)
            return;

        try {
            if (commentList == null)
                return;
            for (CommentResource cr : commentList) {
                if (cr == commentResource) {
                    // 已在列表中
                    return;
                }
            }
            // Remembered so the next member page-1 reload can remove this local copy.
            readwLocalCmt = commentResource;

            for (CommentResource cr : commentList) {
                if (cr.getListType() == 3) {
                    // The method returns right after this insertion, so changing the list inside
                    // the for-each loop never reaches the iterator's next step.
                    commentList.add(commentList.indexOf(cr) + 1, commentResource);
                    return;
                }
            }
            CommentResource newestHeader = new CommentResource();
            newestHeader.setListType(3);
            commentList.add(newestHeader);
            commentList.add(commentResource);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Restores the id and type only when the fields are blank, which happens when the fragment
        // was built with the no-arg constructor and recreated by the framework.
        if (savedInstanceState != null && StringUtil.isBlank(detailId)) {
            detailId = savedInstanceState.getString("mDetailId");
            detailType = savedInstanceState.getInt("mType", 0);
        }
        View v;
        // The resource layout (detailType 2) is the one that holds the comment button and rating
        // controls used later in onActivityCreated.
        if (detailType == 2) {
            v = inflater.inflate(R.layout.detail_fragment_comment_res, null);
        } else {
            v = inflater.inflate(R.layout.detail_fragment_comment_artical, null);
        }
        this.inflater = inflater;
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activityContext = getActivity();
        activity = getActivity();

        // The window's root view, used later to find views outside this fragment's own layout: the
        // tab bar, the page's score text and its rating bar.
        rootView = getView().getRootView();

        // Passed to the list in setGestureDetector, so list flings reach onFling for the
        // swipe-to-close check.
        gestureDetector = new GestureDetector(this);
        inputMethodManager = (InputMethodManager) activityContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        // The dialog and comment button exist only for resource comments; showRatingDialog returns
        // early and setLockState skips the button when they are null.
        if (detailType == 2) {
            ratingDialog = new Dialog(activityContext, R.style.loading_dialog);
            commentButton = (Button) getView().findViewById(R.id.comment_bt);
            commentButton.setOnClickListener(commentClickListener);
        }
        bottomBar = getView().findViewById(R.id.c_bottom);
        TextView sendButton = (TextView) getView().findViewById(R.id.msg_send);
        sendButton.setOnClickListener(commentClickListener);
        commentEdit = (EditText) getView().findViewById(R.id.comment_edittext);
        commentEdit.addTextChangedListener(new CommentTextWatcher());
        if (autoFocus) {
            commentEdit.requestFocus();
        }
        tipsLayout = (LinearLayout) getView().findViewById(R.id.tips);
        refreshList = (PullToRefreshExpandableListView) getView().findViewById(R.id.listview);

        listView = refreshList.getrefreshableView();
        adapter = new CommentListAdapter();
        // The rate header is added once, before setAdapter, with no data; bindRateHeader fills it
        // when the first list response carries rating data.
        if (rateHeaderView == null && detailType == 2) {   // 资源类评论显示打分头部
            listView.addHeaderView(createRateHeader(null), null, false);
        }
        listView.setAdapter(adapter);
        listView.setGroupIndicator(null);
        listView.setDivider(null);
        listView.setGestureDetector(gestureDetector);
        // Any touch on the list hides the keyboard and the emoticon panel and resets the emoticon
        // button. It returns false, so the list still receives the touch and scrolls.
        listView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                if (getActivity().getCurrentFocus() != null
                        && getActivity().getCurrentFocus().getWindowToken() != null) {
                    inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                                    .getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    emoticonPager.setVisibility(View.GONE);
                    emoticonButton.setSelected(false);
                    ((ImageView) emoticonButton).setImageResource(R.drawable.emoticon_btn_icon);
                }
                // A reply from checkCanComment(true) hides the bottom bar for resource comments;
                // touching the list brings it back.
                if (detailType == 2) {
                    bottomBar.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });
        // Tracks the height of the top area in the window root and passes it to the list through
        // setTopHeight. The stored value only grows, so a smaller later height never replaces a
        // larger one.
        final RelativeLayout relativeLayout = (RelativeLayout) getView().getRootView()
                .findViewById(R.id.top);
        if (relativeLayout != null) {
            relativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (headerHeight == 0 || headerHeight < relativeLayout.getHeight()) {
                                headerHeight = relativeLayout.getHeight();
                                listView.setTopHeight(headerHeight);
                            }
                        }
                    });
        }
        refreshList.setOnRefreshListener(this);
        listView.setOnLoadMoreListener(this);
        // First load: pageIndex starts at 1, so fresh=true still requests page 1, and the member
        // section is requested from page 1 as well.
        loadComments(true);

        // Retry button on the no-network view; fresh=false forces page 1 of the main list.
        getView().findViewById(R.id.reflash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadComments(false);
            }
        });

        // Fetches the comment function status only to learn whether reporting is enabled; a failed
        // request keeps canReport at true.
        final MyApplication app = MyApplication.getInstance();
        ApiClient.getInstance().loadCommentFunctionStatus(app.getRequestParams(),
                app.getToken(), app.getLoginUserId(), new ApiCallback2<ApiResponse>() {
                    @Override
                    public void onRequestFailed(int code, String message) {
                    }

                    @Override
                    public boolean isRequestCancelled() {
                        return !isAdded();
                    }

                    @Override
                    public void onCommentSubmitted(ApiResponse result) {
                        if (!isAdded())
                            return;

                        if (result.isSuccess()) {
                            CommentFunctionStatus functionStatus = (CommentFunctionStatus) result.getResult();
                            canReport = "1".equals(functionStatus.canInform);
                        }

                    }

                });

        // Detects the soft keyboard from layout changes. When the list gets shorter than at the
        // previous pass, the emoticon panel is closed so it and the keyboard are not both open.
        // lastListHeight starts at 0, so the first pass never closes it.
        commentEdit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int currentHeight = refreshList.getHeight();
                if (currentHeight < lastListHeight) {
                    emoticonPager.setVisibility(View.GONE);
                    emoticonButton.setSelected(false);
                    ((ImageView) emoticonButton).setImageResource(R.drawable.emoticon_btn_icon);
                }
                lastListHeight = currentHeight;
            }
        });

        // The button's selected state means the emoticon panel is open. Closing hides the panel
        // and shows the keyboard 100 ms later. Opening hides the keyboard first and shows the
        // panel 100 ms later, so the keyboard call always comes before the panel change.
        emoticonButton = getView().findViewById(R.id.btn_emoticon);
        emoticonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                StatisticsUtil.onEvent(activityContext, "emoticon_btn_click", (String) null);

                commentEdit.requestFocus();

                if (v.isSelected()) {
                    emoticonPager.setVisibility(View.GONE);
                    v.setSelected(false);
                    ((ImageView) v).setImageResource(R.drawable.emoticon_btn_icon);
                    commentEdit.requestFocus();
                    Handler handle = new Handler();
                    handle.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            showKeyboard(commentEdit);
                        }
                    }, 100);
                } else {
                    // Show emoticon panel.
                    hideKeyboard();
                    ((ImageView) emoticonButton).setImageResource(R.drawable.input_icon);
                    Handler handle = new Handler();
                    handle.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            emoticonPager.setVisibility(View.VISIBLE);
                            v.setSelected(true);
                        }
                    }, 100);
                }
            }
        });

        // Assigned after the listeners above that use it; those run on later touch and layout
        // events, after this method has finished.
        emoticonPager = (ViewPager) getView().findViewById(R.id.emoticon_pager);
        emoticonAdapter = new EmoticonFragmentAdapter(getChildFragmentManager(),
                new EmoticonLayout.EmoticonSelectListener() {
                    @Override
                    public void onEmoticonSelected(EmoticonGroup group, EmoticonItem item) {
                        if (!isAdded())
                            return;

                        if (item == null) return;
                        try {
                            if (item.name == null) {
                                return;
                            }
                            EditText et = commentEdit;
                            if (group.name.equals("VIP表情")) {
                                int count = EmoticonManager.getInstance().countVipEmoticons(et.getText());
                                if (count >= 1) {
                                    ToastUtil.showToast(activityContext.getApplicationContext(), String.format("最多支持%d个会员表情", Integer.valueOf(1)));
                                    return;
                                }
                            }
                            int index = et.getSelectionStart();
                            String txt = String.format("[%s_%s]", group.name, item.name);
                            SpannableString ss = EmoticonManager.getInstance().buildScaledEmoticonText(activityContext, txt,
                                    MyApplication.getInstance().isVip());
                            if (ss != null && ss.length() > 0) {
                                // Replacing the empty range index..index inserts the span without
                                // deleting anything.
                                et.getText().replace(index, index, ss, 0, ss.length());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public boolean onDeleteClicked(boolean isAtDeleteButton) {
                        if (!isAdded())
                            return false;

                        if (isAtDeleteButton) {
                            try {
                                EditText et = commentEdit;
                                int index = et.getSelectionStart();
                                String str = et.getText().toString();
                                // The text is cut at the cursor, so lastIndexOf finds only a "["
                                // that lies before the cursor.
                                if (index < str.length()) {
                                    str = str.substring(0, index);
                                }
                                boolean likeEmoticon = false;
                                if (index > 0) {
                                    String t = commentEdit.getText().toString().substring(index - 1, index);
                                    if ("]".equals(t)) {
                                        int i = str.lastIndexOf("[");
                                        if (i >= 0 && i < index) {
                                            commentEdit.getText().delete(i, index);
                                            likeEmoticon = true;
                                        }
                                    }
                                }
                                // When no token was removed, including the case of a "]" with no
                                // "[" before it, a single character is deleted.
                                if (!likeEmoticon && index > 0) {
                                    commentEdit.getText().delete(index - 1, index);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                return false;
                            }
                        }

                        return false;
                    }
                });
        emoticonPager.setAdapter(emoticonAdapter);
    }

    /**
     * Asks the input method to show the keyboard for the given field; a null field is ignored.
     */
    public void showKeyboard(EditText et) {
        if (et == null)
            return;

        InputMethodManager imm = (InputMethodManager) et.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et, 0);
    }


    /**
     * Reloads the main list. fresh=true keeps the current pageIndex, while fresh=false resets it
     * to 1, which makes onCommentsLoaded clear the list. Every call also restarts the member
     * section from page 1. Without a network it shows the no-connection view and sends nothing.
     */
    public void loadComments(boolean fresh) {
        if (NetToolUtil.isNetworkAvailable(activityContext)) {
            getView().findViewById(R.id.connet_view).setVisibility(View.GONE);
            showLoading();
            pageIndex = fresh ? pageIndex : 1;

            ApiClient.getInstance().loadComments(Long.valueOf(detailId).longValue(),
                    detailType, pageIndex, this);
            // The member request runs alongside the main one, and either may finish first.
            // onCommentsLoaded reinserts memberComments after clearing, and the member callback
            // reinserts its block before the newest header, so both orders end with a single
            // member block in place.
            loadCommentPage(1);
        } else {
            showConnectNetToast();
            getView().findViewById(R.id.connet_view).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Requests one page of member comments, 5 per page. The footer is switched to its loading
     * state before the request, and the result is merged into memberComments in the callback.
     */
    public void loadCommentPage(int page) {
        nextPage = page;
        loadingMore = true;
        adapter.notifyDataSetChanged();
        ApiClient.getInstance().loadVipComments(Long.valueOf(detailId).longValue(),
                detailType, nextPage, 5, new ApiCallback3<CommentListResult>() {

                    @Override
                    public boolean isRequestCancelled() {
                        return !isAdded();
                    }

                    @Override
                    public void onRequestFailed(int code, String message) {
                        if (!isAdded())
                            return;
                        loadingMore = false;
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCommentsLoaded(ApiResponse<CommentListResult> apiResponse) {
                        if (!isAdded())
                            return;

                        if (apiResponse != null
                                && apiResponse.getResult() != null) {
                            // The block is taken out of commentList before it changes and put back
                            // at the end, so its position is recomputed against the current newest
                            // header.
                            commentList.removeAll(memberComments);
                            // Page 1 restarts the block from empty placeholders and drops the
                            // locally inserted comment, so the reloaded data alone fills the
                            // sections.
                            if (nextPage == 1) {
                                memberComments.clear();
                                addSectionPlaceholders();
                                if (readwLocalCmt != null) {
                                    commentList.remove(readwLocalCmt);
                                    readwLocalCmt = null;
                                }
                            }
                            List<CommentResource> list = apiResponse.getResult().getCommonCommentList();
                            if (list != null) {
                                // Inserts before the footer: with [header, footer] the index is 1,
                                // giving [header, m1, m2, footer].
                                memberComments.addAll(memberComments.size() - 1, list);
                                loadReplies(list);
                            }
                            // A block with only its two placeholders is left out of commentList,
                            // so an empty member section shows neither header nor footer.
                            if (memberComments.size() > 2) {
                                commentList.addAll(getCommonStartIndex(), memberComments);
                            }

                            // nextPage comes from the server's next value and feeds the next
                            // load-more click.
                            nextPage = apiResponse.getPage().getNext();
                            // 页数总数大于当前页码时还有更多页
                            morePages = apiResponse.getPage().getPageCount() <= apiResponse.getPage().getPageIndex() ? false : true;

                        }
                        loadingMore = false;
                        adapter.notifyDataSetChanged();
                    }

                });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved only when an id exists, and read back in onCreateView after the fragment is
        // recreated.
        if (!StringUtil.isBlank(detailId)) {
            outState.putString("mDetailId", detailId);
            outState.putInt("mType", detailType);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Builds a fresh content view each time the dialog opens. The submit button checks, in order:
     * the text is not blank, the display width is at least 6, and the star rating is above 0. Only
     * then does it send the rating through submitRating.
     */
    private void showRatingDialog() {

        if (ratingDialog == null) {
            return;
        }
        View newview = LayoutInflater.from(activityContext).inflate(R.layout.dialog_comment, null);
        final RatingBar ratingBar = (RatingBar) newview.findViewById(R.id.comment_ratingbar);
        Button submit = (Button) newview.findViewById(R.id.comment_ok);
        Button cancel = (Button) newview.findViewById(R.id.comment_cancel);

        final TextView ratingDesc = (TextView) newview.findViewById(R.id.comment_rating_desc);
        final EditText editText = (EditText) newview.findViewById(R.id.comment_edittext);
        editText.addTextChangedListener(new CommentTextWatcher());
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                Integer descId = 0;

                // Maps stars to a label: up to 1 gives star1, over 1 up to 2 gives star2, and so
                // on, with anything over 4 giving star5.
                if (rating <= 1) {
                    descId = R.string.comment_rating_star1;
                } else if (rating <= 2) {
                    descId = R.string.comment_rating_star2;
                } else if (rating <= 3) {
                    descId = R.string.comment_rating_star3;
                } else if (rating <= 4) {
                    descId = R.string.comment_rating_star4;
                } else {
                    descId = R.string.comment_rating_star5;
                }

                ratingDesc.setText(descId);
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stars are truncated to an int and doubled to the 0–10 server scale: 3.5 stars
                // gives (int) 3.5 = 3, sent as 6.
                int score = (int) ratingBar.getRating();
                String content = editText.getText().toString();
                if (content.trim().length() < 1) {
                    ToastUtil.showToast(activityContext,
                            activityContext.getResources().getString(R.string.comment_input_content_toast));
                    return;
                }
                if (StringUtil.getDisplayWidth(content) < 6) {
                    ToastUtil.showToast(activityContext,
                            activityContext.getResources().getString(R.string.comment_char_not_six_toast));
                } else if (score == 0) {  // 给出了零分的时候。
                    ToastUtil.showToast(
                            activityContext,
                            activityContext.getResources().getString(R.string.comment_rate_empty_tips));
                } else {
                    submitRating(detailId, detailType, content, score * 2);
                }

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ratingDialog.dismiss();
            }
        });

        // The dialog is 83% of the screen width; on a 1080 px wide display that is (int) 896.4 =
        // 896 px.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.width = (int) (display.getWidth() * 0.83);
        ratingDialog.setCanceledOnTouchOutside(true);
        ratingDialog.setCancelable(true);
        ratingDialog.setContentView(newview, layout);
        ratingDialog.show();
    }

    /**
     * Stores the lock state. Only the value 2 restyles the comment button, and only when the
     * button already exists; lockState is still stored for checkCanComment either way.
     */
    public void setLockState(int i) {   //设置此map加锁情况
        this.lockState = i;
        if (this.lockState != 2) {
            return;
        }
        if (this.commentButton != null) {
            this.commentButton.setText(R.string.btn_lock_comment);
            this.commentButton.setTag(Integer.valueOf(2));
            this.commentButton.setBackgroundResource(R.drawable.contribute_cancel_normal);

        }
    }

    public void setUserId(long mUserId) {
        userId = mUserId;
    }

    /**
     * Returns true only when a reply may be written. For resource comments, a lock of 2 on a map,
     * plugin, texture or skin screen is refused outright. Resource, loaded sound and seed screens
     * always pass the activity check, and the rest need downloaded.
     */
    public boolean checkCanComment(boolean isFromReplay) {
        boolean flag = false;
        if (detailType == 2) {
            // 检查锁定
            if (this.lockState == 2
                    && (activity instanceof MapDetailActivity
                    || activity instanceof PluginDetailActivity
                    || activity instanceof TextureDetailActivity
                    || activity instanceof SkinDetailActivity)) {   // 锁定的资源不能评论
                ToastUtil.showToast(activityContext, activityContext.getResources().getString(R.string.public_not_reply_res));
                return false;
            }
            if ((activity instanceof ResourceDetailActivity)
                    || (activity instanceof SoundDetailActivity && ((SoundDetailActivity) activity).isLoaded) ||
                    activity instanceof SeedDetailActivity) {
                flag = true;
            }
        }
        // Logged out, it opens login. Logged in on a resource that passes the check, a reply hides
        // the bottom bar and returns true, and a new comment opens the rating dialog and returns
        // false. A failed check shows the purchase or download toast. For other types only replies
        // pass.
        if (((MyApplication) activityContext.getApplicationContext()).isLoggedIn()) {
            if (detailType == 2) {
                if (flag || downloaded) {
                    if (isFromReplay) {   // 回复时隐藏底部栏
                        bottomBar.setVisibility(View.GONE);
                        return true;
                    } else {
                        showRatingDialog();

                        return false;
                    }
                } else if (needPurchase) {
                    ToastUtil.showToast(activityContext, "你需要先购买该拓展包才能评论");
                } else {
                    ToastUtil.showToast(activityContext, activityContext.getResources().getString(R.string.public_has_not_download_res));
                }
            } else if (isFromReplay) {
                return true;
            }
        } else {
            UiUtil.startLoginActivity(activityContext, getResources().getString(R.string.comment_need_login_tips), "评论");
        }

        return false;
    }

    /**
     * Exposes the inner expandable list for hosts, for example to scroll it.
     */
    public ListView getListView() {
        return listView;
    }

    /**
     * Groups are the entries of commentList in order, and children are the replies stored in
     * replyMap under each group's comment id.
     */
    class CommentListAdapter extends BaseExpandableListAdapter {

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        @Override
        public int getGroupCount() {
            if (commentList == null)
                return 0;

            return commentList.size();
        }

        /**
         * Maps listType to a row layout: 2, 3 and 4 become section titles (1), 5 becomes the
         * member footer (2), and 0 becomes a comment (0). Any other listType, or an empty list,
         * yields -1.
         */
        @Override
        public int getGroupType(int groupPosition) {
            int count = commentList.size();
            if (count > 0) {
                int type = commentList.get(groupPosition).getListType();
                // 2 热门、3 最新、4 会员 分组标题
                if (type == 2
                        || type == 3
                        || type == 4) {
                    return 1;
                }
                // 5 会员评论的加载更多
                if (type == 5) {
                    return 2;
                }

                if (type == 0) {
                    return 0;
                }
            }

            return -1;
        }

        /**
         * Three row layouts: comment, section title and member footer.
         */
        @Override
        public int getGroupTypeCount() {
            return 3;
        }

        /**
         * Marker rows have no comment id and so get no children. Otherwise the count is the stored
         * replies capped at maxReplies: 8 replies give 5 and 3 give 3.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            CommentResource g = getGroup(groupPosition);
            if (g == null || g.getCommentId() == null || replyMap.get(g.getCommentId()) == null)
                return 0;

            // 一次显示5条回复，显示更多时，弹出一个带全部评论的功能。
            return replyMap.get(g.getCommentId()).size() > maxReplies ? maxReplies : replyMap.get(
                    g.getCommentId()).size();
        }

        @Override
        public CommentResource getGroup(int groupPosition) {
            if (commentList == null)
                return null;
            return commentList.get(groupPosition);
        }

        /**
         * Indexes the stored reply list directly; childPosition stays within it because
         * getChildrenCount never exceeds the list size.
         */
        @Override
        public CommentReplyItem getChild(int groupPosition, int childPosition) {
            CommentResource g = getGroup(groupPosition);
            if (g != null) {
                List<CommentReplyItem> list = replyMap.get(g.getCommentId());
                if (list != null) {
                    return list.get(childPosition);
                }
            }
            return null;
        }

        /**
         * Ids are positions and hasStableIds is false, so the list does not keep rows across
         * changes by id.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Inflates the layout for the row type when there is no recycled view, then binds the row.
         * Comment and title rows cache their views in a holder tag. The footer keeps no holder and
         * looks its widgets up on each bind.
         */
        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {

            int viewType = getGroupType(groupPosition);

            GroupViewHolder holder = null;
            GroupTitleHolder holderTitle = null;
            if (convertView == null) {

                switch (viewType) {
                    case 0:
                        holder = new GroupViewHolder();
                        convertView = inflater.inflate(
                                R.layout.detail_fragment_comment_listview_item, null);
                        holder.avatarView = (ImageView) convertView
                                .findViewById(R.id.icon);
                        holder.nameView = (TextView) convertView
                                .findViewById(R.id.name);
                        holder.floorView = (TextView) convertView
                                .findViewById(R.id.floor_num);
                        holder.contentView = (TextView) convertView
                                .findViewById(R.id.c_content);
                        holder.rewardStamp = convertView
                                .findViewById(R.id.reward_stamp);
                        holder.whereView = (TextView) convertView
                                .findViewById(R.id.where);

                        holder.likeView = (TextView) convertView.findViewById(R.id.like);

                        holder.replyView = (TextView) convertView.findViewById(R.id.reply);
                        holder.timeView = (TextView) convertView.findViewById(R.id.time);
                        holder.moreActionView = convertView.findViewById(R.id.sprend_action);

                        holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow);
                        holder.lineView = convertView.findViewById(R.id.line);
                        holder.beCommentLayout = convertView.findViewById(R.id.be_layout);
                        holder.beUserView = (TextView) convertView.findViewById(R.id.be_user);
                        holder.beContentView = (TextView) convertView.findViewById(R.id.be_content);

                        holder.authTypeView = (ImageView) convertView.findViewById(R.id.auth_type_image);
                        holder.ratingBar = (RatingBar) convertView
                                .findViewById(R.id.rate);
                        holder.publisherView = (TextView) convertView.findViewById(R.id.publish_man);

                        convertView.setTag(holder);
                        break;
                    case 1:
                        convertView = LayoutInflater.from(activityContext).inflate(R.layout.detail_fragment_comment_group_view,
                                null);
                        holderTitle = new GroupTitleHolder();
                        holderTitle.titleView = (TextView) convertView
                                .findViewById(R.id.group_view);
                        convertView.setTag(holderTitle);
                        break;
                    case 2:
                        convertView = LayoutInflater.from(activityContext).inflate(R.layout.detail_fragment_comment_vip_more_view,
                                null);
                        // The click listener is attached once, at inflation, and reads morePages
                        // and nextPage when clicked, so it always uses the current values.
                        convertView.findViewById(R.id.text_load_more).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (morePages) {
                                    loadCommentPage(nextPage);
                                }
                            }
                        });

                        // Collapses the member section back to its first 5 comments. Entries from
                        // index 6 to just before the footer are removed; with 10 comments the
                        // block drops from 12 to 7 entries. Paging then resumes at page 2, and the
                        // list scrolls to the footer, which after collapsing is entry 6 of the
                        // block.
                        convertView.findViewById(R.id.text_load_up).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                List<CommentResource> removeList = new ArrayList<CommentResource>();
                                for (int i = 6; i < memberComments.size() - 1; i++) {
                                    removeList.add(memberComments.get(i));
                                }
                                memberComments.removeAll(removeList);
                                commentList.removeAll(removeList);
                                nextPage = 2;
                                morePages = true;
                                loadingMore = false;
                                adapter.notifyDataSetChanged();
                                UiUtil.scrollToPosition(listView, commentList.indexOf(memberComments.get(Math.min(memberComments.size(), 7) - 1)));
                            }
                        });

                        break;
                    default:
                        break;
                }
            } else {
                switch (viewType) {
                    case 0:
                        holder = (GroupViewHolder) convertView.getTag();
                        break;
                    case 1:
                        holderTitle = (GroupTitleHolder) convertView.getTag();
                        break;
                    default:
                        break;
                }
            }

            final CommentResource group = getGroup(groupPosition);
            switch (viewType) {
                case 0:
                    holder.arrowView.setVisibility(View.GONE);
                    // The divider under a comment is hidden when the next row is the newest
                    // header, which is drawn as its own title bar.
                    if (groupPosition + 1 < commentList.size()) {
                        CommentResource nextGroup = getGroup(groupPosition + 1);
                        if (nextGroup.getListType() == 3) {
                            holder.lineView.setVisibility(View.GONE);
                        } else {
                            holder.lineView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.lineView.setVisibility(View.VISIBLE);
                    }
                    if (group != null) {
                        if (group.getUserSimple() != null) {
                            // Marks comments written by the publisher set through setUserId.
                            if (group.getUserSimple().getUserId() == userId) {
                                holder.publisherView.setVisibility(View.VISIBLE);
                            } else {
                                holder.publisherView.setVisibility(View.GONE);
                            }
                            String portrait = group.getUserSimple().getAvatarUrl();
                            // The literal text "null" is treated like a missing avatar URL, and
                            // the default avatar is used.
                            if (portrait == null || portrait.equals("null") || portrait.trim().equals("")) {
                                holder.avatarView.setImageResource(R.drawable.user_profile_default);
                            } else {
                                ImageLoader.loadAvatar(activityContext, portrait, holder.avatarView);
                            }
                            // The badge flag passed in is whether the author's permItemCodeStr is
                            // non-empty.
                            UserBadgeRenderer.setNicknameWithBadges(activityContext, holder.nameView, group.getUserSimple(),
                                    group.getUserSimple() != null && !TextUtils.isEmpty(group.getUserSimple().permItemCodeStr), false, true, true, null);
                            if (group.getFloorCount() != null) {
                                holder.floorView.setText(group.getFloorCount() + "楼");
                            } else {
                                holder.floorView.setText("");
                            }

                            if (group.getUserSimple().isAuthed()) {
                                if (!StringUtil.isBlank(group.getUserSimple().authTypeImgUrl)) {
                                    ImageLoader.loadImage(activityContext, group.getUserSimple().authTypeImgUrl, holder.authTypeView);
                                }
                                holder.authTypeView.setVisibility(View.VISIBLE);
                            } else {
                                holder.authTypeView.setVisibility(View.GONE);
                            }
                        }

                        // When the comment quotes another one, both beCmtId and beUserId are
                        // non-zero. The quoted author, time and emoticon-rendered text are then
                        // shown, and the star rating is hidden.
                        if (group.beCmtId != 0 && group.beUserId != 0) {
                            holder.beCommentLayout.setVisibility(View.VISIBLE);
                            holder.beUserView.setText(group.beUser.nickName + "发表于" + DateUtil.formatDashDateTime(group.beComment.createTime));
                            holder.beContentView.setText("");
                            SpannableString ssbe = EmoticonManager.getInstance().buildScaledEmoticonText(activityContext, group.beComment.content
                                    , group.beUser != null && !TextUtils.isEmpty(group.beUser.permItemCodeStr));
                            if (ssbe != null && ssbe.length() > 0) {
                                holder.beContentView.append(ssbe);
                            }

                            holder.ratingBar.setVisibility(View.GONE);

                        } else {
                            //没有被评论
                            holder.beCommentLayout.setVisibility(View.GONE);
                            if (detailType == 2) {
                                holder.ratingBar.setVisibility(View.VISIBLE);
                                // ratingScore is on the 0–10 scale and the bar uses stars, so 7 is
                                // shown as 3.5 stars.
                                holder.ratingBar.setRating(group.ratingScore / 2f);
                            } else {
                                holder.ratingBar.setVisibility(View.GONE);
                            }
                        }
                        holder.contentView.setText("");

                        // The &lt; and &gt; entities are turned back into < and > before emoticon
                        // parsing. The copy action does the same.
                        holder.contentView.append(group.getContent().replaceAll("&lt;", "<")
                                .replaceAll("&gt;", ">"));
                        // Emoticon spans are built from the decoded text just appended; when the
                        // builder returns null or an empty result, the plain text stays.
                        SpannableString ss = EmoticonManager.getInstance().buildEmoticonText(activityContext, holder.contentView.getText().toString(), group.getUserSimple() != null && !TextUtils.isEmpty(group.getUserSimple().permItemCodeStr));
                        if (ss != null && ss.length() > 0) {
                            holder.contentView.setText(ss);
                        }
                        holder.likeView.setText(group.getLightCounts() + getResources().getString(R.string.comment_like));
                        holder.whereView.setText(DateUtil.formatFriendlyTime(group.getCreateTime()));

                        // Liked comments show the pressed icon in green; the bounds must be set
                        // because setCompoundDrawables uses the drawable's own bounds.
                        if (group.getCurrentLike()) {     // 当前用户已点赞
                            Drawable drawable = getResources().getDrawable(R.drawable.ic_like_press);
                            drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                                    drawable.getMinimumHeight());
                            holder.likeView.setCompoundDrawables(drawable, null, null, null);
                            holder.likeView.setTextColor(getResources().getColor(R.color.green));

                        } else {
                            Drawable drawable = getResources().getDrawable(R.drawable.ic_like);
                            drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                                    drawable.getMinimumHeight());
                            holder.likeView.setCompoundDrawables(drawable, null, null, null);
                            holder.likeView.setTextColor(Color.parseColor("#ddc4a2"));

                        }

                        holder.likeView.setOnClickListener(new View.OnClickListener() {  //like按钮监听器
                            @Override
                            public void onClick(View v) {
                                if (NetToolUtil.isNetworkAvailable(activityContext)) {
                                    if (((MyApplication) activityContext.getApplicationContext())
                                            .isLoggedIn()) {
                                        likeComment(group, detailId, // like 接口
                                                String.valueOf(group
                                                        .getCommentId()));
                                    } else {
                                        UiUtil.startLoginActivity(
                                                activityContext,
                                                getResources().getString(
                                                        R.string.comment_need_login_tips), "评论");
                                    }
                                } else {
                                    ToastUtil.showToast(
                                            activityContext, activityContext.getResources().getString(R.string.comment_check_network));
                                }
                                v.startAnimation(AnimationUtils.loadAnimation(activityContext,
                                        R.anim.scale_out));    // 点赞的缩放动画
                            }
                        });
                        // Name and avatar both open the author's home page; the listeners read
                        // group when clicked, and group is the row's comment at bind time.
                        holder.nameView.setOnClickListener(new View.OnClickListener() {    //用户名字监听器
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activityContext, UserHomePageActivity.class);
                                intent.putExtra("userId", group.getUserSimple().getUserId());
                                startActivity(intent);
                            }
                        });
                        holder.avatarView.setOnClickListener(new View.OnClickListener() {  //头像监听器
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activityContext, UserHomePageActivity.class);
                                intent.putExtra("userId", group.getUserSimple().getUserId());
                                startActivity(intent);
                            }
                        });

                        // Opens a small popup with reply, copy and report actions for this
                        // comment. It is focusable and has a background drawable, so a touch
                        // outside dismisses it.
                        holder.moreActionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                View popview = LayoutInflater.from(activityContext).inflate(
                                        R.layout.comment_pop, null);
                                final PopupWindow popupWindow = new PopupWindow(popview,
                                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                                popupWindow.setOutsideTouchable(true);
                                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                                TextView replyView = (TextView) popview.findViewById(R.id.reply);
                                replyView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Replying to one's own comment is refused before any
                                        // permission check.
                                        if (((MyApplication) activityContext.getApplicationContext()).getLoginUserId() == group.getUserSimple()
                                                .getUserId()) {
                                            ToastUtil.showToast(activityContext, activityContext.getResources().getString(R.string.reply_cannt_self));
                                            return;
                                        }
                                        // On success the reply target is set, the input takes
                                        // focus with a "reply to" hint, and the keyboard is
                                        // toggled open; the next send goes to this comment.
                                        if (checkCanComment(true)) {
                                            replyToCommentId = group.getCommentId();
                                            commentEdit.requestFocus();
                                            commentEdit.setHint(getResources().getString(R.string.comment_reply)
                                                    + group.getUserSimple().getNickName() + ": ");
                                            inputMethodManager.toggleSoftInput(0,
                                                    InputMethodManager.HIDE_NOT_ALWAYS);
                                            popupWindow.dismiss();
                                        }
                                    }
                                });
                                TextView copyView = (TextView) popview.findViewById(R.id.copy);
                                copyView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ClipboardManager cmb = (ClipboardManager) activityContext
                                                .getSystemService(Context.CLIPBOARD_SERVICE);
                                        // The copied text gets the same &lt; and &gt; decoding as
                                        // the shown text, so the clipboard matches what the user
                                        // sees.
                                        cmb.setPrimaryClip(ClipData.newPlainText("mctools", group
                                                .getContent().replaceAll("&lt;", "<")
                                                .replaceAll("&gt;", ">")));
                                        ToastUtil.showToast(
                                                activityContext,
                                                getResources().getString(
                                                        R.string.comment_copy_success));
                                        popupWindow.dismiss();
                                    }
                                });
                                TextView reportView = (TextView) popview.findViewById(R.id.report);
                                reportView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        MyApplication myApplication = (MyApplication) activityContext
                                                .getApplicationContext();
                                        if (myApplication.isLoggedIn()) {
                                            if (!canReport) {
                                                ToastUtil.showTip(activityContext.getApplicationContext(),
                                                        "非常抱歉，举报功能已关闭");
                                            } else {
                                                // The comment is read again by position when
                                                // clicked. beReplyId is -2L here, while the report
                                                // action on a reply row passes that reply's id.
                                                CommentResource commentResource = getGroup(groupPosition);
                                                Intent intent = new Intent(activityContext, UserReportActivity.class);
                                                intent.putExtra("commmendId", commentResource.getCommentId());
                                                intent.putExtra("beReplyId", -2L);
                                                startActivity(intent);
                                            }
                                            popupWindow.dismiss();
                                        } else {
                                            UiUtil.startLoginActivity(activityContext, getResources().getString(
                                                    R.string.comment_need_login_tips), "评论");
                                        }

                                    }
                                });
                                int[] location = new int[2];
                                v.getLocationInWindow(location);
                                // The popup sits 20 px above the tapped view unless that would go
                                // above the window's top: a y of 300 gives 280, and a y of 10
                                // stays 10.
                                popupWindow.showAtLocation(v, Gravity.TOP, location[0], location[1] - 20 >= 0 ? location[1] - 20 : location[1]);
                            }
                        });

                        // The inline reply button runs the same self-check and
                        // checkCanComment(true) as the popup's reply action, but leaves no popup
                        // to dismiss.
                        holder.replyView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (((MyApplication) activityContext.getApplicationContext()).getLoginUserId() == group.getUserSimple().getUserId()) {
                                    ToastUtil.showToast(activityContext, activityContext.getResources().getString(R.string.reply_cannt_self));
                                    return;
                                }
                                if (checkCanComment(true)) {
                                    replyToCommentId = group.getCommentId();
                                    commentEdit.requestFocus();
                                    commentEdit.setHint(getResources().getString(R.string.comment_reply)
                                            + group.getUserSimple().getNickName() + ": ");
                                    inputMethodManager.toggleSoftInput(0,
                                            InputMethodManager.HIDE_NOT_ALWAYS);
                                }
                            }
                        });
                        // This listener replaces the one set on likeView above, since a view holds
                        // a single click listener. A tap on a comment's like button sends detailId
                        // as restId.
                        holder.likeView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (NetToolUtil.isNetworkAvailable(activityContext)) {
                                    if (((MyApplication) activityContext.getApplicationContext())
                                            .isLoggedIn()) {
                                        likeComment(group, detailId,
                                                String.valueOf(group.getCommentId()));
                                    } else {
                                        UiUtil.startLoginActivity(activityContext, getResources()
                                                .getString(R.string.comment_need_login_tips), "评论");
                                    }
                                } else {
                                    ToastUtil.showToast(activityContext, getResources().getString(R.string.comment_check_network));
                                }
                                v.startAnimation(AnimationUtils.loadAnimation(activityContext, R.anim.scale_out));
                            }
                        });
                    }

                    convertView.setClickable(false);

                    break;
                case 1:
                    // The title text and colour come from the marker's listType: hot, newest or
                    // member.
                    if (group.getListType() == 2) {
                        holderTitle.titleView.setText("热门评论");
                        holderTitle.titleView.setBackgroundColor(Color.parseColor("#f2412a"));
                    } else if (group.getListType() == 3) {
                        holderTitle.titleView.setText("最新评论");
                        holderTitle.titleView.setBackgroundColor(Color.parseColor("#80c269"));
                    } else if (group.getListType() == 4) {
                        holderTitle.titleView.setText("会员评论");
                        holderTitle.titleView.setBackgroundColor(Color.parseColor("#4c2ca2"));
                    }
                    break;
                // The footer's label follows morePages, its actions and spinner swap on
                // loadingMore, and the collapse link shows only when memberComments.size() > 7,
                // which means more than 5 member comments.
                case 2:
                    ((TextView) convertView.findViewById(R.id.text_load_more)).setText(morePages ? "更多评论" : "无更多评论");
                    convertView.findViewById(R.id.bar_actions).setVisibility(loadingMore ? View.INVISIBLE : View.VISIBLE);
                    convertView.findViewById(R.id.progress_load_more).setVisibility(loadingMore ? View.VISIBLE : View.INVISIBLE);
                    convertView.findViewById(R.id.text_load_up).setVisibility(memberComments.size() > 7 ? View.VISIBLE : View.GONE);
                    break;
                default:
                    break;
            }
            return convertView;
        }

        /**
         * Views of one comment row, cached in the row's tag so recycled rows skip findViewById.
         */
        class GroupViewHolder {
            ImageView avatarView;
            TextView nameView;
            TextView floorView;
            TextView contentView;
            TextView whereView;
            TextView likeView; //赞
            TextView replyView; //评论
            TextView timeView; //时间
            View moreActionView;
            ImageView arrowView;
            View rewardStamp;
            View lineView;
            View beCommentLayout;
            TextView beUserView;
            TextView beContentView;
            ImageView authTypeView;  //認證標識
            RatingBar ratingBar;
            TextView publisherView;  //发布者标识
        }

        /**
         * Views of one reply row, cached in the row's tag.
         */
        class ReplyViewHolder {
            ImageView avatarView;
            TextView nameView;
            TextView floorView;
            CommentReplyTextView contentView;
            TextView timeView;
            TextView replyLine; //一行
            TextView allReplyView; //全部评论
            TextView bottomLine; //另外一行
            TextView likeView; //赞
            View wrapperView;
            ImageView authTypeView;
        }

        /**
         * The single text view of a section title row.
         */
        class GroupTitleHolder {
            TextView titleView;
        }

        /**
         * Binds one reply row: author, content with an optional addressed user, floor, avatar and
         * time. It also sets the separator lines and the full-reply link, and attaches the popup,
         * like and profile listeners.
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            
            ReplyViewHolder holder = null;
            if (convertView == null) {
                holder = new ReplyViewHolder();
                convertView = LayoutInflater.from(activityContext).inflate(
                        R.layout.comment_reply_item, null);
                holder.contentView = (CommentReplyTextView) convertView.findViewById(R.id.content);
                holder.avatarView = (ImageView) convertView
                        .findViewById(R.id.head);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.floorView = (TextView) convertView.findViewById(R.id.floor_num);
                holder.timeView = (TextView) convertView.findViewById(R.id.time);
                holder.likeView = (TextView) convertView.findViewById(R.id.like);
                holder.replyLine = (TextView) convertView.findViewById(R.id.replay_line);
                holder.allReplyView = (TextView) convertView.findViewById(R.id.all_reply);
                holder.bottomLine = (TextView) convertView.findViewById(R.id.replay_bottom_line);
                holder.wrapperView = convertView.findViewById(R.id.warper);
                holder.authTypeView = (ImageView) convertView.findViewById(R.id.auth_type_image);
                convertView.setTag(holder);
            } else {
                holder = (ReplyViewHolder) convertView.getTag();
            }

            final CommentReplyItem child = this.getChild(groupPosition, childPosition);
            if (child != null) {
                if (child.getUserSimple() != null) {
                    holder.nameView.setText(child.getUserSimple().getNickName());
                    holder.contentView.setNicknameColor(getResources().getColor(R.color.comment_reply_nickname_textcolor));
                    UserInfo beUser = child.getBeUser();
                    // A reply addressed to a user is bound through bindComment, so the addressed
                    // nickname becomes clickable; otherwise the plain content is shown.
                    if (beUser != null) {
                        holder.contentView.bindComment(0L, null, beUser.getUserId(),
                                beUser.getNickName(), child.getReplyContent());
                    } else {
                        holder.contentView.setText(child.getReplyContent());
                    }
                    // Emoticons are applied to the text already in the view, with the VIP flag
                    // taken from the addressed user's permItemCodeStr.
                    SpannableString ss = EmoticonManager.getInstance().buildEmoticonSpannable(activityContext,
                            holder.contentView.getText(), !(beUser == null || TextUtils.isEmpty(beUser.permItemCodeStr)));
                    if (ss != null && ss.length() > 0) {
                        holder.contentView.setText(ss);
                    }
                    if (child.getFloorCount() != null) {
                        // The floor number is followed by a superscript "#" through Html.fromHtml.
                        holder.floorView.setText(Html.fromHtml(child.getFloorCount() + "<sup>#</sup>"));
                    }
                    String portrait = child.getUserSimple().getAvatarUrl();
                    if (portrait == null || portrait.equals("null") || portrait.trim().equals("")) {
                        holder.avatarView.setImageResource(R.drawable.user_profile_default);
                    } else {
                        ImageLoader.loadAvatar(activityContext, portrait, holder.avatarView);
                    }
                    if (child.getUserSimple().isAuthed() && !StringUtil.isBlank(child.getUserSimple().authTypeImgUrl)) {
                        ImageLoader.loadImage(activityContext, child.getUserSimple().authTypeImgUrl, holder.authTypeView);
                        holder.authTypeView.setVisibility(View.VISIBLE);
                    } else {
                        holder.authTypeView.setVisibility(View.GONE);
                    }

                    holder.avatarView.setOnClickListener(new View.OnClickListener() {   // 点击头像进入用户主页
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activityContext, UserHomePageActivity.class);
                            intent.putExtra("userId", child.getUserSimple().getUserId());
                            startActivity(intent);
                        }
                    });
                }
                holder.timeView.setText(
                        DateUtil.formatFriendlyTime(child.getCreateTime()));
                holder.likeView.setText(child.getLightCounts() +
                        getResources().getString(R.string.comment_like));
            }
            // Only the row at index 4 offers the full-reply link. Since the child count is capped
            // at 5, it is the last row of any comment with 5 or more replies. Other last rows get
            // the bottom line, and middle rows get the connecting line.
            if (childPosition == maxReplies - 1) {
                holder.allReplyView.setVisibility(View.VISIBLE);
                holder.replyLine.setVisibility(View.GONE);
                holder.bottomLine.setVisibility(View.VISIBLE);
            } else {
                holder.allReplyView.setVisibility(View.GONE);
                if (childPosition == this.getChildrenCount(groupPosition) - 1) {
                    holder.bottomLine.setVisibility(View.VISIBLE);
                    holder.replyLine.setVisibility(View.GONE);
                } else {
                    holder.replyLine.setVisibility(View.VISIBLE);
                    holder.bottomLine.setVisibility(View.GONE);
                }
            }
            // The full-reply screen gets the parent comment's id and quoted-comment id, with
            // beReplyId -2L.
            holder.allReplyView.setOnClickListener(new View.OnClickListener() {  //查看全部回复功能。
                @Override
                public void onClick(View v) {
                    CommentResource commentResource = getGroup(groupPosition);
                    Intent intent = new Intent(activityContext, CommentAllReplyActivity.class);
                    intent.putExtra("commmendId", commentResource.getCommentId());
                    intent.putExtra("beCmtId", commentResource.beCmtId);
                    intent.putExtra("beReplyId", -2L);
                    startActivity(intent);
                }
            });
            // Tapping a reply opens the same action popup. The reply action targets the parent
            // comment, and its self-check compares against the parent comment's author, not the
            // reply's author.
            holder.wrapperView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View popview = LayoutInflater.from(activityContext).inflate(
                            R.layout.comment_pop, null);
                    final PopupWindow popupWindow = new PopupWindow(popview,
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.setBackgroundDrawable(new BitmapDrawable());
                    TextView replyView = (TextView) popview.findViewById(R.id.reply);
                    replyView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CommentReplyItem commentReplyItem =
                                    getChild(groupPosition, childPosition);
                            CommentResource commentResource =
                                    getGroup(groupPosition);
                            if (((MyApplication) activityContext.getApplicationContext()).getLoginUserId() == commentResource.getUserSimple().getUserId()) {
                                ToastUtil.showToast(activityContext, activityContext.getResources().getString(R.string.reply_cannt_self));
                                return;
                            }
                            if (checkCanComment(true)) {
                                replyToCommentId = commentResource.getCommentId();
                                commentEdit.requestFocus();
                                commentEdit.setHint(getResources().getString(R.string.comment_reply) +
                                        commentResource.getUserSimple().getNickName() + ": ");
                                inputMethodManager.toggleSoftInput(0,
                                        InputMethodManager.HIDE_NOT_ALWAYS);
                                popupWindow.dismiss();
                            }
                        }
                    });
                    TextView copyView = (TextView) popview.findViewById(R.id.copy);
                    copyView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ClipboardManager cmb = (ClipboardManager) activityContext
                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                            // The raw reply content is copied, without the entity decoding that
                            // comment copies apply.
                            cmb.setPrimaryClip(ClipData.newPlainText("mctools", child
                                    .getReplyContent()));
                            ToastUtil.showToast(activityContext,
                                    getResources().getString(R.string.comment_copy_success));
                            popupWindow.dismiss();
                        }
                    });
                    TextView reportView = (TextView) popview.findViewById(R.id.report);
                    reportView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MyApplication myApplication = (MyApplication) activityContext
                                    .getApplicationContext();
                            if (myApplication.isLoggedIn()) {
                                if (!canReport) {
                                    ToastUtil.showTip(activityContext.getApplicationContext(), "非常抱歉，举报功能已关闭");
                                } else {
                                    CommentReplyItem commentReplyItem = getChild(groupPosition, childPosition);
                                    CommentResource commentResource = getGroup(groupPosition);
                                    Intent intent = new Intent(activityContext, UserReportActivity.class);
                                    intent.putExtra("commmendId", commentResource.getCommentId());
                                    // Reports of a reply pass the parent comment id together with
                                    // the reply's id.
                                    intent.putExtra("beReplyId", commentReplyItem.getReplyId());
                                    startActivity(intent);
                                }
                                popupWindow.dismiss();
                            } else {
                                UiUtil.startLoginActivity(activityContext.getApplicationContext(), getResources().getString(R.string.comment_need_login_tips), "评论");
                            }
                        }
                    });
                    int[] location = new int[2];
                    v.getLocationInWindow(location);
                    popupWindow.showAtLocation(v, Gravity.TOP, location[0], location[1] - 20 >= 0 ? location[1] - 20
                            : location[1]);
                }
            });

            // Likes a reply by its comment and reply ids; the count shown updates once likeReply's
            // callback finds the reply in replyMap.
            holder.likeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NetToolUtil.isNetworkAvailable(activityContext)) {
                        if(((MyApplication) activityContext.getApplicationContext()).isLoggedIn())
                        {
                            likeReply(String.valueOf(child.getCommentId()), String.valueOf(child.getReplyId()));
                        }else{
                            UiUtil.startLoginActivity(activityContext,getResources().getString(R.string.comment_need_login_tips), "评论");
                        }
                    } else {
                        ToastUtil.showToast(activityContext,getResources().getString(R.string.comment_check_network));
                    }
                    v.startAnimation(AnimationUtils.loadAnimation(activityContext, R.anim.scale_out));
                }
            });

            holder.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activityContext, UserHomePageActivity.class);
                    intent.putExtra("userId", child.getUserSimple().getUserId());
                    startActivity(intent);
                }
            });


            // Handles taps on the addressed nickname that bindComment put into the content.
            holder.contentView.setOnNicknameClickListener(new CommentReplyTextView.OnNicknameClickListener() {
                @Override
                public void onNicknameClick(long userId, String nickname) {
                    Intent intent = new Intent(activityContext, UserHomePageActivity.class);
                    intent.putExtra("userId", userId);
                    startActivity(intent);
                }
            });
            return convertView;
        }

        /**
         * Shows the empty tip whenever commentList has no rows, and hides it otherwise, before the
         * list redraws.
         */
        @Override
        public void notifyDataSetChanged() {
            if (this.getGroupCount() == 0) {
                tipsLayout.setVisibility(View.VISIBLE);
            } else {
                tipsLayout.setVisibility(View.GONE);
            }
            super.notifyDataSetChanged();
        }

    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * Closes the page on a rightward swipe, but only when hosted in CommentActivity. The finger
     * must travel more than 135 dp at over 200 px/s horizontally; at density 3 that is 405 px. It
     * always returns false, so the list still handles the gesture.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        if (activity instanceof CommentActivity) {
            if (e1 == null || e2 == null)
                return false;
        } else {
            return false;
        }

        // 右滑足够距离且速度足够时关闭页面
        float sub = e2.getX() - e1.getX();
        if (sub > DisplayHelper.getDensityFrom(activityContext) * 135
                && Math.abs(velocityX) > 200) {
            getActivity().finish();
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Loads the next main-list page when the list reaches its end. Resource comments load only
     * while the tab is visible to the user. When there is no next page or no network, the
     * load-more state is closed at once with a toast.
     */
    @Override
    public void onLoadMore() {
        if (visibleToUser || detailType != 2) {
            if (NetToolUtil.isNetworkAvailable(activityContext)) {
                if (hasMore) {
                    ApiClient.getInstance().loadComments(Long.valueOf(detailId).longValue(),
                            detailType, pageIndex, this);
                } else {
                    listView.finishLoadMore();
                    ToastUtil.showToast(activityContext, getResources().getString(R.string.comment_no_more_comment_toast));
                }
            } else {
                listView.finishLoadMore();
                ToastUtil.showToast(activityContext, getResources().getString(R.string.connect_net));
            }
        } else {
            if (listView != null) {
                listView.finishLoadMore();
            }
        }
    }

    /**
     * pageIndex is the next main-list page to request, taken from each response's next value;
     * hasMore comes from comparing the page count with the current page index.
     */
    private int pageIndex = 1;
    private boolean hasMore = false;

    /**
     * Shared by the main input and the rating dialog's input. It warns when the text length is
     * exactly 300 after a change, so a paste that jumps past 300 does not trigger the warning.
     */
    class CommentTextWatcher implements TextWatcher {

        private CharSequence temp;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Keeps the latest text so afterTextChanged can check its length.
            temp = s;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void afterTextChanged(Editable s) {
            if (temp.toString().length() == 300) {
                ToastUtil.showToast(activityContext,
                        activityContext.getResources().getString(R.string.contribute_edittext_warning));
            }
        }
    }

    /**
     * Failure handler shared by list loading and comment submission. It ends the loading view, the
     * pull-to-refresh and the load-more state, shows the server message, and clears sending so the
     * user can post again.
     */
    @Override
    public void onRequestFailed(int code, String message) {
        if (!isAdded())
            return;
        hideLoading();
        refreshList.onRefreshComplete();
        listView.finishLoadMore();
        ToastUtil.showToast(activityContext, message);
        sending = false;
    }

    /**
     * Requests are dropped once the fragment is detached, so no callback touches missing views.
     */
    @Override
    public boolean isRequestCancelled() {
        return !isAdded();
    }

    // the submit and the list callbacks share these hooks (both interfaces name them)
    @Override
    public void onFailure(int code, String message) {
        onRequestFailed(code, message);
    }

    @Override
    public void onApiFailure(int code, String message) {
        onRequestFailed(code, message);
    }

    @Override
    public boolean isCancelled() {
        return isRequestCancelled();
    }

    @Override
    public boolean isCanceled() {
        return isRequestCancelled();
    }

    /**
     * Handles a main-list page. Page 1 clears commentList and rebuilds it as hot header plus top
     * comments, then the member block if it holds comments, then newest header plus newest
     * comments. Later pages only append newest comments at the end. Replies are then requested for
     * every comment received, and the rate header is refreshed for resource comments.
     */
    @Override
    public void onCommentsLoaded(ApiResponse<CommentListResult> response) {
        if (!isAdded())
            return;
        hideLoading();
        listView.finishLoadMore();
        refreshList.onRefreshComplete();

        if (response == null)
            return;
        CommentListResult commentResult = response.getResult();
        if (commentResult != null) {
            if (pageIndex == 1) {     // 第一页时清空列表
                commentList.clear();
            }
            // A non-empty list here means a later page, whose comments continue the newest section
            // at the bottom.
            if (commentList.size() > 0) {
                commentList.addAll(commentResult.getCommonCommentList());
            } else {
                List<CommentResource> topCommentlist = commentResult.getTopCommentList();
                List<CommentResource> newestCommentList = commentResult.getCommonCommentList();
                if (topCommentlist != null && topCommentlist.size() > 0) {
                    CommentResource hotHeader = new CommentResource();
                    hotHeader.setListType(2);
                    commentList.add(hotHeader);
                    commentList.addAll(topCommentlist);
                }
                // The member block is included only when it holds a real comment, that is, more
                // than its two placeholders.
                if (memberComments.size() > 2) {
                    commentList.addAll(memberComments);
                }


                if (newestCommentList != null && newestCommentList.size() > 0) {
                    CommentResource newestHeader = new CommentResource();
                    newestHeader.setListType(3);
                    commentList.add(newestHeader);
                    commentList.addAll(newestCommentList);
                }
            }
            loadReplies(commentResult.getTopCommentList());
            loadReplies(commentResult.getCommonCommentList());
            CommentRateItem commentRateItem = commentResult.getRate();
            if (detailType == 2 && commentRateItem != null) {
                bindRateHeader(commentRateItem);
            }
        }
        // The next page and total count come from the page info. The count goes into the title of
        // tab 1 of the page's tab bar, for resource comments only.
        pageIndex = response.getPage().getNext();
        commentCount = response.getPage().getCount();
        if (detailType == 2) {
            ScrollTabpage tab = (ScrollTabpage) rootView.findViewById(R.id.tab_bar);
            if (tab != null) {
                tab.setTabText(1, getResources().getString(R.string.comment_user_comment_title) + "(" + commentCount + ")");   // 更新评论标签上的数量
            }
        }

        if (response.getPage().getPageCount() > response.getPage().getPageIndex()) {   // 页数总数大于当前页码时还有更多页
            hasMore = true;
        } else {
            hasMore = false;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * A successful post clears the input and inserts the returned comment under the newest header.
     * For VIP users, updateMemberSection then moves it into the member block, so it appears only
     * there. Group 1 is then selected and a success toast shown.
     */
    @Override
    public void onCommentSubmitted(CommentSubmitResult result) {
        if (!isAdded())
            return;

        sending = false;
        // 提交评论成功

        if (commentEdit != null) {
            commentEdit.setText("");
            commentEdit.clearFocus();
        }
        addLocalComment(result.getComment());
        if (MyApplication.getInstance().isVip()) {
            updateMemberSection(result.getComment());
        }
        adapter.notifyDataSetChanged();
        listView.setSelectedGroup(1);
        ToastUtil.showToast(activityContext, getResources().getString(R.string.comment_success));
    }

    /**
     * Inflates the rate header and binds its views to the fields that bindRateHeader fills; the
     * count starts at 0 until data arrives.
     */
    private View createRateHeader(CommentRateItem commentRateItem) {
        rateHeaderView = LayoutInflater.from(activityContext).inflate(R.layout.comment_list_rate_header, null);
        scoreView = (TextView) rateHeaderView.findViewById(R.id.score);
        rateCountView = (TextView) rateHeaderView.findViewById(R.id.rate_num);
        rateCountView.setText(activityContext.getResources().getString(R.string.comment_rate_count, Integer.valueOf(0)));

        percent2View = (TextView) rateHeaderView.findViewById(R.id.percent2);
        percent4View = (TextView) rateHeaderView.findViewById(R.id.percent4);
        percent6View = (TextView) rateHeaderView.findViewById(R.id.percent6);
        percent8View = (TextView) rateHeaderView.findViewById(R.id.percent8);
        percent10View = (TextView) rateHeaderView.findViewById(R.id.percent10);
        progress2 = (ProgressBar) rateHeaderView.findViewById(R.id.pb_1);
        progress4 = (ProgressBar) rateHeaderView.findViewById(R.id.pb_2);
        progress6 = (ProgressBar) rateHeaderView.findViewById(R.id.pb_3);
        progress8 = (ProgressBar) rateHeaderView.findViewById(R.id.pb_4);
        progress10 = (ProgressBar) rateHeaderView.findViewById(R.id.pb_5);

        if (commentRateItem != null) {
            bindRateHeader(commentRateItem);
        }
        return rateHeaderView;
    }

    /**
     * Writes the rating summary. Without needPurchase, the score also goes to the page's rating
     * bar and its score text, found through rootView. The header then gets the prefixed score, the
     * count, and the percent of each bucket as text and bar progress. Any exception stops the
     * remaining updates silently.
     */
    public void bindRateHeader(CommentRateItem commentRateItem) {
        if (commentRateItem == null)
            return;

        try {
            // 设置用户评分
            if (!needPurchase) {
                setRatingScore(commentRateItem.getRatingScore());
            }
            if (rootView != null && !needPurchase) {
                // This local lookup goes through rootView and is separate from the header's
                // scoreView field written just below.
                TextView scoreView = (TextView) rootView.findViewById(R.id.score);
                scoreView.setText(String.valueOf(commentRateItem.getRatingScore()));
            }

            scoreView.setText(String.format("玩家评分：%s", String.valueOf(commentRateItem.getRatingScore())));
            rateCountView.setText(activityContext.getResources().getString(R.string.comment_rate_count, String.valueOf(commentRateItem.getRatingCount())));

            percent2View.setText(commentRateItem.getPercent2() + "%");
            percent4View.setText(commentRateItem.getPercent4() + "%");
            percent6View.setText(commentRateItem.getPercent6() + "%");
            percent8View.setText(commentRateItem.getPercent8() + "%");
            percent10View.setText(commentRateItem.getPercent10() + "%");

            progress2.setProgress(commentRateItem.getPercent2());
            progress4.setProgress(commentRateItem.getPercent4());
            progress6.setProgress(commentRateItem.getPercent6());
            progress8.setProgress(commentRateItem.getPercent8());
            progress10.setProgress(commentRateItem.getPercent10());
        } catch (Exception e) {
        }

    }

    /**
     * Converts the 0–10 score to stars for the page's rating bar: 8.6 becomes 4.3.
     */
    private void setRatingScore(float score) {
        RatingBar ratingBar = (RatingBar) rootView.findViewById(R.id.rate);
        ratingBar.setRating(score / 2);
    }

    /**
     * Sends a rating with its text; ratingScore is already on the 0–10 scale. On success with a
     * returned comment, it mirrors onCommentSubmitted and refreshes the rate header. With a null
     * result, it reloads the whole list from page 1 instead.
     */
    public void submitRating(String restId, int bastType, String desc, int ratingScore) {
        ApiClient.getInstance().submitRating(((MyApplication) activityContext.getApplicationContext()).getRequestParams(),
                ((MyApplication) activityContext.getApplicationContext()).getToken(),
                ((MyApplication) activityContext.getApplicationContext()).getLoginUserId(), restId, bastType, desc, ratingScore,
                new ApiCallback2<CommentRateSubmitResult>() {

                    @Override
                    public boolean isRequestCancelled() {
                        return !isAdded();
                    }

                    @Override
                    public void onRequestFailed(int code, String message) {
                        if (isAdded()) {
                            ToastUtil.showToast(activityContext, message);
                        }
                    }

                    @Override
                    public void onCommentSubmitted(CommentRateSubmitResult result) {
                        if (!isAdded())
                            return;

                        ratingSubmitting = false;
                        // 提交评论成功
                        if (result == null) {
                            if (ratingDialog != null) {
                                ratingDialog.dismiss();
                            }
                            loadComments(false);   //加载评论。
                            ToastUtil.showToast(activityContext, getResources().getString(R.string.comment_success));
                            return;
                        }
                        if (ratingDialog != null) {
                            ratingDialog.dismiss();
                        }

                        addLocalComment(result.getComment());
                        if (MyApplication.getInstance().isVip()) {
                            updateMemberSection(result.getComment());
                        }
                        if (detailType == 2) {
                            bindRateHeader(result.getRate());
                        }
                        adapter.notifyDataSetChanged();
                        listView.setSelectedGroup(1);
                        ToastUtil.showToast(activityContext, getResources().getString(R.string.comment_success));
                    }
                });
    }

    /**
     * restId is sent exactly as given. Callers pass detailId.
     */
    public void likeComment(final CommentResource group, final String restId,
                            final String commentId) {
        // Sends the like with the given restId and comment id; failures only show the server
        // message.
        ApiClient.getInstance().likeComment(((MyApplication) activityContext.getApplicationContext()).getRequestParams(),
                ((MyApplication) activityContext.getApplicationContext()).getToken(),
                ((MyApplication) activityContext.getApplicationContext()).getLoginUserId(), restId, commentId,
                new ApiCallback2<JSONObject>() {

                    @Override
                    public boolean isRequestCancelled() {
                        return !isAdded();
                    }

                    @Override
                    public void onRequestFailed(int code, String message) {

                        if (isAdded()) {
                            ToastUtil.showToast(activityContext, message);
                        }

                    }

                    @Override
                    public void onCommentSubmitted(JSONObject json) {
                        if (!isAdded())
                            return;

                        // On success the like count and liked state are updated locally, without
                        // refetching, and the row redraws with the pressed icon.
                        if (group != null) {
                            group.setLightCounts(group.getLightCounts() + 1);
                            group.setCurrentLike(true);
                            adapter.notifyDataSetChanged();
                        }
                        ToastUtil.showToast(activityContext,
                                getResources().getString(R.string.comment_has_like));


                    }
                });
    }

    /**
     * Likes one reply. On success the reply is found in replyMap under the returned comment id,
     * and any entry with the returned reply id gets its count raised by 1.
     */
    public void likeReply(String commentId, String replyId) {
        ApiClient.getInstance().likeReply(((MyApplication) activityContext.getApplicationContext()).getRequestParams(),
                ((MyApplication) activityContext.getApplicationContext()).getToken(),
                ((MyApplication) activityContext.getApplicationContext()).getLoginUserId(),
                commentId, replyId, new ApiCallback2<CommentReplyLikeResult>() {

                    @Override
                    public boolean isRequestCancelled() {
                        return !isAdded();
                    }

                    @Override
                    public void onRequestFailed(int code, String message) {
                        if (isAdded()) {
                            ToastUtil.showToast(activityContext, message);
                        }
                    }

                    @Override
                    public void onCommentSubmitted(CommentReplyLikeResult result) {
                        if (!isAdded())
                            return;


                        if (result != null && result.getReplyLight() != null) {
                            List<CommentReplyItem> replyList = replyMap.get(result.getReplyLight()
                                    .getCommentId());

                            if (replyList != null) {
                                for (CommentReplyItem reply : replyList) {
                                    // The returned reply id is unboxed to int for the comparison
                                    // with each stored reply id.
                                    if (reply.getReplyId() == result.getReplyLight().getReplyId().intValue()) {
                                        reply.setLightCounts(reply.getLightCounts() + 1);
                                    }
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                        ToastUtil.showToast(activityContext,
                                getResources().getString(R.string.comment_has_like));

                    }
                });
    }

    /**
     * Fetches the first page of each comment's replies into replyMap under the comment's id, so the
     * adapter shows them as child rows.
     */
    private void loadReplies(List<CommentResource> comments) {
        // Sends one request per comment, always for reply page 1. Responses may arrive in any
        // order, and each one stores its list and redraws the whole list.
        for (int i = 0; comments != null && i < comments.size(); i++) {
            final Long commentId = comments.get(i).getCommentId();
            ApiClient.getInstance().loadReplyList(commentId, 1, new ApiCallback3<CommentReplyResult>() {
                @Override
                public boolean isRequestCancelled() {
                    return !isAdded();
                }

                @Override
                public void onCommentsLoaded(ApiResponse<CommentReplyResult> response) {
                    if (response.getResult() != null && response.getResult().getReplyList() != null) {
                        replyMap.put(commentId, response.getResult().getReplyList());
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Pull-to-refresh: hasMore stays false until the response arrives, so a load-more during the
     * refresh stops with the no-more toast; page 1 is then reloaded.
     */
    @Override
    public void onRefresh() {
        hasMore = false;
        loadComments(false);
    }

    private GestureDetector gestureDetector;

    /**
     * Hides the keyboard only when some view has focus and is attached to a window.
     */
    public void hideKeyboard() {
        if (getActivity().getCurrentFocus() != null
                && getActivity().getCurrentFocus().getWindowToken() != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        }
    }

    /**
     * Shared by the comment button and the send button. The comment button only runs
     * checkCanComment(false), which may open the rating dialog. Send checks, in order: not blank,
     * display width at least 6, logged in, no more than one VIP emoticon, and no send pending. It
     * then submits with the current reply target and resets the input UI at once.
     */
    private View.OnClickListener commentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.comment_bt) {  // 评论按钮入口
                try {
                    checkCanComment(false);
                } catch (Throwable e) {
                    ToastUtil.showToast(activityContext, "评论功能异常: " + e);
                }
                return;
            }
            String editContent = commentEdit.getText().toString();
            if (editContent.trim().length() < 1) {
                ToastUtil.showToast(
                        activityContext,
                        activityContext.getResources().getString(R.string.comment_input_content_toast));
                return;
            }
            int displayWidth = StringUtil.getDisplayWidth(editContent);
            // 小于6个汉字的是无效的。
            if (displayWidth < 6) {
                ToastUtil.showToast(
                        activityContext,
                        activityContext.getResources().getString(R.string.comment_char_not_six_toast));
                return;
            }

            if (!((MyApplication) activityContext.getApplicationContext()).isLoggedIn()) { // 未登录
                UiUtil.startLoginActivity(activityContext, getResources().getString(R.string.comment_need_login_tips), "评论");
                replyToCommentId = -1;
                if (detailType == 2) {
                    bottomBar.setVisibility(View.VISIBLE);
                }
                return;
            }
            // 会员表情数量限制
            int count = EmoticonManager.getInstance().countVipEmoticons(commentEdit.getText());
            // Up to one VIP emoticon is allowed, matching the insertion limit in the emoticon
            // picker.
            if (count > 1) {
                ToastUtil.showToast(activityContext.getApplicationContext(), String.format("最多支持%d个会员表情", Integer.valueOf(1)));
                return;
            }

            if (sending) {
                ToastUtil.showToast(activityContext, "评论正在发送，请稍后");
                return;
            }
            Map<String, String> augments = ((MyApplication) activityContext.getApplicationContext()).getRequestParams();
            String key = ((MyApplication) activityContext.getApplicationContext()).getToken();
            long userId = ((MyApplication) activityContext.getApplicationContext()).getLoginUserId();

            // Set before the request so a second tap during the request hits the pending check; a
            // callback clears it.
            sending = true;
                ApiClient.getInstance().submitComment(augments, key, userId,
                        replyToCommentId, detailId, detailType, commentEdit.getText().toString(), CommentFragment.this);

            InputMethodManager inputMethodManager = ((InputMethodManager) activityContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE));
            inputMethodManager.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
            emoticonPager.setVisibility(View.GONE);
            emoticonButton.setSelected(false);

            // The reply target is reset as soon as the request is sent, so the next send is a
            // top-level comment unless a reply action sets it again.
            replyToCommentId = -1;
            if (detailType == 2) {
                bottomBar.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Updated in setUserVisibleHint; onLoadMore uses it to skip resource-comment paging while the
     * tab is hidden.
     */
    private boolean visibleToUser = false;

    /**
     * When the tab becomes visible, it logs a view event tagged with the host screen type and
     * loads the emoticon packs. Screens outside the five listed types log nothing.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            String type = "";
            if (getActivity() instanceof MapDetailActivity) {
                type = "map";
            } else if (getActivity() instanceof SkinDetailActivity) {
                type = "skin";
            } else if (getActivity() instanceof PluginDetailActivity) {
                type = "mode";
            } else if (getActivity() instanceof TextureDetailActivity) {
                type = "texture";
            }else if(getActivity() instanceof AddonDetailActivity){
                type = "addon";
            }

            if (!StringUtil.isBlank(type)) {
                StatisticsUtil.onEvent(activityContext, "mc_res_comment_visible/" + type, "");
            }
            EmoticonManager.loadPacks();
            visibleToUser = true;
        } else {
            visibleToUser = false;
        }
    }
}
