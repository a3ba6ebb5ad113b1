/*
 * Drives the game-download panel: it binds the layout's title, version, progress and button views
 * and routes button clicks to the DownloadManager2 singleton, which holds the download task and a
 * state code. Progress and completion come back through the DownloadListener2 callbacks, which
 * redraw the size text and bar; completion clears the task and opens the package installer on the
 * apk. Each state code chosen in onClick is both stored in DownloadManager2 and passed to
 * updateButtons.
 */
package com.duowan.groundhog.mctools.activity.switchversion;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.selbezo.app.widget.CustomLayoutDialog;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ToastUtil;

import java.io.File;

/**
 * 说明：下载界面
 */

public class DownloadPanel implements View.OnClickListener,FileDownloadTask.DownloadListener2 {
    public static String DOWNLOAD_URL = "https://adl.netease.com/d/g/mc/c/pe";
    public static String APK_NAME = "mcpe_netease.apk";

    private TextView descText;
    private TextView versionText;
    private View versionLayout;
    private View rootView;
    private Activity activity;
    private File apkFile;
    /**
     * Formatted total size, used as the denominator of the progress text and as the whole text
     * after a cancel.
     */
    private String totalSizeText;
    private Button installButton;
    private Button startButton;
    private Button cancelButton;
    private ProgressBar progressBar;
    private TextView instructionText;
    private TextView titleText;

    public DownloadPanel(Activity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
        // Builds the fixed target path; with external storage at /sdcard it becomes
        // /sdcard/Download/mcpe_netease.apk, and this one File is used by download, install, the
        // start-button check and cancel.
        String apkPath = String.format("%s/%s/%s", Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS, APK_NAME);
        apkFile = new File(apkPath);
        initViews();
    }

    private void initViews() {
        titleText = (TextView) rootView.findViewById(R.id.tv_title);
        versionText = (TextView) rootView.findViewById(R.id.mc_version);
        versionLayout = rootView.findViewById(R.id.mc_version_layout);
        instructionText = (TextView) rootView.findViewById(R.id.version_instruction);
        descText = (TextView) rootView.findViewById(R.id.tv_desc);
        installButton = (Button) rootView.findViewById(R.id.btn_install);
        startButton = (Button) rootView.findViewById(R.id.btn_start);
        cancelButton = (Button) rootView.findViewById(R.id.btn_cancle);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        View downloadMcLayout = rootView.findViewById(R.id.download_mc_layout);
        // A stored setting decides whether the download section shows at all; GONE also removes
        // its layout space.
        if (SettingsStore.isDownloadMcUiShown(MyApplication.getContext())) {
            downloadMcLayout.setVisibility(View.VISIBLE);
        } else {
            downloadMcLayout.setVisibility(View.GONE);
        }
        installButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        String allVersions = "当前游戏版本：";
        allVersions += Html.fromHtml(String.format("<font size=\"14\">%s</font>", activity.getResources().getString(R.string.label_uninstall)));
        versionText.setText(allVersions);
        instructionText.setText("没有安装“我的世界”游戏，请先安装再使用功能");
        // Registered after setOnClickListener(this), this listener replaces it for the install
        // button, so a tap opens the market search directly.
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMarket();
            }
        });
    }

    private void installApk() {
        try {
            // On Android N and later a file URI handed to another app is rejected, so the apk is
            // shared through the FileProvider authority with a read grant; older versions use the
            // plain file URI with FLAG_ACTIVITY_NEW_TASK.
            Intent installApkIntent=new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                installApkIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                installApkIntent.setDataAndType(FileProvider.getUriForFile(activity,"com.duowan.groundhog.mctools.fileProvideR",apkFile),"application/vnd.android.package-archive");
            } else {
                installApkIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                installApkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            activity.startActivity(installApkIntent);
        } catch (Exception e) {
            ToastUtil.show(activity, e.getMessage());
        }
    }

    /**
     * Called when the download finishes; the work is posted to the UI thread because it touches
     * views.
     */
    public void onComplete() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Drops the finished task so a later start-button tap either installs the existing
                // file or starts a new download, rather than pausing a task.
                if (DownloadManager2.getInstance().getTask() != null) {
                    DownloadManager2.getInstance().getTask().cancel(true);
                    DownloadManager2.getInstance().clearTask();
                }
                descText.setText(Html.fromHtml(String.format("<font color=\"#80c26a\">%s</font>/%s", totalSizeText, totalSizeText)));
                progressBar.setProgress(100);
                installApk();
            }
        });
    }

    /**
     * Maps a state code to visibility: 2 (set after a pause) shows the start background, 1 and 3
     * (3 is set after a start) the pause background, 0 shows the controls without touching the
     * background, and 4 hides everything but the install button; any other value leaves the views
     * as they are.
     */
    public void updateButtons(int state) {
        if (state == 2) {
            startButton.setBackgroundResource(R.drawable.btn_start_background);
            installButton.setVisibility(View.GONE);
            startButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else if (state == 1 || state == 3) {
            startButton.setBackgroundResource(R.drawable.btn_pause_background);
            installButton.setVisibility(View.GONE);
            startButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else if (state == 0) {
            installButton.setVisibility(View.GONE);
            startButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }  else if (state == 4) {
            installButton.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    public void updateProgress(int bytesDone, int percent) {
        // Renders downloaded over total with the downloaded part in green; for percent 40 the bar
        // is set to 40 while the text shows the formatted byte count over totalSizeText.
        descText.setText(Html.fromHtml(String.format("<font color=\"#80c26a\">%s</font>/%s", ResourceCache.formatSize(bytesDone), totalSizeText)));
        progressBar.setProgress(percent);
    }

    @Override
    public void onProgress(int bytesDone, int percent, String url) {
        updateProgress(bytesDone, percent);
    }

    public void release() {

    }

    /**
     * First tries a market search for the game; if no activity handles it, opens any app-market
     * launcher in a new task, and a second failure is swallowed so the tap does nothing.
     */
    public void openMarket() {
        try {
            Intent myWorldIntent = new Intent(Intent.ACTION_VIEW);
            myWorldIntent.setData(Uri.parse("market://search?q=我的世界"));
            activity.startActivity(myWorldIntent);
        } catch (Exception e1) {
            try {
                Intent openInMarket = new Intent(Intent.ACTION_MAIN);
                openInMarket.addCategory(Intent.CATEGORY_APP_MARKET);
                openInMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(openInMarket);
            } catch (Exception e2) {
            }
        }
    }

    @Override
    public void onClick(View v) {
        int state;
        switch (v.getId()) {
            case R.id.btn_install:

                // On Wi-Fi the market opens at once; otherwise a confirmation dialog is shown
                // whose confirm button leads to the same openMarket call.
                if (NetToolUtil.isWifiConnected(activity)) {
                    openMarket();
                } else {
                    CustomLayoutDialog dialog = new CustomLayoutDialog(activity, R.layout.download_mcpe_netease, R.style.loading_dialog);
                    dialog.setCallback(new InstallDialogListener(this, dialog));

                    dialog.show();
                }
                break;
            case R.id.btn_start:
                // A finished download whose file still exists is installed instead of restarted;
                // the early return leaves the stored state unchanged.
                if (DownloadManager2.getInstance().getPercent() == 100 && apkFile.exists()) {
                    installApk();
                    return;
                }

                // With a task present the tap pauses: the task is cancelled and cleared, giving
                // state 2; with none it starts a new download into apkFile, giving state 3.
                if (DownloadManager2.getInstance().getTask() != null) {
                    DownloadManager2.getInstance().getTask().cancel();
                    DownloadManager2.getInstance().getTask().cancel(true);
                    DownloadManager2.getInstance().clearTask();
                    state = 2;
                } else {
                    DownloadManager2.getInstance().startDownload(apkFile);
                    state = 3;
                }
                DownloadManager2.getInstance().setState(state);
                updateButtons(state);
                break;
            case R.id.btn_cancle:
                if (DownloadManager2.getInstance().getTask() != null) {
                    DownloadManager2.getInstance().getTask().cancel();
                    DownloadManager2.getInstance().getTask().cancel(true);
                    DownloadManager2.getInstance().clearTask();
                }
                // Cancel discards the partial or complete file and resets the text to the total
                // size, then state 4 brings back only the install button.
                apkFile.delete();
                descText.setText(totalSizeText);
                state = 4;
                DownloadManager2.getInstance().setState(state);
                updateButtons(state);
                break;
        }
    }
}
