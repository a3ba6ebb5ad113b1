/*
 * Lets the user browse external storage and either import selected zip texture packs or export
 * known packs into the browsed folder. The mode depends on whether the launching intent carried a
 * "textureItem" map. In import mode the list shows visible folders plus zip files that pass an
 * encryption check. Selected zips are unpacked, checked, moved into the resource pack directory
 * and recorded in the local texture table, and then the activity finishes. In export mode only
 * folders are listed, and each pack is copied into the chosen folder. Both jobs run on the engine
 * executor and share processedCount, successCount and failedNames to decide when to show the final
 * toast and close the progress dialog.
 */
package com.duowan.groundhog.mctools.activity.texture;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.adapter.FileListAdapter;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.apiutil.MD5;
import com.selbezo.app.util.StorageUtils;
import com.selbezo.app.widget.LoadingDialog;
import com.selbezo.base.Engine;
import com.selbezo.core.texture.TexturePackManager;
import com.selbezo.model.persistence.LocalTexture;
import com.selbezo.model.persistence.McResources;
import com.selbezo.persistence.LocalTextureDao;
import com.selbezo.pesdk.mcfloat.util.EncryptUtil;
import com.selbezo.util.FileUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.selbezo.util.ZipUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TextureImportActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener {

    Context context;
    ListView listView;
    Button addButton;
    LocalTextureDao localTextureDao;

    /**
     * The starting storage folder. No parent entry is offered here, so browsing cannot climb above
     * it.
     */
    File rootDir = null;

    /**
     * The folder currently listed; it is also the fallback export target.
     */
    File currentDir = null;

    private List<File> fileList;

    FileListAdapter fileAdapter = null;

    private LoadingDialog loadingDialog;
    /**
     * processedCount, successCount and failedNames are reset at the start of each import or export
     * run and compared against the run's item count.
     */
    private int processedCount;
    private int successCount;
    private String failedNames;
    /**
     * When null the screen imports; when non-null it exports these resources.
     */
    private Map<Integer, McResources> textureItems = null;

    /**
     * Set only on the first export, so later exports in the same session reuse that folder even
     * after the user navigates elsewhere.
     */
    private File exportDir = null;
    /**
     * Assigned at the end of onCreate and used only by import work, which can start only after a
     * button click.
     */
    private com.duowan.groundhog.mctools.activity.texture.TexturePackManager textureParser;

    /**
     * Returns a two-slot array {remark, installed folder}. Both slots stay null when unzipping or
     * copying throws, or when the pack list is not exactly one or two entries with a non-blank
     * first name. The caller treats a null folder as a failed import.
     */
    private Object[] importTextureFile(File dpkFile) {
        Object[] objs = new Object[2];
        File textureDir = new File(Environment.getExternalStorageDirectory(),
                "mctools/texture");
        if (!textureDir.exists()) {
            textureDir.mkdirs();
        }
        // For example, "Pack.zip" gives the title "Pack", so the archive is unpacked into
        // mctools/texture/Pack.
        String mapTitle = dpkFile.getName().replace(".zip", "");
        try {
            // Entry names inside the archive are decoded as GBK.
            ZipUtil.unzip(dpkFile.getAbsolutePath(), textureDir.getAbsolutePath() + File.separator + mapTitle, "GBK");
            File textureFile = new File(textureDir.getAbsolutePath(), mapTitle);
            String[] textureNames = textureParser.readPackFileList(textureFile);
            // A two-name list and a one-name list follow the same install steps and differ only in
            // the fixed remark string stored with the database record.
            if (textureNames != null && textureNames.length == 2 && !StringUtil.isBlank(textureNames[0])) {
                // The pack is installed under the resource pack directory with an "L_" prefix. An
                // existing folder with that name is deleted first, so importing the same zip again
                // replaces it.
                File targetFile = new File(TexturePackManager.getInstance()
                        .getResourcePackDir(),
                        "L_" + mapTitle);
                if (targetFile.exists()) {
                    FileUtil.deleteFile(targetFile);
                }
                textureFile.renameTo(targetFile);
                if (targetFile.exists()) {
                    FileUtil.deleteFile(textureFile);
                }
                // A copy of the source zip is kept beside the unpacked folders as
                // mctools/texture/L_<title>.zip.
                FileUtil.copyFile(dpkFile, new File(textureDir, "L_" + mapTitle + ".zip"));
                objs[0] = "4,0.16,4,1.0,4,1.1,4,1.2";
                // Both slots are filled only after every step has succeeded, so a failure anywhere
                // earlier leaves the whole result empty.
                objs[1] = targetFile;
            } else if (textureNames != null && textureNames.length == 1 && !StringUtil.isBlank(textureNames[0])) {
                File targetFile = new File(TexturePackManager.getInstance()
                        .getResourcePackDir(),
                        "L_" + mapTitle);
                if (targetFile.exists()) {
                    FileUtil.deleteFile(targetFile);
                }
                textureFile.renameTo(targetFile);
                if (targetFile.exists()) {
                    FileUtil.deleteFile(textureFile);
                }
                FileUtil.copyFile(dpkFile, new File(textureDir, "L_" + mapTitle + ".zip"));
                objs[0] = "4,0.15";
                objs[1] = targetFile;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objs;
    }

    /**
     * Rebuilds the list for currentDir in this order: filter, sort by name ignoring case, put a
     * parent entry first unless at rootDir, then hand the list to the adapter with its selection
     * cleared.
     */
    private void refreshFileList() {
        this.fileList.clear();
        File[] files = this.currentDir
                .listFiles(new FileFilter() {
                    public boolean accept(File file) {
                        // Folders whose names start with a dot are hidden. Zip files are listed
                        // only in import mode, and only when EncryptUtil.isEcrypteFile(file, 4)
                        // returns less than 2.
                        if ((file.isDirectory() && !file.getName().startsWith("."))
                                || (textureItems == null && file.getName().endsWith(".zip") && EncryptUtil.isEcrypteFile(file, 4) < 2)) {
                            return true;
                        }
                        return false;
                    }
                });
        // listFiles returns null for a folder that cannot be read, which leaves the list empty.
        if (files != null) {
            fileList.addAll(Arrays.asList(files));
        }
        if (fileList.size() > 0) {
            // Names are compared in lower case, so "alpha" sorts before "Beta" whatever the
            // capitals are.
            Collections.sort(fileList, new Comparator() {
                public int compareNames(File lhs, File rhs) {
                    String lhsName = lhs.getName().toLowerCase();
                    String rhsName = rhs.getName().toLowerCase();
                    return lhsName.compareTo(rhsName);
                }

                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareNames((File) lhs, (File) rhs);
                }
            });
        }
        // The parent entry is added after sorting so that it always sits at index 0.
        if (this.currentDir == null || !this.currentDir.exists() || this.currentDir.equals(this.rootDir)) {
        } else
            this.fileList.add(0, this.currentDir.getParentFile());
        this.fileAdapter.setFiles(this.fileList);
        // Selections are keyed by list position (see onItemClick), so they must be cleared
        // whenever the list is rebuilt.
        fileAdapter.clearSelection();
        this.fileAdapter.setCurrentDir(this.currentDir);
        this.fileAdapter.notifyDataSetChanged();
    }

    private void exportTextures() {
        // The target folder is chosen in this order: an earlier exportDir, then currentDir, then
        // the external storage path. The method returns without feedback if none is available.
        if (exportDir == null) {
            exportDir = currentDir;
        }
        if (exportDir == null) {
            String externalStorage = StorageUtils
                    .getExternalStoragePath(this);
            if (StringUtil.isBlank(externalStorage)) {
                return;
            }
            exportDir = new File(externalStorage);
        }

        this.showProgress(getResources().getString(
                R.string.texture_export_running));
        processedCount = 0;
        successCount = 0;
        failedNames = "";
        final TexturePackManager tpm = TexturePackManager.getInstance();
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Each pack is copied from <texture dir>/<pack file name> to
                // <exportDir>/<title>.zip, overwriting nothing else in the folder.
                Set<Integer> resourcesIds = textureItems.keySet();
                final int count = resourcesIds.size();
                for (Integer rId : resourcesIds) {
                    final McResources resource = textureItems.get(rId);
                    try {
                        String mapPath = exportDir.getAbsolutePath() + File.separator + resource.getTitle() + ".zip";
                        String zipFileName = tpm.getPackFileName(resource);
                        String zipPath = tpm.getTextureDir().getAbsolutePath() + File.separator + zipFileName;
                        FileUtil.copyFile(new File(zipPath), new File(mapPath));
                        // Counters change only on the UI thread, in the order the callbacks were
                        // posted. The callback that brings processedCount up to count shows the
                        // final toast. For example, with 3 packs where the third copy throws, the
                        // failure branch runs last and shows the failure message listing
                        // failedNames.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                processedCount++;
                                successCount++;
                                if (processedCount == count) {
                                    String title = "";
                                    // With several packs the message carries the last pack's title
                                    // and the success count; with one pack it names just that
                                    // pack.
                                    if (count > 1) {
                                        title = String.format(context
                                                        .getResources()
                                                        .getString(R.string.map_export_success),
                                                "'" + resource.getTitle() + "'", successCount);
                                        ToastUtil.showToast(getApplicationContext(),
                                                title);
                                    } else {
                                        title = String
                                                .format(context
                                                                .getResources()
                                                                .getString(
                                                                        R.string.resources_export_sucdess),
                                                        "'" + resource.getTitle() + "'");
                                        ToastUtil.showToast(getApplicationContext(),
                                                title);
                                    }
                                    dismissProgress();
                                }
                            }
                        });

                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                processedCount++;
                                failedNames += resource.getTitle() + ",";
                                if (processedCount == count) {
                                    dismissProgress();
                                    String title = "";
                                    if (count > 1) {
                                        title = String.format(context
                                                        .getResources()
                                                        .getString(R.string.map_export_faild),
                                                "'" + failedNames + "'");
                                        ToastUtil.showToast(getApplicationContext(),
                                                title);
                                    } else {
                                        title = String.format(context
                                                        .getResources()
                                                        .getString(R.string.resources_export_fail),
                                                "'" + resource.getTitle() + "'");
                                        ToastUtil.showToast(getApplicationContext(),
                                                title);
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

    public void importTextures() {
        // An empty selection only shows a toast. Otherwise the work runs off the UI thread and the
        // activity closes when it ends.
        if (this.fileAdapter.getSelectedCount() == 0) {
            ToastUtil.showToastRes(context.getApplicationContext(),
                    R.string.no_data);
            return;
        }
        this.showProgress(getResources().getString(R.string.import_running));
        Engine.getInstance()
                .getExecutor().execute(
                        new Runnable() {
                            @Override
                            public void run() {
                                processedCount = 0;
                                successCount = 0;
                                failedNames = "";
                                // Selected paths are keyed by list position, and each key is
                                // looked up again through getSelectedPath.
                                Map<Integer, String> pathes = fileAdapter.getSelectedPaths();
                                Set<Integer> keys = pathes.keySet();
                                final int num = keys.size();
                                try {
                                    for (Integer index : keys) {
                                        String path = fileAdapter.getSelectedPath(index);
                                        File file = new File(path);
                                        try {
                                            boolean processed = false;
                                            if (file.exists() && !file.isDirectory()) {
                                                //zip file
                                                if (file.getName().endsWith(".zip")) {
                                                    Object[] objs = importTextureFile(file);
                                                    File fm = null;
                                                    String remark = "";
                                                    // The remark and installed folder come from
                                                    // importTextureFile; a null folder marks the file as
                                                    // failed.
                                                    if (objs != null && objs.length == 2) {
                                                        fm = (File) objs[1];
                                                        remark = objs[0].toString();
                                                    }
                                                    if (fm == null) {
                                                        processed = true;
                                                        processedCount++;
                                                        failedNames += file.getName() + ",";
                                                        Log.e("TextureImportActivity", "Fail to copy skin file! file="
                                                                + file.getAbsolutePath());
                                                        // A failure summary listing failedNames appears only
                                                        // when this was the last of several files. A single
                                                        // file gets its own failure toast instead.
                                                        if (processedCount == num && num > 1) {
                                                            ToastUtil.showToast(
                                                                    getApplicationContext(),
                                                                    String.format(
                                                                            context.getResources()
                                                                                    .getString(
                                                                                            R.string.map_import_faild),
                                                                            failedNames));
                                                            continue;
                                                        } else if (num == 1) {
                                                            ToastUtil.showToast(getApplicationContext(), "'" + file.getName() + "'"
                                                                    + getResources().getString(R.string.import_fail));
                                                        }
                                                    } else {
                                                        // The database key is the installed folder name, for
                                                        // example "L_Pack", with any ".zip" suffix removed.
                                                        String name = fm.getName();
                                                        if (name.endsWith(".zip")) {
                                                            name = name.substring(0, name.length() - 4);
                                                        }

                                                        /** 加入数据库 **/
                                                        LocalTexture localTexture = localTextureDao.findByName(name);
                                                        // An existing record with the same name is reused
                                                        // and overwritten, so importing the same pack again
                                                        // updates the record rather than adding a second
                                                        // one.
                                                        if (localTexture == null) {
                                                            localTexture = new LocalTexture();
                                                            localTexture.setName(name);
                                                        }
                                                        // The encryption type and MD5 are computed from the
                                                        // source zip, not from the unpacked folder.
                                                        localTexture.setEncryptType(EncryptUtil.isEcrypteFile(file, 2));
                                                        String md5 = new MD5().getMD5(file);
                                                        localTexture.md5 = md5;
                                                        localTexture.setRemark(remark);
                                                        localTexture.setAddress(fm.getAbsolutePath());
                                                        localTextureDao.save(localTexture);

                                                        processed = true;
                                                        processedCount++;
                                                        successCount++;
                                                        // The success toast appears on the last file. With
                                                        // several files it shows the last name plus the
                                                        // success count.
                                                        if (processedCount == num) {
                                                            String title = "";
                                                            if (num > 1) {
                                                                title = String.format(
                                                                        context.getResources()
                                                                                .getString(
                                                                                        R.string.map_import_success),
                                                                        "'" + name + "'", successCount);
                                                            } else {
                                                                title = String.format(
                                                                        context.getResources()
                                                                                .getString(
                                                                                        R.string.resources_import_sucdess),
                                                                        "'" + name + "'");
                                                            }
                                                            ToastUtil.showToast(getApplicationContext(), title);
                                                            continue;
                                                        }
                                                    }
                                                } else {
                                                    failedNames += file.getName() + ",";
                                                    Log.e("TextureImportActivity", "Selected skin file is not a png file! file="
                                                            + file.getAbsolutePath());
                                                    ToastUtil.showToast(getApplicationContext(),
                                                            getResources().getString(R.string.texture_import_tips));
                                                }
                                            } else {
                                                ToastUtil.showToast(getApplicationContext(),
                                                        getResources().getString(R.string.skin_import_tips_not_exist));
                                                failedNames += file.getName() + ",";
                                            }
                                            // Missing files and files that are not zips leave
                                            // processed false. They are counted here so that the
                                            // last-file check still fires.
                                            if (!processed) {
                                                processedCount++;
                                                if (processedCount == num && num > 1) {
                                                    ToastUtil.showToast(
                                                            getApplicationContext(),
                                                            String.format(
                                                                    context.getResources()
                                                                            .getString(
                                                                                    R.string.map_import_faild),
                                                                    failedNames));
                                                }
                                            }
                                        } catch (Exception ex) {
                                            // An exception for one file shows a failure toast
                                            // naming it, and the loop moves on to the next
                                            // selection.
                                            ToastUtil.showToast(
                                                    getApplicationContext(), "'"+
                                                    file.getName()
                                                            + "'"
                                                            + getResources()
                                                            .getString(R.string.import_fail));
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                } finally {
                                    // The dialog closes and the activity finishes after the loop,
                                    // whether the files succeeded or failed.
                                    dismissProgress();
                                    finish();
                                }
                            }
                        });

    }

    public void showProgress(String text) {
        // The dialog is created on first use and reused afterwards. Exceptions while showing it
        // are caught and printed.
        try {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(this);
            }
            loadingDialog.showMessage(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissProgress() {
        try {
            // Does nothing if the dialog was never shown.
            if (loadingDialog != null) {
                loadingDialog.dismissDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.texture_import_activity);
        this.setTitleText(getResources().getString(R.string.texture_import));
        // Reads the mode before refreshFileList, because the file filter depends on whether
        // textureItems is null.
        this.textureItems = (Map<Integer, McResources>) this.getIntent().getSerializableExtra("textureItem");
        currentDir = Environment.getExternalStorageDirectory();
        rootDir = currentDir;
        listView = (ListView) this.findViewById(R.id.files_list);
        listView.setOnItemClickListener(this);
        fileList = new LinkedList<File>();
        // The adapter must exist before refreshFileList, which pushes the list into it.
        fileAdapter = new FileListAdapter(context, fileList, true);
        listView.setAdapter(fileAdapter);
        addButton = (Button) this.findViewById(R.id.add_button);
        final TextureImportActivity activity = this;
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button imports in import mode and exports in export mode.
                if (activity.textureItems == null) {
                    activity.importTextures();
                } else {
                    activity.exportTextures();
                }
            }
        });
        localTextureDao = new LocalTextureDao(context);
        // In export mode the title, description and button label are changed to export wording.
        if (this.textureItems != null) {
            this.setTitleText(getResources().getString(R.string.texture_export));
            TextView topBar = (TextView) this.findViewById(R.id.import_desc);
            topBar.setText(getResources().getString(R.string.choose_output_dir));
            Button addButton = (Button) this.findViewById(R.id.add_button);
            addButton.setText(getResources().getString(R.string.export));
        }

        this.refreshFileList();
        textureParser = com.duowan.groundhog.mctools.activity.texture.TexturePackManager.getInstance(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Positions past the end of the list are ignored.
        if (position >= fileList.size())
            return;
        File file = fileList.get(position);
        // Folder entries, including the parent entry at index 0, open that folder. Files are
        // passed to selectPath under their list position.
        if (file.isDirectory()) {
            this.currentDir = file;
            this.refreshFileList();
        } else {
            fileAdapter.selectPath(position, file.getAbsolutePath());
            fileAdapter.notifyDataSetChanged();
        }
    }
}
