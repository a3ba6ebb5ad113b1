/*
 * Makes sure the video player's native libraries are present by fetching them as a zip archive,
 * checking it and unpacking it into an app-private directory, while a dialog shows progress and a
 * Handler receives the outcome. checkAndDownload needs network, then gets a CPU type and a
 * download URL through two nested VersionManager callbacks. downloadFile streams the archive,
 * sends percent messages, checks it against a Content-MD5 header when one is present, unzips and
 * deletes it, and sets the static nativeLibsReady once both libraries exist. Handler messages
 * carry either a percent or a DownloadResultType code. showDownloadDialog builds the dialog once
 * and afterwards only refreshes its percent text.
 */
package com.duowan.groundhog.mctools.activity.baiduvideo;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.cyberplayer.core.BVideoView;
import com.baidu.cyberplayer.utils.VersionManager;
import com.duowan.groundhog.mctools.R;
import com.selbezo.apiutil.MD5;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.FileUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VideoReadyHandler {

    /**
     * Passed together with secretKey to both VersionManager requests in checkAndDownload.
     */
    public static String apiKey = "YOUR_API_KEY";
    public static String secretKey = "YOUR_SECRET_KEY";

    private Context context;
    private Handler resultHandler;
    public Dialog progressDialog;
    private String downloadDir;
    /**
     * Static and reassigned by every constructor call, so librariesExist and BVideoView use the
     * directory of the most recently built instance.
     */
    public static String cacheDir;
    /**
     * Set true only in downloadFile, once both libraries are found; nothing here resets it.
     */
    public static boolean nativeLibsReady = false;
    private final String cyberLibName = "libcyberplayer.so";
    private final String cyberCoreLibName = "libcyberplayer-core.so";
    private final String zipFileName = "videoso.zip";
    /**
     * Timeout in milliseconds (60 000), passed to both VersionManager requests.
     */
    private int timeout = 60 * 1000;

    public VideoReadyHandler(Context context, Handler resultHandler) {
        this.context = context;
        this.resultHandler = resultHandler;
        downloadDir = Environment.getExternalStoragePublicDirectory("mctools/files").getAbsolutePath();
        File dir = new File(downloadDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // An app-private directory that receives both the downloaded zip and the unpacked
        // libraries.
        cacheDir = this.context.getDir("files", Context.MODE_PRIVATE).getAbsolutePath();

        File cacheDirFile = new File(cacheDir);
        if (!cacheDirFile.exists()) {
            cacheDirFile.mkdirs();
        }
    }

    /**
     * 下载文件，校验 MD5 后解压到 cacheDir
     */
    public int downloadFile(String url, File saveFile) {
        // Returns a DownloadResultType code: sucess only when the archive unpacks, and faild for a
        // non-200 status, a missing body, an MD5 mismatch, an unzip error or a network error.
        HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);
        int resultCode = -1;
        InputStream input = null;
        OutputStream out = null;
        try {
            HttpResponse response = client.execute(get);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                Header[] headers = response.getHeaders("Content-MD5");
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    long length = entity.getContentLength();
                    input = entity.getContent();
                    out = new FileOutputStream(saveFile.getAbsoluteFile());
                    byte[] buffer = new byte[1024];
                    int total = 0;
                    int l = 0;
                    int percent = 0;
                    while ((l = input.read(buffer)) != -1) {
                        total += l;
                        out.write(buffer, 0, l);
                        // Percent of the declared content length; for example, 512 of 2048 bytes
                        // gives 25. Each read is checked, so a multiple of 5 that holds over
                        // several reads is sent several times, and a multiple jumped over between
                        // reads (24 to 26) is never sent.
                        percent = (int) (((float) total / (float) length) * 100);
                        // progress is reported only below 95%
                        if (percent < 95) {
                            if (percent % 5 == 0) {
                                if (resultHandler != null) {
                                    resultHandler.sendEmptyMessage(percent);
                                }
                            }
                        }
                    }
                    if (headers != null && headers.length > 0) {
                        try {
                            // Header.toString yields the name, a colon and the value, so the part
                            // after the colon is the expected digest. On a mismatch the file is
                            // deleted and faild is returned before unzipping, and the outer
                            // finally still closes both streams.
                            String md5 = headers[0].toString().split(":")[1].trim();
                            if (!md5.equals(new MD5().getMD5(saveFile))) {
                                saveFile.delete();
                                resultCode = DownloadResultType.faild.getCode();
                                return resultCode;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    try {
                        FileUtil.unzip(saveFile, cacheDir);
                        resultCode = DownloadResultType.sucess.getCode();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        resultCode = DownloadResultType.faild.getCode();
                    } finally {
                        FileUtil.deleteFile(saveFile);
                        if (librariesExist()) {
                            BVideoView.setNativeLibsDirectory(cacheDir);
                            nativeLibsReady = true;
                        }
                    }
                } else {
                    resultCode = DownloadResultType.faild.getCode();
                }
            } else {
                resultCode = DownloadResultType.faild.getCode();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            resultCode = DownloadResultType.faild.getCode();

        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                }
            }
            // A zero timeout closes every idle pooled connection of this one-off client.
            client.getConnectionManager().closeIdleConnections(0, TimeUnit.SECONDS);
        }
        return resultCode;
    }


    public enum DownloadResultType {
        reTry(500, "reTry"),
        sucess(200, "sucess"),
        faild(201, "faild"),
        noSupport(202, "noSupport");
        private String name;
        private int code;

        private DownloadResultType(int code, String name) {
            this.name = name;
            this.code = code;
        }

        /**
         * Reverse lookup by code. An unknown code, such as a percent value, returns "error".
         */
        public static String getName(int code) {
            for (DownloadResultType t : DownloadResultType.values()) {
                if (t.getCode() == code) {
                    return t.name;
                }
            }
            return "error";
        }

        public int getCode() {
            return code;
        }

        public String getName() {
            return name;
        }
    }

    public TextView tipText;

    /**
     * 显示下载对话框
     */
    public void showDownloadDialog(final Context context, int process) {
        try {
            if (progressDialog == null) {
                progressDialog = new Dialog(context, R.style.loading_dialog);
                progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                WindowManager wm = (WindowManager) context
                        .getSystemService(Context.WINDOW_SERVICE);
                int width = wm.getDefaultDisplay().getWidth();
                // Width is the display width less 40 pixels, and the height wraps the content.
                progressDialog.getWindow().setLayout(
                        width - 40,
                        WindowManager.LayoutParams.WRAP_CONTENT);
                View view = LayoutInflater.from(context).inflate(
                        R.layout.check_box_dialog, null);
                progressDialog.setContentView(view);
                view.findViewById(R.id.tip).setVisibility(View.GONE);
                tipText = (TextView) view.findViewById(R.id.tip_txt);
                tipText.setText(context.getResources().getString(R.string.videoso_download_tip));
                tipText.setTextSize(18);
                final Button confirmButton = (Button) view.findViewById(R.id.confirm);
                final Button cancelButton = (Button) view.findViewById(R.id.cancle);
                cancelButton.setVisibility(View.VISIBLE);
                confirmButton.setText(context.getResources().getString(R.string.confirm));
                cancelButton.setText(context.getResources().getString(R.string.dialog_check_cancel));
                if (process == -2) {
                    tipText.setText(context.getResources().getString(R.string.videso_download_retry));
                }

                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirm replaces the tip with 0%, hides both buttons so this dialog
                        // cannot start a second download, and calls checkAndDownload.
                        tipText.setText(String.format(context.getResources().getString(R.string.videoso_downloading_tip), "0%"));
                        confirmButton.setVisibility(View.GONE);
                        cancelButton.setVisibility(View.GONE);
                        checkAndDownload();
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing the field lets the next showDownloadDialog call build a fresh
                        // dialog.
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                });
            } else {
                if (tipText != null && process >= 0) {
                    tipText.setText(String.format(context.getResources().getString(R.string.videoso_downloading_tip), process + "%"));
                }
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean librariesExist() {
        boolean exists = false;
        // Both libraries must be present in cacheDir; if only one exists, the result is false.
        if (new File(cacheDir + File.separator + cyberLibName).exists() &&
                new File(cacheDir + File.separator + cyberCoreLibName).exists()) {
            exists = true;
        }

        return exists;
    }

    public void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void checkAndDownload() {

        try {
            // Without network only a toast is shown, and the handler gets no message.
            if (!NetToolUtil.isNetworkAvailable(context)) {
                ToastUtil.showToast(context.getApplicationContext(), R.string.no_wifi);
                return;
            }
            VersionManager mInstance = VersionManager.a();
            mInstance.a(timeout, apiKey, secretKey, new VersionManager.a_2() {
                @Override
                public void a(VersionManager.CPU_TYPE cpuType, int cpuErrorCode) {
                    // A non-zero error code from the first callback ends with noSupport; a zero
                    // code passes the reported cpuType on to the URL request.
                    if (cpuErrorCode == 0) {
                        VersionManager mInstance = VersionManager.a();
                        mInstance.a(timeout, cpuType, apiKey, secretKey, new VersionManager.b_2() {
                            @Override
                            public void a(String url, int errorCode) {
                                Log.i("vrh", "arg0:" + url);
                                // A blank URL or a non-zero code also gives noSupport. Otherwise
                                // the zip is downloaded into cacheDir, blocking inside this
                                // callback, and its result code is sent.
                                if (errorCode == 0 && !StringUtil.isBlank(url)) {
                                    File saveFile = new File(cacheDir + File.separator, zipFileName);
                                    int result = downloadFile(url, saveFile);
                                    if (resultHandler != null) {
                                        resultHandler.sendEmptyMessage(result);
                                    }
                                } else {
                                    if (resultHandler != null) {
                                        resultHandler.sendEmptyMessage(DownloadResultType.noSupport.getCode());
                                    }
                                }
                            }
                        });
                    } else {
                        if (resultHandler != null) {
                            resultHandler.sendEmptyMessage(DownloadResultType.noSupport.getCode());
                        }
                    }
                }
            });
        } catch (Exception ex) {
            // Any exception raised while starting the requests is reported as noSupport.
            ex.printStackTrace();
            if (resultHandler != null) {
                resultHandler.sendEmptyMessage(DownloadResultType.noSupport.getCode());
            }
        }
    }

}
