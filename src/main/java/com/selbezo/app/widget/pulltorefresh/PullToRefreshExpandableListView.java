/*
 * A pull-to-refresh container whose content is an ExpandableListView subclass. It is ready to pull
 * down when the first row sits at the list top, and ready to load more when the last row is fully
 * visible. The inner list adds a hidden load-more footer that it reveals when scrolled to the end,
 * and it collapses or expands a view found by the id top in the window. An upward drag collapses
 * that view, and an overscroll at the list top expands it again. Load-more is guarded by
 * isLoadingMore, which only finishLoadMore clears, and it is skipped while the outer container is
 * refreshing.
 */
package com.selbezo.app.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.comment.CommentTopLayoutUtil;

public class PullToRefreshExpandableListView extends PullToRefreshBase {
    /**
     * Used by the inner list to ask the outer container whether it is refreshing.
     */
    PullToRefreshExpandableListView self = this;

    public PullToRefreshExpandableListView(Context context) {
        super(context);
    }

    public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * An empty list counts as at the top, so pull-to-refresh still works. Otherwise position 0
     * must be first and its child's top must not be above the list's getTop.
     */
    private boolean isFirstItemVisible()
    {
        int listLength = ((ExpandableListView) contentView).getCount();
        if (listLength == 0) {
            return true;
        }

        boolean isLoaded = false;
        if (((ExpandableListView) contentView).getFirstVisiblePosition() == 0) {
            final View firstVisibleChild = ((ExpandableListView) contentView).getChildAt(0);
            if (firstVisibleChild != null) {
                isLoaded = firstVisibleChild.getTop() >= ((ExpandableListView) contentView).getTop();
            }
        }
        return isLoaded;
    }

    private boolean isLastItemVisible() {
        int length = ((ExpandableListView) contentView).getCount();
        int last = ((ExpandableListView) contentView).getLastVisiblePosition();
        // Empty listview or listLength == 0;
        if (length == 0) {
            return true;
        }

        boolean result = false;
        // Last Item is visible
        if (last == length - 1) {
            int firstVisiblePosition = ((ExpandableListView) contentView).getFirstVisiblePosition();
            // getChildAt counts only on-screen children, so the adapter position is offset by the
            // first visible one. For example, positions 10 to 14 on screen give child index 4.
            final int childIndex = last - firstVisiblePosition;
            final View lastVisibleChild = ((ExpandableListView) contentView).getChildAt(childIndex);
            if (lastVisibleChild != null) {
                result = lastVisibleChild.getBottom() <= ((ExpandableListView) contentView).getBottom();
            }
        }

        return result;
    }

    @Override
    protected View createRefreshableView(Context context, AttributeSet attrs){
        return createListView(context,attrs);

    }
    protected final MyExpandableListView createListView(Context context, AttributeSet attrs) {
        MyExpandableListView expandableListView = new MyExpandableListView(context, attrs);
        // Uses the platform list id, so code that finds the list by that id can locate it.
        expandableListView.setId(android.R.id.list);
        return expandableListView;
    }

    @Override
    protected boolean isReadyForPullDown() {
        return isFirstItemVisible();
    }

    @Override
    protected boolean isReadyForPullUp() {
        return isLastItemVisible();
    }
    public MyExpandableListView getrefreshableView(){
    	return (MyExpandableListView)contentView;
    }
    
    public class MyExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener{
        /**
         * Set when a load starts and cleared only by finishLoadMore, so at most one load runs at a
         * time.
         */
        private boolean isLoadingMore = false;
        /**
         * Separate from the outer container's load-more listener; only onScroll and startLoadMore
         * use it.
         */
        private OnLoadMoreListener onLoadMoreListener;
        private LinearLayout footerContainer;
        private ProgressBar footerProgress;
        private RelativeLayout topView;
        private int downY;
        private GestureDetector gestureDetector;
        /**
         * Both flags are set on each down. Whichever happens first, a collapse or an expand,
         * clears them, so each gesture changes the top view at most once.
         */
        private boolean topActive;
        private boolean topPending;
        /**
         * Height restored when the top view expands; it stays 0 unless setTopHeight is called.
         */
        private int topHeight;

        public MyExpandableListView(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
            setupFooter(context);
        }

        /**
         * The list registers itself as its own scroll listener. The footer is inflated against the
         * list without attaching, hidden, then added as a footer view.
         */
        private void setupFooter(Context context) {
            setOnScrollListener(this);
            LayoutInflater inflater = LayoutInflater.from(context);
            footerContainer = (LinearLayout) inflater.inflate(R.layout.load_more_footer, this, false);
            footerContainer.setVisibility(View.GONE);
            footerProgress = (ProgressBar) footerContainer.findViewById(R.id.load_more_progressBar);
            addFooterView(footerContainer);
        }

        public void startLoadMore() {
            if (onLoadMoreListener != null) {
            	footerContainer.setVisibility(View.VISIBLE);
                onLoadMoreListener.onLoadMore();
            }
        }

        public void finishLoadMore() {
            isLoadingMore = false;
            hideFooter();
        }

        public void hideFooter() {
            footerContainer.setVisibility(View.GONE);
            footerProgress.setVisibility(View.GONE);
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            try {
                super.onInitializeAccessibilityNodeInfo(info);
            } catch (IndexOutOfBoundsException e) {

            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent me) {
            if (me.getAction() == MotionEvent.ACTION_DOWN) {
                downY = (int) me.getY();
                //顶部的判断
                if (topView == null) {
                    // Looked up once from the window root and cached for later gestures.
                    topView = (RelativeLayout) getRootView().findViewById(R.id.top);
                }
                topPending = true;
                topActive = true;
            }
            // Every event goes to the gesture detector, but its result does not change
            // interception.
            if (gestureDetector != null)
                gestureDetector.onTouchEvent(me);

            return super.onInterceptTouchEvent(me);
        }

        @Override
        protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
            // At the list top and overscrolling, it asks its ancestors not to intercept, which
            // keeps the outer pull logic from taking over.
            if (scrollY <= 0 && this.getFirstVisiblePosition() == 0) {
                this.requestDisallowInterceptTouchEvent(true);
            }
            if (topView!=null) {
                final int overallMargin = topView.getHeight();
                // Expands only while armed and only when the top view is fully collapsed to height
                // 0.
                if (scrollY <= 0 && this.getFirstVisiblePosition() == 0 && topPending)
                        if (overallMargin == 0) {
                            CommentTopLayoutUtil.expand(topView,topHeight);
                            invalidate();
                            topPending = false;
                            topActive = false;
                        }

                }
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (onLoadMoreListener != null) {

                // When all rows fit on screen, the progress bar is hidden and no load starts.
                if (visibleItemCount == totalItemCount) {
                		footerProgress.setVisibility(View.GONE);
                    return;
                }

                // For example, first 20, visible 10 and total 30 reach the end and trigger a load.
                boolean loadMore =
                        firstVisibleItem + visibleItemCount >= totalItemCount;

                if (!isLoadingMore && loadMore && !self.isRefreshing()) {
                		footerContainer.setVisibility(View.VISIBLE);
                		footerProgress.setVisibility(View.VISIBLE);
                    isLoadingMore = true;
                    startLoadMore();
                }
            }
        }

        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        }

        @Override
        public boolean onTouchEvent(MotionEvent me) {
            // Each touch lets ancestors intercept again, undoing the request made in
            // onOverScrolled.
            requestDisallowInterceptTouchEvent(false);
            if (me.getAction() == MotionEvent.ACTION_MOVE) {
                if (topView != null) {
                    // An upward move of more than 10 px from the down point collapses the top
                    // view.
                    if (topActive && me.getY() < (downY - 10)) {
                    CommentTopLayoutUtil.collapse(topView,0);
                    	if(topActive){
                    			topActive = false;
                    			topPending = false;
                    		}}
                }
            }
            if (gestureDetector != null)
                gestureDetector.onTouchEvent(me);
            // An IndexOutOfBoundsException from the list's own touch handling is swallowed, and
            // the event is reported as not handled.
            try {
                return super.onTouchEvent(me);
            } catch (IndexOutOfBoundsException e) {
                return false;
            }

        }

        public void setGestureDetector(GestureDetector gestureDetector) {
            this.gestureDetector = gestureDetector;
        }

        public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
            this.onLoadMoreListener = onLoadMoreListener;
        }

        public void setTopHeight(int top_height) {
            this.topHeight = top_height;
        }
    }


}
