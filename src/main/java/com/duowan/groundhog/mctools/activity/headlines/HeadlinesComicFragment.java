/*
 * Shows a paged list of headline items in a pull-to-refresh list, with a banner ad placed in a
 * list header. Loading waits until the fragment is visible: setUserVisibleHint or onResume call
 * scheduleLoad, which after 100 ms creates the adapter and requests page pageNum through
 * ApiClient. Results come back through onSuccess and onError, which clear the loading flag, replay
 * a refresh held while a request was in flight, and then either append items or stop paging. The
 * flags loading, hasMore and refreshPending and the counter pageNum are shared by every load path,
 * so each entry point checks them before issuing a request.
 */
package com.duowan.groundhog.mctools.activity.headlines;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.headlines.ga.ComicAdapter;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.task.AdTaskLoader;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.HeadlineEntity;
import com.selbezo.model.entity.HeadlineItemsListEntity;
import com.selbezo.util.NetToolUtil;

import java.util.ArrayList;
import java.util.List;

public class HeadlinesComicFragment extends BaseLoadingFragment implements
        PullToRefreshBase.OnLoadMoreListener, PullToRefreshBase.OnRefreshListener,
        ApiCallback2<HeadlineItemsListEntity> {
    private Activity activity;
    private LinearLayout connectLayout;
    private TextView connectDesc;
    private PullToRefreshListView pullToRefreshView;
    private PullToRefreshListView.MyListView mListView;
    /**
     * Cleared when a page comes back short or a request fails; loadPage makes no request while it
     * is false.
     */
    private boolean hasMore = true;
    /**
     * One-based number of the next page to request: raised after each successful page, and reset
     * to 1 by onRefresh and onActivityCreated.
     */
    private int pageNum = 1;
    private String baseUrl;
    private ComicAdapter adapter;
    /**
     * Set once a delayed load has been posted, so repeated visibility and resume events post only
     * one; reset in onActivityCreated.
     */
    private boolean scheduled = false;
    private RelativeLayout headerView;
    /**
     * Items of all loaded pages, in order; the whole list is handed to the adapter after each
     * page.
     */
    private List<HeadlineEntity> datas = new ArrayList<HeadlineEntity>();
    /**
     * Page size sent with each request and the threshold for hasMore: a page of 18 or more items
     * keeps paging on, while a page of 12 ends it.
     */
    private final int pageSize = 18;
    /**
     * True from the moment a request is issued until onSuccess or onError; onLoadMore ignores
     * calls meanwhile and onRefresh defers.
     */
    private boolean loading = false;
    private boolean refreshPending = false;
    private int adSlotId = 73;

    public HeadlinesComicFragment() {
        // Required empty public constructor
        Log.i("INFO", "HeadlinesComicFragment non-parameter constructor");
    }

    /**
     * Use this factory method to create a new instance of this fragment using
     * the provided parameters.
     *
     * @return A new instance of fragment HeadlinesComicFragment.
     */
    public static HeadlinesComicFragment newInstance(String baseUrl) {
        // baseUrl travels in the arguments bundle so it is still there when the fragment is
        // recreated; onCreate reads it back.
        HeadlinesComicFragment fragment = new HeadlinesComicFragment();
        Bundle args = new Bundle();
        args.putString("baseUrl", baseUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("baseUrl", baseUrl);
        outState.putInt("pageNum", pageNum);
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            baseUrl = getArguments().getString("baseUrl");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.headline_comic_fragment, container, false);
        try {
            Bundle bundle = this.getArguments();
            // For URLs containing "readwAuthor=", the background uses the app's bg_color_new color
            // if that resource resolves, else the fallback constant; any failure keeps the
            // layout's own background.
            if (bundle != null && bundle.getString("baseUrl", "").contains("readwAuthor=")) {
                int color = 0xfffffbe9;
                try {
                    // getIdentifier returns 0 when no such resource exists, which is why the color
                    // is looked up only for a non-zero id.
                    int colorid = getResources().getIdentifier("bg_color_new", "color", getActivity() == null ? "com.duowan.groundhog.mctools" : getActivity().getPackageName());
                    if (colorid != 0) {
                        color = getResources().getColor(colorid);
                    }
                } catch (Throwable ex) {
                }
                view.setBackgroundColor(color);
            }
        } catch (Throwable ex) {
        }
        connectLayout = (LinearLayout) view.findViewById(R.id.connect);
        connectDesc = (TextView) view.findViewById(R.id.connnet_desc);
        pullToRefreshView = (PullToRefreshListView) view.findViewById(R.id.list);
        // The inner list receives the header and adapter, while the outer widget reports
        // pull-to-refresh and load-more gestures to onRefresh and onLoadMore.
        mListView = pullToRefreshView.getrefreshableView();
        pullToRefreshView.setOnLoadMoreListener(this);
        pullToRefreshView.setOnRefreshListener(this);
        mListView.setSelector(new ColorDrawable(0));
        loadAd();
        return view;
    }

    /**
     * Adds an empty RelativeLayout as a list header and has AdTaskLoader fill it with a banner; it
     * runs before setupAdapter sets the adapter, which older Android versions require for
     * addHeaderView.
     */
    private void loadAd() {
        headerView = new RelativeLayout(getActivity());
        mListView.addHeaderView(headerView);
        new AdTaskLoader().loadBannerAd(this, getActivity(), adSlotId, headerView, 67, 10, 5, 10, 0, 10.0F);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Resets paging state for a fresh view and shows the loading indicator; the request itself
        // waits for scheduleLoad.
        activity = getActivity();
        adapter = null;
        scheduled = false;
        hasMore = true;
        pageNum = 1;
        datas.clear();
        showLoading();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            scheduleLoad();

        }

    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Loads only when the fragment is both visible and attached; the adapter refresh
            // redraws items after returning to the screen.
            if (this.getUserVisibleHint() && this.isAdded()) {
                scheduleLoad();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void scheduleLoad() {
        // Needs activity, which is set in onActivityCreated; a visibility hint arriving earlier
        // does nothing, and onResume tries again.
        if (!scheduled && activity != null) {
            scheduled = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may have been detached or lost its view during the 100
                            // ms delay, so setupAdapter is skipped then.
                            if (isAdded() && getView() != null) {
                                setupAdapter();
                            }
                        }
                    });
                }
            }, 100);
            return;
        }
    }

    public void setupAdapter() {
        // One adapter per onActivityCreated cycle; later calls reuse it and only issue another
        // load.
        if (adapter == null) {
            adapter = new ComicAdapter(activity);
            mListView.setAdapter(adapter);
        }
        // The retry button on the offline panel turns paging back on and requests the current
        // pageNum again.
        getView().findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hasMore = true;
                loadPage();
            }
        });
        loadPage();
    }

    @Override
    public void onLoadMore() {
        if (loading)
            return;
        loadPage();
    }

    @Override
    public void onRefresh() {
        // A refresh pulled while a request is in flight is held until that response arrives,
        // and is then issued from page 1.
        hideLoading();
        if (loading) {
            refreshPending = true;
            return;
        }
        // Back to page 1 so onSuccess clears the old items before adding the new ones.
        pageNum = 1;
        hasMore = true;
        loadPage();
    }

    public void loadPage() {
        // With paging stopped, the user gets a toast and the indicator is hidden without a
        // request.
        if (!hasMore) {
            showToast(R.string.no_more_data);
            hideLoading();
            return;
        }
        // Offline: the list is hidden and the connect panel with its retry button is shown; no
        // request is made, so loading stays false.
        if (!NetToolUtil.isNetworkAvailable(activity)) {
            showConnectNetToast();
            hideLoading();
            mListView.setVisibility(View.GONE);
            connectLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
            if (connectDesc != null) {
                connectDesc.setText(activity.getResources().getString(R.string.no_wifi_map));
            }
            return;

        }
        ApiClient.getInstance().loadHeadlineItems(pageNum, baseUrl, pageSize, this);
        loading = true;
    }


    @Override
    public boolean shouldStop() {

        return !isAdded();
    }

    @Override
    public void onSuccess(HeadlineItemsListEntity data) {
        // Responses that arrive after the fragment is detached are dropped before any view is
        // touched.
        if (!isAdded()) {
            return;
        }
        pullToRefreshView.onRefreshComplete();
        hideLoading();
        loading = false;
        // A held refresh wins: this response is discarded and page 1 is requested instead.
        if (refreshPending) {
            refreshPending = false;
            onRefresh();
            return;
        }
        if (data != null) {
            mListView.setVisibility(View.VISIBLE);
            connectLayout.setVisibility(View.GONE);
            // With pageSize 18, a page of 18 items leaves hasMore true and one of 17 sets it
            // false.
            if (data.getItems().size() >= pageSize) {
                hasMore = true;
            } else {
                hasMore = false;
            }
            // Page 1 means a first load or a refresh, so earlier items are replaced; pageNum then
            // rises so the next load-more asks for page 2.
            if (pageNum == 1) {
                datas.clear();
            }
            pageNum++;

            datas.addAll(data.getItems());
            adapter.setData(datas);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onError(int errorResId, String message) {
        if (!isAdded()) {
            return;
        }
        // An error stops paging until a refresh or the retry button sets hasMore again.
        hasMore = false;
        loading = false;
        pullToRefreshView.onRefreshComplete();
        mListView.setVisibility(View.VISIBLE);
        hideLoading();
        if (refreshPending) {
            refreshPending = false;
            onRefresh();
        }
    }
}
