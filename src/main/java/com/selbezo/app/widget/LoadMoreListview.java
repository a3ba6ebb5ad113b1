/*
 * Extends ListView with an infinite-scroll footer: a footer layout is added once at construction,
 * and the view registers itself as its own scroll listener. Each onScroll checks whether the last
 * row is visible during an active scroll. If no load is pending, it shows the progress view, sets
 * the loading flag and calls the OnLoadMoreListener. The flag stays set until the caller invokes
 * finishLoading, which blocks repeated requests while data is fetched. A listener passed to
 * setOnScrollListener is kept separately and receives every scroll callback first.
 */
package com.selbezo.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.duowan.groundhog.mctools.R;

/**
 * 加载更多listview
 */
public class LoadMoreListview extends ListView implements AbsListView.OnScrollListener {

    /**
     * Set when a load request fires and cleared only by finishLoading; while it is true, reaching
     * the end again only re-shows the footer instead of calling the listener.
     */
    private boolean loading = false;
    /* 加载更多的监听器 */
    private OnLoadMoreListener loadMoreListener;
    /* listview底部显示的具体内容 */
    private LinearLayout footerView;
    /* 布局填充器 */
    private LayoutInflater inflater;
    /* 加载中圆圈动画控件 */
    private LinearLayout loadingProgressView;
    /* 滑动监听器 */
    private AbsListView.OnScrollListener externalScrollListener;
    /**
     * Latest state from onScrollStateChanged; it starts at 0, which equals SCROLL_STATE_IDLE, so
     * no load can fire before the first user scroll.
     */
    private int scrollState;

    public LoadMoreListview(Context context) {
        super(context);
        init(context);
    }

    public LoadMoreListview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadMoreListview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        footerView = (LinearLayout) inflater.inflate(R.layout.load_more_footer,
                this, false);

        loadingProgressView = (LinearLayout) footerView
                .findViewById(R.id.loading_progress);

        addFooterView(footerView);
        // Calls the superclass setter directly because the overridden setOnScrollListener only
        // stores an external listener; without this the list would never report scrolls to itself.
        super.setOnScrollListener(this);
    }

    /**
     * 自定义的加载更多的监听器
     */
    public void loadMore() {
        if (loadMoreListener != null) {
            loadMoreListener.onLoadMore();
        }
    }

    /**
     * 加载更多成功后，执行该方法
     */
    public void finishLoading() {
        loading = false;
        // Hides the whole footer; it reappears only through the second branch in onScroll while a
        // load is pending.
        footerView.setVisibility(View.GONE);
        loadingProgressView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // The external listener is notified first, even when no load-more listener is set.
        if (externalScrollListener != null) {
            externalScrollListener.onScroll(view, firstVisibleItem,
                    visibleItemCount, totalItemCount);
        }

        if (loadMoreListener != null) {
            // When every row fits on screen there is nothing to page in, so the footer is hidden
            // and no load is requested.
            if (visibleItemCount == totalItemCount) {
                loadingProgressView.setVisibility(View.INVISIBLE);
                footerView.setVisibility(View.GONE);
                return;
            }

            // True when the visible range reaches the end, e.g. first 10 + visible 6 >= total 16.
            boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
            // Requiring a non-idle scroll state means loads start only during scrolling, not from
            // layout passes that also call onScroll.
            if (!loading && loadMore && scrollState != SCROLL_STATE_IDLE) {
                loadingProgressView.setVisibility(View.VISIBLE);
                loading = true;
                // The listener runs synchronously inside the scroll callback and must later lead
                // to finishLoading, or no further loads fire.
                loadMore();
            } else if (loading && loadMore && scrollState != SCROLL_STATE_IDLE) {
                footerView.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            view.invalidateViews();
        }
        // Stored before forwarding so the next onScroll sees the new state.
        this.scrollState = scrollState;
        if (externalScrollListener != null) {
            externalScrollListener.onScrollStateChanged(view, scrollState);
        }

    }

    public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * 加载更多的接口
     */
    public interface OnLoadMoreListener {
        public void onLoadMore();
    }

    // 触摸事件中出现越界异常时直接忽略该事件
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
    }

    // 覆盖原AbsListview的方法
    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        // Only stores the listener; this view stays the registered scroll listener and forwards
        // each callback to it.
        externalScrollListener = l;
    }
}
