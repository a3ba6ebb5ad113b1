/*
 * Shows the local worlds and does one of two things with them, chosen by the operType extra. With
 * 0 the list is single choice, and the button opens a naming dialog. It then copies the chosen
 * world under the new name on the engine executor through GameUtils.saveMap and, on success, puts
 * the copy at the top of the list. With any other value several worlds can be checked, and the
 * button hands them to MapFolderSelectActivity for export. The adapter's checked map, keyed by
 * list position, is the shared selection state: the item listener fills it, and the save callback
 * and onResume clear it.
 */
package com.duowan.groundhog.mctools.activity.map.local;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.dialog.DialogHelper;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.widget.LoadingDialog;
import com.selbezo.base.Engine;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.crash.LogRecorder;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.util.Callback;
import com.selbezo.util.FileUtil;
import com.selbezo.util.ToastUtil;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * 存档管理：保存或导出地图
 */
public class MapSelectActivity extends BaseActionBarActivity {

    /**
     * Set to this activity so anonymous callbacks can reach it as a Context and, cast to Activity,
     * call runOnUiThread.
     */
    private Context context;
    private ListView worldsList;
    private List<WorldItem> worldList;
    private WorldListAdapter worldAdapter;
    private TextView descText;
    private Button operButton;
    /**
     * The world most recently checked. Only the save path reads it. In export mode it still
     * follows taps but is not used, and unchecking any row sets it to null.
     */
    private WorldItem selectedWorld;
    private boolean singleChoice;
    private int operType = 0; // 0：保存地图；1：导出地图
    /**
     * The same string as the save button's label, placed between the show name and the count in
     * the suggested name.
     */
    private String saveSuffix;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any non-zero value selects export; only 0 means save.
        operType = getIntent().getIntExtra("operType", 0);
        setContentView(R.layout.world_map_select);
        context = this;
        saveSuffix = getResources().getString(R.string.save_anthor);

        // Worlds in folder-time order. Positions in this list are the keys used by the adapter's
        // checked map.
        worldList = GameWorldManager.listWorldsByFolderTime(this);

        operButton = (Button) findViewById(R.id.oper_map_button);
        // descText keeps the layout's text in save mode and is only changed for export.
        descText = (TextView) findViewById(R.id.oper_map_descn);

        // Saving works on one world, so the list is single choice. Export allows several.
        if (operType == 0) {
            singleChoice = true;
            setTitleText(getResources().getString(R.string.map_save));
            operButton.setText(getResources().getString(R.string.save_anthor));
        } else {
            // Export lets several worlds be checked at once, and all of them are passed on
            // together.
            singleChoice = false;
            setTitleText(getResources().getString(R.string.map_export));
            descText.setText(getResources().getString(R.string.map_save_local));
            operButton.setText(getResources().getString(R.string.confirm));
        }

        operButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // operType is read at click time, though nothing in this class changes it after
                // onCreate.
                if (operType == 0) {
                    // 保存功能功能代码
                    if (selectedWorld == null) {
                        ToastUtil.showToast(getApplicationContext(), R.string.map_save_name_null);
                        return;
                    }
                    // The suggested name is show name + suffix + the number of worlds whose names
                    // start with the show name. That count includes the world itself, so it is at
                    // least 1, e.g. "Lake" + suffix + "2".
                    DialogHelper.showNamingDialog(context, selectedWorld.getShowName() + saveSuffix + countWorldsNamed(selectedWorld.getShowName(), true), new Callback() {
                        @Override
                        public void invoke(Object... objs) {
                            // The dialog callback must supply [name, dialog]. Anything else is
                            // ignored and the dialog stays open.
                            if (objs == null || objs.length != 2) {
                                return;
                            }
                            final String placeName = objs[0].toString();
                            // An exact name match keeps the dialog open with a toast, so the user
                            // can rename.
                            if (countWorldsNamed(placeName, false) > 0) {
                                ToastUtil.showToast(getApplicationContext(), R.string.map_save_name_same);
                                return;
                            }
                            ((Dialog) objs[1]).dismiss();
                            // onResume clears selectedWorld, so the save keeps its own reference.
                            final WorldItem world = selectedWorld;
                            ToastUtil.showHint(context, "开始存档");
                            showProgress("");
                            // saveMap runs on the engine executor. The success branch of its
                            // callback posts the list change with runOnUiThread, because the
                            // adapter's list is changed there.
                            Engine.getInstance().getExecutor().execute(new Runnable() {
                                public void run() {
                                    try {
                                        GameUtils.saveMap(context, placeName, world, new Callback() {
                                            @Override
                                            public void invoke(Object... objs) {
                                                // Checks are cleared whatever the outcome, even when
                                                // the result array is malformed.
                                                worldAdapter.getCheckedWorlds().clear();
                                                dismissProgress();
                                                if (objs != null && objs.length == 2) {
                                                    String errorCode = objs[0].toString();
                                                    final File file = (File) objs[1];
                                                    String oldFilePath = world.getFolder().getPath();
                                                    // The saveMap result is [errorCode, File], and "0"
                                                    // means success. On failure, the output is deleted
                                                    // only when its path differs from the source world,
                                                    // so the original folder is never removed.
                                                    if (errorCode.equals("0")) { // 保存成功
                                                        ((Activity) context).runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                // The saved world goes to the top of the list.
                                                                worldList.add(0, new WorldItem(file));
                                                                // The new WorldItem is built from the returned File.
                                                                // worldList is the list given to the adapter, so the
                                                                // notify shows the new entry.
                                                                worldAdapter.notifyDataSetChanged();
                                                                ToastUtil.showToast(getApplicationContext(), R.string.map_save_success);
                                                                LogRecorder.getInstance().record("savemap", "save map success");
                                                            }
                                                        });
                                                    } else {
                                                        ToastUtil.showToast(getApplicationContext(), R.string.map_save_faild);
                                                        if (file != null && !oldFilePath.equals(file.getPath())) {
                                                            FileUtil.delete(file);
                                                        }
                                                    }
                                                }
                                                // Runs on each callback, after success or failure
                                                // alike.
                                                LogRecorder.getInstance().flush();
                                            }
                                        });

                                    } catch (Exception e) {
                                        ((Activity) context).runOnUiThread(new Runnable() {
                                            // Reached when saveMap itself throws. The progress
                                            // dialog is closed and the failure toast is shown on
                                            // the UI thread.
                                            public void run() {
                                                dismissProgress();
                                                ToastUtil.showToast(getApplicationContext(), R.string.map_save_faild);
                                            }
                                        });
                                        e.printStackTrace();
                                    }

                                }
                            });
                        }
                    });
                } else {
                    // 导出功能代码
                    openExportSelection();
                }
            }
        });

        // The adapter is built after the button listener, which only uses it once clicked. It
        // receives worldList, the same list the save path prepends to.
        worldAdapter = new WorldListAdapter(this, worldList);
        // 存档列表设置
        worldsList = (ListView) getWindow().findViewById(R.id.worlds_list);
        worldsList.setAdapter(worldAdapter);
        // 存档列表项单击事件
        worldsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a checked row unchecks it and clears selectedWorld, even in multi-choice
                // mode.
                if (worldAdapter.getCheckedWorlds().containsKey(position)) {
                    worldAdapter.getCheckedWorlds().remove(position);
                    selectedWorld = null;
                } else {
                    // Single choice drops any earlier check before adding the new one, so the map
                    // holds at most one entry when saving.
                    if (singleChoice) {
                        worldAdapter.getCheckedWorlds().clear();
                    }
                    // Ignores positions outside the list.
                    if (worldList != null && worldList.size() > position) {
                        // The key is the list position and the value is the world;
                        // openExportSelection sends this map as is.
                        worldAdapter.getCheckedWorlds().put(position, worldList.get(position));
                        selectedWorld = worldAdapter.getWorlds().get(position);
                    }
                }
                worldAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 选择导出地图的目标文件夹
     */
    private void openExportSelection() {
        // Export needs at least one checked world; otherwise only a toast is shown and no screen
        // opens.
        if (worldAdapter.getCheckedWorlds().size() == 0) {
            ToastUtil.showToast(getApplicationContext(), R.string.map_export_choice);
        } else {
            // MapFolderSelectActivity iterates this map's values and zips each world into the
            // chosen folder.
            Intent intent = new Intent(this, MapFolderSelectActivity.class);
            // MapFolderSelectActivity reads this map as "worldItem", and its presence there
            // switches that screen to export.
            intent.putExtra("worldItem", (Serializable) worldAdapter.getCheckedWorlds());

            startWithExtras(intent);
        }
    }

    /**
     * Extras are copied after "worldItem" is set, so a key of the same name in this screen's own
     * intent would replace it.
     */
    private void startWithExtras(Intent intent) {
        // Copies this screen's extras, including operType, so the folder screen runs in the same
        // mode.
        intent.putExtras(getIntent());
        Activity self = this;
        self.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears checks on return, e.g. after the folder screen closes, since list positions may
        // be stale.
        worldAdapter.getCheckedWorlds().clear();
        selectedWorld = null;
        worldAdapter.notifyDataSetChanged();
    }

    // 统计与给定名称同名（fuzzy时为同前缀）的本地地图数量
    public int countWorldsNamed(String newFolderName, boolean fuzzy) {
        // Matches show names. Fuzzy mode counts every prefix match, while exact mode stops at the
        // first equal name, so it returns only 0 or 1. With worlds "Lake", "Lake2" and "Lakeside",
        // fuzzy "Lake" gives 3 and exact "Lake" gives 1. A null or empty list gives 0.
        int count = 0;
        if (worldList == null || worldList.size() <= 0)
            return count;
        for (WorldItem w : worldList) {
            String worldName = w.getShowName();
            if (fuzzy) {
                if (worldName.startsWith(newFolderName)) {
                    count++;
                }
            } else {
                if (worldName.equals(newFolderName)) {
                    return ++count;
                }
            }
        }
        return count;
    }

    /**
     * Created on the first showProgress call and reused by the save flow.
     */
    LoadingDialog progressDialog;

    /**
     * Does nothing before the first showProgress; errors from the dialog are printed and
     * swallowed.
     */
    public void dismissProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismissDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike dismissProgress, this method catches no errors from LoadingDialog, so they reach the
     * caller.
     */
    public void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
        }
        progressDialog.showMessage(message);
    }

    private Dialog dialog = null;

}
