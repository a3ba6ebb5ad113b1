/*
 * Lists downloadable game package versions and lets the user open a row's link in a browser, open
 * its alternate link, or download and install the package in the app. The version list comes from
 * a remote config that is cached in a local file; it is held in a static list that every instance
 * shares and that the adapter reads directly. An in-app download runs on a worker thread through
 * download(), which tries the primary URL and then several mirror hosts, checks the file's MD5,
 * and then opens the package installer or offers to uninstall the installed package first.
 * Progress comes back through uiHandler into the progress field. The downloadUrl field marks the
 * one download in progress, and getView compares it with each row's URL to decide which row shows
 * a progress bar.
 */
package com.duowan.groundhog.mctools.activity.switchversion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.dialog.DialogHelper;
import com.duowan.groundhog.mctools.activity.web.WebNormalActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbezo.apiutil.MD5;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.McInstallUtil;
import com.selbezo.app.util.UiUtil;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.core.crash.CrashHandler;
import com.selbezo.model.Constant;
import com.selbezo.model.entity.MCDownloadInfos;
import com.selbezo.model.entity.MCDownloadInfosResponeOld;
import com.selbezo.model.entity.StringUtils;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.Callback;
import com.selbezo.util.FileUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadGameView {
    private DownloadAdapter adapter;
    /**
     * URL of the download in progress, or null when none is running. A row click sets it on the UI
     * thread before the worker starts, and download() or the worker clears it when done. While it
     * is non-null, another download tap only shows a toast.
     */
    private String downloadUrl;
    private Activity activity;
    /**
     * Static, so the parsed list survives across instances. reload(false) reuses it without a
     * request whenever it is non-empty.
     */
    private static List<MCDownloadInfos> infoList = new ArrayList<MCDownloadInfos>();
    private ListView listView;
    private LinearLayout errorView;
    private View loadingView;
    private TextView retryText;
    /**
     * Latest percent from NetToolUtil, delivered as msg.what through uiHandler. getView draws it
     * only in the row whose primary URL equals downloadUrl.
     */
    private int progress;
    private Button uninstallButton;
    private TextView mcVersionText;

    private final int emptyState = 0;
    private final int readyState = 1;
    /**
     * With showHeader a header is added that shows the installed version and an uninstall button.
     * isGoodPlay hides the loading view, the support footer and the retry text, and empties the
     * list.
     */
    private boolean showHeader;
    private boolean isGoodPlay;
    /**
     * Collects timestamped entries for every download this instance runs; download() writes it to
     * the file named by fileName.
     */
    private StringBuffer logBuffer = new StringBuffer();
    private String fileName = "downloadGame.txt";
    private View rootView;
    /**
     * Read once in the constructor; it chooses among the URL and MD5 variants in getDownloadUrl
     * and getDownloadMd5.
     */
    private Integer sdkVersion;
    private int pageIndex;


    /**
     * Builds the views, shows loading, then either shows the cached static list or starts a fetch
     * whose result arrives through reloadHandler.
     */
    public DownloadGameView(Activity activity, View rootView, boolean showHeader) {
        this.activity = activity;
        this.rootView = rootView;
        this.showHeader = showHeader;
        this.pageIndex = 0;
        this.sdkVersion = Build.VERSION.SDK_INT;
        initViews();
        showLoading();
        reload(false);
    }

    /**
     * Does not show loading or load any data. isGoodPlay must be set before initViews runs,
     * because initViews reads it to decide on the footer and on clearing the list.
     */
    public DownloadGameView(Activity activity, View rootView, boolean showHeader, boolean isGoodPlay) {
        this.activity = activity;
        this.rootView = rootView;
        this.showHeader = showHeader;
        this.pageIndex = 0;
        this.sdkVersion = Build.VERSION.SDK_INT;
        this.isGoodPlay = isGoodPlay;
        initViews();
    }

    /**
     * Builds the statistics key for a version by removing every "0." and turning dots into
     * underscores. For example, "0.12.1" becomes "12.1" and then "download_12_1_count". "0.10"
     * becomes "10", which is mapped to "105", giving "download_105_count". A null item or version
     * gives "", so event names become only their suffixes.
     */
    private String getCountKey(MCDownloadInfos item) {
        if (item == null || item.version == null) {
            return "";
        }
        String version = item.version.replace("0.", "");
        if (version != null && version.equals("10")) {
            version = "105";
        }
        return "download_" + version.replaceAll("\\.", "_") + "_count";
    }

    /**
     * A typeIndex of 0 selects the primary link; any other value selects the alternate set. Below
     * SDK 14 the _23 field is preferred, falling back to _42. From 14 to 16 the _42 field is
     * preferred, falling back to _23. From 17 up the unsuffixed field is used with no fallback.
     * The result is null for a null item or when the chosen fields are null.
     */
    private String getDownloadUrl(MCDownloadInfos item, int typeIndex) {
        if (item == null) {
            return null;
        }
        String downStr = null;
        if (sdkVersion < 14) {
            if (typeIndex == 0) {
                if (null != item.MC_DL_URL_23) {
                    downStr = item.MC_DL_URL_23;
                } else {
                    downStr = item.MC_DL_URL_42;
                }
            } else {
                if (null != item.MC_DL_URL_BD_23) {
                    downStr = item.MC_DL_URL_BD_23;
                } else
                    downStr = item.MC_DL_URL_BD_42;
            }
        } else if (sdkVersion >= 17) {
            if (typeIndex == 0) {
                downStr = item.MC_DL_URL;
            } else {
                downStr = item.MC_DL_URL_BD;
            }
        } else {
            if (typeIndex == 0) {
                if (null != item.MC_DL_URL_42) {
                    downStr = item.MC_DL_URL_42;
                } else {
                    downStr = item.MC_DL_URL_23;
                }
            } else {
                if (null != item.MC_DL_URL_BD_42) {
                    downStr = item.MC_DL_URL_BD_42;
                } else {
                    downStr = item.MC_DL_URL_BD_23;
                }
            }
        }
        return downStr;
    }

    /**
     * With a network, it requests the config. On success it writes the response to
     * "download_infos" in the app files directory and parses it; on failure it parses that cached
     * file instead. Without a network it parses only the cache. Each of these paths then sends
     * empty message 0 to the handler, if one is given, even when nothing was parsed. An exception
     * while starting the request is printed and the handler gets no message.
     */
    public static void loadDownloadInfos(final Context context, String channel, final Handler handler) {
        try {
            final String path = context.getFilesDir().getPath() + File.separator + "download_infos";
            final Gson gson = new Gson();
            if (NetToolUtil.isNetworkAvailable(context)) {
                ApiClient.getInstance().requestConfig("/selbezo-config/mc-download-v4", new ApiCallback2<String>() {
                    @Override
                    public void onFailure(int code, String msg) {
                        String content = FileUtil.readFile(new File(path));
                        if (!StringUtils.isBlank(content)) {
                            parseDownloadInfos(content, gson);
                        }
                        if (handler != null) handler.sendEmptyMessage(0);
                    }

                    @Override
                    public void onSuccess(String response) {
                        if (!StringUtils.isBlank(response)) {
                            FileUtil.writeFile(path, response, false);
                            parseDownloadInfos(response, gson);

                        }
                        if (handler != null) handler.sendEmptyMessage(0);
                    }

                    @Override
                    public boolean isCacheEnabled() {
                        return false;
                    }
                });
            } else {
                String content = FileUtil.readFile(new File(path));
                if (!StringUtils.isBlank(content)) {
                    parseDownloadInfos(content, gson);

                }
                if (handler != null) handler.sendEmptyMessage(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first argument holds JSON text, not a file path. infoList is replaced only when the
     * response has at least one version, so an empty versions list keeps the old entries. A parse
     * error, or a null versions list, is printed and leaves the list unchanged.
     */
    public static void parseDownloadInfos(String path,Gson gson) {
        try {
            if (!StringUtils.isBlank(path)) {
                MCDownloadInfosResponeOld mcDownloadInfosRespone = gson.fromJson(path, new TypeToken<MCDownloadInfosResponeOld>() {
                }.getType());
                if (mcDownloadInfosRespone != null) {
                    if (mcDownloadInfosRespone.versions.size() > 0) {
                        infoList.clear();
                        infoList.addAll(mcDownloadInfosRespone.versions);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same SDK rules as getDownloadUrl with typeIndex 0, so the digest belongs to the
     * file that download() fetches. A non-null item is required.
     */
    private String getDownloadMd5(MCDownloadInfos item) {
        String downStr = null;
        if (sdkVersion < 14) {
            if (null != item.MC_DL_URL_23_MD5) {
                downStr = item.MC_DL_URL_23_MD5;
            } else {
                downStr = item.MC_DL_URL_42_MD5;
            }
        } else if (sdkVersion >= 17) {
            downStr = item.MC_DL_URL_MD5;
        } else {
            if (null != item.MC_DL_URL_42_MD5) {
                downStr = item.MC_DL_URL_42_MD5;
            } else {
                downStr = item.MC_DL_URL_23_MD5;
            }
        }
        return downStr;
    }

    /**
     * A reload with entries hides the error view and shows the list. Every other case shows the
     * error view over the list and adds a toast when there is no network. Both branches hide the
     * loading view. Returns early once the activity is finishing.
     */
    private void refreshList(boolean isReLoad) {
        if (activity.isFinishing()) {
            return;
        }
        if (isReLoad && infoList.size() > 0) {
            errorView.setVisibility(View.INVISIBLE);
            hideLoading();
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyDataSetChanged();
            errorView.setVisibility(View.VISIBLE);
            hideLoading();
            listView.setVisibility(View.VISIBLE);
            if (!NetToolUtil.isNetworkAvailable(activity)) {
                ToastUtil.show(activity.getApplicationContext(), R.string.no_wifi);
            }
        }
    }

    /**
     * Builds the footer link. It targets the stock browser by class name when that app is
     * installed, and otherwise any ACTION_VIEW handler. If startActivity throws, for example
     * because no handler exists, it falls back to the in-app WebNormalActivity with a different
     * URL constant.
     */
    public View createSupportView() {
        TextView txt = new TextView(activity);
        txt.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        txt.setText(Html.fromHtml(String.format("<u>%s</u>", activity.getString(R.string.support_official))));
        txt.setTextColor(Color.parseColor("#33b6e7"));
        txt.setGravity(Gravity.CENTER);
        txt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {

                    Intent action = new Intent();
                    action.setAction(Intent.ACTION_VIEW);
                    if (UiUtil.isAppInstalled(activity, "com.android.browser")) {
                        action.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                    }
                    action.setData(Uri.parse(Constant.DOWNLOAD_INTRODUCE_URL));
                    activity.startActivity(action);
                } catch (Exception e) {
                    try {
                        Intent intent = new Intent(activity, WebNormalActivity.class);
                        intent.putExtra("url", Constant.DOWNLOAD_INTRODUCE_APP_URL);
                        activity.startActivity(intent);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });
        return txt;
    }

    /**
     * Reads the static infoList directly, so calling notifyDataSetChanged after the list changes
     * is all a refresh needs.
     */
    class DownloadAdapter extends BaseAdapter {


        public MCDownloadInfos getInfo(int index) {
            return infoList.get(index);
        }

        public DownloadAdapter() {

        }

        @Override
        public int getCount() {
            return infoList.size();
        }

        @Override
        public Object getItem(int position) {
            return getInfo(position);
        }

        @Override
        public long getItemId(int position) {
            // Row position doubles as the id, because rows carry no stable key of their own.
            return position;
        }

        /**
         * Caches the child views of each inflated row, so a recycled convertView skips the
         * findViewById calls.
         */
        class ViewHolder {

            private ProgressBar downloadBar;
            private TextView actionText;
            private TextView tipText;
            private RelativeLayout browserLayout;
            private RelativeLayout selbeZoLayout;
            private RelativeLayout baiduLayout;
            private TextView titleText;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.download_game_item, null);
                holder = new ViewHolder();
                holder.downloadBar = (ProgressBar) convertView.findViewById(R.id.downing_bar_box);
                holder.actionText = (TextView) convertView.findViewById(R.id.action_txt_box);
                holder.titleText = (TextView) convertView.findViewById(R.id.text);
                holder.baiduLayout = (RelativeLayout) convertView.findViewById(R.id.download_mc_baidu);
                holder.selbeZoLayout = (RelativeLayout) convertView.findViewById(R.id.download_mc_box);
                holder.browserLayout = (RelativeLayout) convertView.findViewById(R.id.download_browser);
                holder.tipText = (TextView) convertView.findViewById(R.id.edition_tip);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {

                final MCDownloadInfos info = getInfo(position);
                // The primary URL is computed once per bind. The click handlers capture it, and it
                // is also matched against downloadUrl to find the row being downloaded.
                final String url = getDownloadUrl(info, 0);
                if (info != null) {
                    String title = info.MC_DL_URL_TITLE;
                    String tip = info.MC_DL_URL_TIP;
                    holder.titleText.setText(title);
                    holder.tipText.setText(tip);
                    // Only the row being downloaded shows the bar and a percent; for example,
                    // progress 42 gives the loading text followed by "42%".
                    if (downloadUrl != null && url != null && downloadUrl.equals(url)) {
                        holder.downloadBar.setVisibility(View.VISIBLE);
                        holder.downloadBar.setProgress(progress);
                        holder.actionText.setText(activity.getResources().getString(R.string.loading) + progress + "%");
                    } else {
                        holder.downloadBar.setVisibility(View.GONE);
                        holder.actionText.setText(activity.getResources().getText(R.string.ver_download1));
                    }

                    holder.browserLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                // No link exists for this SDK range, so the user gets a toast
                                // instead of an empty VIEW intent.
                                if (url == null) {
                                    ToastUtil.show(activity.getApplicationContext(), R.string.toast_downloading_mc_nopath);
                                    return;
                                }
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                activity.startActivity(intent);
                                StatisticsUtil.onEvent(activity, getCountKey(info) + "_browser", (String) null);

                            } catch (Exception e) {
                            }
                        }
                    });
                    holder.baiduLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // When the alternate link is blank, refreshList(false) shows the error
                            // view in place of opening a link.
                            if (StringUtils.isBlank(getDownloadUrl(info, 1))) {
                                refreshList(false);
                            } else {
                                activity.startActivity(new Intent(
                                        Intent.ACTION_VIEW, Uri
                                        .parse(getDownloadUrl(info, 1))));
                                StatisticsUtil.onEvent(activity, getCountKey(info) + "_wangpan", (String) null);

                            }

                        }

                    });

                    holder.selbeZoLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Only one download runs at a time, keyed by downloadUrl.
                                if (downloadUrl != null) {
                                    ToastUtil.show(activity.getApplicationContext(), R.string.toast_downloading_mc);
                                } else {
                                    // Set on the UI thread before the worker starts, because
                                    // download() reads downloadUrl as the address to fetch.
                                    downloadUrl = url;
                                    if (downloadUrl == null) {
                                        ToastUtil.show(activity.getApplicationContext(), R.string.toast_downloading_mc_nopath);
                                        return;
                                    }
                                    // Network and file work run off the UI thread; every view
                                    // update is posted back with runOnUiThread.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                NetToolUtil.DownloadResultType resultType = download(position, info);
                                                // Cleared first so another row can start a download.
                                                // progress is then reset and the rows are rebound on
                                                // the UI thread, which hides the bar.
                                                downloadUrl = null;
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progress = 0;
                                                        if (null != adapter)
                                                            adapter.notifyDataSetChanged();
                                                    }

                                                });
                                                // Any result other than sucess, including
                                                // fileMd5Error and noNetwork, is shown as its name
                                                // in a toast.
                                                if (!resultType.equals(NetToolUtil.DownloadResultType.sucess))
                                                    activity.runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            ToastUtil.show(activity, resultType
                                                                    .getName());


                                                        }

                                                    });
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).start();

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

    }

    @SuppressLint("HandlerLeak")
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                progress = msg.what;
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Fetches downloadUrl into a ".temp" file in the public Downloads directory, walking the
     * mirror chain on retryable failures, and renames the file on success. It then checks the
     * file's MD5 and either launches the installer or asks to uninstall first. It blocks, so it
     * must not run on the UI thread, and it returns urlIsNull when no URL has been set.
     */
    public NetToolUtil.DownloadResultType download(int tagPosition, final MCDownloadInfos item) {
        if (downloadUrl == null)
            return NetToolUtil.DownloadResultType.urlIsNull;
        StatisticsUtil.onEvent(activity, "new_" + getCountKey(item), (String) null);
        progress = 0;
        // Copied because downloadUrl is cleared partway through, yet the final MD5 branch still
        // needs the URL for checkRedirect.
        final String urlCurrent = downloadUrl;
        final String fileTagDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        // Takes the text after the last slash; a URL ending in "/game.apk" gives "game.apk", which
        // is downloaded as "game.apk.temp".
        final String fileName = urlCurrent.substring(urlCurrent.lastIndexOf("/") + 1);
        String tagName = fileName + ".temp";
        final String filePath = fileTagDir + File.separator + tagName;
        final String fileTarget = fileTagDir + File.separator + fileName;
        NetToolUtil.DownloadResultType resultType = null;
        CrashHandler.getInstance().appendTimestamp(logBuffer, "start");
        CrashHandler.getInstance().appendTimestamp(logBuffer, "sdkVersion=" + sdkVersion);
        File reFile = new File(fileTarget);
        try {
            // An existing file that passes the MD5 check is kept, which skips the download and
            // goes straight to the install step.
            if (reFile.exists()) {
                if (!checkMd5(reFile, item)) {
                    reFile.delete();
                }
            }
            // With no network, the method returns before anything is fetched, and an invalid old
            // file has already been deleted.
            if (!NetToolUtil.isNetworkAvailable(activity)) {
                downloadUrl = null;
                return NetToolUtil.DownloadResultType.noNetwork;//无网络
            }
            if (!reFile.exists()) {
                CrashHandler.getInstance().appendTimestamp(logBuffer, "begin download ->" + fileName);
                // Downloads into the temp path so that a partial file never sits at the final
                // name; progress goes to uiHandler.
                resultType = NetToolUtil
                        .download(downloadUrl, filePath, uiHandler, logBuffer, activity);
                // On a retryable failure, try the mirror hosts one after another
                if (!resultType.equals(NetToolUtil.DownloadResultType.sucess) && resultType.getReTry() && downloadUrl != null) {
                    // Runs on its own thread, in parallel with the first mirror attempt.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            NetToolUtil.checkRedirect(activity, downloadUrl);
                        }
                    }).start();
                    // Each stage swaps one host substring in the original URL. If the URL lacks
                    // that substring, replace returns it unchanged and the same address is tried
                    // again.
                    String srcUrl = downloadUrl.replace("pkg.download.example", "img.download.example");
                    resultType = NetToolUtil
                            .download(srcUrl, filePath, uiHandler, logBuffer, activity);
                }
                // Each later stage runs only while the previous attempt failed and getReTry is
                // true; a non-retryable result skips all remaining stages.
                if (!resultType.equals(NetToolUtil.DownloadResultType.sucess) && resultType.getReTry() && downloadUrl != null) {
                    String srcUrl = downloadUrl.replace("pkg.download.example", "data.download.example");
                    resultType = NetToolUtil
                            .download(srcUrl, filePath, uiHandler, logBuffer, activity);
                }
                if (!resultType.equals(NetToolUtil.DownloadResultType.sucess) && resultType.getReTry() && downloadUrl != null) {
                    String srcUrl = downloadUrl.replace("pkg.download.example", "203.0.113.1:8021");
                    resultType = NetToolUtil
                            .download(srcUrl, filePath, uiHandler, logBuffer, activity);
                }
                if (!resultType.equals(NetToolUtil.DownloadResultType.sucess) && resultType.getReTry() && downloadUrl != null) {
                    String srcUrl = downloadUrl.replace("pkg.download.example", "203.0.113.2:8021");
                    resultType = NetToolUtil
                            .download(srcUrl, filePath, uiHandler, logBuffer, activity);
                }
                if (!resultType.equals(NetToolUtil.DownloadResultType.sucess) && resultType.getReTry() && downloadUrl != null) {
                    String srcUrl = downloadUrl.replace("pkg.download.example", "203.0.113.3:8021");
                    resultType = NetToolUtil
                            .download(srcUrl, filePath,uiHandler, logBuffer, activity);
                }

                // After the last mirror, a failure that is still retryable is reported.
                // Network-type failures also get a separate net_fail event.
                if (!resultType.equals(NetToolUtil.DownloadResultType.sucess) && resultType.getReTry() && downloadUrl != null) {
                    if (NetToolUtil.DownloadResultType.netFail(resultType)) {
                        Map<String, String> json = new HashMap<String, String>();
                        json.put("net_fail", "net problem");//下载失败统计
                        StatisticsUtil.onEvent(activity, String.format("new_%s_failure", getCountKey(item)), json);
                    }
                    Map<String, String> json = new HashMap<String, String>();
                    json.put("fail msg", resultType.getName());//下载失败统计
                    StatisticsUtil.onEvent(activity, String.format("new_%s_failure_detail",getCountKey(item)) ,json);
                    CrashHandler.getInstance().appendTimestamp(logBuffer, "download failure->" + fileName);
                }
                // On success, any old file at the final name is deleted before the temp file is
                // renamed over it.
                if (resultType.equals(NetToolUtil.DownloadResultType.sucess)) {
                    File file = new File(filePath);
                    if (reFile.exists()) {
                        reFile.delete();
                    }
                    file.renameTo(reFile);
                    CrashHandler.getInstance().appendTimestamp(logBuffer, "download success->" + fileName);
                }
            }
            // The whole buffer is appended to the log file, including entries from earlier
            // downloads by this instance.
            CrashHandler.getInstance().appendLogFile(logBuffer.toString(), this.fileName);
            downloadUrl = null;
        } catch (Exception e) {
            // Also cleared when an exception is thrown, so a failure never blocks later downloads.
            downloadUrl = null;
            e.printStackTrace();
        }
        // Runs for both a fresh download and a reused file. A digest mismatch deletes the file and
        // returns fileMd5Error.
        if (reFile.exists()) {
            if (!checkMd5(reFile, item)) {
                Map<String, String> json = new HashMap<String, String>();
                json.put(String.format("%s_md5check_failure", getCountKey(item)),
                        NetToolUtil.DownloadResultType.fileMd5Error.getName());//下载失败统计
                StatisticsUtil.onEvent(activity,String.format("new_%s_failure", getCountKey(item)) , json);
                CrashHandler.getInstance().appendTimestamp(logBuffer, "md5 check failure->" + fileName);
                final String url = urlCurrent;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        NetToolUtil.checkRedirect(activity, url);
                    }
                }).start();
                reFile.delete();
                return NetToolUtil.DownloadResultType.fileMd5Error;
            } else {
                try {
                    // If the package is installed, the installer runs only when canInstallOver is
                    // true and the file's version code is at least the installed one. For example,
                    // installed 870 with a file at 860 leads to the uninstall dialog; the method
                    // then returns sucess without launching the installer.
                    if (McInstallInfoUtil.isInstallMc(activity)) {
                        int mcVersionCode = McInstallInfoUtil.getMCVersionCode(activity);
                        PackageInfo pinfo = activity.getPackageManager().getPackageArchiveInfo(reFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                        // An archive that can't be read counts as version 0, so any installed
                        // version code above 0 leads to the dialog.
                        int fileVersionCode = pinfo == null ? 0 : pinfo.versionCode;
                        if (!(McInstallUtil.canInstallOver(activity) && mcVersionCode <= fileVersionCode)) {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    DialogHelper.showConfirmDialog(activity,
                                            activity.getResources().getString(
                                                    R.string.lable_download_change_version),
                                            activity.getResources().getString(
                                                    R.string.btn_unistall),
                                            activity.getResources().getString(
                                                    R.string.cancel), new Callback() {

                                                @Override
                                                public void invoke(Object... objects) {
                                                    try {
                                                        // A result of "1" clicks the header's uninstall
                                                        // button. That button exists only when showHeader is
                                                        // set, and the null pointer thrown otherwise is
                                                        // caught here.
                                                        if (objects != null && objects[0].toString().equals("1")) {
                                                            uninstallButton.performClick();
                                                        }
                                                    } catch (NullPointerException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                    );
                                }
                            });
                            return NetToolUtil.DownloadResultType.sucess;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Hands the verified file to the system package installer as a file URI.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(reFile),
                        "application/vnd.android.package-archive");
                activity.startActivity(intent);

                return NetToolUtil.DownloadResultType.sucess;
            }
        }
        // Reached only when no final file exists. A null result or a sucess result maps to
        // unKnowError; any other failure returns its own type.
        return resultType == null || resultType.equals(NetToolUtil.DownloadResultType.sucess) ? NetToolUtil.DownloadResultType.unKnowError : resultType;
    }

    /**
     * reload(false) shows the static list at once when it has entries. reload(true), used by
     * retry, always fetches, and the result comes back through reloadHandler.
     */
    public void reload(boolean reload) {
        if (!reload && infoList.size() > 0) {
            refreshList(true);
        } else {
            adapter.notifyDataSetChanged();
            showLoading();
            errorView.setVisibility(View.GONE);
            loadDownloadInfos(activity, SettingsStore.getPackerChannel(activity), reloadHandler);
        }
    }

    /**
     * Called after loadDownloadInfos finishes. A non-empty list is shown; an empty one shows the
     * error view, because refreshList requires entries.
     */
    Handler reloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            refreshList(true);
        }

    };


    /**
     * Compares the file digest with the expected digest, ignoring case, and returns false when
     * either is null. Both values are logged.
     */
    public boolean checkMd5(File file, MCDownloadInfos item) {
        String md5Str = new MD5().getMD5(file);
        String apkmd5 = getDownloadMd5(item);
        CrashHandler.getInstance().appendTimestamp(logBuffer, "check MD5->md5:" + md5Str + ",apkmd5" + apkmd5);
        return !(apkmd5 == null || md5Str == null)
                && md5Str.equalsIgnoreCase(apkmd5);
    }

    /**
     * In isGoodPlay mode the loading view is never shown.
     */
    public void showLoading() {
        if (loadingView != null) {
            if (!isGoodPlay) loadingView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Must run before any load, because refreshList and reload use the views and the adapter it
     * sets up. The header and footer are added before setAdapter, since older platform versions of
     * ListView accept them only in that order.
     */
    public void initViews() {
        listView = (ListView) rootView.findViewById(R.id.game_list);
        errorView = (LinearLayout) rootView.findViewById(R.id.error);
        loadingView = rootView.findViewById(R.id.text_loading);
        retryText = (TextView) rootView.findViewById(R.id.retry);

        retryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload(true);
            }
        });

        adapter = new DownloadAdapter();
        if (showHeader) {
            listView.addHeaderView(createHeaderView());
            updateHeader();
        }
        if (!isGoodPlay) {
            listView.addFooterView(createSupportView());
        }

        listView.setAdapter(adapter);
        if (isGoodPlay) {
            View headTxt = rootView.findViewById(R.id.goodplay_txt);
            headTxt.setVisibility(View.VISIBLE);
            retryText.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            // Clears the shared static list, so other instances see it empty too until the next
            // load.
            infoList.clear();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The uninstall button calls GameUtils.ensureVersionSaved, then starts ACTION_DELETE for the
     * package named in the URI.
     */
    public View createHeaderView() {
        View mHeaderView = LayoutInflater.from(activity).inflate(R.layout.download_game_head, null);

        mcVersionText = (TextView) mHeaderView.findViewById(R.id.mc_version);
        uninstallButton = (Button) mHeaderView.findViewById(R.id.uninstall_btn);
        uninstallButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GameUtils.ensureVersionSaved();
                Intent it = new Intent();
                it.setAction(Intent.ACTION_DELETE);
                Uri packageName = Uri.parse("package:com.mojang.minecraftpe");
                it.setData(packageName);
                activity.startActivity(it);
            }
        });
        return mHeaderView;
    }

    /**
     * Requires createHeaderView to have run first. It shows the installed version, or an
     * "uninstalled" label when the version is null. The button is clickable only while the package
     * is installed.
     */
    public void updateHeader() {
        String versionName = McInstallInfoUtil.getMCVersion(activity);
        mcVersionText.setText(activity.getResources().getString(R.string.label_mygame) + "\n" + (versionName == null ? activity.getResources().getString(R.string.label_uninstall) : versionName));
        if (McInstallInfoUtil.isInstallMc(activity)) {
            uninstallButton.setBackgroundResource(R.drawable.mc_detail_view_uninstall_bg);
            uninstallButton.setClickable(true);
        } else {
            uninstallButton.setBackgroundResource(R.drawable.grey_btn_style);
            uninstallButton.setClickable(false);
        }
    }
}
