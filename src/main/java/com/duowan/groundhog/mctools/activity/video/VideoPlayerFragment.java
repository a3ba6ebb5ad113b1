/*
 * Plays a video in a fragment, running an optional ad clip before the main video and letting the
 * user pick among up to four definitions. setVideoInfo takes a new source and rebuilds the
 * definition buttons and URLs through initDefinitions, which prefers a fully downloaded local
 * file. It then either starts the ad through onVideoStarted or reopens the player on currentUrl.
 * playerListener turns player states into changes to the loading view, buttons, seek bar and
 * danmaku, falls back to the 流畅 definition on errors, and hands over from ad to main video through
 * onVipStateChanged. Drags on the screen edges change volume or brightness, drags in the middle
 * seek, and taps show or hide the controls, which hide again after eight seconds.
 */
package com.duowan.groundhog.mctools.activity.video;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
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

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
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
import com.selbezo.util.ToastUtil;
import com.selbezo.util.network.HttpClientHolder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

public class VideoPlayerFragment extends VideoAdBaseFragment implements View.OnClickListener, View.OnTouchListener,
        VideoPlayer.PlaybackNetworkCallback {

    /**
     * The single player instance. initPlayer creates it once in onCreateView, and it is then
     * reused through reset and reopen for both the ad clip and the main video. onDestroy releases
     * it.
     */
    private VideoPlayer player;
    /**
     * Starts true to match the inflated layout. showControls, showControlsDelayed and hideControls
     * check it, so repeated calls don't replay the slide animations.
     */
    private boolean controlsVisible = true;
    /**
     * touchHandled lets only the first touch during an ad call onAdClicked, until onResume clears
     * it. errorOccurred is set when the ad clip fails, so state 7 does not run onVipStateChanged a
     * second time.
     */
    private boolean touchHandled, errorOccurred;
    private View maskView;
    private SurfaceView surfaceView;
    private LinearLayout loadingLayout;
    private ImageView startButton;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView titleText;
    private SeekBar seekBar;
    private ImageView fullScreenButton;
    private ImageView backButton;

    private ImageView moreButton;
    private View moreMenu;
    private AudioManager audioManager;
    private GestureDetector gestureDetector;
    /**
     * -1 means no volume drag is in progress. adjustVolume reads the stream volume into it on the
     * first scroll, and endSeek resets it so the next drag starts from the volume at that time.
     * initialBrightness works the same way.
     */
    private int initialVolume = -1;
    private float initialBrightness = -1;
    /**
     * videoWidth and videoHeight stay 560 by 350 until the player reports a size through
     * onVideoSizeChanged.
     */
    private int maxVolume, videoWidth = 560, videoHeight = 350;
    private View operationLayout;
    private ImageView operationIcon;
    private ImageView operationPercent;
    /**
     * currentUrl starts empty, so the contains("http") checks in initPlayer and the error path
     * never meet null before setVideoInfo runs. It holds either a remote URL or a local file path.
     * The four url fields hold one URL per definition, or null when the source lacks that
     * definition.
     */
    private String currentUrl = "", urlOriginal, urlHigh, urlStandard, urlFluent, currentDefinition;
    /**
     * The definition saved in preferences when the view was created. It is read only to choose the
     * wording of the error toast for local files.
     */
    private String defaultDefinition;
    /**
     * Set on ACTION_DOWN when the player is in state 3 or 4. seekByGesture does nothing while it
     * is false.
     */
    private boolean seeking = false;
    private View typeVideoLayout;
    private TextView typeVideoText;
    private ImageView chooseArrow;
    private Context context;
    private RadioGroup definitionGroup;
    /**
     * Labels of the definitions the current source offers, in the source's order. When the wanted
     * quality is absent, initDefinitions selects the first one.
     */
    private ArrayList<String> definitionNames = new ArrayList<String>();
    /**
     * Maps each label in definitionNames to the URL picked for it, or to the local path of a
     * downloaded file.
     */
    private HashMap<String, String> definitionUrls = new HashMap<String, String>();
    private ArrayList<VideoSourceInfo.DefinitionInfo> definitions;
    private String userId;
    private Dialog noNetworkDialog;
    /**
     * One-shot reporting flags. playStatSent guards reportPlayStat, while loadStatSent and
     * playStatSentRemote guard the two branches of onSourceLoaded. setVideoInfo clears all three,
     * so each new video is reported once.
     */
    private boolean playStatSent = false;
    private boolean loadStatSent = false;
    private boolean playStatSentRemote = false;
    // set while the definitions are rebuilt, so the check listener does not reopen the player
    private boolean switchingDefinition = false;
    // set before a programmatic check, so the check listener does not save the choice
    private boolean skipDefinitionCheck = false;
    /**
     * True when the current video was found fully downloaded on disk. It forces autoplay in
     * setVideoInfo.
     */
    private boolean hasLocalFile = false;

    /**
     * Resumes the player if one has been created.
     */
    @Override
    protected void onContinuePlay() {
        if (player != null) {
            player.resume();
        }
    }

    @Override
    public void setVideoInfo(VideoSourceInfo sourceInfo, VideoSimpleInfo videoInfo) {
        // Missing data ends the screen. An attached fragment shows an error toast and finishes its
        // activity; a detached one just returns.
        if (sourceInfo == null || videoInfo == null) {
            if (isAdded()) {
                ToastUtil.showToast(getActivity().getApplicationContext(), "获取视频播放信息出错");
                getActivity().finish();
            }
            return;
        }
        // The lines below read this.sourceInfo, so the superclass call must come first.
        super.setVideoInfo(sourceInfo, videoInfo);
        loadingLayout.setVisibility(View.GONE);
        playStatSent = false;
        loadStatSent = false;
        playStatSentRemote = false;
        // currentUrl starts as the source's src. sourceUrl takes the vid, which initDefinitions
        // uses as the key for the download lookup.
        currentUrl = this.sourceInfo.src;
        sourceUrl = this.sourceInfo.vid;
        super.refreshAdLayout();
        definitions = this.sourceInfo.items;
        if (!TextUtils.isEmpty(videoInfo.title)) {
            titleText.setText(videoInfo.title);
        }
        // The flag is held while initDefinitions checks a radio button. definitionChangeListener
        // then updates currentUrl and the label but does not reopen the player. The reopen below
        // opens the final URL exactly once.
        switchingDefinition = true;
        initDefinitions();
        switchingDefinition = false;
        // Rules for autoplay: a downloaded file always plays at once. Otherwise both the saved
        // auto-play preference (default true) and a Wi-Fi connection are needed, so on mobile data
        // the video is opened but not started.
        player.reset();

        boolean autoPlay = hasLocalFile ||
                (AppPreferences.VideoDefinitionPrefs.isAutoPlay(getActivity(), true) && NetToolUtil.isWifiConnected(getActivity()));

        // With an ad pending, onVideoStarted plays the ad clip, and onVipStateChanged opens the
        // main video later.
        if (shouldShowAd()) {
            onVideoStarted();
        } else {
            player.reopen(Uri.parse(currentUrl), autoPlay, true);
        }
    }

    @Override
    public void setDanmaEnabled(boolean enable) {
        // The button icon follows the danmaku state before the superclass applies it.
        fullScreenButton.setImageResource(enable ? R.drawable.video_full_screen_back_new : R.drawable.video_full_screen_new);
        super.setDanmaEnabled(enable);
    }

    /**
     * Rebuilds the definition state from this.definitions. It hides all four buttons, clears the
     * names, URLs and hasLocalFile, shows one button per known definition code, then checks one
     * button. The wanted quality comes from the downloaded file if there is one, else from the
     * saved preference when logged in, else it is 流畅.
     */
    private void initDefinitions() {
        boolean downloaded = false;
        hasLocalFile = false;
        RadioButton rb_original = (RadioButton) findViewOrNull(R.id.rb_old);
        RadioButton rb_high = (RadioButton) findViewOrNull(R.id.rb_high);
        RadioButton rb_standard = (RadioButton) findViewOrNull(R.id.rb_standard);
        RadioButton rb_fluent = (RadioButton) findViewOrNull(R.id.rb_fluent);
        definitionNames.clear();
        definitionUrls.clear();
        urlOriginal = urlHigh = urlStandard = urlFluent = null;
        rb_original.setVisibility(View.GONE);
        rb_high.setVisibility(View.GONE);
        rb_standard.setVisibility(View.GONE);
        rb_fluent.setVisibility(View.GONE);

        VideoDownloadDao dao = new VideoDownloadDao(this.getActivity());
        VideoDownLoadItem videoDownLoadItem = dao.findByVid(sourceUrl);
        String videoPath = "";
        String type = "";
        String quality = "";
        // A download counts only when its progress is 100 and its file still exists. A partial or
        // deleted download falls back to streaming.
        if (null != videoDownLoadItem && videoDownLoadItem.getProgress().intValue() == 100 &&
                new File(videoDownLoadItem.getAddress()).exists()) {
            videoPath = videoDownLoadItem.getAddress();
            type = VideoTypeUtils.getTypeName(videoDownLoadItem.definitionType);
            quality = VideoTypeUtils.getQualityName(videoDownLoadItem.definitionType);
            downloaded = true;
        }

        if (downloaded) {
            hasLocalFile = true;
        } else if (MyApplication.getInstance().isLoggedIn()) {
            quality = AppPreferences.VideoDefinitionPrefs.getPlayDefinition(context, "流畅");
        } else {
            quality = "流畅";
        }

        String url;

        for (VideoSourceInfo.DefinitionInfo def : definitions) {
            // Each definition must carry at least one URL, and one is picked at random. With three
            // URLs, Math.random()*3 truncates to index 0, 1 or 2. When the download's type name
            // equals this definition code, its local path replaces the picked URL.
            ArrayList<String> defUrls = def.urls;
            url = defUrls.get((int) (Math.random() * defUrls.size()));
            if (downloaded && type.equals(def.definition)) {
                url = videoPath;
            }
            // Codes map to labels: 350 to 流畅, 1000 to 标清, 1300 to 高清, and yuanhua to 原画. A code
            // outside these four is skipped and gets no button.
            if ("350".equals(def.definition)) {
                rb_fluent.setVisibility(View.VISIBLE);
                urlFluent = url;
                definitionNames.add("流畅");
                definitionUrls.put("流畅", urlFluent);
            } else if ("1000".equals(def.definition)) {
                rb_standard.setVisibility(View.VISIBLE);
                urlStandard = url;
                definitionNames.add("标清");
                definitionUrls.put("标清", urlStandard);
            } else if ("1300".equals(def.definition)) {
                rb_high.setVisibility(View.VISIBLE);
                urlHigh = url;
                definitionNames.add("高清");
                definitionUrls.put("高清", urlHigh);
            } else if ("yuanhua".equals(def.definition)) {
                rb_original.setVisibility(View.VISIBLE);
                urlOriginal = url;
                definitionNames.add("原画");
                definitionUrls.put("原画", urlOriginal);
            }
        }

        // Only a remote currentUrl is replaced, and only when the wanted quality is offered.
        // Example: logged in with 高清 saved and a source offering 350 and 1300, currentUrl becomes
        // the picked 1300 URL.
        if (currentUrl.contains("http") && definitionUrls.containsKey(quality)) {
            currentUrl = definitionUrls.get(quality);
        }

        // With no known definition, no button is checked and currentUrl stays as set above.
        if (definitionNames.isEmpty()) return;
        // Example: the wanted quality is 流畅, but the source offers only 1000 and 1300.
        // definitionNames is then [标清, 高清], so 标清 is selected.
        String selectedName = quality;
        if (!definitionNames.contains(selectedName)) {
            selectedName = definitionNames.get(0);
        }

        // The flag is held only for the check made below, so the listener skips saving the
        // preference for that one call.
        skipDefinitionCheck = true;
        RadioGroup group;
        int resId;
        if ("原画".equals(selectedName)) {
            group = definitionGroup;
            resId = R.id.rb_old;
        } else if ("标清".equals(selectedName)) {
            group = definitionGroup;
            resId = R.id.rb_standard;
        } else if ("高清".equals(selectedName)) {
            group = definitionGroup;
            resId = R.id.rb_high;
        } else if ("流畅".equals(selectedName)) {
            group = definitionGroup;
            resId = R.id.rb_fluent;
        } else return;
        ((RadioButton) group.findViewById(resId)).setChecked(true);
        skipDefinitionCheck = false;
    }

    /**
     * Handles every definition change, whether it comes from the user, from initDefinitions or
     * from the error fallback in playerListener. If ensureLoggedIn fails, the group is forced back
     * to 流畅 and nothing else happens. Otherwise it takes the label from resources and the matching
     * URL, keeping the old currentUrl when that definition's URL is null. It saves the label as
     * the preference unless skipDefinitionCheck is set. It reopens with autoplay unless
     * switchingDefinition is set.
     */
    RadioGroup.OnCheckedChangeListener definitionChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            if (!ensureLoggedIn()) {
                currentDefinition = "流畅";
                ((RadioButton) definitionGroup.findViewById(R.id.rb_fluent)).setChecked(true);
                return;
            }

            // Stays 流畅 if checkedId matches none of the four buttons; currentUrl is then
            // unchanged.
            String definition = "流畅";
            switch (checkedId) {
                case R.id.rb_high:
                    definition = context.getResources().getString(R.string.video_player_high);
                    currentUrl = urlHigh != null ? urlHigh : currentUrl;
                    break;
                case R.id.rb_old:
                    definition = context.getResources().getString(R.string.video_player_origin);
                    currentUrl = urlOriginal != null ? urlOriginal : currentUrl;
                    break;
                case R.id.rb_standard:
                    definition = context.getResources().getString(R.string.video_player_standard);
                    currentUrl = urlStandard != null ? urlStandard : currentUrl;
                    break;
                case R.id.rb_fluent:
                    definition = context.getResources().getString(R.string.fluent);
                    currentUrl = urlFluent != null ? urlFluent : currentUrl;
                    break;
            }
            typeVideoText.setText(definition);
            currentDefinition = definition;
            // The skip flag covers one call only and is cleared here, so later user choices are
            // saved again.
            if (skipDefinitionCheck) {
                skipDefinitionCheck = false;
            } else {
                AppPreferences.VideoDefinitionPrefs.setPlayDefinition(context, definition);
            }
            hideMoreMenu();
            // Detached so that progress changes during the reopen neither update the time labels
            // nor sync danmaku. playerListener attaches it again once state 3 is reached.
            seekBar.setOnSeekBarChangeListener(null);
            if (!switchingDefinition && player != null && currentUrl != null) {
                player.reopen(Uri.parse(currentUrl), true, false);
            }
        }
    };

    /**
     * Makes the more menu invisible while keeping its layout space, sets the definition list to
     * gone, and turns the arrow back up.
     */
    private void hideMoreMenu() {
        moreMenu.setVisibility(View.INVISIBLE);
        definitionGroup.setVisibility(View.GONE);
        chooseArrow.setImageResource(R.drawable.video_arrow_up);
    }

    /**
     * Builds the player for the ad clip when shouldShowAd is true, otherwise for currentUrl. A
     * value containing "http" is parsed as a Uri, and anything else is passed as a path string. It
     * needs context, surfaceView and seekBar, which onCreateView sets before calling it.
     */
    private void initPlayer() {
        Uri uri;
        if (shouldShowAd()) {
            uri = Uri.parse(adFodder);
            player = new VideoPlayer(context, surfaceView, seekBar, uri);
        } else {
            if(currentUrl.contains("http")){
                uri = Uri.parse(currentUrl);
                player = new VideoPlayer(context, surfaceView, seekBar, uri);
            }else{
                player = new VideoPlayer(context,surfaceView,seekBar,currentUrl);
            }
        }
        // This fragment receives the network callbacks, and playerListener receives state changes
        // from here on.
        player.setNetworkCallback(this);
        player.setPlaybackListener(playerListener);
    }

    @Override
    protected int getCurrentPosition() {
        // Only states 3 and 4 report a real position; every other state, or no player, gives 0.
        if (player != null && (player.getState() == 4
                || player.getState() == 3)) {
            return player.getCurrentPosition();
        }
        return 0;
    }

    /**
     * States 1 and 3 keep the screen on, and every other state clears that flag. Only states 0, 1
     * and 2 break out of the switch to disable the seek bar at the end; every other case returns
     * first. The fragment must be attached, since the window is reached through getActivity.
     */
    VideoPlayer.PlaybackListener playerListener = new VideoPlayer.PlaybackListener() {
        @Override
        public void onStateChanged(int state, int what, int extra) {
            if (!VideoPlayerFragment.this.isAdded()) return ;
            if (state == 1 || state == 3) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            switch (state) {
                case 0:
                case 2:
                    loadingLayout.setVisibility(View.GONE);
                    startButton.setEnabled(true);
                    break;
                case 1:
                    loadingLayout.setVisibility(View.VISIBLE);
                    startButton.setEnabled(false);
                    break;
                // State 3 resumes danmaku, shows the pause icon and re-attaches the seek listener.
                // For the main video it also clears errorOccurred, schedules the auto-hide and
                // sends both kinds of statistics, each guarded by its own once-per-video flag.
                case 3:
                    DanmakuManager.getInstance().resume();
                    startButton.setEnabled(true);
                    startButton.setImageResource(R.drawable.video_pause_new);
                    seekBar.setEnabled(true);
                    seekBar.setOnSeekBarChangeListener(seekListener);
                    loadingLayout.setVisibility(View.GONE);
                    if (!shouldShowAd()) {
                        errorOccurred = false;
                        showControlsDelayed();
                        // 非广告
                        onSourceLoaded(false);
                        reportPlayStat();
                    }
                    return;
                // State 4 pauses danmaku, shows the play icon, and cancels the auto-hide so the
                // controls stay up while stopped.
                case 4:
                    DanmakuManager.getInstance().pause();
                    startButton.setEnabled(true);
                    startButton.setImageResource(R.drawable.video_play_new);
                    seekBar.setEnabled(true);
                    portAdLayout.removeCallbacks(hideControlsTask);
                    showControls();
                    loadingLayout.setVisibility(View.GONE);
                    return;
                // State 6 is the error path. An ad error goes to onVideoStopped. For the main
                // video the player is reset. A local file gets an error toast and the saved
                // definition is set back to 流畅. Without network the dialog appears. If 流畅 exists
                // and isn't current, checking its button lets definitionChangeListener reopen on
                // the 流畅 URL. Otherwise an error toast shows what and extra.
                case 6:
                    loadingLayout.setVisibility(View.GONE);
                    if (shouldShowAd()) {
                        onVideoStopped();
                    } else {
                        player.reset();
                        if(!currentUrl.contains("http")){
                            // The toast gets extra wording unless the definition saved at view
                            // creation was 流畅.
                            ToastUtil.showLongToast(context, "流畅".equals(defaultDefinition) ?
                                    String.format("视频播放错误: (%d, %d)", what, extra):String.format("视频播放错误: (%d, %d),当前手机无法播放%s视频，请下载流畅版本", what, extra, defaultDefinition));
                            AppPreferences.VideoDefinitionPrefs.setPlayDefinition(context, "流畅");
                            return;
                        }else{
                            if (!NetToolUtil.isNetworkAvailable(context)) {
                                showNoNetworkDialog();
                            } else if (definitionNames != null && definitionNames.contains("流畅") && !"流畅".equals(currentDefinition)) {
                                ToastUtil.showLongToast(context, "当前手机不支持" + currentDefinition + "播放，已为您切换到流畅模式。");
                                currentUrl = urlFluent == null ? currentUrl : urlFluent;
                                ((RadioButton) definitionGroup.findViewById(R.id.rb_fluent)).setChecked(true);
                            } else {
                                ToastUtil.showLongToast(context, String.format("视频播放错误: (%d, %d)", what, extra));
                            }
                        }
                    }
                    return;
                // State 7 for the ad moves on to the main video, unless the ad already failed and
                // onVideoStopped did that. For the main video it pauses and notifies the host.
                case 7:
                    if (shouldShowAd()) {
                        if (!errorOccurred) {
                            onVipStateChanged();
                        }
                    } else {
                        player.pause();
                        notifyHostStop();
                    }
                    return;
                default:
                    startButton.setImageResource(R.drawable.video_play_new);
                    return;
            }
            seekBar.setEnabled(false);
        }

        // The size is kept as given by the player.
        @Override
        public void onVideoSizeChanged(int width, int height) {
            videoWidth = width;
            videoHeight = height;
        }
    };

    /**
     * Posted on portAdLayout with an 8000 ms delay. removeCallbacks on the same view cancels a
     * pending run, so each re-post restarts the full delay.
     */
    Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        // On release it seeks the media player to the bar's position in milliseconds, ends
        // seeking, resumes, and restarts the 8-second hide timer.
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (seekBar!=null&&player!=null&&portAdLayout!= null && player.getMediaPlayer()!=null) {
                player.getMediaPlayer().seekTo(seekBar.getProgress());
                player.setSeeking(false);
                player.resume();
                portAdLayout.postDelayed(hideControlsTask, 8000);
            }
        }

        // While the user drags the bar, the player is paused and the hide timer cancelled, so the
        // controls stay up.
        public void onStartTrackingTouch(SeekBar seekBar) {
            player.setSeeking(true);
            player.pause();
            portAdLayout.removeCallbacks(hideControlsTask);
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress and max are milliseconds, formatted as minutes and seconds in GMT so no
            // local zone offset is added. Example: 125000 becomes 02:05.
            SimpleDateFormat format = new SimpleDateFormat("mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            String currentTime = format.format(progress);
            String totalTime = format.format(seekBar.getMax());
            currentTimeText.setText(currentTime);
            totalTimeText.setText(totalTime);
            // For the main video the ad timer is hidden, and danmaku follows the progress while
            // the player is in state 3.
            if (!shouldShowAd()) {
                if (adTimeText != null) {
                    adTimeText.setVisibility(View.GONE);
                }
                if (player != null && player.getState() == 3) {
                    DanmakuManager.getInstance().syncTime(progress);
                }
            } else {
                // 广告视频playing
                int total = seekBar.getMax() / 1000;
                int left = progress / 1000;
                showAdTimeLeft(left, total);
                DanmakuManager.getInstance().pause();

            }
        }
    };

    /**
     * Shows hidden bars without animation and restarts the 8-second hide timer, so each call
     * pushes the hide back. Unlike showControls it leaves the mask view alone.
     */
    private void showControlsDelayed() {
        if (!controlsVisible) {
            // show controls
            portAdLayout.setVisibility(View.VISIBLE);
            landAdLayout.setVisibility(View.VISIBLE);
            controlsVisible = true;
        }
        portAdLayout.removeCallbacks(hideControlsTask);
        portAdLayout.postDelayed(hideControlsTask, 8000);
    }

    /**
     * Asks the host to play when isHostReady is false, otherwise to pause; the player itself is
     * not touched.
     */
    private void togglePlayPause() {
        if(!isHostReady()){
            notifyHostPlay();
        }else{
            notifyHostPause();
        }
    }

    @Override
    public void onClick(View v) {
        // The superclass sees every click first. While loading only back reacts. While the bars
        // are hidden no button reacts, since a tap must first bring them back.
        super.onClick(v);
        int id = v.getId();
        if (loadingLayout.getVisibility() == View.VISIBLE && id != R.id.back) return;
        if (!controlsVisible) return;
        switch (id) {
            //全屏
            case R.id.full_screen:
                // The full-screen button goes through the host toggle, not the player.
                togglePlayPause();
                break;
            case R.id.back:
                // Back finishes the activity when the host is not ready; otherwise it toggles
                // through the host like the full-screen button.
                if(!isHostReady()){
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }else{
                    togglePlayPause();
                }
                break;
            case R.id.more:
                // The definition list is always closed, and the more menu flips between visible
                // and invisible.
                definitionGroup.setVisibility(View.GONE);
                chooseArrow.setImageResource(com.duowan.groundhog.mctools.R.drawable.video_arrow_up);
                moreMenu.setVisibility(moreMenu.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                break;
            case R.id.video_history:
                Intent playRecordsIntent = new Intent(getActivity(), VideoPlayRecordsActivity.class);
                startActivity(playRecordsIntent);
                break;
            case R.id.start:
                // State 0 opens currentUrl fresh, state 4 resumes and state 3 pauses; clicks in
                // any other state do nothing.
                int state = player.getState();
                switch (state) {
                    case 0:
                        player.open(Uri.parse(currentUrl));
                        break;
                    case 4:
                        player.resume();
                        break;
                    case 3:
                        player.pause();
                        break;
                    default:
                        break;
                }
                break;
            case R.id.type_video_layout:
                // Opening the list restarts the hide timer, so the list gets a full 8 seconds.
                // Closing it restarts the timer through showControlsDelayed.
                if (definitionGroup.getVisibility() == View.GONE) {
                    portAdLayout.removeCallbacks(hideControlsTask);
                    definitionGroup.setVisibility(View.VISIBLE);
                    chooseArrow.setImageResource(com.duowan.groundhog.mctools.R.drawable.video_arrow_down);
                    portAdLayout.postDelayed(hideControlsTask, 8000);
                } else {
                    hideMoreMenu();
                    showControlsDelayed();
                }
                break;
            case R.id.my_video:
                Intent it = new Intent(getActivity(), VideoManagerActivity.class);
                startActivity(it);
                break;

        }
    }


    /**
     * Slides both bars in and shows the mask. It starts no hide timer, so the bars stay until a
     * tap or timer hides them.
     */
    private void showControls() {
        if (!controlsVisible) {
            ViewAnimator.slideIn(portAdLayout, 3);
            ViewAnimator.slideIn(landAdLayout, 0);
            controlsVisible = true;
            maskView.setVisibility(View.VISIBLE);
        }
    }

    private void hideControls() {
        // The menus are closed too, so they don't reappear open when the bars return.
        if (controlsVisible) {
            ViewAnimator.slideOut(portAdLayout, 0);
            ViewAnimator.slideOut(landAdLayout, 3);
            hideMoreMenu();
            controlsVisible = false;
            maskView.setVisibility(View.INVISIBLE);
        }

    }

    private void reportPlayStat() {
        // Synchronized on the fragment, like onSourceLoaded, so the flag check and set happen
        // together. The report is sent once per video.
        synchronized (this) {
            if (!playStatSent) {
                playStatSent = true;
                ApiClient.getInstance().reportVideoPlay(getVideoId());
            }
        }
    }


    /**
     * Keeps the random userId in a preference file so later screens reuse it. commit writes before
     * returning.
     */
    private void saveUserId() {
        SharedPreferences preferences = context.getSharedPreferences(
                "com_duowan_melvator_playvideo_hiido_ui", Context.MODE_APPEND);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("userid", this.userId);
        editor.commit();
    }

    /**
     * Returns an empty string when nothing is saved, which onCreateView treats as the first run.
     */
    private String loadUserId() {
        SharedPreferences preferences = context.getSharedPreferences(
                "com_duowan_melvator_playvideo_hiido_ui", Context.MODE_APPEND);
        return preferences.getString("userid", "");
    }

    private void showNoNetworkDialog() {
        // The Dialog object is reused across calls, but a new content view is inflated each time.
        if (null == noNetworkDialog)
            noNetworkDialog = new Dialog(context,
                    R.style.loading_dialog);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_no_network, null);

        Button btnOk = (Button) view.findViewById(R.id.ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                noNetworkDialog.dismiss();
            }
        });
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        LinearLayout.LayoutParams dialogParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Example: a display 1080 pixels wide gives a dialog width of 356.
        dialogParams.width = (int) (display.getWidth() * 0.33);
        noNetworkDialog.setCanceledOnTouchOutside(false);
        noNetworkDialog.setContentView(view, dialogParams);
        noNetworkDialog.show();
    }

    /**
     * Runs in this order: inflate, load or create the userId, find the views and wire their
     * listeners, and set the definition label from preferences. super.onCreateView comes after
     * that, so the superclass setup precedes the shouldShowAd check. initPlayer runs last because
     * it needs context, surfaceView and seekBar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(com.duowan.groundhog.mctools.R.layout.media_player_fragment, container, false);
        contentView.setOnTouchListener(this);
        context = getActivity();
        String userId = loadUserId();
        if (userId.equals("")) {
            // On the first run the userId is the text of a random double; it is stored and reused
            // afterwards.
            this.userId = Double.toString((Math.random()));
            saveUserId();
        } else {
            this.userId = userId;
        }
        moreMenu = findViewOrNull(com.duowan.groundhog.mctools.R.id.more_menu);
        operationLayout = findViewOrNull(R.id.operation_volume_brightness);
        operationIcon = (ImageView) findViewOrNull(R.id.operation_bg);
        operationPercent = (ImageView) findViewOrNull(R.id.operation_percent);
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Read once; adjustVolume scales gesture fractions against it.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        gestureDetector = new GestureDetector(getActivity(), new PlayerGestureListener());
        maskView = findViewOrNull(com.duowan.groundhog.mctools.R.id.video_mask);
        landAdLayout = (LinearLayout) findViewOrNull(com.duowan.groundhog.mctools.R.id.video_title);
        portAdLayout = (LinearLayout) findViewOrNull(com.duowan.groundhog.mctools.R.id.video_control);
        loadingLayout = (LinearLayout) findViewOrNull(com.duowan.groundhog.mctools.R.id.video_loading);
        currentTimeText = (TextView) findViewOrNull(com.duowan.groundhog.mctools.R.id.current_time);
        totalTimeText = (TextView) findViewOrNull(com.duowan.groundhog.mctools.R.id.total_time);
        titleText = (TextView) findViewOrNull(com.duowan.groundhog.mctools.R.id.title);
        seekBar = (SeekBar) findViewOrNull(com.duowan.groundhog.mctools.R.id.seek_bar);
        startButton = (ImageView) findViewOrNull(com.duowan.groundhog.mctools.R.id.start);
        backButton = (ImageView) findViewOrNull(com.duowan.groundhog.mctools.R.id.back);
        moreButton = (ImageView) findViewOrNull(com.duowan.groundhog.mctools.R.id.more);
        fullScreenButton = (ImageView) findViewOrNull(com.duowan.groundhog.mctools.R.id.full_screen);
        fullScreenButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        findViewOrNull(R.id.video_history).setOnClickListener(this);
        findViewOrNull(R.id.my_video).setOnClickListener(this);
        surfaceView = (SurfaceView) findViewOrNull(com.duowan.groundhog.mctools.R.id.video);

        typeVideoLayout = findViewOrNull(R.id.type_video_layout);
        typeVideoLayout.setOnClickListener(this);
        typeVideoText = (TextView) findViewOrNull(R.id.type_video_tv);
        chooseArrow = (ImageView) findViewOrNull(R.id.choose_iv);
        definitionGroup = (RadioGroup) findViewOrNull(R.id.rg_clear);
        defaultDefinition = AppPreferences.VideoDefinitionPrefs.getPlayDefinition(getActivity(), "流畅");
        typeVideoText.setText(defaultDefinition);
        // Attached after the label is set. From now on every check, including the one from
        // initDefinitions, goes through definitionChangeListener.
        definitionGroup.setOnCheckedChangeListener(definitionChangeListener);
        super.onCreateView(inflater, container, savedInstanceState);
        initPlayer();
        return contentView;
    }

    @Override
    public void onDestroy() {
        // Releases the player, closes the dialog if open, and releases the shared DanmakuManager
        // before the superclass teardown.
        if (player != null) {
            player.release();
        }
        if (noNetworkDialog != null) {
            noNetworkDialog.dismiss();
        }
        DanmakuManager.getInstance().release();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            // adEnabled is set before the player pauses.
            adEnabled = true;
            player.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the bars, resumes the player, and allows the next touch during an ad to count as
        // an ad click again.
        showControls();
        if (player != null) {
            player.resume();
        }
        touchHandled = false;

    }

    /**
     * Hides the volume and brightness overlay. It uses the Looper of the thread that builds the
     * fragment. endSeek removes pending message 0 before posting a new one, so only the last lift
     * schedules the hide.
     */
    private Handler hideOperationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            operationLayout.setVisibility(View.GONE);
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The first touch during an ad goes to onAdClicked and nothing else.
        if (shouldShowAd() && !touchHandled) {
            touchHandled = true;
            onAdClicked();
            return true;
        }
        // While loading, touches are consumed with no gesture handling. The method returns true on
        // every path, so the content view takes every touch.
        if (loadingLayout.getVisibility() == View.VISIBLE) return true;
        if (definitionGroup.getVisibility() == View.VISIBLE) {
            hideMoreMenu();
        }
        // The GestureDetector runs first. SimpleOnGestureListener returns false for down and up,
        // and PlayerGestureListener's onScroll returns the superclass result, so those events
        // still reach the switch below.
        if (gestureDetector.onTouchEvent(event)) return true;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A drag may seek only if it starts in state 3 or 4.
                if (player.getState() == 3
                        || player.getState() == 4) {
                    seeking = true;
                } else {
                    seeking = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                endSeek();
                seeking = false;
                break;
        }
        return true;
    }

    /**
     * Runs on every lift. It clears the volume and brightness baselines, schedules the overlay
     * hide in 500 ms, and ends seeking. The target is applied only when a middle-zone drag moved
     * the bar and the player is in state 4; seekByGesture brings that about by pausing a player in
     * state 3.
     */
    private void endSeek() {
        initialVolume = -1;
        initialBrightness = -1;
        hideOperationHandler.removeMessages(0);
        hideOperationHandler.sendEmptyMessageDelayed(0, 500);
        player.setSeeking(false);
        if (player.getState() == 4 && seeking && seekDragged) {
            player.getMediaPlayer().seekTo(seekTargetPosition);
            player.resume();
        }
        seekDragged = false;
    }

    private void adjustVolume(float percent) {
        // The baseline is read once per drag, so percent is measured from the volume when the drag
        // began.
        if (initialVolume == -1) {
            initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (initialVolume < 0) {
                initialVolume = 0;
            }
            operationIcon.setImageResource(R.drawable.video_pop_volum);
            operationLayout.setVisibility(View.VISIBLE);
        }
        // Example: maxVolume 15, baseline 7, and a finger moved up 20% of the height give (int)3.0
        // + 7 = 10. The result is clamped to 0..15.
        int volume = (int) (percent * maxVolume) + initialVolume;
        if (volume > maxVolume) {
            volume = maxVolume;
        } else if (volume < 0) {
            volume = 0;
        }
        // Flag 0 shows no system volume UI; the overlay shows the level instead.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        android.view.ViewGroup.LayoutParams lp = operationPercent.getLayoutParams();
        // Example: with the full bar 300 wide, volume 10 of 15 makes the fill 300 * 10 / 15 = 200.
        lp.width = findViewOrNull(R.id.operation_full).getLayoutParams().width * volume / maxVolume;
        operationPercent.setLayoutParams(lp);
    }

    private void adjustBrightness(float percent) {
        // A screenBrightness of zero or less, which includes the negative value meaning "follow
        // the system", is replaced by 0.5 as the drag's baseline.
        if (initialBrightness < 0) {
            initialBrightness = getActivity().getWindow().getAttributes().screenBrightness;
            if (initialBrightness <= 0.0f) {
                initialBrightness = 0.5f;
            }
            if (initialBrightness < 0.01f) {
                initialBrightness = 0.01f;
            }
            operationIcon.setImageResource(R.drawable.video_pop_light);
            operationLayout.setVisibility(View.VISIBLE);
        }
        WindowManager.LayoutParams lpa = getActivity().getWindow().getAttributes();
        // Example: baseline 0.5 and a drag up by 30% of the height give 0.8. A drag of 70% gives
        // 1.2, clamped to 1.0. The floor of 0.01 keeps the screen from going fully dark.
        lpa.screenBrightness = initialBrightness + percent;
        if (lpa.screenBrightness > 1.0f) {
            lpa.screenBrightness = 1.0f;
        } else if (lpa.screenBrightness < 0.01f) {
            lpa.screenBrightness = 0.01f;
        }
        getActivity().getWindow().setAttributes(lpa);

        android.view.ViewGroup.LayoutParams lp = operationPercent.getLayoutParams();
        // The fill width is the full bar width scaled by the brightness, which lies between 0.01
        // and 1.0.
        lp.width = (int) (findViewOrNull(R.id.operation_full).getLayoutParams().width * lpa.screenBrightness);
        operationPercent.setLayoutParams(lp);
    }

    /**
     * Target in milliseconds, set by seekByGesture. seekDragged marks that a middle-zone drag has
     * moved it since the last lift.
     */
    private int seekTargetPosition = 0;
    private boolean seekDragged = false;

    /**
     * Distance is the horizontal movement since the drag began, as a fraction of the screen width.
     * Example: max 600000, position 120000, and a drag right by 10% give 60000 + 120000 = 180000.
     * The bar shows the target at once, and endSeek applies it on lift.
     */
    private void seekByGesture(float distance) {
        if (!seeking) return;
        seekDragged = true;
        portAdLayout.removeCallbacks(hideControlsTask);
        showControls();
        player.setSeeking(true);
        seekTargetPosition = (int) (distance * seekBar.getMax()) + player.getMediaPlayer().getCurrentPosition();
        seekBar.setProgress(seekTargetPosition);
        // Once paused, the player's position stays fixed, so later scroll calls measure from the
        // same base.
        if (player.getState() == 3)
            player.pause();
    }

    @Override
    protected boolean isPlaying() {
        // States 3 and 4 both count as playing here.
        return player != null && (player.getState() == 4 || player.getState() == 3);
    }

    @Override
    protected void onDanmaInputTapped() {
        // While danmaku text is typed, the video and danmaku pause and the auto-hide is cancelled.
        portAdLayout.removeCallbacks(hideControlsTask);
        player.pause();
        DanmakuManager.getInstance().pause();
    }

    @Override
    protected void onDanmaSent() {
        // Resumes only a player left in state 4; other states are left as they are.
        if (player.getState() == 4) {
            portAdLayout.removeCallbacks(hideControlsTask);
            player.resume();
            DanmakuManager.getInstance().resume();
        }
    }

    @Override
    protected void onSourceLoaded(boolean isAd) {
        // Sends two statistics requests: a load report when isAd is true and a play report when it
        // is false, each at most once per video through its own flag. Nothing is sent while an ad
        // is showing or while videoTitle is null. A load report needs the player past state 0, and
        // a play report needs state 3.
        synchronized (this) {
            // 如果是广告或者非播放视频过程中广告不要统计
            if (shouldShowAd() || videoTitle == null) return;
            if (isAd) {
                if (player != null && player.getState() == 0) return;
            } else if (player != null && player.getState() != 3) {
                return;
            }
            String action;
            String act;
            if (!isAd) {
                if (playStatSentRemote) return;
                playStatSentRemote = true;
                act = "webexamplevideo";
                action = "play/do";
            } else {
                if (loadStatSent) return;
                loadStatSent = true;
                act = "webexamplevideoload";
                action = "play/load";
            }
            // Both requests run on the Engine executor, off the calling thread. This one carries
            // act, the video id, the URL-encoded title, the current time, userId and channel. If
            // encoding threw, the bare address without a query would be requested.
            Engine.getInstance().getExecutor().execute(new Runnable() {
                public void run() {

                    // 异步请求
                    String url = "http://stat.example/c.gif";
                    try {
                        url = url + "?act=" + act + "&vid=" + videoId +
                                "&vname=" + URLEncoder.encode(videoTitle, "UTF-8") +
                                "&time=" + System.currentTimeMillis() + "&ui=" + userId +
                                "&channel=" + channelId + "&lp=&laiyuanv3=mcandroid&prevurl=";
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    HttpClientHolder.requestUrl(context, url);
                }
            });
            // The second request carries action, the video id and the channel.
            Engine.getInstance().getExecutor().execute(new Runnable() {
                public void run() {
                    String url = "http://play-stats.example/index.php?r=" + action +
                            "&vid=" + videoId + "&type=web&laiyuanv3=" + "vexamplemcandroid" +
                            "&channelId=" + channelId + "&source_url=";
                    HttpClientHolder.requestUrl(context, url);
                }
            });
        }

    }

    @Override
    protected void onVideoStarted() {
        // Reopens the player on the ad clip with autoplay and reports an ad event.
        player.reopen(Uri.parse(adFodder), true, true);
        reportAdEvent(true);
    }

    @Override
    protected void onAdTimeClick() {
        // Tapping the ad timer leaves the ad the same way a finished ad does.
        onVipStateChanged();
    }

    @Override
    protected void onVipStateChanged() {
        // Clears adFodder and hides the ad views at once. After 500 ms, posted on the fragment's
        // view, it reopens the main video with autoplay and reloads the video info.
        adFodder = null;
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                player.reopen(Uri.parse(currentUrl), true, true);
                loadVideoInfo();
            }
        }, 500);
        // 已加载的广告隐藏广告视图
        super.hideAdViews();
    }

    @Override
    protected void onVideoStopped() {
        // Logs the failed ad with its address and sets errorOccurred, so a later state 7 does not
        // switch to the main video again.
        StatisticsUtil.onEvent(getActivity(), "video_ad_play_error/@url:" + adFodder + "@player:mediaplayer", "");
        errorOccurred = true;
        onVipStateChanged();
    }

    /**
     * Splits the screen into three bands by where the drag began. The right fifth sets volume, the
     * left fifth sets brightness, and the middle seeks. Example, width 1000: a start at x 850 sets
     * volume, 150 sets brightness, 500 seeks.
     */
    private class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (e1 == null || e2 == null) return super.onScroll(e1, e2, distanceX, distanceY);
            float mOldX = e1.getRawX(), mOldY = e1.getRawY();
            int y = (int) e2.getRawY();
            int x = (int) e2.getRawX();
            Display disp = getActivity().getWindowManager().getDefaultDisplay();
            int windowWidth = disp.getWidth();
            int windowHeight = disp.getHeight();

            if (mOldX > windowWidth * 4.0 / 5) {// 右边滑动
                adjustVolume((mOldY - y) / windowHeight);
            } else if (mOldX < windowWidth / 5.0) {// 左边滑动
                adjustBrightness((mOldY - y) / windowHeight);
            } else {
                float dx = (x - mOldX) / windowWidth;
                seekByGesture(dx);
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A tap hides shown bars. On hidden bars it slides them in and starts the 8-second
            // auto-hide.
            if (controlsVisible) {
                hideControls();
            } else {
                showControls();
                showControlsDelayed();
            }
            return super.onSingleTapConfirmed(e);
        }
    }

    @Override
    public boolean isPlaybackAllowed() {
        // Returns manualPlayConfirmed unchanged.
        if (manualPlayConfirmed) {
            return true;
        }
        return false;
    }

    /**
     * Adds nothing to the superclass reaction.
     */
    @Override
    public void onPlaybackBlocked() {
        super.onPlaybackBlocked();
    }
}
