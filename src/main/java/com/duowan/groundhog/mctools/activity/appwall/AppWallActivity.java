/*
 * Lists recommended apps page by page from a remote API, marks which ones are already installed,
 * and shows progress for running system downloads. onCreate requests page one, and onLoadMore
 * increments pageIndex before each further request. onSuccess keeps the first result and appends
 * later pages' items to it. It then checks installed apps on a background executor, which messages
 * dataHandler to create or refresh the adapter on the main thread. Progress polling goes through
 * progressHandler and reschedules itself every two seconds while the adapter's progress map is
 * non-empty. onResume rescans installed packages, and onPause removes finished downloads from the
 * map.
 */
package com.duowan.groundhog.mctools.activity.appwall;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.adapter.AppWallAdapter;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.task.AdTaskLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.LoadMoreListview;
import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback;
import com.selbezo.model.entity.AppWallInfo;
import com.selbezo.model.result.AppWallRelust;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class AppWallActivity extends BaseActionBarActivity implements LoadMoreListview.OnLoadMoreListener, ApiCallback<AppWallRelust> {

    private LoadMoreListview listView = null;

    /**
     * Names of all installed packages, rebuilt on every resume. markInstalledApps copies the list
     * before using it off the main thread.
     */
    private ArrayList<String> installedPackageNames = new ArrayList<String>();

    /**
     * The page number starts at 1. onLoadMore raises it before requesting, and it is lowered again
     * on failure or when offline if a page already exists, so a retry asks for the same page.
     */
    private int pageIndex = 1;
    /**
     * Null until the first successful response. Later pages append to its data list, and its page
     * metadata stays that of the first response. Whether it is null also decides whether the
     * full-screen loading view is shown.
     */
    private AppWallRelust appWallResult = null;
    private AppWallAdapter adapter = null;

    private List<PackageInfo> installedPackages = null;
    private View loadingView = null;
    private Context hostContext = null;
    private DownloadManager downloadManager;
    /**
     * Slot id passed to the banner loader in initAdBanner.
     */
    private int adSlotId=115;
    private RelativeLayout headerView;
    /**
     * Set in onDestroy and cleared in onResume. progressHandler checks it to stop the two-second
     * polling loop.
     */
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_wall);
        setTitleText(getResources().getString(R.string.app_wall_title));
        hostContext = this;


        initViews();
        loadNextPage();
        downloadManager = (DownloadManager) hostContext.getSystemService(DOWNLOAD_SERVICE);
        UiUtil.requestPermission(AppWallActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hostContext = null;
        try {
            destroyed = true;
            if (adapter != null) {
                adapter.downloadProgress.clear();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        removeFinishedDownloads();
    }

    @Override
    protected void onResume() {
        destroyed = false;
        refreshInstalledPackages();
        refreshAppStatus();
        super.onResume();
    }

    private void loadNextPage() {

        // Stops once pageIndex is past the page count. For example, with pageCount 3, onLoadMore
        // raises pageIndex to 4, so loading finishes with a no-more-data toast and no request is
        // sent.
        if (appWallResult != null) {
            if (pageIndex > appWallResult.getPage().getPageCount()) {
                listView.finishLoading();
                ToastUtil.showMessage(getApplicationContext(), getResources().getString(R.string.no_more_data));
                return;
            }
        }else{
            // Only the first load, with no result yet, shows the full-screen loading view.
            loadingView.setVisibility(View.VISIBLE);
        }

        if (!NetToolUtil.isNetworkAvailable(this)) {
            ToastUtil.showMessage(getApplicationContext(), R.string.connect_net);
            loadingView.setVisibility(View.GONE);
            // The increment from onLoadMore is rolled back only when a page was already loaded. On
            // the first load, pageIndex is still 1 and must stay there.
            if (appWallResult != null) {
                pageIndex--;
            }
            return;
        }
        // The activity itself is the callback, so the response arrives in onSuccess, onFailure or
        // isCancelled.
        ApiClient.getInstance().getAppWallList(4, 0, pageIndex,this);


    }

    private void initViews(){
        loadingView = findViewById(R.id.loading);
        listView = (LoadMoreListview) findViewById(R.id.app_list);
        listView.setOnLoadMoreListener(this);
        initAdBanner();
    }

    private void initAdBanner(){
        // The banner header is added during initViews, before dataHandler sets any adapter on the
        // list.
        headerView=new RelativeLayout(this);
        listView.addHeaderView(headerView);
        AdTaskLoader adTaskLoader = new AdTaskLoader();
         adTaskLoader.loadBannerAd(null,this,adSlotId,headerView,67,10,10,10,0,10f);
    }

    private void refreshInstalledPackages() {
        if (installedPackages != null) {
            installedPackages.clear();
        }
        PackageManager pm = this.getPackageManager();
        // Flag 0 requests basic package info only. The names list is cleared and refilled from
        // scratch, so uninstalled packages drop out.
        installedPackages = pm.getInstalledPackages(0);
        installedPackageNames.clear();
        for (int i = 0; i < installedPackages.size(); i++) {
            String packageName = installedPackages.get(i).packageName;
            installedPackageNames.add(packageName);
        }
    }

    private void refreshAppStatus() {
        if (appWallResult == null) {
            return;
        }
        markInstalledApps();
    }

    private void markInstalledApps() {
        if (appWallResult == null) {
            return;
        }
        // Both lists are copied on the main thread so the background loop is not affected if
        // onSuccess appends or a resume clears the originals. The AppWallInfo objects are still
        // shared, so the flags set below are seen by the adapter's list.
        final List<AppWallInfo> data = new ArrayList<AppWallInfo>(appWallResult.getData());
        final List<String> packageNames = new ArrayList<String>(installedPackageNames);
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // All flags are reset first so that an app uninstalled since the last pass loses
                // its mark.
                for (int i = 0; i < data.size(); i++) {
                    data.get(i).setExitApp(false);
                }
                for (int i = 0; i < data.size(); i++) {
                    AppWallInfo appDetail = data.get(i);
                    for (int k = 0; k < packageNames.size(); k++) {
                        // Each item's code is compared with every installed package name, so the
                        // cost is items times packages.
                        if (appDetail.getCode().equals(packageNames.get(k))) {
                            appDetail.setExitApp(true);
                        }
                    }
                }
                // Posts to the main-thread handler, which builds or refreshes the adapter.
                dataHandler.sendEmptyMessage(1);
            }
        });
    }


    @Override
    public void onFailure(int errorCode, String message) {
        // Undoes the onLoadMore increment so the next scroll retries the failed page. The first
        // page keeps index 1.
        if (appWallResult != null) {
            pageIndex--;
        }
        listView.finishLoading();
        loadingView.setVisibility(View.GONE);
        Toast.makeText(this, getResources().getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(ApiResponse<AppWallRelust> apiResponse) {
        // Drops responses that arrive after onDestroy has cleared hostContext or while the
        // activity is finishing.
        if (hostContext == null || isFinishing()) {
            return;
        }
        loadingView.setVisibility(View.GONE);
        listView.finishLoading();
        // The first response becomes the stored result. Each later page only contributes its
        // items, which are appended in order.
        if (appWallResult == null) {
            appWallResult = apiResponse.getResult();
        } else {
            for (int i = 0; i < apiResponse.getResult().getData().size(); i++) {
                appWallResult.getData().add(apiResponse.getResult().getData().get(i));
            }
        }
        refreshAppStatus();
    }

    @Override
    public boolean isCancelled() {
        // Lets the API client discard a result once the activity is finishing.
        return isFinishing();
    }

    @Override
    public void onLoadMore() {
        pageIndex++;
        loadNextPage();
    }

    /**
     * Created without a Looper argument while the activity is constructed, so its messages run on
     * the main thread. The first message creates the adapter over the shared data list and seeds
     * download progress. Later messages only refresh the list.
     */
    Handler dataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (adapter == null) {
                adapter = new AppWallAdapter(hostContext, appWallResult.getData(),
                        progressHandler);
                listView.setAdapter(adapter);
                updateRunningDownloads();
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    };

    Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Once destroyed is set, the message is ignored, which ends the two-second polling
            // loop.
            if (!destroyed) {
                pollDownloadProgress();
            }

        }
    };

    /**
     * Removes the URI of each successful download from the progress map and refreshes the list.
     * Any exception, including the case where no adapter exists yet, is logged and ignored.
     */
    public void removeFinishedDownloads() {
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
            Cursor c = downloadManager.query(query);
            try {
                while (c.moveToNext()) {
                    String url = c.getString(c.getColumnIndex("uri"));
                    adapter.downloadProgress.remove(url);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            } finally {
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Seeds the progress map with percentage text for every running download, keyed by URI. It
     * starts the polling loop with a two-second delay only if at least one entry exists.
     */
    public void updateRunningDownloads() {
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterByStatus(DownloadManager.STATUS_RUNNING);
            Cursor c = downloadManager.query(query);
            try {
                while (c.moveToNext()) {
                    long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_URI));
                    String url = c.getString(c.getColumnIndex("uri"));
                    Long currentBytes = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    Long totalBytes = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    // Percent is downloaded bytes times 100 divided by total bytes. For example,
                    // 3,000,000 of 12,000,000 gives 25, shown as "25%". An unknown total of zero
                    // or less shows "0%" instead of dividing.
                    int suc = totalBytes > 0 ? (int) ((Long.valueOf(currentBytes) * 100) / Long.valueOf(totalBytes)) : 0;
                    String proText = suc + "%";
                    adapter.downloadProgress.put(url, proText);
                }
            } finally {
                c.close();
            }
            if (progressHandler != null) {
                if (adapter.downloadProgress.size() > 0) {
                    progressHandler.sendEmptyMessageDelayed(1, 2000);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes progress for running downloads with the same formula and refreshes the list once
     * after reading the whole cursor. Entries are removed only by removeFinishedDownloads, so the
     * loop keeps rescheduling while any entry remains until destroyed is set.
     */
    public void pollDownloadProgress() {
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterByStatus(DownloadManager.STATUS_RUNNING);
            Cursor c = ((DownloadManager) hostContext.getSystemService(DOWNLOAD_SERVICE)).query(query);

            try {
                while (c.moveToNext()) {
                    long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
                    String urlStr = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                    Long currentBytes = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    Long totalBytes = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    int suc = totalBytes > 0 ? (int) ((currentBytes * 100) / totalBytes) : 0;
                    String proText = suc + "%";
                    adapter.downloadProgress.put(urlStr, proText);

                    Log.d("AppWallActivity", "id=" + id + ",currentBytes=" + currentBytes + ",totalBytes=" + totalBytes);

                }
            } finally {
                c.close();
            }
            // A single notify after the loop redraws all updated rows at once.
            adapter.notifyDataSetChanged();
            if (progressHandler != null) {
                if (adapter.downloadProgress.size() > 0) {
                    progressHandler.sendEmptyMessageDelayed(1, 2000);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
