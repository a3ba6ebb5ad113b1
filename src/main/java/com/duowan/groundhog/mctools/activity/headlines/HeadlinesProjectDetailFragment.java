/*
 * Shows one project, a group of articles, as a list with a header and paged article rows. The
 * header holds the project's cover, title, introduction, last-update time, view count and comment
 * count, and a banner ad sits under it. onActivityCreated builds both headers and the adapter,
 * wires pull-to-refresh, load-more and retry, then starts the first page request and, for a
 * positive project id, a separate stats request. Each page response increments page; when it
 * becomes 2 the rows are replaced and the header is filled from the group data, while later pages
 * only append. Paging continues while responses contain items and stops on an empty or null result
 * or on an error. Tapping a row opens a URL, a nested project, a web article or a video.
 */
package com.duowan.groundhog.mctools.activity.headlines;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.comment.CommentActivity;
import com.duowan.groundhog.mctools.activity.video.VideoDetailActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.task.AdTaskLoader;
import com.selbezo.util.DensityUtil;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.HeadlineProjectDetailArticle;
import com.selbezo.model.entity.HeadlineProjectDetailItems;
import com.selbezo.model.entity.HeadlineProjectDetailResult;
import com.selbezo.model.result.CommentLikeNumResult;
import com.selbezo.util.DateUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class HeadlinesProjectDetailFragment extends BaseLoadingFragment implements PullToRefreshBase.OnRefreshListener,
        PullToRefreshListView.LoadMoreListener, ApiCallback2<HeadlineProjectDetailResult> {

    private PullToRefreshListView refreshListView;
    private PullToRefreshListView.MyListView listView;
    private LinearLayout connectLayout;
    private TextView connectDesc;
    /**
     * True while the last response had items; when it is false, loadData sends no request.
     */
    private boolean hasMore = true;
    /**
     * Next page to request; it is 2 after the first successful response, which onSuccess uses to
     * detect the first page.
     */
    private int page = 1;
    /**
     * Cast from getActivity in onActivityCreated, so this fragment works only inside
     * HeadlinesProjectDetailActivity.
     */
    private HeadlinesProjectDetailActivity activity;
    private ProjectItemAdapter adapter;
    private int projectId;
    /**
     * Rows shown by ProjectItemAdapter; the first page replaces them and later pages append.
     */
    private List<HeadlineProjectDetailItems> items = new ArrayList<HeadlineProjectDetailItems>();
    /**
     * Kept from onCreateView so that createHeaderView can inflate the header later, in
     * onActivityCreated.
     */
    private LayoutInflater inflater;
    /**
     * These header views are found in createHeaderView and filled later, by onSuccess for the
     * first page and by loadStats.
     */
    private TextView hotView;
    private TextView updateView;
    private ImageView coverImage;
    private TextView descView;
    private View commentLayout;
    private TextView commentCountView;
    private ImageView backButton;
    private TextView titleView;
    /**
     * Ad type passed to loadBannerAd for the banner under the project header.
     */
    private int adType = 112;
    private String source;
    private RelativeLayout headerLayout;

    public HeadlinesProjectDetailFragment() {
    }

    /**
     * After recreation the no-argument constructor runs instead, and onCreate restores projectId
     * from saved state.
     */
    public HeadlinesProjectDetailFragment(int projectId, String source) {
        this.projectId = projectId;
        this.source = source;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the id that onSaveInstanceState wrote, so loadData and loadStats request the
        // same project after recreation.
        if (savedInstanceState != null) {
            projectId = savedInstanceState.getInt("projectId");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("projectId", projectId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.inflater = inflater;
        return inflater.inflate(R.layout.load_more_list_layout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (HeadlinesProjectDetailActivity) getActivity();
        refreshListView = (PullToRefreshListView) getView().findViewById(R.id.map_list);
        listView = refreshListView.getrefreshableView();
        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        adapter = new ProjectItemAdapter();
        // Header views appear in the order they are added, so the project header sits above the
        // banner ad header.
        listView.addHeaderView(createHeaderView());
        addAdHeader();
        listView.setAdapter(adapter);
        refreshListView.setOnRefreshListener(this);
        listView.setOnLoadMoreListener(this);
        connectDesc = (TextView) getView().findViewById(R.id.connnet_desc);
        getView().findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });
        // The page request and the stats request run independently, and either may answer first.
        loadData();
        // With an id of 0 or less no stats are requested, so the comment area is never made
        // visible or clickable here.
        if (projectId > 0)
            loadStats();
    }

    private void addAdHeader() {
        headerLayout = new RelativeLayout(activity);
        listView.addHeaderView(headerLayout);
        AdTaskLoader adLoader = new AdTaskLoader();
        adLoader.loadBannerAd(this, activity, adType, headerLayout, 67, 10, 10, 10, 0, 10.0F);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-runs getView for each row, so title colours are recomputed from the current read
        // titles.
        adapter.notifyDataSetChanged();
    }

    public void loadData() {
        // The connect layout is hidden at the start of every load and shown again only when the
        // device is offline.
        connectLayout.setVisibility(View.GONE);

        if (!NetToolUtil.isNetworkAvailable(activity)) {
            // Offline, the rows are cleared and the activity is notified through
            // onNetworkUnavailable before the connect layout is shown.
            items.clear();
            // The retry then starts again from the first page.
            page = 1;
            hasMore = true;
            adapter.notifyDataSetChanged();
            refreshListView.onRefreshComplete();
            hideLoading();
            activity.onNetworkUnavailable();
            showConnectNetToast();
            refreshListView.setVisibility(View.GONE);
            connectLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
            if (connectDesc != null)
                connectDesc.setText(activity.getResources().getString(R.string.no_wifi));
            return;
        }
        // With no more pages no request is sent; the toast and resetLoadMore end the load-more
        // footer.
        if (hasMore) {
            ApiClient.getHeadlineApi().loadProjectDetail(page, projectId,
                    this);
        } else {
            showToast(R.string.no_more_data);
            listView.resetLoadMore();
        }

    }

    public void loadStats() {
        ApiClient.getCommentApi().loadCommentLikeNum(((MyApplication) activity.getApplicationContext()).getAppCookies(),
                ((MyApplication) activity.getApplicationContext()).getUserToken(), ((MyApplication) activity.getApplicationContext()).getLoginUserId(),
                String.valueOf(projectId), "3", new ApiCallback2<CommentLikeNumResult>() {
                    @Override
                    public boolean shouldStop() {
                        return !isAdded();
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (isAdded()) {
                            ToastUtil.show(activity, errorMessage);
                        }

                    }

                    @Override
                    public void onSuccess(CommentLikeNumResult res) {
                        if (isAdded()) {
                            // The comment area becomes visible and opens the comment screen only
                            // once the stats have arrived.
                            commentLayout.setVisibility(View.VISIBLE);
                            commentLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openComments(false);
                                }
                            });

                            int pv = res.getPv();
                            // Counts up to 10000 are shown as they are; larger ones are divided by
                            // 10000 with one decimal plus the R.string.wan suffix, e.g. 25340
                            // gives "2.5" plus that suffix, while exactly 10000 stays "10000".
                            if (pv <= 10000)
                                hotView.setText(activity.getResources().getString(R.string.project_pv, pv));
                            else {
                                DecimalFormat normalFormat = new DecimalFormat("##0.0");
                                hotView.setText(activity.getResources().getString(
                                        R.string.project_pv,
                                        normalFormat.format(pv / 10000f) + (activity.getResources().getString(R.string.wan))));
                            }
                            // The comment count is joined directly to its label string, with no
                            // separator added here.
                            commentCountView.setText(res.getComment()
                                    + activity.getResources().getString(R.string.comment_count_number));

                        }
                    }
                });
    }

    /**
     * Opens the comment screen for this project, passing the id as a string and whether to focus
     * on input.
     */
    public void openComments(boolean focus) {
        Intent it = new Intent(activity, CommentActivity.class);
        it.putExtra("resourceType", 210);
        it.putExtra("objectId", String.valueOf(projectId));
        it.putExtra("focus", focus);
        activity.startActivity(it);
    }

    public View createHeaderView() {
        int screenWidth = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getWidth();
        // The cover spans the screen width and its height is width / 2.2, truncated, e.g. 1080 px
        // wide gives 490 px tall.
        RelativeLayout.LayoutParams coverLayoutParams = new RelativeLayout.LayoutParams(screenWidth, (int) (screenWidth / 2.2));
        View view = inflater.inflate(R.layout.project_top_layout, null);
        commentLayout = view.findViewById(R.id.comment_layout);
        hotView = (TextView) view.findViewById(R.id.hot);
        updateView = (TextView) view.findViewById(R.id.update);
        commentCountView = (TextView) view.findViewById(R.id.comment_text);
        coverImage = (ImageView) view.findViewById(R.id.icon);
        descView = (TextView) view.findViewById(R.id.desc);
        titleView = (TextView) view.findViewById(R.id.title);
        backButton = (ImageView) view.findViewById(R.id.back);
        coverImage.setLayoutParams(coverLayoutParams);
        // The header's back button and title are shown here, and the back button closes the
        // hosting activity.
        backButton.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        return view;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        if (isAdded()) {
            // An error stops paging. Only onRefresh, or the list emptied while offline, sets hasMore
            // back to true.
            hasMore = false;
            listView.resetLoadMore();
            refreshListView.onRefreshComplete();
        }

    }

    @Override
    public boolean shouldStop() {
        return !isAdded();
    }

    @Override
    public void onSuccess(HeadlineProjectDetailResult res) {
        if (isAdded()) {
            listView.resetLoadMore();
            if (res != null) {
                refreshListView.setVisibility(View.VISIBLE);
                connectLayout.setVisibility(View.GONE);
                List<HeadlineProjectDetailItems> list = res.getArticleGroupItems();
                // Any non-empty page keeps paging on, so the end is found only when a request
                // returns no items; e.g. 5 items still set hasMore true.
                if (list != null && list.size() > 0)
                    hasMore = true;
                else
                    hasMore = false;
                // Incremented before the check, so page 2 means the response for page 1 was just
                // handled.
                page++;
                if (page == 2) {
                    items.clear();
                    refreshListView.onRefreshComplete();
                }
                if (list != null)
                    items.addAll(list);
                // Group data fills the header only from the first page; later pages leave the
                // header unchanged.
                if (page == 2 && res.getArticleGroup() != null) {
                    // A blank header image clears the cover, so a previously loaded image is not
                    // left on screen.
                    if (!StringUtil.isBlank(res.getArticleGroup().getHeaderImage()))
                        ImageLoader.loadImage(activity, res.getArticleGroup().getHeaderImage(), coverImage, 0,
                                DensityUtil.dip2px(activity, 180.0F));
                    else
                        coverImage.setImageBitmap(null);
                    descView.setText(res.getArticleGroup().getIntroduction());
                    titleView.setText(res.getArticleGroup().getTitle());
                    updateView.setText(activity.getResources().getString(
                            R.string.project_update,
                            DateUtil.formatDashDateTime(res.getArticleGroup().getLastAddTime())));
                }
                adapter.notifyDataSetChanged();
            } else {
                // A null result stops paging until a refresh.
                hasMore = false;
            }
        }

    }

    @Override
    public void onLoadMore() {
        loadData();
    }

    @Override
    public void onRefresh() {
        // Refresh starts again from page 1 and re-enables paging; the response then replaces both
        // the rows and the header.
        page = 1;
        hasMore = true;
        loadData();
    }

    /**
     * Reads the fragment's items list directly, so changes to that list show up after
     * notifyDataSetChanged.
     */
    class ProjectItemAdapter extends BaseAdapter {
        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public int getCount() {
            if (items == null)
                return 0;
            return items.size();
        }

        @Override
        public HeadlineProjectDetailItems getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // The first time, this inflates a row and stores its child views in a ViewHolder tag;
            // recycled rows reuse that holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.headline_project_detail_list_item, null);
                holder = new ViewHolder();
                holder.coverView = (ImageView) convertView.findViewById(R.id.icon);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.descView = (TextView) convertView.findViewById(R.id.desc);
                holder.readView = (TextView) convertView.findViewById(R.id.read);
                holder.timeView = (TextView) convertView.findViewById(R.id.data_time);
                holder.actionView = convertView.findViewById(R.id.action_view);
                holder.typeIcon = (ImageView) convertView.findViewById(R.id.type);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                final HeadlineProjectDetailArticle article = getItem(position).getArticle();
                if (article != null) {
                    if (!StringUtil.isBlank(article.getCoverImage()))
                        ImageLoader.loadImage(activity, article.getCoverImage(), holder.coverView, DensityUtil.dip2px(activity, 86.0F),
                                DensityUtil.dip2px(activity, 65.0F));
                    else
                        holder.coverView.setImageBitmap(null);
                    holder.titleView.setText(article.getTitle());
                    // Wrapping both sides in semicolons matches only whole entries, e.g. read
                    // titles "Alpha;Beta" become ";Alpha;Beta;", which contains ";Beta;" but not
                    // ";Bet;".
                    if ((";" + HeadlineNavigator.getInstance().getReadTitles() + ";").indexOf(";" + article.getTitle() + ";") > -1) {
                        holder.titleView.setTextColor(activity.getResources().getColor(R.color.commend_text));
                    } else {
                        holder.titleView.setTextColor(activity.getResources().getColor(R.color.black));
                    }
                    holder.descView.setText(article.getIntroduction());
                    // Without view stats the count falls back to a fixed zero label.
                    if (article.getStatPv() != null)
                        holder.readView.setText(GameUtils.formatNumber(article.getStatPv().getTotalCount(),
                                activity.getResources().getString(R.string.read_count)));
                    else
                        holder.readView.setText("0阅读");
                    // The type icon is shown only when videoFlag is 1.
                    if (article.getVideoFlag() == 1)
                        holder.typeIcon.setVisibility(View.VISIBLE);
                    else
                        holder.typeIcon.setVisibility(View.GONE);
                    holder.timeView.setText(DateUtil.formatDayLabel(article.getPublishTime()));
                    holder.actionView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                // Routes the click in priority order: a non-blank redirect URL
                                // first; then, with videoFlag 0, a topicFlag of 1 opens a nested
                                // project and any other value opens the web detail; any non-zero
                                // videoFlag opens the video screen.
                                if (!StringUtil.isBlank(article.redirectUrl)) {
                                    UiUtil.openUrl((Context) activity, article.redirectUrl);
                                } else if (article.getVideoFlag() == 0 && article.topicFlag == 1)
                                    HeadlineNavigator.getInstance().openProject(activity, article.getTitle(), article.getId());
                                else if (article.getVideoFlag() == 0)
                                    HeadlineNavigator.getInstance().openWebDetail(activity, article.getId(), article.getTitle(),
                                            article.getCoverImage(), article.getTypeId());
                                else {
                                    VideoDetailActivity.start(getActivity(), article.getId());
                                }
                            } catch (Throwable e) {
                                // Navigation errors are caught and printed, so one bad article
                                // does not crash the list.
                                e.printStackTrace();
                            }

                        }
                    });
                }
            } catch (Exception e) {
                // Errors while binding are printed, and the row is returned holding whatever it
                // showed before.
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * Caches a row's child views so that recycled rows skip findViewById.
         */
        class ViewHolder {
            ImageView coverView;
            TextView titleView;
            TextView descView;
            TextView readView;
            TextView timeView;
            View actionView;
            ImageView typeIcon;
        }

    }

}
