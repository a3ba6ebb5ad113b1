/*
 * Base fragment for a video screen that shows an optional pre-roll ad, a danmaku (scrolling
 * comment) overlay with portrait and landscape input bars, and a no-wifi overlay, while subclasses
 * drive playback through the abstract hooks. Ad state comes in through setAdResult, which stores
 * the ad's fodder string; shouldShowAd treats non-blank fodder as "an ad is present", and for a
 * VIP user clears it and posts messages to messageHandler that flash a no-ad notice. Views are
 * looked up through contentView in onCreateView, so contentView must be assigned before that runs.
 * The fragment registers as a VIP observer in onAttach and unregisters in onDetach, and a VIP
 * state change reaches subclasses through onVipStateChanged. Danmaku sends go through sendDanma,
 * and the danmaSending flag allows only one request at a time.
 */
package com.duowan.groundhog.mctools.activity.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.video.danmaku.DanmakuManager;
import com.duowan.groundhog.mctools.activity.vip.VipPayActivity;
import com.duowan.groundhog.mctools.activity.vip.VipPayNeedActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.AppUtil;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.ClickLinstenerEditText;
import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.video.DanmaItem;
import com.selbezo.model.entity.video.DanmaSendResult;
import com.selbezo.model.entity.video.VideoSimpleInfo;
import com.selbezo.model.entity.video.VideoSourceInfo;
import com.selbezo.netapi.HuYaApi;
import com.selbezo.netapi.VipApi;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.selbezo.util.network.HttpClientHolder;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for all of its own controls and as a VipApi observer so it can react
 * when the user's VIP state changes.
 */
public abstract class VideoAdBaseFragment extends BaseLoadingFragment implements View.OnClickListener, VipApi.VipApiObserver {
    protected TextView adTimeText;
    protected ImageView soundSwitchView;
    protected ImageView backAdView;
    protected long videoId;
    protected View contentView;

    protected View portDanmaLayout;
    protected View landDanmaLayout;
    protected ClickLinstenerEditText landDanmaEdit;
    protected ClickLinstenerEditText portDanmaEdit;
    protected TextView danmaSwitch;

    protected ImageView portClearButton;
    protected ImageView landClearButton;

    /**
     * Filled by setVideoInfo, and infoVideoId is copied from videoInfo.id there; it is separate
     * from videoId, which comes from the fragment arguments.
     */
    VideoSimpleInfo videoInfo;
    VideoSourceInfo sourceInfo;
    long infoVideoId = 0;

    /**
     * Set to true by onVipApiSuccess when the user becomes VIP while an ad is enabled; only
     * subclasses read it.
     */
    protected boolean adPendingRefresh = false;

    /**
     * A no-arg Handler binds to the Looper of the thread that creates the fragment. What 1 does:
     * hide the ad controls and re-enable both danmaku inputs; 2: show the VIP no-ad notice; 3:
     * hide that notice again. The isAdded check drops messages that arrive after detach, such as
     * the 3 that shouldShowAd posts 3000 ms later.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (!VideoAdBaseFragment.this.isAdded()) {
                return;
            }
            switch (msg.what) {
                case 1:
                    soundSwitchView.setVisibility(View.GONE);
                    backAdView.setVisibility(View.GONE);
                    adTimeText.setVisibility(View.GONE);

                    landDanmaEdit.setClickEnable(true);
                    portDanmaEdit.setClickEnable(true);
                    break;
                case 2:
                    adTimeText.setVisibility(View.VISIBLE);
                    adTimeText.setText(R.string.video_vip_no_ad);
                    break;
                case 3:
                    adTimeText.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };
    protected boolean adEnabled = false;
    protected boolean adLoadRequested = false;
    protected boolean danmaEnabled = false;
    /**
     * Non-blank means an ad is present; shouldShowAd sets it to null once the user is seen to be
     * VIP, so the VIP notice is shown at most once per ad.
     */
    protected String adFodder;
    protected HuYaApi.GetAdResult adResult;
    protected boolean playbackPaused = false;

    /**
     * Returns true at once for a VIP user. Otherwise it opens a payment screen and returns false:
     * VipPayActivity with the keep-VIP extra when the VIP has expired, else VipPayNeedActivity.
     * The from extra is 7 when send is true (a danmaku send was refused) and 8 otherwise (the ad
     * timer was tapped). The logged event label ends in "1" for an expired VIP and "0" otherwise.
     */
    private boolean ensureVipOrPay(boolean send) {
        if (!MyApplication.getInstance().isVip()) {
            Intent intent;
            if (MyApplication.getInstance().isVipExpired()) {
                intent = new Intent(getActivity(), VipPayActivity.class);
                intent.putExtra("EXTRA_BOOL_KEEP_VIP", true);
                if (!send) {
                    intent.putExtra("EXTRA_INT_VIP_FROM", 8);
                } else {
                    intent.putExtra("EXTRA_INT_VIP_FROM", 7);
                }
            } else {
                intent = new Intent(getActivity(), VipPayNeedActivity.class);
                if (!send) {
                    intent.putExtra("EXTRA_INT_VIP_FROM", 8);
                } else {
                    intent.putExtra("EXTRA_INT_VIP_FROM", 7);
                }
            }
            getActivity().startActivity(intent);
            StatisticsUtil.logEvent(getActivity().getApplicationContext(), "" + (send ? "" : "") + (MyApplication.getInstance().isVipExpired() ? "1" : "0"), "");
            return false;
        }
        return true;
    }

    /**
     * Returns null until contentView is assigned, so every lookup in onCreateView depends on
     * contentView being set first.
     */
    protected View findViewOrNull(int resId) {
        if (contentView == null) {
            return null;
        }
        return contentView.findViewById(resId);
    }

    protected abstract void onContinuePlay();

    /**
     * Shows the seconds left as j minus i, followed by the orange VIP ad-removal label, and hides
     * the text once i reaches j. For example, i=5 and j=15 shows "10 | ...", while i=15 and j=15
     * hides it.
     */
    protected void showAdTimeLeft(int i, int j) {
        if (j > i) {
            adTimeText.setVisibility(View.VISIBLE);
            String s = "%d | <font color=\"#ff8212\">会员关闭广告</font>";
            int time = j - i;
            adTimeText.setText(Html.fromHtml(String.format(s, time)));
        } else {
            adTimeText.setVisibility(View.GONE);
        }
    }

    /**
     * Reads info.id directly, so info must not be null.
     */
    public void setVideoInfo(VideoSourceInfo videoSourceInfo, VideoSimpleInfo info) {
        this.videoInfo = info;
        this.sourceInfo = videoSourceInfo;
        this.infoVideoId = videoInfo.id;

    }

    /**
     * adFodder is replaced only when the whole chain result.ad.content exists. A null result, or
     * one without content, leaves the previous fodder in place, so shouldShowAd can still report
     * the old ad.
     */
    public void setAdResult(HuYaApi.GetAdResult result) {
        adResult = result;
        if (adResult != null && adResult.ad != null && adResult.ad.content != null) {
            adFodder = adResult.ad.content.fodder;
        }
    }

    /**
     * Binds the danmaku surface from the layout to the shared DanmakuManager and prepares it with
     * this list.
     */
    public void loadDanmaList(List<DanmaItem> danmaItems) {
        DanmakuManager.getInstance().attachView((master.flame.danmaku.a.f) findViewOrNull(R.id.sv_danmaku)).prepare(getActivity(), danmaItems);
    }

    /**
     * true switches to the landscape bar: the danmaku switch is visible, the portrait input is
     * hidden, the keyboard is closed, and the manager applies its stroke width. false shows the
     * portrait bar, hides the switch, and applies the text scale.
     */
    protected void setDanmaEnabled(boolean enabled) {
        if (enabled) {
            DanmakuManager.getInstance().applyStrokeWidth();
            hideKeyboard();
            danmaSwitch.setVisibility(View.VISIBLE);
            portDanmaLayout.setVisibility(View.GONE);
            landDanmaLayout.setVisibility(View.VISIBLE);
        } else {
            DanmakuManager.getInstance().applyTextScale();
            danmaSwitch.setVisibility(View.GONE);
            portDanmaLayout.setVisibility(View.VISIBLE);
            landDanmaLayout.setVisibility(View.GONE);

        }
    }

    /**
     * Each edit field gets its own watcher. onTextChanged records the latest text, and
     * afterTextChanged uses it to show or hide the clear button for that orientation and to toast
     * a warning once the text reaches 30 characters. TextWatcher calls onTextChanged before
     * afterTextChanged, so lastText is set by the time it is read.
     */
    private class DanmaTextWatcher implements TextWatcher {
        private CharSequence lastText;
        private boolean isLandscape;

        public DanmaTextWatcher(boolean isLandscape) {
            this.isLandscape = isLandscape;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (lastText.toString().length() > 0) {
                if (!isLandscape) {
                    portClearButton.setVisibility(View.VISIBLE);
                } else {
                    landClearButton.setVisibility(View.VISIBLE);
                }
            } else {
                if (!isLandscape) {
                    portClearButton.setVisibility(View.GONE);
                } else {
                    landClearButton.setVisibility(View.GONE);
                }
            }
            if (lastText.toString().length() >= 30) {
                ToastUtil.showToast(getActivity(), getResources().getString(R.string.contribute_edittext_warning));
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            lastText = s;
        }
    }

    /**
     * True while a send request is in flight; both callbacks reset it, but only while the fragment
     * is still added.
     */
    private boolean danmaSending = false;

    /**
     * Refuses with a toast when nothing is playing or when a send is already pending. The request
     * carries resId, the fixed arguments 2 and 0, the text, and the playback time. A 405 failure
     * sends the user into the payment flow. On success, the input for the orientation used is
     * cleared and unfocused, and the server's returned content, if not blank, is added to the
     * local overlay. isCanceled lets the callback layer drop replies once the fragment is
     * detached.
     */
    protected void sendDanma(final boolean isLandscape, long resId, String edit, long time) {
        if (!isPlaying()) {
            ToastUtil.showToast(getActivity(), getActivity().getString(R.string.danma_string_video_no_play));
            return;
        }
        if (danmaSending) {
            ToastUtil.showToast(getActivity(), getActivity().getString(R.string.danma_string_send_danma_running));
            return;
        }
        danmaSending = true;
        ApiClient.getVideoApi().sendDanma(resId, 2, 0, edit, time, new ApiCallback2<DanmaSendResult>() {

            @Override
            public void onApiFailure(int code, String msg) {
                if (!VideoAdBaseFragment.this.isAdded()) {
                    return;
                }
                danmaSending = false;
                ToastUtil.showToast(getActivity(), msg);
                if (code == 405) {
                    ensureVipOrPay(true);
                }
            }

            @Override
            public void onApiSuccess(DanmaSendResult result) {
                if (!VideoAdBaseFragment.this.isAdded()) {
                    return;
                }
                danmaSending = false;
                if (isLandscape) {
                    landDanmaEdit.setText("");
                    landDanmaEdit.clearFocus();
                } else {
                    portDanmaEdit.setText("");
                    portDanmaEdit.clearFocus();
                }
                if (result == null || StringUtil.isBlank(result.content)) {
                    return;
                }
                DanmakuManager.getInstance().sendDanmaku(result.content, false);
            }

            @Override
            public boolean isCanceled() {
                return !VideoAdBaseFragment.this.isAdded();
            }
        });
    }

    protected abstract int getCurrentPosition();

    protected abstract void onSourceLoaded(boolean succ);

    protected abstract void onDanmaSent();

    /**
     * Counts an ad load (true) or click (false) in statistics. It then builds a report string on
     * the engine executor and requests it off the UI thread. The string is made of a random UUID
     * with dashes removed, the device unique id with dashes removed, the ad id (empty when no ad
     * content is stored) and the current time in milliseconds.
     */
    protected void reportAdEvent(final boolean loadOrClick) {
        final String suffix;
        if (loadOrClick) {
            suffix = "";
            StatisticsUtil.logEvent((Context) getActivity(), "video_ad_load_num", (String) null);
        } else {
            suffix = "";
            StatisticsUtil.logEvent((Context) getActivity(), "video_ad_click_num", (String) null);
        }
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String verf = UUID.randomUUID().toString().replaceAll("-", "");
                String uid = AppUtil.getUniqueId(getActivity()).replaceAll("-", "");
                String adid = adResult != null && adResult.ad != null && adResult.ad.content != null ? adResult.ad.content.adid : "";
                String returnStrVerf = "" + verf;
                returnStrVerf = returnStrVerf + "";
                returnStrVerf = returnStrVerf + uid;
                returnStrVerf = returnStrVerf + "" + suffix;
                returnStrVerf = returnStrVerf + "&adid=" + adid + "";
                returnStrVerf = returnStrVerf + System.currentTimeMillis();
                HttpClientHolder.requestString(getActivity(), returnStrVerf);
            }
        });
    }

    protected abstract boolean isPlaying();

    protected abstract void onDanmaInputTapped();

    /**
     * Implemented by the host activity, which is captured in onAttach; the notify methods and
     * isHostReady do nothing, or return false, when the host does not implement it.
     */
    public interface VideoAdHostCallback {
        void onPlayRequested();
        void onPauseRequested();
        void onStopRequested();
        boolean isReady();
    }

    protected abstract void onVideoStarted();

    protected abstract void onVipStateChanged();

    VideoAdHostCallback hostCallback;

    /**
     * The no-wifi views are looked up from the root view, so they can live in the activity's
     * layout outside this fragment's own view. Tapping continue records manualPlayConfirmed, hides
     * the overlay and resumes through onContinuePlay.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View parent = getView().getRootView();
        if (parent != null) {
            noWifiLayout = parent.findViewById(R.id.video_no_wifi_layout);
            noWifiTip = (TextView)parent.findViewById(R.id.video_no_wifi_tip);
            noWifiContinueButton = (TextView)parent.findViewById(R.id.video_no_wifi_continue_play);
            noWifiContinueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    manualPlayConfirmed = true;
                    noWifiLayout.setVisibility(View.GONE);
                    onContinuePlay();
                }
            });
        }
    }

    /**
     * video_id is read from the arguments only when the activity implements VideoAdHostCallback;
     * otherwise videoId stays 0. The observer added here is removed in onDetach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof VideoAdHostCallback) {
            hostCallback = (VideoAdHostCallback) activity;
            Bundle bundle = getArguments();
            if (bundle != null) {
                videoId = bundle.getLong("video_id");
            }
        }
        VipApi.addObserver(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ad_time:
                // While an ad is present this routes a non-VIP user to payment; onAdTimeClick runs
                // only if ensureVipOrPay reports VIP.
                if (shouldShowAd()) {
                    if (ensureVipOrPay(false)) {
                        onAdTimeClick();
                    }
                }
                break;
            case R.id.sound_switch:
                // The icon and mute state are changed first, then soundOn is flipped, so soundOn
                // always describes the state just applied.
                if (soundOn) {
                    soundSwitchView.setImageResource(R.drawable.video_ad_sound_off);
                    AudioController.mute(getActivity());
                } else {
                    soundSwitchView.setImageResource(R.drawable.video_ad_sound_on);
                    AudioController.unmute(getActivity());
                }
                soundOn = !soundOn;
                break;
            case R.id.back_ad:
                getActivity().finish();
                break;
            case R.id.danma_switch:
                // Hiding the overlay also stops the manager and disables both inputs with the
                // can't-input hint. Showing it re-enables them with the need-VIP hint.
                if (DanmakuManager.getInstance().isShown()) {
                    danmaSwitch.setText(R.string.danma_string_open_danma);
                    danmaSwitch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.danma_on, 0, 0, 0);
                    DanmakuManager.getInstance().stop();
                    landDanmaEdit.setHint(R.string.danma_string_can_not_input_hint);
                    landDanmaEdit.setClickEnable(false);
                    portDanmaEdit.setHint(R.string.danma_string_can_not_input_hint);
                    portDanmaEdit.setClickEnable(false);
                } else {
                    danmaSwitch.setText(R.string.danma_string_close_danma);
                    danmaSwitch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.danma_off, 0, 0, 0);
                    DanmakuManager.getInstance().show();
                    landDanmaEdit.setHint(R.string.danma_string_need_vip_hint);
                    landDanmaEdit.setClickEnable(true);
                    portDanmaEdit.setHint(R.string.danma_string_need_vip_hint);
                    portDanmaEdit.setClickEnable(true);
                }
                break;
            case R.id.danma_land_clear:
                landDanmaEdit.setText("");
                landDanmaEdit.clearFocus();
                break;
            // The landscape send calls onDanmaSent even when the text is blank; the portrait send
            // does not call it.
            case R.id.danma_land_send: {
                String danmasEditString = landDanmaEdit.getText().toString();
                if (StringUtil.isBlank(danmasEditString)) {
                    ToastUtil.showToast(getActivity(), getActivity().getString(R.string.danma_string_no_danma_content));
                } else {
                    sendDanma(true, videoId, danmasEditString, getCurrentPosition());
                    hideKeyboard();
                }
                onDanmaSent();
                break;
            }
            case R.id.danma_port_clear :
                portDanmaEdit.setText("");
                portDanmaEdit.clearFocus();
                break;
            case R.id.danma_port_send: {
                String danmasEditString = portDanmaEdit.getText().toString();
                if (StringUtil.isBlank(danmasEditString)) {
                    ToastUtil.showToast(getActivity(), getActivity().getString(R.string.danma_string_no_danma_content));
                } else {
                    sendDanma(false,videoId, danmasEditString, getCurrentPosition());
                    hideKeyboard();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * All lookups happen before super.onCreateView and go through findViewOrNull, which requires
     * contentView to be non-null. Only the landscape input reports taps, through
     * onDanmaInputTapped; the portrait tap listener is empty. The view returned is whatever the
     * base class builds.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        adTimeText = (TextView) findViewOrNull(R.id.ad_time);
        adTimeText.setOnClickListener(this);
        portDanmaLayout = findViewOrNull(R.id.danma_port_layout);
        landDanmaLayout = findViewOrNull(R.id.danma_land_layout);
        danmaSwitch = (TextView) findViewOrNull(R.id.danma_switch);
        danmaSwitch.setOnClickListener(this);
        portClearButton  = (ImageView) findViewOrNull(R.id.danma_port_clear);
        landClearButton  = (ImageView) findViewOrNull(R.id.danma_land_clear);
        portDanmaEdit = (ClickLinstenerEditText)findViewOrNull(R.id.danma_port_edittext);
        portDanmaEdit.addTextChangedListener(new DanmaTextWatcher(false));
        landDanmaEdit = (ClickLinstenerEditText)findViewOrNull(R.id.danma_land_edittext);
        landDanmaEdit.addTextChangedListener(new DanmaTextWatcher(true));
        portClearButton.setOnClickListener(this);
        landClearButton.setOnClickListener(this);
        findViewOrNull(R.id.danma_land_send).setOnClickListener(this);
        findViewOrNull(R.id.danma_port_send).setOnClickListener(this);
        soundSwitchView = (ImageView) findViewOrNull(R.id.sound_switch);
        soundSwitchView.setOnClickListener(this);
        backAdView = (ImageView) findViewOrNull(R.id.back_ad);
        backAdView.setOnClickListener(this);
        portDanmaEdit.setOnClickEidtTextListener(new ClickLinstenerEditText.OnEditTextClickListener() {
            @Override
            public void onClick() {

            }
        });
        landDanmaEdit.setOnClickEidtTextListener(new ClickLinstenerEditText.OnEditTextClickListener() {
            @Override
            public void onClick() {
                onDanmaInputTapped();
            }
        });
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Unmutes here so that an ad muted by the sound switch does not leave the device muted after
     * leaving. The host reference is also dropped, so later notify calls become no-ops.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        AudioController.unmute(getActivity());
        hostCallback = null;
        VipApi.removeObserver(this);
    }

    @Override
    public void onVipApiSuccess(VipApi.VipApiWhich which, VipApi.VipApiResult result) {
        if (which == VipApi.VipApiWhich.eVipApiVipStateChanged) {
            if (!StringUtil.isBlank(adFodder) && !shouldShowAd() && adEnabled) {// is vip
                adPendingRefresh = true;
                onVipStateChanged();
            }
        }
    }

    @Override
    public void onVipApiError(VipApi.VipApiWhich which, int errorCode, String reason) {

    }

    protected void notifyHostPlay() {
        if (hostCallback != null) {
            hostCallback.onPlayRequested();
        }
    }

    protected void notifyHostPause() {
        if (hostCallback != null) {
            hostCallback.onPauseRequested();
        }
    }

    protected void notifyHostStop() {
        if (hostCallback != null) {
            hostCallback.onStopRequested();
        }
    }

    /**
     * Reports not ready when no host callback is attached.
     */
    protected boolean isHostReady() {
        return hostCallback != null ? hostCallback.isReady() : false;
    }

    protected abstract void onVideoStopped();

    protected abstract void onAdTimeClick();

    /**
     * Shows a login-required message and returns false for a guest; callers should stop on false.
     */
    protected boolean ensureLoggedIn() {
        if (!MyApplication.getInstance().isLoggedIn()) {
            ToastUtil.showMessage(getActivity(), getActivity().getString(R.string.video_clear_need_login));
            return false;
        }
        return true;
    }

    /**
     * The click is reported before the ad URL opens. When no ad content is stored, only the report
     * happens.
     */
    protected void onAdClicked() {
        reportAdEvent(false);
        if (adResult != null && adResult.ad != null && adResult.ad.content != null) {
            UiUtil.openUrl(getActivity(), adResult.ad.content.url);
        }
    }

    protected LinearLayout portAdLayout;
    protected LinearLayout landAdLayout;

    /**
     * Posts to the UI thread so it can be called from a background thread. It depends on
     * onActivityCreated having found noWifiLayout.
     */
    protected void onPlaybackBlocked() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                noWifiLayout.setVisibility(View.VISIBLE);
                noWifiLayout.bringToFront();
            }
        });
    }

    /**
     * Returns the id from setVideoInfo, not the videoId from arguments; it is 0 until setVideoInfo
     * runs.
     */
    protected long getVideoId() {
        return infoVideoId;
    }

    /**
     * portAdLayout and landAdLayout are not assigned here, so a subclass must set them before this
     * is called. With an ad showing, the sound and back controls appear, the ad layouts hide, and
     * danmaku input is disabled. Without one, the reverse happens, and source info is fetched when
     * sourceUrl is set.
     */
    protected void refreshAdLayout() {
        //是否展示广告
        if (shouldShowAd()) {
            soundSwitchView.setVisibility(View.VISIBLE);
            backAdView.setVisibility(View.VISIBLE);

            portAdLayout.setVisibility(View.GONE);
            landAdLayout.setVisibility(View.GONE);

            landDanmaEdit.setClickEnable(false);
            portDanmaEdit.setClickEnable(false);
        } else {
            soundSwitchView.setVisibility(View.GONE);
            backAdView.setVisibility(View.GONE);
            portAdLayout.setVisibility(View.VISIBLE);
            landAdLayout.setVisibility(View.VISIBLE);
            if (!StringUtil.isBlank(sourceUrl)) {
                loadVideoInfo();
            }
        }
    }

    /**
     * Unmutes right away; the view changes go through message 1, so they run on the handler's
     * thread and are skipped if the fragment has detached.
     */
    protected void hideAdViews() {
        AudioController.unmute(getActivity());
        messageHandler.sendEmptyMessage(1);
    }

    /**
     * This check has side effects. With fodder set and a VIP user, it posts 2 now and 3 after 3000
     * ms, nulls adFodder and returns false, so later calls return false with no notice. A non-VIP
     * user gets true and the fodder is kept. Blank fodder returns false.
     */
    protected boolean shouldShowAd() {
        if (!StringUtil.isBlank(adFodder)) {
            if (MyApplication.getInstance().isVip()) {
                messageHandler.sendEmptyMessage(2);
                messageHandler.sendEmptyMessageDelayed(3, 3000);
                adFodder = null;
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Fetches sourceUrl on the executor and reads title, channel_id and source_name from the JSON
     * reply. A null reply does nothing. A missing key throws JSONException, which is printed, and
     * no hook is called. onSourceLoaded is invoked on the executor thread, so subclass UI work
     * must be posted to the main thread.
     */
    protected void loadVideoInfo() {
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String returnStrVerf = "" + sourceUrl;
                String ret = HttpClientHolder.requestString(getActivity(), returnStrVerf);
                if (ret != null) {
                    try {
                        JSONObject jo = new JSONObject(ret);
                        videoTitle = jo.getString("title");
                        channelId = jo.getString("channel_id");
                        sourceName = jo.getString("source_name");
                        onSourceLoaded(true);
                        onSourceLoaded(false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Uses contentView's window token, so contentView must be attached to a window.
     */
    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
    }

    /**
     * Tracks whether ad sound is currently on; only the sound_switch click flips it.
     */
    private boolean soundOn = true;
    protected String sourceUrl;
    protected String channelId;
    protected String videoTitle;
    protected String sourceName;
    TextView noWifiTip;
    TextView noWifiContinueButton;
    View noWifiLayout;
    /**
     * Set when the user taps continue on the no-wifi overlay; it is not reset anywhere in this
     * class.
     */
    protected boolean manualPlayConfirmed;
}
