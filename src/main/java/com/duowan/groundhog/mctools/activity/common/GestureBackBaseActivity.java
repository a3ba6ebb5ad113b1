/*
 * A base activity that closes itself on a left-to-right swipe. Every touch passes through
 * dispatchTouchEvent, which feeds a VelocityTracker and records the raw down point. On release it
 * measures the swipe and then passes the event on unchanged. Setting bounds marks a screen
 * rectangle where swipes that start inside are ignored.
 */
package com.duowan.groundhog.mctools.activity.common;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.selbezo.util.DensityUtil;
import com.umeng.message.PushAgent;

public class GestureBackBaseActivity extends Activity {
    /**
     * These thresholds are static and are overwritten in every onCreate with pixel values from
     * DensityUtil.dpToPx, so the initial numbers apply only before the first onCreate.
     */
    private static int flingVelocity = 2000;
    private static int minDistance = 100;
    private static int edgeWidth = 300;
    private static int maxVerticalDrift = 90;

    private float downX, downY, upX, upY;
    /**
     * Recomputed on every ACTION_DOWN from raw screen coordinates. A null bounds means there is no
     * exempt area.
     */
    public boolean inBounds;
    public Rect bounds;
    private VelocityTracker velocityTracker;

    private void updateInBounds() {
        inBounds = (bounds != null &&
                (downX >= bounds.left && downX <= bounds.right && downY >= bounds.top && downY <= bounds.bottom));
    }

    private void trackMotion(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    private void releaseTracker() {
        velocityTracker.recycle();
        velocityTracker = null;
    }

    /**
     * Velocities are in pixels per second (units of 1000 ms) and taken as absolute values, so the
     * direction comes only from dx.
     */
    private int yVelocity() {
        velocityTracker.computeCurrentVelocity(1000);
        return Math.abs((int) velocityTracker.getYVelocity());
    }

    private int xVelocity() {
        velocityTracker.computeCurrentVelocity(1000);
        return Math.abs((int) velocityTracker.getXVelocity());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        trackMotion(event);//测量滑动速度
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                updateInBounds();
                break;
            case MotionEvent.ACTION_UP:
                if (!inBounds) {
                    upX = event.getRawX();
                    upY = event.getRawY();
                    // In effect the activity finishes when the swipe moves right by more than
                    // minDistance, is faster across than down, travels farther across than down,
                    // and drifts vertically less than maxVerticalDrift. For example, with
                    // minDistance 100 px and drift 60 px, dx 150 and dy 40 qualify if xVelocity
                    // exceeds yVelocity.
                    int dx = (int) (upX - downX);
                    int dy = (int) (upY - downY);
                    int yVelocity = yVelocity();
                    int xVelocity = xVelocity();
                    //手势动作 左--> 右 为back手势。匹配条件： 右移位移  滑动速度(X轴) > flingVelocity && 右移位移  > minDistance ||  右移位移  > minDistance 。
                    if (dx > 0 &&
                            (xVelocity > flingVelocity && dx > minDistance || dx > minDistance) &&
                            xVelocity > yVelocity &&
                            Math.abs(dx) > Math.abs(dy) &&
                            Math.abs(dy) < maxVerticalDrift)
                        finish();
                }
                // The tracker is released on every ACTION_UP and obtained again by trackMotion on
                // the next event.
                releaseTracker();
                break;

        }

        // The event is always passed on, even after finish(), so views still receive the whole
        // gesture.
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        minDistance = DensityUtil.dpToPx(this, 50);
        edgeWidth = DensityUtil.dpToPx(this, 150);
        maxVerticalDrift = DensityUtil.dpToPx(this, 30);
        flingVelocity = DensityUtil.dpToPx(this, 1000);
        // Reports app start to the Umeng push agent each time a subclass is created.
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();
    }
}
