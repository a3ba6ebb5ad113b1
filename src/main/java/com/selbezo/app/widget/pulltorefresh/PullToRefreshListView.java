/*
 * Wraps a ListView in the pull-to-refresh base and reports whether a pull may start. A pull down
 * may start when the list is empty or its first row sits at the top, and a pull up when the last
 * row is fully shown. The inner MyListView adds a hidden load-more footer, stays its own scroll
 * listener and forwards every callback to the caller's listener. Load more fires on reaching the
 * end (quick mode) or when scrolling stops there, then stays blocked until resetLoadMore.
 */
package com.selbezo.app.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.duowan.groundhog.mctools.R;

public class PullToRefreshListView extends PullToRefreshBase {

    PullToRefreshListView self;

    public PullToRefreshListView(Context context) {
        super(context);
        self = this;
        setDisableScrollingWhileRefreshing(false);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        self = this;
        setDisableScrollingWhileRefreshing(false);
    }

    /**
     * True when there are no rows, or when position 0 is visible and its top is not above the
     * list's top. Example: list top 0 and first child top 0 gives true; scrolled 10 px, the child
     * top is -10 and the result is false. Position 0 with no child view yet also gives false.
     */
    private boolean onPullMove() {

        int count = ((ListView) contentView).getCount();
        if (count == 0) {
            return true;
        }

        int firstVisiblePosition = ((ListView) contentView).getFirstVisiblePosition();

        if (firstVisiblePosition == 0) {
            final View firstVisibleChild = ((ListView) contentView).getChildAt(0);
            if (firstVisibleChild != null) {
                return firstVisibleChild.getTop() >= ((ListView) contentView).getTop();
            }
        }

        return false;
    }

    /**
     * Bottom-edge mirror of onPullMove. Once an adapter is set, getCount includes the load-more
     * footer, so the footer is the last position checked here.
     */
    private boolean canPullDown() {

        int count = ((ListView) contentView).getCount();

        if (count == 0) {
            return true;
        }

        int lastVisibleIndex = ((ListView) contentView).getLastVisiblePosition();

        if (lastVisibleIndex == count - 1) {
            // getChildAt counts on-screen rows only. Example: count 20, first visible 15, last
            // visible 19 gives child index 4.
            int index = lastVisibleIndex - ((ListView) contentView).getFirstVisiblePosition();
            final View lastVisibleChild = ((ListView) contentView).getChildAt(index);
            if (lastVisibleChild != null) {
                return lastVisibleChild.getBottom() <= ((ListView) contentView).getBottom();
            }
        }

        return false;
    }

    @Override
    protected View createRefreshableView(Context context, AttributeSet attrs) {
        return init(context, attrs);
    }

    /**
     * The list's constructor has already added the load-more footer by the time it is returned.
     */
    protected final MyListView init(Context context, AttributeSet attrs) {
        MyListView lv = new MyListView(context, attrs);

        lv.setId(android.R.id.list);
        return lv;
    }

    @Override
    protected boolean isReadyForPullDown() {
        return onPullMove();
    }

    @Override
    protected boolean isReadyForPullUp() {
        return canPullDown();
    }

    public MyListView getrefreshableView() {
        return (MyListView) contentView;
    }

    public interface LoadMoreListener {
        void onLoadMore();
    }

    public class MyListView extends ListView implements AbsListView.OnScrollListener {

        /**
         * Set when scrolling triggers a load and cleared only by resetLoadMore, so the end of the
         * list triggers at most one load until then.
         */
        private boolean loadingMore = false;
        private LoadMoreListener loadMoreListener;
        private LinearLayout loadMoreFooter;
        private ProgressBar loadMoreProgressBar;
        /**
         * One past the last visible position and the row total, saved by onScroll for the
         * non-quick check in onScrollStateChanged.
         */
        private int lastVisibleItem;
        private int totalCount;
        private boolean quickLoadMore = false;
        private OnScrollListener userScrollListener;

        public MyListView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setupFooter(context);
        }

        private void setupFooter(Context context) {
            // Calls the base setter directly: the override would store this as userScrollListener,
            // and onScroll would then forward to itself without end.
            super.setOnScrollListener(this);
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated against this list for its layout params but not attached; addFooterView
            // attaches it.
            loadMoreFooter = (LinearLayout) inflater.inflate(R.layout.load_more_footer, this, false);
            loadMoreFooter.setVisibility(View.GONE);
            loadMoreProgressBar = (ProgressBar) loadMoreFooter.findViewById(R.id.load_more_progressBar);
            addFooterView(loadMoreFooter);
        }

        /**
         * Does nothing without a listener. It does not set loadingMore, so a direct call does not
         * block scroll-triggered loads.
         */
        public void loadMore() {
            if (loadMoreListener != null) {
                loadMoreFooter.setVisibility(View.VISIBLE);
                loadMoreListener.onLoadMore();
            }
        }

        /**
         * 重置load more标记
         */
        public void resetLoadMore() {
            // Call after each load finishes, or no later scroll to the end triggers again.
            loadingMore = false;
            hideFooter();
        }

        public void hideFooter() {
            loadMoreFooter.setVisibility(View.GONE);
            loadMoreProgressBar.setVisibility(View.INVISIBLE);
        }

        public void hideLoadingIndicator() {
            loadMoreProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            // An IndexOutOfBoundsException from the base class is dropped, leaving info as it was
            // filled before the throw.
            try {
                super.onInitializeAccessibilityNodeInfo(info);
            } catch (IndexOutOfBoundsException e) {
            }
        }

        @Override
        protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
            // At the top with a zero or upward overscroll, asks parents not to intercept touches;
            // onTouchEvent clears this at the start of the next event.
            if (scrollY <= 0 && getFirstVisiblePosition() == 0) {
                requestDisallowInterceptTouchEvent(true);
            }
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            if (loadMoreListener != null) {
                // When every row, footer included, fits on screen there is nothing more to load.
                // The callback is still forwarded to userScrollListener before returning.
                if (visibleItemCount == totalItemCount) {
                    // Saved positions are left unchanged here, so onScrollStateChanged keeps
                    // comparing the values from the last scroll where not every row fit.
                    loadMoreProgressBar.setVisibility(View.INVISIBLE);
                    if (userScrollListener != null) {
                        userScrollListener.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
                    }
                    return;
                }

                // Example: first visible 15 plus 5 visible rows gives 20; with 20 rows in total
                // the end counts as reached.
                lastVisibleItem = firstVisibleItem + visibleItemCount;
                totalCount = totalItemCount;
                if (quickLoadMore) {
                    boolean loadMore = lastVisibleItem >= totalItemCount;
                    if (!loadingMore && loadMore && !self.isRefreshing()) {
                        loadMoreFooter.setVisibility(View.VISIBLE);
                        loadMoreProgressBar.setVisibility(View.VISIBLE);
                        loadingMore = true;
                        loadMore();
                    }
                }
            }

            if (userScrollListener != null) {
                userScrollListener.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (!quickLoadMore) {
                // Needs both the end reached, per the last onScroll, and the scroll at rest.
                if (totalCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
                    if (loadMoreListener != null && !loadingMore && !self.isRefreshing()) {
                        loadMoreFooter.setVisibility(View.VISIBLE);
                        loadMoreProgressBar.setVisibility(View.VISIBLE);
                        loadingMore = true;
                        loadMore();
                    }
                }
            }

            if (userScrollListener != null) {
                userScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            requestDisallowInterceptTouchEvent(false);
            try {
                // The same exception is dropped here and the event reported as not handled.
                return super.onTouchEvent(event);
            } catch (IndexOutOfBoundsException e) {
            }
            return false;
        }

        public void setOnLoadMoreListener(LoadMoreListener listener) {
            loadMoreListener = listener;
        }

        @Override
        public void setOnScrollListener(OnScrollListener listener) {
            // This view stays the registered listener so load more keeps working; null stops
            // forwarding.
            userScrollListener = listener;
            super.setOnScrollListener(this);
        }

        /**
         * quick load more. Default is false.
         *
         * @param quick
         */
        public void setQuickLoadMore(boolean quick) {
            quickLoadMore = quick;
        }
    }

}
