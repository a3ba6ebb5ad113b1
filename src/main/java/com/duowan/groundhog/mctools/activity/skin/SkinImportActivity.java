/*
 * Lets the user browse external storage either to import Minecraft skin PNGs into the app's skin
 * folder and local skin database, or to export the skins passed in through the "skinItem" intent
 * extra into a chosen directory. onCreate picks the mode from that extra, and the add button then
 * calls importSkins or exportSkins. onItemClick moves between directories through loadFileList, or
 * records tapped files in the adapter's selection map keyed by list position. Import runs on the
 * UI thread, validating, copying and recording each selected file before closing the activity.
 * Export copies cached skin files on the Engine executor thread. Both flows share finishedCount,
 * successCount and failedNames, reset at each start, and show a summary toast once finishedCount
 * reaches the item count.
 */
package com.duowan.groundhog.mctools.activity.skin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.selbezo.app.util.StorageUtils;
import com.selbezo.app.widget.LoadingDialog;
import com.selbezo.base.Engine;
import com.selbezo.core.skin.SkinCache;
import com.selbezo.model.persistence.LocalSkin;
import com.selbezo.model.persistence.McResources;
import com.selbezo.persistence.LocalSkinDao;
import com.selbezo.pesdk.mcfloat.util.EncryptUtil;
import com.selbezo.util.FileUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 皮肤导入/导出页面
 */
public class SkinImportActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener
{
    /**
     * Set to this activity in onCreate and used for resources, toasts and the adapter and DAO
     * constructors.
     */
    Context context;

    /** 目录层级结构的根目录，用户导入文件时不能上溯到根目录以上的目录 */
    File rootDir = null;

    /** 当前目录 */
    File currentDir = null;

    /** 文件适配器 */
    FileListAdapter fileAdapter = null;

    /** 文件清单 */
    private List<File> fileList;

    /**
     * Shows fileList through fileAdapter; its item clicks go to onItemClick.
     */
    ListView listView;

    Button addButton;

    /**
     * Skins to export, read from the "skinItem" extra; a non-null map is what puts the page in
     * export mode, and the worker in exportSkins iterates its keys.
     */
    private Map<Integer, McResources> skinItems = null;

    /**
     * Mirrors skinItems != null at onCreate; the button handler and the file filter test skinItems
     * directly instead.
     */
    private boolean isExportMode;

    /**
     * Gives importSkins lookup by name and save of LocalSkin records.
     */
    LocalSkinDao skinDao;

    /**
     * Created lazily by showLoading and reused for every later message.
     */
    private LoadingDialog loadingDialog;

    /**
     * Export target resolved by exportSkins before the worker starts; the worker thread reads it
     * to build each output path.
     */
    private File exportDir = null;

    /**
     * Counts items handled so far, successes and failures alike; each flow shows its summary on
     * the item that brings it up to the total, so it must be reset to 0 before every run.
     */
    int finishedCount;

    /**
     * Accumulates failed names, each followed by a comma, e.g. "a.png,b.png,", and is inserted
     * into the failure summary strings.
     */
    private String failedNames;

    /**
     * Number of items that succeeded, formatted into the multi-item success summaries.
     */
    private int successCount;

    /**
     * 判断文件是否为有效的皮肤文件
     */
    private boolean isValidSkinFile(File file)
    {
        // Stays false unless the dimension check passes, so any exception below also yields false.
        boolean isValid = false;
        Bitmap bitmap = null;
        FileInputStream in = null;
        try
        {
            in = new FileInputStream(file);
            // BitmapFactory.decodeStream returns null for data it cannot decode; getWidth then
            // throws, the catch swallows it, and the method returns false without showing the
            // invalid-skin toast.
            bitmap = BitmapFactory.decodeStream(in);
            //Minecraft皮肤文件的尺寸是64*32或64*64
            if (bitmap.getWidth() != 64 || (bitmap.getHeight() != 32 && bitmap.getHeight() != 64))
            {
                // Example: 64x32 and 64x64 pass; 128x64 fails on width and 64x48 fails on height,
                // both landing here.
                Log.e("SkinImportActivity", "SkinFile is not valid! file=" + file.getAbsolutePath());
                Toast.makeText(context, getResources().getString(R.string.skin_import_tips_invalid), Toast.LENGTH_SHORT)
                        .show();
            }
            else
            {
                isValid = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closes the stream on every path, including when decoding threw.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return isValid;
    }

    /**
     * 将待导入的皮肤文件从外部存储中复制到皮肤目录中
     *
     * @param file
     *            待导入的皮肤文件
     * @return 拷贝之后的皮肤文件
     */
    private File copyToSkinFolder(File file)
    {
        // Destination is the fixed "mctools/skin" folder under the external storage root, created
        // with any missing parents on first use.
        File skinFolder = new File(Environment.getExternalStorageDirectory(), "mctools/skin");
        if (!skinFolder.exists())
        {
            skinFolder.mkdirs();
        }
        File sourceFile = file;
        String sourceFileName = sourceFile.getName();
        // Prefixes the copy with "L_", e.g. "steve.png" becomes "mctools/skin/L_steve.png"; the
        // database name in importSkins still comes from the source name without the prefix.
        File newFile = new File(skinFolder, "L_" + sourceFileName);
        FileUtil.copyFile(sourceFile, newFile);
        return newFile;
    }

    /**
     * 加载文件列表
     */
    private void loadFileList()
    {
        // Clears in place because fileList is the same list object handed to fileAdapter in
        // onCreate.
        fileList.clear();
        SkinImportActivity activity = this;
        // 仅显示目录与皮肤文件
        File[] files = currentDir.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File file)
            {
                // Non-hidden directories are always listed; PNG files are listed only in import
                // mode and only when EncryptUtil.isEcrypteFile returns less than 2, so export mode
                // shows directories alone.
                return (file.isDirectory() && !file.getName().startsWith(".")) || (activity.skinItems == null
                        && file.getName().endsWith(".png") && EncryptUtil.isEcrypteFile(file, 2) < 2);
            }
        });

        // listFiles returns null when the directory cannot be read, leaving the list empty apart
        // from the parent entry below.
        if (files != null)
        {
            fileList.addAll(Arrays.asList(files));
        }

        if (fileList.size() > 0)
        {
            // Sorts by lowercased name so "Skins" and "skins" order together regardless of case.
            Collections.sort(fileList, new Comparator()
            {
                public int compare(Object lhs, Object rhs)
                {
                    String lhsName = ((File) lhs).getName().toLowerCase();
                    String rhsName = ((File) rhs).getName().toLowerCase();
                    return lhsName.compareTo(rhsName);
                }
            });
        }

        // 加载当前目录所属的上级目录
        if (currentDir != null && currentDir.exists() && !currentDir.equals(rootDir))
        {
            // Added after sorting so the parent always sits at position 0; at rootDir it is
            // omitted, which stops navigation above the external storage root.
            fileList.add(0, currentDir.getParentFile());
        }

        fileAdapter.setFiles(fileList);
        // Selections are keyed by position, so they are cleared whenever the listing changes or an
        // old index would point at a different file.
        fileAdapter.getSelectedPaths().clear();
        fileAdapter.setCurrentDir(currentDir);
        fileAdapter.notifyDataSetChanged();
    }

    private void exportSkins()
    {
        // The export target is currentDir, falling back to the external storage
        // path. If that path is blank the method returns before the loading dialog is shown.
        exportDir = currentDir;
        // currentDir is set in onCreate and only ever replaced by a directory from the list.
        if (exportDir == null)
        {
            String path = StorageUtils.getExternalStoragePath(this);
            if (StringUtil.isBlank(path))
            {
                return;
            }
            else
            {
                exportDir = new File(path);
            }
        }
        // Counters are reset here on the UI thread before the worker starts.
        finishedCount = 0;
        failedNames = "";
        successCount = 0;
        showLoading(getResources().getString(R.string.waitting_skin_to_output));
        // The cache is fetched once and shared by every copy in the worker.
        final SkinCache cache = SkinCache.getInstance();

        Engine.getInstance().getExecutor().execute(new Runnable()
        {

            @Override
            public void run()
            {
                // Runs on the executor thread. Each result is counted inside runOnUiThread, so
                // finishedCount, successCount and failedNames are only changed on the UI thread
                // and need no locking. The summary toast and hideLoadingDialog fire only on the
                // callback that brings finishedCount up to size.
                Set<Integer> set = skinItems.keySet();
                // size counts all keys; each non-null entry adds exactly one finishedCount
                // increment on either the success or the failure path.
                final int size = set.size();
                Iterator<Integer> ite = set.iterator();
                while (ite.hasNext())
                {
                    // b is final so the posted callbacks can read its title; the summary uses the
                    // title of whichever item completes last.
                    final McResources b = skinItems.get(ite.next());
                    if (b != null)
                    {
                        try
                        {
                            // The output name is the skin title plus ".png" in exportDir, e.g.
                            // title "Steve" exported into "/sdcard" becomes "/sdcard/Steve.png".
                            String outputFileName = exportDir.getAbsolutePath() + File.separator + b.getTitle()
                                    + ".png";
                            // The source is the cached copy of the skin, located by the cache's
                            // skin directory and the file name it derives for b.
                            String backupFilePath = cache.getSkinDir().getAbsolutePath() + File.separator
                                    + cache.getSkinFileName(b);
                            FileUtil.copyFile(new File(backupFilePath), new File(outputFileName));
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    finishedCount++;
                                    successCount++;
                                    // Example: three skins with none failed gives the multi-item
                                    // success message with the last title and successCount 3; one
                                    // skin gives the single-item message.
                                    if (finishedCount == size)
                                    {
                                        String msg = "";
                                        // Failures may already have been counted by earlier
                                        // callbacks, so the last success still reports failure
                                        // when failedNames is non-empty.
                                        if (failedNames.length() > 0)
                                        {
                                            msg = String.format(
                                                    context.getResources().getString(R.string.map_export_faild),
                                                    "'" + failedNames + "'");
                                        }
                                        else if (size > 1)
                                        {
                                            msg = String.format(context.getResources().getString(
                                                    R.string.map_export_success),
                                                    "'" + b.getTitle() + "'", successCount);
                                        }
                                        else
                                        {
                                            msg = String.format(context.getResources().getString(
                                                    R.string.resources_export_sucdess), "'" + b.getTitle() + "'");
                                        }
                                        ToastUtil.showToast(getApplicationContext(), msg);
                                        hideLoadingDialog();
                                    }
                                }
                            });

                        }
                        catch (final Exception e)
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    finishedCount++;
                                    // The title is appended before the size check so the summary
                                    // includes this item.
                                    failedNames = failedNames + b.getTitle() + ",";
                                    if (finishedCount == size)
                                    {
                                        hideLoadingDialog();
                                        String msg = "";
                                        // Example: two skins both failing gives map_export_faild
                                        // listing "'A,B,'"; a single failing skin gives
                                        // resources_export_fail with its title.
                                        if (size > 1)
                                        {
                                            msg = String.format(
                                                    context.getResources().getString(R.string.map_export_faild),
                                                    "'" + failedNames + "'");

                                        }
                                        else
                                        {
                                            msg = String.format(
                                                    context.getResources().getString(R.string.resources_export_fail),
                                                    "'" + b.getTitle() + "'");
                                        }
                                        ToastUtil.showToast(getApplicationContext(), msg);
                                    }
                                }
                            });
                            e.printStackTrace();
                        }
                    }
                }

            }
        });
    }

    /**
     * 导入选中的文件
     */
    public void importSkins()
    {
        // With nothing selected the activity stays open and no dialog is shown.
        if (fileAdapter.getSelectedPaths().size() == 0)
        {
            ToastUtil.showToastRes(context.getApplicationContext(), R.string.no_data);
            return;
        }
        showLoading(getResources().getString(R.string.import_running));
        // 获取待导入的文件列表
        Set<Integer> set = fileAdapter.getSelectedPaths().keySet();
        try
        {
            finishedCount = 0;
            successCount = 0;
            failedNames = "";
            int size = set.size();
            // Every branch increments finishedCount exactly once and then continues, so the
            // summary check on the last file always sees finishedCount == size.
            for (Integer index : set)
            {
                File file = new File(fileAdapter.getSelectedPaths().get(index));
                // Paths may no longer exist if the file was removed after it was selected.
                if (file.exists() && !file.isDirectory())
                {
                    String message = "";
                    // 导入的文件必须是png文件
                    if (!file.getName().endsWith(".png"))
                    {
                        finishedCount++;
                        failedNames = failedNames + file.getName() + ",";
                        Log.e("SkinImportActivity", "Selected skin file is not a png file! file=" + file.getAbsolutePath());
                        message = getResources().getString(R.string.skin_import_tips_not_png);
                        ToastUtil.showToast(getApplicationContext(), message);
                        // The per-file toast above always appears; the combined failure summary is
                        // added only when several files were selected.
                        if (finishedCount == size && size > 1)
                        {
                            message = String.format(context.getResources().getString(R.string.map_import_faild),
                                    failedNames);
                            ToastUtil.showToast(getApplicationContext(), message);
                        }
                        continue;
                    }
                    // 验证皮肤文件是否有效
                    if (!isValidSkinFile(file))
                    {
                        finishedCount++;
                        failedNames = failedNames + file.getName() + ",";
                        if (finishedCount == size && size > 1)
                        {
                            message = String.format(context.getResources().getString(R.string.map_import_faild),
                                    failedNames);
                            ToastUtil.showToast(getApplicationContext(), message);
                        }
                        continue;
                    }
                    // 将待导入的皮肤文件从外部存储中复制到皮肤目录中
                    File importedFile = copyToSkinFolder(file);
                    // A null result is counted as a failure and reported with the single- or
                    // multi-file import-fail string.
                    if (importedFile == null)
                    {
                        finishedCount++;
                        failedNames = failedNames + file.getName() + ",";
                        Log.e("SkinImportActivity", "Fail to copy skin file! file=" + file.getAbsolutePath());
                        if (finishedCount == size)
                        {
                            if (size > 1)
                            {
                                message = String.format(context.getResources().getString(R.string.map_import_faild),
                                        failedNames);
                            }
                            else
                            {
                                message = String.format(
                                        context.getResources().getString(R.string.resources_import_fail), failedNames);
                            }
                            ToastUtil.showToast(getApplicationContext(), message);
                        }
                        continue;
                    }
                    else
                    {
                        // 添加本地记录
                        String skinName = file.getName();
                        if (skinName.endsWith(".png"))
                        {
                            // Strips the extension, e.g. "steve.png" becomes the record name
                            // "steve".
                            skinName = skinName.substring(0, skinName.length() - 4);
                        }
                        // Reuses the record found by this name instead of creating a new one, so
                        // importing the same name again overwrites its address, encryption type
                        // and MD5 before saving.
                        LocalSkin temp = skinDao.findByName(skinName);
                        if (temp == null)
                        {
                            temp = new LocalSkin();
                            temp.setName(skinName);
                        }
                        temp.setAddress(importedFile.getAbsolutePath());
                        // The encryption type and MD5 are computed from the copied file, not the
                        // source.
                        temp.setEncryptType(EncryptUtil.isEcrypteFile(importedFile, 2));
                        MD5 md5 = new MD5();
                        temp.md5 = md5.getMD5(importedFile);
                        skinDao.save(temp);
                        // 提示成功导入皮肤文件信息
                        finishedCount++;
                        successCount++;
                        // Example: three files where the last succeeds gives map_import_success
                        // with that last file's name and the success count; a single file gives
                        // resources_import_sucdess.
                        if (finishedCount == size)
                        {
                            if (size > 1)
                            {
                                message = String.format(context.getResources().getString(R.string.map_import_success),
                                        skinName, successCount);
                            }
                            else
                            {
                                message = String.format(
                                        context.getResources().getString(R.string.resources_import_sucdess), skinName);
                            }
                            ToastUtil.showToast(getApplicationContext(), message);
                        }
                    }
                }
                else
                {
                    Log.e("SkinImportActivity", "Selected skin file does not exist!");
                    finishedCount++;
                    failedNames = failedNames + file.getName() + ",";

                    Toast.makeText(context, getResources().getString(R.string.skin_import_tips_not_exist),
                            Toast.LENGTH_SHORT).show();
                    if (finishedCount == size && size > 1)
                    {
                        String message = String.format(context.getResources().getString(R.string.map_import_faild),
                                failedNames);
                        ToastUtil.showToast(getApplicationContext(), message);
                    }
                    continue;
                }
            }
        }
        catch (Exception e)
        {
            // 提示导入皮肤文件失败信息
            ToastUtil.showToast(getApplicationContext(), getResources().getString(R.string.import_fail));
        }
        finally
        {
            // Runs on every outcome, including the generic failure toast, so the page always
            // closes after an import attempt.
            hideLoadingDialog();
            finish();
        }
    }

    public void showLoading(String message)
    {
        try
        {
            if (loadingDialog == null)
            {
                loadingDialog = new LoadingDialog(this);
            }
            // Any exception from creating or showing the dialog is printed and ignored, so a
            // dialog failure never stops the caller.
            loadingDialog.showMessage(message);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void hideLoadingDialog()
    {
        try
        {
            if (loadingDialog != null)
            {
                // Safe to call before showLoading; with no dialog created yet it does nothing.
                loadingDialog.dismissDialog();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.skin_import_activity);
        // 设置导航条标题
        setTitleText(getResources().getString(R.string.skin_import));
        // The extra is cast unchecked to a map of Integer to McResources; its absence means import
        // mode.
        skinItems = (Map<Integer, McResources>) getIntent().getSerializableExtra("skinItem");
        if (skinItems != null)
        {
            isExportMode = true;
        }
        else
        {
            isExportMode = false;
        }
        // Browsing starts at the external storage root, and rootDir marks it as the upper limit
        // for loadFileList.
        currentDir = Environment.getExternalStorageDirectory();
        rootDir = currentDir;
        listView = (ListView) findViewById(R.id.files_list);
        listView.setOnItemClickListener(this);

        // 初始化文件列表并加载到ListView中
        fileList = new LinkedList<File>();
        // The adapter holds the same fileList object that loadFileList refills in place.
        fileAdapter = new FileListAdapter(context, fileList, true);
        listView.setAdapter(fileAdapter);

        addButton = (Button) findViewById(R.id.add_button);
        final SkinImportActivity activity = this;
        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Decides the mode from skinItems at click time rather than from isExportMode.
                if (activity.skinItems == null)
                {
                    activity.importSkins();
                }
                else
                {
                    activity.exportSkins();
                }
            }
        });
        skinDao = new LocalSkinDao(context);

        // 如果是导出模式
        if (skinItems != null)
        {
            TextView descView = (TextView) findViewById(R.id.import_desc);
            setTitleText(getResources().getString(R.string.export_skin));
            descView.setText(getResources().getString(R.string.select_skin_to_output));
            Button button = (Button) findViewById(R.id.add_button);
            button.setText(getResources().getString(R.string.export));
        }
        // Runs last because it needs currentDir, rootDir, skinItems and fileAdapter all set.
        loadFileList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Ignores positions past the end of the list, such as extra rows the adapter may add.
        if (position >= fileList.size())
        {
            return;
        }
        File file = fileList.get(position);
        // Position 0 outside the root is the parent directory, so tapping it moves up a level.
        if (file.isDirectory())
        {
            currentDir = file;
            loadFileList();
        }
        else
        {
            // Selecting the same position again just rewrites its entry; nothing here removes a
            // selection except loadFileList.
            fileAdapter.getSelectedPaths().put(position, file.getAbsolutePath());
            fileAdapter.notifyDataSetChanged();
        }
    }
}
