/*
 * Lists one user's resources in groups so the viewer can recommend them to a workshop; userId,
 * workshopId and userName come from the intent. Pages are fetched one at a time into items,
 * starting at page 1 and advancing after each non-empty page. Pull-to-refresh restarts at page 1
 * and load-more fetches the next page. The adapter asks for a recommendation by sending a message
 * to handler. A successful recommendation removes the item from its group, drops a group left
 * empty and counts down the remaining recommendations shown in tipView. context doubles as an
 * alive flag: onDestroy clears it and the callbacks skip UI work when it is null.
 */
package com.duowan.groundhog.mctools.activity.workshop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshExpandableListView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.personalworkspace.PersonalWorksSummary;
import com.selbezo.model.entity.workshop.ResourceGroupEntity;
import com.selbezo.model.entity.workshop.WorkshopRecommendCountResult;
import com.selbezo.model.entity.workshop.WorkshopRecommendResourceResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 推荐作品
 *
 */
public class RecommendResourceActivity extends BaseActionBarActivity implements PullToRefreshBase.OnLoadMoreListener,
        PullToRefreshBase.OnRefreshListener {

    private PullToRefreshExpandableListView listView;
    private PullToRefreshExpandableListView.MyExpandableListView expandableListView;
    private TextView tipView;
    private Context context;
    private ResourceListAdapter adapter;

    private long userId;
    private long workshopId;
    private String userName;

    /**
     * Groups in display order. The adapter is given this same list, and group and child positions
     * from the adapter index into it.
     */
    private List<ResourceGroupEntity> items = new ArrayList<ResourceGroupEntity>();
    /**
     * Turns false after a page comes back empty, so load-more then only shows a no-more-data
     * toast.
     */
    private boolean hasMore = true;
    /**
     * Next page to request, starting at 1; page 1 replaces the list and later pages append to it.
     */
    private int page = 1;
    private LinearLayout connectLayout;
    private TextView connectDesc;

    /**
     * Remaining recommendations; -1 until the server's count arrives.
     */
    private int recommendCount = -1;

    /**
     * Messages with what 0 carry the group position, the child position and the serialized
     * resource to recommend. Other messages, and messages without data, are ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            int what = msg.what;
            if (what == 0) {
                Bundle bundle = msg.getData();
                if(bundle != null){
                    int groupPosition = bundle.getInt("groupPosition");
                    int childPosition = bundle.getInt("childPosition");
                    PersonalWorksSummary resEntity = (PersonalWorksSummary) bundle.getSerializable("resEntity");
                    recommendResource(groupPosition, childPosition, resEntity);
                }
            }
        }

    };

    private void recommendResource(final int groupPosition, final int childPosition,
                                   final PersonalWorksSummary resEntity) {
        // Checks run in order: not logged in opens the login screen, a null resource does nothing,
        // and no network shows a toast. In each case no request is sent.
        if (!MyApplication.getInstance().isLoggedIn()) {
            UiUtil.startLoginActivity(this, null, "工作室");
            return;
        }
        if (resEntity == null) {
            return;
        }
        if (!NetToolUtil.isNetworkAvailable(this)) {
            ToastUtil.showMessage(this, this.getString(R.string.connect_net));
            return;
        }
        ApiClient.getInstance().recommendWorkshopResource(workshopId, userId, resEntity.id, new ApiCallback2<ApiResponse>() {

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                if (context != null && errorMessage != null) {
                    ToastUtil.showMessage(context, errorMessage);
                }
            }

            @Override
            public void onSuccess(ApiResponse data) {
                if(context == null){
                    return;
                }
                if (data.isSuccess()) {
                    // RESULT_OK tells the caller that at least one recommendation succeeded.
                    RecommendResourceActivity.this.setResult(RESULT_OK);
                    ToastUtil.showMessage(context, "推荐成功");
                    // Decrements only from a positive count, so 3 becomes 2, while 0 or an
                    // unloaded -1 stays unchanged.
                    if (recommendCount > 0) {
                        recommendCount--;
                        tipView.setText(getString(R.string.workroom_recommend_tip, recommendCount));
                    }
                    ResourceGroupEntity groupEntity = items.get(groupPosition);
                    // Example: if group 2 holds a single item and child 0 is recommended, the
                    // group becomes empty and is removed, so every later group shifts down one
                    // position.
                    if (groupEntity.dataItems != null
                            && groupEntity.dataItems.size() > childPosition) {
                        groupEntity.dataItems.remove(childPosition);
                        if (groupEntity.dataItems.size() < 1) {
                            items.remove(groupPosition);
                        }
                    }
                    adapter.setGroups(items);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public boolean isCanceled() {
                return isFinishing();
            }
        });
    }

    private void loadRecommendCount() {
        ApiClient.getInstance().getWorkshopRecommendCount(workshopId, new ApiCallback2<ApiResponse<WorkshopRecommendCountResult>>() {

            @Override
            public void onFailure(int errorCode, String errorMessage) {

            }

            @Override
            public void onSuccess(ApiResponse<WorkshopRecommendCountResult> data) {
                // Until this arrives the tip stays hidden and recommendCount stays -1; a failure
                // is ignored.
                if (data != null && data.isSuccess() && data.getResult() != null) {
                    WorkshopRecommendCountResult result = data.getResult();
                    recommendCount = result.counts;
                    tipView.setVisibility(View.VISIBLE);
                    tipView.setText(getString(R.string.workroom_recommend_tip, recommendCount));
                }
            }

            @Override
            public boolean isCanceled() {
                return isFinishing();
            }
        });
    }

    private void initViews() {
        context = this;
        tipView = (TextView) findViewById(R.id.workshop_recommend_tip);
        listView = (PullToRefreshExpandableListView) findViewById(R.id.item_list);
        connectDesc = (TextView) findViewById(R.id.connnet_desc);
        connectLayout = (LinearLayout) findViewById(R.id.connect);
        adapter = new ResourceListAdapter(this, handler);
        expandableListView = listView.getrefreshableView();
        // Consuming group clicks keeps groups from collapsing, so they stay as expandAllGroups
        // left them.
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        listView.setOnRefreshListener(this);
        expandableListView.setOnLoadMoreListener(this);
        expandableListView.setAdapter(adapter);
        // The retry button reloads the current page and the recommendation count. It is shown only
        // after the first page failed, when page is still 1.
        findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showLoading();
                loadResources();
                loadRecommendCount();
            }
        });
        showLoading();
        loadResources();
    }

    private void loadResources() {
        if (!NetToolUtil.isNetworkAvailable(this)) {
            // When offline, the first page shows the retry layout and ends the refresh, while
            // later pages just close the load-more footer.
            if (page == 1) {
                hideLoading();
                connectLayout.setVisibility(View.VISIBLE);
                listView.onRefreshComplete();
            } else {
                expandableListView.hideFooter();
                expandableListView.finishLoadMore();
            }
            ToastUtil.showMessage(this, this.getString(R.string.connect_net));
            return;
        }
        ApiClient.getInstance().getWorkshopRecommendResources(workshopId, userId, page, new ApiCallback2<ApiResponse<WorkshopRecommendResourceResult>>() {

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                if (context != null) {
                    // A failure on page 1 also shows the retry layout. On any page the footer is
                    // closed and page stays unchanged, so the same page is requested again next
                    // time.
                    if (page == 1) {
                        hideLoading();
                        connectLayout.setVisibility(View.VISIBLE);
                        listView.onRefreshComplete();
                    }
                    expandableListView.hideFooter();
                    expandableListView.finishLoadMore();
                    ToastUtil.showMessage(context, errorMessage);
                }
            }

            @Override
            public void onSuccess(ApiResponse<WorkshopRecommendResourceResult> data) {
                if (context == null) {
                    return;
                }

                // Only a successful response with at least one group counts as data; anything else
                // is treated as the end of the list.
                if (data != null && data.isSuccess() && data.getResult() != null && data.getResult().items != null
                        && data.getResult().items.size() > 0) {
                    hasMore = true;
                    List<ResourceGroupEntity> groupEntities = data.getResult().items;
                    if (page == 1) {
                        items.clear();
                    }
                    items.addAll(groupEntities);
                    adapter.setGroups(items);
                    adapter.notifyDataSetChanged();
                    expandAllGroups();
                    expandableListView.hideFooter();
                    expandableListView.finishLoadMore();
                    if (page == 1) {
                        hideLoading();
                        connectLayout.setVisibility(View.GONE);
                        listView.onRefreshComplete();
                    }
                    // Advances only after data arrived; for example, after pages 1 and 2 load, the
                    // next load-more asks for page 3.
                    page++;
                } else {
                    hasMore = false;
                    // An empty first page clears the list and hides the retry layout, leaving an
                    // empty list on screen.
                    if (page == 1) {
                        items.clear();
                        adapter.notifyDataSetChanged();
                        hideLoading();
                        connectLayout.setVisibility(View.GONE);
                        listView.onRefreshComplete();
                    } else {
                        expandableListView.hideFooter();
                        expandableListView.finishLoadMore();
                    }
                }
            }

            @Override
            public boolean isCanceled() {
                return isFinishing();
            }
        });
    }

    public void expandAllGroups() {
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            expandableListView.expandGroup(i);
        }
    }

    @Override
    public void onRefresh() {
        // Resets paging so the next response replaces the list instead of appending.
        page = 1;
        hasMore = true;
        loadResources();
    }

    @Override
    public void onLoadMore() {
        if (hasMore) {
            loadResources();
        } else {
            expandableListView.hideFooter();
            expandableListView.finishLoadMore();
            ToastUtil.showMessageRes(getApplicationContext(), R.string.no_more_data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recommend_resources_layout);
        context = this;
        Intent data = getIntent();
        if (data != null) {
            // Missing extras leave both ids at -1.
            userId = data.getLongExtra("userId", -1);
            workshopId = data.getLongExtra("workshopId", -1);
            userName = data.getStringExtra("userName");
        }
        // For example, userName "Steve" gives "Steve发布的资源"; without a name, "TA" is used.
        setTitleText(String.format("%s发布的资源", userName == null ? "TA" : userName));
        initViews();
        loadRecommendCount();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing context makes any late callback skip its UI work, and removing the handler's
        // messages drops recommendations still queued.
        context = null;
        handler.removeCallbacksAndMessages(null);
    }


    private View loadingView;
    private ImageView loadingImage;

    @Override
    public void showLoading() {
        // Loading views are looked up on first use; hideLoading does nothing until showLoading has
        // found them.
        if (loadingView == null) {
            loadingView = findViewById(R.id.loading);
            loadingImage = (ImageView) findViewById(R.id.img);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(RecommendResourceActivity.this, R.anim.round_loading);
            anim.setInterpolator(new LinearInterpolator());
            loadingImage.startAnimation(anim);
        }
    }

    @Override
    public void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            loadingImage.clearAnimation();
        }
    }
}
