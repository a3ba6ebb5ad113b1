/*
 * Drives a floating control panel over the game: initViews finds the toggles and seek bars in
 * rootView, attaches the shared listener and seekbarSpeedListener, then applyVersionLayout shows
 * or hides rows by installed game version. Every toggle change goes through one switch on the view
 * id to a LauncherRuntime call, and some toggles drive others, so noclip sets fly and invincible,
 * and fly-off clears noclip. refreshState, checkDiePosition, resetToggles and
 * hideUnsupportedLayouts bring the widgets back in line with runtime and world state. The
 * coordinate popup is built on first use and refreshed by a Timer whose task posts to the game
 * activity's UI thread; initViews must run before the other methods, which dereference the fields
 * it fills.
 */
package com.duowan.groundhog.mctools.mcfloat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.duowan.groundhog.mctools.R;
import com.selbezo.pesdk.launcher.LauncherManager;
import com.selbezo.pesdk.launcher.LauncherRuntime;
import com.selbezo.pesdk.mcfloat.func.DtContextHelper;
import com.selbezo.pesdk.mcfloat.func.DtLocalStore;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

public class FloatPanelController {
    private View rootView;
    private Context context;
    /**
     * All assigned in initViews; runInternalToggle stays null on versions where isNewerThan12 is
     * false.
     */
    private ToggleButton flyToggle,//飞行开关
    invincibleToggle,//无敌开关
    locationToggle,boxToggle,noclipToggle,runInternalToggle,noDropToggle;
    /**
     * sbPlayerLevel is only assigned when isNewerThan12 holds, and refreshState reads it under the
     * same check.
     */
    private SeekBar sbSight,sbSpeed,sbPlayerLevel;
    private TextView playerLevelText;

    /**
     * Shown or hidden by the right-button toggle.
     */
    private FloatJumpButton panelCallback;
    private LauncherRuntime runtime;
    /**
     * The popup and its text view are created together on the first showLocationPopup call that
     * finds a game activity; updateLocationText writes into locationText, so it must not run
     * before that.
     */
    private PopupWindow locationPopup;
    private TextView locationText;
    /**
     * Created when the popup is shown and no timer exists, then cancelled and set back to null
     * when it is hidden, so at most one refresh task runs at a time.
     */
    private Timer timer ;

    //坐标刷新间隔（毫秒）
    private long refreshIntervalMs = 500;
    /**
     * Set the first time the box toggle is turned on, so its hint toast appears once per
     * controller unless reset from outside.
     */
    public boolean boxTipShown;

    public FloatPanelController(Context context, View rootView, FloatJumpButton panelCallback) {
        this.context =context;
        this.rootView = rootView;
        this.panelCallback=panelCallback;
        // Looked up once, so every later call uses the runtime that existed at construction.
        runtime = LauncherManager.getInstance().getLauncherRuntime();
    }

    /**
     * 应用版本专用布局
     */
    private void applyVersionLayout() {
       // The first matching version branch wins; versions that match none keep the layout as
       // inflated.
       if (McInstallInfoUtil.isV3()){
            ((RelativeLayout) rootView.findViewById(R.id.layout_sight)).setVisibility(View.GONE);//去掉视野
            ((RelativeLayout) rootView.findViewById(R.id.layout_run)).setVisibility(View.GONE);//去掉加速
            ((RelativeLayout) rootView.findViewById(R.id.layout_playerLevel)).setVisibility(View.VISIBLE);//玩家等级
            ((SeekBar) rootView.findViewById(R.id.seekBar_playerLevel)).setOnSeekBarChangeListener(seekbarSpeedListener);
            ((RelativeLayout) rootView.findViewById(R.id.layout_rightBtn)).setVisibility(View.GONE);//右侧悬浮按钮
            TextView invincibleTextView = (TextView) rootView.findViewById(R.id.tv_invinciable);//无敌文案
            invincibleTextView.setText("无敌");
            ((RelativeLayout) rootView.findViewById(R.id.layout_noclip)).setVisibility(View.VISIBLE);//穿墙
            TextView noDropTextView = (TextView) rootView.findViewById(R.id.tv_nodrop);//死亡不掉落文案
            noDropTextView.setText(context.getResources().getString(R.string.mcfloat_dead_no_lost_goods2));
            rootView.findViewById(R.id.layout_run_internal).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layout_location).setVisibility(View.VISIBLE);

        }else if(McInstallInfoUtil.isV4()) {
            ((RelativeLayout) rootView.findViewById(R.id.layout_sight)).setVisibility(View.GONE);//去掉视野
            ((RelativeLayout) rootView.findViewById(R.id.layout_run)).setVisibility(View.GONE);//去掉加速
            ((RelativeLayout) rootView.findViewById(R.id.layout_playerLevel)).setVisibility(View.VISIBLE);//玩家等级
            ((SeekBar) rootView.findViewById(R.id.seekBar_playerLevel)).setOnSeekBarChangeListener(seekbarSpeedListener);
            ((RelativeLayout) rootView.findViewById(R.id.layout_rightBtn)).setVisibility(View.GONE);//右侧悬浮按钮
            TextView invincibleTextView = (TextView) rootView.findViewById(R.id.tv_invinciable);//无敌文案
            invincibleTextView.setText("无敌");
            ((RelativeLayout) rootView.findViewById(R.id.layout_noclip)).setVisibility(View.VISIBLE);//穿墙
            rootView.findViewById(R.id.layout_run_internal).setVisibility(View.VISIBLE);
            TextView noDropTextView = (TextView) rootView.findViewById(R.id.tv_nodrop);//死亡不掉落文案
            noDropTextView.setText(context.getResources().getString(R.string.mcfloat_dead_no_lost_goods2));

            rootView.findViewById(R.id.layout_location).setVisibility(View.VISIBLE);
        }else if(McInstallInfoUtil.isV5()){
            ((RelativeLayout) rootView.findViewById(R.id.layout_sight)).setVisibility(View.GONE);//去掉视野
            ((RelativeLayout) rootView.findViewById(R.id.layout_run)).setVisibility(View.GONE);//去掉加速
            ((RelativeLayout) rootView.findViewById(R.id.layout_playerLevel)).setVisibility(View.VISIBLE);//玩家等级
            ((SeekBar) rootView.findViewById(R.id.seekBar_playerLevel)).setOnSeekBarChangeListener(seekbarSpeedListener);
            ((RelativeLayout) rootView.findViewById(R.id.layout_rightBtn)).setVisibility(View.GONE);//右侧悬浮按钮
            TextView invincibleTextView = (TextView) rootView.findViewById(R.id.tv_invinciable);//无敌文案
            invincibleTextView.setText("无敌");
            ((RelativeLayout) rootView.findViewById(R.id.layout_noclip)).setVisibility(View.VISIBLE);//穿墙
            rootView.findViewById(R.id.layout_run_internal).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layout_location).setVisibility(View.VISIBLE);
            // The box row is shown only when the version is known and its patch is below 2: patch
            // 1 shows it, while patch 2 or a null mcv returns with it left as inflated.
            if(McInstallInfoUtil.mcv==null || McInstallInfoUtil.mcv.getPatch() >= 2)  return;
            rootView.findViewById(R.id.layout_box).setVisibility(View.VISIBLE);
        }else if(McInstallInfoUtil.isNewerThan15()){
              ((RelativeLayout) rootView.findViewById(R.id.layout_sight)).setVisibility(View.GONE);//去掉视野
              ((RelativeLayout) rootView.findViewById(R.id.layout_run)).setVisibility(View.GONE);//去掉加速
              ((RelativeLayout) rootView.findViewById(R.id.layout_playerLevel)).setVisibility(View.VISIBLE);//玩家等级
              ((SeekBar) rootView.findViewById(R.id.seekBar_playerLevel)).setOnSeekBarChangeListener(seekbarSpeedListener);
              ((RelativeLayout) rootView.findViewById(R.id.layout_rightBtn)).setVisibility(View.GONE);//右侧悬浮按钮
              TextView invincibleTextView = (TextView) rootView.findViewById(R.id.tv_invinciable);//无敌文案
              invincibleTextView.setText("无敌");
              ((RelativeLayout) rootView.findViewById(R.id.layout_noclip)).setVisibility(View.VISIBLE);//穿墙
              rootView.findViewById(R.id.layout_run_internal).setVisibility(View.VISIBLE);
              rootView.findViewById(R.id.layout_location).setVisibility(View.VISIBLE);
              // Unlike the V5 branch, this one shows the box row with no patch check.
              rootView.findViewById(R.id.layout_box).setVisibility(View.VISIBLE);
           }
    }

    /**
     * 初始化面板控件
     */
    public void initViews(){
        sbSight = (SeekBar) rootView.findViewById(R.id.seekBar_sight);
        sbSight.setOnSeekBarChangeListener(seekbarSpeedListener);
        sbSpeed = (SeekBar) rootView.findViewById(R.id.seekBar_run);
        flyToggle =(ToggleButton) rootView.findViewById(R.id.tBtn_fly);
        ToggleButton rightToggle = (ToggleButton) rootView.findViewById(R.id.tBtn_rightBtn);
        rightToggle.setOnCheckedChangeListener(listener);
        // The listener is attached first, so if the layout inflated this button checked,
        // unchecking it also calls hide on panelCallback.
        rightToggle.setChecked(false);
        invincibleToggle =(ToggleButton) rootView.findViewById(R.id.tBtn_invinciable);
        noDropToggle = (ToggleButton) rootView.findViewById(R.id.tBtn_nodrop);
        // On older versions these fields stay null and the matching rows are not wired up.
        if(McInstallInfoUtil.isNewerThan12()){
            runInternalToggle=(ToggleButton) rootView.findViewById(R.id.tBtn_run_internal);
            sbPlayerLevel = (SeekBar) rootView.findViewById(R.id.seekBar_playerLevel);
            playerLevelText = (TextView) rootView.findViewById(R.id.tv_playerLevel);
        }

        //穿墙
            noclipToggle = (ToggleButton) rootView.findViewById(R.id.tBtn_noclip);
            noclipToggle.setOnCheckedChangeListener(listener);
        locationToggle = (ToggleButton) rootView.findViewById(R.id.tBtn_location);//显示坐标
        locationToggle.setOnCheckedChangeListener(listener);
        boxToggle = (ToggleButton) rootView.findViewById(R.id.tBtn_box);//游戏box
        boxToggle.setOnCheckedChangeListener(listener);
        // Attached before reset, so a box toggle that starts checked also sends
        // setFastAddItem(false) to the runtime.
        boxToggle.setChecked(false);
        noDropToggle.setOnCheckedChangeListener(listener);
        invincibleToggle.setOnCheckedChangeListener(listener);
        flyToggle.setOnCheckedChangeListener(listener);
        if(runInternalToggle!=null){
            runInternalToggle.setOnCheckedChangeListener(listener);
        }

        sbSpeed.setOnSeekBarChangeListener(seekbarSpeedListener);
        // Runs after the lookups above, and also binds the player level bar's listener on versions
        // that show it.
        applyVersionLayout();
    }

    /**
     * Time of the last noclip change that got past the cooldown, whether on or off; used for the 3
     * second wait before turning it on again.
     */
    private long lastNoclipTime=0;

    /**
     * One listener serves every toggle and dispatches on view id; setChecked calls made from
     * inside it re-enter this method for the other toggle.
     */
    CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()){
                case R.id.tBtn_fly:

                  // On versions newer than 16, turning fly on while noclip is on is ignored: the
                  // button shows checked but the runtime is not told.
                  if(isChecked&&McInstallInfoUtil.isNewerThan16()&&noclipToggle.isChecked()){
                     return;
                  }
                    runtime.enableCanFly(isChecked);
                    // Turning fly off also clears noclip, which re-enters the noclip case with
                    // isChecked false.
                    if(!isChecked&&noclipToggle.isChecked()){
                        noclipToggle.setChecked(false);
                    }
                    break;
                case R.id.tBtn_run_internal:
                    runtime.enableSprintRunInternal(isChecked);
                    break;
                case R.id.tBtn_rightBtn:
                    if (isChecked) {
                        panelCallback.show();
                    }
                    else {
                        panelCallback.hide();
                    }
                    break;
                case R.id.tBtn_invinciable:
                     runtime.enablePlayerInvincible(isChecked);
                    break;
                case R.id.tBtn_noclip:
                    long timeMillis = System.currentTimeMillis();
                    // Example: noclip changed at t=10000 ms and turned on at t=12000 gives 2000 <
                    // 3000, so a toast shows and the button is unchecked; that uncheck re-enters
                    // here with false, passes this guard, calls setNoclip(false) and restarts the
                    // cooldown from t=12000.
                    if(isChecked&&(timeMillis-lastNoclipTime)<3*1000){
                        ToastUtil.showShort(context.getApplicationContext(), R.string.toast_noclip);
                        buttonView.setChecked(false);
                        return ;
                    }

                    runtime.setNoclip(isChecked);
                    // Game versions 0.12 and older: noclip on forces fly on and disables the
                    // game's fly button, and noclip off enables it again.
                    if(McInstallInfoUtil.mcv.getMajor()==0&&McInstallInfoUtil.mcv.getMinor()<=12){
                          if(isChecked){
                              flyToggle.setChecked(true);
                              runtime.enableFlyButton(false);
                          }else{
                              runtime.enableFlyButton(true);
                          }

                    }else{
                      // In game mode 0, fly follows noclip. In other modes fly stays checked, and
                      // canFly is re-enabled every time on versions older than 16 but only when
                      // noclip turns off on versions newer than 16.
                      if(runtime.getGameMode()==0){
                          flyToggle.setChecked(isChecked);
                      }else{
                          flyToggle.setChecked(true);
                          if(McInstallInfoUtil.isOlderThan16()){
                              runtime.enableCanFly(true);
                          }else if(McInstallInfoUtil.isNewerThan16()){
                              if(!isChecked){
                                  runtime.enableCanFly(true);
                              }
                          }
                      }

                    }
                    // Invincible mirrors noclip through its own case in this listener.
                    invincibleToggle.setChecked(isChecked);
                    lastNoclipTime =timeMillis;
                    break;
                case R.id.tBtn_location:

                    showLocationPopup(isChecked);
                    break;
                case R.id.tBtn_box:
                    if(isChecked&&!boxTipShown){
                        boxTipShown=true;
                        ToastUtil.showLong(context.getApplicationContext(), R.string.mcfloat_game_box_first_open);
                    }
                    runtime.setFastAddItem(isChecked);
                    break;
                case R.id.tBtn_nodrop:
                    runtime.enableDeathNoDrop(isChecked);
                    break;
            }


        }
    };

    /**
     * Reads axes 0, 1 and 2 for the current player id and truncates each to int; the shown y is 2
     * lower, so a y of 66.8 becomes 66 and then shows as 64. Must run on the UI thread after
     * locationText exists.
     */
    public void  updateLocationText(Activity act){
        int x = (int) runtime.getRemotePlayerLoc(DtContextHelper.levelContext.playerId, 0);
        int y = (int) runtime.getRemotePlayerLoc(DtContextHelper.levelContext.playerId, 1);
        int z = (int) runtime.getRemotePlayerLoc(DtContextHelper.levelContext.playerId, 2);
        locationText.setText(String.format(act.getResources().getString(R.string.mcfloat_location_txt), x,y-2,z));
    }

    /**
     * 通过PopupWindow展示用户的当前位置
     * @param isShow
     */
    public void showLocationPopup(boolean isShow){
       final Activity act = runtime.getMcActivity();
        // With no game activity nothing happens, and the location toggle keeps whatever state it
        // has.
        if(act==null) return;
        // 70 density-independent units turned into pixels, used as the upward offset from the
        // bottom of the screen.
        int h =(int)(DisplayHelper.getDensity()*70);
        if(locationPopup==null){
            locationPopup =new PopupWindow(act);
            locationText =new TextView(act);
            locationText.setTextColor(Color.WHITE);
            locationPopup.setContentView(locationText);
            locationPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            locationPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            locationPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        if(locationPopup!=null){
            final boolean isShowPop = isShow;
            final int offY =h;
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isShowPop){
                        updateLocationText(act);
                        locationPopup.showAtLocation(act.getWindow().getDecorView(),Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,offY);
                        // Repeated show calls reuse the running timer; the first refresh comes
                        // after refreshIntervalMs and then one every refreshIntervalMs (500 ms).
                        if(timer==null){
                            timer=new Timer();
                            timer.schedule(new PositionRefreshTask(), refreshIntervalMs, refreshIntervalMs);
                        }
                    }else{
                        // Hiding both dismisses the popup and stops the refresh timer so no task
                        // keeps posting updates.
                        locationPopup.dismiss();
                        if(timer!=null){
                            timer.cancel();
                            timer =null;
                        }
                    }
                }
            });
        }

    }

    /**
     * 刷新开关状态
     */
    public void refreshState(){

        if(McInstallInfoUtil.isNewerThan12()){
            // Clamped to 0..6000 before display, so 7000 shows as 6000 and -3 as 0; where the
            // bar's listener is attached, setProgress also sends the clamped value back through
            // setPlayerLevel.
            int playerLevel = Math.min(6000,Math.max(0,runtime.getPlayerLevel()));
            sbPlayerLevel.setProgress(playerLevel);
            playerLevelText.setText("等级" + playerLevel);

            if (runtime.isSpringRunInternalEnabled()) {
                runInternalToggle.setChecked(true);
            } else {
                runInternalToggle.setChecked(false);
            }
        }

        // Unchecking goes through the listener, so the runtime's noclip is switched off,
        // invincible follows, and the cooldown clock restarts.
        if(noclipToggle!=null&&noclipToggle.isChecked()){
            noclipToggle.setChecked(false);
        }
        noDropToggle.setChecked(runtime.isDeathNoDropEnabled());
        // Invincible is always shown off after a refresh; the runtime call only happens if the
        // button was checked before.
        invincibleToggle.setChecked(false);
        boolean canFly = runtime.isPlayerCanFly();
        flyToggle.setChecked(canFly);
        // Fall damage is turned off exactly when the player can fly, matching the fly toggle just
        // set.
        runtime.setFallWithNoDamage(canFly);
        //初始化进度条
        sbSpeed.setOnSeekBarChangeListener(null);
        sbSpeed.setProgress(0);
        sbSpeed.setOnSeekBarChangeListener(seekbarSpeedListener);
        locationToggle.setChecked(false);
        // Snapshot of the stored death position, used by checkDiePosition as the value to compare
        // against.
        diePosition=DtLocalStore.getKeyVar(DtContextHelper.getGameWorldDir(), "DIE_POSITION");
        hideUnsupportedLayouts();
    }


    private String diePosition;
    /**
     * Treats a null snapshot or stored value as the empty string. Only when the noclip row is
     * visible does a change in the stored death position turn noclip off and take the new value as
     * the snapshot; for example "" becoming any non-empty value counts as a change. While the row
     * is hidden the snapshot is left as it was.
     */
    public void checkDiePosition(){
        String keyVar=DtLocalStore.getKeyVar(DtContextHelper.getGameWorldDir(), "DIE_POSITION");
        if(diePosition==null){
            diePosition ="";
        }
        if(keyVar==null){
            keyVar ="";
        }
        View noclipLayout = rootView.findViewById(R.id.layout_noclip);
        if(noclipLayout.getVisibility()== View.VISIBLE){
            if(!keyVar.equals(diePosition)){
                if(noclipToggle.isChecked()){
                    //设置为false，会置穿墙false
                    noclipToggle.setChecked(false);
                }
                diePosition = keyVar;
            }

        }
    }

    /**
     * 关闭无敌与穿墙，并按游戏模式重置飞行开关
     */
    public void resetToggles(){
        // Each change goes through setChecked so the listener also updates the runtime; fly is
        // then set by game mode, off in mode 0 and on in any other mode.
        if(invincibleToggle.isChecked()){
            invincibleToggle.setChecked(false);
        }
        if(noclipToggle.isChecked()){
            noclipToggle.setChecked(false);
        }
        if(runtime.getGameMode()==0){
            if(flyToggle.isChecked()){
                flyToggle.setChecked(false);
            }
        }else{
            if(!flyToggle.isChecked()){
                flyToggle.setChecked(true);
            }
        }
    }

    /**
     * 远程或局域网世界中隐藏不支持的功能
     */
    public void hideUnsupportedLayouts(){
        // In remote or LAN worlds these rows are hidden; nothing in this class shows them again.
        if(runtime.isRemoteWorld()||runtime.isLanWorld()){
            rootView.findViewById(R.id.layout_sight).setVisibility(View.GONE);
            rootView.findViewById(R.id.layout_run).setVisibility(View.GONE);
            rootView.findViewById(R.id.layout_rightBtn).setVisibility(View.GONE);
            rootView.findViewById(R.id.invinciable_rl).setVisibility(View.GONE);
            rootView.findViewById(R.id.layout_noclip).setVisibility(View.GONE);
            rootView.findViewById(R.id.layout_nodrop).setVisibility(View.GONE);
            rootView.findViewById(R.id.layout_run_internal).setVisibility(View.GONE);
        }
    }

    /**
     * Player level is applied on every progress change, including programmatic ones, while the
     * sight and run bars only snap and apply when a touch is released.
     */
    private SeekBar.OnSeekBarChangeListener seekbarSpeedListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            switch (seekBar.getId()){
                case R.id.seekBar_playerLevel:
                    runtime.setPlayerLevel(progress);
                    TextView levelText = (TextView) rootView.findViewById(R.id.tv_playerLevel);
                    levelText.setText("等级" + progress);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            switch (seekBar.getId()){
                case R.id.seekBar_sight:
                    int progress = seekBar.getProgress();
                    // Snaps to three steps: 20 goes to 0 with fov 70, 45 goes to 50 with fov 90,
                    // and 85 goes to 100 with fov 120.
                    if(progress<=30){
                        seekBar.setProgress(0);
                        runtime.setFov(70, false);
                    }else if (progress>30&&progress<=70){
                        seekBar.setProgress(50);
                        runtime.setFov(90, true);
                    }else if (progress>70){
                         seekBar.setProgress(100);
                        runtime.setFov(120, true);
                    }
                    break;
                case R.id.seekBar_run:
                    int p =seekBar.getProgress();
                    TextView txt = (TextView) rootView.findViewById(R.id.tv_run);
                    if(p<=30){
                        seekBar.setProgress(0);
                        txt.setText(context.getResources().getString(R.string.close_run));
                        runtime.enableSprintRunInternal(false);
                    }else if (p>30&&p<=70){
                        seekBar.setProgress(50);
                        txt.setText(context.getResources().getString(R.string.double_click_run));
                        runtime.enableSprintRunInternal(false);
                        runtime.enableSprintRunDoubleClick(true);
                        return;
                    }else if (p>70){
                        seekBar.setProgress(100);
                        txt.setText(context.getResources().getString(R.string.keep_run));
                        runtime.enableSprintRunInternal(true);
                    }
                    runtime.enableSprintRunDoubleClick(false);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 当用面板消失时，关闭自己
     */
    public void hideLocationPopup(){
        // Goes through the same path as turning the location toggle off: dismiss the popup and
        // stop the timer.
        showLocationPopup(false);
    }

    /**
     * Runs on the Timer's thread, so it only fetches the activity and posts the text update to the
     * UI thread, skipping the update while the player id is 0.
     */
    class PositionRefreshTask extends TimerTask{
        @Override
        public void run() {
            final Activity act = runtime.getMcActivity();
            if(act==null) return;
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(DtContextHelper.levelContext.playerId!=0){
                        updateLocationText(act);
                    }
                }
            });
        }
    }
}
