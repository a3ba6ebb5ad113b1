/*
 * Same pull-to-refresh wrapper for a RecyclerView: a pull down may start when the adapter is empty
 * or the first item sits at the top, and a pull up is never allowed. MyRecyclerView supplies
 * list-style getCount and getFirstVisiblePosition and the same top-edge touch handling as the list
 * version.
 */
package com.selbezo.app.widget.pulltorefresh;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

public class PullToRefreshRecyclerView extends PullToRefreshBase {

    PullToRefreshRecyclerView self;

    public PullToRefreshRecyclerView(Context context) {
        super(context);
        self = this;
        setDisableScrollingWhileRefreshing(false);
    }

    public PullToRefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        self = this;
        setDisableScrollingWhileRefreshing(false);
    }

    /**
     * True for no adapter or zero items. Otherwise position 0 must be first visible and child 0's
     * top must not be above the view's top; no child gives false.
     */
    private boolean onPullMove() {

        int count = getrefreshableView().getCount();
        if (count == 0) {
            return true;
        }

        int firstVisiblePosition = getrefreshableView().getFirstVisiblePosition();

        if (firstVisiblePosition == 0) {
            final View firstVisibleChild = ((RecyclerView) this.contentView).getChildAt(0);
            if (firstVisibleChild != null) {
                return firstVisibleChild.getTop() >= ((RecyclerView) this.contentView).getTop();
            }
        }

        return false;
    }

    @Override
    protected View createRefreshableView(Context context, AttributeSet attrs) {
        return init(context, attrs);
    }

    protected final MyRecyclerView init(Context context, AttributeSet attrs) {
        MyRecyclerView lv = new MyRecyclerView(context, attrs);

        lv.setId(android.R.id.list);
        return lv;
    }

    @Override
    protected boolean isReadyForPullDown() {
        return onPullMove();
    }

    @Override
    protected boolean isReadyForPullUp() {
        return false;
    }

    /**
     * Holds only while contentView is the MyRecyclerView built by init.
     */
    public MyRecyclerView getrefreshableView() {
        return (MyRecyclerView) contentView;
    }

    public class MyRecyclerView extends RecyclerView{

        public MyRecyclerView(Context context, AttributeSet att) {
            super(context, att);
            setup(context);
        }

        private void setup(Context context) {

        }

        public int getCount(){
            return this.getAdapter()==null ? 0 : this.getAdapter().getItemCount();
        }

        public int getFirstVisiblePosition(){
            // Requires a LinearLayoutManager or a subclass: any other layout manager makes the
            // cast throw ClassCastException, and with none set the call throws
            // NullPointerException.
            return ((LinearLayoutManager) this.getLayoutManager()).findFirstVisibleItemPosition();
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            try {
                super.onInitializeAccessibilityNodeInfo(info);
            } catch (IndexOutOfBoundsException e) {}
        }

        @Override
        protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
            LayoutManager lm = getLayoutManager();
            // Starts at 1 so that with a layout manager other than LinearLayoutManager the check
            // below never matches and parents may still intercept. Here the first item must be
            // completely visible.
            int index = 1;
            if(lm instanceof LinearLayoutManager){
                index = ((LinearLayoutManager) lm).findFirstCompletelyVisibleItemPosition();
            }
            if (scrollY <= 0 && index == 0) {
                requestDisallowInterceptTouchEvent(true);
            }
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Cleared on each event so parents may intercept again; an IndexOutOfBoundsException
            // from the base class is dropped and the event reported as unhandled.
            requestDisallowInterceptTouchEvent(false);
            try {
                return super.onTouchEvent(event);
            } catch (IndexOutOfBoundsException e) {
            }
            return false;
        }

    }
}
