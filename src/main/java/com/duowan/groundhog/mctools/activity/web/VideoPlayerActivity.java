/*
 * Plays one video in an activity, either a local file or a network stream chosen from quality
 * variants passed in the launching intent. onCreate reads the intent, builds the quality radio
 * buttons from the item list, checks a saved or default quality, and creates a VideoPlayer. The
 * player's state callbacks then drive the play icon, the loading overlay, pending seeks, error
 * handling and the play report. Touch scrolls are routed by their starting x position to volume,
 * brightness or seeking, and ACTION_UP ends the gesture. A background task fetches video metadata
 * and then sends the play reports.
 */
package com.duowan.groundhog.mctools.activity.web;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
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

import com.duowan.groundhog.mctools.R;
import com.selbezo.base.Engine;
import com.selbezo.model.entity.JsToJavaResponse;
import com.selbezo.util.AppPreferences;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ToastUtil;
import com.selbezo.util.network.HttpClientHolder;
import com.duowan.groundhog.mctools.activity.web.service.VideoTypeUtils;
import com.umeng.message.PushAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The anonymous listeners below share this activity's fields, such as player, currentUrl and
 * controlsShown. Most of them read fields that onCreate assigns, so they expect onCreate to have
 * run first.
 */
public class VideoPlayerActivity extends Activity {
    private Context context;
    private View typeLayout;
    private TextView typeText;
    private ImageView typeArrow;
    private RadioGroup clearGroup;
    /**
     * Runs when a quality button is checked, whether by the user, by onCreate's startup selection
     * or by the error fallback. currentUrl changes only when setupDefinitionButtons has set that
     * variant's URL.
     */
    private RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int id) {
            String text = "";
            switch (id) {
                case R.id.rb_old:
                    text = context.getResources().getString(R.string.video_player_origin);
                    // For example, if no item carried this variant, originUrl is null and
                    // currentUrl is kept, so the player restarts on the same stream.
                    currentUrl = originUrl == null ? currentUrl : originUrl;
                    break;
                case R.id.rb_high:
                    text = context.getResources().getString(R.string.video_player_high);
                    currentUrl = highUrl == null ? currentUrl : highUrl;
                    break;
                case R.id.rb_standard:
                    text = context.getResources().getString(R.string.video_player_standard);
                    currentUrl = standardUrl == null ? currentUrl : standardUrl;
                    break;
                case R.id.rb_fluent:
                    text = context.getResources().getString(R.string.fluent);
                    currentUrl = fluentUrl == null ? currentUrl : fluentUrl;
                    break;
                default:
                    break;
            }
            typeText.setText(text);
            currentDefinition = text;
            // onCreate sets ignoreNextSelection just before its initial setChecked. That first
            // selection is therefore not saved as the preference, and later selections are.
            if (ignoreNextSelection) {
                ignoreNextSelection = false;
            } else {
                AppPreferences.VideoDefinitionPrefs.setPlayDefinition(context, text);
            }
            hideClearList();
            // The overlay stays up and seeking is detached until the new stream reports state 1,
            // where the seek listener is attached again.
            loadingLayout.setVisibility(View.VISIBLE);
            seekBar.setOnSeekBarChangeListener(null);
            // During onCreate this listener fires before the player exists, so player is null here
            // and onCreate builds the player from the updated currentUrl instead.
            if (player != null && currentUrl != null) {
                player.setUri(Uri.parse(currentUrl));
            }
        }
    };

    private LinearLayout titleLayout;

    private LinearLayout controlLayout;
    private LinearLayout loadingLayout;

    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;

    private ImageView startButton;
    private ImageView closeButton;
    private ImageView fullScreenButton;

    private SurfaceView surfaceView;

    /**
     * On the network error fallback this is replaced by a new instance, and it is released on
     * error and in onDestroy.
     */
    private VideoPlayer player;
    private String currentUrl;

    /**
     * Quality variants from the "items" intent extra. When it is null, setupDefinitionButtons is
     * not called.
     */
    private List<JsToJavaResponse.ClearItem> clearItems;
    private String originUrl;
    private String standardUrl;
    private String fluentUrl;
    private String highUrl;
    private String currentDefinition;

    /**
     * setupDefinitionButtons adds one entry per recognized item. onCreate and the error fallback
     * check whether a value is in this list.
     */
    private ArrayList<String> definitions = new ArrayList<String>();

    private View volumeLayout;
    private ImageView operationBg;
    private ImageView operationPercent;
    private AudioManager audioManager;

    private GestureDetector gestureDetector;
    /**
     * Upper bound of the music stream volume, used to turn swipe fractions into volume steps.
     */
    private int maxVolume;
    /**
     * Tracks whether the control and title bars are shown, so repeated show or hide calls do
     * nothing.
     */
    private boolean controlsShown = false;
    /**
     * The -1 values mean no gesture is in progress. The first scroll event captures the current
     * level, and onGestureEnd resets it, so each swipe adjusts relative to the level at its start.
     */
    private int startVolume = -1;
    private float startBrightness = -1f;
    /**
     * Pending seek target in milliseconds, applied when playback resumes in onGestureEnd or when
     * the player reaches state 1. A value of 0 counts as no pending seek.
     */
    private int seekPosition;
    private boolean fullScreen = true;
    /**
     * Surface size for non-full-screen mode. These defaults hold until the player reports the
     * video size.
     */
    private int smallWidth = 560;
    private int smallHeight = 350;

    private String definitionName;

    /**
     * Set on ACTION_DOWN when playback is not in state 1, which makes adjustProgress ignore the
     * gesture. It is cleared on ACTION_UP.
     */
    private boolean touching = false;

    private String videoId;
    private String videoTitle;
    private String channelId;
    private String sourceName;
    /**
     * Guards the play report so it goes out once.
     */
    private boolean reported;
    private String userId;

    private Dialog noNetworkDialog;
    /**
     * Receives video size and state callbacks from VideoPlayer. States 1, 2 and 4 get their own
     * handling, and the rest only reset the play icon.
     */
    private VideoPlayer.PlayerListener playerListener = new VideoPlayer.PlayerListener() {

        @Override
        public void onVideoSizeChanged(int width, int height) {
            smallWidth = width;
            smallHeight = height;
        }

        @Override
        public void onStateChanged(int state, int what, int extra) {
            switch (state) {
                // Reaching state 1 after a load or quality change applies any pending seek,
                // removes the loading overlay, attaches the seek listener, shows the controls with
                // auto-hide and sends the play report once.
                case 1: // playing
                    startButton.setImageResource(R.drawable.video_pause);
                    if (seekPosition != 0) {
                        player.getMediaPlayer().seekTo(seekPosition);
                        seekPosition = 0;
                    }
                    if (loadingLayout.getVisibility() == View.VISIBLE) {
                        loadingLayout.setVisibility(View.GONE);
                        seekBar.setOnSeekBarChangeListener(seekListener);
                    }
                    showControls();
                    if (!reported) {
                        reportPlay(false);
                    }
                    // reported is set even if reportPlay returned early because the metadata had
                    // not arrived yet. loadVideoInfo resets it for that reason.
                    reported = true;
                    return;
                case 2: // paused
                    startButton.setImageResource(R.drawable.video_play);
                    // While paused, the auto-hide is cancelled so the controls stay visible.
                    controlLayout.removeCallbacks(hideRunnable);
                    return;
                case 4: // error
                    // The player is released first, and then the code either closes the activity
                    // or retries.
                    player.release();
                    // A URL without "http" is treated as a local cached file. The saved quality
                    // preference is cleared so the next playback falls back to the default, and
                    // the activity closes.
                    if (!currentUrl.contains("http")) {// 播放本地缓存文件错误
                        if ("".equals(definitionName)) {
                            ToastUtil.show(context, String.format("", what, extra));
                        } else {
                            ToastUtil.show(context, String.format("\u89c6\u9891\u64ad\u653e\u9519\u8bef: (%d, %d),\u5f53\u524d\u624b\u673a\u65e0\u6cd5\u64ad\u653e%s\u89c6\u9891\uff0c\u8bf7\u4e0b\u8f7d\u6d41\u7545\u7248\u672c", what, extra, definitionName));
                        }
                        AppPreferences.VideoDefinitionPrefs.setPlayDefinition(context, "");
                        finish();
                    } else {// 播放网络视频错误
                        // With no connection, a dialog is shown whose OK button closes the
                        // activity.
                        if (!NetToolUtil.isNetworkAvailable(context)) {
                            showNoNetworkDialog();
                        } else {
                            // The retry builds a fresh VideoPlayer on fluentUrl, or on currentUrl
                            // if that is null, and then checks the fluent button. That check runs
                            // checkedListener, which shows the overlay, saves the fluent label
                            // (ignoreNextSelection is false by now) and sets the URI on the new
                            // player.
                            if (definitions != null && definitions.contains("") && !currentDefinition.equals("")) {// 当前高清模式不可播放,切换流畅重播
                                ToastUtil.show(context, "\u5f53\u524d\u624b\u673a\u4e0d\u652f\u6301" + currentDefinition + "\u64ad\u653e\uff0c\u5df2\u4e3a\u60a8\u5207\u6362\u5230\u6d41\u7545\u6a21\u5f0f\u3002");
                                currentUrl = fluentUrl == null ? currentUrl : fluentUrl;
                                player = new VideoPlayer(context, surfaceView, seekBar, Uri.parse(currentUrl));
                                player.setListener(playerListener);
                                ((RadioButton) clearGroup.findViewById(R.id.rb_fluent)).setChecked(true);
                            } else {
                                ToastUtil.show(context, String.format("", what, extra));
                                finish();
                            }
                        }
                    }
                // Case 4 has no return, so after the error handling it falls through and the play
                // icon below is set.
                default:
                    break;
            }
            // Reached for state 4 and for any state not listed.
            startButton.setImageResource(R.drawable.video_play);
        }

    };

    /**
     * showControls and the end of a seek-bar drag post this on controlLayout with a 5000 ms delay.
     * Paths that must keep the controls up remove it first.
     */
    private Runnable hideRunnable = new Runnable() {

        @Override
        public void run() {
            hideControls();
        }
    };
    
    private boolean ignoreNextSelection = false;

    /**
     * This listener is attached only once the stream reaches state 1, and it is detached on a
     * quality change, so drags during loading do nothing.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            if (bar != null && player != null && controlLayout != null && player.getMediaPlayer() != null) {
                player.getMediaPlayer().seekTo(bar.getProgress());
                player.setSeeking(false);
                // resume playback after it was paused for seeking
                player.start();
                controlLayout.postDelayed(hideRunnable, 5000);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            player.setSeeking(true);
            player.pause();
            controlLayout.removeCallbacks(hideRunnable);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
            SimpleDateFormat formatter = new SimpleDateFormat("");
            String currentTime = formatter.format(position);
            String totalTime = formatter.format(bar.getMax());
            currentTimeText.setText(currentTime);
            totalTimeText.setText(totalTime);
        }
    };

    /**
     * While the loading overlay is visible, every button except close is ignored.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (loadingLayout.getVisibility() == View.VISIBLE && id != R.id.close) {
                return;
            }
            switch (id) {
                case R.id.start:
                    // Any state other than 1, such as paused or not yet started, starts playback.
                    switch (player.getPlayState()) {
                        case 1: // playing
                            player.pause();
                            break;
                        default:
                            player.start();
                    }
                    break;
                case R.id.full_screen:
                    setFullScreen(!fullScreen);
                    break;
                case R.id.close:
                    finish();
                    break;
                case R.id.type_video_layout:
                    // Opening the quality list cancels auto-hide. Closing it restarts the 5-second
                    // auto-hide through showControls.
                    if (clearGroup.getVisibility() == View.GONE) {
                        controlLayout.removeCallbacks(hideRunnable);
                        clearGroup.setVisibility(View.VISIBLE);
                        typeArrow.setImageResource(R.drawable.video_arrow_down);
                    } else {
                        hideClearList();
                        showControls();
                    }
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Hides the volume and brightness popup. onGestureEnd removes message 0 before posting it
     * again, so repeated gestures restart the 500 ms delay.
     */
    private Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            volumeLayout.setVisibility(View.GONE);
        }
    };

    /**
     * For each item with a recognized definition code, this shows the matching button and picks
     * one of that item's URLs at random. For example, with 3 URLs, Math.random()*3 truncates to
     * index 0, 1 or 2. Items with other codes are skipped, and a later item with the same code
     * overwrites the earlier URL. clearItems must be non-null, which onCreate checks.
     */
    private void setupDefinitionButtons() {
        RadioButton originButton = (RadioButton) findViewById(R.id.rb_old);
        RadioButton highButton = (RadioButton) findViewById(R.id.rb_high);
        RadioButton standardButton = (RadioButton) findViewById(R.id.rb_standard);
        RadioButton fluentButton = (RadioButton) findViewById(R.id.rb_fluent);
        // Cleared first so that a repeated call does not add duplicate entries.
        definitions.clear();
        for (JsToJavaResponse.ClearItem c : clearItems) {
            if ("350".equals(c.getDefinition())) {
                fluentButton.setVisibility(View.VISIBLE);
                fluentUrl = c.getUrls().get((int) (Math.random() * c.getUrls().size()));
                definitions.add("");
            } else if ("1000".equals(c.getDefinition())) {
                standardButton.setVisibility(View.VISIBLE);
                standardUrl = c.getUrls().get((int) (Math.random() * c.getUrls().size()));
                definitions.add("");
            } else if ("1300".equals(c.getDefinition())) {
                highButton.setVisibility(View.VISIBLE);
                highUrl = c.getUrls().get((int) (Math.random() * c.getUrls().size()));
                definitions.add("");
            } else if ("".equals(c.getDefinition())) {
                originButton.setVisibility(View.VISIBLE);
                originUrl = c.getUrls().get((int) (Math.random() * c.getUrls().size()));
                definitions.add("");
            }
        }
    }

    /**
     * percent is the vertical swipe distance as a fraction of screen height, positive for an
     * upward swipe. The new volume is startVolume plus maxVolume*percent, clamped to 0..maxVolume.
     * For example, with max 15 and start 5, a 40% upward swipe gives 5+6=11, and a 50% downward
     * swipe gives 5-7=-2, which becomes 0.
     */
    private void adjustVolume(float percent) {
        if (startVolume == -1) {
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (startVolume < 0) {
                startVolume = 0;
            }
            operationBg.setImageResource(R.drawable.video_pop_volum);
            volumeLayout.setVisibility(View.VISIBLE);
        }
        int volume = (int) (maxVolume * percent) + startVolume;
        if (volume > maxVolume) {
            volume = maxVolume;
        } else if (volume < 0) {
            volume = 0;
        }

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

        ViewGroup.LayoutParams layoutParams = operationPercent.getLayoutParams();
        // The level bar width follows the volume. For example, a 200 px full bar at volume 11 of
        // 15 gives 2200/15 = 146 px after integer division.
        layoutParams.width = findViewById(R.id.operation_full).getLayoutParams().width * volume / maxVolume;
        operationPercent.setLayoutParams(layoutParams);
    }

    /**
     * percent is added directly to the brightness captured at gesture start, on the window's 0..1
     * scale. For example, a start of 0.5 with a 30% upward swipe gives 0.8, while a 70% swipe
     * gives 1.2, which is clamped to 1.0.
     */
    private void adjustBrightness(float percent) {
        if (startBrightness < 0) {
            startBrightness = getWindow().getAttributes().screenBrightness;
            // A window brightness of -1 (follow the system) or 0 gives no usable starting level,
            // so 0.5 is used instead.
            if (startBrightness <= 0.0f) {
                startBrightness = 0.5f;
            }
            if (startBrightness < 0.01f) {
                startBrightness = 0.01f;
            }

            operationBg.setImageResource(R.drawable.video_pop_light);
            volumeLayout.setVisibility(View.VISIBLE);
        }

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = startBrightness + percent;
        if (layoutParams.screenBrightness > 1.0f) {
            layoutParams.screenBrightness = 1.0f;
        } else if (layoutParams.screenBrightness < 0.01f) {
            layoutParams.screenBrightness = 0.01f;
        }
        getWindow().setAttributes(layoutParams);

        ViewGroup.LayoutParams p = operationPercent.getLayoutParams();
        // The bar width is the full width times the brightness, for example 200 px at 0.8 gives
        // 160 px.
        p.width = (int) (findViewById(R.id.operation_full).getLayoutParams().width * layoutParams.screenBrightness);
        operationPercent.setLayoutParams(p);
    }

    /**
     * Only the surface is resized. Full screen uses the display's pixel size, and small mode uses
     * the last video size the player reported. The fullScreen flag is updated here for the click
     * handler's toggle.
     */
    private void setFullScreen(boolean fullscreen) {
        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        if (fullscreen) {
            fullScreen = true;
            DisplayMetrics metrics = new DisplayMetrics();
            metrics = getResources().getDisplayMetrics();
            layoutParams.width = metrics.widthPixels;
            layoutParams.height = metrics.heightPixels;
            fullScreenButton.setImageResource(R.drawable.video_full_screen_back);
        } else {
            fullScreen = false;
            layoutParams.width = smallWidth;
            layoutParams.height = smallHeight;
            fullScreenButton.setImageResource(R.drawable.video_full_screen);
        }
        surfaceView.setLayoutParams(layoutParams);
    }

    private void hideClearList() {
        clearGroup.setVisibility(View.GONE);
        typeArrow.setImageResource(R.drawable.video_arrow_up);
    }

    /**
     * load=true sends the load reports. load=false sends the play report only while the player is
     * in state 1 and only if it has not been sent yet. Both return early until videoTitle has
     * arrived. The lock matters because this runs on the background metadata thread and on the UI
     * thread via the player callback.
     */
    private void reportPlay(boolean load) {
        synchronized (this) {
            if (videoTitle == null || !load && player != null && player.getPlayState() != 1
                    || !load && reported) {
                return;
            }
            String action;
            if (load) {
                action = "";
            } else {
                // reported is set inside the lock, so a concurrent call from the other thread sees
                // it and returns early.
                reported = true;
                action = "";
            }
            final String cmd = action;
            // Each call queues two requests on the shared executor, off the UI thread. The first
            // carries the user id, title and channel, and the second carries the play command.
            Engine.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    String data = "" + cmd + "" + videoId + "&vname=" + videoTitle + "&time=" + System.currentTimeMillis()
                            + "" + userId
                            + "&channel=" + channelId + "&lp=&laiyuanv3=mcandroid&prevurl=";
                    HttpClientHolder.request(context, data);
                }

            });
            String playCommand;
            if (load) {
                playCommand = "play/load";
            } else {
                playCommand = "play/do";
            }
            Engine.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    String url = "" + playCommand + "" + videoId
                            + "" + channelId + "&source_url=";
                    HttpClientHolder.request(context, url);
                }
            });
        }
    }

    /**
     * Shows the bars at once, without animation, if they are hidden. It restarts the 5-second
     * auto-hide on every call.
     */
    private void showControls() {
        if (!controlsShown) {
            controlLayout.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.VISIBLE);
            controlsShown = true;
        }
        controlLayout.removeCallbacks(hideRunnable);
        controlLayout.postDelayed(hideRunnable, 5000);
    }

    /**
     * percent is the horizontal swipe as a fraction of screen width. The target is the current
     * position plus percent times the duration (the seek bar max). For example, 120000 ms into a
     * 600000 ms video, a 10% right swipe gives 180000. Only the bar moves here. onGestureEnd
     * performs the actual seek.
     */
    private void adjustProgress(float percent) {
        if (touching) {
            return;
        }
        controlLayout.removeCallbacks(hideRunnable);
        showControlsAnimated();
        player.setSeeking(true);
        
        seekPosition = (int)(percent * seekBar.getMax()) + player.getMediaPlayer().getCurrentPosition();
        seekBar.setProgress(seekPosition);
        
        // Pausing from state 1 leaves state 2, which onGestureEnd checks before seeking and
        // resuming.
        if (player.getPlayState() == 1) {
            player.pause();
        }
    }

    /**
     * Called on an ACTION_UP that the detector did not consume. It resets the start levels so the
     * next swipe reads fresh values, and hides the popup after 500 ms. Only a swipe that began
     * during playback and was paused by adjustProgress leads to the seek and resume.
     */
    private void onGestureEnd() {
        startVolume = -1;
        startBrightness = -1f;
        hideHandler.removeMessages(0);
        hideHandler.sendEmptyMessageDelayed(0, 500);
        player.setSeeking(false);
        if (player.getPlayState() == 2 && !touching) {
            player.getMediaPlayer().seekTo(seekPosition);
            player.start();
        } 
    }

    /**
     * Slides the bars in without scheduling auto-hide. onSingleTapConfirmed calls showControls
     * after this to start the timer.
     */
    private void showControlsAnimated() {
        if (!controlsShown) {
            ViewAnimator.slideIn(controlLayout, 3);
            ViewAnimator.slideIn(titleLayout, 0);

            controlsShown = true;
        }
    }

    private void hideControls() {
        if (controlsShown) {
            ViewAnimator.slideOut(controlLayout, 0);
            ViewAnimator.slideOut(titleLayout, 3);
            controlsShown = false;
        }
    }

    /**
     * Runs on the executor. If the response is missing or any of the three keys are absent, a
     * JSONException is caught and no report is sent.
     */
    private void loadVideoInfo() {
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String data = "" + videoId;
                String result = HttpClientHolder.request(context, data);

                if (result != null) {
                    try {
                        JSONObject json = new JSONObject(result);
                        videoTitle = json.getString("title");
                        channelId = json.getString("channel_id");
                        sourceName = json.getString("source_name");
                        // The player callback may already have set reported while the title was
                        // still null, which blocked its report. Resetting it here lets
                        // reportPlay(false) below send the report if playback is already running.
                        // Otherwise the later state-1 callback sends it.
                        reported  = false;
                        reportPlay(true);
                        reportPlay(false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Stores the id under the key "userid". commit writes it synchronously.
     */
    private void saveUserId() {
        SharedPreferences sp = context.getSharedPreferences("com_duowan_melvator_playvideo_hiido_ui",
                MODE_APPEND);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("userid", userId);
        editor.commit();
    }

    /**
     * Returns an empty string when nothing is stored, which onCreate treats as a first launch.
     */
    private String loadUserId() {
        SharedPreferences sp = context.getSharedPreferences("com_duowan_melvator_playvideo_hiido_ui",
                MODE_APPEND);
        return sp.getString("userid", "");
    }

    /**
     * The dialog instance is reused, but a fresh view is inflated on each call. The dialog is one
     * third of the display wide, cannot be dismissed by an outside touch, and its OK button closes
     * the activity.
     */
    private void showNoNetworkDialog() {
        if (noNetworkDialog == null) {
            noNetworkDialog = new Dialog(context, R.style.loading_dialog);
        }
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_no_network, null);
        Button button = (Button) view.findViewById(R.id.ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noNetworkDialog.dismiss();
                finish();
            }
        });

        Display display = getWindowManager().getDefaultDisplay();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.width = (int) (display.getWidth() * 0.33);

        noNetworkDialog.setCanceledOnTouchOutside(false);
        noNetworkDialog.setContentView(view, params);
        noNetworkDialog.show();
    }

    /**
     * The order matters here. The views and quality buttons must exist before the initial
     * setChecked triggers checkedListener, and that check must come before the player is created
     * so it chooses currentUrl. Without a "uri" extra, no player is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        context = this;

        // On first launch a random decimal string becomes a persistent anonymous id, which later
        // launches reuse.
        String tempUserId = loadUserId();
        if (tempUserId.equals("")) {
            tempUserId = Double.toString(Math.random());
            userId = tempUserId;
            saveUserId();
        } else {
            userId = tempUserId;
        }

        Intent intent = getIntent();
        videoId = intent.getStringExtra("");
        String title = intent.getStringExtra("title");
        clearItems = (List<JsToJavaResponse.ClearItem>) intent.getSerializableExtra("items");
        volumeLayout = findViewById(R.id.operation_volume_brightness);
        operationBg = (ImageView) findViewById(R.id.operation_bg);
        operationPercent = (ImageView) findViewById(R.id.operation_percent);
        // 音频
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        gestureDetector = new GestureDetector(this, new VideoGestureListener());

        // 视频信息
        titleLayout = (LinearLayout) findViewById(R.id.video_title);
        controlLayout = (LinearLayout) findViewById(R.id.video_control);
        loadingLayout = (LinearLayout) findViewById(R.id.video_loading);
        currentTimeText = (TextView) findViewById(R.id.current_time);
        totalTimeText = (TextView) findViewById(R.id.total_time);
        TextView videoTitle = (TextView) findViewById(R.id.title);
        if (title != null) {
            videoTitle.setText(title);
        }
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        startButton = (ImageView) findViewById(R.id.start);
        closeButton = (ImageView) findViewById(R.id.close);
        fullScreenButton = (ImageView) findViewById(R.id.full_screen);
        fullScreenButton.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);
        startButton.setOnClickListener(clickListener);

        surfaceView = (SurfaceView) findViewById(R.id.video);

        typeLayout = findViewById(R.id.type_video_layout);

        typeLayout.setOnClickListener(clickListener);

        typeText = (TextView) findViewById(R.id.type_video_tv);

        typeArrow = (ImageView) findViewById(R.id.choose_iv);

        clearGroup = (RadioGroup) findViewById(R.id.rg_clear);
        
        clearGroup.setOnCheckedChangeListener(checkedListener);

        currentUrl = intent.getStringExtra("uri");
        definitionName = VideoTypeUtils.getQualityName(intent.getIntExtra("definition", 0));
        typeText.setText(definitionName);

        // 设置清晰度
        if (clearItems != null) {
            setupDefinitionButtons();
        }

        // The metadata request starts here and runs alongside player creation.
        loadVideoInfo();

        if (currentUrl == null) {
            return;
        }
        // 播放
        if (!currentUrl.contains("http")) {// 播放本地缓存文件
            // A local path is handed over as a string, not as a parsed Uri.
            player = new VideoPlayer(context, surfaceView, seekBar, currentUrl);
        } else {
            // The saved quality label chooses the initial button. If it is not among the available
            // definitions, the first one is used.
            String d = AppPreferences.VideoDefinitionPrefs.getPlayDefinition(context, "");
            if (!definitions.contains(d)) {
                d = definitions.get(0);
            }
            // Set before setChecked so checkedListener does not save this startup choice as the
            // preference.
            ignoreNextSelection = true;
            if ("".equals(d)) {
                ((RadioButton) clearGroup.findViewById(R.id.rb_old)).setChecked(true);
            } else if ("".equals(d)) {
                ((RadioButton) clearGroup.findViewById(R.id.rb_standard)).setChecked(true);
            } else if ("".equals(d)) {
                ((RadioButton) clearGroup.findViewById(R.id.rb_high)).setChecked(true);
            } else if ("".equals(d)) {
                ((RadioButton) clearGroup.findViewById(R.id.rb_fluent)).setChecked(true);
            }
            // By now checkedListener has replaced currentUrl with the URL of the selected variant,
            // if that variant was set.
            player = new VideoPlayer(context, surfaceView, seekBar, Uri.parse(currentUrl));
        }
        player.setListener(playerListener);
        PushAgent.getInstance(this).onAppStart();
    }

    /**
     * Releases the player and dismisses any open dialog before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (player != null) {
            player.release();
        }
        if (noNetworkDialog != null) {
            noNetworkDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (player != null && player.getPlayState() == 1) {
            player.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showControlsAnimated();
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            return true;
        }
        if (clearGroup.getVisibility() == View.VISIBLE) {
            hideClearList();
        }

        if (gestureDetector.onTouchEvent(event))
            return true;
        // 处理手势结束
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                    onGestureEnd();
                    touching=false;
                break;
            case MotionEvent.ACTION_DOWN:
                // Records whether this gesture began while not playing, which disables swipe
                // seeking until ACTION_UP.
                if(player.getPlayState()!=1){
                    touching=true;
                }else{
                    touching=false;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Turns scrolls into volume, brightness or seek adjustments, and single taps into toggling the
     * controls.
     */
    private class VideoGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float xDistance, float yDistance) {
            // e1 can be null when the detector did not see the down event.
            if (e1 == null || e2 == null) {
                return super.onScroll(e1, e2, xDistance, yDistance);
            }
            // The fractions are measured from the down event, not per scroll step, which is why
            // the adjust methods add to a level captured at gesture start.
            float oldX = e1.getX();
            float oldY = e1.getY();
            int newY = (int) e2.getRawY();
            int newX = (int) e2.getRawX();

            Display display = getWindowManager().getDefaultDisplay();
            int windowWidth = display.getWidth();
            int windowHeight = display.getHeight();

            // For example, on a 1080 px wide display a start past x=864 adjusts volume, one below
            // 216 adjusts brightness, and one in between seeks. The zone is chosen from the down
            // position, so a gesture stays in one zone.
            if (oldX > windowWidth * 4.0 / 5) {
                adjustVolume((oldY - newY) / windowHeight);
            } else if (oldX < windowWidth / 5.0) {
                adjustBrightness((oldY - newY) / windowHeight);
            } else {
                adjustProgress((newX - oldX) / windowWidth);
            }

            return super.onScroll(e1, e2, xDistance, yDistance);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (controlsShown) {
                hideControls();
            } else {
                showControlsAnimated();
                showControls();
            }
            return super.onSingleTapConfirmed(e);
        }
    }
}
