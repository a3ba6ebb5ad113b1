/*
 * A vertical LinearLayout that puts a header above a scrollable content view created by a
 * subclass. Negative top padding hides the header, and scrolling the whole layout to a negative Y
 * reveals it as the user pulls down. onInterceptTouchEvent decides when a downward drag begins and
 * takes over the gesture from the content; onTouchEvent then moves the header by half the pull
 * distance and, on release, either starts a refresh or animates back. The integer state is shared
 * by the touch code, the header labels and the completion methods. Scroll animations are
 * Handler-posted runnables, and each new one stops the previous one.
 */
package com.selbezo.app.widget.pulltorefresh;

import android.content.Context;
import android.os.Handler;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import com.duowan.groundhog.mctools.R;

/**
 * Abstract class for pull to refresh layouts
 * 实现下拉刷新功能
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    private OnRefreshListener onRefreshListener;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Package-visible so that subclasses can cast it to their concrete view type.
     */
    T contentView;
    private LoadingLayout headerLayout;
    /**
     * Measured once in init. It is the pull distance needed to arm a refresh and the scroll target
     * while refreshing.
     */
    private int headerHeight;

    private boolean isBeingDragged = false;
    private int touchSlop;
    //用于下拉或松开的状态判断
    private int state = 0;
    /**
     * Latest finger Y; onPullMove measures the pull from initialMotionY to this value.
     */
    private float lastMotionY;
    private float initialMotionY;
    private float initialMotionX;
    /**
     * When true, every touch event is consumed while refreshing, so the content cannot scroll.
     */
    private boolean disableScrollingWhileRefreshing = true;

    /**
     * Bound to the looper of the thread that constructs the view, so scroll runnables run there.
     */
    private final Handler handler = new Handler();
    private SmoothScrollRunnable smoothScrollRunnable;

    /**
     * When false, both touch handlers fall straight through to the default LinearLayout behaviour.
     */
    private boolean canRefresh = true;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Width is measured against a zero-size parent spec. Height is exact when the params give
        // a fixed size; otherwise it is unspecified, so the child reports its natural height.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }


    /**
     * Initialize the layout: adds the refreshable view and the header view
     *
     * @param context
     * @param attrs
     */
    private void init(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        touchSlop = ViewConfiguration.getTouchSlop();

        //最主要加载 主体的布局
        contentView = createRefreshableView(context, attrs);
        // The content is added first; the header is then inserted at index 0 so it sits above the
        // content.
        addRefreshableView(context, contentView);

        //加载头部组件
        String pullLabel = context.getString(R.string.pull_to_refresh_pull_label);
        String refreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);
        String releaseLabel = context.getString(R.string.pull_to_refresh_release_label);

        headerLayout = new LoadingLayout(context, releaseLabel, pullLabel, refreshingLabel);
        addView(headerLayout, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Measured by hand because layout has not run yet and the height is needed immediately.
        measureView(headerLayout);
        headerHeight = headerLayout.getMeasuredHeight();
        // For a header 120 px tall, the padding is -120, which keeps the header above the visible
        // area until scrollY reaches -120.
        setPadding(0, -headerHeight, 0, 0);
    }

    /**
     * 下拉时的变化
     * @return
     */
    private boolean onPullMove() {
        final int oldHeaderScrollY = getScrollY();
        final float scrollDistance = initialMotionY - lastMotionY; //当前移动距离
        // Only downward pulls count, at half rate. For example, a 300 px pull gives scrollY -150,
        // and with a 120 px header that passes the threshold.
        final int newHeaderScrollY = Math.round(Math.min(scrollDistance, 0) / 2); //计算得到HeaderView的scrollY
        setHeaderScroll(newHeaderScrollY);
        // Crossing the header height in either direction switches state between 0 and 1 and swaps
        // the header label.
        if (newHeaderScrollY != 0) {
            //下面两个判断 用于判断下拉文字的
            if (state == 0 && headerHeight < Math.abs(newHeaderScrollY)) {
                state = 1;
                headerLayout.releaseToRefresh();
                return true;
            } else if (state == 1 && headerHeight >= Math.abs(newHeaderScrollY)) {
                state = 0;
                headerLayout.pullToRefresh();
                return true;
            }
        }
        // Reports whether the scroll position changed; onTouchEvent ignores the result.
        return oldHeaderScrollY == newHeaderScrollY ? false : true;
    }

    private boolean canPullDown() {
        return isReadyForPullDown();
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * Any running animation is stopped first, so two runnables never fight over scrollY. If the
     * layout is already at the target, nothing is posted.
     */
    protected final void smoothScrollTo(int scrollValue) {
        if (smoothScrollRunnable != null) {
            smoothScrollRunnable.stop();
        }

        if (getScrollY() != scrollValue) {
            this.smoothScrollRunnable = new SmoothScrollRunnable(handler, getScrollY(), scrollValue);
            handler.post(smoothScrollRunnable);
        }
    }

    /**
     * 延迟后平滑滑到相应位置
     *
     * @param scrollValue
     * @param delayMillis
     */
    protected final void smoothScrollToWithDelay(int scrollValue, long delayMillis) {
        if (smoothScrollRunnable != null) {
            smoothScrollRunnable.stop();
        }

        if (getScrollY() != scrollValue) {
            this.smoothScrollRunnable = new SmoothScrollRunnable(handler, getScrollY(), scrollValue);
            handler.postDelayed(smoothScrollRunnable, delayMillis);
        }
    }

    protected void addRefreshableView(Context context, T refreshableView) {
        // Height 0 with weight 1 lets the content fill all the space below the header.
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
    }

    /**
     * Shows the result text in the header, then scrolls back after timeout milliseconds. It does
     * nothing when state is 0.
     */
    public final void refreshComplete(Spanned result, long timeout) {
        if (state != 0) {
            resetAfterDelay(result, timeout);
        }
    }

    public final boolean isRefreshing() {
        return state == 2 || state == 3;
    }

    public final void onRefreshComplete() {
        if (state != 0) { //有下拉状态才去复位
            resetState();
        }
    }

    /**
     * State is cleared at once, so isRefreshing is false and touches pass through during the delay
     * before the header scrolls away.
     */
    protected void resetAfterDelay(Spanned result, long timeout) {
        state = 0;
        isBeingDragged = false;
        if (headerLayout != null) {
            headerLayout.showResult(result);
        }
        smoothScrollToWithDelay(0, timeout);
    }

    protected abstract boolean isReadyForPullDown();

    protected abstract boolean isReadyForPullUp();

    protected void resetState() {
        state = 0;
        isBeingDragged = false;
        if (this.headerLayout != null) {
            this.headerLayout.reset();
        }
        smoothScrollTo(0);
    }

    /**
     * Does nothing without a listener. Otherwise it shows the refreshing header and calls the
     * listener synchronously.
     */
    public void setRefreshing() {
        if (onRefreshListener != null) {
            setRefreshingInternal(true);
            onRefreshListener.onRefresh();
        }
    }

    public final T getRefreshableView() {
        return contentView;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        // Refresh is disabled, so the event goes to the default handling.
        if (!canRefresh) {
            return super.onInterceptTouchEvent(ev);
        }

        // If we're refreshing, and the flag is set. Eat the event
        if (this.disableScrollingWhileRefreshing && this.isRefreshing()) {
            return true;
        }

        int action = ev.getAction();

        // Any finished gesture clears the drag flag, so the next gesture must cross the slop
        // again.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            this.isBeingDragged = false;
            return super.onInterceptTouchEvent(ev);
        }

        // Once a drag has started, every later event is taken from the content and routed to
        // onTouchEvent.
        if (action != MotionEvent.ACTION_DOWN) {
            if (isBeingDragged) {
                return true;
            }

            if (action == MotionEvent.ACTION_MOVE) {
                if (canPullDown()) {
                    // We need to make sure that we handle scrolling. First we need to know if the user has moved
                    final float newY = ev.getY();
                    final float yDiff = newY - lastMotionY;
                    final float absDiff = Math.abs(yDiff);
                    final float xDiff = ev.getX();
                    // A drag starts only when movement exceeds the touch slop, is more vertical
                    // than horizontal measured from the down point, and points downward.
                    if (absDiff > touchSlop && absDiff > Math.abs(xDiff - initialMotionX) && yDiff >= 0.0001f && isReadyForPullDown()) {
                        this.lastMotionY = newY;
                        this.isBeingDragged = true;
                    }
                }
                // Fires onLoadMore for every intercepted move while the content reports it is at
                // its end.
                if (isReadyForPullUp()) {
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                }
            }
        } else {
            // Records the down point only while the content is at its top.
            if (canPullDown()) {
                final float initialMotionY = ev.getY();
                this.lastMotionY = initialMotionY;
                this.initialMotionY = initialMotionY;
                this.initialMotionX = ev.getX();
                this.isBeingDragged = false;
            }
        }

        if (isBeingDragged) {
            return isBeingDragged;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!canRefresh) {
            return super.onTouchEvent(event);
        }

        // If we're refreshing, and the flag is set. Eat the event
        if (this.disableScrollingWhileRefreshing && this.isRefreshing()) {
            return true;
        }

        // Touches that begin on a screen edge are left to the default handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getEdgeFlags() != 0) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                // Moves are handled only after interception has set isBeingDragged.
                if (this.isBeingDragged) {
                    this.lastMotionY = event.getY();
                    this.onPullMove();
                    return true;
                }
            }
            break;

            case MotionEvent.ACTION_DOWN: {
                // Returning true on down keeps the rest of the gesture coming to this view.
                if (this.canPullDown()) {
                    final float initialMotionY = event.getY();
                    this.lastMotionY = initialMotionY;
                    this.initialMotionY = initialMotionY;
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (this.isBeingDragged) {
                    this.isBeingDragged = false;
                    // Released past the header: start refreshing, otherwise scroll back to the top
                    if (state == 1 && onRefreshListener != null) {
                        // Only a release in state 1 with a listener set starts a refresh; any
                        // other release scrolls back to 0.
                        setRefreshingInternal(true);
                        onRefreshListener.onRefresh();
                    } else {
                        smoothScrollTo(0);
                    }
                    return true;
                }
            }
            break;
        }
        return super.onTouchEvent(event);
    }

    public final void setCanRefresh(boolean canRefresh) {
        this.canRefresh = canRefresh;
    }

    public final void setDisableScrollingWhileRefreshing(boolean disableScrollingWhileRefreshing) {
        this.disableScrollingWhileRefreshing = disableScrollingWhileRefreshing;
    }

    protected final void setHeaderScroll(int y) {
        scrollTo(0, y);
    }

    public final void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public final void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    /**
     * Sets state 2 and the refreshing label. Scrolling to -headerHeight keeps the header fully
     * visible while the refresh runs.
     */
    public void setRefreshingInternal(boolean doScroll) {
        this.state = 2;
        if (this.headerLayout != null) {
            headerLayout.refreshing();
        }
        if (doScroll) {
            smoothScrollTo(-this.headerHeight);
        }
    }

    /**
     * Animates scrollY from startY to endY over 190 ms with an accelerate-decelerate curve,
     * reposting itself about every 16 ms.
     */
    final class SmoothScrollRunnable implements Runnable {
        private final Interpolator interpolator;
        private final int endY;
        private final int startY;
        private final Handler handler;
        private boolean continueRunning = true;
        private long startTime = -1;
        /**
         * Starts at -1, which differs from the targets used here, so the first run always reposts.
         */
        private int currentY = -1;

        public SmoothScrollRunnable(Handler handler, int startY, int endY) {
            this.handler = handler;
            this.startY = startY;
            this.endY = endY;
            this.interpolator = new AccelerateDecelerateInterpolator();
        }

        /**
         * Clears the flag and removes any pending post, so no further frames run.
         */
        public void stop() {
            this.continueRunning = false;
            this.handler.removeCallbacks(this);
        }

        @Override
        public void run() {

            /**
             * Only set startTime if this is the first time we're starting,
             * else actually calculate the Y delta
             */
            long oldTime = this.startTime;
            long currentTime = System.currentTimeMillis();
            // The first run only records the start time; movement begins on the next frame.
            if (oldTime == -1) {
                this.startTime = currentTime;
            } else {

                /**
                 * We do do all calculations in long to reduce software float
                 * calculations. We use 1000 as it gives us good accuracy and
                 * small rounding errors
                 */
                long normalizedTime = (1000 * (currentTime - this.startTime)) /
                        190;

                normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);

                final int deltaY = Math.round((this.startY - this.endY) *
                        this.interpolator.getInterpolation(normalizedTime / 1000f));
                this.currentY = this.startY - deltaY;
                setHeaderScroll(this.currentY);
            }

            // If we're not at the target Y, keep going...
            if (this.continueRunning && this.endY != this.currentY) {
                // Keeps going until currentY reaches endY; that happens once 190 ms have passed
                // and the curve returns 1.
                handler.postDelayed(this, 16);
            }
        }
    }

    public static interface OnRefreshListener {
        /**
         * 主体内容页刷新监听通知
         */
        public void onRefresh();
    }

    public static interface OnLoadMoreListener {
        /**
         * 主体内容页加载更多监听通知
         */
        public void onLoadMore();
    }
}
