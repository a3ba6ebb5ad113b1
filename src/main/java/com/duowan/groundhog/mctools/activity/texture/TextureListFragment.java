/*
 * Shows a paged list of texture resources in a pull-to-refresh list, in one of three modes: a
 * filtered list, a search list, or a single project with a header image and comment stats. The
 * mode depends on the constructor arguments. loadNextPage picks the API call for the current mode.
 * onSuccess, or the inline project callback, then appends each page of up to 20 items to
 * resources. It also moves page and hasMore forward, and the adapter binds those items to
 * TextureDetailPanel rows. A broadcast receiver, registered in refreshDownloadState and removed in
 * onPause and onDestroy, sends download results through downloadHandler. The handler updates
 * resourceTitles and redraws the rows. Choices in the version, clarity and rank dialogs rebuild
 * attributeFilter or sortId and reload from page 1.
 */
package com.duowan.groundhog.mctools.activity.texture;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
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
import com.duowan.groundhog.mctools.activity.texture.handler.TextureDetailPanel;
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
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.entity.VersionItemsEntity;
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
import java.util.List;
import java.util.Map;

/**
 * Its own ApiCallback2 implementation receives the filtered-list and search results. The project
 * mode uses an anonymous callback instead, because its response type differs.
 */
public class TextureListFragment extends MyWalletBuyableFragment implements ResourceCallback, VersionChooseDialog.VersionSelectListener, PullToRefreshBase.OnRefreshListener,
        PullToRefreshListView.LoadMoreListener, ApiCallback2<MapResourceListItemRespone> {
    /**
     * These ids are passed to VersionChooseDialog and come back as dialogId in onVersionSelected.
     * The clarity dialog uses DIALOG_RANK + 2, which is 4, and onVersionSelected matches that
     * value as a literal.
     */
    public static final Integer DIALOG_VERSION = 1;
    public static final Integer DIALOG_RANK = 2;
    private Activity activity;
    private List<ResourceDetailEntity> resources = new ArrayList<ResourceDetailEntity>();
    private ResourceDownloadBrocast downloadReceiver;
    private ResourceAdapter adapter;
    private boolean userVisible;

    private String typeId, title, search, sortId;
    private String attributeFilter = "";
    private int clarityId = 0;
    private int versionId = 0;
    private int page = 1;
    private boolean isShowTime;
    private RelativeLayout headerLayout;
    private int adPosition = 112;
    private LinearLayout connectLayout;
    private TextView commentTextView, hotView, updateView;
    private String groupId;
    private View commentLayout;
    private ImageView coverImage;
    private TextView descView;
    private Button clarityButton;
    TextView titleView;
    /**
     * Handles download broadcasts. arg1 of -1 means failure and 1 means success. On success, and
     * only while the fragment is visible, obj is expected to hold "id;title;zipPath".
     */
    Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
            case -1:
                ToastUtil.showToast(activity.getApplicationContext(), R.string.toast_download_faild);
                break;
            case 1:
                if (userVisible) {
                    String fullZipPath = null;
                    Long resourceId = null;
                    String resourceTitle = null;
                    String extraInfo = msg.obj != null ? msg.obj.toString() : "";
                    // For example, "42;Stone;/p/a.zip" gives resourceId 42, resourceTitle "Stone"
                    // and fullZipPath "/p/a.zip". Tokens that are missing stay null, so the steps
                    // that depend on them are skipped.
                    String[] token = extraInfo.split(";");
                    if (token != null && token.length > 0) {
                        resourceId = StringUtil.parseLongOrDefault(token[0], null);
                        if (token.length > 1) {
                            resourceTitle = token[1];
                        }
                        if (token.length > 2) {
                            fullZipPath = token[2];
                        }
                    }
                    if (resourceId != null && fullZipPath != null) {
                        // The downloaded pack is handed to TexturePackManager only when both an id
                        // and a zip path came through.
                        downloadManager.applyIfCompatible(resourceId, fullZipPath);
                    }
                    if (resourceId != null && resourceTitle != null) {
                        // Recording the title marks the resource as local, so the next bind of its
                        // row sees it in resourceTitles.
                        resourceTitles.put(resourceId, resourceTitle);
                    }
                    ToastUtil.showToast(activity.getApplicationContext(), R.string.toast_download_success);
                }
                break;
            default:
            }

            // The list is redrawn after every message, including failures, invisible successes and
            // unknown codes.
            if (TextureListFragment.this.adapter != null) {
                TextureListFragment.this.adapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Passed into each row's bind so that row panels can ask for a full list redraw.
     */
    Handler adapterHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            adapter.notifyDataSetChanged();
        }
    };
    /**
     * Becomes false once a page comes back with fewer than 20 items. loadNextPage then only shows
     * a no-more-data toast until a refresh, a filter change or the retry button sets it back to
     * true.
     */
    private boolean hasMore = true;

    ActivityCallback callback;
    /**
     * Maps resource id to title for textures that are stored locally or were just downloaded. It
     * is rebuilt from the database in refreshDownloadState and passed to every row binding.
     */
    private Map<Long, String> resourceTitles = new HashMap<Long, String>();
    private McResourcesDao resourceStore;
    private PullToRefreshListView refreshListView;
    private LayoutInflater inflater;
    private PullToRefreshListView.MyListView listView;
    private TexturePackManager downloadManager;
    private Button checkVersionButton;
    private Button checkRankButton;
    private VersionChooseDialog versionDialog;
    private ArrayList<VersionItem> versionItems = new ArrayList<VersionItem>();
    private ArrayList<VersionItem> rankItems = new ArrayList<VersionItem>();
    private TextView connectDescView;
    private ArrayList<VersionItem> clarityItems = new ArrayList<VersionItem>();
    /**
     * Parallel to the labels in loadRankItems: the rank dialog index i selects sortIds[i] as the
     * new sortId.
     */
    private String sortIds[];

    /**
     * The no-argument constructor leaves typeId, title, search, sortId and groupId null. When the
     * fragment is re-created, onActivityCreated refills them from the saved bundle.
     */
    public TextureListFragment() {

    }

    /**
     * A non-blank search switches loadNextPage to the search endpoint. isShowTime together with a
     * null sortId hides the rank button in the header.
     */
    public TextureListFragment(String typeId, String attributeFilter, String title, String search, String sortId, boolean isShowTime) {
        this.typeId = typeId;
        this.attributeFilter = attributeFilter;
        this.title = title;
        this.search = search;
        this.page = 1;
        this.sortId = sortId;
        this.isShowTime = isShowTime;
    }

    /**
     * Stores a callback that the list's touch listener fires on every touch.
     */
    public TextureListFragment(String typeId, String attributeFilter, String title, String search, String sortId, ActivityCallback head) {
        this(typeId, attributeFilter, title, search, sortId, false);
        this.callback = head;
    }

    /**
     * A non-null groupId turns on project mode: a top view and an ad header replace the filter
     * header, and pages come from loadProjectDetail.
     */
    public TextureListFragment(String typeId, String attributeFilter, String title, String search, String sortId, String id) {
        this(typeId, attributeFilter, title, search, sortId, false);
        this.groupId = id;
    }

    /**
     * list is the same ArrayList as versionItems or clarityItems, so a reload refills it in place
     * before the dialog is built. A list holding fewer than 2 entries has at most the "all" entry.
     * Such a list is reloaded in case TextureManagerActivity's shared data arrived after the
     * header was set up. clarityItems starts empty, so the first open of the clarity dialog always
     * fills it.
     */
    private void showVersionDialog(ArrayList<VersionItem> list, int type) {
        if (type == DIALOG_VERSION && versionItems.size() < 2) {
            loadVersionItems();
        } else if (type == DIALOG_RANK + 2 && clarityItems.size() < 2) {
            loadClarityItems();
        }
        versionDialog = new VersionChooseDialog(activity, R.style.version_dialog, list, type);
        // The fragment itself receives the chosen index through onVersionSelected, which also
        // dismisses the dialog.
        versionDialog.setOnVersionSelectedListener(this);
        versionDialog.show();
    }

    /**
     * Resource type 110 and the project groupId identify the thread in CommentActivity.
     * loadProjectComments uses the same type. focus is passed through as an extra.
     */
    private void openComment(boolean focus) {
        Intent intent = new Intent(activity, CommentActivity.class);
        intent.putExtra("resourceType", 110);
        intent.putExtra("objectId", groupId);
        intent.putExtra("focus", focus);
        activity.startActivity(intent);
    }

    /**
     * An empty container added as a list header. onLoadHint later places a banner ad in it. It
     * exists only in project mode, so the ad load is skipped otherwise.
     */
    private void addHeaderLayout() {
        headerLayout = new RelativeLayout(activity);
        listView.addHeaderView(headerLayout);
    }

    /**
     * Builds the filter bar used outside project mode. It must run before listView.setAdapter, as
     * onActivityCreated does, because it adds a header view.
     */
    private void initHeaderView() {
        View view = inflater.inflate(R.layout.inflate_res_header_view, null);
        listView.addHeaderView(view);
        checkVersionButton = (Button) view.findViewById(R.id.check_version);
        checkVersionButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showVersionDialog(versionItems, DIALOG_VERSION);
            }
        });

        view.findViewById(R.id.clarity_layout).setVisibility(View.VISIBLE);
        clarityButton = (Button) view.findViewById(R.id.clarity_rank);
        clarityButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showVersionDialog(clarityItems, DIALOG_RANK + 2);
            }
        });

        // The rank control is hidden when times are shown and no sort was given. checkRankButton
        // then stays null, and no rank dialog can open.
        if (isShowTime && sortId == null) {
            view.findViewById(R.id.rank_layout).setVisibility(View.GONE);
        } else {
            checkRankButton = (Button) view.findViewById(R.id.check_rank);
            checkRankButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showVersionDialog(rankItems, DIALOG_RANK);
                }
            });
            // Builds the rank labels and sortIds eagerly, so the rank dialog and the sortIds
            // lookup in onVersionSelected always have data.
            loadRankItems();
        }

        loadVersionItems();

    }

    /**
     * Entry 0 is the checked "all" choice. Entry i, for i of 1 or more, mirrors
     * TextureManagerActivity.versionItems at i - 1, and onVersionSelected depends on that offset.
     */
    private void loadVersionItems() {
        versionItems.clear();
        versionItems.add(new VersionItem("全部", true));
        if (TextureManagerActivity.versionItems != null) {
            for (VersionItemsEntity item : TextureManagerActivity.versionItems) {
                VersionItem versionItem = new VersionItem(item.getAttributeName(), false);
                versionItems.add(versionItem);
            }
        }

    }

    private void loadRankItems() {
        rankItems.clear();
        String[] textIds = new String[] { "周下载", "月下载", "总下载", "总评分", "总收藏", "总人气", "周销量", "月销量", "总销量" };
        sortIds = new String[] { "3_2", "3_3", "3_4", "100_1", "5_4", "100_2", "6_2", "6_3", "6_4" };
        // The loop bound of 9 matches the length of both parallel arrays. Adding a rank requires
        // changing all three.
        for (int i = 0; i < 9; i++) {
            String text = textIds[i];
            VersionItem versionItem = new VersionItem(text, false);
            rankItems.add(versionItem);
        }
        // The first rank is shown as selected by default. sortId itself is left as the constructor
        // gave it.
        rankItems.get(0).checked = true;
    }

    /**
     * Built the same way as the version items, with the "all" entry at index 0 and the shared
     * clarity attributes after it.
     */
    private void loadClarityItems() {
        clarityItems.clear();
        clarityItems.add(new VersionItem("全部", true));
        if (TextureManagerActivity.clarityItems != null) {
            for (VersionItemsEntity item : TextureManagerActivity.clarityItems) {
                VersionItem versionItem = new VersionItem(item.getAttributeName(), false);
                clarityItems.add(versionItem);
            }
        }
    }

    /**
     * Rebuilds the attribute filter from scratch, so a filter string given to the constructor is
     * dropped after any selection. Only the single selected item is marked as checked. The list
     * then reloads from page 1, or the offline layout is shown when there is no network.
     */
    @Override
    public void onVersionSelected(int dialogId, int index, String text) {
        attributeFilter = "";
        if (dialogId == DIALOG_VERSION) {
            for (VersionItem item : versionItems) {
                item.checked = false;
            }
            versionItems.get(index).checked = true;
            if (index != 0) {
                // Index - 1 skips the "all" entry. For example, index 3 reads
                // TextureManagerActivity.versionItems.get(2).
                versionId = TextureManagerActivity.versionItems == null ? 0 : TextureManagerActivity.versionItems.get(index - 1).getAttributeId();
                checkVersionButton.setText(text);
            } else {
                versionId = 0;
                checkVersionButton.setText("版本");
            }

        } else if (dialogId == DIALOG_RANK) {
            for (VersionItem item : rankItems) {
                item.checked = false;
            }
            rankItems.get(index).checked = true;
            checkRankButton.setText(text);
            sortId = sortIds[index];
        } else if (dialogId == 4) {
            for (VersionItem item : clarityItems) {
                item.checked = false;
            }
            clarityItems.get(index).checked = true;
            if (index != 0) {
                // Any clarity label containing "16x" is shortened to "16x" on the button. Other
                // labels are shown in full.
                if (text.indexOf("16x") > -1) {
                    clarityButton.setText("16x");
                } else {
                    clarityButton.setText(text);
                }
                // This reads the shared clarity list directly. It relies on clarityItems having
                // been built from it, with the same offset of one.
                clarityId = TextureManagerActivity.clarityItems.get(index - 1).getAttributeId();
            } else {
                clarityId = 0;
                clarityButton.setText("清晰度");
            }
        }

        // Version id comes first, then clarity id. For example, version 5 with clarity 9 gives
        // "5,9", clarity 9 alone gives "9", and neither leaves "".
        if (versionId != 0) {
            attributeFilter = String.valueOf(versionId);
        }
        if (clarityId != 0) {
            attributeFilter = !StringUtil.isBlank(attributeFilter) ? attributeFilter + "," + String.valueOf(clarityId) : String.valueOf(clarityId);
        }
        // A filter change always restarts paging. onSuccess treats page 1 as a fresh list and
        // replaces the old rows.
        page = 1;
        hasMore = true;
        connectLayout.setVisibility(View.GONE);
        // Offline: the rows are cleared and the no-network layout with its retry button is shown.
        // The retry button then calls loadNextPage with the new filter.
        if (!NetToolUtil.isNetworkAvailable(activity)) {
            if (resources != null) {
                resources.clear();
                adapter.notifyDataSetChanged();
            }
            hideLoading();
            showConnectNetToast();

            // 无网络的布局
            connectLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.connect_btn).setVisibility(View.VISIBLE);
            if (connectDescView != null) {
                connectDescView.setText(activity.getResources().getString(R.string.no_wifi_map));
            }
        } else {
            // The old rows are cleared before the request, so the list stays empty until onSuccess
            // or onFailure hides the loading view.
            resources.clear();
            adapter.notifyDataSetChanged();
            ApiClient.getResourceApi().loadResourceList(McResourceBaseTypeEnums.Texture.getCode(), typeId, attributeFilter, sortId, "", page, TextureListFragment.this);
            showLoading();
        }
        versionDialog.dismiss();
    }

    /**
     * The isAdded check keeps a late response from touching views after the fragment was detached.
     * Loading, load-more and pull-refresh indicators are all reset, and the existing rows stay.
     */
    @Override
    public void onFailure(int statusCode, String message) {
        if (!this.isAdded()) {
            return;
        }
        hideLoading();
        listView.resetLoadMore();
        refreshListView.onRefreshComplete();
        ToastUtil.showMessage(activity.getApplicationContext(), message);
    }

    @Override
    public void onRefreshUi(MyWalletBuyController controller) {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Handles filtered-list and search pages. page is the page just requested, so firstPage is
     * read before page advances.
     */
    @Override
    public void onSuccess(MapResourceListItemRespone response) {
        if (!this.isAdded()) {
            return;
        }
        hideLoading();
        listView.resetLoadMore();
        if (response != null) {
            List<ResourceDetailEntity> list = response.getDataItems();
            if (list != null && list.size() > 0) {
                boolean firstPage = page == 1;
                // A short page ends paging and does not advance page. For example, 20 items on
                // page 1 move page to 2 with hasMore true, while 7 items leave page at 1 and set
                // hasMore false.
                if (list.size() < 20) {
                    hasMore = false;
                } else {
                    hasMore = true;
                    page++;
                }
                // The first page replaces the old rows instead of appending, which also completes
                // a pull-to-refresh.
                if (firstPage) {
                    resources.clear();
                    refreshListView.onRefreshComplete();
                }
                resources.addAll(list);
                adapter.notifyDataSetChanged();
            }
        }
        // A null or empty response leaves page, hasMore and the current rows untouched. The list
        // is only revealed when there is something to show.
        if (resources.size() > 0) {
            refreshListView.setVisibility(View.VISIBLE);
            connectLayout.setVisibility(View.GONE);
        }
    }

    /**
     * params[0] must be an ActivityCallback. A wrong type is printed and leaves callback
     * unchanged, and a null array throws.
     */
    @Override
    public void setCallback(Object... params) {
        if (params == null)
            throw new RuntimeException("Invalid arguments!");
        try {
            callback = (ActivityCallback) params[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isNotAdded() {
        return !isAdded();
    }

    /**
     * Starts the first load only when isSetting is false. In project mode it also fetches comment
     * stats and places a banner ad in the ad header. It always returns true.
     */
    @Override
    public boolean onLoadHint(boolean isSetting) {
        if (!isSetting) {
            showLoading();
            loadNextPage();
            if (groupId != null) {
                loadProjectComments();
            }

            // 列表广告
            if (headerLayout != null) {
                new AdTaskLoader().loadBannerAd(this, activity, adPosition, headerLayout, 67, 10, 10, 10, 0, 10.0F);
            }
        }
        return true;
    }

    /**
     * Shared by the first load, load-more, pull-refresh and the retry button. It requests the page
     * at page. In project mode the response is handled inline, and otherwise by onSuccess or
     * onFailure.
     */
    public void loadNextPage() {
        // Once hasMore is false, a load-more only shows a toast and clears the load-more
        // indicator.
        if (!hasMore) {
            // 没有更多数据
            showToast(R.string.no_more_data);
            listView.resetLoadMore();
            return;
        }
        connectLayout.setVisibility(View.GONE);

        // Offline: the rows are cleared and the retry layout is shown instead of the list.
        if (!NetToolUtil.isNetworkAvailable(activity)) {
            if (resources != null) {
                resources.clear();
                adapter.notifyDataSetChanged();
            }
            refreshListView.onRefreshComplete();
            hideLoading();
            showConnectNetToast();

            // 无网络的布局
            connectLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.connect_btn).setVisibility(View.VISIBLE);
            if (connectDescView != null) {
                connectDescView.setText(activity.getResources().getString(R.string.no_wifi_map));
            }
        } else {

            // Project mode returns early, so search and filters never apply while groupId is set.
            if (groupId != null) {
                ApiClient.getResourceApi().loadProjectDetail(McResourceBaseTypeEnums.Texture.getCode(), groupId, page,
                        new ApiCallback2<ApiResponse<McResourceProjectDetailEntity>>() {
                    @Override
                    public void onFailure(int statusCode, String message) {
                        if (!TextureListFragment.this.isAdded()) {
                            return;
                        }
                        hideLoading();
                        listView.resetLoadMore();

                    }

                    @Override
                    public void onSuccess(ApiResponse<McResourceProjectDetailEntity> result) {
                        if (!TextureListFragment.this.isAdded()) {
                            return;
                        }
                        hideLoading();
                        // A result with a null resource list ends paging. With 20 items or more,
                        // hasMore stays true.
                        if (result != null && result.getResult().getResources() != null) {
                            if (result.getResult().getResources().size() < 20) {
                                hasMore = false;
                            } else {
                                hasMore = true;
                            }

                            McResourceProjectTopEntity group = result.getResult().getGroup();
                            // Header data is filled only from the first page and only when the
                            // group has a header image. It writes into the views that
                            // createTopView built.
                            if (page == 1 && group != null && !StringUtil.isBlank(group.getHeaderImage())) {
                                ImageLoader.displayImage(activity, group.getHeaderImage(), coverImage);
                                descView.setText(group.getIntroduction());
                                title = group.getTitle();
                                titleView.setText(title);
                                updateView.setText(activity.getResources().getString(R.string.project_update,
                                        DateUtil.formatDashDateTime(group.getPublishTime())));
                            }

                            // page always advances here, even on a short page. After the
                            // increment, page == 2 means the first page just arrived, so the old
                            // rows are replaced rather than appended.
                            page++;
                            if (page == 2) {
                                resources.clear();
                                refreshListView.onRefreshComplete();
                            }
                            resources.addAll(result.getResult().getResources());
                            adapter.notifyDataSetChanged();
                        } else {
                            hasMore = false;
                        }
                        listView.resetLoadMore();
                    }

                    @Override
                    public boolean isNotAdded() {
                        return !isAdded();
                    }
                });
                return;
            }
            // Without a search term, the list uses type, attribute filter and sort. With one, only
            // the search text and page are sent.
            if (StringUtil.isBlank(search)) {
                ApiClient.getResourceApi().loadResourceList(McResourceBaseTypeEnums.Texture.getCode(), typeId, attributeFilter, sortId, "2", page, TextureListFragment.this);
            } else {
                ApiClient.getResourceApi().searchResourceList(McResourceBaseTypeEnums.Texture.getCode(), search, page, TextureListFragment.this);
            }

        }
    }

    /**
     * 查看作品的评论
     */
    public void loadProjectComments() {
        // Request parameters, access token and login user id come from the application object.
        // Resource type 110 matches openComment.
        final Map<String, String> param = ((MyApplication) activity.getApplicationContext()).getRequestParams();
        final String accessToken = ((MyApplication) activity.getApplicationContext()).getAccessToken();
        final long userId = ((MyApplication) activity.getApplicationContext()).getLoginUserId();
        ApiClient.getCommentApi().loadCommentLikeNum(param, accessToken, userId, groupId, String.valueOf(110), new ApiCallback2<CommentLikeNumResult>() {

            @Override
            public void onSuccess(CommentLikeNumResult result) {
                if (!TextureListFragment.this.isAdded()) {
                    return;
                }
                // The comment area stays hidden until stats arrive. Tapping it opens the comments
                // without focus.
                commentLayout.setVisibility(View.VISIBLE);
                commentLayout.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openComment(false);
                    }

                });
                int pv = result.getPv();
                // Above 10000, views are shown in units of the wan string with one decimal. For
                // example, 123456 becomes 12.3456, which DecimalFormat "##0.0" prints as 12.3.
                if (pv > 10000) {
                    DecimalFormat df = new DecimalFormat("##0.0");
                    hotView.setText(activity.getResources().getString(R.string.project_pv, df.format((float) pv / 10000) + activity.getResources().getString(R.string.wan)));
                } else {
                    hotView.setText(activity.getResources().getString(R.string.project_pv, pv));
                }

                // The comment count is shown with a suffix from resources.
                commentTextView.setText(result.getComment() + activity.getResources().getString(R.string.comment_count_number));

            }

            @Override
            public void onFailure(int statusCode, String message) {
                if (!TextureListFragment.this.isAdded()) {
                    return;
                }
                // A failure only shows the message. The comment area stays hidden.
                ToastUtil.showToast(activity, message);

            }

            @Override
            public boolean isNotAdded() {
                return !isAdded();
            }
        });

    }

    /**
     * top view 图片
     */
    public View createTopView() {
        // Builds the project header. It assigns the views that the project-detail and comment-stat
        // callbacks fill later, so it must run before those callbacks, as onActivityCreated
        // ensures.
        WindowManager wm = (WindowManager) activity.getSystemService(activity.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        // The cover keeps a 2.2:1 aspect ratio at full screen width. For example, a width of 1080
        // gives 490.9, truncated to a height of 490.
        Double height = width / 2.2;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height.intValue());
        View imageView = inflater.inflate(R.layout.project_top_layout, null);
        commentLayout = imageView.findViewById(R.id.comment_layout);
        hotView = (TextView) imageView.findViewById(R.id.hot);
        updateView = (TextView) imageView.findViewById(R.id.update);
        commentTextView = (TextView) imageView.findViewById(R.id.comment_text);
        coverImage = (ImageView) imageView.findViewById(R.id.icon);
        descView = ((TextView) imageView.findViewById(R.id.desc));
        coverImage.setLayoutParams(lp);
        titleView = ((TextView) imageView.findViewById(R.id.title));
        titleView.setVisibility(View.VISIBLE);
        if (title != null) {
            titleView.setText(title);
        }
        ImageView backButton = (ImageView) imageView.findViewById(R.id.back);
        backButton.setVisibility(View.VISIBLE);
        // The back arrow finishes the hosting activity rather than popping the fragment.
        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        return imageView;
    }

    /**
     * Restores the constructor state, wires the list, and adds every header view before
     * setAdapter, which older ListView versions require. The header order in project mode is the
     * top view, then the ad container.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        if (savedInstanceState != null) {
            typeId = savedInstanceState.getString("typeId");
            // The key "attributeId" holds the attributeFilter string, matching
            // onSaveInstanceState. page is reset, so a re-created fragment starts again from the
            // first page.
            attributeFilter = savedInstanceState.getString("attributeId");
            title = savedInstanceState.getString("title");
            search = savedInstanceState.getString("search");
            sortId = savedInstanceState.getString("sortId");
            isShowTime = savedInstanceState.getBoolean("isShowTime");
            groupId = savedInstanceState.getString("groupId");
            page = 1;
        }

        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        refreshListView = (PullToRefreshListView) getView().findViewById(R.id.item_list);
        listView = refreshListView.getrefreshableView();
        adapter = new ResourceAdapter();
        refreshListView.setOnRefreshListener(this);
        listView.setOnLoadMoreListener(this);
        // Returning false lets the list keep handling the touch after the callback fires.
        refreshListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (callback != null)
                    callback.onCallback();
                return false;
            }
        });
        connectDescView = (TextView) getView().findViewById(R.id.connect_desc);
        // Retry after a no-network state: hasMore is forced to true so loadNextPage does not stop
        // at the no-more-data check.
        getView().findViewById(R.id.connect_btn).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hasMore = true;
                showLoading();
                loadNextPage();
            }

        });

        if (groupId != null) {
            listView.addHeaderView(createTopView());
            addHeaderLayout();
        }
        // Created before the adapter is attached, because refreshDownloadState, run from onResume
        // or setUserVisibleHint, reads both resourceStore and downloadManager.
        resourceStore = new McResourcesDao(activity);
        downloadManager = TexturePackManager.getInstance(getActivity());
        // Only the filter bar is added outside project mode. Project mode gets no version, clarity
        // or rank controls.
        if (groupId == null) {
            initHeaderView();
        }
        listView.setAdapter(adapter);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        return inflater.inflate(R.layout.texture_list_fragment, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering again here is harmless, because unregisterDownloadReceiver does nothing
        // once the receiver is null.
        unregisterDownloadReceiver();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Runs only for fragments whose arguments set "rank". It reports the deepest page
            // reached as a statistics event.
            Bundle bundle = this.getArguments();
            if (bundle == null || getActivity() == null)
                return;

            if (bundle.getBoolean("rank")) {
                FragmentActivity fa = getActivity();
                int resultPage = page;
                // While hasMore is true, page points to the next page to request, so one is
                // subtracted. For example, two full pages leave page at 3 and report 2.
                if (hasMore) {
                    resultPage = resultPage - 1;
                    page = resultPage;
                }
                StatisticsUtil.onEvent(fa, "res_texture_end_page", "res_texture_ranking", String.valueOf(resultPage));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver lives from the visible resume until the next pause. onResume and
        // setUserVisibleHint register it again.
        unregisterDownloadReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Download state is refreshed only when the fragment is both attached and the visible
        // page.
        if (this.getUserVisibleHint() && this.isAdded()) {
            refreshDownloadState();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the query inputs are saved. The loaded rows, page and hasMore are not saved, so a
        // restore starts from page 1.
        outState.putString("typeId", typeId);
        outState.putString("attributeId", attributeFilter);
        outState.putString("title", title);
        outState.putString("search", search);
        outState.putString("sortId", sortId);
        outState.putBoolean("isShowTime", isShowTime);
        outState.putString("groupId", groupId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // userVisible gates the success branch of downloadHandler, so hidden pages neither apply
        // packs nor show toasts.
        userVisible = isVisibleToUser;
        if (isVisibleToUser) {
            refreshDownloadState();
        }
    }

    /**
     * Adapter over resources. Each row's views are cached in a TextureDetailPanel stored as the
     * row's tag, so recycled rows skip findViewById.
     */
    class ResourceAdapter extends BaseAdapter {

        public ResourceDetailEntity getResourceAt(int position) {
            return resources == null ? null : resources.get(position);
        }

        public int getCount() {
            return resources == null ? 0 : resources.size();
        }

        public Object getItem(int position) {
            return getResourceAt(position);
        }

        public long getItemId(int position) {
            // The position is used as the id, so ids are not stable across reloads.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            TextureDetailPanel resourcePanel;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.texture_download_item, null);
                resourcePanel = new TextureDetailPanel();
                resourcePanel.initViews(convertView);
                resourcePanel.descriptionView = (TextView) convertView.findViewById(R.id.label);
                resourcePanel.statusIcon = (ImageView) convertView.findViewById(R.id.check_icon);
                resourcePanel.cornerIcon = (ImageView) convertView.findViewById(R.id.corner_icon);
                convertView.setTag(resourcePanel);
            } else {
                resourcePanel = (TextureDetailPanel) convertView.getTag();
            }
            ResourceDetailEntity resourceItem = getResourceAt(position);
            try {
                // The row gets the fragment, the local-title map, the pack manager and
                // adapterHandler, which it can use to redraw the list. A bind error is printed and
                // the recycled row keeps its previous content.
                resourcePanel.bind(activity, TextureListFragment.this, false, resourceItem, resourceTitles, downloadManager, adapterHandler, sortId, isShowTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Nulling the field makes repeated calls from onPause and onDestroy safe and lets
     * refreshDownloadState register a new receiver.
     */
    public void unregisterDownloadReceiver() {
        if (downloadReceiver != null) {
            activity.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    public void refreshDownloadState() {
        try {
            // Re-reads pack state, then rebuilds resourceTitles from the local database. Any
            // exception is printed, and the remaining steps are skipped.
            downloadManager.init();
            resourceTitles.clear();

            List<McResources> localResources;
            // Install type decides whether local textures, base type 4, are listed directly or
            // through their source.
            if (GameWorldManager.getInstallType() != InstallGameTypeEnums.ChinaGame.getCode()) {
                localResources = resourceStore.listByBaseType(4);
            } else {
                localResources = resourceStore.listByBaseTypeFromSource(4);
            }
            if (localResources != null) {
                for (McResources resource : localResources) {
                    resourceTitles.put(resource.getId(), resource.getTitle());
                }
            }
            // Registers at most one receiver for the texture download progress action while none
            // is active.
            if (downloadReceiver == null) {
                downloadReceiver = new ResourceDownloadBrocast(downloadHandler);
                activity.registerReceiver(downloadReceiver, new IntentFilter("PROGRESS_DOWNLOAD_TEXTURE"));
            }
            // Enabled-pack flags are loaded last, so the redraw shows current enabled and
            // downloaded states.
            downloadManager.loadEnabledFlag();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadMore() {
        loadNextPage();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh restarts from the first page, and onSuccess then replaces the rows
        // instead of appending.
        page = 1;
        hasMore = true;
        loadNextPage();
    }
}
