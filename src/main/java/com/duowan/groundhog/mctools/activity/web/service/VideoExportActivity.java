/*
 * Lets the user browse directories from external storage and copy a recorded file into the chosen
 * one. onCreate reads the source path and title from the intent, starts at the external storage
 * root and fills the list. Tapping a directory descends into it through refreshFileList, which
 * lists non-hidden subdirectories sorted by name and adds a parent entry when below the root. The
 * button runs exportRecord, which copies the file on the engine's executor and then reports
 * success or failure on the UI thread, closing the loading dialog.
 */
package com.duowan.groundhog.mctools.activity.web.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.adapter.FileListAdapter;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.util.StorageUtils;
import com.selbezo.app.widget.LoadingDialog;
import com.selbezo.base.Engine;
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

public class VideoExportActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener {

    private Button addButton;
    private ListView filesList;
    /**
     * Starting directory; no parent entry is offered while it is shown.
     */
    private File rootDir = null;
    private File currentDir = null;
    private FileListAdapter adapter = null;
    private List<File> files;
    private TextView descText;
    private String recordPath = null;
    private File exportDir = null;
    private String recordTitle;
    private Context context;
    private LoadingDialog loadingDialog;

    private void refreshFileList() {

        // files is the same list the adapter was built with, so it is cleared and refilled in
        // place.
        files.clear();
        FileFilter filter = new FileFilter() {

            public boolean accept(File file) {
                // Only directories are listed, and names starting with a dot are skipped.
                return file.isDirectory() && !file.getName().startsWith(".");
            }
        };
        File[] dirs = currentDir.listFiles(filter);

        // listFiles returns null when the directory can't be read; the list then holds at most the
        // parent entry.
        if (dirs != null) {
            files.addAll(Arrays.asList(dirs));
        }


        // Case-insensitive name order, e.g. "Alpha", "beta", "Gamma" keep that order, whereas a
        // plain case-sensitive sort would move "beta" to the end.
        Collections.sort(files, new Comparator() {

            public int compareFileNames(File file1, File file2) {
                return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
            }

            @Override
            public int compare(Object object1, Object object2) {
                return compareFileNames((File) object1, (File) object2);
            }
        });
        // Added after sorting so the parent link stays at position 0; it is skipped at the root so
        // navigation never goes above it.
        if (currentDir != null && currentDir.exists() && !currentDir.equals(rootDir)) {
            files.add(0, currentDir.getParentFile());
        }
        adapter.setFiles(files);
        // Selections are keyed by position, so they are cleared every time the listing changes.
        adapter.getSelectedPaths().clear();
        adapter.setCurrentDir(currentDir);
        adapter.notifyDataSetChanged();
    }

    private void exportRecord() {
        // Exports into the directory being shown. The external storage path is used only when none
        // is set, and a blank path stops before the loading dialog appears.
        exportDir = currentDir;
        if (exportDir == null) {
            String externalStorage = StorageUtils.getExternalStoragePath(this);
            if (StringUtil.isBlank(externalStorage)) {
                return;
            }
            exportDir = new File(externalStorage);
        }
        showLoading(getResources().getString(R.string.game_screenrecord_exporting));
        Engine.getInstance().getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    if (recordPath != null) {
                        // Target is the shown directory plus the title, e.g.
                        // "/storage/emulated/0/Movies" and "rec1" give
                        // "/storage/emulated/0/Movies/rec1".
                        String target = exportDir.getAbsolutePath() + File.separator + recordTitle;
                        String path = recordPath;
                        File sFile = new File(path);

                        FileUtil.copyFile(sFile, new File(target));
                        // This code runs on an executor thread, so the toast and the dialog change
                        // are posted back to the UI thread.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                ToastUtil.showMessage(getApplicationContext(), String.format(
                                        context.getResources().getString(R.string.resources_export_sucdess), "'"
                                                + recordTitle + "'"));
                                dismissLoading();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any exception from the copy ends up here; it closes the dialog and shows the
                    // failure message with the quoted title.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            dismissLoading();
                            ToastUtil.showMessage(getApplicationContext(), String.format(context.getResources().getString(
                                    R.string.resources_export_fail), "'" + recordTitle + "'"));
                        }
                    });
                    e.printStackTrace();
                }
            }
        });
    }

    public void dismissLoading() {
        // Both dialog helpers catch and print any exception, so a dialog failure does not break
        // the export flow.
        try {
            if (loadingDialog != null) {
                loadingDialog.dismissDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showLoading(final String msg) {
        try {
            // The dialog is created on first use and reused for later messages.
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(this);
            }
            loadingDialog.showMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=this;
        setContentView(R.layout.skin_import_activity);
        setTitleText(getResources().getString(R.string.plugin_import));

        recordPath = getIntent().getStringExtra("recordPath");
        recordTitle = getIntent().getStringExtra("title");
        // Browsing starts at external storage, which also becomes rootDir.
        currentDir = Environment.getExternalStorageDirectory();
        rootDir = currentDir;
        descText = ((TextView) findViewById(R.id.import_desc));
        filesList = ((ListView) findViewById(R.id.files_list));
        filesList.setOnItemClickListener(this);
        files = new LinkedList<File>();
        adapter = new FileListAdapter(context, files, true);
        filesList.setAdapter(adapter);
        addButton = ((Button) findViewById(R.id.add_button));
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exportRecord();
            }
        });

        // With a record path the screen is relabelled for exporting; otherwise the import title
        // and texts from the layout remain.
        if (recordPath != null) {
            setTitleText(getResources().getString(R.string.game_export));
            descText.setText(getResources().getString(R.string.choose_output_dir));
            ((Button) findViewById(R.id.add_button)).setText(getResources().getString(R.string.export));
        }

        refreshFileList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions beyond the current list are ignored.
        if (position >= files.size()) {
            return;
        }
        File file = files.get(position);
        // Directories, including the parent entry at position 0, are entered; any other file is
        // marked as selected at its position.
        if (file.isDirectory()) {
            currentDir = file;
            refreshFileList();
        } else {
            adapter.getSelectedPaths().put(position, file.getAbsolutePath());
            adapter.notifyDataSetChanged();
        }
    }
}
