/*
 * Shows a paged, pull-to-refresh list of map resources that comes from one of three sources: a
 * base-type list, a project group with its own header, or a search or filtered list. loadPage
 * picks the source from baseTypeId, groupId and search, and each success callback advances page,
 * sets hasMore and replaces or extends resourceList. A version or sort dialog, a pull-to-refresh
 * and the retry button reset page, adDetail and hasMore before loading again. Download results
 * arrive through a broadcast receiver that is registered in onResume and posts to handler, which
 * keeps downloadedIds in step with the adapter. refreshDownloadedIds rebuilds that set from local
 * storage off the UI thread.
 */
package com.duowan.groundhog.mctools.activity.map;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.brocast.ResourceDownloadBrocast;
import com.duowan.groundhog.mctools.activity.comment.CommentActivity;
import com.duowan.groundhog.mctools.activity.item.VersionItem;
import com.duowan.groundhog.mctools.activity.callback.ActivityCallback;
import com.duowan.groundhog.mctools.activity.map.resource.ResourceListAdapter;
import com.duowan.groundhog.mctools.activity.resource.ResourceCallback;
import com.duowan.groundhog.mctools.activity.wallet.MyWalletBuyController;
import com.duowan.groundhog.mctools.activity.wallet.MyWalletBuyableFragment;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.task.AdTaskLoader;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.VersionChooseDialog;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.model.entity.MapResourceListItemRespone;
import com.selbezo.model.entity.McResourceProjectDetailEntity;
import com.selbezo.model.entity.McResourceProjectTopEntity;
import com.selbezo.model.entity.ResourceAdDetailEntity;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.entity.VersionItemsEntity;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.persistence.McResources;
import com.selbezo.model.result.CommentLikeNumResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.util.DateUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapResourceFragment extends MyWalletBuyableFragment implements ResourceCallback, VersionChooseDialog.VersionSelectListener,
        PullToRefreshBase.OnRefreshListener, PullToRefreshListView.LoadMoreListener,
        ApiCallback2<MapResourceListItemRespone> {
    /**
     * Set in onActivityCreated and used by every later callback, so none of them may run before
     * that lifecycle step.
     */
    Activity activity;
    ResourceListAdapter mapAdapter;
    PullToRefreshListView listView;
    PullToRefreshListView.MyListView innerListView;
    DownloadManager downloadManager;
    LinearLayout connectLayout;
    TextView connectDescView;
    /**
     * Shared row list that the adapter is given and every loader clears or appends to; an ad
     * entity may also be inserted into it at its own position.
     */
    List<ResourceDetailEntity> resourceList = new ArrayList<ResourceDetailEntity>();
    ResourceDownloadBrocast downloadReceiver;
    /**
     * Ids separated by ";", starting with ";" and ending each id with ";", so every id sits
     * between two separators; e.g. ";12;34;".
     */
    private String downloadedIds = ";";
    /**
     * Stays 100 unless a project group is shown, where it becomes 112; it is passed to the ad
     * loaders as their position argument and also gates the first-page ad load.
     */
    private int pageSize = 100;

    private String typeId;
    private String attributeId;
    private String title;
    private String search;
    /**
     * One-based number of the next page to request; each success increments it, so page - 1 counts
     * the pages loaded so far.
     */
    private int page;
    private ResourceAdDetailEntity adDetail;
    McResourcesDao mcResourcesDao;
    private String sortId;
    /**
     * Cleared when a response has fewer than 20 items or is null; loadPage refuses to request
     * while it is false.
     */
    private boolean hasMore;
    private boolean isShowTime;
    private String groupId;
    private int baseTypeId;
    private ActivityCallback callback;
    private TextView hotView;
    private TextView updateView;
    private TextView commentView;
    private LayoutInflater layoutInflater;
    private View commentLayout;
    private ImageView iconView;
    private TextView descView;
    private TextView titleView;
    private RelativeLayout headerLayout;
    private Button versionButton;
    private Button rankButton;
    //版本切换dialog
    private VersionChooseDialog versionDialog;
    //版本列表
    private ArrayList<VersionItem> versionItems = new ArrayList<VersionItem>();
    private ArrayList<VersionItem> sortItems = new ArrayList<VersionItem>();
    /**
     * Parallel to sortItems: the dialog position picked in sortItems indexes this array in
     * onVersionSelected.
     */
    private String[] sortIds;

    /**
     * Receives download results from ResourceDownloadBrocast: arg1 1 means success and -1 failure,
     * and obj holds ";"-separated text whose first token is read as the resource id.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final int what = msg.arg1;
            // A null obj becomes "", which splits into one empty token, so the id parse gets an
            // empty string.
            final String obj = msg.obj == null ? "" : msg.obj.toString();
            String[] ids = obj.split(";");
            Long mcresourceId = null;
            if (ids != null && ids.length > 0) {
                mcresourceId = StringUtil.parseLongOrDefault(ids[0], null);
            }
            switch (what) {
                case 1:
                    if (mcresourceId != null) {
                        // Appends the id with a trailing separator; e.g. ";12;" with id 34 becomes
                        // ";12;34;". When the id is null, nothing is appended but the success
                        // toast still shows.
                        downloadedIds += mcresourceId + ";";
                        mapAdapter.setSeparator(downloadedIds);
                    }
                    ToastUtil.show(activity.getApplicationContext(), R.string.toast_download_success);
                    break;
                case -1:
                    ToastUtil.show(activity.getApplicationContext(), R.string.toast_download_faild);
                    break;
            }
            if (mapAdapter != null) {
                mapAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Needed when the framework recreates the fragment; the fields are then filled in from the
     * saved bundle in onActivityCreated.
     */
    public MapResourceFragment() {
        // 需要一个空的构造函数
    }

    public MapResourceFragment(final String typeId, final String attributeId, final String title, final String search, final String sortId, ActivityCallback callback) {
        this(typeId, attributeId, title, search, sortId, false, null, 0, callback);
    }

    public MapResourceFragment(int baseTypeId, ActivityCallback callback) {
        this(null, null, null, null, null, true, null, baseTypeId, callback);
    }

    public MapResourceFragment(final String typeId, final String attributeId, final String title, final String search, final String sortId, String groupId) {
        this(typeId, attributeId, title, search, sortId, false, groupId, 0, null);
    }

    public MapResourceFragment(final String typeId, final String attributeId, final String title, final String search, final String sortId, boolean isShowTime) {
        this(typeId, attributeId, title, search, sortId, isShowTime, null, 0, null);
    }

    /**
     * Every other constructor delegates here, so paging always starts at page 1 with no ad.
     */
    public MapResourceFragment(final String typeId, final String attributeId, final String title, final String search, final String sortId, boolean isShowTime, String groupId, int baseTypeId, ActivityCallback callback) {
        this.typeId = typeId;
        this.attributeId = attributeId;
        this.title = title;
        this.search = search;
        this.page = 1;
        this.adDetail = null;
        this.sortId = sortId;
        this.isShowTime = isShowTime;
        this.groupId = groupId;
        this.baseTypeId = baseTypeId;
        this.callback = callback;
    }


    /**
     * Wires the list, its listeners and the headers, then sets the adapter last, so all headers
     * are added before the adapter is attached.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        activity = getActivity();

        // Restores the keys written by onSaveInstanceState; callback is not saved, and paging
        // restarts at page 1 without an ad.
        if (savedInstanceState != null) {
            this.typeId = savedInstanceState.getString("typeId");
            this.attributeId = savedInstanceState.getString("attributeId");
            this.title = savedInstanceState.getString("title");
            this.search = savedInstanceState.getString("search");
            this.sortId = savedInstanceState.getString("sortId");
            this.isShowTime = savedInstanceState.getBoolean("isShowTime");
            this.groupId = savedInstanceState.getString("groupId");
            this.baseTypeId = savedInstanceState.getInt("baseTypeId", 0);
            page = 1;
            this.adDetail = null;
        }
        listView = (PullToRefreshListView) getView().findViewById(R.id.map_list);
        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        mapAdapter = new ResourceListAdapter(activity, this, false, sortId, isShowTime);
        innerListView = listView.getrefreshableView();
        listView.setOnRefreshListener(this);
        innerListView.setOnLoadMoreListener(this);
        // Forwards every touch to callback and returns false, so the event is not consumed and the
        // list still scrolls.
        innerListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (callback != null) {
                    callback.onCallback();
                }
                return false;
            }
        });
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        connectDescView = (TextView) getView().findViewById(R.id.connnet_desc);
        mcResourcesDao = new McResourcesDao(activity);

        getView().findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Retry after an offline screen; hasMore is forced true because an earlier failed
                // path may have cleared it.
                hasMore = true;
                loadPage();
            }
        });
        hasMore = true;
        // A project group gets the image header and an empty RelativeLayout placeholder that
        // onLoadHint later fills with a banner.
        if (groupId != null) {
            innerListView.addHeaderView(createProjectHeader());
            pageSize = 112;
            addHeaderPlaceholder();
        }
        if (isShowTime && sortId == null) {
            pageSize = 100;
        } else if (groupId == null && baseTypeId <= 0) {
            addRankHeader();
        }
        innerListView.setAdapter(mapAdapter);
    }


    /**
     * layoutInflater comes from onCreateView, which runs before onActivityCreated calls this.
     */
    private void addRankHeader() {
        View headerView = layoutInflater.inflate(R.layout.inflate_res_header_view, null);
        View versionLayout = headerView.findViewById(R.id.version_layout);
        versionLayout.setVisibility(View.GONE);
        if (isShowTime && sortId == null) {
            headerView.findViewById(R.id.rank_layout).setVisibility(View.GONE);
        } else {
            rankButton = (Button) headerView.findViewById(R.id.check_rank);
            rankButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showVersionDialog(sortItems, 2);
                }
            });
            // Builds the sort items and sortIds before the header is shown, so any sort pick can
            // index sortIds.
            buildSortItems();
            innerListView.addHeaderView(headerView);
        }
    }

    private void addHeaderPlaceholder() {
        headerLayout = new RelativeLayout(activity);
        innerListView.addHeaderView(headerLayout);
    }

    /**
     * Loads one banner ad asynchronously; each ad that arrives replaces adDetail and is inserted
     * through addAdItem if the list is long enough.
     */
    private void loadAd(int adPosition) {
        AdTaskLoader loader = new AdTaskLoader(1);
        loader.loadBannerAd(this, activity, adPosition, new AdTaskLoader.AdCallback() {
            @Override
            public void onAdReady(Object object) {
                if (object instanceof ResourceAdDetailEntity) {
                    ResourceAdDetailEntity adDetail = (ResourceAdDetailEntity) object;
                    MapResourceFragment.this.adDetail = adDetail;
                    addAdItem();
                }
            }
        });
    }

    /**
     * 选择类型和排序方式
     */
    private void showVersionDialog(ArrayList<VersionItem> items, int type) {
        // Fewer than 2 entries means only the first entry or nothing is present, so the version
        // list is rebuilt from MapManagerActivity.mapItems.
        if (type == 1 && versionItems.size() < 2) {
            buildVersionItems();
        }
        versionDialog = new VersionChooseDialog(activity, R.style.version_dialog, items, type);
        versionDialog.setOnVersionSelectedListener(this);
        versionDialog.show();
    }

    /**
     * Uses groupId as the object id and the same type code 110 as loadCommentStats, so both
     * address the same comment thread.
     */
    private void openComment(boolean focus) {
        Intent intent = new Intent(activity, CommentActivity.class);
        intent.putExtra("resourceType", 110);
        intent.putExtra("objectId", groupId);
        intent.putExtra("focus", focus);
        activity.startActivity(intent);
    }

    /**
     * Inserts the ad only when the list already reaches its position and it is not already
     * present; e.g. position 5 with 3 rows is skipped, and after the next page brings 23 rows it
     * goes in at index 5.
     */
    private void addAdItem() {
        if (adDetail != null && resourceList != null && mapAdapter != null && !resourceList.contains(adDetail) && resourceList.size() >= adDetail.position) {
            resourceList.add(adDetail.position, adDetail);
            mapAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Index 0 is the catch-all entry and entries 1..n mirror mapItems in order, which is why
     * onVersionSelected reads mapItems.get(position - 1).
     */
    private void buildVersionItems() {
        versionItems.clear();
        versionItems.add(new VersionItem("全部", true));
        if (MapManagerActivity.mapItems != null) {
            for (VersionItemsEntity item : MapManagerActivity.mapItems) {
                VersionItem versionItem = new VersionItem(item.getAttributeName(), false);
                versionItems.add(versionItem);
            }
        }
    }

    /**
     * sortTitle and sortIds must stay the same length and order; the first entry starts checked.
     */
    private void buildSortItems() {
        sortItems.clear();
        String[] sortTitle = {"周下载", "月下载", "总下载", "总评分", "总收藏", "总人气", "周销量", "月销量", "总销量"};
        sortIds = new String[]{"3_2", "3_3", "3_4", "100_1", "5_4", "100_2", "6_2", "6_3", "6_4"};
        for (String item : sortTitle) {
            VersionItem versionItem = new VersionItem(item, false);
            sortItems.add(versionItem);
        }
        sortItems.get(0).checked = true;
    }

    /**
     * Type 1 changes the attribute filter and any other type changes the sort; both then restart
     * paging from page 1 and route results to this fragment's onLoadSuccess.
     */
    @Override
    public void onVersionSelected(int type, int position, String versionName) {
        if (type == 1) {
            for (VersionItem item : versionItems) {
                item.checked = false;
            }
            versionItems.get(position).checked = true;
            versionButton.setText(versionName);
            // Position 0 or a missing mapItems list clears the attribute filter to "".
            if (position == 0 || MapManagerActivity.mapItems == null) {
                attributeId = "";
            } else {
                attributeId = String.valueOf(MapManagerActivity.mapItems.get(position - 1).getAttributeId());
            }
        } else {
            for (VersionItem item : sortItems) {
                item.checked = false;
            }
            sortItems.get(position).checked = true;
            rankButton.setText(versionName);
            sortId = sortIds[position];
        }
        page = 1;
        adDetail = null;
        hasMore = true;
        connectLayout.setVisibility(View.GONE);
        // Offline: empties the list and shows the retry layout instead of requesting.
        if (!NetToolUtil.isNetworkAvailable(activity)) {
            resourceList.clear();
            mapAdapter.notifyDataSetChanged();

            hideLoading();
            showConnectNetToast();
            connectLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
            if (connectDescView != null)
                connectDescView.setText(activity.getResources().getString(R.string.no_wifi_map));

        } else {
            if (!StringUtil.isBlank(search)) {
                ApiClient.getResourceRequest().searchResources(McResourceBaseTypeEnums.Map.getCode(), search, page, this);
            } else {
                // Passes "" as the fifth argument here, while loadPage passes "2" for the same
                // call.
                ApiClient.getResourceRequest().loadResourceList(McResourceBaseTypeEnums.Map.getCode(), typeId, attributeId, sortId, "", page, this);
            }
            showLoading();
        }
        // Dismissed on both the offline and online paths.
        versionDialog.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for inflating the rank and project headers later in onActivityCreated.
        this.layoutInflater = inflater;
        return inflater.inflate(R.layout.map_search_detail_fragment, null);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Also called from onPause; the null check in unregisterDownloadReceiver makes the second
        // call a no-op.
        unregisterDownloadReceiver();
    }

    /**
     * Records how many pages were viewed (page - 1) for the statistics event. Searches are
     * skipped, and the "res_map_newest" event is sent only for base-type lists.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if (getActivity() == null) {
                return;
            }

            if (!TextUtils.isEmpty(search)) {
                return;
            }

            if (sortId == null) {
                StatisticsUtil.onEvent(getActivity(), "res_map_end_page", "res_map_ranking", String.valueOf(page - 1));
            } else {
                if (baseTypeId <= 0) {
                    return;
                }
                StatisticsUtil.onEvent(getActivity(), "res_map_end_page", "res_map_newest", String.valueOf(page - 1));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver is only active while the
        // fragment is resumed.
        unregisterDownloadReceiver();
    }

    /**
     * 重写此方法保存fragment状态
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match the ones read back in onActivityCreated.
        outState.putString("typeId", typeId);
        outState.putString("attributeId", attributeId);
        outState.putString("title", title);
        outState.putString("search", search);
        outState.putString("sortId", sortId);
        outState.putBoolean("isShowTime", isShowTime);
        outState.putString("groupId", groupId);
        outState.putInt("baseTypeId", baseTypeId);
        super.onSaveInstanceState(outState);

    }


    /**
     * 反注册事件处理广播
     */
    public void unregisterDownloadReceiver() {
        if (downloadReceiver != null) {
            activity.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    /**
     * 查询已经下载过的id
     */
    public void refreshDownloadedIds() {
        // Snapshot used on the UI thread to find ids that the handler appended while the scan was
        // running.
        final String previousIds = downloadedIds;
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Runs on an executor thread and rebuilds the string locally; it is published on
                // the UI thread, keeping ids appended there in the meantime. If the DAO or the
                // world scan returns null, it returns early and the field and adapter keep their
                // previous value.
                String ids = ";";
                // Installs of the ChinaGame type read ids from the DAO; other installs list world
                // folders.
                if (GameWorldManager.getInstallType() == InstallGameTypeEnums.ChinaGame.getCode()) {
                    List<McResources> results = mcResourcesDao.listByBaseTypeFromSource(1);
                    if (results == null) {
                        return;
                    }
                    for (McResources e : results) {
                        ids += e.getId() + ";";
                    }

                } else {
                    List<WorldItem> worlds = GameWorldManager.listWorldsByFolderTime(activity);
                    if (worlds == null) {
                        return;
                    }
                    for (WorldItem worldItem : worlds) {
                        ids += worldItem.getId() + ";";
                    }
                }

                final String rebuiltIds = ids;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Keeps whatever the handler appended after the snapshot; e.g. previous
                        // ";1;", current ";1;7;", rebuilt ";1;2;" gives ";1;2;7;". If the current
                        // value no longer starts with the snapshot, nothing extra is kept.
                        String added = downloadedIds.startsWith(previousIds) ? downloadedIds.substring(previousIds.length()) : "";
                        downloadedIds = rebuiltIds + added;
                        if (mapAdapter != null) {
                            mapAdapter.setSeparator(downloadedIds);
                            mapAdapter.notifyDataSetChanged();
                        }
                    }
                });

            }
        });
    }


    /**
     * Requests the page in page from one of three sources; the success callbacks advance page, so
     * calling this twice before a reply requests the same page twice.
     */
    public void loadPage() {
        // With no more data, the load-more footer is reset so the list leaves its loading state.
        if (!hasMore) {
            showToast(R.string.no_more_data);
            innerListView.resetLoadMore();
            return;
        }

        connectLayout.setVisibility(View.GONE);
        // Offline: clears the rows, ends any pull-to-refresh and shows the retry layout.
        if (!NetToolUtil.isNetworkAvailable(activity)) {
            resourceList.clear();
            mapAdapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            hideLoading();

            showConnectNetToast();
            connectLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
            if (connectDescView != null)
                connectDescView.setText(activity.getResources().getString(R.string.no_wifi_map));
        } else {
            // Base-type lists use their own callback, which is the only path that loads ads.
            if (baseTypeId > 0) {
                ApiCallback2<MapResourceListItemRespone> callBack = new ApiCallback2<MapResourceListItemRespone>() {

                    @Override
                    public void onLoadSuccess(MapResourceListItemRespone response) {
                        if (!isAdded()) {
                            return;
                        }
                        hideLoading();

                        if (response != null) {
                            // A page with fewer than 20 items ends paging.
                            if (response.getDataItems().size() < 20) {
                                hasMore = false;
                            } else {
                                hasMore = true;
                            }
                            // Checks page before incrementing, so the first page replaces the old
                            // rows and ends the refresh animation.
                            if (page == 1) {
                                resourceList.clear();
                                listView.onRefreshComplete();
                            }
                            ++page;
                            // Loads ads once, right after the first page, and only while pageSize
                            // keeps its 100 default.
                            if (page == 2 && pageSize == 100) {
                                loadAd(pageSize);
                                loadAd(175);
                            }
                            resourceList.addAll(response.getDataItems());
                            mapAdapter.setResources(resourceList);
                            mapAdapter.setSource(sortId);
                            // Runs after addAll, so an ad that arrived earlier can now fit at its
                            // position.
                            addAdItem();
                            mapAdapter.notifyDataSetChanged();

                        } else {
                            hasMore = false;
                        }
                        innerListView.resetLoadMore();

                    }

                    @Override
                    public void onLoadFailed(int statusCode, String errString) {

                        if (!isAdded()) {
                            return;
                        }

                        hideLoading();

                        innerListView.resetLoadMore();
                    }

                    @Override
                    public boolean isNotAttached() {
                        return !isAdded();
                    }
                };
                ApiClient.getResourceRequest().loadResourceList(baseTypeId, "", "", null, "", page, callBack);
            } else if (groupId != null) {
                ApiCallback2<ApiResponse<McResourceProjectDetailEntity>> callBack = new ApiCallback2<ApiResponse<McResourceProjectDetailEntity>>() {
                    @Override
                    public boolean isNotAttached() {
                        return !isAdded();
                    }

                    @Override
                    public void onLoadSuccess(ApiResponse<McResourceProjectDetailEntity> response) {
                        if (!isAdded()) {
                            return;
                        }
                        hideLoading();

                        if (response != null && response.getResult().getResources() != null) {
                            if (response.getResult().getResources().size() < 20) {
                                hasMore = false;
                            } else {
                                hasMore = true;
                            }
                            McResourceProjectTopEntity group = response.getResult().getGroup();
                            // The header is filled only on the first page and only when the group
                            // has a header image; title is replaced by the group's title.
                            if (page == 1 && group != null && !StringUtil.isBlank(group.getHeaderImage())) {
                                ImageLoader.loadImage(activity, group.getHeaderImage(), iconView);

                                descView.setText(group.getIntroduction());
                                title = group.getTitle();
                                titleView.setVisibility(View.VISIBLE);
                                titleView.setText(title);
                                updateView.setText(activity.getResources().getString(R.string.project_update, DateUtil.formatDashDateTime(group.getPublishTime())));
                            }
                            ++page;

                            // page is already incremented here, so 2 means this was the first
                            // page.
                            if (page == 2) {
                                resourceList.clear();
                                listView.onRefreshComplete();
                            }
                            resourceList.addAll(response.getResult().getResources());
                            mapAdapter.setResources(resourceList);

                            mapAdapter.notifyDataSetChanged();
                        } else {
                            hasMore = false;
                        }
                        innerListView.resetLoadMore();

                    }

                    @Override
                    public void onLoadFailed(int statusCode, String errString) {

                        if (!isAdded()) {
                            return;
                        }

                        hideLoading();

                        innerListView.resetLoadMore();
                    }

                };

                ApiClient.getResourceRequest().loadProjectDetail(McResourceBaseTypeEnums.Map.getCode(), groupId, page, callBack);
            } else {
                if (!StringUtil.isBlank(search)) {
                    ApiClient.getResourceRequest().searchResources(McResourceBaseTypeEnums.Map.getCode(), search, page, this);
                } else {
                    ApiClient.getResourceRequest().loadResourceList(McResourceBaseTypeEnums.Map.getCode(), typeId, attributeId, sortId, "2", page, this);
                }
            }
        }
    }

    /**
     * Called by the wallet controller; redraws the rows so their shown state follows the
     * controller.
     */
    @Override
    public void onRefreshUi(MyWalletBuyController controller) {
        if (mapAdapter != null) {
            mapAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setCallback(Object... params) {
        // A null array throws; an empty array or a first element of the wrong type is caught and
        // leaves callback unchanged.
        if (params == null) {
            throw new RuntimeException("Invalid arguments!");
        }
        try {
            callback = (ActivityCallback) params[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when hintOnly is true; otherwise starts the first load, the banner for the
     * placeholder header (which exists only for groups) and the group comment stats. Always
     * returns true.
     */
    @Override
    public boolean onLoadHint(boolean hintOnly) {
        if (!hintOnly) {
            showLoading();
            loadPage();
            if (headerLayout != null) {
                AdTaskLoader loader = new AdTaskLoader();
                loader.loadBannerAd(this, activity, pageSize, headerLayout, 67, 10, 10, 10, 0, 10.0F);
            }

            if (groupId != null) {
                loadCommentStats();
            }
        }
        return true;
    }

    /**
     * Handles the search and filtered-list requests made with this as the callback; unlike the
     * base-type path, it does not insert ads.
     */
    @Override
    public void onLoadSuccess(MapResourceListItemRespone response) {
        if (!isAdded()) {
            return;
        }
        hideLoading();

        if (response != null) {
            if (response.getDataItems().size() < 20) {
                hasMore = false;
            } else {
                hasMore = true;
            }
            ++page;

            // After the increment, 2 marks the first page, whose rows replace the old ones.
            if (page == 2) {
                resourceList.clear();
                listView.onRefreshComplete();
            }
            resourceList.addAll(response.getDataItems());
            mapAdapter.setResources(resourceList);
            mapAdapter.setSource(sortId);
            mapAdapter.notifyDataSetChanged();

        } else {
            hasMore = false;
        }
        innerListView.resetLoadMore();
    }

    /**
     * Leaves page unchanged, so the next loadPage requests the same page again.
     */
    @Override
    public void onLoadFailed(int statusCode, String errString) {

        if (!isAdded()) {
            return;
        }

        hideLoading();

        innerListView.resetLoadMore();
    }

    /**
     * Sets the header view fields that the group callback and loadCommentStats write to, so it
     * must run before either of them.
     */
    public View createProjectHeader() {

        int width = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        // The image is full screen width with height width / 2.2; e.g. 1080 gives (int) 490.9 =
        // 490.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, (int) (width / 2.2));
        View headView = layoutInflater.inflate(R.layout.project_top_layout, null);

        commentLayout = headView.findViewById(R.id.comment_layout);
        hotView = (TextView) headView.findViewById(R.id.hot);
        updateView = (TextView) headView.findViewById(R.id.update);
        commentView = (TextView) headView.findViewById(R.id.comment_text);
        iconView = (ImageView) headView.findViewById(R.id.icon);
        descView = (TextView) headView.findViewById(R.id.desc);
        iconView.setLayoutParams(params);
        titleView = (TextView) headView.findViewById(R.id.title);
        titleView.setVisibility(View.VISIBLE);
        if (title != null) {
            titleView.setText(title);
        }
        ImageView back = (ImageView) headView.findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        return headView;
    }

    /**
     * Shows the view count and comment count in the project header and makes the comment area open
     * the comment screen.
     */
    public void loadCommentStats() {
        // 评论统计信息
        Map<String, String> params = ((MyApplication) activity.getApplicationContext()).getCommonParams();
        final String token = ((MyApplication) activity.getApplicationContext()).getUserToken();
        final long uid = ((MyApplication) activity.getApplicationContext()).getLoginUserId();
        ApiClient.getCommentRequest().loadCommentLikeNum(params, token, uid, groupId, String.valueOf(110), new ApiCallback2<CommentLikeNumResult>() {

            @Override
            public void onLoadSuccess(CommentLikeNumResult result) {
                if (!isAdded()) {
                    return;
                }
                commentLayout.setVisibility(View.VISIBLE);

                commentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openComment(false);
                    }
                });
                int count = result.getPv();
                // Counts above 10000 are shown in tens of thousands with one decimal plus the
                // R.string.wan suffix; e.g. 123456 gives "12.3". Exactly 10000 is shown as is.
                if (count > 10000) {
                    DecimalFormat format = new DecimalFormat("##0.0");
                    hotView.setText(activity.getResources().getString(R.string.project_pv, format.format(count / 10000f) + activity.getResources().getString(R.string.wan)));
                } else {
                    hotView.setText(activity.getResources().getString(R.string.project_pv, count));
                }
                commentView.setText(result.getComment() + activity.getResources().getString(R.string.comment_count_number));
            }

            @Override
            public void onLoadFailed(int statusCode, String errString) {
                if (!isAdded()) {
                    return;
                }
                ToastUtil.show(activity, errString);
            }


            @Override
            public boolean isNotAttached() {
                return !isAdded();
            }
        });
    }

    /**
     * Lets the API layer skip callbacks made with this fragment once it is detached.
     */
    @Override
    public boolean isNotAttached() {
        return !isAdded();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Registers only once, and refreshes the downloaded ids on every resume, since
            // downloads may have changed while the fragment was paused.
            if (downloadReceiver == null) {
                downloadReceiver = new ResourceDownloadBrocast(handler);
                activity.registerReceiver(downloadReceiver, new IntentFilter("PROGRESS_DOWNLOAD_MAP"));
            }
            refreshDownloadedIds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadMore() {
        loadPage();

    }

    /**
     * Resets paging and drops the ad so the list reloads from page 1; the first-page callback then
     * clears the old rows.
     */
    @Override
    public void onRefresh() {
        page = 1;
        adDetail = null;
        hasMore = true;

        loadPage();

    }

}
