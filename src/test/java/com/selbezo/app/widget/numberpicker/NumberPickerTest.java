/*
 * Builds a picker showing 5 rows, with range 1 to 12 and value 6, before each test. It measures
 * the picker 300 pixels wide with no height limit and takes one row's height as a fifth of the
 * measured height. drag() sends a down at y 300 and one move dy pixels away, two seconds later,
 * with no up, so the value change comes from the move alone. A drag up (negative dy) raises the
 * value, and a drag down lowers it, one step per row height.
 */
package com.selbezo.app.widget.numberpicker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The number picker steps its value one row per drag of a row's height and keeps it in bounds. */
@RunWith(RobolectricTestRunner.class)
public class NumberPickerTest {
    private NumberPicker picker;
    private int row;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        picker = new NumberPicker(activity);
        picker.setVisibaleItems(5);
        picker.setMaxValue(12);
        picker.setMinValue(1);
        picker.setValue(6);
        activity.setContentView(picker);
        picker.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));
        // Integer division, so row is the measured height divided by 5 and rounded down.
        row = picker.getMeasuredHeight() / 5;
    }

    private void drag(float dy) {
        long t = SystemClock.uptimeMillis();
        picker.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        picker.onTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_MOVE, 100, 300 + dy, 0));
    }

    @Test
    public void draggingUpTwoRowsStepsTheValueUpByTwo() {
        // From 6, two rows up gives 8, and then three rows down gives 5.
        drag(-2 * row);
        assertEquals(8, picker.getValue());
        drag(3 * row);
        assertEquals(5, picker.getValue());
    }

    @Test
    public void valueStaysWithinItsBounds() {
        // Twenty rows up from 6 would pass 12 and forty rows down would pass 1; both stop at the
        // bound. So do setValue calls outside 1 to 12.
        drag(-20 * row);
        assertEquals(12, picker.getValue());
        drag(40 * row);
        assertEquals(1, picker.getValue());
        picker.setValue(99);
        assertEquals(12, picker.getValue());
        picker.setValue(-3);
        assertEquals(1, picker.getValue());
        // a lower maximum brings the value down with it
        picker.setValue(10);
        picker.setMaxValue(4);
        assertEquals(4, picker.getValue());
    }
}
