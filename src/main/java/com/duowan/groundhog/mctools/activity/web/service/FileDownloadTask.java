/*
 * Downloads one URL into filePath on an AsyncTask, resuming from the file's current length with an
 * HTTP Range request. runDownload measures the existing file and calls download, which publishes a
 * percentage of fileSize for each 1 KB chunk. reportProgress throttles these updates to the
 * listener, and onPostExecute passes the last percentage to onFinished.
 */
package com.duowan.groundhog.mctools.activity.web.service;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

public class FileDownloadTask extends AsyncTask<String, Integer, Integer>{
	/**
	 * This flag is separate from AsyncTask's own cancellation and is read only by the copy loop
	 * between chunks.
	 */
	private boolean cancelled = false;
	private String url ;
	private long fileSize;
	private String filePath;
	private DownloadListener2 listener;
	private long lastPublishTime;

	public FileDownloadTask(Context activity, String filePath,String url ,long fileSize , DownloadListener2 listener) {
		super();
		this.listener = listener;
		this.url = url;
		this.fileSize=fileSize;
		this.filePath=filePath;
	}

	private int download(String url, String fileName, long startPos) {
		int progress = 0;
		File f;
		InputStream is = null;
		RandomAccessFile fos = null;
		HttpClient c = new DefaultHttpClient();
		try {
			HttpGet get = new HttpGet(url);
			// the file is already complete
			if ((fileSize != 0) && (fileSize == startPos))
				return 100;
			get.addHeader(new BasicHeader("Range", "bytes=" + startPos + "-" + fileSize));
			HttpResponse r = c.execute(get);
			is = r.getEntity().getContent();
			if (is == null)
				throw new RuntimeException("stream is null");
			f = new File(filePath);
			fos = new RandomAccessFile(f, "");
			// Writing starts at startPos, so the new bytes extend the partial file.
			fos.seek(startPos);
			int read;
			long yetReadBytes = 0;
			byte[] buffer = new byte[1024];
			while (!cancelled && (read = is.read(buffer)) > 0) {
				fos.write(buffer, 0, read);
				yetReadBytes = yetReadBytes + read;
				// Computed in long before the cast, e.g. startPos 500000 with 500000 bytes read
				// and fileSize 2000000 gives 50.
				progress = (int) (((yetReadBytes + startPos)* 100) / fileSize);
				publishProgress(progress);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
				fos.close();
			}catch (Exception e){
				e.printStackTrace();
			}
			c.getConnectionManager().shutdown();
		}

		// Returns the last percentage reached, or 0 if nothing was written.
		return progress;
	}

	protected Integer runDownload(String... params) {
		int mProgress = 0;

		try {

			File f = new File(filePath);
			long position = 0;
			if (f.exists()) {
				position = f.length();
			}
			// The existing file's length is the resume offset. Without a file the download starts
			// at 0.
			mProgress = download(url, url.substring(url.lastIndexOf("/") + 1),position);

		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return mProgress;
	}

	public void cancel(){
		cancelled = true;
	}
	protected void onDownloadFinished(Integer result) {
		super.onPostExecute(result);
		listener.onFinished(result,url);
	}

	protected void reportProgress(Integer... values) {
		super.onProgressUpdate(values);
		// At most one update per 1.5 s reaches the listener, but 100 always passes. Because
		// lastPublishTime starts at 0, the first update passes too.
		if (System.currentTimeMillis() - lastPublishTime < 1500&& values[0] != 100)
			return;
		lastPublishTime = System.currentTimeMillis();
		listener.onProgress(values[0],url);
	}

	@Override
	protected Integer doInBackground(String... voids) {
		return runDownload(voids);
	}

	@Override
	protected void onPostExecute(Integer result) {
		onDownloadFinished(result);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		reportProgress(values);
	}

	public interface DownloadListener2 {
		void onProgress(int progress,String url);
		void onFinished(int progress,String url);
	}
}
