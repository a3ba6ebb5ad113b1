/*
 * Exercises the app's custom widgets on a fresh Robolectric activity, driving them through the
 * calls and touch events a screen would make. Timed behaviour is advanced by idling the main
 * looper rather than waiting: turn() moves it forward one 4000 ms banner interval. pages(n) builds
 * a minimal adapter of n TextView pages titled tab0, tab1 and so on, which the banner and tab
 * strip tests share. Touch tests feed synthetic MotionEvents straight into the widgets' handlers,
 * and the layout tests measure and lay out by hand so that positions can be asserted.
 */
package com.selbezo.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The custom views as the screens use them: banner pager, tab strip, switch, loading dialog. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Recreated in setUp before each test, so no widget or window state carries from one test to
     * the next.
     */
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * isViewFromObject compares by identity because instantiateItem returns the page view itself
     * as the page's key, and destroyItem removes that same view from the container.
     */
    private PagerAdapter pages(final int count) {
        return new PagerAdapter() {
            @Override
            public int getCount() {
                return count;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView page = new TextView(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return "tab" + position;
            }
        };
    }

    /**
     * Matches setInterval(4000) in the banner test, so each call lets one interval's worth of
     * scheduled work run on the main looper.
     */
    private void turn() {
        shadowOf(Looper.getMainLooper()).idleFor(4000, TimeUnit.MILLISECONDS);
    }

    @Test
    public void bannerPagerTurnsEveryIntervalAndGoesRoundWhenCycling() {
        AutoScrollViewPager pager = new AutoScrollViewPager(activity);
        activity.setContentView(pager);
        pager.setAdapter(pages(3));
        pager.setInterval(4000);
        pager.setCycle(true);
        pager.startAutoScroll();
        // Starting on page 0 of 3: one turn gives page 1, and two more give page 2 and then wrap
        // to page 0 because cycling is on.
        turn();
        assertEquals(1, pager.getCurrentItem());
        turn();
        turn();
        assertEquals(0, pager.getCurrentItem());
        // After stopAutoScroll a full interval passes with the page left at 0.
        pager.stopAutoScroll();
        turn();
        assertEquals(0, pager.getCurrentItem());
        // without cycling it stays on the last page
        pager.setCycle(false);
        pager.setCurrentItem(2);
        pager.startAutoScroll();
        turn();
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void tabStripShowsATabPerPageAndTappingOneTurnsThePager() {
        ViewPager pager = new ViewPager(activity);
        PagerSlidingTabStrip strip = new PagerSlidingTabStrip(activity);
        LinearLayout root = new LinearLayout(activity);
        root.addView(strip);
        root.addView(pager);
        activity.setContentView(root);
        pager.setAdapter(pages(3));
        final List<Integer> changes = new ArrayList<Integer>();
        // The listener records each position it is told about and returns true. It is set before
        // setViewPager, as a screen would set it.
        strip.setOnTabPageChangeListener(new PagerSlidingTabStrip.OnTabPageChangeListener() {
            @Override
            public boolean onTabPageChanged(int position) {
                changes.add(position);
                return true;
            }
        });
        strip.setViewPager(pager);
        // The strip's first child is the row of tab views, one per page, whose texts come from
        // getPageTitle, so three pages give three tabs with the third reading tab2.
        LinearLayout tabs = (LinearLayout) strip.getChildAt(0);
        assertEquals(3, tabs.getChildCount());
        assertEquals("tab2", ((TextView) tabs.getChildAt(2)).getText().toString());
        // A tap on the third tab moves the pager to item 2 and reports position 2 to the listener
        // exactly once.
        tabs.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("[2]", changes.toString());
    }

    @Test
    public void switchTogglesOnEveryTapAndTellsItsListener() {
        WiperSwitch wiper = new WiperSwitch(activity);
        final List<Boolean> states = new ArrayList<Boolean>();
        wiper.setOnChangedListener(new WiperSwitch.OnSwitchChangedListener() {
            @Override
            public void onChanged(WiperSwitch view, boolean checked) {
                states.add(checked);
            }
        });
        long t = SystemClock.uptimeMillis();
        // the list around it scrolls: the touch is cancelled, not released on the switch
        wiper.onTouch(wiper, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        wiper.onTouch(wiper, MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        assertEquals("[]", states.toString());
        // Two full taps starting from unchecked: the first checks and reports true, the second
        // unchecks and reports false, so getChecked ends false.
        for (int i = 0; i < 2; i++) {
            wiper.onTouch(wiper, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
            wiper.onTouch(wiper, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        assertEquals("[true, false]", states.toString());
        assertFalse(wiper.getChecked());
    }

    @Test
    public void loadingDialogShowsItsMessageOnceAndCallsBackOnDismiss() {
        LoadingDialog loading = new LoadingDialog(activity);
        final int[] dismissed = {0};
        loading.showLoading(R.layout.ld_layout, "正在保存", new com.selbezo.util.Callback() {
            @Override
            public void invoke(Object... args) {
                dismissed[0]++;
            }
        });
        // The latest dialog is the one showLoading opened, and its text view shows the message
        // given to showLoading.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("正在保存", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        // a second call while it shows changes nothing
        loading.showMessage("其他");
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        loading.dismissDialog();
        // idle() runs whatever the dismissal left on the main looper before the checks, after
        // which the dialog is hidden and the callback has counted exactly one dismissal.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, dismissed[0]);
        // a blank message hides the text
        loading.showMessage(" ");
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.text).getVisibility());
    }

    @Test
    public void flowRadioGroupWrapsButtonsOntoANewRow() {
        // Three 120-wide buttons in a 300-wide group: the first two fit in the first row, from 0
        // to 240. The third would end at 360, so it wraps to x 0, y 40, and the measured height
        // becomes two rows of 40, that is 80.
        FlowRadioGroup group = new FlowRadioGroup(activity);
        for (int i = 0; i < 3; i++) {
            android.widget.RadioButton button = new android.widget.RadioButton(activity);
            button.setId(100 + i);
            group.addView(button, new android.widget.RadioGroup.LayoutParams(120, 40));
        }
        group.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        group.layout(0, 0, 300, group.getMeasuredHeight());
        assertEquals(80, group.getMeasuredHeight());
        assertEquals(120, group.getChildAt(1).getLeft());
        assertEquals(0, group.getChildAt(2).getLeft());
        assertEquals(40, group.getChildAt(2).getTop());
        // Wrapping must not break RadioGroup's checking by id: id 102 is the third button, the one
        // on the second row.
        group.check(102);
        assertEquals(102, group.getCheckedRadioButtonId());
    }

    @Test
    public void gridFooterTakesARowOfItsOwnBelowTheItems() {
        GridViewWithHeaderAndFooter grid = new GridViewWithHeaderAndFooter(activity);
        grid.setNumColumns(3);
        TextView footer = new TextView(activity);
        grid.addFooterView(footer);
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < 4; i++) {
            items.add("medal " + i);
        }
        grid.setAdapter(new android.widget.ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items));
        // 4 items fill two rows of 3; the footer's row follows
        assertEquals(9, grid.getAdapter().getCount());
        assertEquals("medal 3", grid.getAdapter().getItem(3));
        // With 3 columns, positions 0 to 3 are the items, and 4 and 5 pad the second row and are
        // invisible. Position 6 holds the footer, and 7 and 8 fill the rest of the footer's row.
        // The footer's cell is not enabled.
        View footerCell = grid.getAdapter().getView(6, null, grid);
        assertEquals(footer, ((ViewGroup) footerCell).getChildAt(0));
        assertEquals(View.INVISIBLE, grid.getAdapter().getView(4, null, grid).getVisibility());
        assertFalse(grid.getAdapter().isEnabled(6));
    }

    @Test
    public void coverClicksOnlyWhenTheTouchBarelyMoved() {
        OptimizedClickView cover = new OptimizedClickView(activity);
        final int[] clicks = {0};
        cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks[0]++;
            }
        });
        long t = SystemClock.uptimeMillis();
        // A down at x 100 and an up at x 120 moves 20 pixels and counts as a click; the second
        // pair moves 100 pixels and does not, so one click is expected.
        cover.handleTouch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        cover.handleTouch(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 120, 10, 0));
        cover.handleTouch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        cover.handleTouch(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 10, 0));
        assertEquals(1, clicks[0]);
    }

    @Test
    public void codePastedAfterTwoFiguresFillsTheBoxesAndCompletesOnce() {
        VerifyCodeView code = new VerifyCodeView(activity);
        final List<String> done = new ArrayList<String>();
        code.setInputListener(new VerifyCodeView.OnCodeCompleteListener() {
            @Override
            public void onComplete(String content) {
                done.add(content);
            }
        });
        android.widget.EditText input = (android.widget.EditText) code.findViewById(R.id.edittext);
        // Setting the text one figure at a time fills the boxes in order. Setting 345 after two
        // figures fills the remaining boxes up to four and drops the 5, so the code completes once
        // with 1234 and the fourth box shows 4.
        input.setText("1");
        input.setText("2");
        // the rest of the code pasted from the message
        input.setText("345");
        assertEquals("[1234]", done.toString());
        assertEquals("1234", code.getEditContent());
        assertEquals("4", ((TextView) code.findViewById(R.id.code_txt4)).getText().toString());
    }
}
