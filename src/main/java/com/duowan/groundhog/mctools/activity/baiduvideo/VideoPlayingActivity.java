/*
 * Full-screen video player: launch() packs a video id, stream URL, title, definition code and a
 * list of per-definition URL sets into an Intent, and onCreate turns them into playback state and
 * views. A background HandlerThread runs PlaybackHandler, which opens and starts the video, while
 * player callbacks update playerStatus and post messages to uiHandler, which makes most view
 * changes on the main thread. playerStatus and lock link the two threads: the start message waits
 * while the player is not idle, and onCompletion and onError notify it. Touch gestures adjust
 * volume, brightness or position, and playback reports are sent once video info has been fetched.
 */
package com.duowan.groundhog.mctools.activity.baiduvideo;

import android.app.Activity;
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
import android.util.DisplayMetrics;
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
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.web.ViewAnimator;
import com.duowan.groundhog.mctools.activity.web.service.VideoTypeUtils;
import com.selbezo.base.Engine;
import com.selbezo.model.entity.JsToJavaResponse;
import com.selbezo.util.AppPreferences;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.selbezo.util.network.HttpClientHolder;
import com.umeng.message.PushAgent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener and, through initViews, the video view's prepared,
 * completion, error and info listener.
 */
public class VideoPlayingActivity extends Activity
		implements View.OnClickListener,
		BVideoView.OnCompletionListener,
		BVideoView.OnErrorListener,
		BVideoView.OnInfoListener,
		BVideoView.OnPlayingBufferCacheListener,
		BVideoView.OnPreparedListener{
	
	/**
	 * Stays null until fetchVideoInfo parses the info response on a worker thread; reportPlayback
	 * returns early while it is null.
	 */
	private String videoName;
	private String sourceName;
	/**
	 * Taken from shared preferences, or a random double as text on first run; it is then saved so
	 * later runs reuse the same value.
	 */
	private String userId;
	private String videoId;
	private String videoTitle;
	/**
	 * Code 0 to 3 that selects the checked radio button in initViews; defaults to 0 and may be
	 * replaced in initUrlsByDefinition from the stored preference.
	 */
	private int definition;
	private String definitionLabel;
	/**
	 * The URL passed to setVideoPath; a definition change replaces it before the next start, and
	 * whether it contains "http" decides between local and network handling.
	 */
	private String videoUrl;
	private String channelId;
	
	private TextView typeVideoText;
	private ImageView playButton;
	private ImageView closeButton;
	
	private ImageView fullScreenButton;
	private LinearLayout titleLayout;
	private LinearLayout controlLayout;
	private LinearLayout loadingLayout;
	private View operationView;
	private ImageView operationBg;
	private ImageView operationPercent;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private SeekBar seekBar;
	private BVideoView videoView;
	private AudioManager audioManager;
	private GestureDetector gestureDetector;
	private RadioGroup clearGroup;
	/**
	 * Set when a new definition is picked while playing, so that onCompletion restarts with the
	 * new URL instead of finishing.
	 */
	private boolean pendingSwitch;

	private Context context;

	//调整音量
	private int maxVolume;
	//调整快进快退
	private int seekPosition;

	/**
	 * Message codes handled by uiHandler; msgFinish is posted one second after normal completion.
	 */
	private final int msgNoop = 0;
	private final int msgUnused = 1;
	private final int msgProgress = 2;
	private final int msgPlayIcon = 3;
	private final int msgShowControls = 4;
	private final int msgHideControls = 5;
	private final int msgShowLoading = 6;
	private final int msgHideLoading = 7;
	private final int msgHideVolumeView = 8;
	private final int msgError = 9;

	private final int msgFinish = 100;

	private boolean isFullScreen = true;
	private RadioButton oldRadio;

	private RadioButton highRadio;

	private RadioButton standardRadio;
	private RadioButton fluentRadio;
	private List<JsToJavaResponse.ClearItem> clearItems;

	/**
	 * The -1 values mean no gesture is in progress: the first adjust call of a swipe captures the
	 * starting level, and ACTION_UP in onTouchEvent resets both fields.
	 */
	private int initialVolume = -1;
	private float initialBrightness = -1;

	/**
	 * Filled by initUrlsByDefinition before initViews runs; a non-empty map makes the definition
	 * selector visible.
	 */
	private Map<String,String> urlsByDefinition =  new HashMap<String,String>();

	/**
	 * Written in onPause when prepared and used once by the next start, which resets it to 0 so
	 * that later starts begin normally.
	 */
	private int savedPosition = 0;
    private enum PLAYER_STATUS {
		PLAYER_IDLE,    // 播放器的空闲状态
		PLAYER_PREPARING,  // 播放器的prepare状态
		PLAYER_PREPARED  // 播放器prepare完成的状态
	}
	/**
	 * Moves IDLE to PREPARING in PlaybackHandler, PREPARING to PREPARED in onPrepared, and back to
	 * IDLE in onCompletion or onError.
	 */
	private PLAYER_STATUS playerStatus = PLAYER_STATUS.PLAYER_IDLE;
	/**
	 * Monitor on which PlaybackHandler waits for the player to become idle before opening a new
	 * URL.
	 */
	private final Object lock = new Object();

	//消息处理线程
	private HandlerThread eventThread;
    /**
     * Created in onCreate on eventThread's looper; message 0 opens and starts the current
     * videoUrl, and message 1 stops playback.
     */
    private PlaybackHandler playbackHandler;

	//控制回报
	private boolean playReported;

	private PowerManager.WakeLock wakeLock = null;
	private Dialog noNetworkDialog;

	/**
	 * Set by launch; its static key fields are given to the player class in initViews.
	 */
	private static VideoReadyHandler videoReadyHandler;
	/**
	 * Static handler created in launch and cleared in onDestroy.
	 */
	static Handler eventHandler;

	/**
	 * Built with the no-argument constructor while the activity is being constructed on the main
	 * thread, so every message here runs on the main looper and may touch views.
	 */
	Handler uiHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			int currentPosition;
			int totalDuration;
			switch (msg.what) {
			// Each progress message schedules the next one 200 ms later, so a single send keeps
			// the loop running until removeMessages(msgProgress) stops it. The seek bar maximum
			// follows the duration.
			case msgProgress:
				currentPosition = videoView.getCurrentPosition();
				totalDuration = videoView.getDuration();

				setTimeText(currentTimeText, currentPosition);
				setTimeText(totalTimeText, totalDuration);

				seekBar.setMax(totalDuration);
				seekBar.setProgress(currentPosition);
				uiHandler.sendEmptyMessageDelayed(msgProgress, 200);
				break;
			case msgPlayIcon:
				if (videoView.isPlaying()) {
					playButton.setImageResource(R.drawable.video_pause);
				} else {
					playButton.setImageResource(R.drawable.video_play);
				}
				break;
			case msgShowControls:
				showControls();
				break;
			case msgHideControls:
				hideControls();
				break;
			case msgShowLoading:
				loadingLayout.setVisibility(View.VISIBLE);
				break;
			case msgHideLoading:
				loadingLayout.setVisibility(View.GONE);
				break;
			case msgHideVolumeView:
				operationView.setVisibility(View.GONE);
				break;
		   case msgFinish:
				VideoPlayingActivity.this.finish();
				break;
			// There are four outcomes for an error: for a local file, show a toast, clear the
			// stored definition and finish; with no network, show a dialog; if a fallback URL
			// exists, switch to it; otherwise show a toast and finish.
			case msgError:
				int errorWhat = msg.arg1;
				int errorExtra = msg.arg2;
				if(!videoUrl.contains("http"))
				{
					//播放本地视频出错，显示无法播放提示
					if("".equals(definitionLabel))
						ToastUtil.show(context, String.format("", errorWhat, errorExtra));
					else
						ToastUtil.show(context, String.format("视频播放错误: (%d, %d),当前手机无法播放%s视频，请下载流畅版本", errorWhat, errorExtra, definitionLabel));
					// Clearing the stored definition keeps initUrlsByDefinition from choosing the
					// same definition on the next launch.
					AppPreferences.VideoDefinitionPrefs.setPlayDefinition(context, "");
					VideoPlayingActivity.this.finish();
					return;
				}

				if(!NetToolUtil.isNetworkAvailable(context))
				{
					showNoNetworkDialog();
					return;
				}

				//播放网络视频出错，判断清晰度，自动切换
				if(urlsByDefinition.containsKey("") && !definitionLabel.equals(""))
				{
					ToastUtil.show(context, "当前手机不支持"+definitionLabel+"播放，已为您切换到流畅模式。");
					// Checking the radio fires the group's change listener, which swaps videoUrl
					// and posts message 0; onError has already set the status to idle, so the
					// start does not block.
					fluentRadio.setChecked(true);
					return;
				}
                ToastUtil.show(context, String.format("", errorWhat, errorExtra));
				VideoPlayingActivity.this.finish();
				break;
			}
		}
	};
	/**
	 * Runs on eventThread, so the blocking wait below never stalls the UI thread.
	 */
	class PlaybackHandler extends Handler
	{
		final VideoPlayingActivity outer = VideoPlayingActivity.this;

		public PlaybackHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
				case 0:
					synchronized (outer.lock) {
						// The status is checked once under the lock; a single notify from
						// onCompletion or onError lets the open proceed.
						if (outer.playerStatus != PLAYER_STATUS.PLAYER_IDLE) {
							try {
								outer.lock.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// Reads the current videoUrl, so a URL chosen through the definition selector
					// takes effect here.
					outer.videoView.setVideoPath(videoUrl);
					// A position saved by onPause is applied before start, then cleared so it is
					// used only once.
					if (savedPosition > 0) {
						outer.videoView.seekTo(savedPosition);
						savedPosition = 0;
					}
					outer.videoView.showCacheInfo(false);
					outer.videoView.start();
					outer.playerStatus = PLAYER_STATUS.PLAYER_PREPARING;
					outer.uiHandler.sendEmptyMessage(msgShowLoading);
					break;
				case 1:
					outer.videoView.stopPlayback();
					break;
			}
		}
	};

	private class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
		final VideoPlayingActivity outer = VideoPlayingActivity.this;

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A tap toggles the control bars, and showing them also schedules an automatic hide
			// after five seconds.
			if (outer.isControlVisible()) {
				uiHandler.sendEmptyMessage(msgHideControls);
			} else {
				uiHandler.sendEmptyMessage(msgShowControls);
				uiHandler.sendEmptyMessageDelayed(msgHideControls, 5000);
			}
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
								float distanceY) {
			// Each scroll event measures from the gesture's first touch (e1) to the current point,
			// as a fraction of the display size. The starting x position picks the action: the
			// right fifth of the screen changes volume, the left fifth changes brightness, and the
			// middle seeks.
			if (e1 != null && e2 != null) {
				float oldX = e1.getX(), oldY = e1.getY();
				int y = (int) e2.getRawY();
				int x = (int) e2.getRawX();
				Display disp = getWindowManager().getDefaultDisplay();
				int windowWidth = disp.getWidth();
				int windowHeight = disp.getHeight();

				// Example on a 1080x1920 display: a swipe starting at x=1000, y=1500 and now at
				// y=1020 gives (1500-1020)/1920 = 0.25, so volume rises by a quarter of the
				// maximum.
				if (oldX > windowWidth * 4.0 / 5)// 右边滑动
					outer.adjustVolume((oldY - y) / windowHeight);
				else if (oldX < windowWidth / 5.0)// 左边滑动
					outer.adjustBrightness((oldY - y) / windowHeight);
				else {//前进后退
					// A horizontal move across half the width gives 0.5, which seekByGesture
					// scales by the seek bar maximum.
					outer.seekByGesture((x - oldX) / windowWidth);
				}
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	/**
	 * 调节音量
	 * @param percent
	 */
	private void adjustVolume(float percent)
	{
		// The baseline is captured only on the first call of a swipe, so every event is computed
		// from the starting volume and steps do not add up.
		if(initialVolume == -1) {
			initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if(initialVolume < 0) {
				initialVolume = 0;
			}
			operationBg.setImageResource(R.drawable.video_pop_volum);
			operationView.setVisibility(View.VISIBLE);
		}

		// Example: maxVolume 15, initialVolume 6, percent 0.25 gives (int)3.75 + 6 = 9, which is
		// then clamped to the range 0 to 15.
		int index = (int) (percent * maxVolume) + initialVolume;
		if (index > maxVolume)
			index = maxVolume;
		else if (index < 0)
			index = 0;

		// 变更进度条
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
		ViewGroup.LayoutParams lp = operationPercent.getLayoutParams();
		View parent = findViewById(R.id.operation_full);
		// The bar width is proportional to the volume; with a parent width of 200 and index 9 of
		// 15, it is 200*9/15 = 120.
		lp.width = parent.getLayoutParams().width * index / maxVolume;
		operationPercent.setLayoutParams(lp);
	}

	/**
	 * 调节亮度
	 *
	 * @param percent
	 */
	private void adjustBrightness(float percent) {
		// A negative window brightness means no override is set, so 0.5 is used as the starting
		// point in that case.
		if(initialBrightness < 0)
		{
			initialBrightness = getWindow().getAttributes().screenBrightness;
			if (initialBrightness <= 0) {
				initialBrightness = 0.5f;
			}
			if (initialBrightness < 0.01f) {
				initialBrightness = 0.01f;
			}
			// Show settings for "brightness"
			operationBg.setImageResource(R.drawable.video_pop_light);
			operationView.setVisibility(View.VISIBLE);
		}

		WindowManager.LayoutParams layout = getWindow().getAttributes();
		// Example: a start of 0.5 plus a 0.3 swipe gives 0.8; results are clamped to the range
		// 0.01 to 1.0.
		layout.screenBrightness = initialBrightness + percent;
		if (layout.screenBrightness > 1.0f) {
			layout.screenBrightness = 1.0f;
		} else if (layout.screenBrightness < 0.01f) {
			layout.screenBrightness = 0.01f;
		}
		getWindow().setAttributes(layout);

		ViewGroup.LayoutParams lp = operationPercent.getLayoutParams();
		View parent = findViewById(R.id.operation_full);
		lp.width = (int) (parent.getLayoutParams().width * layout.screenBrightness);
		operationPercent.setLayoutParams(lp);
	}

	/**
	 * Must run after initUrlsByDefinition, because selector visibility and the initial label
	 * depend on urlsByDefinition and definition.
	 */
	private void initViews()
	{
		//操作栏
		operationView = findViewById(R.id.operation_volume_brightness);
		operationBg = (ImageView) findViewById(R.id.operation_bg);
		operationPercent = (ImageView) findViewById(R.id.operation_percent);
		//音量控制器
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		//手势控制器
		gestureDetector = new GestureDetector(this, new PlayerGestureListener());
		//标题栏
		titleLayout = (LinearLayout)findViewById(R.id.video_title);
		//控制栏
		controlLayout = (LinearLayout)findViewById(R.id.video_control);
		//视频缓冲栏
		loadingLayout = (LinearLayout)findViewById(R.id.video_loading);
		//视频起止时间
		currentTimeText = (TextView) findViewById(R.id.current_time);
		totalTimeText = (TextView) findViewById(R.id.total_time);
		TextView title = (TextView) findViewById(R.id.title);
		if (videoTitle != null) {
			title.setText(videoTitle);
		}
		//视频播放进度条
		seekBar = (SeekBar) findViewById(R.id.seek_bar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
				setTimeText(currentTimeText, position);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
					uiHandler.removeMessages(msgProgress);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int position = seekBar.getProgress();
				videoView.seekTo(position);
				uiHandler.sendEmptyMessage(msgProgress);
			}
		});
		playButton = (ImageView) findViewById(R.id.start);
		closeButton = (ImageView)findViewById(R.id.close);
		fullScreenButton = (ImageView) findViewById(R.id.full_screen);
		fullScreenButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		playButton.setOnClickListener(this);

		typeVideoText = (TextView)findViewById(R.id.type_video_tv);
		definitionLabel = VideoTypeUtils.getQualityName(definition);
		typeVideoText.setText(definitionLabel);
		typeVideoText.setOnClickListener(this);
		clearGroup = (RadioGroup)findViewById(R.id.rg_clear);
		oldRadio = (RadioButton)findViewById(R.id.rb_old);
		highRadio = (RadioButton)findViewById(R.id.rb_high);
		standardRadio = (RadioButton)findViewById(R.id.rb_standard);
		fluentRadio = (RadioButton)findViewById(R.id.rb_fluent);
		if(urlsByDefinition.size()>0)
		{
			typeVideoText.setVisibility(View.VISIBLE);
			fluentRadio.setVisibility(urlsByDefinition.containsKey("")?View.VISIBLE:View.GONE);
			standardRadio.setVisibility(urlsByDefinition.containsKey("")?View.VISIBLE:View.GONE);
			highRadio.setVisibility(urlsByDefinition.containsKey("")?View.VISIBLE:View.GONE);
			oldRadio.setVisibility(urlsByDefinition.containsKey("")?View.VISIBLE:View.GONE);
		}
		else
		{
			typeVideoText.setVisibility(View.GONE);
			fluentRadio.setVisibility(View.GONE);
			standardRadio.setVisibility(View.GONE);
			highRadio.setVisibility(View.GONE);
			oldRadio.setVisibility(View.GONE);
		}
		// The initial radio is checked before the change listener is attached below, so the
		// initial selection does not trigger a URL switch or restart.
		switch (definition)
		{
			case 0:
				fluentRadio.setChecked(true);
				break;
			case 1:
				standardRadio.setChecked(true);
				break;
			case 2:
				highRadio.setChecked(true);
				break;
			case 3:
				oldRadio.setChecked(true);
				break;
		}
		// Picking a definition updates the label, saves the label to preferences and hides the
		// selector. If the player is prepared, it stops playback, and onCompletion sees
		// pendingSwitch and posts message 0. Otherwise it posts message 0 directly, and the
		// handler waits until the player is idle.
		clearGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				String currentLabel = "";
				switch (checkedId)
				{
					case R.id.rb_old:
						currentLabel = context.getResources().getString(R.string.video_player_origin);
						if(urlsByDefinition.containsKey(""))
							videoUrl = urlsByDefinition.get("");
						break;
					case R.id.rb_high:
						currentLabel = context.getResources().getString(R.string.video_player_high);
						if(urlsByDefinition.containsKey(""))
							videoUrl = urlsByDefinition.get("");
						break;
					case R.id.rb_standard:
						currentLabel = context.getResources().getString(R.string.video_player_standard);
						if(urlsByDefinition.containsKey(""))
							videoUrl = urlsByDefinition.get("");
						break;
					case R.id.rb_fluent:
						currentLabel = context.getResources().getString(R.string.fluent);
						if(urlsByDefinition.containsKey(""))
							videoUrl = urlsByDefinition.get("");
						break;
				}
				definitionLabel = currentLabel;
				typeVideoText.setText(currentLabel);

				// The stored label is the key that initUrlsByDefinition later looks up in
				// urlsByDefinition.
				AppPreferences.VideoDefinitionPrefs.setPlayDefinition(context, currentLabel);
				clearGroup.setVisibility(View.GONE);
				typeVideoText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.video_arrow_up, 0);
				pendingSwitch = true;
				if (playerStatus == PLAYER_STATUS.PLAYER_PREPARED) {
					videoView.stopPlayback();
				} else {
					playbackHandler.sendEmptyMessage(0);
				}
				playButton.setImageResource(R.drawable.video_pause);
			}
		});
		//视频播放器
		BVideoView.setAKSK(VideoReadyHandler.apiKey, VideoReadyHandler.secretKey);
		videoView = (BVideoView) findViewById(R.id.video_view);
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnInfoListener(this);
	}

	/**
	 * Sets the static handlers before the activity starts. items must be a Serializable list, such
	 * as an ArrayList, or the cast throws ClassCastException.
	 */
	public static void launch(Context context, String vid, String mp4, String videoTitle,
                              int definition, List<JsToJavaResponse.ClearItem> items)
	{
		eventHandler = new Handler(){
			@Override
			public void handleMessage(Message msg)
			{
				int what = msg.what;
			}
		};

		videoReadyHandler = new VideoReadyHandler(context, eventHandler);

		Intent intent = new Intent(context, VideoPlayingActivity.class);
		// These extra keys are the ones read back in onCreate.
		intent.putExtra("", vid);
        intent.putExtra("uri", mp4);
        intent.putExtra("title", videoTitle);
        intent.putExtra("definition",definition);
		intent.putExtra("items", (Serializable) items);
        context.startActivity(intent);
	}

	/**
	 * Splits a count of seconds into fields; for example, 3725 gives hour 1, min 2, sed 5. When
	 * the hour is 0, only minutes and seconds are formatted.
	 */
	private void setTimeText(TextView time, int seconds) {
		int hour = seconds / 3600;
		int min = (seconds % 3600) / 60;
		int sed = seconds % 60;
		String text;
		if (hour != 0) {
			text = String.format("", hour, min, sed);
		} else {
			text = String.format("", min, sed);
		}
		time.setText(text);
	}
	private void setFullScreen(boolean fullScreen) {
		ViewGroup.LayoutParams lp = videoView.getLayoutParams();

		if (fullScreen) {
			isFullScreen = true;
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			fullScreenButton.setImageResource(R.drawable.video_full_screen_back);
		} else {
			// Outside full screen, the video keeps its own size if it fits the display. Otherwise
			// it gets half the display in each dimension; for example, a 1280x720 video on a
			// 1080x1920 display is too wide and gets 540x960.
			int videoWidth = videoView.getVideoWidth();
			int videoHeight = videoView.getVideoHeight();

			DisplayMetrics dm = getResources().getDisplayMetrics();
			if (videoWidth > 0 && videoWidth <= dm.widthPixels
					&& videoHeight > 0 && videoHeight <= dm.heightPixels) {
				lp.width = videoWidth;
				lp.height = videoHeight;
			} else {
				lp.width = dm.widthPixels/2;
				lp.height = dm.heightPixels/2;
			}
			isFullScreen = false;
			fullScreenButton.setImageResource(R.drawable.video_full_screen);
		}
		videoView.setLayoutParams(lp);
	}
	/**
	 * Rebuilds the map from scratch each time. Items that are null or have no URLs are skipped,
	 * and a later item that maps to the same key overwrites an earlier one.
	 */
	private void initUrlsByDefinition() {
		urlsByDefinition.clear();
		if(clearItems == null || clearItems.size() <= 0)
			return;
		for(JsToJavaResponse.ClearItem clearItem : clearItems)
		{
			if(clearItem != null)
			{
				if(clearItem.getUrls() != null && clearItem.getUrls().size() > 0)
				{
					int size = clearItem.getUrls().size();
					// Math.random() is in [0,1), so for size 3 a value of 0.7 gives index 2; the
					// next line keeps the index inside the list.
					int index=(int)(Math.random()*size);//index为0~size-1的整型
					if(index == size) index = size - 1;
					String url = clearItem.getUrls().get(index);
					if("350".equals(clearItem.getDefinition()))
						urlsByDefinition.put("",url);
					else if("1000".equals(clearItem.getDefinition()))
						urlsByDefinition.put("",url);
					else if("1300".equals(clearItem.getDefinition()))
						urlsByDefinition.put("",url);
					else if("".equals(clearItem.getDefinition()))
						urlsByDefinition.put("",url);
				}
			}
		}

		// A local path keeps the URL and definition from the Intent; only network playback applies
		// the stored definition preference.
		if(!videoUrl.contains("http"))
			return;

		String videoDefinition = AppPreferences.VideoDefinitionPrefs.getPlayDefinition(context, "");
		if(urlsByDefinition.containsKey(videoDefinition))
		{
			// When the stored definition has a URL, both the definition code and videoUrl follow
			// it, so initViews shows the matching label and radio.
			definition = VideoTypeUtils.getQualityCode(videoDefinition);
			videoUrl =urlsByDefinition.get(videoDefinition);
		}
	}

	/**
	 * 点击事件
	 * @param v
	 */
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		// While the loading overlay is visible, every click except close is ignored.
		if (loadingLayout.getVisibility() == View.VISIBLE) {
			if (id != R.id.close) {
				return;
			}
		}
		switch (id) {
			case R.id.start:
				if (videoView.isPlaying()) {
					playButton.setImageResource(R.drawable.video_play);
					videoView.pause();
				} else {
					// An idle player has no open stream, so it is started through PlaybackHandler;
					// a player that is preparing or prepared is only resumed.
					if (playerStatus == PLAYER_STATUS.PLAYER_IDLE) {
						playButton.setImageResource(R.drawable.video_pause);
						playbackHandler.sendEmptyMessage(0);
					} else {
						playButton.setImageResource(R.drawable.video_pause);
						videoView.resume();
					}
				}
				break;
			case R.id.close:
				finish();
				break;
			case R.id.type_video_tv:
				if(clearGroup.getVisibility() == View.GONE)
				{
					// While the selector is open the auto-hide is cancelled, and closing it
					// re-arms the hide for five seconds.
					uiHandler.removeMessages(msgHideControls);
					clearGroup.setVisibility(View.VISIBLE);
					typeVideoText.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.video_arrow_down,0);
				}
				else
				{
					clearGroup.setVisibility(View.GONE);
					typeVideoText.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.video_arrow_up,0);
					uiHandler.sendEmptyMessageDelayed(msgHideControls, 5000);
				}
				break;
			case R.id.full_screen:
				setFullScreen(!isFullScreen);
				break;
		}
	}

	@Override
	public void onCompletion()
	{
		// Resets the status and wakes any PlaybackHandler waiting to open the next URL.
		synchronized (lock) {
			playerStatus = PLAYER_STATUS.PLAYER_IDLE;
			lock.notify();
		}
		uiHandler.removeMessages(msgProgress);

		// A pending definition switch reopens the stream with the new videoUrl; otherwise the play
		// icon is refreshed and the activity closes after one second.
		if (pendingSwitch) {
			pendingSwitch = false;
			playbackHandler.sendEmptyMessage(0);
			return;
		}

		uiHandler.sendEmptyMessage(msgPlayIcon);
		uiHandler.sendEmptyMessageDelayed(msgFinish, 1000);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_playing);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		context = this;

		// The order matters: Intent extras, then the URL map, then the views that read both, then
		// the event thread that onResume posts to.
		final String USER_ID = loadUserId();
		if(USER_ID.equals(""))
		{
			userId = Double.toString(Math.random());
			saveUserId();
		}
		else
		{
			userId = USER_ID;
		}


		Intent intent = getIntent();
		videoId = intent.getStringExtra("");
		videoTitle = intent.getStringExtra("title");
		videoUrl = intent.getStringExtra("uri");
		definition = intent.getIntExtra("definition", 0);

		clearItems = (List<JsToJavaResponse.ClearItem>) intent.getSerializableExtra("items");
		initUrlsByDefinition();

		initViews();
		// PlaybackHandler needs this looper, so the thread must be started before getLooper is
		// called.
		eventThread = new HandlerThread("video player event handler thread", Process.THREAD_PRIORITY_BACKGROUND);
		eventThread.start();
		playbackHandler = new PlaybackHandler(eventThread.getLooper());

		// Video info, and therefore the playback reports, is fetched only when a video id was
		// supplied.
		if (!StringUtil.isBlank(videoId)) {
			fetchVideoInfo();
		}
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
	}

	@Override
	protected void onDestroy()
	{
		// Pending UI messages are removed so that a delayed finish, progress tick or hide cannot
		// run against a destroyed activity.
		if(noNetworkDialog != null)
			noNetworkDialog.dismiss();
		if(uiHandler != null)
		{
			uiHandler.removeCallbacksAndMessages(null);
		}
		if (eventHandler != null) {
			eventHandler.removeCallbacksAndMessages(null);
			eventHandler = null;
		}

		videoReadyHandler = null;
		eventThread.quit();
		super.onDestroy();
	}

	@Override
	public boolean onError(int what, int extra)
	{
		// Same idle-and-notify step as onCompletion, so a waiting start can go ahead.
		synchronized (lock) {
			playerStatus = PLAYER_STATUS.PLAYER_IDLE;
			lock.notify();
		}
		uiHandler.removeMessages(msgProgress);
		uiHandler.sendEmptyMessage(msgHideLoading);
		uiHandler.sendEmptyMessage(msgPlayIcon);
		// The error message is queued after the hide-loading and icon messages, so those run
		// first; returning true marks the error as handled.
		Message message = new Message();
		message.what = msgError;
		message.arg1 = what;
		message.arg2 = extra;
		uiHandler.sendMessage(message);
		return true;
	}

	@Override
	public boolean onInfo(int what,int extra)
	{
        switch (what) {
            // Code 701 cancels a pending hide and shows the loading overlay only after one second.
            // If code 702 arrives first, it removes that delayed show, so the overlay never
            // appears.
            case 701:
                uiHandler.removeMessages(msgHideLoading);
                uiHandler.sendEmptyMessageDelayed(msgShowLoading, 1000);
                break;
            case 702:
                uiHandler.removeMessages(msgShowLoading);
                uiHandler.sendEmptyMessage(msgHideLoading);
                break;
        }
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The position is saved and playback stopped only when prepared; in other states there is
		// nothing to resume from.
		if (playerStatus == PLAYER_STATUS.PLAYER_PREPARED) {
			savedPosition = videoView.getCurrentPosition();
			videoView.stopPlayback();
		}
	}

	@Override
	public void onPlayingBufferCache(int percent)
	{

	}

	@Override
	public void onPrepared()
	{
		// Hides loading, starts the 200 ms progress loop and hides the controls after half a
		// second.
		playerStatus = PLAYER_STATUS.PLAYER_PREPARED;
		uiHandler.sendEmptyMessage(msgHideLoading);
		uiHandler.sendEmptyMessage(msgProgress);
		uiHandler.removeMessages(msgHideControls);
		uiHandler.sendEmptyMessageDelayed(msgHideControls, 500);
		// reportPlayback sends its play report only if the video info has already arrived;
		// otherwise fetchVideoInfo sends it later.
		if (!playReported)
		{
			reportPlayback(false);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (wakeLock != null && !wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		// Posts a start on every resume, including the first; if the player is not idle, the
		// handler blocks until it is.
		playbackHandler.sendEmptyMessage(0);
		playButton.setImageResource(R.drawable.video_pause);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are ignored while loading. Any touch first closes an open definition selector.
		if (loadingLayout.getVisibility() == View.VISIBLE) {
			return true;
		}
		if (clearGroup.getVisibility() == View.VISIBLE)
		{
			clearGroup.setVisibility(View.GONE);
			typeVideoText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.video_arrow_up, 0);
		}
	    if (gestureDetector.onTouchEvent(event)){
		    return true;
	    }
		// When the finger lifts without a consumed gesture, the volume and brightness baselines
		// reset and the overlay hides after 500 ms.
		if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
		{
			initialVolume = -1;
			initialBrightness = -1;


			uiHandler.removeMessages(msgHideVolumeView);
			uiHandler.sendEmptyMessageDelayed(msgHideVolumeView, 500);
		}
	    return super.onTouchEvent(event);
	}
	/**
	 * 操作栏是否显示
	 * 
	 * @return
	 */
	private boolean isControlVisible() {
		return controlLayout.getVisibility() == View.VISIBLE;
	}
	/**
	 * 显示控制栏
	 */
	private void showControls() {
		if (!isControlVisible()) {
			// The controls slide in only if hidden, and hideControls slides them out only if
			// shown, so repeated messages do not animate twice.
			ViewAnimator.slideIn(controlLayout, 3);
			ViewAnimator.slideIn(titleLayout, 0);
		}
	}

	/**
	 * 隐藏控制栏
	 */
	private void hideControls() {
		if (isControlVisible()) {
			ViewAnimator.slideOut(controlLayout, 0);
			ViewAnimator.slideOut(titleLayout, 3);
		}
	}

	private void seekByGesture(float percent)
	{
		uiHandler.sendEmptyMessage(msgShowControls);
		uiHandler.removeMessages(msgHideControls);
		uiHandler.sendEmptyMessageDelayed(msgHideControls, 5000);
		// Example: max 600, progress 120 and percent 0.5 give 300 + 120 = 420, which is clamped to
		// the range 0 to max.
		seekPosition = (int) (percent * seekBar.getMax()) + seekBar.getProgress();
		if (seekPosition < 0)
		{
			seekPosition = 0;
		}
		else if (seekPosition > seekBar.getMax())
		{
			seekPosition = seekBar.getMax();
		}
		videoView.seekTo(seekPosition);
	}

	/**
	 * 获取视频信息（视频名称，视频所属视频源）
	 */
	private void fetchVideoInfo()
	{
		// Runs on the engine executor, so the network call stays off the main thread. If any of
		// the three keys is missing, getString throws and no reports are sent.
		Engine.getInstance().getExecutor().execute(new Runnable()
		{
			public void run()
			{
				String url = "" + videoId;
				String infoStr = HttpClientHolder.getString(context, url);
				if (infoStr != null)
				{
					try {
						JSONObject jsonObj = new JSONObject(infoStr);
						videoName = jsonObj.getString("title");
						channelId = jsonObj.getString("channel_id");
						sourceName = jsonObj.getString("source_name");
						playReported = false;
						// Sends the load report, then the play report; the play report goes out
						// only if the player is already prepared.
						reportPlayback(true);
						reportPlayback(false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	/**
	 * 播放回报
	 *
	 * @param loadOnly
     */
	private void reportPlayback(boolean loadOnly)
	{
        // The lock on this makes the PREPARED check and the playReported flag atomic. The fetch
        // thread and onPrepared can each call this method, and whichever runs after both the info
        // and the prepared state exist sends the play report, exactly once.
        synchronized (this) {
            if (videoName == null) {
                return;
            }

            String prefix, action;
            if (loadOnly) {
                //视频加载
                prefix = "";
                action = "play/load";
            } else if (playerStatus == PLAYER_STATUS.PLAYER_PREPARED && !playReported) {
                //视频开始播放
                prefix = "";
                action = "play/do";
                playReported = true;
            } else {
                return;
            }

            // Each report makes two independent GET requests on the executor; their responses are
            // ignored.
            Engine.getInstance().getExecutor().execute(new Runnable() {
                public void run() {
                    String url = "" + prefix + "" + videoId
							+ "&vname=" + videoName
							+ "&time=" + System.currentTimeMillis() + ""
							+ userId
							+ "&channel=" + channelId
                            + "&lp=&laiyuanv3=mcandroid"
                            + "&prevurl="
                            ;
                    HttpClientHolder.getString(context, url);
                }
            });
            Engine.getInstance().getExecutor().execute(new Runnable() {
                public void run() {
                    String url = "" + action + "" + videoId
                            +""+channelId
                            + "&source_url="
                    ;
                    HttpClientHolder.getString(context, url);
                }
            });
        }
	}


	/**
	 * Persists the generated user id under the "userid" key so that loadUserId returns it on later
	 * runs.
	 */
	private void saveUserId()
	{
		SharedPreferences sp = context.getSharedPreferences("com_duowan_melvator_playvideo_hiido_ui", Context.MODE_APPEND);
		SharedPreferences.Editor editor=sp.edit();
		editor.putString("userid", userId);
		editor.commit();
	}

	private String loadUserId()
	{
		SharedPreferences sp = context.getSharedPreferences("com_duowan_melvator_playvideo_hiido_ui", Context.MODE_APPEND);
		return sp.getString("userid", "");
	}

	private void showNoNetworkDialog()
	{
		// The dialog object is reused, but the layout is inflated again each time. The OK button
		// dismisses it and closes the player.
		if(noNetworkDialog == null)
		{
			noNetworkDialog = new Dialog(context, R.style.loading_dialog);
		}

		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = null;
		layout = inflater.inflate(R.layout.dialog_no_network, null);

		Button okBtn = (Button)layout.findViewById(R.id.ok);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				noNetworkDialog.dismiss();
				finish();
			}
		});

		Display display = getWindowManager().getDefaultDisplay();
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The dialog is a third of the display width (1080 pixels gives 356), and touching outside
		// it does not close it.
		layoutParams.width = (int)((double)display.getWidth() * 0.33);

		noNetworkDialog.setCanceledOnTouchOutside(false);
		noNetworkDialog.setContentView(layout, layoutParams);
		noNetworkDialog.show();
	}
}
