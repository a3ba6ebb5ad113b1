/*
 * Downloads the update APK on a plain worker thread, taking the info and folder from an
 * UpdateController and reporting through a Handler. The Handler is created with the object, so its
 * messages run on the Looper of the constructing thread: message 1 pushes progressPercent and
 * message 2 reports the finished file path. After the loop or a caught IO error, run calls
 * onDownloadEnd on the worker thread.
 */
package com.selbezo.core.update;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Describe:下载线程
 */
public class ApkDownloadThread extends Thread {
	private String downloadDir = null;
	private String apkFilePath = null;
	private UpdateApkInfo apkInfo;
	private UpdateController controller = null;
	private int progressPercent;

	/*
	 * 表示更新进度
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// progressPercent is read when the message is handled, not when it was sent, so
				// queued messages all show the newest value.
				controller.updateProgress(new Integer[] { progressPercent });
				break;
			case 2:
				controller.onApkDownloaded(apkFilePath);
				break;
			}
		}
	};

	public ApkDownloadThread(UpdateController ctrl) {
		this.apkInfo = ctrl.getApkInfo();
		this.downloadDir = ctrl.getDownloadDir();
		this.apkFilePath = downloadDir + "/" + apkInfo.getApkName();
		this.controller = ctrl;
	}

	@Override
	public void run() {
		try {
			// Without mounted external storage nothing is downloaded and only onDownloadEnd runs.
			if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
				URL url = new URL(apkInfo.getApkDownloadUrl());
				// 创建连接
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				// 获取文件大小
				int apkLength = conn.getContentLength();
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					is = conn.getInputStream();

					File file = new File(downloadDir);
					// 创建目录
					if (!file.exists()) {
						file.mkdirs();
					}
					// 创建文件
					fos = new FileOutputStream(new File(apkFilePath));

					int count = 0;
					byte buf[] = new byte[1024];

					do {
						int readCount = is.read(buf);
						if (readCount > 0) {
							count += readCount;
						}
						// With an unknown length of -1, progressPercent keeps its previous value,
						// 0 at first.
						if (apkLength > 0) {
							progressPercent = (int) (((float) count / apkLength) * 100);
						}
						// 更新进度
						handler.sendEmptyMessage(1);
						// End of stream is the only place message 2 is sent, so a cancelled
						// download never reports a file.
						if (readCount <= 0) {
							handler.sendEmptyMessage(2);
							break;
						}
						// 写入文件
						fos.write(buf, 0, readCount);
					} while (!controller.isCanceled());// 循环读取流
				} finally {
					// Nested finally blocks ensure a failing file close still closes the stream
					// and disconnects.
					try {
						if (fos != null) {
							fos.close();
						}
					} finally {
						try {
							if (is != null) {
								is.close();
							}
						} finally {
							conn.disconnect();
						}
					}
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.controller.onDownloadEnd();
	}
}
