/*
 * Puts a PullToRefreshListView, whose listener counts refreshes, on an activity themed with
 * AppTheme. It measures and lays out the view at 480 by 800 before each test. pull() sends a down
 * at y 100, a move to 140, a move to the target and a release there, all through
 * dispatchTouchEvent as a finger would. The tests cover a long pull that refreshes, a short pull
 * that scrolls back, setRefreshing with and without a listener, and the inner list's load-more
 * trigger.
 */
package com.selbezo.app.widget.pulltorefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import com.duowan.groundhog.mctools.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Pull to refresh: a pull past the header fires the refresh listener; a short one does not. */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {
    private PullToRefreshListView view;
    private int refreshes;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before the view is created, so the view is built under AppTheme.
        activity.setTheme(R.style.AppTheme);
        view = new PullToRefreshListView(activity);
        view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshes++;
            }
        });
        activity.setContentView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /**
     * From y 100, pull(700) travels 600 pixels and is expected to refresh, while pull(150) travels
     * only 50 and is not.
     */
    private void pull(float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 140, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 200, toY, 0));
    }

    @Test
    public void pullPastTheHeaderFiresTheRefreshListener() {
        pull(700);
        assertEquals(1, refreshes);
        // The view stays in the refreshing state after the listener runs, until onRefreshComplete
        // is called.
        assertTrue(view.isRefreshing());
        view.onRefreshComplete();
        assertFalse(view.isRefreshing());
    }

    @Test
    public void shortPullScrollsBackWithoutRefreshing() throws InterruptedException {
        pull(150);
        assertEquals(0, refreshes);
        assertFalse(view.isRefreshing());
        // the scroll back is timed on the wall clock (System.currentTimeMillis)
        for (int i = 0; i < 30; i++) {
            // Each pass sleeps 10 ms of real time and then idles 16 ms of looper time, so both
            // clocks move forward. Thirty passes give the scroll back about 300 ms of wall time to
            // bring scrollY to 0.
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertEquals(0, view.getScrollY());
    }

    @Test
    public void setRefreshingCallsTheListenerOnlyWhenOneIsSet() {
        // With the listener from setUp a refresh is counted. A new view with no listener does not
        // enter the refreshing state at all.
        view.setRefreshing();
        assertEquals(1, refreshes);
        PullToRefreshListView bare = new PullToRefreshListView(view.getContext());
        bare.setRefreshing();
        assertFalse(bare.isRefreshing());
    }

    @Test
    public void listReachingItsEndAsksForMore() {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < 60; i++) {
            items.add("row " + i);
        }
        final int[] loads = {0};
        // The inner list handles its own scroll callbacks; the test calls them directly instead of
        // scrolling.
        PullToRefreshListView.MyListView list = view.getrefreshableView();
        list.setAdapter(new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_list_item_1, items));
        list.setOnLoadMoreListener(new PullToRefreshListView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                loads[0]++;
            }
        });
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        // onScroll with first 40, visible 21 and total 61: 40 + 21 reaches the total, so the idle
        // state that follows asks for more.
        list.onScroll(list, 40, 21, 61);
        list.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(1, loads[0]);
        // no second load until the first is reset
        list.onScroll(list, 40, 21, 61);
        list.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(1, loads[0]);
        // resetLoadMore re-arms the trigger, so the same end-of-list scroll loads a second time.
        list.resetLoadMore();
        list.onScroll(list, 40, 21, 61);
        list.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(2, loads[0]);
    }
}
