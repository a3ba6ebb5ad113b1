/*
 * Lets the user browse external storage and either import Minecraft worlds from zip archives or
 * export selected worlds as zip archives into a chosen folder. reloadFolders fills the list from
 * currentFolder, with the parent folder at index 0. Tapping a folder opens it, and tapping any
 * other file marks it checked in the adapter. The action button runs importWorlds or exportWorlds,
 * which do the file work on Engine's executor and post each item's result to the UI thread, where
 * shared counters decide when the last item has finished and the one summary toast is shown. When
 * a batch ends on a successful import, the handler stores the imported ids in AppUtil.defaultValue
 * and closes the activity two seconds later.
 */
package com.duowan.groundhog.mctools.activity.map.local;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.util.AppUtil;
import com.selbezo.app.util.StorageUtils;
import com.selbezo.app.widget.LoadingDialog;
import com.selbezo.base.Engine;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.util.FileUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.selbezo.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Works in import mode unless the intent carries both a non-zero operType and a world map; the
 * button handler and the export labels use that same test.
 */
public class MapFolderSelectActivity extends BaseActionBarActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Context context;
    private TextView importDescText;
    private Button actionButton;
    private ListView folderListView;
    private FileListAdapter folderAdapter;
    private List<File> folderList;// 一个文件（夹）集合，代表folderListView中包括的元素
    private File currentFolder;// 当前的文件夹
    private boolean exportMode;
    /**
     * Worlds to export, keyed by the caller's integer keys; a non-null map alone sets exportMode,
     * which this class only passes to the adapter.
     */
    private Map<Integer, WorldItem> selectedWorlds;
    private String exportSuccessMsg;
    private String exportFailMsg;
    private String importSuccessMsg;
    private String importFailMsg;
    /**
     * doneCount, successCount and failedNames are reset at batch start and afterwards only changed
     * inside runOnUiThread runnables; a batch ends when doneCount reaches the number of items.
     */
    private int doneCount;
    private int successCount;
    private String failedNames;
    /**
     * Created lazily by showProgress and reused for every later batch.
     */
    private LoadingDialog progressDialog;
    private int operType = 0; // 0：恢复存档；1：导出
    /**
     * Export destination, chosen anew by each exportWorlds call.
     */
    private File targetFolder = null;
    /**
     * Checked by importWorlds to refuse a new run; set by the worker for each item and cleared
     * again by each item's UI callback.
     */
    private boolean importing = false; // 是否正在导入地图
    /**
     * Name of the world the worker is handling; after unzipping it becomes the archive's top-level
     * folder name, and the success toast reads it later on the UI thread.
     */
    private String currentWorldName = "";
    /**
     * Collects positive ids from .yydat file names as "12,34,"; nothing clears it, so it grows
     * over every import run of this activity instance.
     */
    private StringBuffer importedIds = new StringBuffer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.world_map_folder);
        setTitleText(getResources().getString(R.string.map_import));
        exportSuccessMsg = context.getResources().getString(R.string.map_export_success);
        exportFailMsg = context.getResources().getString(R.string.map_export_faild);
        importSuccessMsg = context.getResources().getString(R.string.map_import_success);
        importFailMsg = context.getResources().getString(R.string.map_import_faild);

        // A missing extra gives 0, which means import.
        operType = getIntent().getIntExtra("operType", 0);
        // Null when the "worldItem" extra is absent, which also forces import.
        selectedWorlds = (Map<Integer, WorldItem>) getIntent().getSerializableExtra("worldItem");
        if (selectedWorlds != null) {
            exportMode = true;
        } else {
            exportMode = false;
        }
        importDescText = (TextView) findViewById(R.id.import_map_descn);

        // Browsing always starts at the external storage root.
        currentFolder = Environment.getExternalStorageDirectory();
        folderListView = (ListView) findViewById(R.id.folders_list);
        folderListView.setOnItemClickListener(this);

        folderList = new LinkedList<File>();
        folderAdapter = new FileListAdapter(context, folderList, exportMode);
        folderListView.setAdapter(folderAdapter);

        actionButton = (Button) findViewById(R.id.imp_map_button);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same condition as the labels set below: import unless operType is non-zero and
                // worlds were passed.
                if (operType == 0 || selectedWorlds == null) {
                    importWorlds();
                } else {
                    exportWorlds();
                }
            }
        });

        if (operType != 0 && selectedWorlds != null) {
            // 导出模式下的文字描述
            setTitleText(getResources().getString(R.string.map_export));
            importDescText.setText(context.getResources().getString(R.string.map_export_local));
            actionButton.setText(getResources().getString(R.string.export));
        }

        // First listing, of the storage root.
        reloadFolders();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Index 0 holds the parent folder, which is null at the filesystem root; picking it then
        // only shows a toast.
        currentFolder = folderList.get(position);
        if (currentFolder == null) {
            ToastUtil.showToast(getApplicationContext(), R.string.contribute_choose_file_toast);
            return;
        }
        // Opening a directory reloads the list and drops all checks, so every checked file sits in
        // the folder being viewed.
        if (currentFolder.isDirectory()) {
            reloadFolders();
        } else {
            // Keyed by list position; checking the same row again just rewrites its entry.
            folderAdapter.getCheckedPaths().put(position, currentFolder.getAbsolutePath());
            folderAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Chooses a destination folder, then zips each selected world on the executor into
     * <destination>/<show name>.zip.
     */
    private void exportWorlds() {
        targetFolder = null;
        // With several checked entries, the last path returned by the key iteration wins.
        if (folderAdapter.getCheckedPaths().size() > 0) {
            for (Integer i : folderAdapter.getCheckedPaths().keySet()) {
                targetFolder = new File(folderAdapter.getCheckedPaths().get(i));
            }
        }
        // Next choice is the adapter's selected file, which reloadFolders sets to the folder being
        // viewed.
        if (targetFolder == null) {
            targetFolder = folderAdapter.getSelectedFile();
        }
        // Last fallback; a blank storage path ends the export with no message and no dialog.
        if (targetFolder == null) {
            String targetPath = StorageUtils.getExternalStoragePath(this);
            if (StringUtil.isBlank(targetPath)) {
                return;// 空地址
            }
            targetFolder = new File(targetPath);
        }
        // Reset on the UI thread before the worker starts, because only UI callbacks increment it.
        doneCount = 0;
        showProgress(context.getResources().getString(R.string.map_export_waiting));
        Engine.getInstance().getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                Set<Integer> keys = selectedWorlds.keySet();
                // Batch size that every callback compares doneCount against.
                final int todoCount = keys.size();
                successCount = 0;
                failedNames = "";
                for (Integer i : keys) {
                    final WorldItem w = selectedWorlds.get(i);
                    try {

                        String targetFilePath = targetFolder.getPath() + File.separator + w.getShowName();
                        String sourcePath = w.getFolder().getPath();
                        // The zip is made from a folder carrying the display name. If the path
                        // lacks it, the folder is renamed in place, e.g. ".../minecraftWorlds/abc"
                        // with show name "Lake" becomes ".../minecraftWorlds/Lake". A failed rename
                        // of a folder that is still there (the name is another world's) fails the
                        // export; a folder already renamed by an earlier export is zipped by name.
                        if (!w.getFolder().getPath().contains(w.getShowName())) {
                            sourcePath = w.getFolder().getPath().substring(0, w.getFolder().getPath().lastIndexOf("/") + 1) + w.getShowName();
                            File sourceFile = new File(w.getFolder().getPath());
                            if (!sourceFile.renameTo(new File(sourcePath)) && sourceFile.exists()) {
                                throw new IOException("rename failed: " + sourcePath);
                            }
                        }
                        // For example /sdcard/Download/Lake.zip.
                        targetFilePath += ".zip";
                        ZipUtil.zip(new File(sourcePath), new File(targetFilePath), "");
                        final String finalPath = targetFilePath;
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                doneCount++;
                                successCount++;
                                if (doneCount == todoCount) {
                                    dismissProgress();
                                    String toastMsg = "";
                                    if (todoCount > 1) {
                                        // The multi-world message gets the last world's name and
                                        // the success count; a single world uses its own string.
                                        toastMsg = String.format(exportSuccessMsg, "'" + w.getShowName() + "'", successCount);
                                    } else {
                                        toastMsg = String.format(context.getResources().getString(R.string.resources_export_sucdess), "'" + w.getShowName() + "'");
                                    }
                                    ToastUtil.showMessage(getApplicationContext(), toastMsg);
                                }
                                // Asks the media scanner to index each archive as soon as it is
                                // written, not only at the end of the batch.
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + finalPath)));
                            }
                        });
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                doneCount++;
                                // Each failure adds its name and a trailing comma, e.g. "A,B,".
                                failedNames += w.getShowName() + ",";
                                if (doneCount == todoCount) {
                                    String toastMsg = "";
                                    if (todoCount > 1) {
                                        toastMsg = String.format(exportFailMsg, "'" + failedNames + "'");
                                    } else {
                                        toastMsg = String.format(context.getResources().getString(R.string.resources_export_fail), "'" + w.getShowName() + "'");
                                    }
                                    ToastUtil.showMessage(getApplicationContext(), toastMsg);
                                    dismissProgress();
                                }
                            }
                        });
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 导入地图
     */
    private void importWorlds() {
        // Only checked files take part; the worker handles them one after another on the executor
        // thread.
        try {
            // A second press while a run is flagged as active only shows a toast.
            if (importing) {
                ToastUtil.showToast(context, context.getResources().getString(R.string.map_import_waiting));
                return;
            }
            // With nothing checked, shows a toast and starts no work.
            if (folderAdapter.getCheckedPaths().size() > 0) {
                showProgress(context.getResources().getString(R.string.map_import_waiting));
                Engine.getInstance().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        successCount = 0;
                        failedNames = "";
                        Set<Integer> keys = folderAdapter.getCheckedPaths().keySet();
                        // Reset here on the worker, before any callback of this batch is posted.
                        doneCount = 0;
                        final int todoCount = keys.size();
                        try {
                            for (Integer i : keys) {
                                importing = true;
                                File worldFolder = new File(folderAdapter.getCheckedPaths().get(i));
                                currentWorldName = worldFolder.getName();
                                String worldPath = worldFolder.getPath();
                                boolean isZip = true;
                                boolean extractedIsNew = true;
                                try {
                                    // A zip is unpacked next to itself: /sdcard/Download/Lake.zip
                                    // is extracted into /sdcard/Download/.
                                    if (currentWorldName.endsWith(".zip")) {
                                        // Listed before unpacking, so the code knows whether the
                                        // unpacked folder was already there.
                                        String[] existingNames = worldFolder.getParentFile().list();
                                        // The returned entry path leads to the top-level folder:
                                        // "/Lake/level.dat" loses its leading slash and is then
                                        // cut at the next slash to "Lake"; a name with no slash
                                        // left throws, which fails only this item.
                                        String zipContentName = ZipUtil.unzip(worldPath, worldPath.substring(0, worldPath.lastIndexOf(currentWorldName)), "GBK");
                                        if (zipContentName.startsWith("/") && zipContentName.length() > 2) {
                                            zipContentName = zipContentName.substring(zipContentName.indexOf("/") + 1, zipContentName.length());
                                        }
                                        zipContentName = zipContentName.substring(0, zipContentName.indexOf("/"));
                                        // A folder of that name that existed before is kept after
                                        // copying; a null listing counts as new.
                                        extractedIsNew = existingNames == null || !Arrays.asList(existingNames).contains(zipContentName);

                                        String extractDir = worldPath.substring(0, worldPath.lastIndexOf("/"));
                                        worldPath = extractDir + "/" + zipContentName;
                                        // 把zip文件解压到与zip文件同级的文件夹中
                                        worldFolder = new File(worldPath);
                                        // The folder must resolve directly inside the extraction
                                        // folder; a name such as ".." resolves to /sdcard and
                                        // fails the item before anything is copied or deleted.
                                        if (!isDirectChild(new File(extractDir), worldFolder)) {
                                            throw new IOException("invalid zip entry: " + zipContentName);
                                        }
                                        currentWorldName = zipContentName;
                                        // 接下去的代码操作的是已经解压完成的文件夹
                                    } else {
                                        isZip = false;
                                    }

                                    // A world needs level.dat at its top level; without it the
                                    // item fails and the loop goes on to the next one.
                                    File levelFile = new File(worldFolder, "level.dat");
                                    if (!levelFile.exists()) {
                                        final String failedName = currentWorldName;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                doneCount++;
                                                failedNames += failedName + ",";
                                                if (doneCount == todoCount) {
                                                    String toastMsg = "";
                                                    if (todoCount > 1) {
                                                        toastMsg = String.format(importFailMsg, "'" + failedNames + "'");
                                                    } else {
                                                        toastMsg = context.getResources().getString(R.string.map_import_no_data);
                                                    }
                                                    ToastUtil.showMessage(getApplicationContext(), toastMsg);
                                                    dismissProgress();
                                                }
                                                importing = false;
                                            }
                                        });
                                        continue;
                                    }
                                    // 游戏存档目录
                                    String savePath = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds").getPath();
                                    String newWorldPath = savePath + File.separator + currentWorldName;
                                    File f = new File(newWorldPath);
                                    // Never overwrites a save: "Lake" becomes "Lake-", then
                                    // "Lake--", until the name is free.
                                    while (f.exists()) {
                                        newWorldPath += "-";
                                        f = new File(newWorldPath);
                                    }
                                    GameWorldManager.copyFolder(worldPath, newWorldPath);
                                    // Only a folder this unzip created is deleted; a plain folder
                                    // or one that already existed stays.
                                    if (isZip && extractedIsNew) {
                                        // 删除解压出来的临时文件夹
                                        FileUtil.delete(worldFolder);
                                    }

                                    File newWorldFolder = new File(newWorldPath);
                                    if (newWorldFolder.exists()) {
                                        // A file such as "123.yydat" yields id 123; zero, negative
                                        // and non-numeric names are skipped, the last after a
                                        // printed stack trace.
                                        for (File file : newWorldFolder.listFiles()) {
                                            if (file.getName().endsWith(".yydat")) {
                                                int worldId = -1;
                                                try {
                                                    worldId = Integer.valueOf(file.getName().split("\\.")[0]);
                                                    if (worldId > 0) {
                                                        importedIds.append(worldId).append(",");
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }

                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            doneCount++;
                                            importing = false;
                                            successCount++;
                                            if (doneCount == todoCount) {
                                                String toastMsg = "";
                                                String importedIntStr = importedIds.toString();
                                                if (importedIntStr.length() > 0) {
                                                    // Drops the trailing comma: "12,34," becomes
                                                    // "12,34".
                                                    importedIntStr = importedIntStr.substring(0, importedIntStr.length() - 1);
                                                }
                                                if (todoCount > 1) {
                                                    // currentWorldName is read when this runnable runs,
                                                    // so the toast shows the field's value at that
                                                    // moment rather than a captured name.
                                                    toastMsg = String.format(importSuccessMsg, "'" + currentWorldName + "'", successCount);
                                                } else {
                                                    toastMsg = String.format(context.getResources().getString(R.string.resources_import_sucdess), "'" + currentWorldName + "'");
                                                }
                                                ToastUtil.showMessage(getApplicationContext(), toastMsg);
                                                dismissProgress();

                                                String finalMsg = importedIntStr;
                                                // Sent only when the batch ends on a success; after
                                                // 2000 ms the handler stores the id string and
                                                // finishes the activity.
                                                Message msg = new Message();
                                                msg.what = 1;
                                                msg.obj = finalMsg;
                                                handler.sendMessageDelayed(msg, 2000);
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    // Any error in one item, including unzip, path checks and
                                    // copy, fails only that item; the captured name is whatever
                                    // the item had reached, the archive name or its folder name.
                                    final String failedName = currentWorldName;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            doneCount++;
                                            failedNames += failedName + ",";
                                            if (doneCount == todoCount) {
                                                String toastMsg = "";
                                                if (todoCount > 1) {
                                                    toastMsg = String.format(importFailMsg, "'" + failedNames + "'");
                                                } else {
                                                    toastMsg = String.format(context.getResources().getString(R.string.resources_import_fail), "'" + failedNames + "'");
                                                }
                                                ToastUtil.showMessage(getApplicationContext(), toastMsg);
                                                dismissProgress();
                                            }
                                            importing = false;
                                        }
                                    });
                                    e.printStackTrace();
                                }

                            }
                        } catch (Exception e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    doneCount++;
                                    if (doneCount == todoCount) {
                                        dismissProgress();
                                        ToastUtil.showMessage(getApplicationContext(), String.format(importFailMsg, ""));
                                    }
                                    importing = false;
                                }
                            });
                            e.printStackTrace();
                        }

                    }
                });
            } else {
                // With nothing checked, the flag is also cleared so the next press can start.
                ToastUtil.showToast(getApplicationContext(), R.string.map_import_no_choice);
                importing = false;
            }
        } catch (Exception e) {
            // Errors while starting the run clear the flag and show the generic failure message
            // with an empty name.
            importing = false;
            ToastUtil.showMessage(getApplicationContext(), String.format(importFailMsg, ""));
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the list for currentFolder: visible subfolders and, when operType is 0, zip files,
     * sorted by name ignoring case, with the parent folder inserted at index 0.
     */
    private void reloadFolders() {
        folderList.clear();
        if (currentFolder.listFiles() != null) {
            for (File subFile : currentFolder.listFiles()) {
                // && binds before ||, so a zip is listed whenever operType is 0, even if its name
                // starts with a dot, while dot-named folders are never listed.
                if (subFile.isDirectory() && !subFile.getName().startsWith(".") //
                        || (operType == 0 && subFile.getName().endsWith(".zip"))) {
                    folderList.add(subFile);
                }
            }
        }
        Collections.sort(folderList, new Comparator<File>() {

            @Override
            public int compare(File lhs, File rhs) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });

        File parentFile = currentFolder.getParentFile();
        if (currentFolder != null && currentFolder.exists()) {
            // Added whenever the current folder exists, so at the filesystem root the entry is
            // null, which onItemClick answers with a toast.
            folderList.add(0, parentFile);
        }
        folderAdapter.setSelectedFile(currentFolder);
        // Checks are stored by position, so they are dropped whenever the list is rebuilt.
        folderAdapter.getCheckedPaths().clear();
        folderAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved first: base
     * /sdcard/Download with child /sdcard/Download/Lake gives true, and /sdcard/Download/.. gives
     * false. A child whose canonical form has no parent gives false.
     */
    private static boolean isDirectChild(File base, File child) throws IOException {
        File parent = child.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(base.getCanonicalFile());
    }

    /**
     * Does nothing if no dialog was ever created; errors from the dialog are printed, not thrown.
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
     * Reuses one dialog, so a later batch only replaces its message.
     */
    public void showProgress(String message) {
        try {
            if (progressDialog == null) {
                progressDialog = new LoadingDialog(this);
            }
            progressDialog.showMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created while the activity is built, so it runs on that thread's looper; message what 1
     * stores the id string from obj in AppUtil.defaultValue and closes this activity, and other
     * codes are ignored.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                AppUtil.defaultValue = (String) msg.obj;
                MapFolderSelectActivity.this.finish();
            }
        }
    };
}
