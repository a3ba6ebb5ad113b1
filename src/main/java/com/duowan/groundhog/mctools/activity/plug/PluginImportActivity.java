/*
 * Browses external storage in one of two modes, chosen by whether the "jsItem" intent extra is
 * present. Without it, the list shows non-hidden directories plus .js and .modpkg files that pass
 * an EncryptUtil check. Tapping a file records its path in the adapter's selection map, keyed by
 * list position, and the button imports each selected file into the JsItemDao store. With the
 * extra, only directories are listed, and the button copies each given resource into the chosen
 * directory on a background executor. processedCount, successCount and failedNames are shared by
 * both flows and reset at the start of each.
 */
package com.duowan.groundhog.mctools.activity.plug;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.adapter.FileListAdapter;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.apiutil.MD5;
import com.selbezo.app.util.AppUtil;
import com.selbezo.app.util.StorageUtils;
import com.selbezo.app.widget.LoadingDialog;
import com.selbezo.base.Engine;
import com.selbezo.model.persistence.JsItem;
import com.selbezo.model.persistence.McResources;
import com.selbezo.persistence.JsItemDao;
import com.selbezo.pesdk.mcfloat.util.EncryptUtil;
import com.selbezo.util.FileUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PluginImportActivity extends BaseActionBarActivity implements
        AdapterView.OnItemClickListener {

    Context context;

    ListView filesList;

    Button addButton;

    /**
     * Set once to the storage root; the parent entry is left out of the listing only while
     * currentDir equals it.
     */
    File rootDir = null;

    File currentDir = null;

    JsItemDao resourceStore;

    FileListAdapter fileAdapter = null;
    private TextView descView;

    private List<File> fileList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.skin_import_activity);
        setTitleText(getResources().getString(R.string.plugin_import));
        // Unchecked cast; a null result means import mode, and this field decides the mode
        // everywhere below.
        resourcesToExport = (Map<Integer, McResources>) getIntent().getSerializableExtra("jsItem");
        currentDir = Environment.getExternalStorageDirectory();
        rootDir = currentDir;
        descView = (TextView) findViewById(R.id.import_desc);
        descView.setText(getResources().getString(R.string.plugin_import_pick_js_to_import_tip));
        filesList = (ListView) findViewById(R.id.files_list);
        filesList.setOnItemClickListener(this);
        fileList = new LinkedList<File>();
        fileAdapter = new FileListAdapter(context, fileList, true);
        filesList.setAdapter(fileAdapter);
        addButton = (Button) findViewById(R.id.add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(resourcesToExport == null){
                    importSelected();
                }else{
                    exportResources();
                }

            }
        });
        if(resourcesToExport != null){
            setTitleText(getResources().getString(R.string.plugin_export));
            descView.setText(getResources().getString(R.string.choose_output_dir));
            // Looks up the same view as the addButton field, only to relabel it.
            Button addButton = (Button) findViewById(R.id.add_button);
            addButton.setText(getResources().getString(R.string.export));
        }
        resourceStore = new JsItemDao(context);
        refreshFileList();
    }

    private void refreshFileList() {
        fileList.clear();

        File[] files = currentDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Directories are listed in both modes, except names starting with "." such as
                // ".cache".
                if (file.isDirectory() && !file.getName().startsWith(".")) {
                    return true;
                } else if(resourcesToExport == null){
                    if (file.getName().endsWith(".js")) {
                        // A file is kept when EncryptUtil.isEcrypteFile(file, 6) returns less than
                        // 2.
                        if (EncryptUtil.isEcrypteFile(file, 6) < 2) {
                            return true;
                        }
                    }else if (file.getName().endsWith(".modpkg")) {
                        if (EncryptUtil.isEcrypteFile(file, 6) < 2) {
                            return true;
                        }
                    }
                }

                return false;
            }
        });

        // listFiles returns null on an I/O error or when currentDir is not a directory, which
        // leaves the list empty.
        if (files != null) {
            fileList.addAll(Arrays.asList(files));
        }

        if (fileList.size() > 0) {
            // Sorted by lower-cased name, with directories and files mixed together.
            Collections.sort(fileList, new Comparator<File>() {

                @Override
                public int compare(File object1, File object2) {
                    return compareFiles(object1, object2);
                }

                public int compareFiles(File lhs, File rhs) {
                    return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
                }
            });
        }

        if (currentDir != null && currentDir.exists() && !currentDir.equals(rootDir)) {
            // Inserted after sorting so the parent entry stays at position 0; onItemClick treats
            // it as a directory, so tapping it moves one level up.
            fileList.add(0, currentDir.getParentFile());
        }

        fileAdapter.setFiles(fileList);
        // Selections are keyed by list position, so they must be cleared whenever the listing
        // changes, or they would point at the wrong files.
        fileAdapter.getSelectedPaths().clear();
        fileAdapter.setCurrentDir(currentDir);
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * With an empty selection it shows the no_data toast and does nothing. If the selection count
     * exceeds the listing size, the listing is rebuilt, which clears the selection, instead
     * of importing.
     */
    public void importSelected() {
        if (fileAdapter.getSelectedPaths().size() == 0) {
                ToastUtil.showMessageRes(getApplicationContext(), R.string.no_data);
            return;
        }
        showProgress(getResources().getString(R.string.import_running));
        List<File> list = fileAdapter.getFiles();
        int selSize = fileAdapter.getSelectedPaths().size();
        if (selSize < 0 || selSize > list.size()) {
            refreshFileList();
            return;
        }
        finishImport();
    }
    int processedCount;
    private int successCount;
    private String failedNames;
    private String exportedTitle;
    private Map<Integer, McResources> resourcesToExport = null;
    private File exportDir = null;

    private void exportResources() {
        // Once set, exportDir keeps its value for later exports from this activity instance.
        if(exportDir == null){
            exportDir = currentDir;
        }
        if(exportDir == null){
            // Used only if currentDir is null; a blank path returns before the progress dialog is
            // shown.
            String rootPath = StorageUtils.getExternalStoragePath(PluginImportActivity.this);
            if (StringUtil.isBlank(rootPath)) {
                return;
            }
            exportDir = new File(rootPath);
        }
        showProgress(getResources().getString(R.string.plugin_exporting));
        // Reset on the UI thread before the job starts; the job's callbacks only ever change these
        // counters on the UI thread.
        processedCount = 0;
        successCount = 0;
        failedNames = "";

        // Copying runs on the engine's executor; every counter update and toast is posted back
        // with runOnUiThread.
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Set<Integer> indexs = resourcesToExport.keySet();
                // total is the number of resources given, so the summary below fires once every
                // item has posted its success or failure.
                final int total = indexs.size();
                for(Integer index : indexs){
                    final McResources js = resourcesToExport.get(index);
                    try {
                        // The target file name is built from the title and address by
                        // AppUtil.withExtension, so the source and destination share one name.
                        String dest = exportDir.getAbsolutePath()+ File.separator +AppUtil.withExtension(js.getTitle(),
                                js.getAddress());
                        String source = "";
                        // A local resource with an original address is copied from that path. Any
                        // other resource is copied from the scripts directory under the same name.
                        if(js.isLocal && js.getOriginalAddress() != null)
                            source = js.getOriginalAddress();
                        else
                            source = getScriptsDir().getAbsolutePath() + File.separator +AppUtil.withExtension(js.getTitle(),
                                js.getAddress());
                        FileUtil.copyFile(new File(source), new File(dest));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                processedCount++;
                                successCount++;
                                exportedTitle = js.getTitle();
                                // The summary appears only when processedCount reaches total. With
                                // several items it reports the last title, the success count and
                                // any failed names.
                                if (processedCount == total) {
                                    if (total > 1) {
                                        ToastUtil.showMessage(getApplicationContext(), String.format(context.getResources().getString(R.string.map_export_success), "'" + js.getTitle() + "'", successCount));
                                        if (failedNames.length() > 0) {
                                            ToastUtil.showMessage(getApplicationContext(), String.format(context.getResources().getString(R.string.map_export_faild), "'" + failedNames + "'"));
                                        }
                                    } else {
                                        ToastUtil.showMessage(getApplicationContext(), String.format(context.getResources().getString(R.string.resources_export_sucdess), "'" + js.getTitle() + "'"));
                                    }
                                    hideProgress();
                                }
                            }
                        });
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Failed titles build up with a trailing comma each, e.g. "A,B,"
                                // after two failures.
                                processedCount++;
                                failedNames += js.getTitle()+",";
                                if (processedCount == total) {
                                    hideProgress();
                                    if (total > 1) {
                                        // Uses exportedTitle, the title of the last success
                                        // already counted, because js here is the failed item.
                                        if (successCount > 0) {
                                            ToastUtil.showMessage(getApplicationContext(), String.format(context.getResources().getString(R.string.map_export_success), "'" + exportedTitle + "'", successCount));
                                        }
                                        ToastUtil.showMessage(getApplicationContext(), String.format(context.getResources().getString(R.string.map_export_faild), "'" + failedNames + "'"));
                                    } else {
                                        // Single-item export, where the failure message names just
                                        // that one item.
                                        ToastUtil.showMessage(getApplicationContext(), String.format(context.getResources().getString(R.string.resources_export_fail), "'" + failedNames + "'"));
                                    }
                                }
                            }
                        });
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private File getScriptsDir() {
        // Resolved against external storage on every call and created when missing.
        File scriptDir = new File(Environment.getExternalStorageDirectory(), "mctools/scripts");
        if (!scriptDir.exists()) {
            scriptDir.mkdirs();
        }
        return scriptDir;
    }

    private void finishImport() {
        // Iterates the selection map; total is the number of selected entries, not the listing
        // size.
        Set<Integer> indexs = fileAdapter.getSelectedPaths().keySet();
        final int total = indexs.size();
        failedNames = "";
        processedCount = 0;
        successCount = 0;
        for (Integer curSel : indexs) {
            // Paths come from the selection map, so the import does not depend on the current
            // fileList order.
            File file = new File(fileAdapter.getSelectedPaths().get(curSel));
            try{
                // A missing path or a directory counts as a failure; the summary of failures is
                // toasted only when more than one file was selected.
                if (!file.exists() || file.isDirectory()) {
                    Log.e("SkinImportActivity","Selected skin file does not exist!");
                    ToastUtil.showMessage(getApplicationContext(), getResources().getString(R.string.skin_import_tips_not_exist));
                    failedNames += file.getName()+",";
                    processedCount++;
                    if (processedCount == total && total > 1) {
                        ToastUtil.showMessage(getApplicationContext(), String.format(context.getResources().getString(R.string.map_import_faild), failedNames));
                    }
                    continue;
                }
                boolean isvalid = file.getName().endsWith(".js")
                        || file.getName().endsWith(".modpkg")
                        || file.getName().endsWith(".dwpkg");
                if (isvalid) {
                    String name = file.getName();
                    // Only the last extension is cut for the title, e.g. "fly.mod.js" becomes
                    // "fly.mod".
                    if(name.indexOf(".") > -1) {
                        name  = name.substring(0, name.lastIndexOf("."));
                    }
                    // A record saved earlier under the same absolute path is reused, so
                    // re-importing refreshes its encrypt type and md5 instead of building a new
                    // JsItem.
                    JsItem js = resourceStore.findByPath(file.getAbsolutePath());
                    if(js == null){
                        js = new JsItem();
                        js.setFullName(file.getAbsolutePath());
                        js.setName(file.getName());
                        js.setTitle(name);
                        js.setOriId(-1L);
                        js.setLocal(true);
                        js.setState(-1);
                        Log.d("mydebug","import:"+js.getId()+"  name:"+js.getTitle());
                    }
                    js.setEncryptType(EncryptUtil.isEcrypteFile(file, 2));
                    // The checksum is taken over the file contents, so every import reads the
                    // whole file.
                    js.md5 = new MD5().getMD5(file);
                    resourceStore.save(js);
                    processedCount++;
                    successCount++;
                    // On the last file, a multi-file import toasts the last name and the success
                    // count, while a single import toasts just its name.
                    if (processedCount == total) {
                        if (total > 1) {
                            ToastUtil.showMessage(getApplicationContext(), String.format(context.getResources().getString(R.string.map_import_success), "'" + name + "'", successCount));
                        } else {
                            ToastUtil.showMessage(getApplicationContext(), String.format(context.getResources().getString(R.string.resources_import_sucdess), "'" + name + "'"));
                        }
                    }
                } else {
                    failedNames += file.getName()+",";
                    processedCount++;
                    Log.e("SkinImportActivity","Selected skin file is not a png file! file=" + file.getAbsolutePath());
                    Toast.makeText(context, getResources().getString(R.string.scripts_import_tips_not_js), Toast.LENGTH_SHORT).show();
                    if (processedCount == total && total > 1) {
                        ToastUtil.showMessage(getApplicationContext(), String.format(context.getResources().getString(R.string.map_import_faild), failedNames));
                    }
                }
            } catch (Exception ex) {
                // Any exception while checking, hashing or saving counts this file as failed and
                // moves on to the next one.
                ToastUtil.showMessage(getApplicationContext(), "'"+file.getName()+"'" + getResources().getString(R.string.import_fail));
                failedNames += file.getName()+",";
                processedCount++;
                if (processedCount == total && total > 1) {
                    ToastUtil.showMessage(getApplicationContext(), String.format(context.getResources().getString(R.string.map_import_faild), failedNames));
                }
            } finally{
                // Runs on every iteration; finish() only asks the activity to close, so the loop
                // still handles the remaining selections.
                hideProgress();
                finish();
            }
        }

    }

    public void showProgress(final String msg) {
        try {
            // The dialog is created on first use and reused, so import and export share one
            // instance.
            if (progressDialog == null) {
                progressDialog = new LoadingDialog(PluginImportActivity.this);
            }

            progressDialog.showMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismissDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private LoadingDialog progressDialog;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Ignores positions outside the current list, such as a click that arrives after the list
        // has shrunk.
        if (position >= fileList.size()) {
            return;
        }

        File file = fileList.get(position);

        if (file.isDirectory()) {
            currentDir = file;
            refreshFileList();
        } else {
            // Putting the same position again just overwrites the same entry, so a file tapped
            // twice is imported once.
            fileAdapter.getSelectedPaths().put(position, file.getAbsolutePath());
            fileAdapter.notifyDataSetChanged();

        }
    }

}
