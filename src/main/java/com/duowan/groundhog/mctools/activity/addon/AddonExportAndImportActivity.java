/*
 * Browses external storage and either imports addon zips or exports given addons, depending on the
 * "addonList" extra. Without it, refreshFileList shows subfolders and qualifying zips, and taps
 * record file selections in FileListAdapter. The button then runs importAddons, which registers
 * each selection through AddonManager on a background executor and finishes the activity. With the
 * extra, only folders are listed, and the button runs exportAddons, copying each item's zip into
 * the folder shown. Both runs share processedCount, successCount and failedNames, reset at their
 * start, to detect the last file and build the report.
 */
package com.duowan.groundhog.mctools.activity.addon;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.adapter.FileListAdapter;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.util.StorageUtils;
import com.selbezo.app.widget.LoadingDialog;
import com.selbezo.base.Engine;
import com.selbezo.model.persistence.AddonItem;
import com.selbezo.pesdk.mcfloat.util.EncryptUtil;
import com.selbezo.util.FileUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class AddonExportAndImportActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener {

    /**
     * Top of the browsable tree, set to external storage in onCreate. No parent entry is offered
     * here, so navigation cannot go above it.
     */
    private File rootDir = null;
    /**
     * Folder being listed; it is also the export target.
     */
    private File currentDir = null;
    private ListView filesList = null;
    private Button addButton;
    private com.selbezo.persistence.PersistenceHelper addonStore;
    private AddonManager addonImporter;
    /**
     * The same list instance FileListAdapter was built with, so refreshFileList edits it in place.
     */
    private List<File> fileList;
    private Context context;
    private TextView descView;
    private LoadingDialog progressDialog;
    private FileListAdapter fileAdapter = null;
    /**
     * A non-null value switches the screen into export mode and holds the items to copy.
     */
    private List<AddonItem> addonList = null;
    private File exportDir = null;
    private String failedNames;
    /**
     * Files handled so far in a run, whether they succeeded or failed; the handler that sees it
     * reach the total reports the result.
     */
    int processedCount;
    private int successCount;


    private void refreshFileList() {
        fileList.clear();
        final AddonExportAndImportActivity activity = this;
        File[] files = currentDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // && binds tighter than ||, so any folder not starting with a dot is kept in both
                // modes. .zip files are kept only in import mode, and only when
                // EncryptUtil.isEcrypteFile returns below 2.
                return (file.isDirectory() && !file.getName().startsWith(".")) ||
                        activity.addonList == null && file.getName().endsWith(".zip") && EncryptUtil.isEcrypteFile(file,77) < 2;
            }
        });
        if (files != null) {
            fileList.addAll(Arrays.asList(files));
        }
        // Orders by name ignoring case, so a folder "Backup" sorts before "castle.zip".
        Comparator comparator = (Comparator<File>) new Comparator<File>() {
            @Override
            public int compare(final File a, final File b) {
                return a.getName().toLowerCase().compareTo(b.getName().toLowerCase());
            }
        };

        if (fileList.size() > 0) {
            Collections.sort(fileList, comparator);
        }

        // The parent folder goes in at index 0 after sorting, so it always heads the list; at
        // rootDir it is left out.
        if (currentDir != null && currentDir.exists() && !currentDir.equals(rootDir))
            fileList.add(0, currentDir.getParentFile());
        fileAdapter.setFiles(fileList);

        // Selections are stored by list position, which changes on every refresh, so they are
        // dropped here.
        fileAdapter.getSelectedPaths().clear();
        fileAdapter.setCurrentDir(currentDir);
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * Copies each addon's zip to exportDir/<name>.zip on a background executor. Export goes
     * to the shown currentDir, else to the external storage path. If no path is available it returns without
     * showing progress.
     */
    private void exportAddons() {
        exportDir = currentDir;
        if (exportDir == null) {
            String dir = StorageUtils.getExternalStoragePath(context);
            if (StringUtil.isBlank(dir)) {
                return;
            }
            exportDir = new File(dir);
        }
        showProgress(getResources().getString(R.string.plugin_exporting));
        // The counters are reset on the UI thread before the worker starts. Later they change only
        // inside runOnUiThread blocks, so the worker thread never updates them directly.
        processedCount = 0;
        successCount = 0;
        failedNames = "";
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final int total = addonList.size();
                for (final AddonItem item : addonList) {
                    try {
                        String outPath = exportDir.getAbsolutePath() + File.separator + item.getName() + ".zip";
                        String addonPath = item.getZipPath();
                        FileUtil.copyFile(new File(addonPath), new File(outPath));
                        if (context != null) {
                            // Each copy posts its own counting step to the UI thread, and the step
                            // that brings processedCount to total shows the summary. For example,
                            // with three items where only the second fails, the third item's
                            // success step reaches 3 and reports a count of 2.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    processedCount++;
                                    successCount++;
                                    if (processedCount == total) {
                                        String format;
                                        if (total > 1) {
                                            // With several items, the message carries the name of
                                            // the item whose step finished last, plus
                                            // successCount; a single item uses the one-name
                                            // message.
                                            format = String.format(context.getResources().getString(R.string.map_export_success), "'" + item.getName() + "'", successCount);
                                            ToastUtil.show(getApplicationContext(), format);
                                        } else {
                                            format = String.format(context.getResources().getString(R.string.resources_export_sucdess), "'" + item.getName() + "'");
                                            ToastUtil.show(getApplicationContext(), format);
                                        }
                                        hideProgress();
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        if (context != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    processedCount++;
                                    // Names collect with a trailing comma, for example "a,b," for
                                    // two failures.
                                    failedNames = failedNames + item.getName() + ",";
                                    if (processedCount == total) {
                                        hideProgress();
                                        String format;
                                        if (total > 1) {
                                            format = String.format(context.getResources().getString(R.string.map_export_faild), "'" + failedNames + "'");
                                            ToastUtil.show(getApplicationContext(), format);
                                        } else {
                                            format = String.format(context.getResources().getString(R.string.resources_export_fail), "'" + failedNames + "'");
                                            ToastUtil.show(getApplicationContext(), format);
                                        }
                                    }
                                }
                            });
                        }
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Imports the files picked in the adapter. The checks and setup run on the UI thread. The loop
     * runs on the executor and ends by closing progress and finishing the activity, whatever the
     * outcome.
     */
    public void importAddons() {
        if (fileAdapter.getSelectedPaths().size() == 0) {
            ToastUtil.showResource(context.getApplicationContext(), R.string.no_data);
            return;
        }
        showProgress(getResources().getString(R.string.import_running));
        final List<File> list = fileAdapter.getFiles();
        final int selectedCount = fileAdapter.getSelectedPaths().size();
        // More selections than listed files means the selection no longer matches the list. The
        // run is abandoned and the list rebuilt, which clears the selection.
        if (selectedCount < 0 || selectedCount > list.size()) {
            hideProgress();
            refreshFileList();
            return;
        }
        final List<AddonItem> importItems = new ArrayList<AddonItem>();
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Keys are list positions and values are absolute paths; size is the number of
                // files this run handles.
                Set set = fileAdapter.getSelectedPaths().keySet();
                StringBuffer fileNameBuffer = new StringBuffer();
                int size = set.size();
                failedNames = "";
                processedCount = 0;
                successCount = 0;
                Iterator iterator = set.iterator();
                while (iterator.hasNext()) {
                    String name;
                    Integer position = (Integer) iterator.next();
                    File file = new File(fileAdapter.getSelectedPaths().get(position));
                    try {

                        // A missing file or a folder counts as failed. The combined failure
                        // message appears only when it is the last of several files.
                        if (!file.exists() || file.isDirectory()) {
                            ToastUtil.show(getApplicationContext(), getResources().getString(R.string.skin_import_tips_not_exist));
                            failedNames = failedNames + file.getName() + ",";
                            processedCount = (1 + processedCount);
                            if ((processedCount != size) || (size <= 1))
                                continue;
                            ToastUtil.show(getApplicationContext(), String.format(context.getResources().getString(R.string.map_import_faild), failedNames));
                            continue;
                        }
                        // Anything not ending in .zip is likewise counted as failed and skipped.
                        if (!file.getName().endsWith(".zip")) {
                            failedNames = failedNames + file.getName() + ",";
                            processedCount = (1 + processedCount);
                            Toast.makeText(context, getResources().getString(R.string.scripts_import_tips_not_js), Toast.LENGTH_SHORT).show();
                            if ((processedCount == size) && (size > 1))
                                ToastUtil.show(getApplicationContext(), String.format(context.getResources().getString(R.string.map_import_faild), failedNames));
                            continue;
                        }

                        // The addon name is the file name with ".zip" removed, for example
                        // "castle.zip" becomes "castle".
                        name = file.getName().replace(".zip", "");
                        AddonItem item = new AddonItem();
                        // The id derives from the path's hashCode, so importing the same path
                        // again yields the same id.
                        item.setId((long) file.getAbsolutePath().hashCode());
                        item.setAddress(file.getAbsolutePath());
                        item.setZipPath(file.getAbsolutePath());
                        item.setCreateTime(System.currentTimeMillis());
                        item.setName(name);
                        item.setDatabaseTime(System.currentTimeMillis());
                        item.setComeFrom(1);
                        // Counted before importZip runs, so a file that importZip rejects still
                        // moves processedCount toward size.
                        processedCount = (1 + processedCount);
                        if (addonImporter.importZip(item)) {
                            importItems.add(item);
                            successCount = (1 + successCount);
                        } else
                            fileNameBuffer.append(file.getName() + ",");
                        // The success message appears only when the last file itself reaches this
                        // point and at least one import succeeded, and it names that last file.
                        if (processedCount == size) {
                            if (successCount > 0) {
                                if (size > 1)
                                    ToastUtil.show(getApplicationContext(), String.format(context.getResources().getString(R.string.map_import_success), "'" + name + "'", successCount));
                                else
                                    ToastUtil.show(getApplicationContext(), String.format(context.getResources().getString(R.string.resources_import_sucdess), "'" + name + "'"));
                            }
                        }

                    } catch (Exception e) {
                        // An exception while building the item or inside importZip ends only this
                        // file's handling with a per-file toast; the loop goes on.
                        String fileName = file.getName();
                        ToastUtil.show(getApplicationContext(), "'" + fileName + "'" + getResources().getString(R.string.import_fail));
                    }
                }

                // When fewer files succeeded than were selected, one message lists every failed
                // name; for example, 3 selected and 1 imported lists the other two.
                if (set.size() > successCount)
                    ToastUtil.show(getApplicationContext(), "'" + failedNames + fileNameBuffer.toString() + "'" + getResources().getString(R.string.import_addon_fail));
                hideProgress();
                // The activity closes after every import run, whether or not it succeeded.
                finish();
            }
        });
    }


    /**
     * Creates the dialog on first use and reuses it afterwards; exceptions from showing it are
     * only logged.
     */
    public void showProgress(String message) {
        try {
            if (progressDialog == null)
                progressDialog = new LoadingDialog(this);
            progressDialog.showMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the dialog was never created; exceptions are only logged.
     */
    public void hideProgress() {
        try {
            if (progressDialog != null)
                progressDialog.dismissDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.skin_import_activity);
        setTitleText(getResources().getString(R.string.addon_import));
        // Null means import mode; any list switches the title, hint and button text below to
        // export.
        addonList = (List<AddonItem>) getIntent().getSerializableExtra("addonList");
        // Browsing starts at the external storage root, which also becomes rootDir.
        currentDir = Environment.getExternalStorageDirectory();
        rootDir = currentDir;
        descView = (TextView) findViewById(R.id.import_desc);
        descView.setText(getResources().getString(R.string.addon_import_tip));
        filesList = (ListView) findViewById(R.id.files_list);
        filesList.setOnItemClickListener(this);
        fileList = new LinkedList<File>();
        fileAdapter = new FileListAdapter(context, fileList, true);
        filesList.setAdapter(fileAdapter);
        addButton = (Button) findViewById(R.id.add_button);
        final AddonExportAndImportActivity activity = this;
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's action follows the mode fixed in onCreate by the addonList extra.
                if (activity.addonList == null) {
                    activity.importAddons();
                } else {
                    activity.exportAddons();
                }
            }
        });

        if (addonList != null) {
            setTitleText(getResources().getString(R.string.addon_export));
            descView.setText(getResources().getString(R.string.choose_output_dir));
            Button btnAdd = (Button) findViewById(R.id.add_button);
            btnAdd.setText(getResources().getString(R.string.export));
        }
        addonStore = new com.selbezo.persistence.PersistenceHelper(context);
        // AddonHelper supplies the manager whose importZip registers each imported zip.
        addonImporter = AddonHelper.getManager(context);
        refreshFileList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so that background export steps, which check context before posting to the UI
        // thread, stop posting once the activity is gone.
        context = null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Ignores a click position beyond the current list.
        if (i >= fileList.size()) {
            return;
        }
        File selectedFile = fileList.get(i);
        // Folders, including the parent entry at index 0, open on tap. Files are marked selected
        // by position, and tapping one again only overwrites the same entry.
        if (selectedFile.isDirectory()) {
            currentDir = selectedFile;
            refreshFileList();
        } else {
            fileAdapter.getSelectedPaths().put(i, selectedFile.getAbsolutePath());
            fileAdapter.notifyDataSetChanged();
        }
    }

}
