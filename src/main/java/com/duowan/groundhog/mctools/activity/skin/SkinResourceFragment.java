/*
 * Shows a paged list of skin resources in a pull-to-refresh list, with pages judged full at twenty
 * items. Each page comes from one of four request kinds, chosen by which fields the constructor or
 * the saved state filled: a base type, a group id, a search term, or a type, attribute and sort
 * triple. Responses go into the shared resources list, which the SkinResourceAdapter renders, and
 * pageNumber and hasMore carry the paging state between loadPage, the response callbacks,
 * pull-to-refresh and load-more. onActivityCreated must run before any loading, because it builds
 * the views, adapter and headers that later calls use. While resumed, a broadcast receiver reports
 * skin downloads to downloadHandler, which updates the downloaded-name map that the adapter reads.
 */
package com.duowan.groundhog.mctools.activity.skin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.duowan.groundhog.mctools.activity.resource.ResourceCallback;
import com.duowan.groundhog.mctools.activity.skin.adapter.SkinResourceAdapter;
import com.duowan.groundhog.mctools.activity.skin.manager.SkinManager;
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
import com.selbezo.model.entity.MapResourceListItemRespone;
import com.selbezo.model.entity.McResourceProjectDetailEntity;
import com.selbezo.model.entity.McResourceProjectTopEntity;
import com.selbezo.model.entity.ResourceAdDetailEntity;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.persistence.McResources;
import com.selbezo.model.result.CommentLikeNumResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.util.DateUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fragment's own onResourceListLoaded and onRequestError serve the search, default and
 * sort-selection requests. The base-type, group and comment requests use their own anonymous
 * callbacks.
 */
public class SkinResourceFragment extends MyWalletBuyableFragment implements
        ResourceCallback, com.selbezo.app.widget.VersionChooseDialog.VersionSelectListener,
        PullToRefreshBase.OnRefreshListener, PullToRefreshListView.LoadMoreListener,
        ApiCallback2<MapResourceListItemRespone> {
    private Activity activity;
    private LayoutInflater inflater;
    private View commentLayout;
    private TextView pvText;
    private TextView updateText;
    private TextView commentText;
    TextView titleText;
    private RelativeLayout headerLayout;
    private String groupId;

    public static final Integer TYPE_DEFAULT = 1;
    public static final Integer TYPE_ALT = 2;

    /**
     * Redraws the list rows on any message. The adapter receives this handler at construction, and
     * the null check lets a message arrive while no adapter exists.
     */
    private Handler adapterHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };
    private SkinManager skinStore;
    /**
     * Set by setUserVisibleHint. downloadHandler only applies and announces a finished download
     * while it is true.
     */
    private boolean visibleToUser;
    private com.selbezo.app.widget.VersionChooseDialog versionDialog;
    private ArrayList<VersionItem> versionItems = new ArrayList<VersionItem>();
    /**
     * Sort codes sent as the request's sort argument, matched by index to the labels built in
     * initSortOptions.
     */
    private String[] sortValues;
    private String sortId;
    private Button rankButton;
    /**
     * The list the adapter shows. A first-page response clears it, later pages append to it, and
     * insertAdItem may put an ad entity into it.
     */
    private List<ResourceDetailEntity> resources = new ArrayList<ResourceDetailEntity>();
    private PullToRefreshListView.MyListView listView;
    private LinearLayout connectLayout;
    private TextView connectDescText;
    private ResourceDownloadBrocast downloadReceiver;
    private McResourcesDao resourceDao;
    /**
     * Maps a resource id to its title for skins already stored locally. The same instance is
     * handed to the adapter's constructor, and onResume and downloadHandler change it in place
     * rather than replacing it.
     */
    private Map<Long, String> downloadedNames = new HashMap<Long, String>();
    private ImageView iconView;
    private TextView descText;
    /**
     * The next page to request, starting at 1. It advances only after a response, so a failed
     * request retries the same page.
     */
    private int pageNumber = 1;
    private boolean showTime;
    private String typeId;
    private String attributeId;
    private PullToRefreshListView pullListView;
    ActivityCallback touchListener;
    private String title;
    private String search;
    private SkinResourceAdapter adapter;
    /**
     * False once a response held fewer than twenty items. loadPage then stops with a no-more-data
     * toast until a refresh, a sort change or the retry button sets it back to true.
     */
    private boolean hasMore = true;
    private int baseType;
    /**
     * Banner entity delivered by loadAdDetail and placed into the list at its own position.
     * onRefresh and state restoration clear it.
     */
    private ResourceAdDetailEntity adDetail;
    /**
     * Slot value passed to AdTaskLoader. onActivityCreated changes it to 112 for group lists, or
     * to 169 or 103 for timed lists, and a value of 112 keeps the base-type branch of loadPage
     * from requesting list ads.
     */
    private int listType = 103;

    /**
     * Used for lists by base type. showTime is true and no type, attribute or sort is set, so
     * loadPage takes the base-type branch.
     */
    public SkinResourceFragment(int baseType, ActivityCallback touchListener) {
        this.baseType = baseType;
        this.showTime = true;
        this.touchListener = touchListener;
    }

    /**
     * Needed when the system recreates the fragment. onActivityCreated then restores the fields
     * from the bundle if onSaveInstanceState stored them.
     */
    public SkinResourceFragment() {
    }

    /**
     * Group list. With groupId set and the base type left at 0, loadPage requests the group's
     * resources and onActivityCreated adds the group header.
     */
    public SkinResourceFragment(String typeId, String attributeId, String title, String search,
            String sort, String groupId) {
        this(typeId, attributeId, title, search, sort, false);
        this.groupId = groupId;
    }

    public SkinResourceFragment(String typeId, String attributeId, String title, String search,
            String sort, ActivityCallback touchListener) {
        this(typeId, attributeId, title, search, sort, false);
        this.touchListener = touchListener;
    }

    /**
     * The two other six-argument constructors delegate here, both passing showTime as false.
     */
    public SkinResourceFragment(String typeId, String attributeId, String title, String search,
            String sort, boolean showTime) {
        this.typeId = typeId;
        this.attributeId = attributeId;
        this.title = title;
        this.search = search;
        this.pageNumber = 1;
        this.sortId = sort;
        this.showTime = showTime;
        this.adDetail = null;
    }

    /**
     * Asks AdTaskLoader for a banner at the given slot. A result that is a ResourceAdDetailEntity
     * overwrites adDetail and is inserted at once through insertAdItem.
     */
    private void loadAdDetail(int position) {
        new AdTaskLoader(1).loadBannerAd(this,
                activity, position, new AdTaskLoader.AdCallback() {
                    @Override
                    public void onAdReady(Object entity) {
                        if (entity instanceof ResourceAdDetailEntity) {
                            adDetail = (ResourceAdDetailEntity) entity;
                            insertAdItem();
                        }
                    }
                });
    }

    /**
     * The dialog reports the choice back through onVersionSelected, because this fragment
     * registers itself as the listener.
     */
    private void showVersionDialog(ArrayList<VersionItem> versionItems, int position) {
        versionDialog = new com.selbezo.app.widget.VersionChooseDialog(activity,
                R.style.version_dialog, versionItems, position);
        versionDialog.setOnVersionSelectedListener(this);
        versionDialog.show();
    }

    /**
     * resourceType 110 matches the type passed in loadCommentStats, so both address the same
     * group's comments. inputFocus is forwarded as the focus extra.
     */
    private void openComments(boolean inputFocus) {
        Intent intent = new Intent(activity, CommentActivity.class);
        intent.putExtra("resourceType", 110);
        intent.putExtra("objectId", groupId);
        intent.putExtra("focus", inputFocus);
        activity.startActivity(intent);
    }

    /**
     * Empty header that onLoadHint later uses as the container for a banner ad in group lists.
     */
    private void addPlaceholderHeader() {
        headerLayout = new RelativeLayout(activity);
        listView.addHeaderView(headerLayout);
    }

    /**
     * Adds the sort bar and hides its version section. The rank button opens the sort dialog at
     * position 2, and initSortOptions fills the items the dialog shows.
     */
    private void addSortHeader() {
        View view = inflater.inflate(R.layout.inflate_res_header_view, null);
        listView.addHeaderView(view);
        view.findViewById(R.id.version_layout).setVisibility(View.GONE);
        rankButton = ((Button) view.findViewById(R.id.check_rank));
        rankButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showVersionDialog(versionItems, 2);
            }
        });
        initSortOptions();
    }

    /**
     * Inserts the ad only once: the contains check skips it when it is already in the list, and an
     * ad whose position exceeds the current size is dropped rather than appended. For example,
     * with 20 items and position 5 the ad becomes item 5 and the list grows to 21; with position
     * 30 nothing changes.
     */
    private void insertAdItem() {
        if (adDetail != null && resources != null && adapter != null
                && !resources.contains(adDetail)) {
            if (resources.size() >= adDetail.position) {
                resources.add(adDetail.position, adDetail);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rebuilds the nine dialog items from the labels, with the first item checked by default.
     * Label i pairs with sortValues[i], and onVersionSelected relies on that index match.
     */
    private void initSortOptions() {
        versionItems.clear();
        String versionStr[] = new String[] {
                "周下载", "月下载", "总下载", "总评分", "总收藏", "总人气", "周销量", "月销量", "总销量"
        };
        sortValues = new String[] {
                "3_2", "3_3", "3_4", "100_1", "5_4", "100_2", "6_2", "6_3", "6_4"
        };

        for (int i = 0; i < versionStr.length; i++) {
            versionItems.add(new VersionItem(versionStr[i], false));
        }
        versionItems.get(0).checked = true;

    }

    /**
     * Marks only item p as chosen, switches sortId to the code at the same index, and restarts
     * paging from page 1 with hasMore true. Without network the list is emptied and the retry
     * layout is shown; otherwise the first page is requested with this fragment as the callback.
     * The dialog is dismissed in both cases.
     */
    @Override
    public void onVersionSelected(int id, int p, String data) {
        Iterator<VersionItem> iter = versionItems.iterator();
        while (iter.hasNext()) {
            iter.next().checked = false;
        }
        versionItems.get(p).checked = true;
        rankButton.setText(data);
        sortId = sortValues[p];
        pageNumber = 1;
        hasMore = true;
        connectLayout.setVisibility(View.GONE);

        if (!NetToolUtil.isNetworkAvailable(activity)) {
            resources.clear();
            adapter.notifyDataSetChanged();
            hideLoading();
            showConnectNetToast();
            connectLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.connect_btn)
                    .setVisibility(View.VISIBLE);
            if (connectDescText != null)
                connectDescText.setText(activity.getResources().getString(
                        R.string.no_wifi_map));
        } else {
            // Unlike the default request in loadPage, this one passes an empty string rather than
            // "2" as the fifth argument.
            ApiClient.getResourceApi().getResourceList(McResourceBaseTypeEnums.Skin.getCode(), typeId,
                    attributeId,
                    sortId, "", pageNumber, this);
            showLoading();
        }
        versionDialog.dismiss();
    }

    /**
     * Shared failure path for requests that use this fragment as the callback. It stops the
     * loading indicator, the load-more footer and the pull-refresh spinner before showing the
     * server message.
     */
    @Override
    public void onRequestError(int requestId, String message) {
        if (!isAdded()) {
            return;
        }
        hideLoading();
        listView.resetLoadMore();
        pullListView.onRefreshComplete();
        ToastUtil.showToast(activity.getApplicationContext(), message);
    }

    @Override
    public boolean isNotAdded() {
        return !isAdded();
    }

    @Override
    public void onRefreshUi(MyWalletBuyController controller) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles pages for the search, default and sort-selected requests. firstPage is taken before
     * pageNumber can change. A page of twenty or more items advances pageNumber and keeps hasMore;
     * a shorter page stops paging without advancing. For example, 20 items on page 1 clear the
     * list, add 20 and set pageNumber to 2, and 7 items on the next call leave pageNumber at 2 and
     * set hasMore to false.
     */
    @Override
    public void onResourceListLoaded(MapResourceListItemRespone mapResourceListResponses) {
        if (!isAdded()) {
            return;
        }
        hideLoading();
        listView.resetLoadMore();
        if (mapResourceListResponses == null)
            return;
        List<ResourceDetailEntity> list = mapResourceListResponses
                .getDataItems();
        if (list == null || list.isEmpty())
            return;
        boolean firstPage = pageNumber == 1;
        if (list.size() >= 20) {
            pageNumber++;
            hasMore = true;
        } else
            hasMore = false;
        // The list is replaced only while on the first page, that is when pageNumber was 1 before
        // this response. Later pages are appended. A null or empty response returns before this
        // point, so the current items stay.
        if (firstPage) {
            resources.clear();
            pullListView.onRefreshComplete();
        }
        resources.addAll(list);
        adapter.setResources(resources);
        adapter.notifyDataSetChanged();

    }

    /**
     * Takes the touch listener from the first argument. A null array throws. An empty array or a
     * value that is not an ActivityCallback raises an exception that is caught and printed,
     * leaving touchListener unchanged.
     */
    @Override
    public void setCallback(Object... objects) {
        if (objects == null)
            throw new RuntimeException("Invalid arguments!");
        try {
            touchListener = (ActivityCallback) objects[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does its work only when isFirstLoad is false: it shows loading, requests the current page,
     * fetches comment stats for group lists, and loads a banner into the placeholder header when
     * one exists. The return value is true in either case.
     */
    @Override
    public boolean onLoadHint(boolean isFirstLoad) {
        if (!isFirstLoad) {
            showLoading();
            loadPage();
            if (groupId != null) {
                loadCommentStats();
            }
            if (headerLayout != null) {
                new AdTaskLoader().loadBannerAd(this, activity, listType, headerLayout,
                        67, 10, 10, 10, 0, 10.0F);
            }
        }
        return true;
    }

    /**
     * Restores the state saved by onSaveInstanceState with paging reset to page 1 and no ad held.
     * It then builds the views, SkinManager, adapter and listeners that loadPage and the callbacks
     * depend on.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        if (savedInstanceState != null) {
            typeId = savedInstanceState.getString("typeId");
            attributeId = savedInstanceState.getString("attributeId");
            title = savedInstanceState.getString("title");
            search = savedInstanceState.getString("search");
            sortId = savedInstanceState.getString("sortId");
            showTime = savedInstanceState.getBoolean("isShowTime");
            groupId = savedInstanceState.getString("groupId");
            baseType = savedInstanceState.getInt("baseTypeId", 0);
            pageNumber = 1;
            adDetail = null;
        }
        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        skinStore = new SkinManager(getActivity());
        skinStore.init();

        pullListView = (PullToRefreshListView) getView().findViewById(R.id.item_list);

        listView = pullListView.getrefreshableView();

        // Receives adapterHandler and the downloadedNames map, through which row changes and
        // download state reach the list.
        adapter = new SkinResourceAdapter(activity, this, skinStore, adapterHandler,
                downloadedNames, sortId, false, showTime);
        pullListView.setOnRefreshListener(this);
        listView.setOnLoadMoreListener(this);
        // Reports every touch on the list to touchListener and returns false, so the list still
        // handles scrolling and clicks itself.
        pullListView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (touchListener != null) {
                    touchListener.onCallback();
                }
                return false;
            }
        });

        connectDescText = (TextView) getView().findViewById(R.id.connect_desc);
        // Retry button shown by the no-network branches. It forces hasMore to true and requests
        // the current page again.
        getView().findViewById(R.id.connect_btn).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        hasMore = true;
                        loadPage();
                    }
                });

        // Group lists get the top view and a placeholder header. Headers are added here because
        // setAdapter runs last, and on older Android versions ListView does not accept a header
        // after setAdapter.
        if (groupId != null) {
            listView.addHeaderView(createTopView());
            listType = 112;
            addPlaceholderHeader();
        }
        resourceDao = new McResourcesDao(activity);

        // Timed lists without a sort pick ad slot 169 when the "vip" argument is set and 103
        // otherwise. Only lists with neither a group nor a base type get the sort bar.
        if (showTime && sortId == null) {
            if (getArguments() != null && getArguments().getBoolean("vip")) {
                listType = 169;
            } else {
                listType = 103;
            }
        } else if (groupId == null && baseType <= 0) {
            addSortHeader();
        }

        listView.setAdapter(adapter);
    }

    /**
     * Keeps the inflater because createTopView and addSortHeader inflate their headers with it
     * later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        return inflater.inflate(R.layout.texture_list_fragment, null);
    }

    /**
     * The receiver is also released here. unregisterDownloadReceiver does nothing when onPause has
     * already cleared it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterDownloadReceiver();
    }

    /**
     * Logs how many pages were loaded, for rank and newest lists only. While hasMore is true,
     * pageNumber already points at the next page, so one is subtracted: after two full pages
     * pageNumber is 3 and 2 is logged. Errors during logging are caught and printed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            Bundle args = getArguments();
            if (args == null || getActivity() == null) {
                return;
            }
            if (args.getBoolean("rank")) {
                StatisticsUtil.logEvent(getActivity(), "res_skin_end_page", "res_skin_ranking",
                        String.valueOf(hasMore ? pageNumber - 1 : pageNumber));
            } else if (args.getBoolean("newest")) {
                StatisticsUtil.logEvent(getActivity(), "res_skin_end_page", "res_skin_newest",
                        String.valueOf(hasMore ? pageNumber - 1 : pageNumber));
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

    /**
     * Rebuilds the map of locally stored skins from the DAO, choosing the lookup by install type.
     * The receiver is registered only when none is held; onPause releases it and clears the field,
     * so each resume registers it afresh. Any exception here is caught and printed.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            downloadedNames.clear();
            List<McResources> rs = null;
            if (GameWorldManager.getInstallType() != InstallGameTypeEnums.ChinaGame.getCode()) {
                rs = resourceDao.listByBaseType(2);
            } else {
                rs = resourceDao.listByBaseTypeFromSource(2);
            }
            if (rs != null) {
                for (McResources r : rs) {
                    downloadedNames.put(r.getId(), r.getTitle());
                }
            }
            if (downloadReceiver == null) {
                downloadReceiver = new ResourceDownloadBrocast(downloadHandler);
                activity.registerReceiver(downloadReceiver, new IntentFilter(
                        "PROGRESS_DOWNLOAD_SKIN"));
            }
            skinStore.loadPreferences();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is saved only when a title or a base type exists. A fragment without either is
        // recreated through the empty constructor, with its fields at their defaults.
        if (!StringUtil.isBlank(title) || baseType > 0) {
            outState.putString("typeId", typeId);
            outState.putString("attributeId", attributeId);
            outState.putString("title", title);
            outState.putString("search", search);
            outState.putString("sortId", sortId);
            outState.putBoolean("isShowTime", showTime);
            outState.putString("groupId", groupId);
            outState.putInt("baseTypeId", baseType);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Dispatches download broadcasts on msg.arg1: -1 shows a failure toast, 1 records a finished
     * download, and other values do nothing. Each message then redraws the rows.
     */
    Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                case -1:
                    ToastUtil.showToastRes(activity.getApplicationContext(),
                            R.string.toast_download_faild);
                    break;
                case 1:
                    // Success is applied only while the fragment is visible to the user; otherwise
                    // the message just triggers the redraw below.
                    if (visibleToUser) {
                        // payload: id;name;path
                        String result = msg.obj != null ? msg.obj.toString() : "";
                        String mdArr[] = null;
                        Long id = null;
                        String path = null;
                        String name = null;
                        // Missing fields stay null. For example, "42;Skin" gives id 42 and name
                        // "Skin" but no path, so the name is recorded and no skin is applied. An
                        // id that does not parse yields null, which skips both steps.
                        if (result != null) {
                            mdArr = result.split(";");
                        }
                        if (mdArr != null && mdArr.length > 0) {
                            id = StringUtil.parseLongOrDefault(mdArr[0], (Long) null);
                            if (mdArr.length > 1) {
                                name = mdArr[1];
                            }
                            if (mdArr.length > 2) {
                                path = mdArr[2];
                            }
                        }
                        if (id != null && path != null) {
                            skinStore.applyVersionSkin(id, path);
                        }
                        if (id != null && name != null) {
                            downloadedNames.put(id, name);
                        }
                        ToastUtil.showToastRes(activity.getApplicationContext(),
                                R.string.toast_download_success);
                    }
                    break;
                default:
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Redraws the rows on any message. It has no null check, so messages must arrive only after
     * onActivityCreated has created the adapter.
     */
    Handler refreshHandler = new Handler() {
        public void handleMessage(Message msg) {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Requests the page in pageNumber through the first matching branch: base type, then group id,
     * then a non-blank search, then type, attribute and sort. Paging stops with a toast when
     * hasMore is false. Without network, the list is emptied and the retry layout is shown
     * instead.
     */
    public void loadPage() {
        if (!hasMore) {
            showToast(R.string.no_more_data);
            listView.resetLoadMore();
            return;
        }
        connectLayout.setVisibility(View.GONE);

        if (!NetToolUtil.isNetworkAvailable(activity)) {
            resources.clear();
            adapter.notifyDataSetChanged();
            pullListView.onRefreshComplete();
            hideLoading();
            showConnectNetToast();
            connectLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.connect_btn)
                    .setVisibility(View.VISIBLE);
            if (connectDescText != null)
                connectDescText.setText(activity.getResources().getString(
                        R.string.no_wifi_map));
        } else {
            if (baseType > 0) {
                String otherSearch = "";
                // The "vip" argument puts a fixed value into the request's third argument;
                // otherwise that argument is empty.
                if (getArguments() != null && getArguments().getBoolean("vip")) {
                    otherSearch = "1678";
                }
                ApiClient.getResourceApi().getResourceList(baseType,
                        "", otherSearch, null, "", pageNumber,
                        new ApiCallback2<MapResourceListItemRespone>() {
                            @Override
                            public void onRequestError(int code, String msg) {
                                if (!isAdded()) {
                                    return;
                                }
                                hideLoading();
                                listView.resetLoadMore();
                            }

                            @Override
                            public void onResourceListLoaded(MapResourceListItemRespone response) {
                                if (!isAdded()) {
                                    return;
                                }
                                hideLoading();
                                if (response != null) {
                                    if (response.getDataItems().size() < 20)
                                        hasMore = false;
                                    else
                                        hasMore = true;

                                    if (pageNumber == 1) {
                                        resources.clear();
                                        pullListView.onRefreshComplete();
                                    }
                                    pageNumber += 1;
                                    if (pageNumber == 2 && listType != 112) {
                                        loadAdDetail(listType);
                                        loadAdDetail(181);
                                    }
                                    resources.addAll(response.getDataItems());
                                    adapter.setResources(resources);
                                    insertAdItem();
                                    adapter.notifyDataSetChanged();
                                } else
                                    hasMore = false;
                                listView.resetLoadMore();
                            }

                            @Override
                            public boolean isNotAdded() {
                                return !isAdded();
                            }
                        });
            } else if (groupId != null) {
                ApiClient.getResourceApi().getProjectResources(McResourceBaseTypeEnums.Skin.getCode(),
                        groupId, pageNumber,
                        new ApiCallback2<ApiResponse<McResourceProjectDetailEntity>>() {
                            @Override
                            public void onRequestError(int code, String msg) {
                                if (!isAdded()) {
                                    return;
                                }
                                hideLoading();
                                listView.resetLoadMore();
                            }

                            @Override
                            public void onResourceListLoaded(ApiResponse<McResourceProjectDetailEntity> response) {
                                if (!isAdded()) {
                                    return;
                                }
                                hideLoading();
                                if (response != null
                                        && response.getResult().getResources() != null) {
                                    if (response.getResult().getResources().size() < 20)
                                        hasMore = false;
                                    else
                                        hasMore = true;

                                    McResourceProjectTopEntity top = response.getResult().getGroup();
                                    if (pageNumber == 1 && top != null
                                            && !StringUtil.isBlank(top.getHeaderImage())) {

                                        ImageLoader.displayImage(activity, top.getHeaderImage(), iconView);
                                        descText.setText(top.getIntroduction());
                                        title = top.getTitle();
                                        titleText.setText(title);
                                        updateText.setText(activity.getResources().getString(
                                                R.string.project_update,
                                                DateUtil.formatDashDateTime(top.getPublishTime())));

                                    }
                                    pageNumber += 1;
                                    if (pageNumber == 2) {
                                        resources.clear();
                                        pullListView.onRefreshComplete();
                                    }
                                    resources.addAll(response.getResult().getResources());
                                    adapter.setResources(resources);
                                    adapter.notifyDataSetChanged();
                                } else
                                    hasMore = false;
                                listView.resetLoadMore();
                            }

                            @Override
                            public boolean isNotAdded() {
                                return !isAdded();
                            }
                        });
            } else if (!StringUtil.isBlank(search)) {
                ApiClient.getResourceApi().searchResourceList(McResourceBaseTypeEnums.Skin.getCode(),
                        search, pageNumber, this);
            } else {
                ApiClient.getResourceApi().getResourceList(McResourceBaseTypeEnums.Skin.getCode(),
                        typeId, attributeId, sortId, "2", pageNumber, this);
            }
        }
    }

    /**
     * Builds the group header. The image is sized to the display width, with a height of width /
     * 2.2, so a 1080-pixel display gives an image 490 pixels high. The header's text views are
     * kept in fields that the group callback and loadCommentStats fill later.
     */
    public View createTopView() {
        int width = ((WindowManager) activity
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        RelativeLayout.LayoutParams topLp = new RelativeLayout.LayoutParams(width, (int) (width / 2.2));
        View view = inflater.inflate(R.layout.project_top_layout, null);
        commentLayout = view.findViewById(R.id.comment_layout);
        pvText = (TextView) view.findViewById(R.id.hot);
        updateText = (TextView) view.findViewById(R.id.update);
        commentText = (TextView) view.findViewById(R.id.comment_text);
        iconView = (ImageView) view.findViewById(R.id.icon);
        descText = (TextView) view.findViewById(R.id.desc);
        iconView.setLayoutParams(topLp);
        titleText = (TextView) view.findViewById(R.id.title);
        titleText.setVisibility(View.VISIBLE);
        if (title != null)
            titleText.setText(title);
        ImageView backButton = (ImageView) view.findViewById(R.id.back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                activity.finish();
            }
        });
        return view;
    }

    /**
     * Clearing the field after unregistering stops a second call from unregistering the same
     * receiver, which Android rejects with an IllegalArgumentException. It also lets onResume
     * register a new receiver.
     */
    public void unregisterDownloadReceiver() {
        if (downloadReceiver != null) {
            activity.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    /**
     * Requests the next page through loadPage; hasMore and pageNumber decide what happens.
     */
    @Override
    public void onLoadMore() {
        loadPage();
    }

    /**
     * Resets paging and drops the held ad, so the next response replaces the list from page 1 and
     * the ad can be inserted again.
     */
    @Override
    public void onRefresh() {
        pageNumber = 1;
        adDetail = null;
        hasMore = true;
        loadPage();
    }

    /**
     * Requests view and comment counts for the group, using the application's common parameters,
     * token and user id. On success the comment area becomes visible, and tapping it opens the
     * comment screen without input focus.
     */
    public void loadCommentStats() {
        Map<String, String> parameters = ((MyApplication) activity.getApplicationContext())
                .getCommonParams();
        String sessionId = ((MyApplication) activity.getApplicationContext())
                .getToken();
        long userId = ((MyApplication) activity.getApplicationContext()).getLoginUserId();
        ApiClient.getCommentApi().getCommentLikeNum(parameters,
                sessionId, userId, groupId, String.valueOf(110),
                new ApiCallback2<CommentLikeNumResult>() {
                    @Override
                    public void onRequestError(int code, String msg) {
                        if (!isAdded()) {
                            return;
                        }
                        ToastUtil.showToastText(activity, msg);
                    }

                    @Override
                    public void onResourceListLoaded(CommentLikeNumResult result) {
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
                        // Counts above 10000 are shown in units of ten thousand with one decimal,
                        // followed by the wan string. For example, 123456 becomes 12.3, while
                        // exactly 10000 is shown as is.
                        int pv = result.getPv();
                        if (pv > 10000) {
                            DecimalFormat decimalFormat = new DecimalFormat("##0.0");
                            pvText.setText(activity.getResources().getString(
                                    R.string.project_pv,
                                    decimalFormat.format(pv / 10000f)
                                            + activity.getResources().getString(R.string.wan)));
                        } else {
                            pvText.setText(activity.getResources().getString(R.string.project_pv,
                                    pv));
                        }
                        commentText.setText(result.getComment()
                                + activity.getResources()
                                        .getString(R.string.comment_count_number));
                    }

                    @Override
                    public boolean isNotAdded() {
                        return !isAdded();
                    }
                });
    }

    /**
     * Stores the hint so that downloadHandler applies finished downloads only while it is true.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.visibleToUser = isVisibleToUser;
    }
}
