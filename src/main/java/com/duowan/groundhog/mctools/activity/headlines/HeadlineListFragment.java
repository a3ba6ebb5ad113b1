/*
 * Shows a pull-to-refresh, paged list of headline projects under a banner ad header, requesting
 * pages through ApiClient and taking the results in its own ApiCallback2 methods.
 * onActivityCreated wires the views, adapter and listeners, and onResume or setUserVisibleHint
 * then schedule the first load. Pull-to-refresh, load-more and the reconnect button all lead into
 * loadPage. The page, hasMore and items fields hold the paging state: onSuccess advances page and
 * appends to items, which the inner adapter reads directly, while onRefresh resets page to 1 so
 * the next success replaces the list.
 */
package com.duowan.groundhog.mctools.activity.headlines;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.task.AdTaskLoader;
import com.selbezo.util.DensityUtil;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.HeadlineProjectEntity;
import com.selbezo.model.entity.HeadlineProjectResult;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 头条
 */
public class HeadlineListFragment extends BaseLoadingFragment implements
        PullToRefreshBase.OnRefreshListener, PullToRefreshListView.LoadMoreListener,
        ApiCallback2<HeadlineProjectResult> {

    /**
     * Has no list of its own and reads the fragment's items field, so it reflects whatever
     * onSuccess appended once notifyDataSetChanged is called.
     */
    class HeadlineProjectAdapter extends BaseAdapter {

        public HeadlineProjectEntity getEntity(int position) {
            // Reads the field once so the null check and the lookup use the same list; a position
            // outside the list still throws from get.
            List<HeadlineProjectEntity> currentItems = items;
            return currentItems == null ? null : currentItems.get(position);
        }

        @Override
        public int getCount() {
            List<HeadlineProjectEntity> currentItems = items;
            return currentItems == null ? 0 : currentItems.size();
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

            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.headline_project_list_item, null);
                holder = new ViewHolder();
                holder.action = convertView.findViewById(R.id.action);
                holder.icon = (ImageView) convertView
                        .findViewById(R.id.icon);
                holder.title = (TextView) convertView
                        .findViewById(R.id.title);
                holder.desc = (TextView) convertView.findViewById(R.id.desc);
                holder.news = (ImageView) convertView.findViewById(R.id.news);
                // Every row shares the single cached LayoutParams, so all icons get the same
                // width-derived height.
                holder.icon.setLayoutParams(getItemLayoutParams());
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                final HeadlineProjectEntity entity = getEntity(position);
                if (entity != null) {
                    // A blank header image clears the bitmap, so a recycled row does not keep the
                    // previous project's picture.
                    if (!StringUtil.isBlank(entity.getHeaderImage())) {
                        ImageLoader.displayImage(activity, entity.getHeaderImage(), holder.icon, DensityUtil
                                .getScreenSize(activity)[0], 0);
                    } else {
                        holder.icon.setImageBitmap(null);
                    }
                    holder.title.setText(entity.getTitle());
                    holder.desc.setText(entity.getIntroduction());
                    if (entity.getIsNewFlag() == 1) {
                        // Wrapping both the read titles and the title in semicolons forces a
                        // whole-title match: with read titles "A;B", title "B" finds ";B;" in
                        // ";A;B;" and hides the badge, while "Bb" is not found and shows it.
                        if ((";" + HeadlineNavigator.getInstance().getReadTitles() + ";").indexOf(";" + entity.getTitle() + ";") == -1) {
                            holder.news.setVisibility(View.VISIBLE);
                        } else {
                            holder.news.setVisibility(View.GONE);
                        }
                    } else {
                        holder.news.setVisibility(View.GONE);
                    }
                    // The listener captures this row's entity and is replaced on every bind, so a
                    // recycled row opens the project it now shows.
                    holder.action.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            HeadlineNavigator.getInstance().openProject(activity, entity.getTitle(), entity.getId());
                        }
                    });
                }
            } catch (Exception e) {
                // Binding errors are only printed, and the row is still returned, possibly partly
                // filled.
                e.printStackTrace();
            }
            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            TextView title;
            TextView desc;
            ImageView news;
            View action;
        }
    }

    /**
     * Created on first use in getItemLayoutParams because it needs the activity's display width.
     */
    private RelativeLayout.LayoutParams itemLayoutParams;

    private PullToRefreshListView listView;
    private PullToRefreshListView.MyListView contentList;
    private Activity activity;
    private HeadlineProjectAdapter adapter;
    /**
     * Set false after a short page or any error; loadPage then makes no request until onRefresh or
     * the reconnect button sets it true again.
     */
    private boolean hasMore = true;
    /**
     * Next page to request; onSuccess increments it, so seeing 2 right after a success means the
     * first page just arrived.
     */
    private int page = 1;
    /**
     * Set true in scheduleLoad and cleared only in onActivityCreated, so one delayed load is
     * posted per view creation.
     */
    private boolean loading = false;
    private List<HeadlineProjectEntity> items = new ArrayList<HeadlineProjectEntity>();
    private LinearLayout connectLayout;
    private TextView connectDesc;

    private RelativeLayout headerView;

    private int pageId = 79;
    /**
     * Kept across re-creation through onSaveInstanceState, because the framework re-creates
     * fragments with the no-argument constructor, which leaves it unset.
     */
    private String url;

    public HeadlineListFragment() {
    }

    public HeadlineListFragment(String url) {
        this.url = url;
    }

    private void addAdHeader() {
        // The empty header is filled by the banner loader; onActivityCreated adds it before
        // setAdapter, which older ListView versions require for header views.
        headerView = new RelativeLayout(activity);
        contentList.addHeaderView(headerView);
        new AdTaskLoader().loadBannerAd(this, activity, pageId, headerView, 67, 10, 10, 10, 0, 10.0F);
    }

    private void reload() {
        loadPage();
    }

    /**
     * Posts the load 100 ms later on a Handler for the calling thread, then runs it on the UI
     * thread; the flag keeps repeated resume and visibility calls from posting it twice.
     */
    private void scheduleLoad() {
        if (loading == false) {
            loading = true;
            Handler handle = new Handler();
            handle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reload();
                        }
                    });
                }
            }, 100);
        }
    }

    @Override
    public void onError(int code, String message) {
        // Results that arrive after the fragment is detached are dropped, so the views below are
        // not touched.
        if (!isAdded()) {
            return;
        }
        // Only code 300 shows the toast, but every error sets hasMore false and restores the list,
        // footer and refresh state.
        if (code == 300) {
            ToastUtil.showToast(activity.getApplicationContext(), R.string.no_more_data);
        }
        hasMore = false;
        contentList.hideFooter();
        contentList.resetLoadMore();
        listView.setVisibility(View.VISIBLE);
        listView.onRefreshComplete();
        hideLoading();
    }

    @Override
    public void onSuccess(HeadlineProjectResult result) {
        if (!isAdded()) {
            return;
        }
        contentList.hideFooter();
        contentList.resetLoadMore();
        hideLoading();
        // A null result only clears the footer and loading state; page and items stay unchanged.
        if (result != null) {
            listView.setVisibility(View.VISIBLE);
            connectLayout.setVisibility(View.GONE);
            // A page of 20 or more items means more may follow: 20 items keep hasMore true, 13 set
            // it false.
            if (result.getItems().size() >= 20) {
                hasMore = true;
            } else {
                hasMore = false;
            }
            page++;
            // Page just went from 1 to 2, so this is a first page: old items are cleared and the
            // refresh indicator closed before appending.
            if (page == 2) {
                listView.onRefreshComplete();
                items.clear();
            }
            items.addAll(result.getItems());
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public boolean isCanceled() {
        return !isAdded();
    }

    public RelativeLayout.LayoutParams getItemLayoutParams() {
        if (itemLayoutParams == null) {
            // Height is the width minus 6 percent, truncated, divided by 2.2 and truncated again:
            // for 1080 pixels, 1080 - 64.8 gives 1015, and 1015 / 2.2 gives 461.
            int widthPixels = ((android.view.WindowManager) activity.getSystemService("window")).getDefaultDisplay().getWidth();
            itemLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) ((int) (widthPixels - (widthPixels * 0.06)) / 2.2));
        }
        return itemLayoutParams;
    }

    public void loadPage() {
        // At the end of the list this only resets the footer and loading state, so load-more makes
        // no request.
        if (!this.hasMore) {
            showToast(R.string.no_more_data);
            contentList.resetLoadMore();
            contentList.hideFooter();
            hideLoading();
            return;
        }
        if (!NetToolUtil.isNetworkAvailable(activity)) {
            hideLoading();
            showConnectNetToast();
            listView.setVisibility(View.GONE);
            connectLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
            if (connectDesc != null)
                connectDesc.setText(activity.getResources().getString(
                        R.string.no_wifi));
        } else {
            // The response is delivered to onSuccess or onError on this fragment.
            ApiClient.getInstance().getHeadlineProjectList(page, url, this);
        }
    }

    @Override
    public void onLoadMore() {
        loadPage();
    }

    @Override
    public void onRefresh() {
        // Resetting page makes the next onSuccess see page 2 and replace the list instead of
        // appending to it.
        page = 1;
        hasMore = true;
        loadPage();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Clearing the flag lets the next resume or visibility change schedule a load for this new
        // view.
        this.loading = false;
        this.showLoading();
        this.activity = this.getActivity();
        listView = (PullToRefreshListView) this.getView().findViewById(
                R.id.map_list);
        contentList = listView.getrefreshableView();
        connectLayout = (LinearLayout) this.getView().findViewById(R.id.connect);
        adapter = new HeadlineProjectAdapter();
        addAdHeader();
        contentList.setAdapter(adapter);
        contentList.setOnLoadMoreListener(this);
        listView.setOnRefreshListener(this);
        connectDesc = (TextView) this.getView().findViewById(R.id.connnet_desc);
        // A url given to the constructor wins; the saved one is used only when none is set.
        if (savedInstanceState != null && StringUtil.isBlank(url)) {
            url = savedInstanceState.getString("url");
        }
        final HeadlineListFragment se = this;
        getView().findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                se.hasMore = true;
                se.loadPage();
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.headlines_list_fragment, null);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Pages not yet visible in a pager skip the load here and get it from setUserVisibleHint.
        if (this.getUserVisibleHint()) {
            scheduleLoad();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Blank urls are not stored, so restoring leaves url as it was.
        if (!StringUtil.isBlank(url)) {
            outState.putString("url", url);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A page shown before it has resumed loads from onResume.
        if (isVisibleToUser && isResumed()) {
            scheduleLoad();
        }
    }

}
