/*
 * Shows a wall of apps where each row's button starts the app, installs a downloaded APK, or
 * downloads it, depending on install state and whether the APK is in the external Download folder.
 * Download state lives in the public downloadProgress map, keyed by each app's original URL. A row
 * whose URL is in the map hides the button and shows a progress label instead. A download click
 * checks the network, the URL and storage, then enqueues a DownloadManager request. It also seeds
 * the map with "0%" and, if a handler exists, sends it message 1 after two seconds. The map is
 * public, so entries added here can be updated or removed elsewhere before the list is refreshed.
 */
package com.duowan.groundhog.mctools.activity.adapter;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.model.entity.AppWallInfo;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppWallAdapter extends BaseAdapter {

    private Context context = null;

    private List<AppWallInfo> wallApps = null;

    /**
     * Values are progress text such as "0%", appended to the label prefix. The presence of a key
     * alone switches a row into downloading mode.
     */
    public Map<String, String> downloadProgress = new HashMap<String, String>();
    /**
     * May be null; downloads are then still enqueued, but no progress entry is made and no message
     * is sent.
     */
    private Handler handler;

    public AppWallAdapter(Context context, List<AppWallInfo> wallApps, Handler handler) {
        this.context = context;
        this.wallApps = wallApps;
        this.handler = handler;
    }

    public int getCount() {
        return wallApps == null ? 0 : wallApps.size();
    }

    /**
     * Unlike getCount, this assumes the list is not null.
     */
    public Object getItem(int position) {
        return wallApps.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final AppWallInfo app = wallApps.get(position);
        AppWallViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.app_wall_item, parent, false);
            holder = new AppWallViewHolder();
            holder.actionButton = (Button) convertView.findViewById(R.id.start_or_downlaod_btn);
            holder.iconView = (ImageView) convertView.findViewById(R.id.app_icon);
            holder.nameView = (TextView) convertView.findViewById(R.id.app_name);
            holder.sizeView = (TextView) convertView.findViewById(R.id.app_size);
            holder.descView = (TextView) convertView.findViewById(R.id.app_desc);
            holder.downloadingView = (TextView) convertView.findViewById(R.id.downloading);
            convertView.setTag(holder);
        } else {
            holder = (AppWallViewHolder) convertView.getTag();
        }

        // Resolves to the same appName.apk path that the click handler checks and that the
        // download request targets under the public Downloads directory.
        File file = new File(Environment.getExternalStorageDirectory(), "Download" + File.separator + app.getName() + ".apk");

        // Example: if the map holds this URL mapped to "45%", the button is hidden and the label
        // shows the prefix followed by "45%".
        if (downloadProgress.containsKey(app.getOrgUrl())) {
            holder.actionButton.setVisibility(View.GONE);
            holder.downloadingView.setText("下载中" + downloadProgress.get(app.getOrgUrl()));
            holder.downloadingView.setVisibility(View.VISIBLE);
        } else {
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.downloadingView.setVisibility(View.GONE);
        }

        // A new listener is set on every bind, so a recycled row always acts on the app and
        // position it currently shows.
        holder.actionButton.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("deprecation")
            public void onClick(View v) {
                // For installed apps, getCode is used as the package name to fetch a launch
                // intent.
                if (app.isExitApp()) {
                    Intent intent = new Intent();
                    PackageManager pkgMag = context.getPackageManager();
                    intent = pkgMag.getLaunchIntentForPackage(app.getCode());
                    // The package has no launchable activity, so the click does nothing.
                    if (intent == null) {
                        return;
                    }
                    // NEW_TASK is needed because the context is not known to be an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    context.startActivity(intent);

                } else {
                    if (!NetToolUtil.isNetworkAvailable(context)) {// 没有网络
                        ToastUtil.showMessageRes(context.getApplicationContext(), R.string.connect_net);
                        return;
                    }

                    Uri uri = Uri.parse(app.getOrgUrl());
                    // A URL without an authority, such as a bare path, is rejected with a toast
                    // showing the bad address.
                    if (StringUtil.isBlank(uri.getAuthority())) {
                        ToastUtil.showToast(context.getApplicationContext(), "下载地址错误:" + app.getOrgUrl());
                        return;
                    }

                    // The click is reported before the storage checks, so it is counted even when
                    // the download is later refused.
                    GameUtils.reportAction(context, 3, app.getId(), 300, 1, null);

                    final File dir = new File(Environment.getExternalStorageDirectory(), "Download");
                    try {
                        // This needs mounted storage with positive free space. An exception from
                        // these checks is only printed, and the flow goes on.
                        if (NetToolUtil.isExternalStorageMounted() && NetToolUtil.getAvailableStorage() > 0l) {
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                        } else {
                            ToastUtil.showMessage(context, "外部存储不可用或存储空间不足！");
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String filepath = app.getName() + ".apk";
                    File path = new File(Environment.getExternalStorageDirectory(), "Download" + File.separator + filepath);

                    // An APK left by an earlier download opens in the package installer instead of
                    // being downloaded again.
                    if (path.exists()) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setDataAndType(Uri.fromFile(path), "application/vnd.android.package-archive");
                        context.startActivity(i);
                        return;
                    }
                    DownloadManager downloadMan = (DownloadManager) context.getSystemService(context.DOWNLOAD_SERVICE);

                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    // Both Wi-Fi and mobile data are allowed for the download.
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                    request.setMimeType("application/vnd.android.package-archive");
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filepath);
                    // The description carries the app id as a string.
                    request.setDescription(String.valueOf(app.getId()));
                    // Enqueue can throw when the system download manager is unavailable; the user
                    // then gets a toast and an event is reported.
                    try {
                        downloadMan.enqueue(request);
                        if (handler != null) {
                            downloadProgress.put(app.getOrgUrl(), "0%");
                            handler.sendEmptyMessageDelayed(1, 2000);
                        }
                    } catch (Exception e) {
                        ToastUtil.showToast(context.getApplicationContext(), "系统下载插件出现错误，无法下载");
                        StatisticsUtil.reportEvent(context.getApplicationContext(), "system_download_manager_disable", "");
                        e.printStackTrace();
                    }
                    ((AppWallInfo) getItem(position)).isDownloading = true;
                    AppWallAdapter.this.notifyDataSetChanged();
                }
            }
        });

        ImageLoader.loadImage(context, app.getImgUrl(), holder.iconView, true);// 图标
        holder.nameView.setText(app.getName());// 名字
        holder.descView.setText(app.getMcDesc());// 描述
        holder.sizeView.setText(app.getSize()); // 大小

        // Button styles: blue "start" for installed apps, yellow "install" when the APK exists,
        // and green "download" otherwise.
        if (app.isExitApp()) {
            holder.actionButton.setBackgroundResource(R.drawable.blue_btn_radius_style);
            holder.actionButton.setText(R.string.btn_start);
        } else {

            if (file.exists()) {
                holder.actionButton.setBackgroundResource(R.drawable.yellow_btn_radius_style);
                holder.actionButton.setText("安装");
            } else {
                holder.actionButton.setBackgroundResource(R.drawable.green_btn_radius_style);
                holder.actionButton.setText("下载");
            }
        }

        return convertView;
    }

    private class AppWallViewHolder {
        private Button actionButton;
        private ImageView iconView;
        private TextView nameView;
        private TextView descView;
        private TextView sizeView;
        private TextView downloadingView;
    }
}
