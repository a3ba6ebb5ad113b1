/*
 * Presents editing controls for one game world save: game mode, day or night, flight,
 * invulnerability, third-person view, renaming, and links to item, animal and respawn editors. The
 * loaded level lives in the static LevelManager.level and LevelManager.worldFolder, and every
 * control reads or writes that shared state and then saves it, mostly through saveLevelAsync. A
 * world comes from the "worldItem" intent extra or from the map dialog; either way loadWorld
 * starts an asynchronous load whose listener calls onLevelDataLoad and then refreshLevelState to
 * sync the controls. On back, the current WorldItem is returned to the caller as the result.
 */
package com.duowan.groundhog.mctools.activity.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.ReadwCrashCatcher;
import com.duowan.groundhog.mctools.activity.adapter.WorldItemAdapter;
import com.duowan.groundhog.mctools.activity.bagitems.BagItemsEditActivity;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.dialog.DialogHelper;
import com.duowan.groundhog.mctools.activity.modify.ModifyAnimalActivity;
import com.duowan.groundhog.mctools.activity.modify.ModifyRebornPositionActivity;
import com.duowan.groundhog.mctools.activity.myresource.MyResourceActivity;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.widget.WiperSwitch;
import com.selbezo.base.Engine;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.core.world.LevelManager;
import com.selbezo.pesdk.archive.Level;
import com.selbezo.pesdk.archive.LevelDataLoadListener;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.pesdk.archive.entity.Options;
import com.selbezo.pesdk.archive.entity.Player;
import com.selbezo.pesdk.archive.util.OptionsUtil;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.Callback;
import com.selbezo.util.FileUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.io.File;
import java.util.List;

/**
 * Also acts as a LevelDataLoadListener; its onLevelDataLoad is reached through the
 * levelDataLoadListener field once a load finishes.
 */
public class FunctionalActivity extends BaseActionBarActivity implements LevelDataLoadListener {

    /**
     * The map dialog is dismissed before the activity is torn down so its window is not left
     * attached to a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (mapDialog != null && mapDialog.isShowing()) {
            mapDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup sits in one try, so any Throwable here, including a failed view cast or a
        // missing view, ends in readwFail, which closes the screen.
        try {
            setContentView(R.layout.functional_fragment);
            // Kept in a field so the inner listeners and dialog callbacks can use the activity as
            // their Context.
            activity = this;

            modeIcon = (ImageView) findViewById(R.id.mode_icon);
            timeIcon = (ImageView) findViewById(R.id.time_icon);

            choiceMapButton = (Button) findViewById(R.id.choice_map);
            mapNameText = (TextView) findViewById(R.id.map_name);
            modifiedTimeText = (TextView) findViewById(R.id.time);
            sizeText = (TextView) findViewById(R.id.size);
            modeButton = (LinearLayout) findViewById(R.id.mode_btn);
            timeButton = (LinearLayout) findViewById(R.id.time_btn);
            modeText = (TextView) findViewById(R.id.mode_txt);
            timeStateText = (TextView) findViewById(R.id.time_txt);

            packageItemButton = (LinearLayout) findViewById(R.id.package_item);
            animalButton = (LinearLayout) findViewById(R.id.animal);
            rebornPositionButton = (LinearLayout) findViewById(R.id.reborn_position);
            saveRenameButton = (LinearLayout) findViewById(R.id.save_rename);
            timeBeforeText = (TextView) findViewById(R.id.time_before);
            modeBackground = (RelativeLayout) findViewById(R.id.mode_bg);
            timeBackground = (RelativeLayout) findViewById(R.id.time_bg);

            flySwitch = (WiperSwitch) findViewById(R.id.palyfly);
            farLookSwitch = (WiperSwitch) findViewById(R.id.farLook);
            invulnerableSwitch = (WiperSwitch) findViewById(R.id.withoutInjury);
            mcVersionText=(TextView)findViewById(R.id.mc_ver);
            changeChannelButton=(LinearLayout)findViewById(R.id.change_channel);

            // One listener serves all three switches and tells them apart by comparing the switch
            // instance.
            flySwitch.setOnChangedListener(switchChangedListener);
            farLookSwitch.setOnChangedListener(switchChangedListener);
            invulnerableSwitch.setOnChangedListener(switchChangedListener);

            timeButton.setOnClickListener(clickListener);
            modeButton.setOnClickListener(clickListener);
            packageItemButton.setOnClickListener(clickListener);
            animalButton.setOnClickListener(clickListener);
            rebornPositionButton.setOnClickListener(clickListener);
            choiceMapButton.setOnClickListener(clickListener);
            saveRenameButton.setOnClickListener(clickListener);
            // Uses its own listener rather than the shared ClickListener, because change_channel
            // has no branch there.
            changeChannelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogHelper.showRenameMapDialog(FunctionalActivity.this.activity);
                }
            });
            // Without this extra no world is loaded here; the world-dependent buttons then show a
            // toast through isWorldLoaded until a map is picked from the dialog.
            worldItem = (WorldItem) getIntent().getSerializableExtra("worldItem");
            if (worldItem != null) {
                if (worldItem.getShowName() != null) {
                    setTitleText(worldItem.getShowName());
                } else {
                    setTitleText(worldItem.getName());
                }
                loadWorld(worldItem);
                // The load started just above is asynchronous, so this reads whatever
                // LevelManager.level holds now; the load listener runs refreshLevelState again
                // once the data is ready.
                refreshLevelState();
            }
            setBackClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    FunctionalActivity.this.onBackPressed();
                }
            });
        } catch (Throwable e) {
            readwFail(e);
        }
    }

    /**
     * Each step has its own try so that a failure while recording the crash or showing the toast
     * still lets finish() run; the toast names only the exception's simple class.
     */
    private void readwFail(Throwable e) {
        try {
            ReadwCrashCatcher.mark("FunctionalActivity fail: " + e.getClass().getName() + ": " + e.getMessage());
        } catch (Throwable ignored) { }
        try {
            String msg = "该存档无法修改：" + e.getClass().getSimpleName();
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) { }
        try {
            finish();
        } catch (Throwable ignored) { }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Returns worldItem, which loadWorld replaces when another map is chosen, so the caller
        // learns which world was last in use.
        Intent intent = new Intent();
        intent.putExtra("worldItem", worldItem);
        setResult(Activity.RESULT_OK, intent);
        finish();
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Dispatches on the clicked view's id. Most actions need a loaded world and stop with a toast
     * otherwise; choice_map does not, since it is how a world gets chosen.
     */
    class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.choice_map) {
                // 选择地图
                showMapDialog();
            } else if (id == R.id.mode_btn) {
                // 选择游戏模式
                if (!isWorldLoaded()) {
                    ToastUtil.showToast(getApplicationContext(), R.string.map_choice);
                    return;
                }

                // setAnimation holds a single animation, so the fade-in set in either branch below
                // replaces this fade-out.
                modeBackground.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.bg_alpha_out));

                // Toggles between 0 and 1 only: 0 becomes 1, and any other stored value, 1 or
                // otherwise, becomes 0.
                if (gameMode == 0) {
                    modeBackground.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.bg_alpha));
                    gameMode = 1;
                    modeIcon.setBackgroundResource(R.drawable.gaotou);
                    modeBackground.setBackgroundResource(R.drawable.blue_repeat);
                    modeText.setText(getResources().getString(R.string.create_txt));
                } else {
                    modeBackground.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.bg_alpha));
                    modeIcon.setBackgroundResource(R.drawable.niunai);
                    modeBackground.setBackgroundResource(R.drawable.orange_repeat);
                    gameMode = 0;
                    modeText.setText(getResources().getString(R.string.survival_txt));
                }

                // The new mode is written to the level's game type, the player's mode and the
                // player's abilities, then saved; refreshLevelState re-reads the level so the
                // controls match what was stored.
                try {
                    if (LevelManager.level != null) {
                        LevelManager.level.setGameType(gameMode);
                        if (LevelManager.level.getPlayer() != null) {
                            LevelManager.level.getPlayer().setPlayerGameMode(gameMode);
                            LevelManager.level.getPlayer().getAbilities().initForGameType(gameMode);
                        }
                        LevelManager.saveLevelAsync(activity);
                        refreshLevelState();
                    }
                } catch (Exception e) {
                    ToastUtil.showToast(getApplicationContext(), R.string.toast_change_faild);
                    e.printStackTrace();
                }
            } else if (id == R.id.time_btn) {
                // 选择时间
                if (!isWorldLoaded()) {
                    ToastUtil.showToast(getApplicationContext(), R.string.map_choice);
                    return;
                }

                timeBackground.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.bg_alpha_out));

                // Each branch sets a time that refreshLevelState classifies the same way. On newer
                // installs 18000 % 24000 falls in [12500, 23000) and counts as night, while 23000
                // counts as day.
                if (isDaytime) {
                    isDaytime = false;
                    timeStateText.setText(getResources().getString(R.string.night));
                    timeIcon.setBackgroundResource(R.drawable.yueliang);
                    timeStateText.setTextColor(getResources().getColor(R.color.white));
                    timeBeforeText.setTextColor(getResources().getColor(R.color.white));
                    timeBackground.setBackgroundResource(R.drawable.black_repeat);
                    timeBackground.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.bg_alpha));

                    if (McInstallInfoUtil.isNewerThan16()) {
                        // Calling LevelManager.level without a null check relies on the
                        // isWorldLoaded guard above.
                        LevelManager.level.setTime(18000L);
                    } else {
                        // Older installs use a 19200-tick cycle whose first 9600 ticks are day.
                        // The time is moved to the current cycle's start plus 11040. Example:
                        // 40000 / 19200 * 19200 = 38400, so the new time is 49440, which is past
                        // 38400 + 9600 and therefore night.
                        LevelManager.level.setTime(LevelManager.level.getTime() / 19200 * 19200 + 11040);
                    }
                } else {
                    isDaytime = true;
                    timeStateText.setText(getResources().getString(R.string.light));
                    timeIcon.setBackgroundResource(R.drawable.taiyang);
                    timeStateText.setTextColor(getResources().getColor(R.color.black));
                    timeBeforeText.setTextColor(getResources().getColor(R.color.black));
                    timeBackground.setBackgroundResource(R.drawable.white_repeat);
                    timeBackground.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.bg_alpha));
                    if (McInstallInfoUtil.isNewerThan16()) {
                        LevelManager.level.setTime(23000L);
                    } else {
                        // Moves the time back to the start of the current 19200 cycle, which is
                        // day. Example: 49440 becomes 38400.
                        LevelManager.level.setTime(LevelManager.level.getTime() / 19200 * 19200);
                    }
                }

                // refreshLevelState is not needed afterwards because the time controls were
                // already updated above.
                LevelManager.saveLevelAsync(activity);
            } else if (id == R.id.package_item) {
                // The event is reported before the guard, so it is counted even when no world is
                // loaded.
                StatisticsUtil.reportEvent(activity, "tool_item_pkg", (String) null);
                if (!isWorldLoaded()) {
                    Toast.makeText(activity, "请先选择地图", Toast.LENGTH_SHORT).show();
                    return;
                }
                // No extras are attached to this intent or to the animal and respawn intents
                // below.
                Intent intent = new Intent(activity, BagItemsEditActivity.class);
                startActivity(intent);
            } else if (id == R.id.animal) {
                StatisticsUtil.reportEvent(activity, "tool_animal", (String) null);
                if (!isWorldLoaded()) {
                    Toast.makeText(activity, "请先选择地图", Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent = new Intent(activity, ModifyAnimalActivity.class);
                startActivity(intent);
            } else if (id == R.id.reborn_position) {
                // 选择重生点
                StatisticsUtil.reportEvent(activity, "tool_spawn_points", (String) null);

                if (!isWorldLoaded()) {
                    Toast.makeText(activity, "请先选择地图", Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent = new Intent(activity, ModifyRebornPositionActivity.class);
                startActivity(intent);
            } else if (id == R.id.save_rename) {
                // 重命名并保存
                StatisticsUtil.reportEvent(activity, "tool_map_name", (String) null);
                // Only the level is checked here, not worldFolder, although the rename below also
                // uses LevelManager.worldFolder.
                if (LevelManager.level == null) {
                    ToastUtil.showToast(activity, "请重新选择地图");
                    return;
                }

                // The callback expects objects[0] to be the entered name and objects[1] the dialog
                // to close.
                DialogHelper.showNamingDialog(activity, LevelManager.level.getLevelName(), new Callback() {
                    @Override
                    public void invoke(Object... objects) {
                        if (objects != null && objects.length == 2) {
                            String newName = objects[0].toString();
                            try {
                                // The comparison is with the name shown on screen, which may be
                                // the item's show name rather than the level name.
                                String oldName = mapNameText.getText().toString();

                                // If the new name equals the shown name, the dialog closes and
                                // nothing is written.
                                if (oldName.equals(newName)) {
                                    ((Dialog) objects[1]).dismiss();
                                    return;
                                }

                                // Returns without dismissing, so the dialog stays open and the
                                // name can be corrected; the toast lists the rejected characters.
                                if (StringUtil.containsMatch(newName)) {
                                    ToastUtil.showToast(activity, activity.getResources().getString(R.string.mcfloat_special_characters) + "[$,'%&_*+\\-?=!:|\\/(){\\}]");
                                    return;
                                }

                                // levelname.txt is overwritten (append false) only when it already
                                // exists as a file; it is never created here.
                                File levelNameFile = new File(LevelManager.worldFolder.getAbsoluteFile(), "levelname.txt");
                                if (levelNameFile.isFile() && levelNameFile.exists()) {
                                    FileUtil.writeFile(levelNameFile, newName, false);
                                }

                                if (LevelManager.level != null) {
                                    LevelManager.level.setLevelName(newName);
                                    // The folder is renamed only after the save succeeds (a
                                    // non-null args). This way the level data is written under
                                    // the old path before the folder moves.
                                    LevelManager.saveLevel(activity, new Callback() {
                                        @Override
                                        public void invoke(Object... args) {
                                            if (args != null) {
                                                // The folder to move comes from the location that
                                                // loadWorld stored in SettingsStore, not from
                                                // LevelManager.worldFolder.
                                                String worldPath = SettingsStore.getWorldLocation(activity);
                                                File worldFile = new File(worldPath);
                                                if (worldFile.exists()) {
                                                    worldFile.getName();
                                                    // The folder keeps its parent directory and takes
                                                    // the new name. Example: "/x/worlds/abc" renamed to
                                                    // "Home" becomes "/x/worlds/Home".
                                                    String newWorldPath = worldPath.substring(0, worldPath.lastIndexOf("/")) + "/" + newName;
                                                    // If the move fails, the level name has already been
                                                    // saved as the new name but the folder, on-screen
                                                    // name and stored path stay old.
                                                    if (!worldFile.renameTo(new File(newWorldPath))) {
                                                        ToastUtil.showToast(getApplicationContext(), R.string.toast_change_faild);
                                                        return;
                                                    }
                                                    // The label, LevelManager's folder and the stored
                                                    // location are all updated so later saves and map
                                                    // loads use the moved folder.
                                                    mapNameText.setText(newName);
                                                    LevelManager.setWorldFolder(new File(newWorldPath));
                                                    SettingsStore.setWorldLocation(activity, newWorldPath);
                                                }
                                                // Also reached when the stored folder does not
                                                // exist: the level was saved with the new name, but
                                                // nothing was moved.
                                                ToastUtil.showToast(getApplicationContext(), R.string.toast_change_success);
                                            } else {
                                                ToastUtil.showToast(getApplicationContext(), R.string.toast_change_faild);
                                            }
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                ToastUtil.showToast(getApplicationContext(), R.string.toast_change_faild);
                                e.printStackTrace();
                            }
                        }
                        ((Dialog) objects[1]).dismiss();
                    }
                });
            }

        }
    }

    /**
     * A single instance shared by the seven views registered in onCreate.
     */
    View.OnClickListener clickListener = new ClickListener();

    // 齿轮开关状态变化时写入存档
    WiperSwitch.OnSwitchChangedListener switchChangedListener = new WiperSwitch.OnSwitchChangedListener() {

        // Each change is written to the loaded level and saved asynchronously. With no level a
        // toast is shown, and a missing player ends in the catch with a failure toast.
        @Override
        public void onChanged(WiperSwitch ws, boolean checkState) {
            try {
                Level level = LevelManager.level;
                if (level == null) {
                    ToastUtil.showToast(getApplicationContext(), R.string.map_choice);
                    return;
                }
                Player player = level.getPlayer();

                if (ws == flySwitch) {
                    player.getAbilities().setMayFly(checkState);
                    if (!checkState) {
                        // Turning flight permission off also clears the flying flag; turning it on
                        // leaves flying as it was.
                        player.getAbilities().setFlying(checkState);
                    }
                } else if (ws == farLookSwitch) {
                    // Third-person view is kept in the game options through OptionsUtil, apart
                    // from the level, and maps checked to 1 and unchecked to 0.
                    Options options = OptionsUtil.getInstance().getOptions();
                    if (options != null) {
                        if (checkState) {
                            options.setGame_thirdperson(1);
                        } else {
                            options.setGame_thirdperson(0);
                        }
                    }
                    OptionsUtil.getInstance().writeOptions(options);
                } else if (invulnerableSwitch == ws) {
                    player.getAbilities().setInvulnerable(checkState);
                }

                // Runs for every switch, including the options-only third-person switch.
                LevelManager.saveLevelAsync(activity);
            } catch (Exception e) {
                ToastUtil.showToast(getApplicationContext(), R.string.toast_change_faild);
                e.printStackTrace();
            }
        }

    };

    /**
     * Reached through levelDataLoadListener after a load completes; the log line is written on the
     * engine's executor, and the game is then reloaded through GameUtils.
     */
    @Override
    public void onLevelDataLoad() {
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                FileUtil.writeLog(2, "come into choiceMap  to onLevelDataLoad");
            }
        });
        GameUtils.reloadGame(activity);
    }

    /**
     * Fills the labels from the item, starts the asynchronous level load and stores the world path
     * in SettingsStore for later use such as renaming. A show name that is null or only whitespace
     * falls back to the item name. Any Throwable is only printed, and worldItem is replaced only
     * when every earlier step succeeded.
     */
    public void loadWorld(WorldItem item) {
        try {
            String name = item.getName();
            String showName = item.getShowName();

            if (showName == null || showName.trim().equals("")) {
                mapNameText.setText(name);
            } else {
                mapNameText.setText(showName);
            }

            modifiedTimeText.setText(getResources().getString(R.string.time)
                    + WorldItemAdapter.timeFormat.format(item.folder.lastModified()));
            sizeText.setText(getResources().getString(R.string.size) + item.getSize());
            String worldPath = item.getFolder().getAbsolutePath();
            LevelManager.loadLevelAsync(activity, levelDataLoadListener, worldPath);
            SettingsStore.setWorldLocation(activity, worldPath);
            worldItem = item;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs onLevelDataLoad before refreshLevelState; an exception in either is printed and ends
     * the callback.
     */
    LevelDataLoadListener levelDataLoadListener = new LevelDataLoadListener() {
        @Override
        public void onLevelDataLoad() {
            try {
                activity.onLevelDataLoad();
                refreshLevelState();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The dialog is built once and reused. The first call creates it, sizes it and wires the list
     * and buttons; later calls reset selection and edit mode and reload the list.
     */
    public void showMapDialog() {
        try {
            if (mapDialog == null) {
                mapDialog = new Dialog(activity, R.style.loading_dialog);

                mapDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // The dialog is shown before its window is sized and its content set.
                mapDialog.show();
                Window dialogWindow = mapDialog.getWindow();

                WindowManager m = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                Display d = m.getDefaultDisplay();
                // The dialog is the screen width minus 40 px and 70% of the height. Example: a
                // 1080 x 1920 display gives 1040 x 1344.
                int width = d.getWidth()-40;
                Double dialogHeight = d.getHeight() * 0.7;
                dialogWindow.setLayout(width, dialogHeight.intValue());
                View mapView = LayoutInflater.from(activity).inflate(R.layout.world_map_dialog, null);
                mapDialog.setContentView(mapView);
                ListView listview = (ListView) mapView.findViewById(R.id.world_map_item_list);
                TextView title = (TextView) mapView.findViewById(R.id.title);
                title.setText(getResources().getString(R.string.select_map));
                deleteMapButton = (Button) mapView.findViewById(R.id.delt_map);
                deleteActionButton= (Button) mapView.findViewById(R.id.delt_action);
                deleteActionButton.setVisibility(View.GONE);

                // The first listing is ordered by level time, while the later refreshes at 479 and
                // 526 are ordered by folder time.
                worldMapAdapter = new WorldItemAdapter(activity, GameWorldManager.listWorldsByLevelTime(activity));
                listview.setAdapter(worldMapAdapter);
                worldMapAdapter.loadCurrentWorldPath(activity);
                deleteActionButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Deletes only when something is selected; the list is then reloaded from
                        // disk, and the dialog closes when no world is left.
                        int selectCount=worldMapAdapter.getSelectedCount();
                        if(selectCount>0){
                            worldMapAdapter.isSelected(mapNameText.getText().toString());
                            worldMapAdapter.deleteSelectedFiles();
                            List<WorldItem>  worlds= GameWorldManager.listWorldsByFolderTime(activity);
                            worldMapAdapter.setWorlds(worlds);
                            worldMapAdapter.notifyDataSetChanged();
                            if(worlds == null||worlds.size()==0){
                                mapDialog.dismiss();
                            }
                        }else{
                            ToastUtil.showToast(getApplicationContext(),R.string.map_delt_choice);
                        }

                    }

                });
                deleteMapButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens MyResourceActivity; no deletion happens in this handler.
                        startActivity(new Intent(activity, MyResourceActivity.class));
                    }

                });


                listview.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        // In edit mode a tap toggles that world's selection, keyed by name and
                        // folder path, and keeps the dialog open; otherwise it loads the tapped
                        // world and closes the dialog.
                        WorldItem item = worldMapAdapter.getWorlds().get(position);
                        if (item instanceof WorldItem) {
                            if(worldMapAdapter.isEditMode()){
                                worldMapAdapter.toggleSelection(item.getName(),item.getFolder().getAbsolutePath());
                                worldMapAdapter.notifyDataSetChanged();
                            }else{
                                loadWorld(item);
                            }
                        }
                        if(worldMapAdapter.isEditMode()){
                            return;
                        }
                        mapDialog.dismiss();
                    }

                });
            } else {
                // Reopening resets the dialog to plain pick mode before showing it, then refreshes
                // the list so worlds added or removed meanwhile appear.
                deleteActionButton.setVisibility(View.GONE);
                worldMapAdapter.clearSelection();
                worldMapAdapter.setEditMode(false);
                worldMapAdapter.loadCurrentWorldPath(activity);
                mapDialog.show();
                worldMapAdapter.setWorlds(GameWorldManager.listWorldsByFolderTime(activity));
                worldMapAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    /**
     * 是否已经加载过地图
     */
    public boolean isWorldLoaded() {
        // Both the folder and the parsed level must be set; either one alone does not count as
        // loaded.
        return LevelManager.worldFolder != null && LevelManager.level != null;
    }

    /**
     * Copies the stored level state into the controls. When no level is loaded the first call
     * throws, the Throwable is only printed, and every control stays as it was.
     */
    public void refreshLevelState() {
        try {
            Player player = LevelManager.level.getPlayer();

            if (player != null && player.getAbilities() != null) {
                flySwitch.setChecked(player.getAbilities().isMayFly());
                invulnerableSwitch.setChecked(player.getAbilities().isInvulnerable());
            }

            // Also resets the gameMode field, so the next mode toggle starts from the stored
            // value.
            gameMode = LevelManager.level.getGameType();
            // 刷新游戏模式
            if (gameMode == 0) {
                modeText.setText(getResources().getString(R.string.survival_txt));
                modeIcon.setBackgroundResource(R.drawable.niunai);
                modeBackground.setBackgroundResource(R.drawable.orange_repeat);
            } else {
                modeText.setText(getResources().getString(R.string.create_txt));
                modeIcon.setBackgroundResource(R.drawable.gaotou);
                modeBackground.setBackgroundResource(R.drawable.blue_repeat);
            }
            // 刷新时间

            long time = LevelManager.level.getTime();
            isDaytime = true;
            // On newer installs the time of day (time modulo 24000) is compared: below 12500 or
            // from 23000 up is day. Example: 18000 is night and 23000 is day.
            if (McInstallInfoUtil.isNewerThan16()) {
                // Compares the time of day (time modulo 24000), so days already passed do not
                // matter.
                if (time % 24000L < 12500L || time % 24000L >= 23000L) {
                    isDaytime = true;
                } else {
                    isDaytime = false;
                }
            } else {
                // Checks whether the time lies in the first half of its 19200-tick cycle. Example:
                // 20000 is day because it is below 19200 + 9600 = 28800, while 30000 is night.
                if (time < time / (19200) * 19200 + 9600) {
                    isDaytime = true;
                } else {
                    isDaytime = false;
                }
            }

            if (!isDaytime) {
                timeStateText.setText(getResources().getString(R.string.night));
                timeIcon.setBackgroundResource(R.drawable.yueliang);
                timeStateText.setTextColor(getResources().getColor(R.color.white));
                timeBeforeText.setTextColor(getResources().getColor(R.color.white));
                timeBackground.setBackgroundResource(R.drawable.black_repeat);
                isDaytime = false;
            } else {
                timeStateText.setText(getResources().getString(R.string.light));
                timeIcon.setBackgroundResource(R.drawable.taiyang);
                timeStateText.setTextColor(getResources().getColor(R.color.black));
                timeBeforeText.setTextColor(getResources().getColor(R.color.black));
                timeBackground.setBackgroundResource(R.drawable.white_repeat);
                isDaytime = true;
            }

            Options options = OptionsUtil.getInstance().getOptions();

            // The third-person switch is changed only when the options and their field are
            // present, and is on only for the value 1.
            if (options != null && options.getGame_thirdperson() != null) {
                boolean checked = options.getGame_thirdperson() == 1;
                farLookSwitch.setChecked(checked);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private LinearLayout modeButton;
    private LinearLayout timeButton;

    private LinearLayout packageItemButton;
    private LinearLayout animalButton;
    private LinearLayout rebornPositionButton;
    private LinearLayout saveRenameButton;

    private ImageView modeIcon;
    private ImageView timeIcon;

    private TextView timeBeforeText;
    private RelativeLayout modeBackground;
    private RelativeLayout timeBackground;

    private WiperSwitch flySwitch;
    private WiperSwitch farLookSwitch;
    private WiperSwitch invulnerableSwitch;

    private Button choiceMapButton;
    private LinearLayout changeChannelButton;
    private TextView mapNameText;
    private TextView mcVersionText;
    private TextView modifiedTimeText;
    private TextView sizeText;

    private TextView modeText;
    private TextView timeStateText;

    /**
     * Mirrors the shown time state; set by refreshLevelState and flipped by the time button.
     */
    private boolean isDaytime;
    protected FunctionalActivity activity;
    /**
     * Created on the first showMapDialog call and dismissed in onDestroy if it is showing.
     */
    private Dialog mapDialog;

    /**
     * 0 shows the survival look; any other value shows the creative look.
     */
    private int gameMode;
    private final String logTag = "FunctionalFragment";
    private WorldItemAdapter worldMapAdapter;
    /**
     * Set from the intent extra or by loadWorld, and returned to the caller on back.
     */
    private WorldItem worldItem;
    /**
     * These two buttons come from the dialog layout and stay null until showMapDialog first runs.
     */
    Button deleteActionButton;
    Button deleteMapButton;

}
