/*
 * Runs a floating panel over a running game that takes screenshots and records the screen.
 * bindViews wires the panel's tabs, clarity slider and toggles. The fast-screenshot and
 * fast-record toggles swap in small popups: a screenshot icon, a draggable record button and a
 * blinking frame. Recording uses the static screenRecorder from ScreenRecorderFactory.
 * beginRecording or startRecording moves recordState from idle to countdown, a delayed Runnable
 * starts the recorder, and a daemon Timer posts one tick per second. stopRecording runs the
 * blocking stop on an executor and reports back through uiHandler messages, and abortRecording
 * cancels through lastStopTime.
 */
package com.duowan.groundhog.mctools.mcfloat;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.dialog.DialogHelper;
import com.duowan.screenrecorder.FfmpegScreenRecorder;
import com.duowan.screenrecorder.NorratiaScreenRecorder;
import com.duowan.screenrecorder.MediaCodecScreenRecorder;
import com.duowan.screenrecorder.MediaRecorderScreenRecorder;
import com.duowan.screenrecorder.Recorder;
import com.duowan.screenrecorder.ScreenCapture;
import com.duowan.screenrecorder.ScreenRecorderFactory;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.widget.ProgressDialogHelper;
import com.selbezo.base.Engine;
import com.selbezo.model.persistence.MapBackup;
import com.selbezo.persistence.MapBackupDao;
import com.selbezo.pesdk.launcher.LauncherManager;
import com.selbezo.pesdk.launcher.LauncherRuntime;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.Callback;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.ToastUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ScreenShortView implements OnCheckedChangeListener{

    private static final String TAG = "ScreenShortView";

    /**
     * Static, so it counts delayed starts across every instance. The first non-intent start waits
     * 6000 ms and each later one waits 3500 ms.
     */
    private static int recordStartCount = 0;

    private Button screenshotButton;

    private ImageView screenshotIcon;

    private PopupWindow screenshotPopup;

    private PopupWindow framePopup;

    private ImageView frameImage;

    private Animation fadeOutAnimation;

    private SeekBar clarityBar;

    private Button photoButton;

    private Button recordButton;

    private TextView recordLine;

    private TextView photoLine;

    private View rootView;

    private LinearLayout recordLayout;

    private RelativeLayout photoLayout;

    private TextView clarityText;

    /**
     * The constructor overrides this default with CLARITY_HD. beginRecording passes the value to
     * screenRecorder.setQuality, so a change only affects the next recording.
     */
    private int clarityLevel = CLARITY_SD;// 0=标清 2=高清

    private ToggleButton hideBoxToggle;

    private ToggleButton hideGuiToggle;

    private ToggleButton fastScreenshotToggle;

    private ToggleButton fastRecordToggle;

    /**
     * onExit is called before a screenshot is captured and whenever a fast mode toggle is switched
     * on.
     */
    private BagState callback;

    private Activity activity;

    /**
     * Stays 0 until showRecordPanel first builds the panel, where it becomes 40 dp in pixels. Both
     * the countdown popup and the record panel size themselves from it.
     */
    private int popupSize;

    private PopupWindow recordPopup;

    private ImageView recordIcon;

    private TextView timeText;

    /**
     * Raw screen coordinates of the last ACTION_DOWN on the record panel. Drag offsets and the tap
     * test are measured from here.
     */
    private int touchDownX;

    private int touchDownY;

    /**
     * Panel offset kept from the end of the previous drag, so the next drag continues from where
     * the panel was left.
     */
    private int savedPopupX;

    private int savedPopupY;

    /**
     * Current panel offset during a drag. It is negated before being passed to PopupWindow.
     */
    private int popupX;

    private int popupY;

    /**
     * Written only by the hide-GUI toggle. It is read when a screenshot starts, to decide whether
     * to hide the game GUI first.
     */
    private boolean hideGui;

    /**
     * Set by abortRecording. Each delayed start compares against it and drops itself if an abort
     * fell inside its delay window.
     */
    private long lastStopTime = 0;

    /**
     * Blocks a second screenshot while one is pending. It is cleared when the permission is
     * refused or when the delayed capture runs.
     */
    public static boolean screenshotInProgress = false;

    public static boolean hideSelbezoIcon = false;

    /**
     * 是否正在录制
     *  0 停止
     *  1 开始录制倒计时
     *  2 正在录制中
     *  3 正在结束录制
     */
    public static int recordState = 0;

    /**
     * 屏幕截图
     */
    private ScreenCapture screenCapturer;

    /**
     * The countdown popup is dismissed and nulled when the countdown ends, so every countdown
     * builds a fresh TextView and popup.
     */
    private TextView countdownText;

    private PopupWindow countdownPopup;

    /**
     * Created lazily on the UI thread and set back to null on dismiss, so each stop that shows
     * progress gets a new dialog.
     */
    private ProgressDialogHelper progressDialog;

    final private String hideGuiKey = "hide_gui";
    final private String fastScreenshotKey = "fast_screenshort";
    final private String fastRecordKey = "fast_screenrecord";

    private boolean pendingReset = false;

    /**
     * Updated on a panel release and on a frame tap. Each timer tick collapses the panel into the
     * frame once more than 3 s pass without one.
     */
    private long lastTouchTime = 0;

    public ScreenShortView(Activity activity, View view, BagState bagState) {
        this.activity = activity;
        rootView = view;
        callback = bagState;
        clarityLevel = CLARITY_HD;
    }

    /**
     * Shared by the panel's screenshot button and the fast-screenshot icon; the view id only
     * selects which event name is reported.
     */
    private View.OnClickListener screenshotClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {

                // Repeat taps return here until the current screenshot has been handled or
                // refused.
                if (screenshotInProgress) {
                    return;
                }
                screenshotInProgress = true;

                StatisticsUtil.reportEvent(activity, v.getId() == R.id.screenshot ? "mcfloat_screenshort"
                        : "mcfloat_screenshort_quickly", null);

                LauncherRuntime runtime = LauncherManager.getInstance()
                        .getLauncherRuntime();
                // changeGameGuiStatus flips the GUI state, so it is only called when hiding is
                // wanted and the GUI is currently shown. Calling it unconditionally would show a
                // hidden GUI.
                if (hideGui && !runtime.isHideGameGui()) {
                    runtime.changeGameGuiStatus();
                }
                // The 200 ms sleep blocks the calling thread between the GUI change and the
                // capture request.
                Thread.sleep(200);
                // On Android 6 and newer the screen capture permission is requested with code
                // 10010, and the capture itself happens in handleScreenshotResult. Older versions
                // go straight to the screenshot dialog.
                if (GameUtils.isAndroidSixOrNewer()) {
                    screenCapturer.sendScreenCaptureIntent(10010);
                } else {
                    DialogHelper.showScreenShotDialog(activity, null, "duowan_mctools");
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Created once and kept for later recordings. The same TimerTask instance cannot be scheduled
     * twice (Timer throws IllegalStateException), which is why both start paths check for null.
     */
    private Timer timer = null;
    private long recordStartTime = SystemClock.uptimeMillis();
    /**
     * Written on the UI thread and the executor, and read by tickTask on the Timer thread. Ticks
     * only act while it is true.
     */
    private boolean recording = false;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object. Every
     * view update from the Timer and executor threads is funnelled through it.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Puts back the idle video icon and clears and hides the elapsed time text.
                case UI_MSG_RESET_RECORD:
                    if (recordIcon != null) {
                        recordIcon.setImageResource(R.drawable.mcfloat_video);
                        recordIcon.invalidate();
                    }
                    timeText.setText("");
                    timeText.invalidate();
                    timeText.setVisibility(View.GONE);
                    break;
                case UI_MSG_TICK:
                    // Elapsed whole seconds split into mm:ss. For example, 125000 ms since
                    // recordStartTime gives 125 s, which shows as "02:05".
                    long duration = (SystemClock.uptimeMillis() - recordStartTime) / 1000;
                    long minute = duration / 60;
                    long second = duration % 60;
                    String timeTag = String.format("%02d:%02d", minute, second);

                    timeText.setText(timeTag);
                    timeText.invalidate();
                    timeText.setVisibility(View.VISIBLE);

                    // Integer division means this fires only after at least 4000 ms without a
                    // touch: 3999 ms gives 3, which is not above 3. The panel then collapses into
                    // the blinking frame.
                    if ((SystemClock.uptimeMillis() - lastTouchTime) / 1000 > 3) {
                        showRecordFrame(true, false);
                    }
                    break;
                case UI_MSG_PROGRESS:
                    int progress = msg.arg1;
                    showProgressDialog(progress,
                            activity.getResources().getString(R.string.game_screenrecord_process), activity);
                    break;
                case UI_MSG_RECORD_SUCC:
                    StatisticsUtil.reportEvent(activity, "mcfloat_record_success", null);
                    // The success dialog receives the shared static recorder, presumably so it can
                    // reach the finished file.
                    DialogHelper.showScreenRecordDialog(activity, screenRecorder);
                    break;
                case UI_MSG_RECORD_FAIL:
                    StatisticsUtil.reportEvent(activity, "mcfloat_record_fail", null);
                    int res = R.string.game_screenrecord_fail;
                    // arg1 carries the negative result of Recorder.stopRecording.
                    if (msg.arg1 == -2) {
                        res = R.string.game_screenrecord_fail_no_video;
                    } else if (msg.arg1 == -3) {
                        res = R.string.game_screenrecord_fail_no_audio;
                    }
                    Toast.makeText(activity, res, Toast.LENGTH_LONG).show();
                    break;
                // The message re-posts itself with count minus one every second while the state
                // stays COUNTDOWN. Starting from 3, it shows 3, 2 and 1, and the 0 message
                // dismisses the popup. If an abort sets the state to idle, the next message
                // dismisses it early.
                case UI_MSG_COUNTDOWN:
                    int count = msg.arg1;
                    if (count >= 1 && recordState == RECORD_STATE_COUNTDOWN) {
                        showCountdown(msg.arg1, true);
                        Message newMsg = uiHandler.obtainMessage();
                        newMsg.what = UI_MSG_COUNTDOWN;
                        newMsg.arg1 = count - 1;
                        uiHandler.sendMessageDelayed(newMsg, 1000);
                    } else {
                        showCountdown(0, false);
                    }
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Casts context to Activity and builds and updates the dialog on its UI thread. This lets the
     * executor thread in stopRecording call it directly.
     */
    private void showProgressDialog(final int progress, final String message, final Context context) {
        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialogHelper((Activity) context);
                    }
                    progressDialog.showProgress(progress, message);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissProgressDialog(Context context) {
        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismissDialog();
                        progressDialog = null;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Available bytes on external storage are converted to whole megabytes. For example, 100000
     * free blocks of 4096 bytes is 409600000 bytes, and dividing by 1024 twice truncates to 390.
     */
    private long getFreeSpaceMb() {
        StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize = sf.getBlockSize();
        long availCount = sf.getAvailableBlocks();
        return availCount * blockSize / 1024 / 1024;
    }

    private int prepareRecordingState() {
        return 0;
    }

    private int finishRecordingUi() {

        return 0;
    }

    /**
     * Runs on the Timer thread once per second for as long as the timer lives. It does nothing
     * unless recording is true.
     */
    private TimerTask tickTask = new TimerTask() {

        @Override
        public void run() {
            if (recording) {
                long duration = (SystemClock.uptimeMillis() - recordStartTime) / 1000;
                // 录制30分钟自动停止
                if (duration > 30 * 60) {
                    stopRecording();
                }
                // 每30秒检查一次剩余空间
                if (duration % 30 == 0) {
                    if (getFreeSpaceMb() < 200) {
                        stopRecording();
                    }
                }

                // A tick is posted even in a second where a stop was requested. The UI reset from
                // the stop path follows it.
                Message msg = new Message();
                msg.what = UI_MSG_TICK;
                uiHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Static, so the recorder created by the first beginRecording is reused by later recordings
     * and by other instances. reset() is called after each stop instead of creating a new one.
     */
    public static Recorder screenRecorder;

    /**
     * The worlds' backups made from the float window (DialogHelper's map backup dialogs reach them
     * through this panel): their pictures by name, the folder the pictures are kept in, and
     * whether a backup has a name already.
     */
    public Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

    /**
     * Backup picture folder under the external storage root. It is rebuilt on each call and not
     * created here.
     */
    public File getDir() {
        return new File(Environment.getExternalStorageDirectory(), "mctools/mapbackup");
    }

    /**
     * Linear scan of the non-automatic backups. A null list counts as no match. name must be
     * non-null, because equals is called on it.
     */
    public boolean exists(String name) {
        java.util.List<MapBackup> backups = new MapBackupDao(activity).findNotAutoBackups();
        for (int i = 0; backups != null && i < backups.size(); i++) {
            if (name.equals(backups.get(i).name)) {
                return true;
            }
        }
        return false;
    }

    private int cleanupAfterStop() {
        return 0;
    }

    /**
     * Switches between the record and photo tabs by toggling each tab's underline and content.
     * Clicks from other views change nothing.
     */
    View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.equals(recordButton)) {
                recordLine.setVisibility(View.VISIBLE);
                photoLine.setVisibility(View.INVISIBLE);
                recordLayout.setVisibility(View.VISIBLE);
                photoLayout.setVisibility(View.GONE);
            } else if (v.equals(photoButton)) {
                recordLine.setVisibility(View.INVISIBLE);
                photoLine.setVisibility(View.VISIBLE);
                recordLayout.setVisibility(View.GONE);
                photoLayout.setVisibility(View.VISIBLE);
            }
        }
    };

    private static final int CLARITY_HD = 2;
    private static final int CLARITY_SD = 0;

    /**
     * The slider acts as a two-position switch on release. Progress up to 20 snaps to 0 and means
     * HD; anything above snaps to 40 and means SD. For example, releasing at 25 selects SD and
     * jumps the thumb to 40.
     */
    private SeekBar.OnSeekBarChangeListener clarityListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (seekBar.getId() == R.id.seekBar_clarity) {
                int progress = seekBar.getProgress();

                // Substitutes a progress that maps back to the current level: 20 keeps HD and 40
                // keeps SD. Dragging during a recording therefore only re-snaps the thumb.
                if (recordState == RECORD_STATE_RECORDING) {
                    // 录制过程中不允许调整清晰度
                    progress = (clarityLevel == CLARITY_HD ? 20 : 40);
                }
                if (progress <= 20) {
                    clarityLevel = CLARITY_HD;
                    clarityText.setText(String.format(
                            activity.getResources().getString(R.string.mcfloat_clarity_choice), "高清"));
                    seekBar.setProgress(0);
                } else {
                    clarityLevel = CLARITY_SD;
                    clarityText.setText(String.format(
                            activity.getResources().getString(R.string.mcfloat_clarity_choice), "标清"));
                    seekBar.setProgress(40);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }
    };

    /**
     * Must run before the toggles, panels or screenshot paths are used, since every view field and
     * the screenshot capturer are assigned here.
     */
    public void bindViews() {

        recordButton = (Button)rootView.findViewById(R.id.record_btn);
        photoButton = (Button)rootView.findViewById(R.id.photo_btn);
        recordLine = (TextView)rootView.findViewById(R.id.record_line);
        photoLine = (TextView)rootView.findViewById(R.id.photo_line);
        clarityText = (TextView)rootView.findViewById(R.id.tv_choice_value);
        recordLayout = (LinearLayout)rootView.findViewById(R.id.ly_record);
        photoLayout = (RelativeLayout)rootView.findViewById(R.id.ly_photo);
        hideBoxToggle = (ToggleButton)rootView.findViewById(R.id.hide_box_tb);
        hideGuiToggle = (ToggleButton)rootView.findViewById(R.id.hide_gui_tb);
        fastScreenshotToggle = (ToggleButton)rootView.findViewById(R.id.fast_screenshort_tb);
        fastRecordToggle = (ToggleButton)rootView.findViewById(R.id.fast_screenrecord_tb);
        screenshotButton = (Button)rootView.findViewById(R.id.screenshot);
        clarityBar = (SeekBar)rootView.findViewById(R.id.seekBar_clarity);

        clarityBar.setOnSeekBarChangeListener(clarityListener);

        screenshotButton.setOnClickListener(screenshotClickListener);

        fastScreenshotToggle.setOnCheckedChangeListener(this);
        fastRecordToggle.setOnCheckedChangeListener(this);
        hideBoxToggle.setOnCheckedChangeListener(this);
        hideGuiToggle.setOnCheckedChangeListener(this);

        recordButton.setOnClickListener(tabClickListener);
        photoButton.setOnClickListener(tabClickListener);

        clarityText.setText(String.format(activity.getResources().getString(R.string.mcfloat_clarity_choice),
                "高清"));

        // The GUI row is shown for V3 and V4 and hidden for versions newer than 16. Any other
        // version keeps the layout's own visibility.
        if (McInstallInfoUtil.isV3() || McInstallInfoUtil.isV4()) {
            rootView.findViewById(R.id.gui_ly).setVisibility(View.VISIBLE);
        } else if (McInstallInfoUtil.isNewerThan16()) {
            // 16版本以上
            rootView.findViewById(R.id.gui_ly).setVisibility(View.GONE);
        }

        // screenCapturer stays null below Android 6, and handleScreenshotResult then skips the
        // capture.
        if (GameUtils.isAndroidSixOrNewer()) {
            screenCapturer = new ScreenCapture(activity);
        }
    }

    /**
     * Entry point for the capture permission result of recorders that need one. A cancelled or
     * empty result goes back to idle. Otherwise, a start is scheduled 3500 ms out, Back is sent,
     * and the 3-second countdown runs, so the recorder starts about half a second after the
     * countdown closes.
     */
    public void startRecording(final int resultCode, final Intent data) {
        synchronized (this) {
            Log.d(TAG, "startRecording, resultCode:" + resultCode + ", Intent:" + data);
            if (resultCode == Activity.RESULT_CANCELED || data == null) {
                Log.e(TAG, "No permission to capture the screen");
                StatisticsUtil.reportEvent(activity, "mcfloat_record_no_permisson_5.0", null);
                recordState = RECORD_STATE_IDLE;
                Toast.makeText(activity,
                        R.string.mcfloat_no_screenrecord_permission,
                        Toast.LENGTH_LONG).show();
                return;
            }

            int delay = 3500;
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An abort anywhere in the 3500 ms window sets lastStopTime recent enough
                        // to fail this test. The start is then dropped and the state returns to
                        // idle.
                        if (SystemClock.uptimeMillis() - lastStopTime > 3500) {
                            recordState = RECORD_STATE_RECORDING;

                            if (recordIcon != null) {
                                recordIcon.setImageResource(R.drawable.mcfloat_time_pause);
                                recordIcon.invalidate();
                            }

                            StatisticsUtil.reportEvent(activity, "mcfloat_record_start_action_5", null);
                            screenRecorder.startRecording(resultCode, data);
                            StatisticsUtil.reportEvent(activity, "mcfloat_record_start_success_5", null);
                            recording = true;
                            recordStartTime = SystemClock.uptimeMillis();
                            // Later recordings reuse the running timer, which simply starts acting
                            // again once recording is true.
                            if (timer == null) {
                                timer = new Timer(true);
                                timer.scheduleAtFixedRate(tickTask, 0, 1000);
                            }
                        } else {
                            recordState = RECORD_STATE_IDLE;
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }, delay);
            // Back is injected on the executor because Instrumentation's synchronous key injection
            // cannot be called from the main thread.
            pressBackKey();

            startCountdown();
        }
    }

    /**
     * The popup is built lazily, sized twice popupSize and centred on the decor view. A false flag
     * dismisses it and drops it for the next countdown.
     */
    public void showCountdown(int count, boolean show) {
        if (countdownPopup == null) {
            countdownText = new TextView(activity);
            countdownText.setTextColor(Color.RED);
            countdownText.setTextSize(60);
            countdownText.setGravity(Gravity.CENTER);

            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            layout.addView(countdownText);

            layout.setBackgroundColor(Color.TRANSPARENT);
            countdownPopup = new PopupWindow(layout);
            countdownPopup.setHeight(popupSize * 2);
            countdownPopup.setWidth(popupSize * 2);
            countdownPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
        }

        if (show) {
            countdownText.setText(String.valueOf(count));
            countdownPopup.showAtLocation(activity.getWindow().getDecorView(),
                    Gravity.CENTER, 0, 0);
        } else {
            countdownPopup.dismiss();
            countdownPopup = null;
        }
    }

    /**
     * Hands an already captured bitmap to the screenshot dialog.
     */
    public void showScreenshot(Bitmap bitmap) {

        DialogHelper.showScreenShotDialog(activity, bitmap, null);
    }

    /**
     * Counterpart of request code 10010. Refusal clears the in-progress flag and shows a toast.
     * Otherwise, the panel is closed via onExit and the capture runs 200 ms later.
     */
    public void handleScreenshotResult(final int resultCode, final Intent data) {
        synchronized (this) {
            if (resultCode == Activity.RESULT_CANCELED || data == null) {
                screenshotInProgress = false;
                Log.e(TAG, "No permission to capture the screen");
                ToastUtil.showToast(activity.getApplicationContext(), R.string.mcfloat_no_screenreshort_permission);
                return;
            }
            callback.onExit();
            // 延迟200毫秒后截屏
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Cleared before the capture starts, so a new screenshot tap is accepted
                        // while this one is still being written.
                        screenshotInProgress = false;
                        if (screenCapturer != null) {
                            pressBackKey();
                            // 截屏

                            File saveFile = new File(Environment.getExternalStorageDirectory() + File.separator
                                    + "mctools"
                                    + File.separator + "melvator_screen_short.jpg");

                            // Every capture writes the same file under mctools, replacing the
                            // previous screenshot. The saved dialog only appears when the callback
                            // reports exactly one argument.
                            screenCapturer.startRecording(resultCode, data, saveFile, new Callback() {
                                @Override
                                public void invoke(Object... args) {
                                    if (args != null && args.length == 1) {
                                        DialogHelper.showSavedScreenShotDialog(activity);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 200);
        }
    }

    /**
     * Message codes handled by uiHandler.
     */
    private static final int UI_MSG_RESET_RECORD = 0;
    private static final int UI_MSG_TICK = 1;
    private static final int UI_MSG_PROGRESS = 2;
    private static final int UI_MSG_RECORD_SUCC = 3;
    private static final int UI_MSG_RECORD_FAIL = 4;
    private static final int UI_MSG_COUNTDOWN = 5;

    /**
     * Values for the static recordState, matching its 0 to 3 description.
     */
    private static final int RECORD_STATE_IDLE = 0;
    private static final int RECORD_STATE_COUNTDOWN = 1;
    private static final int RECORD_STATE_RECORDING = 2;
    private static final int RECORD_STATE_STOP = 3;

    /**
     * 显示快速截图按钮
     * @param show whether to show
     */
    public void showScreenshotIcon(boolean show) {
        // 40 dp in pixels, used for both the icon size and its offset from the top-right corner.
        int screenWidthHeight = (int) (40 * DisplayHelper.getDensity());
        // Built once and only dismissed afterwards, so showing it again reuses the same icon and
        // listener.
        if (screenshotPopup == null) {
            screenshotIcon = new ImageView(activity);
            screenshotIcon.setBackgroundResource(R.drawable.mcfloat_screenshort_icon);
            screenshotIcon.setOnClickListener(screenshotClickListener);
            screenshotPopup = new PopupWindow(activity);
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(screenshotIcon);
            layout.setBackgroundColor(Color.TRANSPARENT);
            screenshotPopup.setContentView(layout);
            screenshotPopup.setHeight(screenWidthHeight);
            screenshotPopup.setWidth(screenWidthHeight);
            screenshotPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
        }

        if (screenshotPopup != null) {
            final int screenWidthHeightVal = screenWidthHeight;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (show) {
                        screenshotPopup.showAtLocation(activity.getWindow().getDecorView(),
                                Gravity.RIGHT | Gravity.TOP, screenWidthHeightVal, screenWidthHeightVal);
                    } else {
                        screenshotPopup.dismiss();
                    }
                }
            });
        }
    }

    /**
     * 显示录屏的提示框
     * @param show whether to show
     * @param forceHidePanel 隐藏时不再显示录屏操作按钮
     */
    public void showRecordFrame(boolean show, final boolean forceHidePanel) {
        if (framePopup == null) {
            // The frame is 25 dp square, and the red dot is a quarter of that with integer
            // division. At density 2 that is a 50 px frame with a 12 px dot.
            int screenWidthHeight = (int) (25 * DisplayHelper.getDensity());

            frameImage = new ImageView(activity);
            frameImage.setImageResource(R.drawable.square_red);
            final Animation fadeinAnimation = AnimationUtils.loadAnimation(activity, R.anim.bg_alpha_long);
            fadeOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.bg_alpha_out_long);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidthHeight / 4,
                    screenWidthHeight / 4);
            frameImage.setLayoutParams(params);

            // The two animations restart each other when they end, so the dot keeps blinking while
            // the frame exists.
            fadeinAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    frameImage.startAnimation(fadeOutAnimation);
                }
            });

            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    frameImage.startAnimation(fadeinAnimation);
                }
            });
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            layout.addView(frameImage);
            layout.setBackgroundResource(R.drawable.record_frame);
            framePopup = new PopupWindow(layout);
            framePopup.setHeight(screenWidthHeight);
            framePopup.setWidth(screenWidthHeight);
            framePopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
            framePopup.setAnimationStyle(R.style.popupWindow_animation);

            // Tapping the frame counts as a touch for the idle timer. Because the frame is
            // showing, the toggle hides it and brings the record panel back.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lastTouchTime = SystemClock.uptimeMillis();
                    showRecordFrame(!framePopup.isShowing(), false);
                }
            });
        }

        final boolean showVal = show;
        if (framePopup != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Showing the frame always hides the record panel first. Hiding the frame
                    // restores the panel unless forceHidePanel is set.
                    if (showVal) {
                        showRecordPanel(false);
                        frameImage.startAnimation(fadeOutAnimation);
                        framePopup.showAtLocation(activity.getWindow().getDecorView(), Gravity.RIGHT, 0, 0);
                    } else {
                        framePopup.dismiss();
                        if (!forceHidePanel) {
                            showRecordPanel(true);
                        }
                    }
                }
            });
        }
    }

    /**
     * 关闭快速截图和快速录屏
     */
    public void disableFastModes() {
        try {
            showRecordFrame(false, true);
            showScreenshotIcon(false);
            fastRecordToggle.setChecked(false);
            fastScreenshotToggle.setChecked(false);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示录屏的操作按钮
     * @param show whether to show
     */
    public void showRecordPanel(final boolean show) {
        if (recordPopup == null) {
            // The panel is popupSize wide and twice that tall. The same size also drives the
            // countdown popup.
            popupSize = (int) (40 * DisplayHelper.getDensity());

            LayoutInflater inflater = LayoutInflater.from(activity);
            View panel = inflater.inflate(R.layout.mcfloat_record_popu_layout, null);

            recordIcon = (ImageView) panel.findViewById(R.id.iv_record);
            timeText = (TextView) panel.findViewById(R.id.tv_time);
            panel.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 获取相对屏幕的坐标，即以屏幕左上角为原点
                        touchDownX = (int) event.getRawX();
                        touchDownY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // 获取相对屏幕的坐标，即以屏幕左上角为原点
                        popupX = (int) event.getRawX() - touchDownX + savedPopupX;
                        popupY = touchDownY - (int) event.getRawY() + savedPopupY;
                        // -1 keeps the current width and height, so only the position changes.
                        recordPopup.update(-popupX, -popupY, -1, -1);
                        break;
                    case MotionEvent.ACTION_UP:
                        lastTouchTime = SystemClock.uptimeMillis();
                        // Saved even when there was no move, so a plain tap keeps the previous
                        // drag's offset.
                        savedPopupX = popupX;
                        savedPopupY = popupY;
                        // 计算出来的真实偏移量，偏移量小于15判为点击事件。
                        int offset_x = (int) event.getRawX();
                        int offset_y = (int) event.getRawY();
                        // The straight-line distance between press and release. Moving 9 px and 12
                        // px gives sqrt(81 + 144) = 15, which is not below 15, so it counts as a
                        // drag.
                        int offset_ms = (int) Math
                                .sqrt(Math.abs(offset_x - touchDownX) * Math.abs(offset_x - touchDownX)
                                        + Math.abs(offset_y - touchDownY) * Math.abs(offset_y - touchDownY));
                        if (offset_ms < 15) {// 点击事件
                            // Taps only act when recording or idle. While counting down or
                            // stopping they are ignored.
                            if (recordState == RECORD_STATE_RECORDING) {
                                // Stamped before stopRecording even if the stop is refused, so
                                // beginRecording's 5-second gate counts from this tap.
                                lastStopRequestTime = SystemClock.uptimeMillis();
                                stopRecording();
                            } else if (recordState == RECORD_STATE_IDLE) {
                                // Stamped even when only the audio permission is requested.
                                // stopRecording refuses to stop within 10 s of it.
                                lastRecordClickTime = SystemClock.uptimeMillis();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                                            != PackageManager.PERMISSION_GRANTED) {
                                        // Permission request code 202. When the permission is
                                        // missing, no recording starts from this tap.
                                        activity.requestPermissions(
                                                new String[]{Manifest.permission.RECORD_AUDIO},
                                                202);
                                    } else {
                                        beginRecording();
                                    }
                                } else {
                                    beginRecording();
                                }
                            }
                        }
                        break;
                    }
                    // Every touch is consumed, so the panel's own click handling never runs, and
                    // taps are detected only through the distance test above.
                    return true;
                }
            });

            recordPopup = new PopupWindow(panel);
            recordPopup.setHeight(popupSize * 2);
            recordPopup.setWidth(popupSize);
            recordPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
            recordPopup.setAnimationStyle(R.style.popupWindow_animation);
        }

        if (recordPopup != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (show) {
                        // Offsets are negated here the same way as in the drag updates, so a
                        // re-shown panel reappears where it was last dropped.
                        recordPopup.showAtLocation(activity.getWindow().getDecorView(), Gravity.RIGHT,
                                -popupX, -popupY);
                    } else {
                        recordPopup.dismiss();
                    }
                }
            });
        }
    }

    /**
     * lastStopTime is set before any state check, which also cancels a delayed start that is still
     * pending. From RECORDING it stops without the result callback and resets the recorder and UI.
     * From COUNTDOWN it only goes idle, and the countdown handler and delayed start react to that.
     * Idle and stopping states are left as they are.
     */
    public void abortRecording() {
        synchronized (this) {
            try {
                lastStopTime = SystemClock.uptimeMillis();
                if (recordState == RECORD_STATE_RECORDING) {
                    showRecordFrame(false, false);
                    // Only these two recorder types get the "saved" tip. Every other type gets the
                    // plain stop tip.
                    if (screenRecorder != null
                            && (screenRecorder instanceof MediaRecorderScreenRecorder
                            || screenRecorder instanceof MediaCodecScreenRecorder)) {
                        ToastUtil.showTip(activity.getApplicationContext(), R.string.game_scrrenrecord_abort_saved);
                    } else {
                        ToastUtil.showTip(activity.getApplicationContext(), R.string.mcfloat_stop_screenrecord);
                    }
                    recordState = RECORD_STATE_IDLE;
                    recording = false;
                    lastStopRequestTime = SystemClock.uptimeMillis();
                    if (screenRecorder != null) {
                        screenRecorder.stopWithoutCallback();
                        screenRecorder.reset();
                    }
                    uiHandler.sendEmptyMessage(UI_MSG_RESET_RECORD);
                    StatisticsUtil.reportEvent(activity, "mcfloat_record_stop_sudden", null);
                } else if (recordState == RECORD_STATE_COUNTDOWN) {
                    recordState = RECORD_STATE_IDLE;
                    StatisticsUtil.reportEvent(activity, "mcfloat_record_stop_sudden", null);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    private long lastRecordClickTime = 0;
    private long lastStopRequestTime = 0;

    /**
     * 开始录屏
     */
    public void beginRecording() {

        // 刚刚停止过5秒不让开始录
        synchronized (this) {
            long interval = (SystemClock.uptimeMillis() - lastStopRequestTime) / 1000;
            if (interval >= 5) {
                StatisticsUtil.reportEvent(activity, "mcfloat_record_start",  null);
                if (screenRecorder == null) {
                    // The first successful call creates the shared recorder. A null result means
                    // unsupported, and the state goes back to idle.
                    screenRecorder = ScreenRecorderFactory.create(activity);
                    if (screenRecorder == null) {
                        recordState = RECORD_STATE_IDLE;
                        Toast.makeText(activity, activity.getString(R.string.game_screenrecord_sorry),
                                Toast.LENGTH_LONG).show();
                        StatisticsUtil.reportEvent(activity, "mcfloat_record_not_support", null);
                        return;
                    }
                }
                long spaceMb = getFreeSpaceMb();
                if (spaceMb < 300) {
                    String msgTag = String.format(
                            activity.getString(R.string.game_screenrecord_no_enough_space), spaceMb);
                    Toast.makeText(activity, msgTag, Toast.LENGTH_LONG).show();
                }
                recordState = RECORD_STATE_COUNTDOWN;
                screenRecorder.setQuality(clarityLevel);

                Log.d(TAG, "Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);

                // These three types need a capture permission first, so no countdown starts here.
                // The flow continues only once startRecording receives the permission result.
                if (screenRecorder instanceof MediaRecorderScreenRecorder
                        || screenRecorder instanceof FfmpegScreenRecorder
                        || screenRecorder instanceof MediaCodecScreenRecorder) {
                    String error = screenRecorder.sendScreenCaptureIntent();
                    if (error != null) {
                        recordState = RECORD_STATE_IDLE;
                        StatisticsUtil.reportEvent(activity, "mcfloat_record_not_support/" + error, null);
                        Toast.makeText(activity, activity.getString(R.string.game_screenrecord_sorry),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    int delay = 6000;
                    // The post-increment compares the old count: the first call sees 0 and keeps
                    // 6000 ms, and every later call sees at least 1 and uses 3500 ms.
                    if (recordStartCount++ > 0) {
                        delay = 3500;
                    }
                    Log.d(TAG, "delay " + delay + " ms to startRecording");
                    final int startDelay = delay;
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Checked when the delayed start runs. If abortRecording (which
                                // sets lastStopTime) ran within the delay, the start is
                                // dropped and the state goes back to idle. This is how an abort
                                // during the countdown cancels the pending start.
                                if (SystemClock.uptimeMillis() - lastStopTime > startDelay) {
                                    recordState = RECORD_STATE_RECORDING;
                                    if (recordIcon != null) {
                                        recordIcon.setImageResource(R.drawable.mcfloat_time_pause);
                                        recordIcon.invalidate();
                                    }

                                    StatisticsUtil.reportEvent(activity, "mcfloat_record_start_action", null);
                                    // Recorders without a capture intent start with a zero code
                                    // and no data.
                                    screenRecorder.startRecording(0, null);
                                    StatisticsUtil.reportEvent(activity, "mcfloat_record_start_success", null);
                                    recording = true;
                                    recordStartTime = SystemClock.uptimeMillis();
                                    if (timer == null) {
                                        timer = new Timer(true);
                                        timer.scheduleAtFixedRate(tickTask, 0, 1000);
                                    }
                                } else {
                                    recordState = RECORD_STATE_IDLE;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, delay);
                    startCountdown();
                }
            }
        }
    }

    /**
     * Three guards apply before stopping. There must be a recorder; at least 10 s must have passed
     * since the start tap; and at least 10 s must have passed since the recorder actually started.
     * A tap at t that starts at t + 6 s and is stopped at t + 12 s passes the first gate but fails
     * the second, and shows the too-short toast.
     */
    private void stopRecording() {
        synchronized (this) {
            if (screenRecorder == null) {
                return;
            }
            long interval = (SystemClock.uptimeMillis() - lastRecordClickTime) / 1000;
            if (interval < 10) {
                return;
            }

            long stopRecordInterval = (SystemClock.uptimeMillis() - recordStartTime) / 1000;
            if (stopRecordInterval < 10) {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, activity.getResources()
                                    .getString(R.string.game_screenrecord_too_short), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                return;
            }

            // The STOP state makes panel taps and abortRecording ignore this recording while the
            // stop runs.
            recordState = RECORD_STATE_STOP;

            // stopRecording() runs off the calling thread because it reports progress while it works. UI
            // updates from it go through uiHandler.
            Engine.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // Cleared first so tickTask stops posting ticks and stop requests while the
                    // blocking stop runs.
                    recording = false;
                    uiHandler.sendEmptyMessage(UI_MSG_RESET_RECORD);

                    // Only these two recorder types show a progress dialog, which starts at 5.
                    if (screenRecorder instanceof NorratiaScreenRecorder
                            || screenRecorder instanceof FfmpegScreenRecorder) {
                        showProgressDialog(5,
                                activity.getResources().getString(R.string.game_screenrecord_process), activity);
                    }
                    int result = 0;
                    StatisticsUtil.reportEvent(activity, "mcfloat_record_stop", null);
                    // Blocks this executor thread until the recorder finishes. A negative result
                    // is a failure code that is passed on to the failure message.
                    result = screenRecorder.stopRecording(new Recorder.ProgressListener2() {

                        @Override
                        public void onProgress(int progress) {
                            Log.d(TAG, "onProgress:" + progress);

                            // Only Norratia and Ffmpeg recorders show the progress dialog, so only
                            // their progress is forwarded.
                            if (screenRecorder instanceof NorratiaScreenRecorder
                                    || screenRecorder instanceof FfmpegScreenRecorder) {
                                Message msg = uiHandler.obtainMessage();
                                msg.what = UI_MSG_PROGRESS;
                                msg.arg1 = progress;
                                uiHandler.sendMessage(msg);
                            }
                        }
                    });
                    StatisticsUtil.reportEvent(activity, "mcfloat_record_stop_success", null);
                    // The recorder object is kept for the next recording, so it is reset here.
                    screenRecorder.reset();

                    if (pendingReset) {
                        try {
                            Thread.sleep(3000);
                        } catch (Exception e) {
                        }
                        prepareRecordingState();
                        finishRecordingUi();
                        cleanupAfterStop();
                    }

                    // The dialog is closed before the success or failure message, so the result
                    // dialog or toast is not hidden behind it.
                    if (screenRecorder instanceof NorratiaScreenRecorder
                            || screenRecorder instanceof FfmpegScreenRecorder) {
                        dismissProgressDialog(activity);
                    }

                    if (result >= 0) {
                        uiHandler.sendEmptyMessage(UI_MSG_RECORD_SUCC);
                    } else {
                        Message msg = new Message();
                        msg.what = UI_MSG_RECORD_FAIL;
                        msg.arg1 = result;
                        uiHandler.sendMessage(msg);
                    }

                    // Set only after every message is posted, so panel taps cannot start a new
                    // recording while this stop is still running.
                    recordState = RECORD_STATE_IDLE;

                }
            });
        }
    }

    public void pressBackKey() {
        // Injects one Back key press and release. Failures are only logged.
        Engine.getInstance().getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    Instrumentation inst = new Instrumentation();
                    inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Starts the countdown at 3. uiHandler then counts it down once per second, as long as
     * recordState stays COUNTDOWN.
     */
    public void startCountdown() {
        Message msg = uiHandler.obtainMessage();
        msg.what = UI_MSG_COUNTDOWN;
        msg.arg1 = 3;
        uiHandler.sendMessage(msg);
    }

    /**
     * The two fast modes exclude each other. Checking one calls setChecked(false) on the other,
     * which re-enters this listener with false. Switching fast screenshot on while fast record is
     * on therefore also aborts any recording and hides the record frame.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String key = null;
        // Null-checked so a call before bindViews does not match a null toggle.
        if (hideGuiToggle != null && buttonView == hideGuiToggle) {
            key = hideGuiKey;
        } else if (buttonView == hideBoxToggle) {
            key = "hide_selbezo_icon";
            hideSelbezoIcon = isChecked;
        } else if (buttonView == fastScreenshotToggle) {
            key = fastScreenshotKey;
            if (isChecked) {
                fastRecordToggle.setChecked(false);
                showRecordPanel(false);
                callback.onExit();
            }
            showScreenshotIcon(isChecked);
        } else if (buttonView == fastRecordToggle) {
            key = fastRecordKey;
            if (isChecked) {
                callback.onExit();
                fastScreenshotToggle.setChecked(false);
                showScreenshotIcon(false);
                StatisticsUtil.reportEvent(activity, "mcfloat_record_open", null);
            } else {
                // Switching fast record off aborts a running recording or a pending countdown,
                // then hides the frame without bringing the panel back.
                abortRecording();
                showRecordFrame(false, false);
            }
            showRecordPanel(isChecked);
        }

        // Only the hide-GUI key changes state here; the screenshot listener reads it on the next
        // capture.
        if (hideGuiKey.equals(key)) {
            hideGui = isChecked;
        }
    }
}
