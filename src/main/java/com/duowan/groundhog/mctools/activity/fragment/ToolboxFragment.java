/*
 * Hosts the toolbox tab: it shows which game edition is installed, toggles for the floating
 * window, memory clean, safe mode, debug and other options, and the loaded world's mode,
 * day/night, fly and invincible state. onActivityCreated binds the views, attaches the shared
 * click and switch listeners, and registers the map-refresh receiver that onDestroy unregisters.
 * Picking a world in loadWorld starts an async level load, and its listener repaints the switches
 * through refreshSwitches. onResume and setUserVisibleHint first call initGameView to hide rows,
 * then each writes its own version label and floating-switch state for the detected install type.
 */
package com.duowan.groundhog.mctools.activity.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.MainActivity;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.brocast.MapReflashBrocast;
import com.duowan.groundhog.mctools.activity.dialog.DialogHelper;
import com.duowan.groundhog.mctools.activity.map.MapManagerActivity;
import com.duowan.groundhog.mctools.activity.texture.TexturePackManager;
import com.duowan.groundhog.mctools.storage.CacheManager;
import com.selbezo.app.task.AdTaskLoader;
import com.selbezo.app.util.AppConstants;
import com.selbezo.app.util.AppUtil;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.WiperSwitch;
import com.selbezo.base.Engine;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.core.world.LevelManager;
import com.selbezo.model.Constant;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.persistence.AddonItemDao;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.pesdk.archive.LevelDataLoadListener;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.pesdk.archive.entity.Options;
import com.selbezo.pesdk.archive.entity.Player;
import com.selbezo.pesdk.archive.util.OptionsUtil;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.Callback;
import com.selbezo.util.FileUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.io.File;
import java.util.List;

public class ToolboxFragment extends BaseLoadingFragment {
    /**
     * Static world slot that is cleared in onPause; no code in this class sets it.
     */
    public static WorldItem currentWorld;

	private final String logTag = "ResourceManagerFragment";
    private LinearLayout loadingLayout;

    private WiperSwitch floatingSwitch;
    private RelativeLayout win10UiLayout;
    private WiperSwitch win10Switch;
    private RelativeLayout skinUnlockLayout;
    private WiperSwitch skinSwitch;
    protected MainActivity mainActivity;
    private TextView mcVersionText;
    private TextView instructionText;
    private WiperSwitch memCleanSwitch;
    private WiperSwitch safeModeSwitch;
    private WiperSwitch debugSwitch;
    private RelativeLayout maxServerLayout;
    private TextView peopleCountText;
    private TextView currentMapText;

    private TextView modeText;
    private CheckBox modeCheckBox;

    private TextView dayText;
    private CheckBox dayCheckBox;

    private CheckBox invincibleCheckBox;
    private CheckBox flyCheckBox;

    private AddonItemDao dbHelper;
    private View detailLayout;

    private MapReflashBrocast mapReflashReceiver;
    private WorldItem selectedWorld;
    private View noMapLayout;
    private View gameSwitchLayout;

    /**
     * Handles the open-game button, the selected-map row and the empty-map placeholder. Every
     * click is ignored while isInstallMc reports no game installed.
     */
    View.OnClickListener toolClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!McInstallInfoUtil.isInstallMc(mainActivity)) {

                return;
            }

            if (v.getId() == R.id.btn_open_game) {
                // The running game process is killed before the launch, so the game restarts with
                // the plugin flag from Constant.
                McInstallInfoUtil.killMc(mainActivity);
                GameUtils.startGameWithPlug(mainActivity, false, Constant.startMcWithPlug);
            } else if (v.getId() == R.id.detail_ly) {
                StatisticsUtil.onEvent(mainActivity, "tool_map_change", null);
                Intent intent = new Intent(mainActivity, FunctionalActivity.class);
                intent.putExtra("worldItem", selectedWorld);
                // Request code 666 is the same code that onActivityResult checks for. The current
                // selectedWorld goes along as a serializable extra.
                mainActivity.startActivityForResult(intent, 666);

            } else if (v.getId() == R.id.tool_no_map_view) {
                startActivity(new Intent(mainActivity, MapManagerActivity.class));
            }
        }
    };
    private boolean wasInstalled;
    /**
     * Runs on the thread that created the fragment and is handed to the map-refresh receiver. Only
     * message code 1 re-evaluates the floating switch; any other code is dropped.
     */
    Handler reloadHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {

            if (msg.what == 1) {
                refreshFloatingSwitch();
            }
        };
    };
    /**
     * Shared click handler for the game-switch row (wired in initGameView) and the max-connection
     * row (wired in onActivityCreated).
     */
    View.OnClickListener switchClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.switch_game_layout:
                    int installCount = GameWorldManager.getInstallCount();
                    // Switching only makes sense with at least two installed editions. With zero
                    // or one install, the user gets a toast instead of the dialog.
                    if (installCount >= 2) {
                        DialogHelper.showGameTypeDialog(mainActivity, String.valueOf(mcVersionText.getText()));
                    } else {
                        ToastUtil.showText(getActivity().getApplicationContext(), "没有安装可切换的游戏版本");
                    }
                    break;
                case R.id.max_server_ly:
                    DialogHelper.showMaxConnectionDialog(mainActivity, new Callback() {
                        @Override
                        public void invoke(Object... args) {
                            // The dialog callback must pass exactly one argument. Its string form
                            // gets the "人" suffix, so a choice of 8 shows "8人". A failure in
                            // formatting is caught so the dialog still closes normally.
                            if (args != null && args.length == 1) {
                                try {
                                    String selectedStr = args[0].toString();
                                    peopleCountText.setText(selectedStr + "人");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    break;
                default:
                    break;
            }

        }
    };
    private RelativeLayout adContainer;
    /**
     * True from the moment scheduleRefresh posts a delayed refresh until checkRefreshState clears
     * it. While it is true, no second refresh is posted.
     */
    private boolean refreshPending = false;
    /**
     * Ad task id passed to AdTaskLoader in showAd.
     */
    private int taskId = 61;
    /**
     * Called when LevelManager finishes loading a world. It notifies the activity first and then
     * repaints the switches and checkboxes from the new level data. Exceptions are swallowed so a
     * bad level cannot crash the callback.
     */
    LevelDataLoadListener levelLoadListener = new LevelDataLoadListener() {
        @Override
        public void onLevelDataLoad() {
            try {
                mainActivity.onLevelDataLoad();
                refreshSwitches();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Both branches hide the change link, the map detail row and the win10, memory-clean,
     * safe-mode and debug rows. The China branch labels the version and hides only the float
     * separator, so the floating window row stays visible. Every other install type is labelled
     * "未安装" and also loses the window title and the whole floating window block; callers overwrite
     * that label for installed non-China editions.
     */
    public void initGameView() {
        View hiddenView;
        if (GameWorldManager.getInstallType() == InstallGameTypeEnums.ChinaGame.getCode()) {
            String versionName = McInstallInfoUtil.getVersionName(mainActivity, GameWorldManager.getMinecraftPackage());
            Log.i("devuser", "initMcWorldPkgName-versionName:" + versionName);
            mcVersionText.setText("中国版V" + versionName);
            instructionText.setText("当前游戏版本支持游戏启动，地图、皮肤、材质下载");
            getView().findViewById(R.id.tv_change).setVisibility(View.GONE);
            getView().findViewById(R.id.detail_ly).setVisibility(View.GONE);
            getView().findViewById(R.id.layout_win10_ui).setVisibility(View.GONE);
            getView().findViewById(R.id.is_enable_mem_clean).setVisibility(View.GONE);
            getView().findViewById(R.id.layout_safe_mode).setVisibility(View.GONE);
            getView().findViewById(R.id.layout_debug).setVisibility(View.GONE);
            hiddenView = getView().findViewById(R.id.float_sep);
        } else {
            mcVersionText.setText("未安装");
            getView().findViewById(R.id.tv_change).setVisibility(View.GONE);
            getView().findViewById(R.id.detail_ly).setVisibility(View.GONE);
            getView().findViewById(R.id.layout_win10_ui).setVisibility(View.GONE);
            getView().findViewById(R.id.is_enable_mem_clean).setVisibility(View.GONE);
            getView().findViewById(R.id.layout_safe_mode).setVisibility(View.GONE);
            getView().findViewById(R.id.layout_debug).setVisibility(View.GONE);
            getView().findViewById(R.id.float_sep).setVisibility(View.GONE);
            getView().findViewById(R.id.window_title).setVisibility(View.GONE);
            hiddenView = getView().findViewById(R.id.window_layout);
        }
        hiddenView.setVisibility(View.GONE);
        // Wired here instead of in onActivityCreated. gameSwitchLayout is only looked up there, so
        // this method must run after onActivityCreated.
        gameSwitchLayout.setOnClickListener(switchClickListener);
    }

    /**
     * Prefers the display name when it is non-blank and falls back to the folder name, so a world
     * named "New" with show name "  " is labelled with "New". The folder path is both loaded
     * asynchronously and saved as the world location that checkRefreshState reads later.
     */
    public void loadWorld(WorldItem worldItem) {
        try {
            String worldname = worldItem.getName();
            String showName = worldItem.getShowName();
            if (showName != null && !showName.trim().equals("")) {
                currentMapText.setText(String.format(getString(R.string.map_current_name), showName));
            } else {
                currentMapText.setText(String.format(getString(R.string.map_current_name), worldname));
            }
            File worldDir = worldItem.getFolder();
            String url = worldDir.getAbsolutePath();
            LevelManager.loadLevelAsync(mainActivity, levelLoadListener, url);
            SettingsStore.setWorldLocation(mainActivity, url);
            // selectedWorld is assigned only after the load has started. If any earlier step
            // throws, the previous selection is kept.
            selectedWorld = worldItem;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Resets the safe-mode switch to the stored flag. The safe-mode dialog calls this to undo a
     * switch flip the user cancelled.
     */
    public void syncSafeModeSwitch() {
        boolean isSafeMode = SettingsStore.isZzSafeMode(mainActivity);
        safeModeSwitch.setChecked(isSafeMode);
    }

    /**
     * Ends a pending refresh early when the install state no longer matches wasInstalled, when no
     * world location is stored, or when the stored folder no longer exists. Otherwise
     * refreshPending stays true and later scheduleRefresh calls post nothing.
     */
    public void checkRefreshState() {
        if (!refreshPending) {
            return;
        }
        boolean curInstallStatus = McInstallInfoUtil.isInstallMc(mainActivity);
        if (curInstallStatus != wasInstalled || StringUtil.isEmpty(SettingsStore.getWorldLocation(mainActivity))) {
            refreshPending = false;
        } else {
            String url = SettingsStore.getWorldLocation(mainActivity);
            File f = new File(url);
            if (StringUtil.isEmpty(url) || f.exists()) {


            } else {
                refreshPending = false;
            }

        }
    }

    /**
     * The switch shows as on only when three things hold: the stored floating-window flag is true,
     * the China edition is installed, and the plugin check passes. A stored true flag on any other
     * edition shows as off.
     */
    public void refreshFloatingSwitch() {
        boolean enabled = SettingsStore.isFloatingWindowStatus(mainActivity);

        Log.d("devuser", "isFloatEnabled :" + enabled + ", checkPlugin："
                + UiUtil.checkPlugin(getContext(), false) + ", WorldUtil.getInstallGameType():" + GameWorldManager.getInstallType());
        floatingSwitch.setChecked(enabled
                && GameWorldManager.getInstallType() == InstallGameTypeEnums.ChinaGame.getCode()
                && UiUtil.checkPlugin(getContext(), false));
    }


    /**
     * Confirmation dialog before safe mode is enabled. Flipping the switch on does not persist
     * anything. Back, which fires only on the first key event and not on auto-repeat, or cancel
     * resyncs the switch to the stored flag. Confirm starts the cleanup in enableSafeMode.
     */
    public void showSafeModeDialog() {

        try {
            final Dialog dialog = new Dialog(mainActivity, R.style.loading_dialog);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                        syncSafeModeSwitch();
                        dialog.dismiss();
                    }
                    return false;
                }
            });
            int screenWidth = ((WindowManager) mainActivity
                    .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                    .getWidth();
            // The width is the screen width in pixels minus 40. The layout is set before
            // setContentView and show.
            dialog.getWindow().setLayout(screenWidth - 40,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            View v = LayoutInflater.from(mainActivity).inflate(
                    R.layout.delete_resource_pack_dialog, null);
            dialog.setContentView(v);
            Button cancelView = (Button) v.findViewById(R.id.cancle);
            Button confirmView = (Button) v.findViewById(R.id.confirm);
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    syncSafeModeSwitch();
                    dialog.dismiss();
                }
            });
            confirmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enableSafeMode();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs the whole cleanup on the Engine executor, off the UI thread, because it deletes
     * directories and database rows. The safe-mode flag is stored first. Then caches, texture
     * caches, opened-script state, the plugin flag, the resource-pack directory, all addon rows
     * and resources of base type 77 are cleared. The only UI work is the final toast, which is
     * posted back to the UI thread.
     */
    public void enableSafeMode() {
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                SettingsStore.setZzSafeMode(mainActivity, true);
                CacheManager.getInstance(mainActivity.getApplicationContext()).reset();
                TexturePackManager.clearAllCaches(mainActivity);
                AppUtil.clearJsOpened();

                SettingsStore.setPluginEnable(mainActivity, false);
                FileUtil.delete(new File(AppConstants.RESOURCE_PACKS_DIR));

                dbHelper.deleteAll();

                McResourcesDao resourceDao = new McResourcesDao(mainActivity);
                resourceDao.deleteByBaseType(77);
                //删除mctools/addon
                FileUtil.delete(new File(Environment.getExternalStorageDirectory(), "mctools/addon"));
                // Each world listed by GameWorldManager loses its behavior and resource pack
                // folders and their JSON index files. A null list skips this step.
                List<WorldItem> currentWorldItemList = GameWorldManager.listWorldsByLevelTime(mainActivity);
                if (currentWorldItemList != null) {
                    for (WorldItem itemWorld : currentWorldItemList) {
                        File modFile = new File(itemWorld.getFolder(), "world_behavior_packs.json");
                        FileUtil.delete(modFile);

                        File skinFile = new File(itemWorld.getFolder(), "resource_packs");
                        FileUtil.delete(skinFile);
                        modFile = new File(itemWorld.getFolder(), "world_resource_packs.json");
                        FileUtil.delete(modFile);

                        modFile = new File(itemWorld.getFolder(), "behavior_packs");
                        FileUtil.delete(modFile);
                    }
                }

                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        ToastUtil.showText(mainActivity.getApplicationContext(), "安全模式设置完成");
                    }
                });
            }
        });
    }

    /**
     * Sets the four preference-backed switches first, so they update even when no level is loaded.
     * Player abilities, game mode and time of day are read only from a loaded level. Any exception
     * aborts the rest of the refresh without reaching the caller.
     */
    public void refreshSwitches() {
        try {
            SharedPreferences settings = LauncherUtil.getPrefs(Context.MODE_PRIVATE);
            // The memory-clean preference defaults to true when it was never written.
            boolean isMemClearEnable = settings.getBoolean("isEnableMemClean2", true);
            if (isMemClearEnable) {
                memCleanSwitch.setChecked(true);
            } else {
                memCleanSwitch.setChecked(false);
            }
            floatingSwitch.setChecked(SettingsStore.isFloatingWindowStatus(mainActivity));
            safeModeSwitch.setChecked(SettingsStore.isZzSafeMode(mainActivity));
            debugSwitch.setChecked(SettingsStore.isDebugModeSwitch(mainActivity));
            if (LevelManager.level == null) {
                return;
            }


            Player player = LevelManager.level.getPlayer();
            if (player != null && player.getAbilities() != null) {
                boolean isFlying = player.getAbilities().isMayFly();
                flyCheckBox.setChecked(isFlying);

                boolean isInvulnerable = player.getAbilities().isInvulnerable();
                invincibleCheckBox.setChecked(isInvulnerable);
            }


            int gameType = LevelManager.level.getGameType();
            // Game type 0 counts as survival and checks nothing. Any other value is shown as
            // creative with the mode box checked.
            if (gameType == 0) {
                modeText.setText(getResources().getString(R.string.survival_txt));
                modeCheckBox.setChecked(false);
            } else {
                modeText.setText(getResources().getString(R.string.create_txt));
                modeCheckBox.setChecked(true);
            }

            // older game versions use a 19200-tick day cycle, day being its first half
            if (McInstallInfoUtil.isNewerThan16()) {
                // Newer versions use a 24000-tick cycle. Time 37000 reduces to 13000, which lies
                // in 12500..22999, so it is night. Time 23500 reduces to 23500 and counts as day.
                long time = LevelManager.level.getTime() % 24000L;
                boolean isDay = (time < 12500L || time >= 23000L);
                dayCheckBox.setChecked(isDay);
                dayText.setText(isDay ? getResources().getString(R.string.light) : getResources().getString(R.string.night_black));
            } else {
                long time = LevelManager.level.getTime();
                long dayTime = time / 19200L;
                // The value is true in the first 9600 ticks of each 19200 block and then shows the
                // light label. Time 25000 is in block 1 (19200..38399), and 25000 < 28800, so it
                // shows as light.
                boolean isNight = time < dayTime * 19200L + 9600L;
                dayCheckBox.setChecked(isNight);
                dayText.setText(isNight ? getResources().getString(R.string.light) : getResources().getString(R.string.night_black));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Every view lookup needs getView(), so this runs after onCreateView. The same change listener
     * and click listeners serve several widgets and branch on which view fired. The receiver
     * registered here is paired with the unregister in onDestroy.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
        loadingLayout = (LinearLayout) getView().findViewById(R.id.loading);
        floatingSwitch = (WiperSwitch) getView().findViewById(R.id.floating_switch_btn);
        win10UiLayout = (RelativeLayout) this.getView().findViewById(R.id.layout_win10_ui);
        win10Switch = (WiperSwitch) getView().findViewById(R.id.switch_win10_ui);
        skinUnlockLayout = (RelativeLayout) this.getView().findViewById(R.id.layout_skin_unlock);
        skinSwitch = (WiperSwitch) getView().findViewById(R.id.switch_skin_unlock);
        mcVersionText = (TextView) getView().findViewById(R.id.mc_ver);
        instructionText = (TextView) getView().findViewById(R.id.instruction);

        memCleanSwitch = (WiperSwitch) getView().findViewById(R.id.is_enable_mem_clean_btn);
        safeModeSwitch = (WiperSwitch) getView().findViewById(R.id.switch_safe_mode);
        debugSwitch = (WiperSwitch) getView().findViewById(R.id.debug_switch_btn);
        maxServerLayout = (RelativeLayout) getView().findViewById(R.id.max_server_ly);
        peopleCountText = (TextView) getView().findViewById(R.id.people_count);
        currentMapText = (TextView) getView().findViewById(R.id.current_map);
        modeCheckBox = (CheckBox) getView().findViewById(R.id.mode_checkbox);
        dayCheckBox = (CheckBox) getView().findViewById(R.id.day_checkbox);
        invincibleCheckBox = (CheckBox) getView().findViewById(R.id.invincible_checkbox);
        flyCheckBox = (CheckBox) getView().findViewById(R.id.fly_checkbox);
        modeText = (TextView) getView().findViewById(R.id.mode_txt);
        dayText = (TextView) getView().findViewById(R.id.day_txt);

        dbHelper = new AddonItemDao(mainActivity);
        memCleanSwitch.setOnChangedListener(switchChangeListener);
        floatingSwitch.setOnChangedListener(switchChangeListener);
        win10Switch.setOnChangedListener(switchChangeListener);
        skinSwitch.setOnChangedListener(switchChangeListener);
        safeModeSwitch.setOnChangedListener(switchChangeListener);
        debugSwitch.setOnChangedListener(switchChangeListener);
        maxServerLayout.setOnClickListener(switchClickListener);
        mapReflashReceiver = new MapReflashBrocast(reloadHandler);
        mainActivity.registerReceiver(mapReflashReceiver, new IntentFilter("com.duowan.relfashmap"));
        detailLayout = getView().findViewById(R.id.detail_ly);
        detailLayout.setOnClickListener(toolClickListener);
        noMapLayout = getView().findViewById(R.id.tool_no_map_view);
        noMapLayout.setOnClickListener(toolClickListener);
        gameSwitchLayout = getView().findViewById(R.id.switch_game_layout);
        adContainer = (RelativeLayout) getView().findViewById(R.id.ad_container);
        showAd();
    }

    /**
     * Only request code 666 with a non-null intent and a WorldItem extra loads a world. The
     * switches are also refreshed right away, before the async level load completes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 666 && data != null) {
            WorldItem m = (WorldItem) data.getSerializableExtra("worldItem");
            if (m != null) {
                loadWorld(m);
                refreshSwitches();
            }
        }
    }

    /**
     * Posts one floating-switch refresh 200 ms later. The flag makes repeated calls while a
     * refresh is pending no-ops.
     */
    private void scheduleRefresh() {

        if (!refreshPending) {
            refreshPending = true;
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshFloatingSwitch();
                        }
                    });

                }
            }, 200);

        }

    }


    /**
     * One listener for all six WiperSwitch rows, dispatched by identity comparison against the
     * bound fields. Every branch except debug names a statistics event, which is sent after the
     * branch finishes. An early return or an exception skips that event.
     */
    WiperSwitch.OnSwitchChangedListener switchChangeListener = new WiperSwitch.OnSwitchChangedListener() {

        @Override
        public void onChanged(WiperSwitch obj, boolean state) {
            try {
                String statActionName = null;

                if (obj == memCleanSwitch) {
                    SharedPreferences settings = LauncherUtil.getPrefs(Context.MODE_PRIVATE);
                    settings.edit().putBoolean("isEnableMemClean2", state).apply();
                    statActionName = "tool_memory_optimization";

                } else if (obj == safeModeSwitch) {
                    statActionName = "tool_safe";
                    // Turning safe mode on only opens the dialog; the flag is written by
                    // enableSafeMode on confirm. Turning it off writes false immediately.
                    if (state) {
                        showSafeModeDialog();
                    } else {
                        SettingsStore.setZzSafeMode(mainActivity, false);
                    }
                } else if (floatingSwitch == obj) {
                    // The stored status is written before the checks below. With no game
                    // installed, the download screen opens and the method returns before the
                    // statistics event. On a non-China edition or a failed plugin check, the
                    // switch is reset to off with a toast. Turning it off also clears the enabled
                    // scripts.
                    SettingsStore.setFloatingWindowStatus(mainActivity, state);
                    if (state) {

                        if (GameWorldManager.getInstallType() == InstallGameTypeEnums.unInstalled.getCode()) {
                            UiUtil.openDownloadGame(mainActivity);
                            floatingSwitch.setChecked(false);
                            return;
                        } else if (GameWorldManager.getInstallType() != InstallGameTypeEnums.ChinaGame.getCode()
                                || !UiUtil.checkPlugin(ToolboxFragment.this.getContext(), false)
                                ) {
                            floatingSwitch.setChecked(false);
                            ToastUtil.showText(mainActivity.getApplicationContext(), "当前游戏版本暂不支持悬浮窗");
                        }
                    } else {
                        SettingsStore.clearEnabledScripts();
                    }

                    statActionName = "tool_mcfloat";
                } else if (win10Switch == obj) {
                    statActionName = "tool_win10ui";
                    SettingsStore.setWin10UiSwitch(mainActivity, state);
                    Options options = McInstallInfoUtil.options;
                    if (state) {
                        ToastUtil.showResource(mainActivity.getApplicationContext(), R.string.win10ui_tips, Toast.LENGTH_SHORT);
                        // The win10 UI maps to GUI scale 1 and turning it off maps to 0. The
                        // shared Options object is written back right away.
                        options.setGfx_guiscale(1);
                    } else {
                        options.setGfx_guiscale(0);
                    }
                    OptionsUtil.getInstance().writeOptions(options);

                } else if (skinSwitch == obj) {
                    statActionName = "tool_skin_try";
                    SettingsStore.setUnlockOfficalSkin(mainActivity, state);
                    if (state) {
                        ToastUtil.showResource(mainActivity.getApplicationContext(), R.string.skin_unlock_tips, Toast.LENGTH_SHORT);
                    }
                } else if (debugSwitch == obj) {
                    if (state) {
                        // Debug mode is stored only after the confirm dialog. A first callback
                        // argument of "1" enables it and logs its own event. Any other answer
                        // stores false and unchecks the switch.
                        DialogHelper.showConfirmDialog(mainActivity, "调试模式用于对Mod进行调试测试，在运行过程中的错误将显示在屏幕中，错误日志将保存在/melvator/modlog中", "确定", "取消", new Callback() {

                            @Override
                            public void invoke(Object... args) {
                                if (args != null && args[0].toString().equals("1")) {
                                    SettingsStore.setDebugModeSwitch(mainActivity, true);
                                    StatisticsUtil.onEvent(mainActivity, "resource_plugin_debug", null);
                                } else {
                                    SettingsStore.setDebugModeSwitch(mainActivity, false);
                                    debugSwitch.setChecked(false);
                                }
                            }
                        });
                    } else {
                        SettingsStore.setDebugModeSwitch(mainActivity, state);

                    }
                }

                //手动打点

                if (statActionName != null) {
                    StatisticsUtil.onEvent(mainActivity, statActionName, null);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the fragment container supplies the layout params.
        return inflater.inflate(R.layout.resource_manager_fragment, null);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        mainActivity.unregisterReceiver(mapReflashReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        currentWorld = null;

    }

    @Override
    public void onResume() {
        super.onResume();
        // The install checks run only while this tab is visible. A restart prompt is shown, and
        // the rest of the method is skipped, in three cases: the recorded game package is gone
        // while an install type is still set, the primary package differs from the recorded one
        // with no install type, or games exist but no type is recorded.
        if (getUserVisibleHint()) {
            GameWorldManager.refreshGames(getContext());

            boolean uninstallCurrentGame = !McInstallInfoUtil.isAppInstalled(mainActivity, GameWorldManager.getMinecraftPackage())
                    && GameWorldManager.getInstallType() != InstallGameTypeEnums.unInstalled.getCode();
            boolean multiSwitchCheck = GameWorldManager.getPrimaryPackage() != null && !GameWorldManager.getPrimaryPackage().equals(GameWorldManager.getMinecraftPackage())
                    && GameWorldManager.getInstallType() == InstallGameTypeEnums.unInstalled.getCode();
            boolean initGame = GameWorldManager.getInstallCount() > 0 && GameWorldManager.getInstallType() == InstallGameTypeEnums.unInstalled.getCode();

            if (uninstallCurrentGame || multiSwitchCheck || initGame) {
                DialogHelper.showSwitchGameDialog(mainActivity, "检测到本机安装的游戏版本发生变化，请重启更新配置", "确定", null, true, new Callback() {
                    @Override
                    public void invoke(Object... args) {
                        GameUtils.restartToStarActivity();
                    }
                });

                return;
            }

            initGameView();
            // With the China edition installed, the method returns here, so the refresh, float
            // restore, international label and the permission prompt below are all skipped.
            if (GameWorldManager.getInstallType() == InstallGameTypeEnums.ChinaGame.getCode()) {
                return;
            } else {
                checkRefreshState();
            }

            scheduleRefresh();
            GameUtils.restoreFloatWindow(mainActivity);

            // Set after initGameView so this label replaces the one it wrote, unless no game is
            // installed.
            if (GameWorldManager.getInstallType() != InstallGameTypeEnums.unInstalled.getCode()) {
                mcVersionText.setText("国际版V" + McInstallInfoUtil.getMCVersion(mainActivity));
            }
        }

        // On Android 8.0 or later in compat mode, this asks the user to open the app details
        // screen under request code 2233. It is reached when the tab is hidden or a non-China
        // edition is active.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && GameWorldManager.isCompatMode(mainActivity)) {
            DialogHelper.showSwitchGameDialog(mainActivity, "请前往手机设置，通过权限界面，打开“读取已安装应用列表”权限", "前往设置", null, true, new Callback() {
                @Override
                public void invoke(Object... args) {
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent, 2233);
                }
            });
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            syncSafeModeSwitch();
            initGameView();
            if (GameWorldManager.getInstallType() == InstallGameTypeEnums.ChinaGame.getCode()) {
                mainActivity.setStartMcVisible(false);
                boolean enabled = SettingsStore.isFloatingWindowStatus(mainActivity);
                // The switch shows on only when the stored flag is on and the plugin check passes;
                // otherwise it shows off.
                boolean checkPlugin = enabled && UiUtil.checkPlugin(ToolboxFragment.this.getContext(), false);
                boolean hasPermission = false;
                if (enabled && checkPlugin) {
                    hasPermission = true;
                }
                floatingSwitch.setChecked(hasPermission);
            } else if (GameWorldManager.getInstallType() == InstallGameTypeEnums.unInstalled.getCode()) {
                mainActivity.setStartMcVisible(true);
                mcVersionText.setText("未安装");

            } else {
                mcVersionText.setText("国际版V" + McInstallInfoUtil.getMCVersion(mainActivity));
            }

        }
    }

    /**
     * Loads a banner into adContainer with the fixed task id. It is called once per
     * onActivityCreated, after the container view is bound.
     */
    private void showAd() {
        AdTaskLoader adTaskLoader = new AdTaskLoader();
        adTaskLoader.loadBannerAd(this, mainActivity, taskId, adContainer, 67, 5, 10, 5, 10, 10.0F);
    }
}
