/*
 * Downloads an update APK on an AsyncTask and reports the outcome to an UpdateController.
 * onPreExecute asks the controller to prepare and stores the answer in hasStarted. doInBackground
 * then streams the URL into a file under the external download folder, publishing a percentage
 * after each chunk. onPostExecute turns the returned status string into controller calls or a
 * toast, checking the controller's cancel flag again.
 */
package com.selbezo.core.update;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.selbezo.core.R;
import com.selbezo.model.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Describe:异步下载转化对象
 */
public class ApkDownloadTask extends AsyncTask {
	private Context context;
	private UpdateApkInfo apkInfo;
	private String downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Constant.apkSaveDir;
	private String apkFilePath = null;
	private boolean hasStarted = false;
	private UpdateController controller = null;

	public ApkDownloadTask(Context ctx, UpdateApkInfo apkInfo) {
		this.context = ctx;
		this.apkInfo = apkInfo;
		// Field initializers run before the constructor body, so downloadDir is already set when
		// the file path is built from it.
		this.apkFilePath = downloadDir + "/" + apkInfo.getApkName();
		this.controller = new UpdateController(ctx, apkInfo, downloadDir);
	}

	// 下载结果
	protected String download(Integer... a) {
		// Status strings: "fail" for missing info or any exception, "netfail" for a missing URL,
		// "" when preparation did not start the download, and "success" when the read loop ends,
		// including a break on cancel.
		String reStr = "fail";
		if (null == apkInfo) {
			return reStr;
		}
		if(null == apkInfo.getApkDownloadUrl()){
			return "netfail";
		}
		// hasStarted comes from onPreExecute, which AsyncTask runs before doInBackground.
		if (apkInfo != null && hasStarted) {
			// 创建目录
			File file = new File(downloadDir);
			if (!file.exists()) {
				file.mkdirs();
			}

			InputStream is = null;
			FileOutputStream fos = null;
			try {
				URL url = new URL(apkInfo.getApkDownloadUrl());
				// 创建连接
				URLConnection conn = url.openConnection();
				is = conn.getInputStream();
				// 获取文件大小
				int apkLength = conn.getContentLength();
				// 创建文件
				fos = new FileOutputStream(new File(apkFilePath));

				byte buf[] = new byte[1024];
				int count = 0;

				do {
					if (controller.isCanceled()) {
						break;
					}
					//读取流
					int readCount = is.read(buf);
					if (readCount == -1) {
						break;
					}
					count += readCount;
					// Example: apkLength 2048 and count 1024 give 50; a length of -1, returned
					// when the size is unknown, gives 0 for every chunk.
					int progressPercent = apkLength > 0 ? (int) (((float) count / apkLength) * 100) : 0;
					//更新进度
					publishProgress(new Integer[] { progressPercent });
					// 写入文件
					fos.write(buf, 0, readCount);
				} while (true);
				fos.flush();
				reStr = "success";
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					// A close failure overrides an earlier "success".
					reStr = "fail";
				}
			}
		} else {
			reStr = "";
		}
		return reStr;
	}

	/**
	 * 资源下载结束的工作
	 * @param result 下载结果 success表示下载成功，其它代表下载失败
	 */
	protected void onDownloadResult(String result) {
		controller.onDownloadEnd();
		// A cancelled download is never reported as downloaded, even if the loop ended normally;
		// "fail" and "" only end the download.
		if (!controller.isCanceled() && "success".equals(result)) {
			//已下载完成
			controller.onDownloadSuccess();
			controller.onApkDownloaded(apkFilePath);
		} else if("netfail".equals(result)){
			Toast.makeText(context, R.string.connect_server_fail_tip,Toast.LENGTH_LONG).show();
		}
		super.onPostExecute(result);
	}

	/**
	 * 等待进度回调函数处理
	 */
	protected void onDownloadProgress(Integer... values) {
		controller.updateProgress(values);
		super.onProgressUpdate(values);
	}

	/**
	 *  下载异步线程任务，非UI线程
	 */
	@Override
	protected Object doInBackground(Object[] params) {
		// The Integer values passed to execute are never read by download.
		return download((Integer[]) params);
	}

	/**
	 * 资源下载结束的工作
	 */
	@Override
	protected void onPostExecute(Object result) {
		onDownloadResult((String) result);
	}

	/**
	 * 开始前的工作
	 */
	@Override
	protected void onPreExecute() {
		hasStarted = controller.prepareDownload();
		if (apkInfo != null && hasStarted) {
			controller.setDownloading(true);
		}
		super.onPreExecute();
	}

	/**
	 * 等待进度回调函数处理
	 */
	@Override
	protected void onProgressUpdate(Object[] values) {
		onDownloadProgress((Integer[]) values);
	}
}
