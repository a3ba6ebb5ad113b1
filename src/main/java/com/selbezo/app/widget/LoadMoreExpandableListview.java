/*
 * Adds a paging footer to an ExpandableListView. init inflates a hidden footer, adds it and
 * registers the list as its own scroll listener. onScrollStateChanged records the scroll state,
 * and onScroll calls onLoadMore when the last visible row reaches the end during a moving scroll
 * and no load is pending. The loading flag blocks further calls until onLoadMoreComplete clears it
 * and hides the footer.
 */
package com.selbezo.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.duowan.groundhog.mctools.R;

/**
 * The expandable list of LoadMoreListview: when a scroll reaches its end it shows the loading
 * footer and asks its listener for more, once, until onLoadMoreComplete.
 */
public class LoadMoreExpandableListview extends ExpandableListView implements AbsListView.OnScrollListener {
    private boolean loading;
    private int scrollState;
    private OnLoadMoreListener loadMoreListener;
    private LinearLayout footerView;

    public LoadMoreExpandableListview(Context context) {
        super(context);
        init(context);
    }

    public LoadMoreExpandableListview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        footerView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.load_more_footer, this, false);
        footerView.setVisibility(View.GONE);
        addFooterView(footerView);
        // The list listens to its own scrolling; AbsListView holds a single scroll listener, so a
        // later setOnScrollListener call replaces this one.
        super.setOnScrollListener(this);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * Must be called after each load, whether it succeeded or not; until then no further load is
     * requested.
     */
    public void onLoadMoreComplete() {
        loading = false;
        footerView.setVisibility(View.GONE);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // When every row, including the footer row, fits on screen there is nothing to scroll to,
        // so no load starts.
        if (loadMoreListener == null || visibleItemCount == totalItemCount) {
            return;
        }
        // Requiring a non-idle state keeps layout passes from triggering a load. Example: first 10
        // + visible 8 = 18 >= total 18 reaches the end.
        if (!loading && firstVisibleItem + visibleItemCount >= totalItemCount && scrollState != SCROLL_STATE_IDLE) {
            loading = true;
            footerView.setVisibility(View.VISIBLE);
            loadMoreListener.onLoadMore();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
