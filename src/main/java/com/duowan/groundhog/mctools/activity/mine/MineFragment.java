/*
 * Builds the "mine" tab of the main activity. It shows a profile header, follow, fan, work and
 * comment counts, unread-message and resource-group badges, the wallet balance and an activity tip
 * bar, and routes taps on each row to other screens, often through login first. onCreate registers
 * the fragment as a PayApi observer. onActivityCreated binds views, reads the refresh interval and
 * registers login and card listeners. onResume and the visibility hint call refreshState, which
 * renders the header, loads the counts and starts the profile retry and guard loops on the shared
 * handler. refreshPending is set by pay events, the card observer and the VIP tap, and is consumed
 * later by loadGlobalCounts; onDestroy removes the guard and unregisters everything.
 */
package com.duowan.groundhog.mctools.activity.mine;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.ReadwCrashCatcher;
import com.duowan.groundhog.mctools.activity.MainActivity;
import com.duowan.groundhog.mctools.activity.about.AboutActivity;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.community.MyTopicsPostActivity;
import com.duowan.groundhog.mctools.activity.login.LoginManager;
import com.duowan.groundhog.mctools.activity.message.MessageBroadCastReceiver;
import com.duowan.groundhog.mctools.activity.message.MessageCenterActivity;
import com.duowan.groundhog.mctools.activity.message.MessageCenterPrefs;
import com.duowan.groundhog.mctools.activity.mycontribute.ContributeUtil;
import com.duowan.groundhog.mctools.activity.mycontribute.GuideMeActivity;
import com.duowan.groundhog.mctools.activity.mycontribute.MyContributeActivity;
import com.duowan.groundhog.mctools.activity.myfavorite.MyFavoriteActivity;
import com.duowan.groundhog.mctools.activity.myresource.MyResourceActivity;
import com.duowan.groundhog.mctools.activity.signin.SigninActivity;
import com.duowan.groundhog.mctools.activity.user.MedalActivity;
import com.duowan.groundhog.mctools.activity.user.ResourceGroupActivity;
import com.duowan.groundhog.mctools.activity.user.UserBadgeRenderer;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.duowan.groundhog.mctools.activity.wallet.MyWalletActivity;
import com.duowan.groundhog.mctools.activity.wallet.ranking.ActivityRankingMain;
import com.duowan.groundhog.mctools.activity.web.service.VideoManagerActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.TagImageSpan;
import com.selbezo.compat.RuleApiBridge;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.core.crash.LogRecorder;
import com.selbezo.model.entity.MessageGlobalCounts;
import com.selbezo.model.entity.UserRelaCount;
import com.selbezo.netapi.PayApi;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.persistence.MessageUpdateTimeCountsDao;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.StatisticsUtil;
import com.melvator.boxgamenative.MainWebActivity;

import java.util.Map;

/**
 * Implements OnClickListener so one switch in onClick serves every row bound in bindViews, and
 * PayApiObserver so balance and card events from PayApi arrive once onCreate has registered the
 * fragment.
 */
public class MineFragment extends BaseLoadingFragment implements View.OnClickListener, PayApi.PayApiObserver{

    ImageView profileImageView;
    ImageView resourceProfileImage;
    /**
     * Assigned by casting getActivity in onActivityCreated and set to null in onDestroy; callbacks
     * that touch it later rely on their isAdded checks.
     */
    MainActivity activity;
    TextView nameView;
    TextView signatureView;
    TextView  attentionCountView,fanCountView,
            workCountView,commentCountView;
    View loginLayout;
    private LoginManager.LoginStateListener loginListener;
    private CardUseObserver accountListener;
    LayoutInflater layoutInflater;
    /**
     * Set to true only when a relation-count response arrives while the fragment is still added.
     */
    boolean countsLoaded = false;
    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the fragment; the retry chain, the guard loop and the visibility work all run there.
     */
    Handler handler = new Handler();
    /**
     * Deferred request to reload global counts. The card observer, pay events and the VIP row set
     * it; onResume and the visibility runnable call loadGlobalCounts and then clear it.
     */
    private boolean refreshPending = false;
    /** onActivityCreated 完成后置为 true。 */
    private boolean activityReady = false;
    private View fansRedDot;
    /**
     * Looked up lazily in showResourceGroupTip rather than in bindViews.
     */
    private View resGroupRedDot;

    /**
     * Public entry that re-renders only the logged-in header. The isAdded check guards callers
     * outside the fragment lifecycle, and renderLoggedInProfile itself returns when no user is
     * logged in.
     */
    public void refreshProfile() {
        if (!isAdded()) return;
        renderLoggedInProfile();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The runnable runs later than the hint, and by then the fragment may have
                    // been detached.
                    if(!isAdded())
                    {
                        return;
                    }
                    long lastTime = MessageCenterPrefs.getLastRequestTime(activity);
                    // Example with the default 300000 ms interval: a last request 200000 ms ago
                    // takes the else branch, where only a pending refresh is honoured; 400000 ms
                    // ago triggers a full fetch.
                    if ((System.currentTimeMillis() - lastTime) > refreshIntervalMs) {
                        if (MyApplication.getInstance().isLoggedIn()) {
                            loadGlobalCounts();
                        }
                        checkWalletActivityTip();
                        // The timestamp is written even for a logged-out user, so the wallet tip
                        // check is throttled as well.
                        MessageCenterPrefs.setLastRequestTime(activity, System.currentTimeMillis());
                    } else {
                        if (refreshPending) {
                            loadGlobalCounts();
                            refreshPending = false;
                        }
                    }
                    // The sign-in guide appears once: message 1 is sent after 500 ms, and
                    // signinHandler shows the guide and then sets the flag that stops later sends.
                    if (!SettingsStore.isGuideSignin1(activity)) {
                        signinHandler.sendEmptyMessageDelayed(1, 500);
                    }
                    // Restarts the tip icon rocking, because stopWalletAnimation cleared it in
                    // onPause.
                    startWalletAnimation();
                    if (activityReady) {
                        refreshState();
                    }
                }
            });
        }
    }
    /**
     * Default of 5 × 60 × 1000 = 300000 ms; onActivityCreated replaces it with the interval from
     * MessageCenterPrefs.
     */
    private long refreshIntervalMs=5*60*1000;

    /**
     * Any message triggers the guide; the message code is not inspected. The flag is stored right
     * after showing, so the guide is not repeated.
     */
    Handler signinHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            showSigninGuide();
            SettingsStore.setGuideSignin1(getActivity(), true);
        }
    };

    /**
     * Shows a full-screen dialog without a title. Tapping the background dismisses it; the button
     * opens sign-in when logged in and login otherwise. Exceptions are printed and swallowed, so a
     * failure here only skips the guide.
     */
    public void showSigninGuide() {
        try {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View contentView = inflater.inflate(R.layout.guide_layout_signin, null);

            final Dialog dialog = new Dialog(activity, R.style.dialog_style_dust);
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            contentView.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isLogin = MyApplication.getInstance().isLoggedIn();
                    if(isLogin)
                    {
                        startActivity(new Intent(getActivity(), SigninActivity.class));
                    }else{
                        UiUtil.startLoginActivity(getActivity(), "", "我");
                    }
                    dialog.dismiss();
                }
            });
            // Android requires window features to be requested before setContentView, so this must
            // stay above the next line.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(contentView);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Outside touches are ignored, but the content fills the window and dismisses the
            // dialog on any tap anyway.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so the container does not supply layout params for the
        // layout's root.
        return inflater.inflate(R.layout.mine_layout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be MainActivity; any other host throws ClassCastException here.
        activity = (MainActivity) getActivity();
        layoutInflater = LayoutInflater.from(activity);
        // bindViews dereferences getView, which is non-null at this point because onCreateView
        // returned the inflated layout.
        bindViews();
        refreshIntervalMs = MessageCenterPrefs.getTabInterval(activity);
        StatisticsUtil.recordEvent(activity, "click_user", null);
        // Any login state change reloads global counts through loadGlobalCounts.
        loginListener = new LoginManager.LoginStateListener() {
            @Override
            public void onStateChanged() {
                loadGlobalCounts();
            }
        };
        LoginManager.getInstance().addListener(loginListener);
        // A used card only marks the counts as stale; the reload waits for the next resume or
        // visibility change.
        accountListener = new CardUseObserver() {
            @Override
            public void onCardUsed(long packId, int payType) { refreshPending = true; }
        };
        UiUtil.addListener(accountListener);
        // Set last, so the visibility runnable never calls refreshState before the views and
        // listeners above exist.
        activityReady = true;
    }

    /**
     * Looks up the views once and attaches this fragment as their click listener. The name,
     * signature and auth views are looked up again on each render.
     */
    private void bindViews(){
        loginLayout = getView().findViewById(R.id.login_layout);
        nameView = (TextView) getView().findViewById(R.id.name);
        loginLayout.setOnClickListener(this);
        signatureView = (TextView)getView().findViewById(R.id.user_signature);

        getView().findViewById(R.id.mine_myresource_layout).setOnClickListener(this);
        getView().findViewById(R.id.mine_collection_layout).setOnClickListener(this);
        getView().findViewById(R.id.mine_msg_layout).setOnClickListener(this);
        getView().findViewById(R.id.mine_video_layout).setOnClickListener(this);
        getView().findViewById(R.id.mine_medal_layout).setOnClickListener(this);
        getView().findViewById(R.id.mine_vip_layout).setOnClickListener(this);
        getView().findViewById(R.id.mine_ranking_layout).setOnClickListener(this);

        // Shows the VIP "new" badge while the stored flag is true; vipTipPref returns true if its
        // lookup fails.
        if (vipTipPref(activity, true)) {
            getView().findViewById(R.id.vip_new_tips).setVisibility(View.VISIBLE);
        }

        View mineXgameLayout = getView().findViewById(R.id.mine_xgame_layout);
        View gameNewTips = getView().findViewById(R.id.game_new_tips);
        // The game row is shown and clickable only when the option is enabled; its "new" badge
        // follows a separate stored flag.
        boolean naikuaiOn = SettingsStore.isNaikuaiOptionEnabled(activity);
        if (naikuaiOn) {
            mineXgameLayout.setVisibility(View.VISIBLE);
            mineXgameLayout.setOnClickListener(this);
            if(SettingsStore.isBoxGameNew(activity)) {
                gameNewTips.setVisibility(View.VISIBLE);
            } else {
                gameNewTips.setVisibility(View.GONE);
            }
        } else {
            mineXgameLayout.setVisibility(View.GONE);
        }

        getView().findViewById(R.id.mine_summit_layout).setOnClickListener(this);

        getView().findViewById(R.id.search_user_layout).setOnClickListener(this);

        attentionCountView = (TextView)getView().findViewById(R.id.my_attention_count);
        fanCountView = (TextView) getView().findViewById(R.id.my_fan_count);
        workCountView = (TextView)getView().findViewById(R.id.my_work_count);
        commentCountView = (TextView)getView().findViewById(R.id.my_comment_count);

        getView().findViewById(R.id.mine_res_group_layout).setOnClickListener(this);

        getView().findViewById(R.id.my_attention).setOnClickListener(this);
        getView().findViewById(R.id.my_fan).setOnClickListener(this);
        getView().findViewById(R.id.my_work).setOnClickListener(this);
        getView().findViewById(R.id.my_comment).setOnClickListener(this);

        getView().findViewById(R.id.mine_wallet_group_layout).setOnClickListener(this);

        // SRC_IN keeps only the spinner's shape and fills it with the yellow wallet colour.
        ProgressBar balanceProgress = (ProgressBar)getView().findViewById(R.id.progress_balance);
        balanceProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.my_wallet_yellow),
                PorterDuff.Mode.SRC_IN);

        fansRedDot = getView().findViewById(R.id.fans_red_dot);

        profileImageView = (ImageView)getView().findViewById(R.id.profile);
    }

    /**
     * volatile because the background thread in tryProfileRefresh writes it while the main thread
     * reads it.
     */
    private volatile boolean profileRefreshing = false;
    /**
     * Counts the scheduled retries; scheduleProfileRetry stops at 20, and a complete profile or a
     * guard heal resets it to 0.
     */
    private int profileRetry = 0;
    /**
     * Records that one server fill was started while only the signature was missing, so an empty
     * signature is then treated as final and does not trigger endless fetches.
     */
    private boolean profileSignPulled = false;

    /**
     * Full refresh. Login state is restored first so the render sees it; then come the header, the
     * message tip and both count requests. After that it starts a server fill, a retry chain and
     * the guard loop.
     */
    private void refreshState() {
        RuleApiBridge.ensureLoginReady();
        {
            // Logs a snapshot of the login state; the catch-all keeps logging from ever breaking
            // the refresh.
            try{ MyApplication a=MyApplication.getInstance(); Log.i("RuleApiBridge","mine.p E="+(a==null?"null":a.isLoggedIn())+" uid="+(a==null?-1:a.getLoginUserId())+" nick="+(a==null?"null":a.getNickname())+" avatar="+(a==null?"null":a.getAvatarUrl())+" hasSession="+RuleApiBridge.hasSession()); }catch(Throwable ignore){}
        }
        renderProfile();
        if(MessageCenterPrefs.hasUnread(activity)){
            // The unread flag comes from MessageCenterPrefs; loadGlobalCounts shows the tip as
            // well when the server reports unread messages.
            showMessageTip();
        }else{
            hideMessageTip();
        }
        // Besides the counts, this also refreshes the wallet balance when the network is up.
        loadRelaCounts();
        loadMessageCounts();
        tryProfileRefresh();
        scheduleProfileRetry();
        startProfileGuard();
    }

    /**
     * Holds the single guard runnable; while it is non-null, startProfileGuard does not start
     * another one.
     */
    private Runnable profileGuard;

    /**
     * Every 1500 ms it compares the application's login state with the backup values kept by
     * RuleApiBridge. On a mismatch it restores the login, re-renders and restarts the retry chain.
     * It reposts itself while the fragment is added, and onDestroy removes it.
     */
    private void startProfileGuard(){
        if(profileGuard != null){
            return;
        }
        profileGuard = new Runnable(){
            @Override
            public void run(){
                try{
                    if(!isAdded() || getView() == null){
                        return;
                    }
                    MyApplication app = MyApplication.getInstance();
                    String backupSign = RuleApiBridge.backupSignature();
                    String backupNick = RuleApiBridge.backupNickname();
                    // Lost login means the application reports logged out while the bridge still
                    // holds a session.
                    boolean lostLogin = (app == null || !app.isLoggedIn()) && RuleApiBridge.hasSession();
                    // A drift means the application value is blank while the bridge still holds a
                    // non-blank backup, which renderLoggedInProfile will copy back.
                    boolean signDrift = app != null && StringUtil.isBlank(app.getSignature()) && !StringUtil.isBlank(backupSign);
                    boolean nickDrift = app != null && StringUtil.isBlank(app.getNickname()) && !StringUtil.isBlank(backupNick);
                    if(lostLogin || signDrift || nickDrift){
                        try{ ReadwCrashCatcher.mark("MINE guard heal lostLogin=" + lostLogin + " sign=" + signDrift + " nick=" + nickDrift); }catch(Throwable ignore){}
                        RuleApiBridge.ensureLoginReady();
                        renderProfile();
                        // The count is reset so the healed state gets a full 20 retries.
                        profileRetry = 0;
                        scheduleProfileRetry();
                    }
                }catch(Throwable ignore){
                }
                try{
                    if(isAdded()){
                        // Reposting only while added ends the loop once the fragment is detached.
                        handler.postDelayed(this, 1500);
                    }
                }catch(Throwable ignore){
                }
            }
        };
        handler.postDelayed(profileGuard, 1500);
    }

    /**
     * Picks the logged-in or logged-out header and shows the follow/fan row only for a logged-in
     * user.
     */
    private void renderProfile() {
        if (getView() == null) return;
        try{ RuleApiBridge.ensureLoginReady(); }catch(Throwable ignore){}
        // Breadcrumb for crash reports; the avatar is logged only as "null" or its length, not the
        // URL.
        try{ MyApplication a = MyApplication.getInstance(); boolean e = a != null && a.isLoggedIn(); String n = a == null ? "" : a.getNickname(); String av = a == null ? "" : (a.getAvatarUrl() == null ? "null" : "len" + a.getAvatarUrl().length()); ReadwCrashCatcher.mark("MINE render E=" + e + " nick=" + n + " avatar=" + av + " retry=" + profileRetry); }catch(Throwable ignore){}
        if (MyApplication.getInstance().isLoggedIn()) {
            getView().findViewById(R.id.my_attention_layout).setVisibility(View.VISIBLE);
            renderLoggedInProfile();
        } else {
            getView().findViewById(R.id.my_attention_layout).setVisibility(View.GONE);
            showLoggedOutProfile();
        }
    }

    /**
     * The profile counts as complete when the user is logged in, nickname and avatar are
     * non-blank, and there is a signature or one pull was already made. Otherwise it re-renders,
     * refetches and reschedules every 700 ms, at most 20 times, which is 20 × 700 = 14000 ms.
     * refreshState and the guard also call this, so several chains can run at once; they share
     * profileRetry, so together they post at most 20 before a reset.
     */
    private void scheduleProfileRetry() {
        MyApplication app = MyApplication.getInstance();
        boolean ok = app != null && app.isLoggedIn()
                && !StringUtil.isBlank(app.getNickname())
                && !StringUtil.isBlank(app.getAvatarUrl())
                && (!StringUtil.isBlank(app.getSignature()) || profileSignPulled);
        if (ok) { profileRetry = 0; return; }
        if (profileRetry >= 20) return;
        profileRetry++;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded() || getView() == null) return;
                renderProfile();
                tryProfileRefresh();
                scheduleProfileRetry();
            }
        }, 700);
    }

    /**
     * Allows one fetch at a time through profileRefreshing. A background thread calls
     * fillProfileFromServer, and on success refreshState is posted back to the handler thread.
     */
    private void tryProfileRefresh() {
        MyApplication app = MyApplication.getInstance();
        if (profileRefreshing || !app.isLoggedIn()) return;
        String nick = app.getNickname();
        String sign = app.getSignature();
        boolean hasNickAndAvatar = nick != null && nick.length() > 0 && app.getAvatarUrl() != null && app.getAvatarUrl().length() > 0;
        boolean hasSignature = sign != null && sign.length() > 0;
        // Nothing to fetch once nickname and avatar exist and the signature is present or was
        // already pulled once.
        if (hasNickAndAvatar && (hasSignature || profileSignPulled)) return;
        // Only the signature is missing here, so this fetch is marked as its single attempt.
        if (hasNickAndAvatar) { profileSignPulled = true; }
        profileRefreshing = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                try { ok = RuleApiBridge.fillProfileFromServer(); } catch (Throwable ignore) {}
                // On failure the flag is cleared so a later retry can start a new fetch.
                if (!ok) {
                    profileRefreshing = false;
                    return;
                }
                try {
                    // UI work must go back through the handler; the posted runnable checks isAdded
                    // again because the fetch may outlive the fragment.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded() || getView() == null) return;
                            refreshState();
                        }
                    });
                } catch (Throwable ignore) {}
            }
        }).start();
    }

    /**
     * Fills a blank nickname or signature from the bridge backups and writes the values back into
     * the application, so later retry and guard checks see them set. Non-blank values are then
     * remembered as the new backups. The placeholder name is used only for display.
     */
    private void renderLoggedInProfile() {
        MyApplication app = MyApplication.getInstance();
        if (!app.isLoggedIn()) return;
        if (app.isVip()) {
            loginLayout.setBackgroundResource(R.drawable.mine_layout_profile_bg_vip);
        } else {
            loginLayout.setBackgroundResource(R.drawable.mine_layout_profile_bg);
        }
        String sign = app.getSignature();
        String nick = app.getNickname();
        String avatar = app.getAvatarUrl();
        if (StringUtil.isBlank(nick)) {
            String bk = RuleApiBridge.backupNickname();
            // Writing back to the application makes the next scheduleProfileRetry and guard check
            // treat the nickname as present.
            if (!StringUtil.isBlank(bk)) { app.setNickname(bk); nick = bk; }
        }
        if (StringUtil.isBlank(sign)) {
            String bk = RuleApiBridge.backupSignature();
            if (!StringUtil.isBlank(bk)) { app.setSignature(bk); sign = bk; }
        }
        // Only real values are remembered; the "MC玩家" fallback below is applied after this point,
        // so it never becomes a backup.
        if (nick != null && nick.length() > 0) RuleApiBridge.rememberNickname(nick);
        if (!StringUtil.isBlank(sign)) RuleApiBridge.rememberSignature(sign);
        if (nick == null || nick.length() == 0) nick = "MC玩家";
        TextView sigView = (TextView) getView().findViewById(R.id.user_signature);
        // Re-reads the view and keeps the field pointing at it when the lookup succeeds.
        if (sigView != null) signatureView = sigView;
        if (StringUtil.isBlank(sign)) {
            signatureView.setText("未设置个人签名");
            signatureView.setTextColor(getResources().getColor(R.color.user_signature_null_color));
        } else {
            signatureView.setText(sign);
            signatureView.setTextColor(getResources().getColor(R.color.user_signature_color));
        }
        if (nick != null) {
            TextView nameTv = (TextView) getView().findViewById(R.id.name);
            nameTv.setText(nick);
            if (MyApplication.getInstance().isVip()) {
                // Appends a tappable VIP icon after the name; tapping it opens the VIP center with
                // the same argument 2 that the VIP row uses.
                UserBadgeRenderer.appendVipIcon(activity, nameTv, 0, 0, new TagImageSpan.TagClickListener() {
                    @Override public void onTagClick(View v, Object extra) { UiUtil.openVipCenter(activity, 2); }
                });
            }
        }
        // The auth badge is shown for authenticated users; its image is loaded only when the URL
        // is non-blank, otherwise the layout's own drawable stays.
        if (app.isAuthenticated()) {
            ImageView authTypeImage = (ImageView) getView().findViewById(R.id.auth_type_image);
            authTypeImage.setVisibility(View.VISIBLE);
            if (!StringUtil.isBlank(app.authImageUrl)) {
                ImageLoader.display(activity, app.authImageUrl, authTypeImage);
            }
        } else {
            getView().findViewById(R.id.auth_type_image).setVisibility(View.GONE);
        }
        // The circle background is applied only after a successful load and only if the fragment
        // is still added; errors leave the view as it was.
        if (avatar != null) {
            ImageLoader.load(activity, avatar, profileImageView,
                new ImageLoader.LoadCallback() {
                    @Override
                    public void onSuccess() {
                        if (isAdded()) {
                            profileImageView.setBackgroundResource(R.drawable.circle);
                        }
                    }

                    @Override
                    public void onError() {
                    }
                });
        }
    }

    /**
     * Resets the header to the login prompt with the default avatar, and hides the auth badge and
     * the card count. refreshWalletBalance hides the balance because no user is logged in.
     */
    public void showLoggedOutProfile() {
        TextView sigView = (TextView) getView().findViewById(R.id.user_signature);
        sigView.setText(getResources().getString(R.string.yy_or_qq_login_tip));
        sigView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        nameView.setText("未登录");
        nameView.setTextColor(0xFFFFFFFF);

        loginLayout.setBackgroundResource(R.drawable.mine_layout_profile_bg);
        getView().findViewById(R.id.auth_type_image).setVisibility(View.GONE);
        // Clears the circle background that a successful avatar load may have set.
        getView().findViewById(R.id.profile).setBackgroundResource(0);
        ((ImageView) getView().findViewById(R.id.profile)).setImageDrawable(getResources().getDrawable(R.drawable.my_default_profile));
        refreshWalletBalance();
        getView().findViewById(R.id.mine_vip_card_count).setVisibility(View.GONE);

    }

    /**
     * When logged in, it shows the balance and spinner and requests the balance; the result comes
     * back through onPayApiSuccess, which hides the spinner and sets the text.
     */
    private void refreshWalletBalance() {
        boolean isLogin = MyApplication.getInstance().isLoggedIn();
        if (isLogin) {
            getView().findViewById(R.id.mine_wallet_balance).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.progress_balance).setVisibility(View.VISIBLE);
            PayApi.getBalanceWithDefaultListener(MyApplication.getInstance().getLoginParams());
        } else {
            getView().findViewById(R.id.mine_wallet_balance).setVisibility(View.GONE);
            getView().findViewById(R.id.progress_balance).setVisibility(View.GONE);
        }
    }

    /**
     * Without a network it shows a toast and skips both the counts and the wallet. Logged out with
     * a network, it skips the counts but still calls refreshWalletBalance so the balance is
     * hidden.
     */
    private void loadRelaCounts() {
        if (NetToolUtil.isNetworkAvailable(activity)) {
            if (MyApplication.getInstance().isLoggedIn()) {
                ApiClient.getUserApi().getRelaCount(MyApplication.getInstance().getLoginUserId(),
                        new ApiCallback2<ApiResponse<UserRelaCount>>() {

                            @Override
                            public void onSuccess(ApiResponse<UserRelaCount> result) {
                                if (isAdded()) {
                                    LogRecorder.getInstance().record("MineFragment", "loadData()-MineFragment.this.isAdded():" + MineFragment.this.isAdded());
                                    LogRecorder.getInstance().flush();
                                    countsLoaded = true;
                                    // A successful result fills the counts and a failed one shows
                                    // the server message; a null result changes nothing.
                                    if (result != null && result.isSuccess()) {
                                        showRelaCounts(result.getResult());
                                    } else if (result != null) {
                                        Toast.makeText(MyApplication.getInstance(), result.getMsg(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }

                            @Override
                            public void onError(int errorCode, String msg) {
                                if (isAdded()) {
                                    Toast.makeText(MyApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public boolean isCanceled() {
                                // Reports the request as cancelled once the fragment is no longer
                                // added.
                                return !isAdded();
                            }
                        });
            }
            refreshWalletBalance();
        } else {
            Toast.makeText(MyApplication.getInstance(), getResources().getString(R.string.connect_net), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Drives the resource-group red dot and avatar. The dot shows when the server's latest publish
     * time is newer than the time stored when the user last entered the group. Example: stored
     * 1000 and latest 1500 shows it, stored 1500 hides it, and a stored 0 or -1 fails storeTime >=
     * 1 and shows it.
     */
    private void loadMessageCounts() {
        try {
            if (!NetToolUtil.isNetworkAvailable(activity) || !MyApplication.getInstance().isLoggedIn()) {
                return;
            }

            ApiClient.getMessageApi().getGlobalCounts(new ApiCallback2<ApiResponse<MessageGlobalCounts>>() {
                @Override
                public void onSuccess(ApiResponse<MessageGlobalCounts> result) {
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }
                    try {
                        if (result != null && result.getResult() != null) {
                            MessageGlobalCounts counts = result.getResult();
                            // A zero or negative publish time means there is nothing to announce,
                            // so the dot stays hidden.
                            if (counts.latestPublishTime <= 0) {
                                showResourceGroupTip(false, counts.userHeaderIcon);
                                return;
                            }
                            long storeTime = SettingsStore.getPrefLong(MyApplication.getInstance(), "resource_group_lastest_time");
                            if (storeTime >= 1 && storeTime >= counts.latestPublishTime) {
                                showResourceGroupTip(false, counts.userHeaderIcon);
                            } else {
                                showResourceGroupTip(true, counts.userHeaderIcon);
                            }
                            // Kept so tapping the resource-group row can store this time as seen.
                            latestResourceTime = counts.latestPublishTime;
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    // Reached when the result or its payload is null: the tip is hidden and the
                    // stored time is set to -1, so the next positive publish time shows the dot.
                    showResourceGroupTip(false,null);
                    SettingsStore.putPrefLong(MyApplication.getInstance(), "resource_group_lastest_time", -1);
                }

                @Override
                public void onError(int errorCode, String msg) {
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }
                    showResourceGroupTip(false,null);
                }

                @Override
                public boolean isCanceled() {
                    return !isAdded();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up both views lazily the first time. When shown with a blank header URL, the dot and
     * image view become visible but no image is loaded.
     */
    public void showResourceGroupTip(boolean isShow,String header) {
        if(resGroupRedDot==null||resourceProfileImage==null) {
            resGroupRedDot = getView().findViewById(R.id.mine_res_group_red);
            resourceProfileImage=(ImageView)getView().findViewById(R.id.resource_profile);
        }
        if (isShow) {
            resGroupRedDot.setVisibility(View.VISIBLE);
            resourceProfileImage.setVisibility(View.VISIBLE);
            if(StringUtil.isBlank(header)){
                return;
            }
            ImageLoader.load(activity,header,resourceProfileImage,null);
        } else {
            resourceProfileImage.setVisibility(View.GONE);
            resGroupRedDot.setVisibility(View.GONE);
        }

    }

    /**
     * Latest attended time from the last relation-count response; the fan row stores it as seen.
     */
    private long lastAttendedTime;
    private long latestResourceTime = 0L;

    /**
     * The fans dot shows when the server's attended time is newer than the time stored for this
     * user. The first load, with nothing stored, only records a baseline. Example: stored 0 and
     * server 500 stores 500 and hides the dot; a later server value of 700 is greater than 500 and
     * shows it.
     */
    public void showRelaCounts(UserRelaCount rela) {
        if (rela != null) {
            attentionCountView.setText(String.valueOf(rela.followsCount));
            fanCountView.setText(String.valueOf(rela.fansCount));
            workCountView.setText(String.valueOf(rela.perwCount));
            commentCountView.setText(String.valueOf(rela.tieSubjectCount));
            lastAttendedTime = rela.lastAttendedTime;

            long lastTimeForId = SettingsStore.getLastAttendedTime(activity, MyApplication.getInstance().getLoginUserId());
            if (rela.lastAttendedTime > lastTimeForId && lastTimeForId>0) {
                fansRedDot.setVisibility(View.VISIBLE);
            } else {
                if(lastTimeForId<=0){
                    SettingsStore.setLastAttendedTime(activity, MyApplication.getInstance().getLoginUserId(), rela.lastAttendedTime);
                }
                fansRedDot.setVisibility(View.GONE);
            }

        } else {
            attentionCountView.setText("0");
            fanCountView.setText("0");
            workCountView.setText("0");
            commentCountView.setText("0");
            fansRedDot.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared here and restarted in onResume, so the rocking only runs while the tab is
        // resumed.
        stopWalletAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume does a full refresh; the pending global-counts reload is handled right
        // after.
        refreshState();
        if (refreshPending) {
            loadGlobalCounts();
            refreshPending = false;
        }
        startWalletAnimation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeObserver in onDestroy, so PayApi events arrive for the whole life of
        // the fragment.
        PayApi.addObserver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            // Removing the guard and nulling the field ends the loop and lets a new instance start
            // it again.
            if(profileGuard != null){
                handler.removeCallbacks(profileGuard);
                profileGuard = null;
            }
        }catch(Throwable ignore){
        }
        // Callbacks still in flight must not use activity after this; they return early through
        // isAdded.
        activity=null;
        PayApi.removeObserver(this);
        LoginManager.getInstance().removeListener(loginListener);
        UiUtil.removeListener(accountListener);
    }

    /**
     * Rows that need an account send a logged-out user to login with the source tag "我"; the other
     * rows open their screen directly.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contribute_layout:
                startActivity(new Intent(activity, AboutActivity.class));
                break;

            // 头部（个人信息）区
            case R.id.login_layout:
                // A logged-in tap opens the user's home page; any failure while opening login is
                // swallowed.
                if(MyApplication.getInstance().isLoggedIn()){
                    openUserHomePage();
                }else{
                    try{
                        openLoginScreen();
                    }catch(Throwable e){
                    }
                }
                break;

            // 我的动态
            case R.id.my_attention:
                StatisticsUtil.recordEvent(activity, "click_attention", null);
                Intent intentAttention = new Intent(activity, MyActivity.class);
                // my_type 0 opens the follow list; the fan row passes 1 to the same activity.
                intentAttention.putExtra("my_type", 0);
                activity.startActivity(intentAttention);
                break;
            case R.id.my_fan:
                StatisticsUtil.recordEvent(activity, "click_fans", null);
                // Stores the latest attended time as seen before opening, and passes the
                // previously stored time so the list can tell newer fans apart. Example: stored
                // 500 and latest 700 store 700, and the intent carries 500.
                long lastTimeForId = SettingsStore.getLastAttendedTime(activity, MyApplication.getInstance().getLoginUserId());
                if(lastAttendedTime!=lastTimeForId){
                    SettingsStore.setLastAttendedTime(activity, MyApplication.getInstance().getLoginUserId(), lastAttendedTime);
                }
                Intent intentFan = new Intent(activity, MyActivity.class);
                intentFan.putExtra("my_type", 1);
                intentFan.putExtra("last_attended_time_for_id_",lastTimeForId);
                activity.startActivity(intentFan);
                fansRedDot.setVisibility(View.GONE);
                break;
            case R.id.my_work:
                StatisticsUtil.recordEvent(activity, "click_my_works", null);
                startActivity(new Intent(activity, MyWorksActivity.class));
                break;
            case R.id.my_comment:
                openMyTopics();
                break;

            case R.id.mine_vip_layout:
                UiUtil.openVipCenter(activity, 2);
                // Clears the VIP badge for good and marks counts stale, so card and pack counts
                // reload on return.
                setVipTipPref(activity, false);
                getView().findViewById(R.id.vip_new_tips).setVisibility(View.GONE);
                // 1 for members, 0 otherwise; the value is appended to the event name.
                int visitChannelType = MyApplication.getInstance().isVipMember() ? 1 : 0;
                StatisticsUtil.recordEvent(getActivity().getApplicationContext(), "vip_from_mine_memu_click/@type:"+visitChannelType, "");
                refreshPending = true;
                break;

            // 我的资源
            case R.id.mine_myresource_layout:
                try{
                    openMyResources();
                }catch(Throwable e){
                }
                StatisticsUtil.recordEvent(activity, "click_mine_myresources", null);
                break;
            case R.id.mine_msg_layout:
                StatisticsUtil.recordEvent(activity, "click_mine_mynews", null);
                if (MyApplication.getInstance().isLoggedIn()) {
                    startActivity(new Intent(activity, MessageCenterActivity.class));
                }else{
                    UiUtil.startLoginActivity(activity, null, "我");
                }
                break;
            case R.id.mine_collection_layout:
                StatisticsUtil.recordEvent(activity, "click_mine_mycollect", null);
                if (MyApplication.getInstance().isLoggedIn()) {
                    openMyFavorites();
                } else {
                    UiUtil.startLoginActivity(activity, null, "我");
                }

                break;
            case R.id.mine_medal_layout:
                StatisticsUtil.recordEvent(activity, "click_mine_medal", null);
                if (MyApplication.getInstance().isLoggedIn()) {
                    Intent intent = new Intent(activity, MedalActivity.class);
                    intent.putExtra("userId", MyApplication.getInstance().getLoginUserId());
                    startActivity(intent);
                } else {
                    UiUtil.startLoginActivity(activity, null, "我");
                }
                break;
            case R.id.mine_summit_layout:
                if (((MyApplication) activity.getApplication()).isLoggedIn()) {
                    if(ContributeUtil.isGuideConfirmed(activity)){
                        startActivity(new Intent(activity, MyContributeActivity.class));
                        StatisticsUtil.recordEvent(activity, "click_contribute", null);
                    } else {
                        startActivity(new Intent(activity, GuideMeActivity.class));
                    }
                } else {
                    UiUtil.startLoginActivity(activity, null, "我");
                }
                break;

            case R.id.mine_video_layout:
                startActivity(new Intent(activity, VideoManagerActivity.class));
                StatisticsUtil.recordEvent(activity, "video_manager", null);
                break;

            case R.id.mine_wallet_group_layout:
                if(MyApplication.getInstance().isLoggedIn()){
                    startActivity(new Intent(activity, MyWalletActivity.class));
                }else{
                    UiUtil.startLoginActivity(activity, null, "我");
                }
                break;
            case R.id.mine_ranking_layout:
                if (MyApplication.getInstance().isLoggedIn()) {
                    startActivity(new Intent(activity, ActivityRankingMain.class));
                    StatisticsUtil.recordEvent(activity, "click_ranking", null);
                }else{
                    UiUtil.startLoginActivity(activity, null, "我");
                }
                break;
            case R.id.mine_xgame_layout:
                // Clears the game badge and its stored flag before launching.
                getView().findViewById(R.id.game_new_tips).setVisibility(View.GONE);
                SettingsStore.setBoxGameNew(activity, false);
                StatisticsUtil.recordEvent(activity, "box_game", null);
                try {
                    String selbezoKey=null;
                    Map<String, String> loginParams = MyApplication.getInstance().getLoginParams();
                    boolean isLogin = MyApplication.getInstance().isLoggedIn();
                    // The key is sent only for a logged-in user whose login params contain
                    // "mcboxkey"; otherwise null is passed.
                    if(isLogin && loginParams!=null && loginParams.size()>0 && loginParams.containsKey("mcboxkey")){
                        selbezoKey= loginParams.get("mcboxkey");
                    }
                    MainWebActivity.init(activity, "game.example", selbezoKey,"YOUR_QQ_APP_ID","YOUR_WECHAT_APP_ID","YOUR_WEIBO_APP_KEY",MyApplication.getInstance().getChannelName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            // 资源群
            case R.id.mine_res_group_layout:
                StatisticsUtil.recordEvent(activity, "resource_group_enter", null);
                if (MyApplication.getInstance().isLoggedIn()) {
                    long storeTime = latestResourceTime;
                    // Stores the latest publish time as seen, so the next loadMessageCounts hides
                    // the dot until something newer is published.
                    SettingsStore.putPrefLong(MyApplication.getInstance(), "resource_group_lastest_time", latestResourceTime);
                    activity.startActivity(new Intent(activity, ResourceGroupActivity.class));
                } else {
                    UiUtil.startLoginActivity(activity, null, "我");
                }
                break;
            case R.id.search_user_layout:
                StatisticsUtil.recordEvent(activity, "click_mine_search_user", null);
                startActivity(new Intent(activity, UserMixtureSearchActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Source tag passed to the login screen; the other login calls pass the same literal.
     */
    private static final String STAT_FROM_MINE = "我";

    /**
     * Declared to throw Throwable, so its caller in onClick wraps it in try/catch.
     */
    void openLoginScreen() throws Throwable{
        UiUtil.startLoginActivity(activity, "", STAT_FROM_MINE);
        StatisticsUtil.recordEvent(activity, "show_login_activity_from_mine", null);
    }

    void openUserHomePage() {
        // Checks login again itself, so it is a no-op for a logged-out user even outside onClick.
        if (MyApplication.getInstance().isLoggedIn()) {
            Intent intent = new Intent(activity, UserHomePageActivity.class);
            intent.putExtra("userId", MyApplication.getInstance().getLoginUserId());
            startActivity(intent);
        }
    }


    void openMyResources()throws Throwable{
        StatisticsUtil.recordEvent(activity, "resources_mine_myresources", null);
        startActivity(new Intent(activity, MyResourceActivity.class));
    }

    void openMyFavorites() {
        startActivity(new Intent(activity, MyFavoriteActivity.class));
    }

    void openMyTopics() {
        startActivity(new Intent(activity, MyTopicsPostActivity.class));
    }

    public void showMessageTip() {
        // Returns quietly when the view or the tip is absent, so this is safe to call from async
        // callbacks.
        if (getView() == null || getView().findViewById(R.id.message_tip) == null) {
            return;
        }
        getView().findViewById(R.id.message_tip).setVisibility(View.VISIBLE);
    }

    public void hideMessageTip() {
        if (getView() == null || getView().findViewById(R.id.message_tip) == null) {
            return;
        }
        getView().findViewById(R.id.message_tip).setVisibility(View.GONE);
    }

    /**
     * Requests counts changed since the last stored timestamp. activity is dereferenced at once,
     * so this must run while attached. On success it updates the unread tip, the card and pack
     * badges and the timestamp used for the next request.
     */
    public void loadGlobalCounts() {
        final long userId = ((MyApplication) activity.getApplicationContext()).getLoginUserId();
        ApiClient.getMessageApi().getMessageCounts(MessageCenterPrefs.getLastRequestTimestamp(activity),
                new ApiCallback2<MessageGlobalCounts>() {
                    @Override
                    public void onSuccess(MessageGlobalCounts result) {
                        if (!isAdded() || result == null) {
                            return;
                        }

                        // Unread messages show the tip here and on the main activity's tab.
                        if (result.unReadCounts > 0) {
                            showMessageTip();
                            if (activity != null) {
                                activity.showMineTip();
                            }
                            MessageUpdateTimeCountsDao dao = new MessageUpdateTimeCountsDao(activity);
                            int oldCount = MessageCenterPrefs.getUnreadCount(dao, userId, MessageBroadCastReceiver.chatNotifyId);
                            // Increments by one per response, not by unReadCounts. Example: 5
                            // unread and a stored 2 gives 3.
                            MessageCenterPrefs.setUnreadCount(dao, userId, MessageBroadCastReceiver.chatNotifyId, oldCount + 1);
                        }

                        TextView userCards = (TextView) getView().findViewById(R.id.mine_vip_card_count);
                        // INVISIBLE rather than GONE keeps the badge's space in the layout when
                        // the count is zero.
                        userCards.setVisibility(result.unUsedTicketCount > 0 ? View.VISIBLE : View.INVISIBLE);
                        userCards.setText(String.valueOf(result.unUsedTicketCount));

                        TextView userVips = (TextView) getView().findViewById(R.id.mine_vip_pack_count);
                        userVips.setVisibility(result.unUsedPackCount > 0 ? View.VISIBLE : View.INVISIBLE);
                        userVips.setText(String.valueOf(result.unUsedPackCount));

                        // The server timestamp becomes the starting point of the next incremental
                        // request.
                        MessageCenterPrefs.setLastRequestTimestamp(activity, result.timestamp);
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        if (!isAdded()) {
                            return;
                        }
                    }

                    @Override
                    public boolean isCanceled() {
                        return !isAdded();
                    }

                }

        );
    }

    @Override
    public void onPayApiSuccess(PayApi.PayApiWhich which, PayApi.PayApiResult result) {
        // Balance results hide the spinner and show the balance as an integer; card sent and card
        // used only mark counts as stale.
        Log.d("MyWallet", "MineFragment onPayApiSuccess which:"+which);
        if (which == PayApi.PayApiWhich.ePayApiGetBalance) {
            PayApi.GetBalanceResult balanceResult = (PayApi.GetBalanceResult)result;
            // Balance events can arrive after the view is destroyed, so a null view ends handling
            // here.
            if (getView() == null) return;
            getView().findViewById(R.id.progress_balance).setVisibility(View.GONE);
            ((TextView)getView().findViewById(R.id.mine_wallet_balance)).setText(String.format("%d", balanceResult.balance));
        }else if (which == PayApi.PayApiWhich.ePayApiCardSent) {
            refreshPending = true;
        }else if (which == PayApi.PayApiWhich.ePayApiCardUsed) {
            refreshPending = true;
        }

    }

    @Override
    public void onPayApiError(PayApi.PayApiWhich which, int errCode, String errMsg) {
    }

    // 活动提示消息条
    public void checkWalletActivityTip() {
        // Fetches the global pay config. The bar is shown only for a non-empty tip, and its icon
        // then rocks from -30 to 30 degrees about its centre, 600 ms per swing, 50 repeats
        // reversing, which is 51 swings, about 30600 ms.
        PayApi.getGlobalConfig(new PayApi.PayApiListener<PayApi.GetGlobalConfigResult>() {
            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onSuccess(PayApi.GetGlobalConfigResult result, Object... objs) {
                String tip = result.payActivityText;
                Log.d("MyWallet", "MineFragment checkWalletActivityTip tip:" + tip);

                // Unlike the other callbacks, this one dereferences getView without a null check
                // and relies on isCanceled having filtered detached fragments.
                View bar = getView().findViewById(R.id.bar_wallet_activity_tip);
                bar.setVisibility((tip!=null && tip.length()>0) ? View.VISIBLE : View.GONE);

                // 设置了消息，则显示消息条，没有消息，就隐藏消息条
                if (tip!=null && tip.length()>0) {
                    TextView tv = (TextView)bar.findViewById(R.id.text_wallet_activity_tip);
                    tv.setText(tip);
                    View iconView = bar.findViewById(R.id.image_wallet_activity_tip);
                    // 添加动画效果
                    RotateAnimation animation = new RotateAnimation(-30f, 30f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    int animTime = 600;//毫秒
                    animation.setDuration(animTime);
                    animation.setRepeatCount(50);
                    animation.setRepeatMode(Animation.REVERSE);
                    // Clearing first keeps a running rock from overlapping the new one.
                    iconView.clearAnimation();
                    iconView.startAnimation(animation);
                }
            }

            @Override
            public void onError(int errorCode, String msg, Object... objs) {
            }
        });
    }

    private void stopWalletAnimation() {
        // 停止动画效果
        View bar = getView().findViewById(R.id.bar_wallet_activity_tip);
        // Only a visible bar can have a running animation, so a hidden bar is left alone.
        if (bar.getVisibility() == View.VISIBLE) {
            View iconView = bar.findViewById(R.id.image_wallet_activity_tip);
            iconView.clearAnimation();
        }
    }

    /**
     * 再回到"我"页面时，重新开启动画
     */
    public void startWalletAnimation() {
        // Uses the same parameters as checkWalletActivityTip; it is called on resume and when the
        // tab becomes visible, after onPause cleared the animation.
        View bar = getView().findViewById(R.id.bar_wallet_activity_tip);
        if (bar.getVisibility() == View.VISIBLE) {
            View iconView = bar.findViewById(R.id.image_wallet_activity_tip);
            // 添加动画效果
            RotateAnimation animation = new RotateAnimation(-30f, 30f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            int animTime = 600;//毫秒
            animation.setDuration(animTime);
            animation.setRepeatCount(50);
            animation.setRepeatMode(Animation.REVERSE);
            iconView.clearAnimation();
            iconView.startAnimation(animation);
        }
    }

    /**
     * 通过反射读取 VIP 新功能提示开关，失败时返回默认值。
     */
    private static boolean vipTipPref(Context ctx, boolean def) {
        try {
            // The class is looked up by name and its static method a(Context, boolean) is called.
            // Any Throwable, such as a missing class, method or a cast failure, returns def, so
            // bindViews shows the VIP badge by default.
            Class<?> b = Class.forName("com.selbezo.util.p$b");
            java.lang.reflect.Method m = b.getMethod("a", Context.class, boolean.class);
            return (Boolean) m.invoke(null, ctx, def);
        } catch (Throwable t) {
            return def;
        }
    }

    /**
     * Calls the static method b(Context, boolean) on the same class by reflection. Failures are
     * ignored, so the caller still hides the badge for the current view even if the value was not
     * stored.
     */
    private static void setVipTipPref(Context ctx, boolean value) {
        try {
            Class<?> b = Class.forName("com.selbezo.util.p$b");
            java.lang.reflect.Method m = b.getMethod("b", Context.class, boolean.class);
            m.invoke(null, ctx, value);
        } catch (Throwable ignore) {}
    }
}
