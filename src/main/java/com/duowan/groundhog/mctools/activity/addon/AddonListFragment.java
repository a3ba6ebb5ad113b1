/*
 * Shows a paged, pull-to-refresh list of add-on resources and the local data and download state
 * shown alongside them. loadNextPage is the single loader: it picks one of four server requests
 * (typed list, project detail, search or filtered list), and each response handler shares the
 * paging state pageNumber, hasMore and items. A page with fewer than 20 entries or a null response
 * ends paging, and the first page of a new load replaces the list. onActivityCreated wires the
 * views, stores and adapter and must run before any load; onLoadHint(false) then starts loading.
 * onResume reloads local titles and background data and registers the download receiver, whose
 * messages reach the handler; onPause and onDestroy unregister it.
 */
package com.duowan.groundhog.mctools.activity.addon;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.addon.adapter.ResourceListAdapter;
import com.duowan.groundhog.mctools.activity.brocast.ResourceDownloadBrocast;
import com.duowan.groundhog.mctools.activity.callback.ActivityCallback;
import com.duowan.groundhog.mctools.activity.comment.CommentActivity;
import com.duowan.groundhog.mctools.activity.item.VersionItem;
import com.duowan.groundhog.mctools.activity.map.MapManagerActivity;
import com.duowan.groundhog.mctools.activity.resource.ResourceCallback;
import com.duowan.groundhog.mctools.activity.wallet.MyWalletBuyController;
import com.duowan.groundhog.mctools.activity.wallet.MyWalletBuyableFragment;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.task.ResourceDownloadTask;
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
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.entity.VersionItemsEntity;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.persistence.McResources;
import com.selbezo.model.persistence.TBReview;
import com.selbezo.model.result.CommentLikeNumResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.persistence.ReviewDao;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.util.DateUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mod下载列表
 */
public class AddonListFragment extends MyWalletBuyableFragment implements ResourceCallback,
        VersionChooseDialog.VersionSelectListener, PullToRefreshBase.OnRefreshListener,
        PullToRefreshListView.LoadMoreListener, ApiCallback2<MapResourceListItemRespone> {
    /**
     * Filter values sent with the filtered-list request; attributeId is replaced when a version is
     * picked in onVersionSelected.
     */
    private String typeId, attributeId;
    private String search;
    private String title;
    /**
     * Sort key sent with list requests and passed to the adapter as its keyword; the rank picker
     * replaces it with an entry of sortIds.
     */
    private String sortId;
    /**
     * Rows gathered across all loaded pages. Each page is appended, and the list is cleared only
     * when the first page of a new load arrives, so rows stay visible while a refresh is pending.
     */
    List<ResourceDetailEntity> items = new ArrayList<ResourceDetailEntity>();
    LinearLayout connectLayout;
    PullToRefreshListView pullListView;
    PullToRefreshListView.MyListView listView;
    ResourceListAdapter adapter;
    TextView connectDescText;
    /**
     * Resource id to title or file name, rebuilt from the local store in loadLocalResources and
     * extended by successful download messages in the handler; the adapter receives it as its
     * descriptions.
     */
    private Map<Long, String> titles = new HashMap<Long, String>();
    /**
     * Reads local records of base type 77 for titles; the separate localResourceStore below reads
     * the newest records of base type 1 on the background thread.
     */
    private McResourcesDao resourceStore;
    private McResourcesDao localResourceStore;
    private ReviewDao reviewStore;
    /**
     * Written on the executor thread in loadDataInBackground and read on the UI thread when they
     * are handed to dataListener; each run replaces all three lists.
     */
    private List<TBReview> reviews;
    private List<WorldItem> worlds;
    private List<McResources> resources;
    /**
     * Registered lazily in loadLocalResources and set back to null when unregistered, so it is
     * non-null exactly while registered.
     */
    ResourceDownloadBrocast downloadReceiver;
    /**
     * Assigned in onActivityCreated; it is null before that.
     */
    Activity activity;
    private boolean showTime;
    private int defaultLimit = 100;
    private LayoutInflater inflater;
    /**
     * Told about every touch on the list; set by a constructor or by setCallback.
     */
    private ActivityCallback touchListener;
    /**
     * Receives the worlds, resources and reviews from loadDataInBackground and is also the
     * adapter's map adapter.
     */
    private AddonApplyDialog dataListener;
    private AddonManager imageLoader;
    /**
     * When above zero, loadNextPage uses the typed-list request and ignores the type, attribute,
     * sort and search filters; it also suppresses the rank header.
     */
    private int resourceType = 0;
    /**
     * A new dialog is built on each showVersionDialog call; onVersionSelected dismisses the
     * current one.
     */
    private VersionChooseDialog versionDialog;
    /**
     * Choice lists whose checked flag marks the current selection. versionItems positions are
     * mapItems indexes plus one, with position 0 for the whole list; rankItems positions match
     * sortIds.
     */
    private ArrayList<VersionItem> versionItems = new ArrayList<VersionItem>();
    private ArrayList<VersionItem> rankItems = new ArrayList<VersionItem>();
    /**
     * rankButton is only assigned when addRankHeader shows the rank part of the header.
     */
    private Button versionButton, rankButton;

    /**
     * The next page to request, counting from 1; every successful response increments it.
     */
    private int pageNumber;
    /**
     * Cleared once a short or null page arrives; while false, loadNextPage shows a toast instead
     * of requesting. Refresh, retry and a new sort or version choice set it back to true.
     */
    private boolean hasMore;

    /**
     * Public no-argument constructor, which Android fragments need for re-creation; the filters
     * then come back from saved state in onActivityCreated.
     */
    public AddonListFragment() {
    }

    /**
     * which is 1 for the version list and 2 for the rank list; the dialog reports the same value
     * back to onVersionSelected. For which 1 the version list is rebuilt while it holds fewer than
     * two entries, that is, only the whole-list entry.
     */
    private void showVersionDialog(ArrayList<VersionItem> items, int wihich) {
        if (wihich == 1 && versionItems.size() < 2) {
            loadVersionItems();
        }
        versionDialog = new VersionChooseDialog(activity, R.style.version_dialog, items, wihich);
        versionDialog.setOnVersionSelectedListener(this);
        versionDialog.show();
    }

    /**
     * Sets the list filters, starts paging at page 1 and leaves projectId null, so loads take the
     * search or filtered-list request.
     */
    public AddonListFragment(String typeId, String attributeId, String title, String search, String sortId, boolean time) {
        this.typeId = typeId;
        this.attributeId = attributeId;
        this.title = title;
        this.search = search;
        this.pageNumber = 1;
        this.sortId = sortId;
        this.projectId = null;
        this.showTime = time;
    }

    /**
     * A positive type makes loadNextPage use the typed-list request; rows show times.
     */
    public AddonListFragment(int type, ActivityCallback callback) {
        this.resourceType = type;
        this.showTime = true;
        this.touchListener = callback;
    }

    /**
     * Delegates with showTime false, so onActivityCreated adds the rank header for this list.
     */
    public AddonListFragment(String typeId, String attributeId, String title, String search, String sortId, ActivityCallback callback) {
        this(typeId, attributeId, title, search, sortId, false);
        this.touchListener = callback;
    }

    /**
     * Rebuilds the id-to-title map, makes sure the download receiver is registered and pushes the
     * map to the adapter. Any exception is printed and swallowed, so a failed read leaves the map
     * empty or partly filled.
     */
    public void loadLocalResources() {
        try {
            titles.clear();
            // Local titles are only read when the installed game type differs from the ChinaGame
            // code; otherwise the map stays empty.
            if (GameWorldManager.getInstallType() != InstallGameTypeEnums.ChinaGame.getCode()) {
                //获取本地Mod数据
                List<McResources> mcResourceses = resourceStore.listByBaseType(77);
                if (titles != null)
                    for (McResources r : mcResourceses) {
                        titles.put(r.getId(), r.getTitle());
                    }
            }

            // Registering only when null avoids a second registration; onPause unregisters, so
            // each resume registers again.
            if (downloadReceiver == null) {
                downloadReceiver = new ResourceDownloadBrocast(handler);
                activity.registerReceiver(downloadReceiver, new IntentFilter(
                        "PROGRESS_DOWNLOAD_ADDON"));
            }
            adapter.setDescriptions(titles);
            if (adapter != null)
                adapter.notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the three local queries on the engine executor, turns a null result into an empty list
     * so the receiver never gets null, then hands the lists over and refreshes on the UI thread.
     */
    public void loadDataInBackground() {
        Engine.getInstance().getExecutor().execute(new Runnable() {
            public void run() {
                resources = localResourceStore.listByBaseTypeNewest(1);
                if (resources == null) {
                    resources = new ArrayList<>();
                }
                reviews = reviewStore.listByBaseType(1);
                if (reviews == null) {
                    reviews = new ArrayList<TBReview>();
                }
                worlds = GameWorldManager.listWorldsByLevelTime(activity);
                if (worlds == null) {
                    worlds = new ArrayList<>();
                }
                // Posting needs the activity; without it the loaded lists are kept but never
                // delivered.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (dataListener != null) {
                                dataListener.setData(worlds, resources, reviews, reviewStore);
                                dataListener.refresh();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Requests pageNumber from the server. With no more pages it only shows a toast and resets the
     * footer. Offline, it empties the list and shows the connect prompt with its retry button.
     * Otherwise the request is chosen in this order: a positive resourceType, then a projectId,
     * then a non-blank search, then the filtered list. The last two report to this fragment's own
     * onListLoaded.
     */
    public void loadNextPage() {
        if (!hasMore) {
            showToast(R.string.no_more_data);
            listView.resetLoadMore();
            return;
        }
        // Hides any earlier offline prompt before each attempt; the offline branch shows it again.
        connectLayout.setVisibility(View.GONE);
        if (!NetToolUtil.isNetworkAvailable(activity)) {
            items.clear();
            adapter.notifyDataSetChanged();
            pullListView.onRefreshComplete();
            hideLoading();
            showConnectNetToast();
            connectLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
            if (connectDescText != null)
                connectDescText.setText(activity.getResources().getString(R.string.no_wifi_map));
        } else {
            if (resourceType > 0) {
                ApiClient.getResourceApi().getResourceList(resourceType, "", "",
                        null, "", pageNumber, new ApiCallback2<MapResourceListItemRespone>() {
                            @Override
                            public void onLoadError(int code, String msg) {
                                // Responses that arrive after the fragment is detached are
                                // dropped, because its views and activity may be gone;
                                // isRequestStale reports the same condition to the client.
                                if (!isAdded()) {
                                    return;
                                }
                                hideLoading();
                                listView.resetLoadMore();
                            }

                            @Override
                            public void onListLoaded(MapResourceListItemRespone m) {
                                if (!isAdded()) {
                                    return;
                                }
                                hideLoading();
                                if (m != null) {
                                    // 20 is the page size: a page of 20 entries keeps paging on,
                                    // and a page of 7 ends it.
                                    if (m.getDataItems().size() < 20)
                                        hasMore = false;
                                    else
                                        hasMore = true;
                                    // Tested before the increment, so page 1 replaces the list and
                                    // ends the pull animation; the other handlers test the
                                    // incremented value 2 for the same case.
                                    if (pageNumber == 1) {
                                        items.clear();
                                        pullListView.onRefreshComplete();
                                    }
                                    pageNumber++;
                                    items.addAll(m.getDataItems());
                                    adapter.setResources(items);
                                    adapter.setKeyword(sortId);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    hasMore = false;
                                }
                                // Runs on every outcome so the footer can trigger another load.
                                listView.resetLoadMore();
                            }

                            @Override
                            public boolean isRequestStale() {
                                return !isAdded();
                            }
                        });
            } else if (projectId != null) {
                // Project mode loads one project's resources together with its group data.
                ApiClient.getResourceApi().getProjectDetail(McResourceBaseTypeEnums.Addon.getCode(), projectId, pageNumber, new ApiCallback2<ApiResponse<McResourceProjectDetailEntity>>() {
                    @Override
                    public void onLoadError(int code, String msg) {
                        if (!isAdded()) {
                            return;
                        }
                        hideLoading();
                        listView.resetLoadMore();
                    }

                    @Override
                    public void onListLoaded(ApiResponse<McResourceProjectDetailEntity> mapResourceListItemRespone) {
                        if (!isAdded()) {
                            return;
                        }
                        hideLoading();
                        // A null response or a null resource list ends paging without touching the
                        // current rows.
                        if (mapResourceListItemRespone != null && mapResourceListItemRespone.getResult().getResources() != null) {
                            if (mapResourceListItemRespone.getResult().getResources().size() < 20)
                                hasMore = false;
                            else
                                hasMore = true;
                            McResourceProjectTopEntity project = mapResourceListItemRespone.getResult().getGroup();
                            if (pageNumber == 1) {
                                // The project header is filled only on the first page and only
                                // when the header image is non-blank; otherwise the header views
                                // and title keep their earlier values.
                                if (project != null && !StringUtil.isBlank(project.getHeaderImage())) {
                                    ImageLoader.displayImage(activity, project.getHeaderImage(), headerImage);
                                    introText.setText(project.getIntroduction());
                                    title = project.getTitle();
                                    titleText.setVisibility(View.VISIBLE);
                                    titleText.setText(title);
                                    // Shows the publish time in dash date-time form inside the
                                    // project_update text.
                                    updateText.setText(activity.getResources().getString(R.string.project_update, DateUtil.formatDashDateTime(project.getPublishTime())));
                                }
                            }
                            pageNumber++;
                            // After the increment, 2 means the page just received was page 1.
                            if (pageNumber == 2) {
                                items.clear();
                                pullListView.onRefreshComplete();
                            }
                            items.addAll(mapResourceListItemRespone.getResult().getResources());
                            adapter.setResources(items);
                            adapter.notifyDataSetChanged();
                        } else {
                            hasMore = false;
                        }
                        listView.resetLoadMore();
                    }

                    @Override
                    public boolean isRequestStale() {
                        return !isAdded();
                    }
                });
            } else {
                // A non-blank search takes priority over the type, attribute and sort filters.
                if (!StringUtil.isBlank(search)) {
                    ApiClient.getResourceApi().searchResources(McResourceBaseTypeEnums.Addon.getCode(), search, pageNumber, this);
                } else {
                    // onVersionSelected sends the same request with an empty string in place of
                    // "2".
                    ApiClient.getResourceApi().getResourceList(McResourceBaseTypeEnums.Addon.getCode(), typeId, attributeId, sortId, "2", pageNumber, this);
                }
            }
        }
    }

    /**
     * Fetches view and comment counts for projectId with the session, login name and user id from
     * the application, using object type "110", the same type openComment sends. On success it
     * shows the comment area and makes it open the comments without the keyboard.
     */
    public void loadCommentStats() {
        Map<String, String> session = ((MyApplication) activity.getApplicationContext()).getSessionParams();
        String loginName = ((MyApplication) activity.getApplicationContext()).getLoginName();
        long userId = ((MyApplication) activity.getApplicationContext()).getLoginUserId();
        ApiClient.getCommentApi().getCommentLikeNum(session, loginName, userId, projectId
                , String.valueOf(110), new ApiCallback2<CommentLikeNumResult>() {
                    @Override
                    public void onLoadError(int code, String msg) {
                        if (!isAdded()) {
                            return;
                        }
                        ToastUtil.showToast(activity, msg);
                    }

                    @Override
                    public void onListLoaded(CommentLikeNumResult m) {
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
                        int pv = m.getPv();
                        // Counts above 10000 are shown in units of 10000 with one decimal plus the
                        // wan suffix: 12345 gives 1.2345, formatted as "1.2"; exactly 10000 takes
                        // the plain branch and shows 10000.
                        if (pv > 10000) {
                            DecimalFormat format = new DecimalFormat("##0.0");
                            pvText.setText(activity.getResources().getString(R.string.project_pv, format.format(pv / 10000.0f
                            ) + activity.getResources().getString(R.string.wan)));
                        } else {
                            pvText.setText(activity.getResources().getString(R.string.project_pv, pv));
                        }
                        // The comment count is shown with the comment_count_number text appended.
                        commentCountText.setText(m.getComment() + activity.getResources().getString(R.string.comment_count_number));
                    }

                    @Override
                    public boolean isRequestStale() {
                        return !isAdded();
                    }
                });
    }

    /**
     * Clearing the field lets loadLocalResources register a fresh receiver on the next resume, and
     * makes repeated calls harmless.
     */
    public void unregisterDownloadReceiver() {
        if (downloadReceiver != null) {
            activity.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }


    /**
     * Triggered by the list footer; loadNextPage still honours hasMore.
     */
    @Override
    public void onLoadMore() {
        loadNextPage();
    }

    /**
     * A pull always starts again from page 1, even after the last page; the list is only cleared
     * when the first page arrives.
     */
    @Override
    public void onRefresh() {
        pageNumber = 1;
        hasMore = true;
        loadNextPage();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        //页面刷新后，恢复原来的状态
        if (savedInstanceState != null) {
            typeId = savedInstanceState.getString("typeId");
            attributeId = savedInstanceState.getString("attributeId");
            title = savedInstanceState.getString("title");
            search = savedInstanceState.getString("search");
            sortId = savedInstanceState.getString("sortId");
            showTime = savedInstanceState.getBoolean("isShowTime");
            // Without a saved value the constructor's type is kept.
            resourceType = savedInstanceState.getInt("resourceType", resourceType);
            // After re-creation paging starts again from the first page.
            pageNumber = 1;
        }
        resourceStore = new McResourcesDao(activity);
        localResourceStore = new McResourcesDao(activity);
        reviewStore = new ReviewDao(activity);
        pullListView = (PullToRefreshListView) getView().findViewById(R.id.map_list);
        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        // The adapter gets sortId and showTime once here; later sort changes reach it through
        // setKeyword.
        adapter = new ResourceListAdapter(activity, this, false, sortId, showTime);
        listView = pullListView.getrefreshableView();
        dataListener = new AddonApplyDialog(activity);
        imageLoader = AddonHelper.getManager(activity);
        adapter.setItemListener(imageLoader);
        adapter.setMapAdapter(dataListener);
        pullListView.setOnRefreshListener(this);
        listView.setOnLoadMoreListener(this);
        // Returning false leaves the touch to the list's own scrolling; the callback is only
        // notified.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (touchListener != null)
                    touchListener.onCallback();
                return false;
            }
        });
        connectDescText = (TextView) getView().findViewById(R.id.connnet_desc);
        // Retry forces hasMore and asks again for the same pageNumber.
        getView().findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hasMore = true;
                loadNextPage();
            }
        });
        // Makes sure the first loadNextPage from onLoadHint sends a request.
        hasMore = true;
        if (projectId == null) {
            // The rank header appears only outside project mode and typed lists, and only when
            // times are hidden or a sort key was given.
            if ((!showTime || sortId != null) && projectId == null && resourceType <= 0) {
                addRankHeader();
            }
        }
        // The header is added before setAdapter; older ListView versions reject headers added
        // afterwards.
        listView.setAdapter(adapter);
    }

    /**
     * When non-null, loadNextPage uses the project request and onLoadHint also loads the comment
     * counts; the views below show that project's header and counts.
     */
    private String projectId;
    private View commentLayout;
    private TextView pvText, commentCountText;
    private ImageView headerImage;
    private TextView introText;
    private TextView updateText;
    TextView titleText;
    /**
     * Sort keys matching the rank labels in initRankItems index by index.
     */
    private String[] sortIds;

    /**
     * Opens the comments for projectId with object type 110; the flag asks the comment screen to
     * focus its input and show the keyboard.
     */
    private void openComment(boolean showSoftKeyBoard) {
        Intent intent = new Intent(activity, CommentActivity.class);
        intent.putExtra("resourceType", 110);
        intent.putExtra("objectId", projectId);
        intent.putExtra("focus", showSoftKeyBoard);
        activity.startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        return inflater.inflate(R.layout.addon_list_fragment, null);
    }

    /**
     * Unregisters again in case the receiver is still registered; the call does nothing when it is
     * already null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterDownloadReceiver();
    }

    /**
     * Logs how far the user paged, but only for fragments created with a rank or newest argument;
     * without arguments or an activity nothing is sent.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            Bundle b = getArguments();
            if (b == null) {
                return;
            }
            if (getActivity() == null) return;
            if (b.getBoolean("rank")) {
                // Subtracting one turns the next-page counter into the last page loaded. For
                // example, after three pages pageNumber is 4 and the event reports 3.
                StatisticsUtil.onEvent(getActivity(), "res_addon_end_page", "res_addon_ranking", String.valueOf(pageNumber - 1));
            } else if (b.getBoolean("newest")) {
                StatisticsUtil.onEvent(getActivity(), "res_addon_end_page", "res_addon_newest", String.valueOf(pageNumber - 1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs with onResume, whose loadLocalResources registers the receiver again.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterDownloadReceiver();
    }

    /**
     * Both local data sets are reloaded each time the fragment returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadLocalResources();
        loadDataInBackground();
    }

    /**
     * Receives the results that ResourceDownloadBrocast posts, because the receiver is built with
     * this handler.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int resultCode = msg.arg1;
            // msg.arg1 from the download broadcast: -1 failed, 1 succeeded, 0 is ignored, and any
            // other code is looked up as a DownloadResultType name. A blank name shows nothing.
            switch (resultCode) {
                case -1:
                    ToastUtil.showToast(activity.getApplicationContext(), R.string.toast_download_faild);
                    break;
                case 1:
                    // The success payload is id, file name and URL joined by semicolons:
                    // "42;a.mcaddon;u" gives id 42 and name "a.mcaddon". Missing parts stay null,
                    // and an id that does not parse leaves the title map unchanged.
                    String obj = msg.obj == null ? "" : msg.obj.toString();
                    String[] values = obj.split(";");
                    Long resourceId = null;
                    String filename = null;
                    String downUrl = null;
                    if (values != null && values.length > 0) {
                        resourceId = StringUtil.parseLongOrDefault(values[0], null);
                        if (values.length > 1)
                            filename = values[1];
                        if (values.length > 2)
                            downUrl = values[2];
                    }
                    if (resourceId != null) {
                        titles.put(resourceId, filename);
                    }
                    ToastUtil.showToast(activity.getApplicationContext(), R.string.toast_download_success);
                    break;
                case 0:
                    break;
                default:
                    String resultName = ResourceDownloadTask.DownloadResultType.getName(resultCode);
                    if (!StringUtil.isBlank(resultName)) {
                        ToastUtil.showMessage(activity.getApplicationContext(), resultName);
                    }
                    break;

            }
            // Every message redraws the rows so new titles and download results show up.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * The keys written here are the ones onActivityCreated reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("typeId", typeId);
        outState.putString("attributeId", attributeId);
        outState.putString("title", title);
        outState.putString("search", search);
        outState.putString("sortId", sortId);
        outState.putBoolean("isShowTime", showTime);
        outState.putInt("resourceType", resourceType);
        super.onSaveInstanceState(outState);
    }

    /**
     * Applies to the search and filtered-list requests, whose callback is this fragment.
     */
    @Override
    public boolean isRequestStale() {
        return !isAdded();
    }

    /**
     * Handles the search and filtered-list responses, including those sent after a version or rank
     * choice, using the same paging rules as the typed-list handler.
     */
    @Override
    public void onListLoaded(MapResourceListItemRespone m) {
        if (!isAdded()) {
            return;
        }
        hideLoading();
        if (m != null) {
            if (m.getDataItems().size() < 20)
                hasMore = false;
            else
                hasMore = true;
            pageNumber++;
            if (pageNumber == 2) {
                items.clear();
                pullListView.onRefreshComplete();
            }
            items.addAll(m.getDataItems());
            adapter.setResources(items);
            adapter.setKeyword(sortId);
            adapter.notifyDataSetChanged();
        } else {
            hasMore = false;
        }
        listView.resetLoadMore();
    }

    /**
     * Leaves pageNumber and hasMore unchanged, so the next load asks for the same page again.
     */
    @Override
    public void onLoadError(int errorCode, String msg) {
        if (!isAdded()) {
            return;
        }
        hideLoading();
        listView.resetLoadMore();
    }

    /**
     * Only a call with toast false starts loading: it shows the spinner, loads the current page
     * and, in project mode, the comment counts. It returns true in every case.
     */
    @Override
    public boolean onLoadHint(boolean toast) {
        if (!toast) {
            showLoading();
            loadNextPage();
            if (projectId != null) {
                loadCommentStats();
            }
        }
        return true;
    }

    /**
     * Redraws the rows when the wallet state changes.
     */
    @Override
    public void onRefreshUi(MyWalletBuyController wallet) {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * A null array throws. A missing or wrongly typed first argument is caught and printed and
     * leaves the earlier listener in place.
     */
    @Override
    public void setCallback(Object... args) {
        if (args == null) {
            throw new RuntimeException("Invalid arguments!");
        }
        try {
            touchListener = (ActivityCallback) args[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds nine rank labels that pair by index with sortIds and checks the first one.
     */
    private void initRankItems() {
        rankItems.clear();
        String[] names = {"周下载", "月下载", "总下载", "总评分", "总收藏", "总人气", "周销量", "月销量", "总销量"};
        sortIds = new String[]{"3_2", "3_3", "3_4", "100_1", "5_4", "100_2", "6_2", "6_3", "6_4"};
        for (int i = 0; i < 9; i++) {
            rankItems.add(new VersionItem(names[i], false));
        }
        rankItems.get(0).checked = true;
    }

    /**
     * Position 0 is the whole list and each later position is one mapItems entry, so position p
     * stands for mapItems entry p - 1.
     */
    private void loadVersionItems() {
        versionItems.clear();
        versionItems.add(new VersionItem("全部", true));
        if (MapManagerActivity.mapItems != null)
            for (VersionItemsEntity mapItem : MapManagerActivity.mapItems) {
                versionItems.add(new VersionItem(mapItem.getAttributeName(), false));
            }
    }

    @Override
    public void onVersionSelected(int which, final int position, String cont) {
        if (which == 1) {
            for (VersionItem item : versionItems) {
                item.checked = false;
            }
            versionItems.get(position).checked = true;
            versionButton.setText(cont);
            // Position 0, or no map items, means no attribute filter; position 3 takes the
            // attribute id of mapItems entry 2.
            this.attributeId = position == 0 || MapManagerActivity.mapItems == null ? "" : String.valueOf(MapManagerActivity.mapItems.get(position - 1).getAttributeId());
        } else {
            for (VersionItem item : rankItems) {
                item.checked = false;
            }
            rankItems.get(position).checked = true;
            rankButton.setText(cont);
            // Position 3 selects "100_1", the fourth sort key.
            this.sortId = sortIds[position];
        }
        pageNumber = 1;
        hasMore = true;
        connectLayout.setVisibility(View.GONE);
        if (!NetToolUtil.isNetworkAvailable(activity)) {
            items.clear();
            adapter.notifyDataSetChanged();
            hideLoading();
            showConnectNetToast();
            connectLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
            if (connectDescText != null)
                connectDescText.setText(activity.getResources().getString(R.string.no_wifi_map));
        } else {
            // The response reaches onListLoaded, which clears the old rows when page 1 arrives.
            ApiClient.getResourceApi().getResourceList(McResourceBaseTypeEnums.Addon.getCode(), typeId, attributeId, sortId, "", pageNumber, this);
            showLoading();
        }
        versionDialog.dismiss();
    }

    /**
     * Inflates the list header and always hides its version part. The rank part is hidden only
     * when times are shown and no sort key was given; otherwise its button opens the rank list,
     * and the header is added to the list.
     */
    private void addRankHeader() {
        View header = inflater.inflate(R.layout.inflate_res_header_view, null);
        header.findViewById(R.id.version_layout).setVisibility(View.GONE);
        if (showTime && sortId == null) {
            header.findViewById(R.id.rank_layout).setVisibility(View.GONE);
        } else {
            rankButton = (Button) header.findViewById(R.id.check_rank);
            rankButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showVersionDialog(rankItems, 2);
                }
            });
            initRankItems();
            listView.addHeaderView(header);
        }
    }
}
