/*
 * Shows a paged, pull-to-refresh list of script resources in one of two modes. In the first, the
 * list can be narrowed with version, category and ranking pickers. In the second, when groupId is
 * set, it becomes a project page with a banner header, view and comment counts, and the project's
 * resources. Both modes load through loadNextPage, whose API callbacks append to the shared
 * entities list, advance page and set hasMore, while ResourceListAdapter draws entities through
 * ResourceDetailPlugin rows. onActivityCreated must run before any load, because it builds the
 * views, adapter and headers those calls use; onLoadHint then starts the first load, and download
 * results arrive through a receiver registered in onResume and released in onPause or onDestroy.
 */
package com.duowan.groundhog.mctools.activity.plug;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.brocast.ResourceDownloadBrocast;
import com.duowan.groundhog.mctools.activity.callback.ActivityCallback;
import com.duowan.groundhog.mctools.activity.comment.CommentActivity;
import com.duowan.groundhog.mctools.activity.item.VersionItem;
import com.duowan.groundhog.mctools.activity.resource.ResourceCallback;
import com.duowan.groundhog.mctools.activity.wallet.MyWalletBuyController;
import com.duowan.groundhog.mctools.activity.wallet.MyWalletBuyableFragment;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.task.AdTaskLoader;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.VersionChooseDialog;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.model.entity.MapResourceListItemRespone;
import com.selbezo.model.entity.McResourceClassifyEntity;
import com.selbezo.model.entity.McResourceProjectDetailEntity;
import com.selbezo.model.entity.McResourceProjectTopEntity;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.entity.VersionItemsEntity;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.result.CommentLikeNumResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;
import com.selbezo.util.DateUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own callback for filtered list and search replies through the ApiCallback2
 * methods below, while project-detail replies go to an inner callback in loadNextPage.
 */
public class MapSearchDetailFragment extends MyWalletBuyableFragment implements ResourceCallback, VersionChooseDialog.VersionSelectListener,
        PullToRefreshBase.OnRefreshListener, PullToRefreshListView.LoadMoreListener, ApiCallback2<MapResourceListItemRespone> {

    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd");

    private PullToRefreshListView refreshListView;
    private PullToRefreshListView.MyListView listView;
    private ResourceListAdapter adapter;
    private Activity activity;
    private RelativeLayout headerLayout;
    private VersionChooseDialog selectDialog;
    /**
     * Backing list for ResourceListAdapter; replies append to it, and a reply to page 1 clears it
     * first, so a refresh replaces rows rather than duplicating them.
     */
    private List<ResourceDetailEntity> entities = new ArrayList<ResourceDetailEntity>();
    private LinearLayout connectLayout;
    private TextView connectDescText;
    private DownloadManager downloadManager;
    TextView titleText;
    private View commentLayout;
    private TextView hotText;
    private TextView updateText;
    private TextView commentText;
    private ImageView iconImage;
    private TextView descText;
    private String groupId;
    private LayoutInflater inflater;
    /**
     * Set false once a reply returns fewer than 20 items, or none in project mode; loadNextPage
     * then only shows a no-more-data toast until a refresh, reconnect or filter change sets it
     * back to true.
     */
    private boolean hasMore = true;

    private ResourceDownloadBrocast downloadReceiver;

    /**
     * Paths of enabled scripts, rebuilt from preferences in onResume and handed to every row and
     * to PluginVersionManager after a download.
     */
    private ArrayList<String> openedJsList = new ArrayList<String>();
    /**
     * Number of the next page to request, not of the last one loaded: each non-empty reply
     * increments it, so after the first page arrives it is 2.
     */
    private int page = 1;
    private String typeId;
    private String attributeId;
    /**
     * attributeId is the fixed base filter, and attributeFilter is the value actually sent: either
     * attributeId alone or attributeId joined with a chosen version attribute.
     */
    private String attributeFilter;
    private String title;
    private String searchKeyword;
    /**
     * Task type handed to the banner ad loader in project mode.
     */
    private int taskType = 112;
    private String sortId;
    private boolean showTime;
    private Button versionButton;
    private Button rankButton;
    private Button typeButton;
    McResourcesDao store;
    ActivityCallback touchListener;
    private ArrayList<VersionItem> versionItems = new ArrayList<VersionItem>();
    private ArrayList<VersionItem> rankItems = new ArrayList<VersionItem>();
    private ArrayList<VersionItem> classifyItems = new ArrayList<>();
    /**
     * Request sort keys, parallel by index to the ranking names built in fillRankItems.
     */
    private String[] sortIds;

    public MapSearchDetailFragment() {
    }

    /**
     * Variant for a plain list whose touches are reported to touchListener; like the groupId
     * variant, it forces showTime to false.
     */
    public MapSearchDetailFragment(String typeId, String attributeId, String title, String searchKeyword, String sortId, ActivityCallback touchListener) {
        this(typeId, attributeId, title, searchKeyword, sortId, false);
        this.touchListener = touchListener;
    }

    /**
     * Project-mode variant: a non-null groupId switches the whole fragment to the project header
     * and project detail requests.
     */
    public MapSearchDetailFragment(String typeId, String attributeId, String title, String searchKeyword, String sortId, String groupId) {
        this(typeId, attributeId, title, searchKeyword, sortId, false);
        this.groupId = groupId;
    }

    public MapSearchDetailFragment(String typeId, String attributeId, String title, String searchKeyword, String sortId, boolean showTime) {
        this.typeId = typeId;
        this.attributeId = attributeId;
        // The filter starts equal to the base attribute, so a fresh fragment requests with no
        // version narrowing.
        this.attributeFilter = attributeId;
        this.title = title;
        this.searchKeyword = searchKeyword;
        this.page = 1;
        this.sortId = sortId;
        this.groupId = null;
        this.showTime = showTime;
    }

    /**
     * Created on the thread that builds the fragment, so rows that post to it get adapter redraws
     * on that thread.
     */
    Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Receives download results from ResourceDownloadBrocast: arg1 of 1 means success, -1 failure,
     * and any other value only redraws the list.
     */
    Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                case 1:
                    // 下载成功
                    if (visibleToUser) {
                        String objString = msg.obj != null ? msg.obj.toString() : "";
                        // The payload is a semicolon-separated id, name and local path. For
                        // example, "42;demo;p" gives id 42; a payload with fewer than three fields
                        // skips registration but still shows the toast.
                        String[] resId = objString.split(";");
                        Long resourceId = null;
                        String localPath = null;
                        String resourceName = null;
                        if (resId != null && resId.length > 0) {
                            resourceId = StringUtil.parseLongOrDefault(resId[0], null);
                            resourceName = resId.length > 1 ? resId[1] : null;
                            localPath = resId.length > 2 ? resId[2] : null;
                        }
                        if (resourceId != null && resourceName != null && localPath != null) {
                            PluginVersionManager.getInstance().addIfSupported(activity, resourceId, resourceName, openedJsList, localPath);
                        }
                        ToastUtil.show(activity, getResources().getString(R.string.toast_download_success));
                    }
                    break;
                case -1:
                    ToastUtil.show(activity, getResources().getString(R.string.toast_download_faild));
                    break;
                default:
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Mirrors setUserVisibleHint so the download handler can decide whether to act on a success.
     */
    private boolean visibleToUser;

    /**
     * Rebuilds a picker list when it still holds only its leading all entry, so options that
     * became available after the header was built are shown. The dialog reports back through
     * onVersionSelected with the same type code.
     */
    private void showVersionDialog(ArrayList<VersionItem> versionItems, int type) {
        if (type == 1 && this.versionItems.size() < 2) {
            fillVersionItems();
        } else if (type == 7 && classifyItems.size() < 2) {
            fillClassifyItems();
        }
        selectDialog = new VersionChooseDialog(activity, R.style.version_dialog, versionItems, type);
        selectDialog.setOnVersionSelectedListener(this);
        selectDialog.show();
    }

    /**
     * Opens the comment screen for this project, passing groupId as the object id with the fixed
     * resource type 110 and forwarding isFocusEdit as the focus extra.
     */
    private void openComments(boolean isFocusEdit) {
        Intent intent = new Intent(activity, CommentActivity.class);
        intent.putExtra("resourceType", 110);
        intent.putExtra("objectId", groupId);
        intent.putExtra("focus", isFocusEdit);
        activity.startActivity(intent);
    }

    /**
     * Empty container added as a list header in project mode; onLoadHint hands it to AdTaskLoader
     * to hold the banner.
     */
    private void addHeaderLayout() {
        headerLayout = new RelativeLayout(activity);
        listView.addHeaderView(headerLayout);
    }

    /**
     * Filter-mode header with version, category and ranking buttons. The ranking row is hidden
     * when showTime is set and sortId is null, and in that case rankButton stays null.
     */
    private void addVersionHeader() {
        View v = inflater.inflate(R.layout.inflate_res_header_view, null);
        listView.addHeaderView(v);
        versionButton = (Button) v.findViewById(R.id.check_version);
        versionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showVersionDialog(versionItems, 1);
            }
        });
        v.findViewById(R.id.type_layout).setVisibility(View.VISIBLE);
        typeButton = (Button) v.findViewById(R.id.type_rank);
        typeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showVersionDialog(classifyItems, 7);
            }
        });
        if (showTime && sortId == null) {
            v.findViewById(R.id.rank_layout).setVisibility(View.GONE);
        } else {
            rankButton = (Button) v.findViewById(R.id.check_rank);
            rankButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showVersionDialog(rankItems, 2);
                }
            });
            fillRankItems();
        }
        fillVersionItems();
        fillClassifyItems();

    }

    /**
     * The first entry is always the checked all item, so picker index i maps to
     * PluginManagerActivity.scriptItems index i - 1.
     */
    private void fillVersionItems() {
        versionItems.clear();
        VersionItem allItem = new VersionItem("\u5168\u90e8", true);
        versionItems.add(allItem);
        if (PluginManagerActivity.scriptItems != null) {
            for (VersionItemsEntity versionItemsEntity : PluginManagerActivity.scriptItems) {
                VersionItem versionItem = new VersionItem(versionItemsEntity.getAttributeName(), false);
                versionItems.add(versionItem);
            }
        }
    }

    /**
     * Same layout as the version list: index 0 is the all item, and index i maps to
     * classifyEntities index i - 1.
     */
    private void fillClassifyItems() {
        classifyItems.clear();
        classifyItems.add(new VersionItem("\u5168\u90e8", true));
        if (PluginManagerActivity.classifyEntities != null) {
            for (McResourceClassifyEntity entity : PluginManagerActivity.classifyEntities) {
                classifyItems.add(new VersionItem(entity.getTypeName(), false));
            }
        }
    }

    /**
     * Builds nine ranking options whose positions match sortIds, with the first pre-checked;
     * picking index 3, for example, sets sortId to "100_1".
     */
    private void fillRankItems() {
        rankItems.clear();
        String[] arrNames = {"\u5468\u4e0b\u8f7d", "\u6708\u4e0b\u8f7d", "\u603b\u4e0b\u8f7d", "\u603b\u8bc4\u5206", "\u603b\u6536\u85cf", "\u603b\u4eba\u6c14", "\u5468\u9500\u91cf", "\u6708\u9500\u91cf", "\u603b\u9500\u91cf"};
        sortIds = new String[]{"3_2", "3_3", "3_4", "100_1", "5_4", "100_2", "6_2", "6_3", "6_4"};
        for (String str : arrNames) {
            VersionItem versionItem = new VersionItem(str, false);
            rankItems.add(versionItem);
        }
        rankItems.get(0).checked = true;
    }

    @Override
    public void onVersionSelected(int type, int which, String value) {

        if (type == 1) {
            for (VersionItem versionItem : versionItems) {
                versionItem.checked = false;
            }
            versionItems.get(which).checked = true;
            if (which == 0) {
                attributeFilter = attributeId;
                versionButton.setText("版本");
            } else {
                versionButton.setText(value);
                // For example, attributeId "5" and which 2, with scriptItems.get(1) having
                // attribute id "9", gives attributeFilter "5,9".
                attributeFilter = PluginManagerActivity.scriptItems == null ? attributeId : attributeId + "," + PluginManagerActivity.scriptItems.get(which - 1).getAttributeId();
            }
        } else if (type == 7) {
            for (VersionItem versionItem : classifyItems) {
                versionItem.checked = false;
            }
            classifyItems.get(which).checked = true;
            if (which == 0) {
                typeId = "";
                typeButton.setText("版本");
            } else {
                typeButton.setText(value);
                // An empty typeId is the value sent for the all choice.
                typeId = PluginManagerActivity.classifyEntities == null ? "" : String.valueOf(PluginManagerActivity.classifyEntities.get(which - 1).getId());
            }
        } else {
            for (VersionItem versionItem : rankItems) {
                versionItem.checked = false;
            }
            rankItems.get(which).checked = true;
            rankButton.setText(value);
            sortId = sortIds[which];
        }
        // Resetting page and hasMore makes the next reply count as a first page, so onResponse
        // clears the list before appending.
        page = 1;
        hasMore = true;
        connectLayout.setVisibility(View.GONE);
        entities.clear();
        adapter.notifyDataSetChanged();
        if (!NetToolUtil.isNetworkAvailable(activity)) {
            this.hideLoading();
            this.showConnectNetToast();
            connectLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
            if (connectDescText != null) {
                connectDescText.setText(activity.getResources().getString(
                        R.string.no_wifi_map));
            }
        } else {
            // Filter changes always use the list call, even when a search keyword is set.
            ApiClient.getResourceApi().loadResourceList(McResourceBaseTypeEnums.Script.getCode(), typeId, attributeFilter, sortId, "", page, this);
            showLoading();
        }
        // The dialog is dismissed on both the online and the offline path.
        selectDialog.dismiss();
    }

    @Override
    public void onRequestFailed(int code, String message) {
        this.hideLoading();
        this.listView.resetLoadMore();
    }

    @Override
    public void onRefreshUi(MyWalletBuyController controller) {
        if (adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResponse(MapResourceListItemRespone item) {
        if (!isAdded()) {
            return;
        }
        this.hideLoading();
        this.listView.resetLoadMore();
        if (item != null && item.getDataItems().size() > 0) {
            page++;
            if (page == 2) {
                entities.clear();
                refreshListView.onRefreshComplete();
            }
            if (item.getDataItems().size() < 20) {
                hasMore = false;
            } else {
                hasMore = true;
            }
            entities.addAll(item.getDataItems());
            refreshListView.setVisibility(View.VISIBLE);
            connectLayout.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setCallback(Object... objects) {
        if (objects == null) {
            throw new RuntimeException("Invalid arguments!");
        }
        try {
            this.touchListener = (ActivityCallback) objects[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isDetachedFromActivity() {
        return !isAdded();
    }

    @Override
    public boolean onLoadHint(boolean isFirst) {
        if (!isFirst) {
            showLoading();
            loadNextPage();
            if(headerLayout != null) {
                new AdTaskLoader().loadBannerAd(this, activity, taskType, headerLayout, 67, 10, 10, 10, 0, 10f);
            }
            if (groupId != null) {
                loadPageStats();
            }
        }
        return true;
    }

    /**
     * Fetches page number page for the current mode, and without network clears the list and shows
     * the reconnect layout instead. In project mode the inner callback repeats onResponse's paging
     * steps and also fills the header from page 1; otherwise the reply goes to this fragment's
     * onResponse.
     */
    public void loadNextPage() {
        if (!hasMore) {
            showToast(R.string.no_more_data);
            listView.resetLoadMore();
            return;
        }
        connectLayout.setVisibility(View.GONE);
        if (!NetToolUtil.isNetworkAvailable(activity)) {
            this.entities.clear();
            this.adapter.notifyDataSetChanged();
            this.refreshListView.onRefreshComplete();
            this.hideLoading();
            this.showConnectNetToast();
            connectLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
            if (connectDescText != null) {
                connectDescText.setText(activity.getResources().getString(
                        R.string.no_wifi_map));
            }
            return;
        }
        if (groupId != null) {
            ApiClient.getResourceApi().loadProjectDetail(McResourceBaseTypeEnums.Script.getCode(), groupId, page, new ApiCallback2<ApiResponse<McResourceProjectDetailEntity>>() {

                @Override
                public void onRequestFailed(int code, String message) {
                    hideLoading();
                    listView.resetLoadMore();
                    if (isAdded() && message != null) {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onResponse(ApiResponse<McResourceProjectDetailEntity> response) {
                    if (!isAdded()) {
                        return;
                    }
                    hideLoading();
                    // A null response or missing resource list ends paging without touching the
                    // list.
                    if (response == null || response.getResult().getResources() == null) {
                        hasMore = false;
                    } else {
                        if (response.getResult().getResources().size() < 20) {
                            hasMore = false;
                        } else {
                            hasMore = true;
                        }
                        McResourceProjectTopEntity mcResourceProjectTopEntity = response.getResult().getGroup();
                        // Header fields are filled only from the first page, and only when the
                        // group has a header image.
                        if (page == 1 && mcResourceProjectTopEntity != null && !StringUtil.isBlank(mcResourceProjectTopEntity.getHeaderImage())) {
                            ImageLoader.loadImage(activity, mcResourceProjectTopEntity.getHeaderImage(), iconImage);
                            descText.setText(mcResourceProjectTopEntity.getIntroduction());
                            title = mcResourceProjectTopEntity.getTitle();
                            titleText.setText(title);
                            updateText.setText(activity.getResources().getString(R.string.project_update, DateUtil.formatDashDateTime(mcResourceProjectTopEntity.getPublishTime())));
                        }
                        // Same page-1 detection as onResponse: a page of 2 after the increment
                        // means the list is replaced.
                        page++;
                        if (page == 2) {
                            entities.clear();
                            refreshListView.onRefreshComplete();
                        }
                        entities.addAll(response.getResult().getResources());
                        adapter.notifyDataSetChanged();
                    }
                    listView.resetLoadMore();
                }

                @Override
                public boolean isDetachedFromActivity() {
                    return !isAdded();
                }
            });
        } else {
            // The list call runs when there is no keyword or a filter is set; search runs only
            // with a keyword and a blank attributeFilter. Because attributeFilter starts as
            // attributeId, a non-blank base attribute always selects the list call.
            if (StringUtil.isBlank(searchKeyword) || !StringUtil.isBlank(attributeFilter)) {
                ApiClient.getResourceApi().loadResourceList(McResourceBaseTypeEnums.Script.getCode(), typeId, attributeFilter, sortId,  "2", page, this);
            } else if (!StringUtil.isBlank(searchKeyword)) {
                ApiClient.getResourceApi().searchResourceList(McResourceBaseTypeEnums.Script.getCode(), searchKeyword, page, this);
            }
        }

    }

    /**
     * Loads the project's view and comment counts using the application's request parameters,
     * access token and login user id, then shows the comment bar and makes a tap on it open the
     * comment screen.
     */
    public void loadPageStats() {
        Map<String, String> requestMap = ((MyApplication) activity.getApplicationContext()).getRequestParams();
        String accessToken = ((MyApplication) activity.getApplicationContext()).getAccessToken();
        long userId = ((MyApplication) activity.getApplicationContext()).getLoginUserId();
        ApiClient.getCommentApi().loadCommentLikeNum(requestMap, accessToken, userId, groupId, String.valueOf(110), new ApiCallback2<CommentLikeNumResult>() {
            @Override
            public void onRequestFailed(int code, String message) {
                ToastUtil.show(activity, message);
            }

            @Override
            public void onResponse(CommentLikeNumResult response) {
                if (!isAdded()) {
                    return;
                }
                commentLayout.setVisibility(View.VISIBLE);
                commentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openComments(false);
                    }
                });
                int pv = response.getPv();
                // Counts above 10000 are shown in units of ten thousand with one decimal: 12345
                // becomes 1.2 followed by the wan string, while 10000 itself is shown as is.
                if (pv > 10000) {
                    DecimalFormat decimalFormat = new DecimalFormat("##0.0");
                    hotText.setText(activity.getResources().getString(
                            R.string.project_pv,
                            decimalFormat.format(pv / 10000f)
                                    + activity.getResources().getString(R.string.wan)));
                } else {
                    hotText.setText(activity.getResources().getString(R.string.project_pv, pv));
                }
                commentText.setText(response.getComment() + activity.getResources().getString(R.string.comment_count_number));
            }

            @Override
            public boolean isDetachedFromActivity() {
                return !isAdded();
            }
        });
    }

    /**
     * Builds the project header and keeps references to its text and image views so loadNextPage
     * and loadPageStats can fill them later. The header image takes the screen width at a 2.2:1
     * ratio, so a width of 1080 gives a height of 490.
     */
    public View createProjectHeader() {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int width = windowManager.getDefaultDisplay().getWidth();
        int height = (int) (width / 2.2d);
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(width, height);

        View v = inflater.inflate(R.layout.project_top_layout, null);
        commentLayout = v.findViewById(R.id.comment_layout);
        hotText = (TextView) v.findViewById(R.id.hot);
        updateText = (TextView) v.findViewById(R.id.update);
        commentText = (TextView) v.findViewById(R.id.comment_text);

        iconImage = (ImageView) v.findViewById(R.id.icon);
        descText = (TextView) v.findViewById(R.id.desc);
        iconImage.setLayoutParams(layoutParam);

        titleText = (TextView) v.findViewById(R.id.title);
        titleText.setVisibility(View.VISIBLE);
        if (title != null) {
            titleText.setText(title);
        }
        ImageView imageView = (ImageView) v.findViewById(R.id.back);
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        return v;
    }

    /**
     * Clearing the field after unregistering lets onPause and onDestroy both call this without a
     * second unregister, and lets onResume register a new receiver.
     */
    public void unregisterDownloadReceiver() {
        if (downloadReceiver != null) {
            activity.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    /**
     * Draws entities through a ResourceDetailPlugin holder stored as each row view's tag, so
     * recycled views reuse the child views already looked up.
     */
    class ResourceListAdapter extends BaseAdapter {

        public ResourceDetailEntity getEntity(int pos) {
            return entities == null ? null : entities.get(pos);
        }

        @Override
        public int getCount() {
            return entities == null ? 0 : entities.size();
        }

        @Override
        public Object getItem(int position) {
            return getEntity(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ResourceDetailPlugin resourceDetailItem;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.plugin_download_item, null);
                resourceDetailItem = new ResourceDetailPlugin();
                resourceDetailItem.initViews(convertView);
                resourceDetailItem.statusImage = (ImageView) convertView.findViewById(R.id.check_icon);
                resourceDetailItem.cornerIcon = (ImageView) convertView.findViewById(R.id.corner_icon);
                resourceDetailItem.typeText = (TextView) convertView.findViewById(R.id.modtxt);
                convertView.setTag(resourceDetailItem);
            } else {
                resourceDetailItem = (ResourceDetailPlugin) convertView.getTag();
            }
            // An exception while binding a row is printed and the row view is still returned, so
            // one bad entry does not stop the list from drawing.
            try {
                final ResourceDetailEntity entity = getEntity(position);
                resourceDetailItem.init(activity, MapSearchDetailFragment.this, false, entity, sortId, showTime, openedJsList, store, refreshHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    @Override
    public void onLoadMore() {
        loadNextPage();
    }

    @Override
    public void onRefresh() {
        page = 1;
        hasMore = true;
        loadNextPage();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = this.getActivity();
        if (savedInstanceState != null) {
            typeId = savedInstanceState.getString("typeId");
            attributeId = savedInstanceState.getString("attributeId");
            title = savedInstanceState.getString("title");
            searchKeyword = savedInstanceState.getString("search");
            sortId = savedInstanceState.getString("sortId");
            showTime = savedInstanceState.getBoolean("isShowTime");
            groupId = savedInstanceState.getString("groupId");
            page = 1;
        }
        refreshListView = (PullToRefreshListView) getView().findViewById(R.id.map_list);
        listView = refreshListView.getrefreshableView();
        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        adapter = new ResourceListAdapter();
        refreshListView.setOnRefreshListener(this);
        listView.setOnLoadMoreListener(this);
        refreshListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (touchListener != null) {
                    touchListener.onCallback();
                }
                return false;
            }
        });
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        connectDescText = (TextView) getView().findViewById(R.id.connnet_desc);
        getView().findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reconnect button re-enables paging and retries the current page.
                hasMore = true;
                loadNextPage();
            }
        });
        if (groupId != null) {
            listView.addHeaderView(createProjectHeader());
            this.addHeaderLayout();
        }
        store = new McResourcesDao(activity);
        if (groupId == null) {
            this.addVersionHeader();
        }
        listView.setAdapter(adapter);
        PluginVersionManager.getInstance().refreshVersion(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        return inflater.inflate(R.layout.map_search_detail_fragment, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterDownloadReceiver();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            Bundle arg = getArguments();
            if (arg == null || getActivity() == null) {
                return;
            }
            if (arg.getBoolean("rank")) {
                StatisticsUtil.onEvent(getActivity(), "res_mod_end_page", "res_mod_ranking", String.valueOf(--page));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterDownloadReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            SharedPreferences pref = LauncherUtil.getPrefs(Context.MODE_PRIVATE);
            String js_opened = null;
            if (pref != null) {
                js_opened = pref.getString("js_opened", null);
            }
            openedJsList.clear();
            if (!StringUtil.isBlank(js_opened) && GameWorldManager.getInstallType() != InstallGameTypeEnums.ChinaGame.getCode()) {
                String[] jsPaths = js_opened.split(",");
                for (String e : jsPaths) {
                    openedJsList.add(e);
                }
                if (openedJsList.size() > 0) {
                    SettingsStore.setPluginEnable(activity, true);
                } else {
                    SettingsStore.setPluginEnable(activity, false);
                }
            }
            if (downloadReceiver == null) {
                downloadReceiver = new ResourceDownloadBrocast(downloadHandler);
                activity.registerReceiver(downloadReceiver,
                        new IntentFilter("PROGRESS_DOWNLOAD_JS"));
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("typeId", typeId);
        outState.putString("attributeId", attributeId);
        outState.putString("title", title);
        outState.putString("search", searchKeyword);
        outState.putString("sortId", sortId);
        outState.putBoolean("isShowTime", showTime);
        outState.putString("groupId", groupId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.visibleToUser = isVisibleToUser;

    }
}
