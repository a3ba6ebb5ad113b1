/*
 * Plays a video inside a fragment through a BVideoView, first an ad clip when shouldShowAd says so
 * and then the chosen definition of the main source. setVideoInfo fills definitionUrls, picks
 * videoUrl and posts a restart to playerHandler, which runs on its own HandlerThread and calls
 * setVideoPath, seekTo and start. The player callbacks onPrepared, onCompletion and onError set
 * playerStatus, release waits on playLock and post view work to uiHandler. uiHandler redraws
 * progress every 500 ms, shows and hides the controls and loading overlay, and handles errors and
 * completion. Touch gestures change volume, brightness or position, and onSourceLoaded sends one
 * load report and one play report per video.
 */
package com.duowan.groundhog.mctools.activity.video;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.cyberplayer.core.BVideoView;
import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.baiduvideo.VideoReadyHandler;
import com.duowan.groundhog.mctools.activity.video.danmaku.DanmakuManager;
import com.duowan.groundhog.mctools.activity.web.ViewAnimator;
import com.duowan.groundhog.mctools.activity.web.service.VideoManagerActivity;
import com.duowan.groundhog.mctools.activity.web.service.VideoTypeUtils;
import com.selbezo.app.api.ApiClient;
import com.selbezo.base.Engine;
import com.selbezo.model.entity.video.VideoSimpleInfo;
import com.selbezo.model.entity.video.VideoSourceInfo;
import com.selbezo.model.persistence.VideoDownLoadItem;
import com.selbezo.persistence.VideoDownloadDao;
import com.selbezo.util.AppPreferences;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.selbezo.util.network.HttpClientHolder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// 百度云播放器
public class CyberPlayerFragment extends VideoAdBaseFragment
        implements View.OnClickListener, View.OnTouchListener,
        BVideoView.OnCompletionListener, BVideoView.OnErrorListener,
        BVideoView.OnInfoListener,
        BVideoView.OnPlayingBufferCacheListener,
        BVideoView.OnPreparedListener{

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView typeTextView;
    private TextView titleView;

    /**
     * Its max is the duration and its progress the current position, both in the player's second
     * units; drags and gesture seeks read them back and pass them straight to seekTo.
     */
    private SeekBar seekBar;
    /**
     * Carries playerHandler's messages off the main thread, so the waits on playLock never block
     * the UI; started in onCreate and quit in onDestroy.
     */
    private HandlerThread handlerThread;
    private PlayerHandler playerHandler;
    /**
     * Built in the constructor with no Looper argument, so it binds to the constructing thread's
     * looper; player callbacks post all view changes through it.
     */
    Handler uiHandler;

    private LinearLayout loadingLayout;
    private BVideoView videoView;
    private View operationView;
    private ImageView operationBg;
    private ImageView operationPercent;
    private AudioManager audioManager;

    private GestureDetector gestureDetector;
    private ImageView startButton;
    private ImageView backButton;
    private ImageView moreButton;
    private View moreMenu;

    private ImageView fullScreenButton;
    private View  maskView;
    private RadioGroup definitionGroup;
    private RadioButton originalButton;
    private RadioButton highButton;
    private RadioButton standardButton;
    private RadioButton fluentButton;
    /**
     * Created lazily by showNoNetworkDialog, reused on later calls and dismissed in onDestroy.
     */
    private Dialog networkDialog;

    private VideoReadyHandler readyHandler;

    /**
     * These codes are shared by uiHandler and playerHandler, and one number means different things
     * in each: refreshProgressMessage and restartMessage are both 2, one for uiHandler and one for
     * playerHandler, and playMessage is only handled by playerHandler.
     */
    private final int playMessage = 0;
    private final int stopMessage = 1;
    private final int refreshProgressMessage = 2;
    private final int restartMessage = 2;
    private final int syncPlayButtonMessage = 3;
    private final int showControlsMessage = 4;
    private final int hideControlsMessage = 5;
    private final int showLoadingMessage = 6;
    private final int hideLoadingMessage = 7;
    private final int hideOperationMessage = 8;
    private final int playbackErrorMessage = 9;
    private final int sourceLoadedMessage = 10;
    /**
     * Posted 1000 ms after a normal completion; onResume removes it, so coming back to the screen
     * within that second cancels the end-of-playback handling.
     */
    private final int completionMessage = 100;
    /**
     * Read once in initViews from STREAM_MUSIC and used to scale a gesture fraction into volume
     * steps.
     */
    private int maxVolume;
    private int seekPosition;
    /**
     * -1 means no volume gesture is in progress; the first scroll of a gesture captures the real
     * volume and ACTION_UP resets it, so each gesture starts from the level current at its start.
     */
    private int savedVolume = -1;
    /**
     * Same scheme as savedVolume, for window brightness in the 0.01 to 1 range.
     */
    private float savedBrightness = -1;

    /**
     * Keys are the four definition labels (流畅, 标清, 高清, 原画), each mapped to one URL;
     * updateDefinitions rebuilds it, and a later entry with the same label replaces an earlier
     * one.
     */
    private final Map<String, String> definitionUrls = new HashMap<String, String>();
    private ArrayList<VideoSourceInfo.DefinitionInfo> definitionList;
    /**
     * Set by the definition listener; onCompletion clears it and replays instead of treating the
     * stop as the end of the video.
     */
    private boolean definitionChanged;

    /**
     * Holds either an http URL or a local file path; the error handler and updateDefinitions test
     * it for "http" to tell a stream from a downloaded file.
     */
    private String videoUrl;
    /**
     * Quality code that the switch in updateDefinitions maps to a button: 0 fluent, 1 standard, 2
     * high, 3 original.
     */
    private int definitionIndex;
    private String definitionName;
    private String userId;
    /**
     * False while the controls are hidden; onClick ignores every click until showControls sets it
     * again.
     */
    private boolean controlsEnabled = true;
    /**
     * -1 means not known yet; the progress refresh reads it from the player on demand, and
     * onVipStateChanged resets it so the ad's length is not kept for the main video.
     */
    private int duration = -1;
    /**
     * Position saved by stopAndSavePosition and sought to by the next playMessage; setVideoInfo
     * resets it to 0 for a new video.
     */
    private int resumePosition = 0;

    /**
     * Builds uiHandler before any lifecycle callback, so player callbacks and the player thread
     * always have a handler to post to.
     */
    public CyberPlayerFragment() {
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Delayed posts of up to 8 s can arrive after the fragment is detached; returning
                // early keeps them from touching views or getActivity().
                if (!isAdded()) {
                    return;
                }
                switch (msg.what) {
                    // refresh progress and time texts
                    case refreshProgressMessage: {
                        // The player reports positions in seconds. Danmaku and getCurrentPosition
                        // use milliseconds, hence the ×1000.
                        int current = videoView.getCurrentPosition();
                        // duration is fetched once and cached, while the position is read on every
                        // tick.
                        if (duration == -1) {
                            duration = videoView.getDuration();
                        }
                        // A reported 0 counts as not known, so the next tick asks the player
                        // again; until then total stays -1.
                        if (duration == 0) {
                            duration = -1;
                        }
                        int total = duration;
                        setTimeText(currentTimeView, current);
                        setTimeText(totalTimeView, total);
                        seekBar.setMax(total);
                        seekBar.setProgress(current);
                        // Without an ad the countdown is hidden and danmaku follow the video only
                        // while it plays, for example current 75 gives syncTime(75000); during an
                        // ad the time left is shown and danmaku stay paused.
                        if (!shouldShowAd()) {
                            if (adTimeText != null) {
                                adTimeText.setVisibility(View.GONE);
                            }
                            if (videoView != null && videoView.isPlaying()) {
                                DanmakuManager.getInstance().syncTime(current * 1000);
                            }
                        } else {
                            showAdTimeLeft(current, total);
                            DanmakuManager.getInstance().pause();
                        }
                        // The case reschedules itself, so one send keeps the refresh running every
                        // 500 ms until onCompletion, onError, onPause or a seek-bar drag removes
                        // it.
                        uiHandler.sendEmptyMessageDelayed(refreshProgressMessage, 500L);
                        break;
                    }
                    // sync the play button icon
                    case syncPlayButtonMessage:
                        if (videoView.isPlaying()) {
                            startButton.setImageResource(R.drawable.video_pause_new);
                        } else {
                            startButton.setImageResource(R.drawable.video_play_new);
                        }
                        break;
                    case showControlsMessage:
                        showControls();
                        break;
                    case hideControlsMessage:
                        hideControls();
                        break;
                    case showLoadingMessage:
                        loadingLayout.setVisibility(View.VISIBLE);
                        DanmakuManager.getInstance().pause();
                        break;
                    case hideLoadingMessage:
                        loadingLayout.setVisibility(View.GONE);
                        DanmakuManager.getInstance().resume();
                        break;
                    case hideOperationMessage:
                        operationView.setVisibility(View.GONE);
                        break;
                    // playback error
                    case playbackErrorMessage: {
                        // arg1 and arg2 carry the what and extra codes that onError received from
                        // the player.
                        int what = msg.arg1;
                        int extra = msg.arg2;
                        // A non-http url is a local file: the toast asks for the 流畅 version unless
                        // that one failed, and 流畅 is saved as the preferred definition that
                        // updateDefinitions reads for a logged-in user.
                        if (!videoUrl.contains("http")) {
                            if ("流畅".equals(definitionName)) {
                                ToastUtil.showMessage(getActivity(),
                                        String.format("视频播放错误: (%d, %d)", what, extra));
                            } else {
                                ToastUtil.showMessage(getActivity(),
                                        String.format("视频播放错误: (%d, %d),当前手机无法播放%s视频，请下载流畅版本",
                                                what, extra, definitionName));
                            }
                            AppPreferences.VideoDefinitionPrefs.saveDefinition(getActivity(), "流畅");
                            break;
                        }
                        if (!NetToolUtil.isNetworkAvailable(getActivity())) {
                            showNoNetworkDialog();
                            break;
                        }
                        // When streaming, a 流畅 URL exists and another definition failed, checking
                        // fluentButton hands the switch to the group listener set in
                        // updateDefinitions.
                        if (definitionUrls.containsKey("流畅") && !"流畅".equals(definitionName)) {
                            ToastUtil.showMessage(getActivity(),
                                    "当前手机不支持" + definitionName + "播放，已为您切换到流畅模式。");
                            fluentButton.setChecked(true);
                            break;
                        }
                        ToastUtil.showMessage(getActivity(),
                                String.format("视频播放错误: (%d, %d)", what, extra));
                        break;
                    }
                    // Posted from the player thread right after start, so the load report runs on
                    // the main thread once playerStatus is PREPARING.
                    case sourceLoadedMessage:
                        onSourceLoaded(true);
                        break;
                    // sent one second after playback completed
                    case completionMessage:
                        // A set ignoreNextCompletion swallows exactly one completion; during an
                        // ad, onVipStateChanged moves on to the main video unless playback is
                        // paused or the ad failed; otherwise the host is told to stop unless
                        // paused.
                        if (ignoreNextCompletion) {
                            ignoreNextCompletion = false;
                        } else if (shouldShowAd()) {
                            if (!playbackPaused && !adFailed) {
                                onVipStateChanged();
                            }
                        } else if (!playbackPaused) {
                            notifyHostStop();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Called from onCreateView right after contentView is inflated; it finds the views, wires
     * listeners and leaves the start button disabled with the play icon until setVideoInfo enables
     * it.
     */
    private void initViews() {

        operationView  = findViewOrNull(R.id.operation_volume_brightness);
        operationBg = (ImageView) findViewOrNull(R.id.operation_bg);
        operationPercent = (ImageView) findViewOrNull(R.id.operation_percent);
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        gestureDetector = new GestureDetector(getActivity(), new GestureListener());

        maskView = findViewOrNull(R.id.video_mask);
        landAdLayout = (LinearLayout) findViewOrNull(R.id.video_title);
        portAdLayout = (LinearLayout) findViewOrNull(R.id.video_control);
        loadingLayout = (LinearLayout) findViewOrNull(R.id.video_loading);
        currentTimeView = (TextView) findViewOrNull(R.id.current_time);
        totalTimeView = (TextView) findViewOrNull(R.id.total_time);
        titleView = (TextView) findViewOrNull(R.id.title);
        seekBar = (SeekBar) findViewOrNull(R.id.seek_bar);
        moreButton = (ImageView) findViewOrNull(R.id.more);
        moreButton.setOnClickListener(this);
        moreMenu = findViewOrNull(R.id.more_menu);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the time text follows the thumb while dragging; the player seeks once, on
                // release.
                setTimeText(currentTimeView, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the periodic refresh during a drag so its setProgress calls do not pull
                // the thumb back.
                uiHandler.removeMessages(refreshProgressMessage);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                // The bar's progress is already in the player's position units, so it is passed to
                // seekTo unchanged, and the refresh loop is restarted.
                videoView.seekTo(progress);
                uiHandler.sendEmptyMessage(refreshProgressMessage);
            }
        });

        startButton = (ImageView) findViewOrNull(R.id.start);
        startButton.setImageResource(R.drawable.video_pause_new);
        backButton = (ImageView) findViewOrNull(R.id.back);
        fullScreenButton = (ImageView) findViewOrNull(R.id.full_screen);
        fullScreenButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        findViewOrNull(R.id.video_history).setOnClickListener(this);
        findViewOrNull(R.id.my_video).setOnClickListener(this);

        typeTextView = (TextView) findViewOrNull(R.id.type_video_tv);
        // definitionIndex comes from the saved preference, which onCreateView reads before calling
        // this method.
        definitionName = VideoTypeUtils.getQualityName(definitionIndex);
        typeTextView.setText(definitionName);
        typeTextView.setOnClickListener(this);

        definitionGroup = (RadioGroup) findViewOrNull(R.id.rg_clear);
        originalButton = (RadioButton) findViewOrNull(R.id.rb_old);
        highButton = (RadioButton) findViewOrNull(R.id.rb_high);
        standardButton = (RadioButton) findViewOrNull(R.id.rb_standard);
        fluentButton = (RadioButton) findViewOrNull(R.id.rb_fluent);
        // The access key pair is registered with the player class before the BVideoView is looked
        // up and given its listeners.
        BVideoView.setAKSK(VideoReadyHandler.apiKey, VideoReadyHandler.secretKey);
        videoView = (BVideoView) findViewOrNull(R.id.video_view);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnInfoListener(this);
        startButton.setEnabled(false);
        startButton.setImageResource(R.drawable.video_play_new);
    }

    /**
     * Rebuilds definitionUrls from definitionList, using a finished local download in place of the
     * remote URL for its own definition, then picks videoUrl, shows only the definitions that have
     * URLs, checks the button for definitionIndex and installs the definition listener.
     */
    private void updateDefinitions() {
        VideoDownloadDao videoDownloadDao = new VideoDownloadDao(getActivity());
        VideoDownLoadItem downLoad = videoDownloadDao.findByVid(sourceUrl);
        String videoUrlTmp = "";
        String defination = "";
        String definitionType = "";
        boolean isDownloadedVideoExist = false;
        // A download counts only if its progress is 100 and its file still exists; otherwise every
        // URL comes from definitionList.
        if (downLoad != null && downLoad.getProgress() == 100 && new File(downLoad.getAddress()).exists()) {
            videoUrlTmp = downLoad.getAddress();
            defination = VideoTypeUtils.getTypeName(downLoad.definitionType);
            definitionType = VideoTypeUtils.getQualityName(downLoad.definitionType);
            isDownloadedVideoExist = true;
        }
        definitionUrls.clear();
        if (definitionList != null && definitionList.size() > 0) {
            for (VideoSourceInfo.DefinitionInfo def : definitionList) {
                if (def != null && def.urls != null && def.urls.size() > 0) {
                    int urlCount = def.urls.size();
                    // Math.random() is in [0, 1), so idx falls in 0..urlCount-1; with 3 URLs a
                    // draw of 0.7 gives 2.1 and index 2, and the clamp only guards the upper
                    // bound.
                    int idx = (int) (Math.random() * urlCount);
                    if (idx >= urlCount) {
                        idx = urlCount - 1;
                    }
                    String url = def.urls.get(idx);
                    // defination holds getTypeName of the download's type and is compared with the
                    // raw definition codes, so only the matching definition gets the local path.
                    if (isDownloadedVideoExist && def.definition.equals(defination)) {
                        url = videoUrlTmp;
                    }

                    // Only the codes "350", "1000", "1300" and "yuanhua" get a label; any other
                    // definition is dropped from the menu.
                    if ("350".equals(def.definition)) {
                        definitionUrls.put("流畅", url);
                    } else if ("1000".equals(def.definition)) {
                        definitionUrls.put("标清", url);
                    } else if ("1300".equals(def.definition)) {
                        definitionUrls.put("高清", url);
                    } else if ("yuanhua".equals(def.definition)) {
                        definitionUrls.put("原画", url);
                    }
                }
            }
            // Only a streamed source is re-chosen: the downloaded file's quality, else the saved
            // preference for a logged-in user, else 流畅. If the map has that label, definitionIndex
            // and videoUrl follow it; if not, both keep their values.
            if (videoUrl.contains("http")) {
                String temp = definitionType;
                if (!isDownloadedVideoExist) {
                    if (MyApplication.getInstance().isLoggedIn()) {
                        temp = AppPreferences.VideoDefinitionPrefs
                                .getPlayDefinition(getActivity(),
                                        "流畅");
                    } else {
                        temp = "流畅";
                    }
                }
                if (definitionUrls.containsKey(temp)) {
                    definitionIndex = VideoTypeUtils.getQualityCode(temp);
                    videoUrl = definitionUrls.get(temp);
                }
            }

        }

        if (definitionUrls.size() > 0) {
            typeTextView.setVisibility(View.VISIBLE);
            fluentButton.setVisibility(definitionUrls.containsKey("流畅") ? View.VISIBLE : View.GONE);
            standardButton.setVisibility(definitionUrls.containsKey("标清") ? View.VISIBLE : View.GONE);
            highButton.setVisibility(definitionUrls.containsKey("高清") ? View.VISIBLE : View.GONE);
            originalButton.setVisibility(definitionUrls.containsKey("原画") ? View.VISIBLE : View.GONE);
        } else {
            typeTextView.setVisibility(View.GONE);
            fluentButton.setVisibility(View.GONE);
            standardButton.setVisibility(View.GONE);
            highButton.setVisibility(View.GONE);
            originalButton.setVisibility(View.GONE);
        }

        definitionName = VideoTypeUtils.getQualityName(definitionIndex);
        typeTextView.setText(definitionName);
        // On the first call no group listener is installed yet, so this check only marks the
        // button and does not switch sources.
        switch (definitionIndex) {
            case 0:
                fluentButton.setChecked(true);
                break;
            case 1:
                standardButton.setChecked(true);
                break;
            case 2:
                highButton.setChecked(true);
                break;
            case 3:
                originalButton.setChecked(true);
                break;
        }

        definitionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (!isAdded()) {
                    return;
                }
                // When ensureLoggedIn returns false, checking fluentButton re-enters this listener
                // once with rb_fluent; if the check fails again there, the button is already
                // checked and no further change event follows.
                if (!ensureLoggedIn()) {
                    definitionName = "流畅";
                    fluentButton.setChecked(true);
                    return;
                }

                // Each case takes its label from string resources and swaps videoUrl only if the
                // map has that label; a missing key leaves the current URL in place.
                switch (checkedId) {
                    case R.id.rb_old://原画
                        definitionName = getActivity().getResources()
                                .getString(R.string.video_player_origin);
                        if (definitionUrls.containsKey("原画")) {
                            videoUrl = definitionUrls.get("原画");
                        }
                        break;
                    case R.id.rb_high:
                        definitionName = getActivity().getResources()
                                .getString(R.string.video_player_high);
                        if (definitionUrls.containsKey("高清")) {
                            videoUrl = definitionUrls.get("高清");
                        }
                        break;

                    case R.id.rb_standard:
                        definitionName = getActivity().getResources()
                                .getString(R.string.video_player_standard);
                        if (definitionUrls.containsKey("标清")) {
                            videoUrl = definitionUrls.get("标清");
                        }
                        break;

                    case R.id.rb_fluent:
                        definitionName = getActivity().getResources()
                                .getString(R.string.fluent);
                        if (definitionUrls.containsKey("流畅")) {
                            videoUrl = definitionUrls.get("流畅");
                        }
                        break;
                    default:
                        definitionName = "流畅";
                        break;
                }
                typeTextView.setText(definitionName);
                // The saved label is what getPlayDefinition returns the next time
                // updateDefinitions runs for a logged-in user.
                AppPreferences.VideoDefinitionPrefs
                        .saveDefinition(getActivity(), definitionName);
                definitionGroup.setVisibility(View.GONE);
                typeTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up, 0);
                // definitionChanged makes the next onCompletion restart with playMessage instead
                // of finishing. A prepared player is stopped with its position saved. Otherwise
                // playback is started directly.
                definitionChanged = true;
                if (playerStatus == PLAYER_STATUS.PLAYER_PREPARED) {
                    stopAndSavePosition();
                } else {
                    playerHandler.sendEmptyMessage(playMessage);
                }
                startButton.setImageResource(R.drawable.video_pause_new);
            }
        });

    }

    /**
     * Visibility is judged by portAdLayout alone; showControls and hideControls use this check to
     * skip repeated animations.
     */
    private boolean isControlsVisible() {
        return (portAdLayout.getVisibility() == View.VISIBLE);
    }

    private void showControls() {
        if (isControlsVisible()) {
            return;
        }
        // Re-enables clicks, which hideControls blocks through controlsEnabled.
        controlsEnabled = true;
        ViewAnimator.slideIn(portAdLayout, 3);
        ViewAnimator.slideIn(landAdLayout, 0);
        ViewAnimator.slideIn(maskView, 6);
        maskView.setVisibility(View.VISIBLE);
    }

    private void hideControls() {
        if (!isControlsVisible()) {
            return;
        }
        controlsEnabled = false;
        ViewAnimator.slideOut(portAdLayout, 0);
        ViewAnimator.slideOut(landAdLayout, 3);
        ViewAnimator.slideOut(maskView, 7);
        // Hiding also closes the definition list and the more menu, so neither stays open over the
        // bare video.
        definitionGroup.setVisibility(View.GONE);
        typeTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up, 0);
        moreMenu.setVisibility(View.INVISIBLE);
    }

    /**
     * The back button also uses this when isHostReady is true, so back returns from the host's
     * mode instead of finishing the activity.
     */
    private void toggleFullScreen() {
        if (!isHostReady()) {
            notifyHostPlay();
        } else {
            notifyHostPause();
        }
    }

    /**
     * IDLE at start and after completion or error, PREPARING once start is called on the player
     * thread, PREPARED from onPrepared.
     */
    private enum PLAYER_STATUS {
        PLAYER_IDLE, PLAYER_PREPARING, PLAYER_PREPARED
    }

    /**
     * The player thread waits on it while playerStatus is not IDLE; onCompletion and onError set
     * IDLE and notify under it.
     */
    private final Object playLock = new Object();
    private PLAYER_STATUS playerStatus = PLAYER_STATUS.PLAYER_IDLE;
    private boolean adLoaded = false;
    private boolean ignoreNextCompletion, adFailed, wasPlaying, adTouchHandled;

    /**
     * Runs on handlerThread, so stopping, waiting for IDLE and restarting the player happen off
     * the main thread.
     */
    class PlayerHandler extends Handler {

        public PlayerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                // play from the saved position
                case playMessage:
                    // Blocks the player thread until onCompletion or onError sets IDLE and
                    // notifies.
                    synchronized (playLock) {
                        if (playerStatus != PLAYER_STATUS.PLAYER_IDLE) {
                            try {
                                playLock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // During an ad, onVideoStarted loads the ad clip; otherwise the main URL is
                    // loaded, if there is one, and adFailed is cleared for the new attempt.
                    if (shouldShowAd()) {
                        onVideoStarted();
                    } else {
                        if (!TextUtils.isEmpty(videoUrl)) {

                            videoView.setVideoPath(videoUrl);
                            adFailed = false;
                        }
                    }
                    // resumePosition is 0 after setVideoInfo, or the position saved by the last
                    // stopAndSavePosition.
                    videoView.seekTo(resumePosition);
                    videoView.showCacheInfo(false);

                    // Without Wi-Fi and with ads disabled, onPlaybackBlocked takes over and start
                    // is never called, so playerStatus stays as it was.
                    if (!NetToolUtil.isWifiConnected(getActivity())
                            && !adEnabled) {
                        onPlaybackBlocked();
                        return;
                    }
                    videoView.start();
                    // PREPARING lets the following onSourceLoaded(true) send its load report; the
                    // loading overlay stays until onPrepared or onError hides it.
                    playerStatus = PLAYER_STATUS.PLAYER_PREPARING;
                    uiHandler.sendEmptyMessage(sourceLoadedMessage);
                    uiHandler.sendEmptyMessage(showLoadingMessage);
                    break;

                case stopMessage:
                    stopAndSavePosition();
                    break;
                // stop and start again with the current source
                case restartMessage:
                    // Saves the position and stops first, then waits for the player to report IDLE
                    // before loading the source again.
                    stopAndSavePosition();
                    synchronized (playLock) {
                        if (playerStatus != PLAYER_STATUS.PLAYER_IDLE) {
                            try {
                                playLock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The auto-play preference defaults to true; when it is off, the button is
                    // only synced to the stopped state.
                    if (AppPreferences.VideoDefinitionPrefs
                            .isAutoPlay(getActivity(), true)) {
                        if (shouldShowAd()) {
                            onVideoStarted();
                        } else {
                            videoView.setVideoPath(videoUrl);
                            adFailed = false;
                        }

                        if(!NetToolUtil.isWifiConnected(getActivity())
                                && !adEnabled) {
                            onPlaybackBlocked();
                            return;
                        }
                        // Unlike playMessage, this path does not seek to resumePosition before
                        // start.
                        videoView.showCacheInfo(false);
                        videoView.start();
                        playerStatus = PLAYER_STATUS.PLAYER_PREPARING;
                        uiHandler.sendEmptyMessage(showLoadingMessage);
                    } else {
                        uiHandler.sendEmptyMessage(syncPlayButtonMessage);
                    }
                    break;

                default:
                    break;
            }
        }

    }

    private PowerManager.WakeLock wakeLock = null;

    /**
     * Sets up the user id, the native library directory and the definition preference before
     * initViews, which reads definitionIndex, then keeps the screen on while the fragment is
     * shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle bundle) {
        contentView = inflater.inflate(R.layout.cyber_player_fragment,
                container, false);
        contentView.setOnTouchListener(this);
        String uid = loadUserId();
        // An empty stored id means the first run: a random double, for example "0.4217...",
        // becomes the id and is saved for later runs.
        if (uid.equals("")) {
            uid = Double.toString(Math.random());
            userId = uid;
            saveUserId();
        } else {
            userId = uid;
        }

        readyHandler = new VideoReadyHandler(getActivity(), null);
        // The static flag makes setNativeLibsDirectory run at most once per process, and only when
        // the libraries are present.
        if (readyHandler.librariesExist() && !VideoReadyHandler.nativeLibsReady) {
            VideoReadyHandler.nativeLibsReady = true;
            BVideoView.setNativeLibsDirectory(VideoReadyHandler.cacheDir);
        }
        definitionIndex = VideoTypeUtils.getQualityCode(
                AppPreferences.VideoDefinitionPrefs
                        .getPlayDefinition(getActivity(), "流畅"));
        initViews();
        super.onCreateView(inflater, container, bundle);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Background priority keeps player setup from competing with the UI; getLooper blocks
        // until the new thread's looper exists, so playerHandler is usable at once.
        handlerThread = new HandlerThread("video player event handler thread",
                Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        playerHandler = new PlayerHandler(handlerThread.getLooper());

    }

    /**
     * Writes userId under "userid" in its own preference file; commit writes synchronously.
     */
    private void saveUserId() {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences(
                "com_duowan_melvator_playvideo_hiido_ui", Context.MODE_APPEND).edit();
        editor.putString("userid", userId);
        editor.commit();
    }

    /**
     * Returns "" when no id was saved, which onCreateView takes as a first run.
     */
    private String loadUserId() {
        SharedPreferences preferences = getActivity().getSharedPreferences(
                "com_duowan_melvator_playvideo_hiido_ui", Context.MODE_APPEND);
        return preferences.getString("userid", "");
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {

            // e1 can be null when the down event was not seen, and then the scroll is ignored.
            if (e1 != null && e2 != null) {
                float x = e1.getX();
                float y = e1.getY();
                int downy = (int) e2.getRawY();
                e2.getRawX();
                WindowManager wm = getActivity().getWindowManager();
                Display d = wm.getDefaultDisplay();
                int width = d.getWidth();
                int height = d.getHeight();
                // The right fifth of the screen sets volume, the left fifth brightness, the middle
                // seeks. Vertical percent is measured from the gesture's start: height 1000, start
                // y 600, finger now at 400 gives +0.2.
                if (x > (width * 4.0) / 5.0) {
                    float percent = (y - downy) / height;
                    adjustVolume(percent);
                } else if (x < width / 5.0) {
                    float percent = (y - downy) / height;
                    adjustBrightness(percent);
                } else {
                    // Seeking uses the per-event distance, so it is incremental: width 1000 and a
                    // 50 px move to the right (distanceX -50) gives +0.05.
                    float percentX = (-distanceX) / width;
                    seekByGesture(percentX);
                }
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // Showing the controls also schedules their hiding after 8 s; a second tap hides them
            // at once.
            if (isControlsVisible()) {
                uiHandler.sendEmptyMessage(hideControlsMessage);
            } else {
                uiHandler.sendEmptyMessage(showControlsMessage);
                uiHandler.sendEmptyMessageDelayed(hideControlsMessage, 8000L);
            }
            return super.onSingleTapConfirmed(e);
        }
    }

    /**
     * adLoaded, reset by setVideoInfo, makes reportVideoPlay run once per video even if onPrepared
     * fires again.
     */
    private void reportOnce() {
        synchronized (this) {
            if(adLoaded) {
                return;
            }
            adLoaded = true;
            ApiClient.getInstance().reportVideoPlay(getVideoId());
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        final int id = v.getId();
        // While the loading overlay shows, only back works; after that, hidden controls block all
        // clicks.
        if (loadingLayout.getVisibility() == View.VISIBLE && id != R.id.back) {
            return;
        }

        if(!controlsEnabled){
            return;
        }

        switch (id) {
            case R.id.back:
                // When isHostReady is true, back goes through toggleFullScreen instead of
                // finishing the activity.
                if (isHostReady()) {
                    toggleFullScreen();
                } else {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }

                break;
            case R.id.more:
                definitionGroup.setVisibility(View.GONE);
                typeTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up, 0);
                if (moreMenu.getVisibility() == View.VISIBLE) {
                    moreMenu.setVisibility(View.INVISIBLE);
                } else {
                    moreMenu.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.video_history:
                Intent intentHistroy = new Intent(getActivity(), VideoPlayRecordsActivity.class);
                startActivity(intentHistroy);
                break;

            case R.id.my_video:
                Intent intentMyVideo = new Intent(getActivity(), VideoManagerActivity.class);
                startActivity(intentMyVideo);
                break;

            // Playing pauses the video and danmaku; IDLE posts playMessage to load and start from
            // resumePosition; PREPARING or a paused PREPARED player resumes and re-arms the 8 s
            // hide.
            case R.id.start:
                if (videoView.isPlaying()) {
                    startButton.setImageResource(R.drawable.video_play_new);
                    videoView.pause();
                    DanmakuManager.getInstance().pause();
                    uiHandler.removeMessages(hideControlsMessage);
                    uiHandler.removeMessages(showControlsMessage);
                } else if (playerStatus == PLAYER_STATUS.PLAYER_IDLE) {
                    startButton.setImageResource(R.drawable.video_pause_new);
                    playerHandler.sendEmptyMessage(playMessage);
                    uiHandler.removeMessages(hideControlsMessage);
                    uiHandler.removeMessages(showControlsMessage);
                    DanmakuManager.getInstance().resume();
                } else {
                    startButton.setImageResource(R.drawable.video_pause_new);
                    videoView.resume();
                    DanmakuManager.getInstance().resume();
                    uiHandler.removeMessages(hideControlsMessage);
                    uiHandler.removeMessages(showControlsMessage);
                    uiHandler.sendEmptyMessageDelayed(hideControlsMessage, 8000L);
                }
                break;
            case R.id.type_video_tv:
                // The arrow icon follows the list's state, and any toggle restarts the 8 s
                // auto-hide.
                if (definitionGroup.getVisibility() == View.GONE) {
                    definitionGroup.setVisibility(View.VISIBLE);
                    typeTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down, 0);
                } else {
                    definitionGroup.setVisibility(View.GONE);
                    typeTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up, 0);
                }
                uiHandler.removeMessages(hideControlsMessage);
                uiHandler.sendEmptyMessageDelayed(hideControlsMessage, 8000L);
                break;

            case R.id.full_screen:
                toggleFullScreen();
                break;

            default:
                break;
        }
    }

    /**
     * During an ad the first touch goes to onAdClicked; adTouchHandled, cleared in onResume,
     * limits this to once per resume.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (shouldShowAd()) {
            if (!adTouchHandled) {
                adTouchHandled = true;
                onAdClicked();
                return true;
            }
        }

        // 加载中不能操作
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            return true;
        }
        // Any touch closes an open definition list before gestures are checked.
        if (definitionGroup.getVisibility() == View.VISIBLE) {
            definitionGroup.setVisibility(View.GONE);
            typeTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up, 0);
        }

        // Events the detector consumes end here; for the rest, ACTION_UP clears the saved volume
        // and brightness and hides the overlay 500 ms later.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                savedVolume = -1;
                savedBrightness = -1;
                uiHandler.removeMessages(hideOperationMessage);
                uiHandler.sendEmptyMessageDelayed(hideOperationMessage, 500);
                break;
        }

        // Returning true for every event keeps the whole gesture stream coming to this view.
        return true;
    }

    /**
     * Adds a screen-height fraction of maxVolume to the level captured at gesture start and sizes
     * the overlay bar to match: max 15, start 6, percent 0.2 gives 6 + 3 = 9, and a 200 px bar
     * becomes 120 px.
     */
    private void adjustVolume(float percent) {
        if (this.savedVolume == -1) {
            this.savedVolume = audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);
            if (this.savedVolume < 0) {
                this.savedVolume = 0;
            }
            operationBg.setImageResource(R.drawable.video_pop_volum);
            operationView.setVisibility(View.VISIBLE);
        }
        // The cast truncates toward zero, so small moves below one step change nothing.
        int volumePercent = (int) (percent * maxVolume);
        int result = this.savedVolume + volumePercent;
        if (result > maxVolume) {
            result = maxVolume;
        } else if (result < 0) {
            result = 0;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, result, 0);
        ViewGroup.LayoutParams lParams = operationPercent.getLayoutParams();
        int width = findViewOrNull(R.id.operation_full).getLayoutParams().width;
        lParams.width = width * result / maxVolume;
        operationPercent.setLayoutParams(lParams);
    }

    /**
     * Splits seconds into fields and omits the hour when it is zero: 3725 shows 01:02:05, 125
     * shows 02:05.
     */
    private void setTimeText(TextView view, int current) {
        int hour = current / 3600;
        int minute = current % 3600 / 60;
        int second = current % 60;
        if (hour != 0) {
            view.setText(String.format("%02d:%02d:%02d", hour, minute, second));
        } else {
            view.setText(String.format("%02d:%02d", minute, second));
        }
    }

    /**
     * Adds a fraction to the brightness captured at gesture start, clamped to 0.01..1, and sizes
     * the bar from it: start 0.5 plus 0.3 gives 0.8, and a 200 px bar becomes 160 px.
     */
    private void adjustBrightness(float percent) {
        if (this.savedBrightness < 0.0F) {
            this.savedBrightness = getActivity().getWindow().getAttributes().screenBrightness;
            // A window value of zero or below (negative means no override) starts the gesture from
            // 0.5.
            if (savedBrightness <= 0) {
                this.savedBrightness = 0.5F;
            }
            if (this.savedBrightness < 0.01F) {
                this.savedBrightness = 0.01F;
            }
            operationBg.setImageResource(R.drawable.video_pop_light);
            operationView.setVisibility(View.VISIBLE);
        }
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        layoutParams.screenBrightness = this.savedBrightness + percent;
        if (layoutParams.screenBrightness > 1.0F) {
            layoutParams.screenBrightness = 1.0F;
        } else if (layoutParams.screenBrightness < 0.01F) {
            layoutParams.screenBrightness = 0.01F;
        }
        getActivity().getWindow().setAttributes(layoutParams);
        ViewGroup.LayoutParams lParams = operationPercent.getLayoutParams();
        int width = findViewOrNull(R.id.operation_full).getLayoutParams().width;
        lParams.width = ((int) (layoutParams.screenBrightness * width));
        operationPercent.setLayoutParams(lParams);
    }

    /**
     * Shows the controls, re-arms the 8 s hide and seeks by a fraction of the bar's max: max 600,
     * progress 100 and percent 0.05 give 130, clamped to 0..max.
     */
    private void seekByGesture(float percent) {
        uiHandler.sendEmptyMessage(showControlsMessage);
        uiHandler.removeMessages(hideControlsMessage);
        uiHandler.sendEmptyMessageDelayed(hideControlsMessage, 8000L);
        seekPosition = (int) (percent * seekBar.getMax()) + seekBar.getProgress();
        if (seekPosition < 0) {
            seekPosition = 0;
        } else if (seekPosition > seekBar.getMax()) {
            seekPosition = seekBar.getMax();
        }
        videoView.seekTo(seekPosition);
    }

    /**
     * The position must be read before stopping so the next playMessage can seek back to it.
     */
    private void stopAndSavePosition() {
        resumePosition = videoView.getCurrentPosition();
        videoView.stopPlayback();
    }

    /**
     * playerHandler exists only after onCreate, hence the null check.
     */
    @Override
    protected void onContinuePlay() {
        if (playerHandler != null) {
            playerHandler.sendEmptyMessage(playMessage);
        }

    }

    /**
     * A null source or info ends the activity with a toast. Otherwise the per-video flags are
     * reset, the definitions rebuilt and a restart posted. videoUrl must be set before
     * updateDefinitions, which calls contains on it.
     */
    @Override
    public void setVideoInfo(VideoSourceInfo sourceInfo, VideoSimpleInfo videoInfo) {
        if (sourceInfo == null || videoInfo == null) {
            if (isAdded()) {
                ToastUtil.showToast(getActivity().getApplicationContext(), "获取视频播放信息出错");
                getActivity().finish();
            }
            return;
        }
        super.setVideoInfo(sourceInfo, videoInfo);
        resumePosition = 0;
        loadReported = false;
        playReported = false;
        adLoaded = false;
        // this.sourceInfo is the field that super.setVideoInfo has just stored.
        sourceUrl = this.sourceInfo.vid;
        videoUrl = this.sourceInfo.src;
        super.refreshAdLayout();
        definitionList = this.sourceInfo.items;
        if (!TextUtils.isEmpty(videoInfo.title)) {
            titleView.setText(videoInfo.title);
        }

        updateDefinitions();

        startButton.setEnabled(true);
        playerHandler.sendEmptyMessage(restartMessage);
    }

    @Override
    public void setDanmaEnabled(boolean checked) {
        // The icon tracks the checked state before the base class applies it.
        fullScreenButton.setImageResource(checked ? R.drawable.video_full_screen_back_new: R.drawable.video_full_screen_new);
        super.setDanmaEnabled(checked);
    }

    @Override
    protected int getCurrentPosition() {
        // Returns milliseconds (the player's 42 becomes 42000), and 0 until the player is
        // PREPARED.
        if (videoView != null && playerStatus == PLAYER_STATUS.PLAYER_PREPARED) {
            return videoView.getCurrentPosition() * 1000;
        }
        return 0;
    }

    /**
     * Each allows one report per video; setVideoInfo clears both.
     */
    private boolean loadReported;
    private boolean playReported;

    /**
     * Sends nothing during an ad or without a title. true sends the load report once after start;
     * false sends the play report once the player is PREPARED. Both requests run on Engine's
     * executor, off the calling thread.
     */
    @Override
    protected void onSourceLoaded(boolean isload) {
        synchronized (this) {
            if (shouldShowAd() || videoTitle == null) {
                return;
            }
            final String path;
            final String act;
            if (isload) {
                if (playerStatus == PLAYER_STATUS.PLAYER_IDLE || loadReported) {
                    return;
                }
                loadReported = true;
                act = "webvideoload";
                path = "play/load";
            } else {
                if (playerStatus == PLAYER_STATUS.PLAYER_PREPARED && !playReported) {
                    playReported = true;
                    act = "webvideo";
                    path = "play/do";
                } else {
                    return;
                }
            }

            Engine.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    String url = "http://stat2.web.example/c.gif";
                    try {
                        // Only videoTitle is URL-encoded; the other values go into the query as
                        // they are.
                        url = "http://stat2.web.example/c.gif?act=" + act
                                + "&vid=" + sourceUrl
                                + "&vname=" + URLEncoder.encode(videoTitle, "UTF-8")
                                + "&time=" + System.currentTimeMillis()
                                + "&ui=" + userId
                                + "&channel=" + channelId
                                + "&lp=&laiyuanv3=mcandroid"
                                + "&prevurl=";
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    HttpClientHolder.sendRequest(getActivity(), url);

                }
            });


            Engine.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    String url = "http://v-stats-play.example/index.php?r="+path+"&vid=" + sourceUrl
                            + "&type=web"
                            + "&laiyuanv3=vmcandroid"
                            + "&channelId=" + channelId
                            + "&source_url=";

                    HttpClientHolder.sendRequest(getActivity(), url);

                }
            });
        }
    }

    @Override
    protected void onDanmaSent() {
        // Resumes a paused video once a danmaku is sent; the button sync waits 300 ms so isPlaying
        // reflects the resume.
        if (!videoView.isPlaying()) {
            uiHandler.sendEmptyMessage(hideControlsMessage);
            videoView.resume();
            uiHandler.sendEmptyMessageDelayed(syncPlayButtonMessage, 300);
            DanmakuManager.getInstance().resume();
        }

    }

    @Override
    protected boolean isPlaying() {
        // True once PREPARED, even while paused, not only while frames play.
        return videoView != null && playerStatus == PLAYER_STATUS.PLAYER_PREPARED;
    }

    @Override
    protected void onDanmaInputTapped() {
        // Pauses while the danmaku input is open and cancels the auto-hide so the controls stay
        // up.
        uiHandler.removeMessages(hideControlsMessage);
        videoView.pause();
        uiHandler.sendEmptyMessageDelayed(syncPlayButtonMessage, 500);
        DanmakuManager.getInstance().pause();
    }

    @Override
    protected void onVideoStarted() {
        // Loads the ad clip into the player in place of the main URL and reports the ad event.
        videoView.setVideoPath(adFodder);
        reportAdEvent(true);
    }

    /**
     * Ends the ad phase: adFodder is cleared so shouldShowAd-driven paths load the main URL, the
     * ad's cached duration is dropped and a restart is posted. The button icon is set through
     * runOnUiThread so it works from any calling thread.
     */
    @Override
    protected void onVipStateChanged() {
        adFodder = null;
        duration = -1;
        playerHandler.sendEmptyMessage(restartMessage);

        uiHandler.sendEmptyMessageDelayed(refreshProgressMessage, 500);
        uiHandler.sendEmptyMessage(showControlsMessage);
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startButton.setImageResource(R.drawable.video_pause_new);
                }
            });
        }
        super.hideAdViews();

        if (!StringUtil.isBlank(sourceUrl)) {
            loadVideoInfo();
        }
    }

    @Override
    protected void onVideoStopped() {
        // An ad that fails to play is recorded with its URL, marked failed and skipped to the main
        // video.
        StatisticsUtil.reportEvent(getActivity(), "video_ad_play_error/@url:" + adFodder + "@player:cyber", "");
        adFailed = true;
        onVipStateChanged();
    }

    @Override
    protected void onAdTimeClick() {
        stopAndSavePosition();
    }

    /**
     * Marks the player idle and notifies under the lock, so a waiting restart on the player thread
     * can proceed.
     */
    @Override
    public void onCompletion() {
        synchronized (playLock) {
            playerStatus = PLAYER_STATUS.PLAYER_IDLE;
            playLock.notify();
        }
        // definitionChanged replays the new URL through playMessage from the saved position;
        // otherwise the button is synced and completionMessage follows after 1 s.
        uiHandler.removeMessages(refreshProgressMessage);
        DanmakuManager.getInstance().pause();
        if (definitionChanged) {
            definitionChanged = false;
            playerHandler.sendEmptyMessage(playMessage);
        } else {
            uiHandler.sendEmptyMessage(syncPlayButtonMessage);
            uiHandler.sendEmptyMessageDelayed(completionMessage, 1000L);
        }
    }

    @Override
    public boolean onError(int what, int extra) {
        // Sets IDLE and wakes a waiting play or restart before the error is shown on the UI
        // thread.
        synchronized (playLock) {
            playerStatus = PLAYER_STATUS.PLAYER_IDLE;
            playLock.notify();
        }
        DanmakuManager.getInstance().pause();
        uiHandler.removeMessages(refreshProgressMessage);
        uiHandler.sendEmptyMessage(hideLoadingMessage);
        uiHandler.sendEmptyMessage(syncPlayButtonMessage);
        Message msg = new Message();
        msg.what = playbackErrorMessage;
        msg.arg1 = what;
        msg.arg2 = extra;
        uiHandler.sendMessage(msg);
        // During an ad, an error counts as an ad failure and playback moves on to the main video.
        if (shouldShowAd()) {
            onVideoStopped();
        }

        return true;
    }

    @Override
    public boolean onInfo(int what, int extra) {
        // The two codes are only logged; every info event is reported as handled.
        switch (what) {
            case 701:
                Log.i("CyberPlayerFragment", "onInfo: MEDIA_INFO_BUFFERING_START");
                break;
            case 702:
                Log.i("CyberPlayerFragment", "onInfo: MEDIA_INFO_BUFFERING_END");
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * wasPlaying decides in onResume whether playback restarts. The position is saved only when
     * prepared. playbackPaused blocks the completion handling in completionMessage.
     */
    @Override
    public void onPause() {
        super.onPause();
        wasPlaying = videoView.isPlaying();
        // Only a PREPARED player has a meaningful position to save for onResume.
        if (playerStatus == PLAYER_STATUS.PLAYER_PREPARED) {
            stopAndSavePosition();
        }
        playbackPaused = true;
        uiHandler.removeMessages(refreshProgressMessage);
        DanmakuManager.getInstance().pause();
    }

    @Override
    public void onPlayingBufferCache(int percent) {
    }

    @Override
    public void onPrepared() {
        // PREPARED is the state that getCurrentPosition, isPlaying and the definition listener
        // test for.
        playerStatus = PLAYER_STATUS.PLAYER_PREPARED;

        uiHandler.sendEmptyMessage(hideLoadingMessage);
        // Starts the 500 ms refresh loop and hides the controls after 8 s unless something re-arms
        // the timer.
        uiHandler.sendEmptyMessage(refreshProgressMessage);
        uiHandler.removeMessages(hideControlsMessage);
        uiHandler.sendEmptyMessageDelayed(hideControlsMessage, 8000L);
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                if (startButton != null) {
                    startButton.setImageResource(R.drawable.video_pause_new);
                }
            }
        });

        // Sends the play report once per video and the one reportVideoPlay call.
        onSourceLoaded(false);
        reportOnce();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        // Cancels a completion posted just before pausing, so returning does not end the video.
        uiHandler.removeMessages(completionMessage);
        if(!TextUtils.isEmpty(videoUrl) && wasPlaying) {
            // During an ad with fewer than 2 units left, the ad is skipped: duration 30 and
            // resumePosition 29 leave 1, so onVipStateChanged runs; otherwise playback restarts
            // from resumePosition.
            if (shouldShowAd() && duration > 0 && duration - resumePosition < 2) {
                onVipStateChanged();
            } else {
                playerHandler.sendEmptyMessage(playMessage);
                startButton.setImageResource(R.drawable.video_pause_new);
            }
        }
        playbackPaused = false;
        adTouchHandled = false;

    }

    @Override
    public void onDestroy() {
        // Clears pending ui messages so no delayed post runs after destruction, stops the player
        // thread's looper and releases the danmaku manager before the base class tears down.
        if (networkDialog != null) {
            networkDialog.dismiss();
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        readyHandler = null;
        handlerThread.quit();
        DanmakuManager.getInstance().release();
        super.onDestroy();
    }

    private void showNoNetworkDialog() {
        if (networkDialog == null) {
            networkDialog = new Dialog(getActivity(), R.style.loading_dialog);
        }
        // The dialog object is reused but its content is inflated anew on each call.
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_no_network, null);
        Button okButton = (Button) contentView.findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                networkDialog.dismiss();
            }
        });
        WindowManager wm = getActivity().getWindowManager();
        Display display = wm.getDefaultDisplay();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The dialog is one third of the display width: 1080 px gives 356 px.
        layoutParams.width = ((int) (display.getWidth() * 0.33));
        networkDialog.setCanceledOnTouchOutside(false);
        networkDialog.setContentView(contentView, layoutParams);
        networkDialog.show();
    }
}
