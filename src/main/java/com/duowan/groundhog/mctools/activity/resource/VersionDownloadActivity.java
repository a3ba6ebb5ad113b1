/*
 * Downloads the APK named by the VersionItem2 intent extra, shows progress, then opens the system
 * package installer. onCreate runs downloadFile on the Engine executor. The worker writes to the
 * storage path and posts status codes to progressHandler: 0 sets the bar maximum, 1 updates
 * progress, 2 means finished and -1 means error. The handler updates the ProgressBar and, on 2,
 * installs the file. fileSize, downFileSize and filePath are fields written by the worker thread
 * and read by the handler.
 */
package com.duowan.groundhog.mctools.activity.resource;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.util.StorageUtils;
import com.selbezo.base.Engine;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.client.ClientProtocolException;

public class VersionDownloadActivity extends BaseActionBarActivity {

	private Context context;
	private ProgressBar progressBar;
	/**
	 * fileSize comes from Content-Length and downFileSize is the running byte count; both are
	 * filled in by downloadFile.
	 */
	private int fileSize;
	private int downFileSize;
	private TextView versionTextView,versionSizeView;
	private ImageView versionImageView;
	private String fileName,filePath;
	private VersionItem2 versionItem;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resource_version_download);
		context=this;
		setTitleText(getResources().getString(R.string.chinese_download));
		versionTextView=(TextView)findViewById(R.id.versionText);
		versionSizeView=(TextView)findViewById(R.id.versionSize);
		versionImageView=(ImageView)findViewById(R.id.versionImage);
		progressBar=(ProgressBar)findViewById(R.id.downloadProgressBar);
		Intent intent=getIntent();
		versionItem=(VersionItem2)intent.getSerializableExtra("versionChineseItem");
		// Without the extra, only the title is set and no download starts.
		if(versionItem!=null){
			versionTextView.setText(versionItem.getVersionName());
			versionSizeView.setText(versionItem.getVersionSize());
			final VersionDownloadActivity activity = this;
			Engine.getInstance().getExecutor().execute( new Runnable() {
				@Override
				public void run() {
					try {
						// The file goes into the storage path with a trailing slash added;
						// downloadFile adds the file name.
						activity.downloadFile(versionItem.getVersionUrl(), StorageUtils.getStoragePath() + "/");
					} catch (ClientProtocolException e) {
						activity.sendError(e.getMessage());
						e.printStackTrace();
					} catch (IOException e) {
						activity.sendError(e.getMessage());
						e.printStackTrace();
					}catch (Exception e) {
						// Any failure reaches the handler as a -1 message carrying the exception
						// message, which is shown as a toast.
						activity.sendError(e.getMessage());
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	private Handler progressHandler=new Handler(){
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					progressBar.setMax(fileSize);
					progressBar.setProgress(downFileSize);
					break;
				case 1:					
					progressBar.setProgress(downFileSize);						
					break;
				case 2:
					McInstallInfoUtil.isInstallMc(context);
					// Reached only after the read loop has finished, so filePath is set by then.
					installApk(filePath);
					break;
				case -1:
					String error = msg.getData().getString("error");
					Toast.makeText(context,error, Toast.LENGTH_SHORT).show();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Wraps a bare status code in a Message for progressHandler, which handles it on the thread
	 * the handler belongs to.
	 */
	private void sendStatus(int status){
		Message msg=new Message();
		msg.what=status;
		progressHandler.sendMessage(msg);
		
	}

	private void sendError(String error){
		Message msg=new Message();
		msg.what=-1;
		Bundle data=new Bundle();
		data.putString("error", error);
		msg.setData(data);
		progressHandler.sendMessage(msg);
	}
	
	
	public void installApk(String fileName) {
		File file = new File(fileName);
		// A missing file is only logged; no installer is opened.
		if (!file.exists()) {
			Log.i("---------软件更新之安装应用-------------", "找不到下载的软件");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	public void downloadFile(String urlStr,  String path)
			throws IOException {
        // Uses the text after the last slash, so a URL ending in "/files/pe.apk" saves as
        // "pe.apk".
        fileName = urlStr.substring(urlStr.lastIndexOf("/") + 1);
        URLConnection conn = new URL(urlStr).openConnection();
        conn.connect();
        InputStream inputStream = conn.getInputStream();
        FileOutputStream fos = null;
        try {
        fileSize = conn.getContentLength();
        // An unknown length (zero or negative) throws before any file is created. The caller's
        // catch turns the message into an error toast.
        if ( fileSize <= 0) throw new RuntimeException(getResources().getString(R.string.unknow_file_size));
        if (inputStream == null) throw new RuntimeException(getResources().getString(R.string.unknow_download_file));

        filePath = path + fileName;
        fos = new FileOutputStream(filePath);
        byte[] buffer = new byte[1024]; // 缓冲区
        downFileSize = 0;
        // Status 0 sets the bar's maximum before any progress update.
        sendStatus(0);
        int hasRead ;
        while ((hasRead = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, hasRead); // 写到本地文件
                // Adds each chunk to the total; reads of 1024, 1024 and 500 bytes give 2548.
                // Status 1 is posted once per chunk.
                downFileSize =  hasRead + downFileSize;
                sendStatus(1);
        }
        // Sent only when the stream reaches its end; an exception skips it, so no install is
        // attempted.
        sendStatus(2);
        } finally {
        // Each stream is closed in its own try, so a failure closing the input still lets the
        // output close.
        try{
               if (inputStream != null) inputStream.close();
        }catch (Exception e) {
               Log.e("tag","error: " + e.getMessage(), e);
        }
        try{
               if (fos != null) fos.close();
        }catch (Exception e) {
               Log.e("tag","error: " + e.getMessage(), e);
        }
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with onResume to report pause and resume to the analytics agent.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
