/*
 * Shows a web game hall in a web view and gives the page a JavaScript bridge through which it
 * lists, downloads, installs, launches and uninstalls game APKs. A static init call stores app ids
 * and the login token in Constants and starts the activity. onCreate then loads the hall URL,
 * taken from the intent or fetched from a server on a background thread. Downloads go through the
 * system DownloadManager into one fixed folder. A content observer, a download-complete receiver
 * and a package receiver turn system events into messages for downloadHandler, which is where the
 * page's JavaScript callbacks are invoked. mApkMap is shared by worker threads, receivers and the
 * handler, and the receivers only report package names found in it.
 */
package com.melvator.boxgamenative;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvator.boxgamenative.model.GameHallUrlRespone;
import com.melvator.boxgamenative.util.AppInstaller;
import com.melvator.boxgamenative.util.Constants;
import com.melvator.boxgamenative.util.ExecutorUtil;
import com.melvator.boxgamenative.util.LogUtil;
import com.melvator.boxgamenative.util.SharedPreUtils;
import com.melvator.boxgamenative.util.ToastUtils;
import com.melvator.boxgamenative.util.UMHybrid;
import com.melvator.boxgamenative.util.UmengReportData;
import com.melvator.boxgamenative.util.Util;
import com.melvator.boxgamenative.web.X5WebView;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainWebActivity extends AppCompatActivity {

    private static final String TAG = "MainWebActivity";

    /**
     * Name under which JsInterface is exposed to page scripts; onPageFinished registers it again
     * under the same name after every page load.
     */
    private static final String JS_INTERFACE_NAME = "boxgamenative";

    /**
     * Folder for downloaded APKs. isInDownloadFolder, downloadFile and the not-installed scan
     * build paths from it, while DownloadManager is given the relative "/BoxGame/Download", so the
     * two spellings have to be changed together.
     */
    static String sDownloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BoxGame/Download";

    private static final int REQUEST = 1;
    /**
     * Message codes for downloadHandler; each case casts obj differently: a JSONArray for 10, 13
     * and 14, and a Bundle for 11 and 12.
     */
    private static final int UPDATE_GAME_INSTALLED = 10;
    private static final int UPDATE_DOWNLOAD_FINISH = 11;
    private static final int UPDATE_DOWNLOAD_ERROR = 12;
    private static final int UPDATE_DOWNLOAD_PROGRESS = 13;
    private static final int UPDATE_GAME_NOT_INSTALLED = 14;

    /**
     * Package name to local APK path. isGameInstalled adds names with an empty path, and the
     * download-finish case adds the real path. It is written from executor threads and read by
     * receivers, hence the synchronized wrapper.
     */
    Map<String, String> mApkMap = Collections.synchronizedMap(new HashMap<String, String>());
    Handler downloadHandler;
    /**
     * Set in onDestroy and cleared in onResume; progress messages are dropped while it is true.
     */
    private boolean hasStop;

    Context mContext;
    X5WebView mWebView;
    private LinearLayout mConnectErrorLayout;

    private JsInterface mJsInterface;
    /**
     * Set by init; the value "yydebug" selects the test host in getGameHallUrl, and the value is
     * sent to the page as the last field of initWeb. onDestroy clears it.
     */
    static String sChannel;

    public MainWebActivity() {
        // Created in the constructor so it exists before onCreate hands it to the content
        // observer; a Handler built without a Looper argument runs on the looper of the thread
        // that constructs the activity.
        downloadHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case UPDATE_GAME_INSTALLED:
                        JSONArray result = (JSONArray) msg.obj;
                        if (mWebView != null && result != null) {
                            // The array's JSON text is spliced into the call as a literal, e.g.
                            // isGameInstalledCallBack([{"packageName":"a","apkStatus":3,...}]).
                            mWebView.loadUrl("javascript:isGameInstalledCallBack(" + result.toString() + ")");
                        }
                        // After the page gets the list, the first entry with apkStatus 3
                        // (downloading) starts one progress poll; the break stops the scan at that
                        // entry so only one poll is started per message.
                        if (result != null && result.length() > 0) {
                            int size = result.length();
                            for (int i = 0; i < size; ++i) {
                                try {
                                    JSONObject jsonObject = result.getJSONObject(i);
                                    if (jsonObject != null) {
                                        int apkStatus = jsonObject.getInt("apkStatus");
                                        if (apkStatus == 3) {
                                            getDownloadStatus();
                                            break;
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    case UPDATE_GAME_NOT_INSTALLED:
                        JSONArray notInstalledGames = (JSONArray) msg.obj;
                        if (mWebView != null && notInstalledGames != null) {
                            mWebView.loadUrl("javascript:getNotInstalledGamesCallBack(" + notInstalledGames.toString() + ")");
                        }
                        break;
                    case UPDATE_DOWNLOAD_ERROR:
                        // The Bundle comes from checkApkMd5; only its url is handed to the page,
                        // which identifies the failed item by it.
                        if (msg.obj != null) {
                            Bundle bundle = (Bundle) msg.obj;
                            String url = bundle.getString("url");
                            if (mWebView != null) {
                                mWebView.loadUrl("javascript:downloadError('" + url + "')");
                            }
                        }
                        break;
                    case UPDATE_DOWNLOAD_FINISH:
                        if (msg.obj != null) {
                            Bundle bundle = (Bundle) msg.obj;
                            String path = bundle.getString("apkPath");
                            String pckName = null;
                            // Package name from the file name, e.g.
                            // ".../BoxGame/Download/com.a.game.apk" gives "com.a.game" (after the
                            // last slash, minus the 4 chars of ".apk"); other paths leave it null
                            // and the raw path is reported instead.
                            if (path != null && path.contains("BoxGame/Download/") && path.endsWith(".apk")) {
                                pckName = path.substring(path.lastIndexOf("/") + 1, path.length() - 4);

                            }
                            //成功下载完成
                            UmengReportData.onCustomEvent(MainWebActivity.this, "boxgame_h5_download_naikuai_complete", "param", pckName == null ? path : pckName);
                            Log.i(TAG, "download complete packageName:" + pckName);
                            String url = bundle.getString("url");
                            if (mWebView != null) {
                                mWebView.loadUrl("javascript:downloadGameFinish('" + url + "')");
                            }
                            // The map key is the package name read from the archive, which is what
                            // the install broadcast carries, so bootReceiver can find this path
                            // and delete the APK after install; when this returns null nothing is
                            // recorded.
                            PackageInfo packageInfo = Util.getUninatllApkInfo(mContext, path);
                            if (packageInfo != null) {
                                mApkMap.put(packageInfo.packageName, path);
                            }
                            Util.installApk(mContext, path);
                        }
                        break;
                    case UPDATE_DOWNLOAD_PROGRESS:
                        // Once onDestroy has set hasStop, delayed progress messages that are still
                        // queued are ignored.
                        if (!hasStop) {
                            if (msg.obj != null) {
                                JSONArray processList = (JSONArray) msg.obj;
                                if (mWebView != null && processList != null) {
                                    mWebView.loadUrl("javascript:updateDownloadProgress(" + processList.toString() + ")");
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    public static void init(Context context, String boxAppId, String token, String qqAppId, String weixinAppId, String weiboAppKey) {
        // Same as the full init with an empty channel and an empty start URL.
        init(context, boxAppId, token, qqAppId, weixinAppId, weiboAppKey, "");
    }

    public static void init(Context context, String boxAppId, String token, String qqAppId, String weixinAppId, String weiboAppKey, String channel) {
        // Same as the full init with an empty start URL, so onCreate asks the server for the hall
        // URL.
        init(context, boxAppId, token, qqAppId, weixinAppId, weiboAppKey, channel, "");
    }

    public static void init(Context context, String boxAppId, String token, String qqAppId, String weixinAppId, String weiboAppKey, String channel, String url) {
        // Null social ids keep whatever Constants already holds, while boxAppId and token
        // overwrite their fields even when null. The url extra, when non-empty, makes onCreate
        // load it directly instead of calling getGameHallUrl.
        if (qqAppId != null) {
            Constants.QQ_APP_ID = qqAppId;
        }
        if (weixinAppId != null) {
            Constants.WX_APP_ID = weixinAppId;
        }
        if (weiboAppKey != null) {
            Constants.WB_APP_KEY = weiboAppKey;
        }
        sChannel = channel;
        Constants.BOX_APP_ID = boxAppId;
        Constants.LOGIN_TOKEN = token;

        Intent intent = new Intent(context, MainWebActivity.class);
        intent.putExtra("intent_param_token_key", token);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    private boolean loadXGameWeb() {
        // Builds the view tree and returns true on every path; onCreate does not use the result.
        // The bridge is added here, before any URL is loaded.
        setContentView(R.layout.main_web_layout);
        mConnectErrorLayout = (LinearLayout) this.findViewById(R.id.llt_connect_error);

        mWebView = (X5WebView) findViewById(R.id.web_main);

        // With no network the error panel is shown at once; the reload button hides it again only
        // once Util.checkEnable reports a connection.
        if (!Util.checkEnable(mContext)) {
            mConnectErrorLayout.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.txt_reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Util.checkEnable(mContext)) {
                    mWebView.reload();
                    mConnectErrorLayout.setVisibility(View.GONE);
                }
            }
        });
        mJsInterface = new JsInterface(mContext);
        mWebView.addJavascriptInterface(mJsInterface, JS_INTERFACE_NAME);

        mWebView.setWebChromeClient(new X5WebChromeClient());
        mWebView.setWebViewClient(new X5WebClient());
        return true;
    }

    public void downloadFile(String apkUrl, String md5, String pckName) {
        Uri uri = Uri.parse(apkUrl);

        boolean isValidateUri = !TextUtils.isEmpty(uri.getAuthority());
        if (!isValidateUri) {
            ToastUtils.show(mContext, "下载地址错误:" + apkUrl, Toast.LENGTH_LONG);
            return;
        }

        // pckName must name a file directly inside the download folder; see isInDownloadFolder.
        if (!isInDownloadFolder(pckName + ".apk")) {
            ToastUtils.show(mContext, "下载文件名错误:" + pckName, Toast.LENGTH_LONG);
            return;
        }

        SharedPreUtils.saveGamePackageName(mContext, pckName);
        File tmpFile = new File(sDownloadPath);
        if (!tmpFile.exists()) {
            tmpFile.mkdirs();
        }
        String filePath = sDownloadPath + "/";
        String fileName = pckName + ".apk";// 存在本地的文件名称
        filePath = filePath + fileName;
        // An APK already on disk is not downloaded again; its MD5 is checked on a worker thread,
        // which may delete it and call this method again.
        boolean exists = new File(filePath).exists();
        if (exists) {
            UmengReportData.onCustomEvent(MainWebActivity.this, "boxgame_h5_install_naikuai", "param", pckName);
            //安装包已经存在，则检查MD5值，防止文件损坏
            checkApkMd5(filePath, md5, "application/vnd.android.package-archive", apkUrl, pckName);
        } else {
            try {
                // Reports the package as downloading (apkStatus 3) so the page updates its button;
                // the handler also starts a progress poll for it.
                JSONArray result = new JSONArray();
                JSONObject subItem = new JSONObject();
                subItem.put("packageName", pckName);
                subItem.put("versionCode", 0);
                subItem.put("apkStatus", 3);
                subItem.put("versionName", "");
                result.put(subItem);

                Message message = downloadHandler.obtainMessage();
                message.what = UPDATE_GAME_INSTALLED;
                message.obj = result;
                downloadHandler.sendMessage(message);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            UmengReportData.onCustomEvent(MainWebActivity.this, "boxgame_h5_download_naikuai", "param", pckName);
            // A 0% progress entry keyed by the URL is sent right away, before DownloadManager
            // reports any bytes.
            JSONArray json = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("url", apkUrl);
                jsonObject.put("percent", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            json.put(jsonObject);

            if (downloadHandler != null) {
                Message msg = downloadHandler.obtainMessage();
                msg.obj = json;
                msg.what = UPDATE_DOWNLOAD_PROGRESS;
                downloadHandler.sendMessage(msg);
            }

            DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // 设置允许使用的网络类型，这里是移动网络和wifi都可以
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

            request.setMimeType("application/vnd.android.package-archive");
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // VISIBLE_NOTIFY_COMPLETED表示下载完成后进行通知
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            } else {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }
            try {
                // The title is the file name "pckName.apk"; DownloadCompleteReceiver strips ".apk"
                // from it to recover the package name. Exceptions from setting the destination or
                // enqueueing are only printed.
                request.setDestinationInExternalPublicDir("/BoxGame/Download", fileName);
                request.setDescription("");
                request.setTitle(fileName);
                downloadManager.enqueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static boolean isInDownloadFolder(String fileName) {
        try {
            // Canonical paths resolve "..", "." and symlinks before the parent is compared, e.g.
            // "g.apk" gives true, while "../g.apk" and "sub/g.apk" give false because their parent
            // is not the base folder. An IOException also gives false.
            File baseDir = new File(sDownloadPath).getCanonicalFile();
            File target = new File(baseDir, fileName).getCanonicalFile();
            return baseDir.equals(target.getParentFile());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Registered in onCreate on the downloads URI with descendants, and built with
     * downloadHandler, so each change runs a full getDownloadStatus query on that handler's
     * thread.
     */
    class DownLoadChangeObserver extends ContentObserver {
        /**
         * Creates a content observer.
         *
         * @param handler The handler to run {@link #onChange} on, or null if none.
         */
        public DownLoadChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            getDownloadStatus();
        }
    }

    /**
     * Runs on the fixed-thread executor. It sends UPDATE_DOWNLOAD_ERROR for an empty path and
     * UPDATE_DOWNLOAD_FINISH on a match. A mismatch deletes the file and starts downloadFile again
     * from this worker thread.
     */
    private void checkApkMd5(final String apkPath, final String apkMD5, final String type, final String url, final String pckName) {
        ExecutorUtil.executeFixedThread(new Runnable() {
            @Override
            public void run() {
                Message msg = downloadHandler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString("apkPath", apkPath);
                bundle.putString("url", url);
                msg.obj = bundle;

                if (TextUtils.isEmpty(apkPath)) {
                    msg.what = UPDATE_DOWNLOAD_ERROR;
                    downloadHandler.sendMessage(msg);
                } else {
                    // If hashing throws, the hash stays null, the comparison fails and the file is
                    // deleted and downloaded again.
                    String downloadApkMD5 = null;
                    try {
                        downloadApkMD5 = Util.getFileMD5(new File(apkPath));
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Either a different hash or a type other than the two APK MIME types counts
                    // as bad; downloadFile passes the package-archive type.
                    if (!apkMD5.equals(downloadApkMD5) || (!type.equals("application/octet-stream") && !type.equals("application/vnd.android.package-archive"))) {
                        File file = new File(apkPath);
                        if (file.exists()) {
                            file.delete();
                        }
                        ToastUtils.show(mContext, "下载文件有错，需要重新下载", Toast.LENGTH_SHORT);
                        downloadFile(url, apkMD5, pckName);
                    } else {
                        msg.what = UPDATE_DOWNLOAD_FINISH;
                        downloadHandler.sendMessage(msg);
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page's history first and leaves the activity only when there is
        // no earlier page.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("unused")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        // Without init the app id comes from an intent extra; it is then saved as the channel
        // package name for later use.
        if (TextUtils.isEmpty(Constants.BOX_APP_ID)) {
            Constants.BOX_APP_ID = getIntent().getStringExtra("intent_param_package_name_key");
        }
        SharedPreUtils.saveChannelPackageName(mContext, Constants.BOX_APP_ID);
        loadXGameWeb();

        // 广播监听应用安装和卸载
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addDataScheme("package");
        // Package added and removed broadcasts need the "package" data scheme or they don't match
        // this filter.
        registerReceiver(bootReceiver, intentFilter);

        IntentFilter downloadCompleteFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        mDownloadCompleteReceiver = new DownloadCompleteReceiver();
        registerReceiver(mDownloadCompleteReceiver, downloadCompleteFilter);
        // The observer gets downloadHandler, so its onChange runs on the same thread as the
        // message handling.
        mDownLoadChangeObserver = new DownLoadChangeObserver(downloadHandler);
        this.getContentResolver().
                registerContentObserver(Uri.parse("content://downloads/my_downloads"), true, mDownLoadChangeObserver);

        // The cached hall URL becomes the starting WEB_URL, so getGameHallUrl has a fallback and
        // shouldOverrideUrlLoading has a host to compare against.
        SharedPreferences prefs = getSharedPreferences("game_hall", MODE_PRIVATE);
        if (prefs != null) {
            String h5Url = prefs.getString("h5Url", "");
            Constants.WEB_URL = h5Url;
        }
        try {
            String url = getIntent().getStringExtra("url");
            // A URL given to init wins and is loaded directly; otherwise the server lookup loads
            // the page when it finishes.
            if (!TextUtils.isEmpty(url)) {
                Constants.WEB_URL = url;
                mWebView.loadUrl(Constants.WEB_URL);
            } else {
                getGameHallUrl(Constants.BOX_APP_ID);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getGameHallUrl(final String packageName) {
        // Runs the request on a plain thread. WEB_URL is updated and cached on success and falls
        // back to the cached value when the response has no h5Url. Any exception leaves WEB_URL as
        // onCreate set it. In every case the page is loaded on the UI thread unless the activity
        // is finishing.
        new Thread() {
            @Override
            public void run() {
                HttpClient client = null;
                BufferedReader reader = null;
                try {
                    String env = sChannel;
                    boolean isDubugUrl = env != null && env.equals("yydebug");
                    String requestUrl = String.format("http://%s/api/union/v1/game/getH5Url?packageName=%s",
                            isDubugUrl ? Constants.GAME_HALL_TEST_HOST : Constants.GAME_HALL_HOST, packageName);
                    client = new DefaultHttpClient();
                    HttpGet get = new HttpGet(requestUrl);
                    HttpResponse httpResponse = client.execute(get);

                    reader = new BufferedReader(
                            new InputStreamReader(httpResponse.getEntity().getContent()));
                    StringBuilder builder = new StringBuilder();
                    String str;
                    while ((str = reader.readLine()) != null) {
                        System.out.println(str);
                        builder.append(str);
                    }
                    Gson gson = new Gson();
                    GameHallUrlRespone respone = gson.fromJson(builder.toString(),
                            new TypeToken<GameHallUrlRespone>() {
                            }.getType());
                    if (respone != null) {
                        // A response without a data map throws here; the catch swallows it and the
                        // cached URL is still loaded below.
                        String webURL = respone.data.get("h5Url");
                        if (!TextUtils.isEmpty(webURL)) {
                            Constants.WEB_URL = webURL;
                            SharedPreferences prefs = getSharedPreferences("game_hall", MODE_PRIVATE);
                            if (prefs != null) {
                                prefs.edit().putString("h5Url", webURL).commit();
                            }
                        } else {
                            SharedPreferences prefs = getSharedPreferences("game_hall", MODE_PRIVATE);
                            if (prefs != null) {
                                String h5Url = prefs.getString("h5Url", "");
                                Constants.WEB_URL = h5Url;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (client != null) {
                        client.getConnectionManager().shutdown();
                    }
                }
                if (!isFinishing() && mWebView != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl(Constants.WEB_URL);
                        }
                    });
                }
            }

        }.start();
    }

    /**
     * Only packages present in mApkMap are reported to the page. Install deletes the stored APK
     * when a path is recorded and rescans for games that are not installed; removal only notifies
     * the page.
     */
    private BroadcastReceiver bootReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The data string looks like "package:com.a.b"; stripping the prefix leaves "com.a.b",
            // matching the map keys.
            String packageName = intent.getDataString();
            if (!TextUtils.isEmpty(packageName)) {
                packageName = packageName.replace("package:", "");
            }
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                if (mApkMap.containsKey(packageName)) {
                    Log.d(TAG, "==================== onReceive:install success");
                    if (mWebView != null) {
                        mWebView.loadUrl("javascript:isInstalled('" + packageName + "')");
                    }
                    // Entries added only by isGameInstalled hold an empty path, so no file is
                    // deleted for them.
                    if (!TextUtils.isEmpty(mApkMap.get(packageName))) {
                        File apkFile = new File(mApkMap.get(packageName));
                        if (apkFile.exists()) {
                            apkFile.delete();
                        }
                    }
                    // The folder scan runs on the single-thread executor, and its result is passed
                    // back through the handler so the page callback runs on the handler's thread.
                    ExecutorUtil.executeSingleThread(new Runnable() {
                        @Override
                        public void run() {
                            if (downloadHandler != null) {
								JSONArray installedApps = Util.getNotInstalledGames(mContext,sDownloadPath,".apk");
								Message msg = downloadHandler.obtainMessage();
								msg.what = UPDATE_GAME_NOT_INSTALLED;
								msg.obj = installedApps;
								downloadHandler.sendMessage(msg);
							}

                        }
                    });
                }
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                if (mApkMap.containsKey(packageName)) {
                    Log.d(TAG, "==================== onReceive:uninstall success");
                    if (mWebView != null) {
                        mWebView.loadUrl("javascript:unInstalled('" + packageName + "')");
                    }
                }
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                if (mApkMap.containsKey(packageName)) {
                    Log.d(TAG, "==================== onReceive:replace success");
                    if (mWebView != null) {
                        mWebView.loadUrl("javascript:replaced('" + packageName + "')");
                    }
                    if (!TextUtils.isEmpty(mApkMap.get(packageName))) {
                        File apkFile = new File(mApkMap.get(packageName));
                        if (apkFile.exists()) {
                            apkFile.delete();
                        }
                    }
                }
            }
        }
    };

    /**
     * Turns a successful DownloadManager completion into apkStatus 2 (downloaded, waiting to
     * install) for a tracked package; the install itself is started by the MD5 path, not here.
     */
    private class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                Cursor cursor = null;
                try {
                    DownloadManager.Query query = new DownloadManager.Query();
                    // 在广播中取出下载任务的id
                    long downloadApkId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    query.setFilterById(downloadApkId);
                    query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
                    cursor = dm.query(query);
                    if (cursor != null && cursor.moveToFirst()) {
                        int columnTitle = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
                        // The title set in downloadFile is "pckName.apk", e.g. "com.a.game.apk"
                        // gives "com.a.game".
                        String pckName = cursor.getString(columnTitle).replace(".apk", "");

                        LogUtil.LOGD("ACTION_DOWNLOAD_COMPLETE: pckName " + pckName);

                        if (MainWebActivity.this.mApkMap != null && mApkMap.containsKey(pckName)) {
                            JSONArray result = new JSONArray();
                            JSONObject subItem = new JSONObject();
                            subItem.put("packageName", pckName);
                            subItem.put("versionCode", 0);
                            subItem.put("apkStatus", 2);
                            subItem.put("versionName", "");
                            result.put(subItem);

                            if (mWebView != null) {
                                mWebView.loadUrl("javascript:isGameInstalledCallBack(" + result.toString() + ")");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }

    private DownloadCompleteReceiver mDownloadCompleteReceiver;
    private DownLoadChangeObserver mDownLoadChangeObserver;

    /**
     * Collects every running download into [{url, percent}] and posts it with a 1.5 s delay. When
     * nothing is running, no message is sent, so completion reaches the page through the other
     * callbacks.
     */
    private void getDownloadStatus() {
        Cursor cursor = null;
        try {
            JSONArray data = new JSONArray();
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterByStatus(DownloadManager.STATUS_RUNNING);
            DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            cursor = downloadManager.query(query);
            while (cursor != null && cursor.moveToNext()) {
                long downloadId = cursor.getLong(cursor
                        .getColumnIndex(DownloadManager.COLUMN_ID));

                String downloadUri = cursor.getString(cursor
                        .getColumnIndex(DownloadManager.COLUMN_URI));
                Long currentBytes = cursor.getLong(cursor
                        .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                Long totalBytes = cursor.getLong(cursor
                        .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                int status = cursor.getInt(cursor
                        .getColumnIndex(DownloadManager.COLUMN_STATUS));
                String title = cursor.getString(cursor
                        .getColumnIndex(DownloadManager.COLUMN_TITLE));
                String description = cursor
                        .getString(cursor
                                .getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));

                // e.g. 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25.
                // DownloadManager reports -1 while the size is unknown, which gives 0 here.
                int percent = totalBytes > 0 ? (int) (currentBytes * 100 / totalBytes) : 0;
                LogUtil.LOGD("id=" + downloadId
                        + ",currentBytes=" + currentBytes + ",totalBytes=" + totalBytes
                        + ",status=" + status);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("url", downloadUri);
                jsonObject.put("percent", percent);
                data.put(jsonObject);
            }
            if (downloadHandler != null && data.length() > 0) {
                Message msg = downloadHandler.obtainMessage();
                msg.obj = data;
                msg.what = UPDATE_DOWNLOAD_PROGRESS;
                // Each observer change adds another delayed message, so several can be queued;
                // hasStop and removeCallbacksAndMessages keep them from reaching a destroyed view.
                downloadHandler.sendMessageDelayed(msg, 1500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before teardown so any progress message still delivered is ignored. The static token
        // and channel are cleared, so a later instance depends on init or on onResume reading the
        // token again.
        hasStop = true;
        Constants.LOGIN_TOKEN = "";
        sChannel = "";
        ExecutorUtil.stop();
        try {
            // Each receiver is set to null after unregistering, so a second pass skips it;
            // IllegalArgumentException from a receiver that is not registered is caught.
            if (bootReceiver != null) {
                unregisterReceiver(bootReceiver);
                bootReceiver = null;
            }

            if (mDownloadCompleteReceiver != null) {
                unregisterReceiver(mDownloadCompleteReceiver);
                mDownloadCompleteReceiver = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        if (mWebView != null) {
            mWebView.destroy();


        }

        if (downloadHandler != null) {
            // Drops pending callbacks, including delayed progress polls, so none of them runs
            // after the web view has been destroyed.
            downloadHandler.removeCallbacksAndMessages(null);
        }
        if (this.mDownLoadChangeObserver != null) {
            this.getContentResolver().
                    unregisterContentObserver(mDownLoadChangeObserver);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Progress updates to the page resume here. With no token set, one is read from a key in a
        // preference file chosen by the app id; only two hard-coded ids have a file, and any other
        // id logs and returns without a token.
        hasStop = false;
        SharedPreferences pref = null;
        if (TextUtils.isEmpty(Constants.LOGIN_TOKEN)) {
            if ("com.duowan.groundhog.mctools".equals(Constants.BOX_APP_ID)) {
                pref = getSharedPreferences("user_cookie", MODE_PRIVATE);
            } else if ("com.duowan.selbezo.mconline".equals(Constants.BOX_APP_ID)) {
                pref = getSharedPreferences("config", MODE_PRIVATE);
            }

            if (pref == null) {
                LogUtil.LOGE("pref is null, box appId is " + Constants.BOX_APP_ID);
                return;
            }

            Map<String, ?> all = pref.getAll();
            String token = "";
            // The token is taken only when the "selbezoKey" entry exists and is non-empty;
            // otherwise LOGIN_TOKEN stays empty.
            if (all != null && all.size() > 0 && all.containsKey("selbezoKey")) {
                token = (String) all.get("selbezoKey");
                if (!TextUtils.isEmpty(token)) {
                    Constants.LOGIN_TOKEN = token;
                }
            }
            LogUtil.LOGD("selbezoKey present: " + !TextUtils.isEmpty(token));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    private class X5WebChromeClient extends WebChromeClient {
        @Override
        public void onCloseWindow(WebView webView) {
            super.onCloseWindow(webView);
        }

        @Override
        public void onProgressChanged(WebView webView, int progress) {
            super.onProgressChanged(webView, progress);
        }
    }

    private class X5WebClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // Registers the bridge again after each finished load; a page at a path ending in
            // "/index.html" also reports an analytics page start.
            mWebView.addJavascriptInterface(mJsInterface, JS_INTERFACE_NAME);
            if (url != null && url.endsWith("/index.html")) {
                MobclickAgent.onPageStart("index.html");
            }
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            // Any load error shows the error panel; the next intercepted navigation or a
            // successful reload hides it.
            mConnectErrorLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (mConnectErrorLayout.getVisibility() == View.VISIBLE) {
                mConnectErrorLayout.setVisibility(View.GONE);
            }
            // 盒子页面所在站点之外的网页不在带 boxgamenative 桥的页面里打开，交给系统
            String host = Uri.parse(url).getHost();
            if ((url.startsWith("http://") || url.startsWith("https://")) && (host == null || !host.equalsIgnoreCase(Uri.parse(Constants.WEB_URL).getHost()))) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
            try {
                // Same-host and non-http URLs are decoded and passed to the hybrid handler with
                // this view; returning false then lets the view load the URL itself.
                String newUrl = URLDecoder.decode(url, "UTF-8");
                UMHybrid.getInstance(mContext).execute(newUrl, view);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Methods the page calls as boxgamenative.*; several of them start work on executors and
     * report back through downloadHandler.
     */
    private class JsInterface {

        Context mContext;

        public JsInterface(Context context) {
            mContext = context;
        }

        @JavascriptInterface
        public String initWeb() {
            // Returns "token|appId|deviceId|channel", e.g. token "t1", app "a", device "u" and an
            // empty channel give "t1|a|u|".
            String deviceId = Util.getUUID();
            String hostImei = sChannel;
            String param = String.format("%s|%s|%s|%s", Constants.LOGIN_TOKEN, Constants.BOX_APP_ID, deviceId, hostImei);
            Log.d(TAG, "==================== initWeb:==============" + Constants.BOX_APP_ID + "|" + deviceId + "|" + hostImei);
            return param;
        }

        @JavascriptInterface
        public void gotoLogin() {
            try {
                // Opens the host app's login screen for the two known app ids; for any other id
                // nothing happens. A missing activity is only logged.
                if ("com.duowan.groundhog.mctools".equals(Constants.BOX_APP_ID)) {
                    Intent intent = new Intent("com.duowan.mctools.login");
                    intent.putExtra("fromxgame", true);
                    intent.putExtra("needBack", true);
                    MainWebActivity.this.startActivity(intent);
                } else if ("com.duowan.selbezo.mconline".equals(Constants.BOX_APP_ID)) {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.duowan.selbezo.mconline",
                            "com.duowan.selbezo.mconline.ui.user.LoginActivity"));
                    MainWebActivity.this.startActivity(intent);
                }
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void isGameInstalled(final String packageNames) {
            ExecutorUtil.executeSingleThread(new Runnable() {
                @Override
                public void run() {
                    //状态
                    // 未安装 0
                    // 已安装 1
                    // 下载完成待安装 2
                    // 下载中 3
                    String[] result = packageNames.split("\\|");
                    JSONArray jsonArray = Util.isXGameInstalled(mContext, result);
                    for (String apk : result) {
                        mApkMap.put(apk, "");
                    }
                    Log.d(TAG, "==================== isXGameInstalled:" + jsonArray.toString());
                    Message msg = downloadHandler.obtainMessage();
                    msg.what = UPDATE_GAME_INSTALLED;
                    msg.obj = jsonArray;
                    downloadHandler.sendMessage(msg);
                }
            });
        }

        @JavascriptInterface
        public void downloadGame(final String apkUrl, final String md5, final String pckName) {
            // Called from the page; all validation and the choice between hashing an existing file
            // and downloading are done in downloadFile.
            downloadFile(apkUrl, md5, pckName);
        }

        @JavascriptInterface
        public void getNotInstalledGames() {
            ExecutorUtil.executeSingleThread(new Runnable() {
                @Override
                public void run() {
                    // Scans the download folder off the main thread and returns the result to the
                    // page through getNotInstalledGamesCallBack.
                    JSONArray installedApps = Util.getNotInstalledGames(mContext,sDownloadPath,".apk");
                    Message msg = downloadHandler.obtainMessage();
                    msg.what = UPDATE_GAME_NOT_INSTALLED;
                    msg.obj = installedApps;
                    downloadHandler.sendMessage(msg);
                }
            });
        }

        @JavascriptInterface
        public void getDownloadInfo() {
            Log.d(TAG, "==================== getDownloadInfo:");
            // Runs one immediate query; its result is delivered to the page after the 1.5 s delay.
            getDownloadStatus();

        }

        @JavascriptInterface
        public void startGame(final String packageName, final String apkUrl) {
            UmengReportData.onCustomEvent(MainWebActivity.this, "boxgame_h5_open_naikuai", "param", packageName);

            if (!TextUtils.isEmpty(packageName)) {
                // The game is launched with the token and app id as extras. When the package has
                // no launch intent, the page is told apkStatus 0 (not installed). An exception
                // only shows the toast.
                Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
                try {
                    if (intent != null) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("intent_param_session_key", Constants.LOGIN_TOKEN);
                        intent.putExtra("intent_param_box_package_key", Constants.BOX_APP_ID);
                        mContext.startActivity(intent);
                    } else {
                        ToastUtils.show(mContext, "未检测到游戏或游戏已损坏，请重新安装新游戏！", Toast.LENGTH_SHORT);
                        JSONArray result = new JSONArray();
                        JSONObject subItem = new JSONObject();
                        subItem.put("packageName", packageName);
                        subItem.put("versionCode", 0);
                        subItem.put("apkStatus", 0);
                        subItem.put("versionName", "");
                        result.put(subItem);
                        downloadHandler.sendMessage(downloadHandler.obtainMessage(UPDATE_GAME_INSTALLED, result));
                    }
                } catch (Exception e) {
                    ToastUtils.show(mContext, "未检测到游戏或游戏已损坏，请重新安装新游戏！", Toast.LENGTH_SHORT);
                }
            }
        }

        @JavascriptInterface
        public int getVersionCode() {
            return SharedPreUtils.getVersionCode(mContext);
        }

        @JavascriptInterface
        public String getVersionName() {
            return SharedPreUtils.getVersionName(mContext);
        }

        @JavascriptInterface
        public void returnApp() {
            MainWebActivity.this.finish();
        }

        @JavascriptInterface
        public boolean checkNetEnable() {
            return Util.checkEnable(mContext);
        }

        @JavascriptInterface
        public boolean isAccessibilitySettingOn() {
            return AppInstaller.isAccessibilitySettingsOn(mContext);
        }

        @JavascriptInterface
        public boolean isShowAccessibilityDialog() {
            // Returns true at most once: a true value is cleared in storage before it is returned,
            // so later calls return false.
            boolean isShowAccessibilityDialog = SharedPreUtils.getShowAccessibility(mContext);
            if (isShowAccessibilityDialog) {
                SharedPreUtils.saveShowAccessibility(mContext, false);
            }
            return isShowAccessibilityDialog;
        }

        @JavascriptInterface
        public void gotoAccessibilitySetting() {
            AppInstaller.toAccessibilityService(mContext);
        }

        @JavascriptInterface
        public void showToast(String message) {
            ToastUtils.show(mContext, message, Toast.LENGTH_SHORT);
        }

        @JavascriptInterface
        public void uninstall(String packageNames) {
            // Opens one system uninstall screen per "|"-separated package name; an empty or null
            // argument does nothing.
            if (TextUtils.isEmpty(packageNames)) {
                return;
            }
            String[] result = packageNames.split("\\|");
            for (String packageName : result) {
                Intent intent = new Intent();
                Uri packageURI = Uri.parse("package:" + packageName);
                intent.setAction(Intent.ACTION_DELETE);
                intent.setData(packageURI);
                MainWebActivity.this.startActivity(intent);
            }
        }

        @JavascriptInterface
        public void doShare(String params) {
            try {
                // All four share keys are required; a missing key or bad JSON throws, and the
                // catch shows the failure toast. Only one known app id starts a share intent.
                JSONObject jsonObject = new JSONObject(params);
                String title = jsonObject.getString("shareTitle");
                String content = jsonObject.getString("shareContent");
                String icon_url = jsonObject.getString("shareIconUrl");
                String url = jsonObject.getString("shareUrl");
                LogUtil.LOGD("shareTitle: " + title + " shareContent: " + content + " shareIconUrl: " + icon_url + " shareUrl: " + url);
                if (Constants.BOX_APP_ID.equals("com.duowan.groundhog.mctools")) {
                    Intent intent = new Intent("com.duowan.groundhog.mctools.Share");
                    Bundle bundle = new Bundle();
                    bundle.putString("title", title);
                    bundle.putString("content", content);
                    bundle.putString("icon_url", icon_url);
                    bundle.putString("url", url);
                    intent.putExtras(bundle);
                    MainWebActivity.this.startActivity(intent);
                } else if (Constants.BOX_APP_ID.equals("com.duowan.selbezo.mconline")) {
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.show(MainWebActivity.this, "分享失败", Toast.LENGTH_SHORT);
            }
        }

        @JavascriptInterface
        public void setDisplayOrientation(int screenType) {
            LogUtil.LOGD("setDisplayOrientation: " + screenType);
            // 1 requests landscape, 2 requests portrait; any other value leaves the current
            // orientation.
            if (screenType == 1) {
                MainWebActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (screenType == 2) {
                MainWebActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        @JavascriptInterface
        public void copyText(String text) {
            ClipboardManager cmb = (ClipboardManager) MainWebActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
            // Puts the text on the clipboard with an empty label and then confirms with a toast.
            cmb.setPrimaryClip(ClipData.newPlainText("", text));
            ToastUtils.show(MainWebActivity.this, "已复制", Toast.LENGTH_SHORT);
        }

    }
}
