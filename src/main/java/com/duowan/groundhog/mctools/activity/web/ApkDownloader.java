/*
 * Hands an APK download to the system DownloadManager. It makes sure the public "download"
 * directory exists and deletes any earlier temp.apk there. It then enqueues a request that writes
 * to that same fixed name and keeps a notification visible until the download completes. If
 * enqueuing throws, the user gets a toast and a statistics event is recorded instead.
 */
package com.duowan.groundhog.mctools.activity.web;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.ToastUtil;

import java.io.File;

public class ApkDownloader {
	private Context context;

	public ApkDownloader(Context activity) {
		this.context = activity;
	}

	public void downloadApk(String apkUrl) {
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		String filepath = ensurePublicDirectory("download");
		// Clears the previous temp.apk, because every call downloads to this one fixed path.
		File mapFile = new File(filepath + "/temp.apk");
		if (mapFile.exists()) {
			mapFile.delete();
		}
		DownloadManager.Request downloadRequest = new DownloadManager.Request(Uri.parse(apkUrl));
		downloadRequest.setDestinationInExternalPublicDir("download", "temp.apk");
		downloadRequest.allowScanningByMediaScanner();
		downloadRequest.setTitle("");
		downloadRequest.setDescription("应用正在下载中, 请稍后");
		downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		try {
			downloadManager.enqueue(downloadRequest);
		} catch (Exception e) {
			ToastUtil.showToast(context, "系统下载插件出现错误，无法下载");
			StatisticsUtil.onEvent(context, "system_download_manager_disable", "");
		}

	}

	/**
	 * 确保公共目录存在，返回其绝对路径
	 */
	private String ensurePublicDirectory(String type) {
		// The directory is created only when it is missing or is not a directory, and the absolute
		// path is returned either way.
		File dir = Environment.getExternalStoragePublicDirectory(type);
		if (!dir.exists() || !dir.isDirectory()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
}
