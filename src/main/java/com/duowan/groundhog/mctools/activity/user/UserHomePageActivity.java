/*
 * Shows one user's profile page. It reads the target user id from the intent, then fires a batch
 * of network requests that fill the header (name with badges, avatar, medals, follow counts,
 * reward section) and three ViewPager tabs. A logged-in viewer can follow, blacklist, message,
 * share or reward that user. The async callbacks store their results in shared fields (userInfo,
 * relative, relaCount, errAttendStatus, errPrivateMsg, userSettings, mCanBeRewardResult), and the
 * click handlers read those fields later, so most actions do nothing or show a cached server
 * message until the matching load has returned. dispatchTouchEvent sees vertical drags before the
 * children do and passes them to handleScroll, which collapses or expands the header by shifting a
 * top padding before the tab fragments scroll.
 */
package com.duowan.groundhog.mctools.activity.user;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import java.io.File;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.MainActivity;
import com.duowan.groundhog.mctools.activity.message.PrivateChatMainActivity;
import com.duowan.groundhog.mctools.activity.mine.MineWorksFragment;
import com.duowan.groundhog.mctools.activity.mine.MyActivity;
import com.duowan.groundhog.mctools.activity.mine.MyGradeActivity;
import com.duowan.groundhog.mctools.activity.mine.UserPostReplyFragment;
import com.duowan.groundhog.mctools.activity.reward.RewardDialog;
import com.duowan.groundhog.mctools.activity.reward.RewardRankActivity;
import com.duowan.groundhog.mctools.activity.user.message.UserMessageActivity;
import com.duowan.groundhog.mctools.activity.workshop.WorkshopHomePageActivity;
import com.duowan.groundhog.mctools.share.SharePlaformActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.CustomViewPager;
import com.selbezo.app.widget.MyHorizontalScrollView;
import com.selbezo.app.widget.TagImageSpan;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.ShareEntity;
import com.selbezo.model.entity.UserRelaCount;
import com.selbezo.model.entity.UserRelative;
import com.selbezo.model.entity.UserRelativeResult;
import com.selbezo.model.entity.UserSettings;
import com.selbezo.model.entity.UserSettingsResult;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.model.entity.loginentity.UserMedal;
import com.selbezo.model.entity.loginentity.UserMedalResult;
import com.selbezo.model.entity.loginentity.UserSimple;
import com.selbezo.model.entity.loginentity.UserWorkCountRespone;
import com.selbezo.model.entity.reward.CanBeRewardResult;
import com.selbezo.netapi.RewardApi;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.netapi.response.RewardCallback;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.umeng.message.PushAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own page-change listener for the pager, its own click listener for every
 * header and menu button, and the reward dialog's listener for the leave-a-message request.
 */
public class UserHomePageActivity extends FragmentActivity implements ViewPager.OnPageChangeListener
        , View.OnClickListener, RewardDialog.CommentListener {

    /**
     * 要查看的用户id
     */
    private Long userId = null;
    /**
     * 用户信息
     */
    public UserInfo userInfo;
    /**
     * 用户设置
     */
    public UserSettings userSettings;

    /**
     * Header views filled by loadUserInfo once the profile arrives.
     */
    private ImageView mFace;
    private TextView mName;
    private TextView mUserName;
    private TextView mSigniture;
    private ImageView mAuthTypeImg;

    /**
     * mTopBar and mBtnsLayout are only looked up in the code here. mShade is faded in when the
     * header is almost fully collapsed. mMenu is the pop-up menu, and mMore is the button that
     * opens it.
     */
    private View mTopBar, mLayoutUserInfo, mBtnsLayout, mShade, mMenu, mMore;

    /**
     * Tab strip tied to the pager in onCreate. loadWorkCount later rewrites the title of tab 0.
     */
    private MyHorizontalScrollView mTapBar;
    TextView mAuthTypeName;

    /**
     * Follow and blacklist state between the viewer and this user. It stays null until
     * loadUserRelative succeeds, and the toggle methods return early while it is null.
     */
    private UserRelative relative;
    /**
     * 请求私信是否可达的错误消息
     */
    private String errPrivateMsg;

    /**
     * Menu entries (share, blacklist, settings) plus the follow button, which refreshAttendButton
     * restyles.
     */
    private TextView mShareBtn, mBlackBtn, mAttendBtn, mSettingsBtn;
    /**
     * Following count and fan count, written by refreshCounts.
     */
    private TextView mAttendedNumTxt, mAttendNumTxt;

    /**
     * mAttendLayout holds the follow and message buttons and is hidden on one's own page. mReward
     * is the reward section, made visible only by loadRewardStatus.
     */
    private View mAttendLayout, mReward;

    private View mReturnBack;

    private LinearLayout mMedalLayout;

    /**
     * 勋章
     */
    private LinearLayout mMedalOurLayout;
    /**
     * Its top padding is the header collapse offset. It runs from 0 (fully expanded) down to
     * -max_topbar_height (fully collapsed).
     */
    private View mTopBarImg;
    ImageView mTopBgImg;

    TextView mPrivateMsgBtn;

    TextView mWorkShop;

    /**
     * Margin in pixels near full collapse within which the shade is shown or hidden. It is 20dp,
     * so 60px at density 3.
     */
    int shadeOffset;
    boolean dragLock;
    private CustomViewPager pager;
    /**
     * Fragments by page index (0 works, 1 posts, 2 about). Both getItem and instantiateItem write
     * to it, so handleScroll can cast and query the live instances.
     */
    private Map<Integer, Fragment> pagerFragments = new HashMap<Integer, Fragment>();
    /**
     * Lets RESET_ITEM jump to the third page at most once per activity instance.
     */
    private boolean resetPending = true;
    /**
     * Obtained on ACTION_DOWN and recycled only on ACTION_CANCEL. Between those events it is
     * reused and cleared on each new press.
     */
    private VelocityTracker mvelocityTracker = null;
    /**
     * x0 and y0 hold the previous touch point. The value -1000 in both is a marker meaning "no
     * baseline; take the next move as the new start".
     */
    private float x0;
    private float y0;
    private static final int RESET_ITEM = 0;
    /**
     * Passed to the works and posts fragments. When one of them sends RESET_ITEM while the pager
     * still shows page 0, the pager jumps without animation to the about page, and only the first
     * such message has an effect.
     */
    Handler msgHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            // 仅切换一次到第三页
            if (msg.what == RESET_ITEM) {
                // Checking the current item keeps a late message from pulling the user off a tab
                // they chose themselves.
                if (resetPending && pager.getCurrentItem() == 0) {
                    resetPending = false;
                    pager.setCurrentItem(2, false);
                }
            }
        }
    };
    /**
     * True only when the id was read from the intent's URI. Back and the return button then open
     * MainActivity first.
     */
    private boolean isFromOut;
    private UserRelaCount relaCount;
    private int toastDuration;
    /**
     * Created once and reused. showBlacklistConfirmDialog sets a new content view on each call.
     */
    private Dialog blackDialog;
    //打赏
    private View mRewardBtn;
    /**
     * Set in the same callback that shows the reward section. The reward click reads its tipUser.
     */
    CanBeRewardResult mCanBeRewardResult;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below.
        setContentView(R.layout.user_homepage_activity);
        //用户id依次取自long参数、字符串参数和scheme链接
        userId = getIntent().getLongExtra("userId", -1);
        // getLongExtra returns a primitive that is boxed into userId, so a missing long extra
        // shows up as -1, and the string extra is tried next.
        if (userId == null || userId == -1) {
            userId = StringUtil.parseLong(getIntent().getStringExtra("userId"), -1L);
        }
        if (userId == null || userId == -1) {
            // Example: a link whose userid query is 123 yields userId 123. isFromOut is set
            // whenever URI data exists, even if parsing falls back to -1.
            Uri data = getIntent().getData();
            if (data != null) {
                userId = StringUtil.parseLong(data.getQueryParameter("userid"), -1L);
                isFromOut = true;
            }
        }
        StatisticsUtil.onEvent(this, "user_home_click", (String) null);
        mTopBarImg = findViewById(R.id.top_bar_img);
        mLayoutUserInfo = findViewById(R.id.user_layout);
        // shadeOffset must be set before any touch reaches handleScroll.
        shadeOffset = DensityUtil.dip2px(this, 20);
        mTopBar = findViewById(R.id.top_bar);
        mBtnsLayout = findViewById(R.id.top_bar_btn_layout);
        mShade = findViewById(R.id.shade);
        mMenu = findViewById(R.id.menu);
        mMore = findViewById(R.id.top_bar_more);
        mTopBgImg = (ImageView) findViewById(R.id.homepage_top_img);
        pager = (CustomViewPager) findViewById(R.id.viewpager);

        pager.setAdapter(new HomePagerAdapter(getSupportFragmentManager()));
        // Three pages with an offscreen limit of 3 keep every tab fragment alive, so the entries
        // in pagerFragments stay attached while the user swipes.
        pager.setOffscreenPageLimit(3);
        pager.setOnPageChangeListener(this);
        DensityUtil.init(this);

        mName = (TextView) findViewById(R.id.name);
        mUserName = (TextView) findViewById(R.id.user_name);
        mSigniture = (TextView) findViewById(R.id.signiture);
        mAuthTypeImg = (ImageView) findViewById(R.id.auth_type_image);
        // The badge image is shown here up front. loadUserInfo replaces its image only for
        // authenticated users with an icon URL.
        mAuthTypeImg.setVisibility(View.VISIBLE);
        mTapBar = (MyHorizontalScrollView) findViewById(R.id.tap_bar);
        //关注数量
        mAttendedNumTxt = (TextView) findViewById(R.id.attended_num);
        mAttendNumTxt = (TextView) findViewById(R.id.attend_num);
        //3个弹出的菜单
        mShareBtn = (TextView) findViewById(R.id.menu_item_share);
        mBlackBtn = (TextView) findViewById(R.id.menu_item_black);
        mAttendBtn = (TextView) findViewById(R.id.attention_btn);
        mSettingsBtn = (TextView) findViewById(R.id.menu_item_setting);
        mFace = (ImageView) findViewById(R.id.face);
        //认证类型
        mAuthTypeName = (TextView) findViewById(R.id.auth_type_name);

        mWorkShop = (TextView) findViewById(R.id.workshop);

        mReturnBack = findViewById(R.id.returnBack);
        // The return button closes this page, and it first opens MainActivity when the page was
        // launched from a link.
        mReturnBack.setOnClickListener(this);
        
        //点击“关注数量”
        findViewById(R.id.attended_num_layout).setOnClickListener(this);
        findViewById(R.id.attend_num_layout).setOnClickListener(this);
        findViewById(R.id.top_bar_more).setOnClickListener(this);

        findViewById(R.id.menu_item_share).setOnClickListener(this);
        findViewById(R.id.menu_item_setting).setOnClickListener(this);
        findViewById(R.id.menu_item_black).setOnClickListener(this);
        findViewById(R.id.attention_btn).setOnClickListener(this);
        findViewById(R.id.private_msg_btn).setOnClickListener(this);
        findViewById(R.id.auth_type_name).setOnClickListener(this);
        mFace.setOnClickListener(this);
        mWorkShop.setOnClickListener(this);
        // Reports the app start to the push SDK when the page is opened directly.
        PushAgent mPushAgent = PushAgent.getInstance(UserHomePageActivity.this);//推送统计
        mPushAgent.onAppStart();

        mPrivateMsgBtn = (TextView) findViewById(R.id.private_msg_btn);
        mAttendLayout = findViewById(R.id.attend_layout);
        mMedalOurLayout = (LinearLayout) findViewById(R.id.medal_out_layer);
        mMedalLayout = (LinearLayout) findViewById(R.id.medal_layout);
        mReward = findViewById(R.id.reward_layout);
        mRewardBtn = findViewById(R.id.user_home_reward_btn);
        // This button only becomes enabled from loadRewardStatus, and only for another user's
        // page.
        mRewardBtn.setOnClickListener(this);
        findViewById(R.id.user_home_reward_goto_rank).setOnClickListener(this);


        // isSelf depends on userId, so this check has to run after the id has been resolved above.
        if (isSelf()) {
            // 不能关注、屏蔽自己
            mBlackBtn.setVisibility(View.GONE);
            findViewById(R.id.menu_black_line).setVisibility(View.GONE);
            mAttendLayout.setVisibility(View.GONE);
            // Own page: the blacklist entry and its divider are gone, the follow and message
            // buttons are hidden, and the settings entry turns into profile editing.
            mTapBar.setup(this, 3, new String[]{"作品", "帖子", "关于我"}, pager);//关联viewPager
            mSettingsBtn.setText("编辑资料");
        } else {
            mTapBar.setup(this, 3, new String[]{"作品", "帖子", "关于TA"}, pager);//关联viewPager
        }

        // Any out-of-range index falls back to the works tab. For example, pageIndex 5 becomes 0.
        int index = getIntent().getIntExtra("pageIndex", 0);//获取跳转到特定页的标记,无效标记则默认为0，显示“作品”
        if (index < 0 || index > 2) {
            index = 0;
        }
        // This runs before loadData, so the tab fragments start their own loads in parallel with
        // the header requests.
        pager.setCurrentItem(index);
        //获取数据
        loadData();
    }

    /**
     * 是否是登录用户自己
     *
     * @return
     */
    public boolean isSelf() {
        // Returns false while userId is null. Otherwise it compares the viewed id with the
        // logged-in user's id, so an unresolved -1 never counts as self for a real account.
        return userId != null && userId == MyApplication.getInstance().getLoginUserId();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.returnBack://返回
                // When opened from a link, MainActivity is started before finishing. finish() adds
                // its own MainActivity start when this activity is the task root.
                if (isFromOut) {
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                }
                UserHomePageActivity.this.finish();
                break;
            case R.id.top_bar_more://显示更多弹出菜单
                toggleMenu();
                break;
            case R.id.attend_num_layout://跳转到关注列表
                // Both count lists need a logged-in viewer. Otherwise the login screen opens,
                // tagged with this page as its source.
                if (MyApplication.getInstance().isLoggedIn()) {
                    if (userInfo != null) {
                        Intent intent = new Intent(this, MyActivity.class);
                        intent.putExtra("my_type", 0);
                        intent.putExtra("user_id", userId);
                        intent.putExtra("user_nickname", userInfo.getNickName());
                        startActivity(intent);
                    }
                } else {
                    UiUtil.startLoginActivity(this, null, "个人主页");
                }
                break;
            case R.id.attended_num_layout: //跳转到粉丝列表
                if (MyApplication.getInstance().isLoggedIn()) {
                    if (userInfo != null) {
                        Intent intent = new Intent(this, MyActivity.class);
                        intent.putExtra("my_type", 1);
                        intent.putExtra("user_id", userId);
                        intent.putExtra("user_nickname", userInfo.getNickName());
                        startActivity(intent);
                    }
                } else {
                    UiUtil.startLoginActivity(this, null, "个人主页");
                }
                break;
            case R.id.user_home_reward_btn:
                if (userInfo != null) {
                    // userInfo is non-null whenever the reward section is visible, because
                    // loadRewardStatus sets mCanBeRewardResult in the same callback that shows it.
                    // The dialog calls back onCommentRequested.
                    RewardDialog dialog = new RewardDialog(this, R.style.reward_dialog, userInfo, 400, userInfo.userId, mCanBeRewardResult.item.tipUser, this);
                    dialog.show();
                }
                break;
            case R.id.user_home_reward_goto_rank:
                if (userInfo != null) {
                    StatisticsUtil.onEvent(this, "reward_goto_rank_enter", "param", "个人主页");
                    startActivity(new Intent(this, RewardRankActivity.class).putExtra("user", userInfo));
                }
                break;

            case R.id.auth_type_name:
                StatisticsUtil.onEvent(this, "homepage_click_authtype", (String) null);
                // Opens a fixed in-app link describing authentication types, after logging a
                // statistics event.
                UiUtil.openUrl(this, "selbezo://2/83011");
                break;
            case R.id.workshop:
                // apiStudio is the workshop this user belongs to. loadUserInfo shows the button
                // only when it has a name.
                if (userInfo != null && userInfo.apiStudio != null) {//跳转到工坊主页
                    Intent intent = new Intent(this, WorkshopHomePageActivity.class);
                    intent.putExtra("workshopId", userInfo.apiStudio.id);
                    startActivity(intent);
                }
                break;
            case R.id.attention_btn://关注
                toggleAttend();
                break;
            case R.id.private_msg_btn://私信
                sendPrivateMessage();
                break;
            case R.id.menu_item_share://分享
                // The three menu entries clear isMenuShowing along with hiding the menu, so the
                // back key and dispatchTouchEvent agree that it is closed.
                isMenuShowing = false;
                mMenu.setVisibility(View.GONE);
                shareHomePage();
                break;
            case R.id.menu_item_setting://设置
                isMenuShowing = false;
                mMenu.setVisibility(View.GONE);
                // For another user, the profile is attached. On one's own page nothing is attached
                // and the same screen edits one's own settings.
                Intent intent = new Intent(this, com.duowan.groundhog.mctools.activity.login.UserSettings.class);
                if (userInfo != null && !isSelf()) {
                    intent.putExtra("userInfo", userInfo);
                }
                startActivity(intent);
                break;
            case R.id.menu_item_black://黑名单
                isMenuShowing = false;
                // toggleBlacklist may open a confirmation dialog. The menu is hidden right after
                // the call either way.
                toggleBlacklist();
                mMenu.setVisibility(View.GONE);
                break;
            default:
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the menu is open, back only closes the menu and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && isMenuShowing) {
            toggleMenu();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && isFromOut) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        // If this is the last activity in its task, as with a link or notification launch,
        // MainActivity is started so leaving does not close the app.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        super.finish();
    }

    /**
     * 显示拉黑名单的按钮确认框
     */
    private void showBlacklistConfirmDialog() {
        // Reusing one Dialog keeps repeated taps from stacking several confirmation windows.
        if (blackDialog == null) {
            blackDialog = new Dialog(this, R.style.loading_dialog);
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.dialog_message_confirm, null);
        TextView message = (TextView) v.findViewById(R.id.dialog_content);
        message.setText(R.string.blacklist_pull_confirm);

        Button okBtn = (Button) v.findViewById(R.id.ok);
        Button cancelBtn = (Button) v.findViewById(R.id.cancel);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Relation type 5 is used both here and in toggleBlacklist's removal, so it stands
                // for the blacklist relation.
                ApiClient.getInstance().addRelation(5, userId,
                        new ApiCallback2<ApiResponse>() {

                            @Override
                            public boolean shouldAbort() {
                                // Each callback in this class aborts once the activity is
                                // finishing, so results are not applied to a page that is closing.
                                return isFinishing();
                            }

                            @Override
                            public void onSuccess(ApiResponse result) {
                                if (result.isSuccess()) {
                                    ToastUtil.showToast(getApplicationContext(),
                                            "已拉入黑名单", toastDuration);
                                    // Blacklisting also clears both follow flags locally, so the
                                    // button redraws as not followed without waiting for
                                    // loadUserRelative.
                                    if (relative != null) {
                                        relative.black = 1;
                                        relative.attend = 0;
                                        relative.attended = 0;
                                    }
                                    refreshAttendButton();
                                    // The server decides again whether following and private
                                    // messages are allowed. Those two loads refresh the cached
                                    // error strings the buttons check.
                                    loadAttendStatus();
                                    loadPrivateMsgStatus();
                                } else {
                                    ToastUtil.showToast(getApplicationContext(),
                                            result.getMsg(), toastDuration);
                                }
                            }

                            @Override
                            public void onError(int code, String msg) {
                                ToastUtil.showToast(getApplicationContext(), msg, toastDuration);
                            }
                        });
                // The dialog closes as soon as the request is sent. The outcome arrives later as a
                // toast.
                blackDialog.dismiss();//拉入黑名单
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                blackDialog.dismiss();
            }
        });
        Display display = this.getWindowManager().getDefaultDisplay();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The dialog is 83% of the display width. For example, a 1080px screen gives (int)(896.4)
        // = 896px.
        layoutParams.width = (int) (display.getWidth() * 0.83);
        blackDialog.setCanceledOnTouchOutside(true);
        blackDialog.setCancelable(true);
        blackDialog.setContentView(v, layoutParams);
        blackDialog.show();
    }

    private void toggleBlacklist() {
        // The order of checks is network, then login, then relation state. A null relative means
        // loadUserRelative has not answered yet, and the tap is ignored.
        if (!NetToolUtil.isNetworkAvailable(this)) {
            ToastUtil.showToastRes(getApplicationContext(), R.string.connect_net, toastDuration);
            return;
        }
        if (!MyApplication.getInstance().isLoggedIn()) {
            UiUtil.startLoginActivity(this, getResources().getString(R.string.comment_need_login_tips), "个人主页");
        } else if (relative == null) {
            return;
        } else if (relative.black == 1) {
            // 移出黑名单不需要确认
            ApiClient.getInstance().removeRelation(5, userId,
                    new ApiCallback2<ApiResponse>() {

                        @Override
                        public boolean shouldAbort() {
                            return isFinishing();
                        }

                        @Override
                        public void onSuccess(ApiResponse result) {
                            if (result.isSuccess()) {
                                ToastUtil.showToast(getApplicationContext(),
                                        "已移出黑名单", toastDuration);
                                // Removal resets all flags, refreshes the buttons, then reloads
                                // follow permission, message permission and counts, since
                                // blacklisting can change each of them.
                                relative.black = 0;
                                relative.attend = 0;
                                relative.attended = 0;
                                refreshAttendButton();
                                loadAttendStatus();
                                loadPrivateMsgStatus();
                                loadRelaCount();
                            } else {
                                ToastUtil.showToast(getApplicationContext(),
                                        result.getMsg(), toastDuration);
                            }
                        }

                        @Override
                        public void onError(int code, String msg) {
                            ToastUtil.showToast(getApplicationContext(), msg, toastDuration);
                        }
                    });
        } else {
            showBlacklistConfirmDialog();// 拉入黑名单需要确认框
        }
    }

    private void toggleAttend() {
        if (!NetToolUtil.isNetworkAvailable(this)) {
            ToastUtil.showToastRes(getApplicationContext(), R.string.connect_net, toastDuration);
            return;
        }
        if (!MyApplication.getInstance().isLoggedIn()) {
            UiUtil.startLoginActivity(this, getResources().getString(R.string.comment_need_login_tips), "个人主页");
        } else if (relative == null) {
            return;
        } else if (relative.attend == 1) {
            // relative.attend == 1 means the viewer already follows this user, so the tap
            // unfollows. Relation type 1 is used for the follow relation in both directions.
            StatisticsUtil.onEvent(this, "homepage_attend", (String) null);
            ApiClient.getInstance().removeRelation(1, userId,
                    new ApiCallback2<ApiResponse>() {

                        @Override
                        public boolean shouldAbort() {
                            return isFinishing();
                        }

                        @Override
                        public void onSuccess(ApiResponse result) {
                            if (result.isSuccess()) {
                                ToastUtil.showToast(getApplicationContext(),
                                        "已取消关注", toastDuration);
                                // Only the local flag is flipped. The follow and fan numbers are
                                // fetched again instead of being adjusted by one.
                                relative.attend = 0;
                                refreshAttendButton();
                                loadRelaCount();
                            } else {
                                ToastUtil.showToast(getApplicationContext(),
                                        result.getMsg(), toastDuration);
                            }
                        }

                        @Override
                        public void onError(int code, String msg) {
                            ToastUtil.showToast(getApplicationContext(), msg, toastDuration);
                        }
                    });
        } else {
            StatisticsUtil.onEvent(this, "homepage_unattend", (String) null);
            // A non-empty errAttendStatus comes from loadAttendStatus. It blocks the follow
            // request and shows the server's reason instead.
            if (errAttendStatus != null && !errAttendStatus.isEmpty()) {
                ToastUtil.showToast(getApplicationContext(), errAttendStatus, toastDuration);
                return;
            }
            ApiClient.getInstance().addRelation(1, userId,
                    new ApiCallback2<ApiResponse>() {

                        @Override
                        public boolean shouldAbort() {
                            return isFinishing();
                        }

                        @Override
                        public void onSuccess(ApiResponse result) {
                            if (result.isSuccess()) {
                                ToastUtil.showToast(getApplicationContext(),
                                        "关注成功", toastDuration);
                                // The local flag is set to followed so refreshAttendButton can
                                // redraw at once. The counts are fetched again.
                                relative.attend = 1;
                                refreshAttendButton();
                                loadRelaCount();
                            } else {
                                ToastUtil.showToast(getApplicationContext(),
                                        result.getMsg(), toastDuration);
                            }
                        }

                        @Override
                        public void onError(int code, String msg) {
                            ToastUtil.showToast(getApplicationContext(), msg, toastDuration);
                        }
                    });

        }

    }

    private void sendPrivateMessage() {
        if (!NetToolUtil.isNetworkAvailable(this)) {
            ToastUtil.showToastRes(getApplicationContext(), R.string.connect_net, toastDuration);
            return;
        }
        // A non-empty errPrivateMsg from loadPrivateMsgStatus blocks the chat screen and shows the
        // server's reason.
        if (!MyApplication.getInstance().isLoggedIn()) {
            UiUtil.startLoginActivity(this, getResources().getString(R.string.comment_need_login_tips), "个人主页");
        } else if (errPrivateMsg != null && !errPrivateMsg.isEmpty()) {
            ToastUtil.showToast(getApplicationContext(), errPrivateMsg, toastDuration);
        } else {
            // 打开私信聊天界面
            Intent msgIntent = new Intent(this, PrivateChatMainActivity.class);
            // The chat screen receives the target id plus profile fields. Each field is null while
            // userInfo has not loaded.
            msgIntent.putExtra("sendUserId", userId);
            msgIntent.putExtra("signature", userInfo == null ? null : userInfo.getSignature());
            msgIntent.putExtra("avatarUrl", userInfo == null ? null : userInfo.getAvatarUrl());
            msgIntent.putExtra("nickName", userInfo == null ? null : userInfo.getNickName());
            startActivity(msgIntent);
        }

    }

    /**
     * 分享当前用户主页
     */
    private void shareHomePage() {
        // The share text needs the nickname, so nothing happens before the profile has loaded.
        if (userInfo == null) {
            return;
        }
        StatisticsUtil.onEvent(UserHomePageActivity.this, "user_share_others_homepage", "分享他人主页");
        // The return button is hidden only while the header's drawing cache is built, so it does
        // not appear in the card image. It is shown again right after.
        mReturnBack.setVisibility(View.INVISIBLE);
        View layout = findViewById(R.id.user_layout);
        layout.buildDrawingCache();
        // The bitmap is taken from the drawing cache of the user info layout, which is what the
        // share card shows.
        Bitmap cache = layout.getDrawingCache(); // 从当前View中获取Bitmap
        mReturnBack.setVisibility(View.VISIBLE);
        String tagUrl = "http://share.example/box/user/shareV2/1/" + userId + ".html";
        ShareEntity entity = new ShareEntity();
        entity.setTitle(userInfo.getNickName() + "的个人空间分享");
        entity.setContent("哇哦，这是" + userInfo.getNickName() + "的个人空间哦，快来MC盒子关注Ta吧！");
        entity.setTagUrl(tagUrl);
        // When no bitmap could be captured, the method shows a toast and returns before saving
        // anything.
        if (cache == null) {
            ToastUtil.showToast(this, "加载分享内容失败，请重试！");
            return;
        }
        // The current time in the file name gives each share its own file.
        File cardFile = UiUtil.saveBitmapToUserDir(cache,
                "usercard_" + System.currentTimeMillis());
        entity.setImgUrl(cardFile.toString());
        // The cache is released only after the bitmap has been written to the file.
        layout.destroyDrawingCache();
        Intent intent = new Intent(this, SharePlaformActivity.class);
        intent.putExtra("ShareEntity", entity);
        startActivity(intent);

    }

    /**
     * 右上角弹出菜单是否显示
     */
    private boolean isMenuShowing = false;

    private void toggleMenu() {

        // Flips the flag and the visibility together. Other paths that hide mMenu also clear
        // isMenuShowing.
        if (isMenuShowing) {
            isMenuShowing = false;
            mMenu.setVisibility(View.GONE);
        } else {
            isMenuShowing = true;
            mMenu.setVisibility(View.VISIBLE);
        }
    }

    private void loadData() {
        // Without a network, no request is sent at all. The name field shows the load-error text
        // instead.
        if(NetToolUtil.isNetworkAvailable(this)){
        loadUserInfo();
        loadUserSettings();
        loadRelaCount();
        loadMedals();
        loadWorkCount();
        loadRewardStatus();
        // Relation, follow permission and message permission only make sense for a logged-in
        // viewer looking at someone else.
        if (MyApplication.getInstance().isLoggedIn() && !isSelf()) {
            loadUserRelative();
            loadAttendStatus();
            loadPrivateMsgStatus();
        }
        }else{
            mName.setText(R.string.userhome_resource_load_error);
            ToastUtil.showToastRes(getApplicationContext(), R.string.connect_net,toastDuration );

        }
    }

    /**
     * 获取是否可打赏
     */
    private void loadRewardStatus() {
        // Errors are ignored, so the reward section stays hidden when this request fails.
        RewardApi.getInstance().fetchCanBeReward(MyApplication.getInstance().getCookies(), this.userId, new RewardCallback<CanBeRewardResult>() {
            @Override
            public void onError(int errorCode, String errorMsg) {
            }

            @Override
            public void onSuccess(CanBeRewardResult response) {
                if (isFinishing())
                    return;
                // The section is shown only when the response names a tip user.
                if (response != null && response.item != null && response.item.tipUser != null) {//可打赏
                    //展示打赏部分
                    mCanBeRewardResult = response;
                    mReward.setVisibility(View.VISIBLE);
                    // The button is enabled only when the tip user is not the viewer. One's own
                    // page shows the section with the button left as it was.
                    if(response.item.tipUser.userId != MyApplication.getInstance().getLoginUserId()){
                        mRewardBtn.setEnabled(true);
                    }
                }
            }

            @Override
            public boolean shouldAbort() {
                return isFinishing();
            }
        });
    }

    private void loadWorkCount() {
        ApiClient.getInstance().fetchWorkCount(userId, new ApiCallback2<UserWorkCountRespone>() {
            @Override
            public boolean shouldAbort() {
                return isFinishing();
            }

            @Override
            public void onSuccess(UserWorkCountRespone response) {
                if (response != null) {
                    // Tab 0's title gains the count. For example, a count of 12 gives the works
                    // label followed by " 12".
                    mTapBar.setTabTitle(0, "作品 " + response.count);
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
            }

        });
    }

    private void loadMedals() {
        ApiClient.getInstance().fetchMedals(userId, new ApiCallback2<ApiResponse<UserMedalResult>>() {
            @Override
            public boolean shouldAbort() {
                return isFinishing();
            }

            @Override
            public void onSuccess(ApiResponse<UserMedalResult> response) {
                // Medals are shown only for a successful response with a non-empty list. Otherwise
                // the medal layout keeps its initial state.
                if (response != null && response.isSuccess()) {
                    if (response.getResult() != null
                            && response.getResult().items != null
                            && response.getResult().items.size() > 0) {
                        showMedals(response.getResult().items);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                ToastUtil.showToast(UserHomePageActivity.this, msg);
            }
        });
    }

    public void showMedals(List<UserMedal> medalsData) {
        // With no medals, the outer medal row is hidden.
        if (medalsData == null || medalsData.size() <= 0) {
            mMedalOurLayout.setVisibility(View.GONE);
            return;
        }
        mMedalOurLayout.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (UserMedal medal : medalsData) {
            // Entries without an icon URL are skipped, so the number of icons can be smaller than
            // the list.
            if (medal == null || medal.medal == null || StringUtil.isBlank(medal.medal.iconUrl)) {
                continue;
            }
            View medalImage = inflater.inflate(R.layout.homepage_medal_image, null);
            // Every icon opens the same medal screen for this user. It carries the nickname only
            // if the profile has loaded by the time of the tap.
            medalImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatisticsUtil.onEvent(UserHomePageActivity.this, "homepage_click_medal", (String) null);
                    Intent i = new Intent(UserHomePageActivity.this, MedalActivity.class);
                    i.putExtra("userId", userId);
                    if (userInfo != null) {
                        i.putExtra("userName", userInfo.getNickName());
                    }
                    startActivity(i);
                }
            });
            ImageView iv = (ImageView) medalImage.findViewById(R.id.image);
            ImageLoader.load(this, medal.medal.iconUrl, iv, true);
            mMedalLayout.addView(medalImage);
        }
    }

    private void loadUserInfo() {
        ApiClient.getInstance().fetchUserSimple(userId, new ApiCallback2<UserSimple>() {
            @Override
            public boolean shouldAbort() {
                return isFinishing();
            }

            @Override
            public void onSuccess(UserSimple response) {
                MyApplication application = MyApplication.getInstance();
                // A missing profile leaves the name field showing the load-error text. No other
                // header view is touched.
                if (response == null || response.getUserSimple() == null) {
                    mName.setText(R.string.userhome_resource_load_error);
                    return;
                }
                // All rendering is wrapped so that a failure on a bad field is logged as a
                // statistics event instead of crashing the page.
                try {
                    userInfo = response.getUserSimple();
                    // When the viewer opens their own page, the fresh profile replaces the app's
                    // cached login user info.
                    if (application != null && userInfo.getUserId() == application.getLoginUserId()) {
                        application.setUserInfo(userInfo);
                    }

                    // The auth label is shown only for authenticated users with a non-blank auth
                    // text, and hidden in every other case.
                    if (userInfo.isAuthed()) {//是否认证用户
                        if (!StringUtil.isBlank(userInfo.authTypeImgUrl)) {
                            mAuthTypeImg.setVisibility(View.VISIBLE);
                            ImageLoader.load(UserHomePageActivity.this, userInfo.authTypeImgUrl, mAuthTypeImg, true);
                        }
                        if (!StringUtil.isBlank(userInfo.getUserAuth())) {
                            mAuthTypeName.setVisibility(View.VISIBLE);
                            mAuthTypeName.setText(String.format("盒子认证：%s", userInfo.getUserAuth()));
                            mAuthTypeName.setVisibility(View.VISIBLE);

                        } else {
                            mAuthTypeName.setVisibility(View.GONE);
                        }
                    } else {
                        mAuthTypeName.setVisibility(View.GONE);
                    }
                    // The workshop button appears only when the user has a workshop with a
                    // non-blank name. A tap opens that workshop.
                    if (userInfo.apiStudio != null && !StringUtil.isBlank(userInfo.apiStudio.name)) {
                        mWorkShop.setVisibility(View.VISIBLE);
                        mWorkShop.setText(userInfo.apiStudio.name);
                    } else {
                        mWorkShop.setVisibility(View.GONE);
                    }
                    if (!StringUtil.isBlank(userInfo.getNickName())) {

                        // A non-empty permItemCodeStr turns on the VIP styling. A tap on the grade
                        // icon opens the grade screen, and a tap on the tag "vip_icon_big" opens
                        // the VIP center.
                        UserBadgeRenderer.setNicknameWithBadges(UserHomePageActivity.this, mName, userInfo, userInfo!=null && !TextUtils.isEmpty(userInfo.permItemCodeStr), true, true, false, new TagImageSpan.TagClickListener() {
                            @Override
                            public void onTagClick(View v, Object d) {
                                if (userInfo.gradeScore != null && userInfo.gradeScore.icon != null && userInfo.gradeScore.icon.equals(d)) {
                                    openGrade(userInfo.getUserId());
                                    StatisticsUtil.onEvent(UserHomePageActivity.this, "homepage_click_grade", (String) null);
                                }else{
                                    if("vip_icon_big".equals(d)){
                                       UiUtil.openVipCenterWithScroll(UserHomePageActivity.this, 2, false);
                                    }
                                }
                            }
                        }, false);
                    }

                    // The same permItemCodeStr test picks the VIP or the normal header background.
                    if (userInfo != null && !TextUtils.isEmpty(userInfo.permItemCodeStr)) {
                        mTopBgImg.setImageResource(R.drawable.user_homepage_top_bg_vip);
                    } else {
                        mTopBgImg.setImageResource(R.drawable.user_homepage_top_bg);
                    }

                    if (!StringUtil.isBlank(userInfo.getSignature())) {
                        mSigniture.setText(userInfo.getSignature());
                    }
                    // A blank URL, or the literal text "null", falls back to the default avatar.
                    if (StringUtil.isBlank(userInfo.getAvatarUrl())) {
                        mFace.setImageResource(R.drawable.user_profile_default);
                    } else {
                        String avatarUrl = userInfo.getAvatarUrl();
                        if (avatarUrl == null || avatarUrl.equals("null") || avatarUrl.trim().equals("")) {
                            mFace.setImageResource(R.drawable.user_profile_default);
                        } else {
                            ImageLoader.loadWithCallback(UserHomePageActivity.this, avatarUrl, mFace, new ImageLoader.ImageLoadCallback() {
                                @Override
                                public void onSuccess() {
                                    // The circle background is set only after the image has
                                    // loaded, so a failed load leaves the view as it was.
                                    mFace.setBackgroundResource(R.drawable.circle);
                                }

                                @Override
                                public void onError() {
                                }
                            });

                        }

                    }
                } catch (Exception e) {
                    // The fallbacks "null" keep the event text well formed when the name or avatar
                    // is missing. Example: "2-user id: 42, user name:null, user headurl:null".
                    String name = "null";
                    String headUrl = "null";
                    if (userInfo.getAvatarUrl() != null) {
                        headUrl = userInfo.getAvatarUrl();
                    }
                    if (userInfo.getNickName() != null) {
                        name = userInfo.getNickName();
                    }
                    StatisticsUtil.onEvent(
                            UserHomePageActivity.this,
                            "exception_userhomepage_getUserInfo",
                            String.format(
                                    "2-user id: %d, user name:%s, user headurl:%s",
                                    userInfo.getUserId(), name, headUrl));
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                // A failed request shows the same load-error text as a missing profile.
                mName.setText(R.string.userhome_resource_load_error);
            }
        });
    }

    private void loadUserSettings() {
        ApiClient.getInstance().fetchUserSettings(userId, new ApiCallback2<UserSettingsResult>() {

            @Override
            public boolean shouldAbort() {
                return isFinishing();
            }

            @Override
            public void onSuccess(UserSettingsResult result) {
                if (result != null) {
                    // onCommentRequested reads msgBoard from these settings. It stays null until
                    // this request succeeds.
                    userSettings = result.userSetting;
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                ToastUtil.showToast(getApplicationContext(), msg, toastDuration);
            }
        });
    }

    public void loadRelaCount() {
        ApiClient.getInstance().fetchRelaCount(userId, new ApiCallback2<ApiResponse<UserRelaCount>>() {

            @Override
            public boolean shouldAbort() {
                return isFinishing();
            }

            @Override
            public void onSuccess(ApiResponse<UserRelaCount> response) {
                if (response != null && response.isSuccess()) {
                    // refreshCounts writes "0" for both counts when the result is null.
                    relaCount = response.getResult();
                    refreshCounts();
                }

            }

            @Override
            public void onError(int errorCode, String msg) {
                ToastUtil.showToast(getApplicationContext(), msg, toastDuration);
            }
        });
    }

    private void loadUserRelative() {
        ApiClient.getInstance().fetchUserRelative(userId, new ApiCallback2<ApiResponse<UserRelativeResult>>() {

            @Override
            public boolean shouldAbort() {
                return isFinishing();
            }

            @Override
            public void onSuccess(ApiResponse<UserRelativeResult> response) {
                // An empty UserRelative replaces a missing relation, so the toggle methods stop
                // returning early once a successful answer has arrived.
                if (response.isSuccess()) {
                    UserRelativeResult result = response.getResult();
                    if (result != null && result.userRelaWrap != null
                            && result.userRelaWrap.userRela != null) {
                        relative = result.userRelaWrap.userRela;
                    } else {
                        relative = new UserRelative();
                    }
                    refreshAttendButton();
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                ToastUtil.showToast(getApplicationContext(), msg, toastDuration);
            }
        });
    }

    public void loadPrivateMsgStatus() {
        ApiClient.getInstance().fetchPrivateMsgStatus(userId, new ApiCallback2<ApiResponse>() {

            @Override
            public boolean shouldAbort() {
                return isFinishing();
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // null means messaging is allowed. On refusal, the server message is kept for
                // sendPrivateMessage. Network errors keep the previous value.
                if (response.isSuccess()) {
                    errPrivateMsg = null;
                } else {
                    errPrivateMsg = response.getMsg();
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
            }
        });
    }

    public void loadAttendStatus() {
        ApiClient.getInstance().fetchAttendStatus(userId, new ApiCallback2<ApiResponse>() {
            @Override
            public boolean shouldAbort() {
                return isFinishing();
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // Same pattern as loadPrivateMsgStatus. The kept message is shown by toggleAttend
                // in place of a follow request.
                if (response.isSuccess()) {
                    errAttendStatus = null;
                } else {
                    errAttendStatus = response.getMsg();
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
            }
        });
    }

    public void refreshCounts() {
        // followsCount goes to the follow number and fansCount to the fan number.
        if (relaCount != null) {
            mAttendNumTxt.setText(String.valueOf(relaCount.followsCount));
            mAttendedNumTxt.setText(String.valueOf(relaCount.fansCount));
        } else {
            mAttendNumTxt.setText("0");
            mAttendedNumTxt.setText("0");
        }
    }

    public void refreshAttendButton() {
        // While relative is null the buttons keep their layout state. A blacklisted user always
        // shows the plain follow style and the unblock label, whatever attend says.
        if (relative != null) {
            if (relative.black == 1) {
                mBlackBtn.setText("移出黑名单");
                Drawable iconDrawable = this.getResources().getDrawable(R.drawable.homepage_follow);
                // setCompoundDrawables draws only within the bounds a drawable already has, so the
                // bounds are set to the drawable's minimum size first.
                iconDrawable.setBounds(0, 0, iconDrawable.getMinimumWidth(), iconDrawable.getMinimumHeight());
                mAttendBtn.setCompoundDrawables(iconDrawable, null, null, null);
                mAttendBtn.setText("关注");
                mAttendBtn.setTextColor(0xffffe93d);
            } else {
                mBlackBtn.setText("拉黑名单");
                if (relative.attend == 1) {
                    // The followed state uses the auth_type_icon drawable with white text. The
                    // unfollowed states use homepage_follow with yellow text.
                    Drawable iconDrawable = this.getResources().getDrawable(R.drawable.auth_type_icon);
                    iconDrawable.setBounds(0, 0, iconDrawable.getMinimumWidth(), iconDrawable.getMinimumHeight());
                    mAttendBtn.setCompoundDrawables(iconDrawable, null, null, null);
                    mAttendBtn.setText("已关注");
                    mAttendBtn.setTextColor(0xffffffff);
                } else {
                    Drawable iconDrawable = this.getResources().getDrawable(R.drawable.homepage_follow);
                    iconDrawable.setBounds(0, 0, iconDrawable.getMinimumWidth(), iconDrawable.getMinimumHeight());
                    mAttendBtn.setCompoundDrawables(iconDrawable, null, null, null);
                    mAttendBtn.setText("关注");
                    mAttendBtn.setTextColor(0xffffe93d);
                }
            }
            mAttendLayout.invalidate();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When a screen started with request code 0 returns and the viewer is logged in, the
        // relation and both permission checks are loaded again. The counts and profile are not
        // reloaded.
        if (requestCode == 0 && MyApplication.getInstance().isLoggedIn()) {
            loadUserRelative();
            loadAttendStatus();
            loadPrivateMsgStatus();
        }
    }

    /**
     * Builds the three tab fragments. The works and posts fragments receive msgHandler and can ask
     * to jump to the about page.
     */
    class HomePagerAdapter extends FragmentPagerAdapter {

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Reuses a cached fragment, so the same index always maps to one instance within this
            // activity.
            Fragment fragment = pagerFragments.get(i);
            if (fragment == null) {
                switch (i) {
                    case 0:
                        fragment = new MineWorksFragment(userId, msgHandler, true);
                        break;
                    case 1:
                        fragment = new UserPostReplyFragment(userId, msgHandler, true);
                        break;
                    case 2:
                        fragment = new UserHomeAboutFragment(UserHomePageActivity.this, userId);
                        break;
                }
                // Only indices 0 to 2 create a fragment, matching getCount.
                pagerFragments.put(i, fragment);
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int i) {
            // After a restore, the FragmentManager may return an existing fragment without calling
            // getItem. The map is overwritten with that instance so handleScroll casts the live
            // fragment.
            Fragment fragment = (Fragment) super.instantiateItem(container, i);
            pagerFragments.put(i, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;

        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float x, int offset) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab strip's highlight in step with swipes. Only the posts page logs a
        // statistics event.
        mTapBar.setCurrentItem(position);
        if (position == 1) {
            StatisticsUtil.onEvent(this, "m_TopicsPost", (String) null);
        }

    }

    /**
     * Set by loadAttendStatus. null or empty means following is allowed.
     */
    private String errAttendStatus;

    /**
     * The collapse range in pixels, computed lazily the first time handleScroll runs while the top
     * image is visible. Example: a 300px user layout minus 50dp (150px at density 3) gives 150.
     */
    private int max_topbar_height;

    /**
     * Tracks whether the shade fade-in has run, so the animation starts once per collapse.
     */
    private boolean shadeShown;

    @Override
    public void onCommentRequested() {
        // The message board opens only if settings have loaded and msgBoard is 1. Otherwise, or
        // while the activity is finishing, a toast says the board is closed.
        if (!isFinishing() && userSettings != null && userSettings.msgBoard == 1) {
            Intent intent = new Intent(this, UserMessageActivity.class);
            intent.putExtra("userId", userId);
            intent.putExtra("rewardFlag", true);
            intent.putExtra("userName",userInfo == null ? null : userInfo.getNickName());
            startActivity(intent);
        } else {
            ToastUtil.showToast(this, "Ta没有打开留言板！");
        }
    }

    /**
     * Screen coordinates, so the result compares directly with MotionEvent.getRawX/getRawY.
     * Example: a 50x40 view at (100, 200) gives RectF(100, 200, 150, 240).
     */
    public static RectF getViewRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        return new RectF(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * scrollY is the finger's vertical movement since the last event. Negative means moving up,
     * which collapses the header. Returns true when the header or a fragment header took the
     * movement.
     */
    private boolean handleScroll(int scrollY) {
        try {
            // A zero delta changes nothing, so it is never reported as consumed.
            if (scrollY == 0) {
                return false;
            }
            if (mTopBarImg.getVisibility() == View.VISIBLE) {
                if (max_topbar_height == 0) {
                    max_topbar_height = mLayoutUserInfo.getHeight() - DensityUtil.dip2px(this, 50);
                }
                // Example: padding -100 and scrollY -30 give -130. With max_topbar_height 120,
                // that clamps to -120. A positive result clamps to 0.
                int paddingTop = mTopBarImg.getPaddingTop() + scrollY;
                if (paddingTop < -max_topbar_height) {
                    paddingTop = -max_topbar_height;
                } else if (paddingTop > 0) {
                    paddingTop = 0;
                }
                // Moving up shrinks the header first. Only once the padding stops changing at the
                // lower bound does the shade check below run.
                if (scrollY < 0) {
                    if (paddingTop != mTopBarImg.getPaddingTop()) {
                        mTopBarImg.setPadding(0, paddingTop, 0, 0);
                        return true;
                    }
                    //显示顶部bar
                    if (paddingTop < -max_topbar_height + shadeOffset && !shadeShown) {
                        shadeShown = true;
                        mShade.setVisibility(View.VISIBLE);
                        mShade.startAnimation(AnimationUtils
                                .loadAnimation(this, R.anim.topbar_faded));
                        mUserName.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Moving down expands the header only when the current tab's list is scrolled
                    // to its very top. Otherwise the list scrolls normally.
                    ListView listView = null;
                    int index = pager.getCurrentItem();
                    if (index == 2) {
                        // Tabs 0 and 1 fall back to the about page's list when they have none of
                        // their own yet.
                        listView = ((UserHomeAboutFragment) pagerFragments.get(2)).getListView();
                    } else if (index == 1) {
                        listView = ((UserPostReplyFragment) pagerFragments.get(1)).getCurrentListView();
                        if (listView == null) {
                            listView = ((UserHomeAboutFragment) pagerFragments.get(2)).getListView();
                        }
                    } else if (index == 0) {
                        listView = ((MineWorksFragment) pagerFragments.get(0)).getListView();
                        if (listView == null) {
                            listView = ((UserHomeAboutFragment) pagerFragments.get(2)).getListView();
                        }
                    }
                    if (listView != null) {
                        View child = listView.getChildAt(0);
                        // The first item being visible with its top at 0 means the list cannot
                        // scroll any further up.
                        if (listView.getFirstVisiblePosition() == 0
                                && child != null && child.getTop() == 0) {
                            // Once the header is opened past the shade threshold, the shade and
                            // the small user name are hidden again and the next collapse can
                            // re-run the fade.
                            if (paddingTop > -max_topbar_height + shadeOffset) {
                                shadeShown = false;
                                mShade.setVisibility(View.GONE);
                                mShade.clearAnimation();
                                mUserName.setVisibility(View.GONE);
                            }
                            // The works and posts fragments get the first chance to scroll their
                            // own header. The top image moves only if they decline.
                            if (pager.getCurrentItem() == 0) {
                                if (((MineWorksFragment) pagerFragments.get(0)).scrollHeaderBy(scrollY)) {
                                    return true;
                                }
                            }
                            if (pager.getCurrentItem() == 1) {
                                if (((UserPostReplyFragment) pagerFragments.get(1)).scrollHeaderBy(scrollY)) {
                                    return true;
                                }
                            }
                            if (paddingTop != mTopBarImg.getPaddingTop()) {
                                mTopBarImg.setPadding(0, paddingTop, 0, 0);
                                return true;
                            }
                        }

                    }

                }
            }
            // When the header is fully collapsed and the finger moves down, tabs 0 and 1 may still
            // scroll their own header. The same happens when the top image is not visible.
            if (scrollY >= 0 && -max_topbar_height == mTopBarImg.getPaddingTop() && pager.getCurrentItem() == 0) {
                //scroll header
                if (((MineWorksFragment) pagerFragments.get(0)).scrollHeaderBy(scrollY)) {
                    return true;
                }
            }
            if (scrollY >= 0 && -max_topbar_height == mTopBarImg.getPaddingTop() && pager.getCurrentItem() == 1) {
                //scroll header
                if (((UserPostReplyFragment) pagerFragments.get(1)).scrollHeaderBy(scrollY)) {
                    return true;
                }
            }
        } catch (NullPointerException ne) {
            // Casts of missing fragments throw here when a page has not been created yet. The
            // event is then treated as not consumed.
            ne.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Raw screen coordinates are used to hit-test mMore and mMenu against getViewRect.
        float x = ev.getRawX();
        float y = ev.getRawY();
        // Touches on the more button skip drag handling. The baseline marker is reset so a later
        // move does not produce a jump.
        if (getViewRect(mMore).contains(x, y)) {
            x0 = -1000;
            y0 = -1000;
            return super.dispatchTouchEvent(ev);
        }
        RectF menurect = getViewRect(mMenu);
        // A touch outside the open menu closes it and is still delivered to the view underneath.
        if (isMenuShowing && !menurect.contains(x, y)) {
            mMenu.setVisibility(View.GONE);
            isMenuShowing = false;
            x0 = -1000;
            y0 = -1000;
            return super.dispatchTouchEvent(ev);
        }

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (mvelocityTracker == null) {

                // One tracker is obtained and reused. Later presses only clear it.
                mvelocityTracker = VelocityTracker.obtain();
            } else {
                mvelocityTracker.clear();
            }
            mvelocityTracker.addMovement(ev);

            // x0 and y0 use getX/getY, so deltas below come from the same coordinate space as the
            // following moves.
            x0 = ev.getX();
            y0 = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE || ev.getAction() == MotionEvent.ACTION_UP) {
            // After the marker, the first move only sets a new baseline, giving a zero delta.
            if (x0 == -1000 && y0 == -1000) {
                x0 = ev.getX();
                y0 = ev.getY();
            }

            // The deltas are between consecutive events, not from the press. Example: y0 500 and y
            // 470 give totalDy -30, which collapses the header by 30px.
            int totalDx = (int) (ev.getX() - x0);
            int totalDy = (int) (ev.getY() - y0);
            x0 = ev.getX();
            y0 = ev.getY();
            if (mvelocityTracker != null) {
                mvelocityTracker.addMovement(ev);
                // Velocity is computed in pixels per second.
                mvelocityTracker.computeCurrentVelocity(1000);//计算瞬时速度
            }

            // Only mostly vertical moves reach handleScroll. Despite its name, xVelocity holds the
            // Y velocity, and the event is withheld from children only when handleScroll consumed
            // it and that velocity exceeds 50 (downward). In every other case it is still
            // dispatched.
            if (Math.abs(totalDy) > Math.abs(totalDx) && handleScroll(totalDy)) {
                if (mvelocityTracker != null) {
                    float xVelocity = mvelocityTracker.getYVelocity();
                    if (xVelocity > 50) {
                        return true;
                    }
                }
            }
        } else if (3 == ev.getAction()) {
            // Action value 3 is ACTION_CANCEL. Only then is the tracker released. ACTION_UP keeps
            // it for reuse on the next press.
            recycleVelocityTracker();
        }


        return super.dispatchTouchEvent(ev);
    }

    public void openGrade(long userId) {
        // Opens the grade screen for the given id. It is reached from the grade icon in the
        // nickname badges.
        Intent intent = new Intent(this, MyGradeActivity.class);
        intent.putExtra("userId", userId);
        startActivity(intent);
    }


    /**
     * 释放拖动速度对象
     */
    private void recycleVelocityTracker() {
        // Nulling the field after recycle makes the next ACTION_DOWN obtain a fresh tracker
        // instead of touching a recycled one.
        if (mvelocityTracker != null) {
            mvelocityTracker.recycle();
            mvelocityTracker = null;
        }
    }
}
