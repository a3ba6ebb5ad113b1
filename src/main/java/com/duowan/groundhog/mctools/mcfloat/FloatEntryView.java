package com.duowan.groundhog.mctools.mcfloat;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.core.channel.ResourceCache;

/**
 * 漂浮logo
 */
public class FloatEntryView {
    private Activity activity = null;
    /**
     * Drags the logo and tells a tap from a drag.
     */
    private View.OnTouchListener touchListener  = new View.OnTouchListener() {
        float           lastX, lastY;
        float           downX, downY;
        // Read once, when the view is built, so DisplayHelper needs its context before
        // construction. At density 2 the slop is 18 px.
        final int       touchSlop  = (int) (9f*DisplayHelper.getDensity());

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touches are ignored once the host activity is gone or finishing.
            if (activity == null || activity.isFinishing())
                return false;
            float rawX = event.getRawX();
            float rawY = event.getRawY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = rawX;
                    lastY = rawY;
                    downX = rawX;
                    downY = rawY;

                    floatView.setBackgroundResource(R.drawable.icon_entry_down);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves by the delta since the last event. lastX and lastY advance only after
                    // a successful update, so a failed move carries into the next one.
                    layoutParams.x = (int) (layoutParams.x + (rawX - lastX));
                    layoutParams.y = (int) (layoutParams.y + (rawY - lastY));
                    try {
                        windowManager.updateViewLayout(floatView, layoutParams);
                        lastX = rawX;
                        lastY = rawY;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The pressed image lasts only until the first move.
                    floatView.setBackgroundResource(R.drawable.icon_entry_normal);
                    break;
                case MotionEvent.ACTION_UP:
                    floatView.setBackgroundResource(R.drawable.icon_entry_normal);

                    // 非拖动事件
                    if ((Math.abs(rawX - downX) <= touchSlop)
                            && Math.abs(rawY - downY) <= touchSlop) {
                        // The click listener is called directly, since this handler returns false
                        // for every event.
                        clickListener.onClick(floatView);
                    }
                    // The position is saved on every release, taps included, after clamping to the
                    // screen.
                    savePosition(new Point(layoutParams.x, layoutParams.y));
                    break;
            }
            return false;
        }
    };
    private boolean               attached     = false;

    private WindowManager.LayoutParams layoutParams = null;
    private ImageView              floatView    = null;
    private WindowManager          windowManager= null;
    Handler             handler     = new Handler();
    Point               savedPosition = new Point(0, 0);
    Point               screenSize = new Point(0, 0);
    int                 animDuration = 300;
    int                 stepDelay   = 10;
    int                 stepX       = 0;
    int                 stepY       = 0;
    private View.OnClickListener clickListener=null;
    public FloatEntryView(Activity fragmentActivity, View.OnClickListener onclickListener) {
        activity = fragmentActivity;
        clickListener=onclickListener;
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        screenSize = getScreenSize(screenSize);
        floatView = new ImageView(activity);
        floatView.setTag(0x7d);
        floatView.setOnTouchListener(touchListener);

        floatView.setBackgroundResource(R.drawable.icon_entry_normal);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.format = PixelFormat.RGBA_8888;
        // A 50 dp square, for example 150 px at density 3.
        layoutParams.width = (int)(50f*DisplayHelper.getDensity());
        layoutParams.height = (int)(50f*DisplayHelper.getDensity());
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.windowAnimations = android.R.style.Animation_Dialog;
        // Not focusable, so key input stays with the window behind. Not touch modal, so touches
        // outside the logo reach that window.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // Must come after width is set, because the default x is derived from it.
        Point location= loadSavedPosition();
        layoutParams.x=location.x ;
        layoutParams.y=location.y;
    }
    /**
     * Clamps the point in place to keep the logo fully on screen, then stores x and y as two
     * separate commits.
     */
    private void savePosition(Point point) {
        if(point.x<0){
            point.x=0;
        }else if(point.x >=(screenSize.x-layoutParams.width)){
            point.x = screenSize.x-layoutParams.width;
        }
        if(point.y<0){
            point.y=0;
        }else if(point.y >=(screenSize.y-layoutParams.height)){
            point.y =screenSize.y-layoutParams.height;
        }
        SharedPreferences sp = ResourceCache.getPreferences(0);
        sp.edit().putInt("floatlogo_x", point.x).commit();
        sp.edit().putInt("floatlogo_y", point.y).commit();
    }

    private void hideSystemUi(View v) {
        if (v == null)
            return;
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                        View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    private Point getScreenSize(Point size) {
        Display display = windowManager.getDefaultDisplay();
        display.getSize(size);
        return size;
    }

    private Point getCenterPosition() {
        return new Point((screenSize.x - layoutParams.width) / 2,
                (screenSize.y - layoutParams.height) / 2);
    }

    /**
     * Each missing coordinate is defaulted on its own: x to the right edge (screen width minus
     * logo width), y to 70 px.
     */
    private Point loadSavedPosition() {
        SharedPreferences sp  = ResourceCache.getPreferences(0);
        int savedX = sp.getInt("floatlogo_x", -1);
        int savedY = sp.getInt("floatlogo_y", -1);
        if (savedX < 0 || savedY < 0) {
            Point screenSize = new Point();
            getScreenSize(screenSize);
            if(savedX< 0){
                savedX = screenSize.x - layoutParams.width;
            }
            if(savedY < 0){
                savedY = 70;
            }
        }
        return new Point(savedX, savedY);
    }

    /**
     * 是否第一次启动，即logo没有保存过
     */
    private Boolean isFirstLaunch() {
        SharedPreferences sp  = ResourceCache.getPreferences(0);
        int savedX = sp.getInt("floatlogo_x", -1);
        return savedX < 0;
    }

    public void show() {
        // Calling show twice adds the view only once.
        if (attached)
            return;
        FloatManager.hideSystemBars();
        hideSystemUi(floatView);
        windowManager.addView(floatView, layoutParams);
        // The first appearance animates from the centre to the default spot.
        if (isFirstLaunch()) {
            startSnapAnimation(floatView, layoutParams);
        }
        attached = true;
    }

    /**
     * 启动入场动画：logo先出现于屏幕正中央，然后移动到保存的位置
     */
    public void startSnapAnimation(final View view, final WindowManager.LayoutParams params) {
        // stepDelay 10 over animDuration 300 gives about 30 steps. A 600 px distance gives a step
        // of 20 px. Integer division drops any remainder.
        final Point start = getCenterPosition();
        savedPosition = loadSavedPosition();
        params.x = start.x;
        params.y = start.y;
        stepX = stepDelay * (savedPosition.x - params.x) / animDuration;
        stepY = stepDelay * (savedPosition.y - params.y) / animDuration;
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                animateStep(view, params);
            }
        }, stepDelay);
    }

    public void hide() {
        if (!attached)
            return;
        windowManager.removeView(floatView);
        attached = false;
    }

    /**
     * 入场动画函数
     */
    public void animateStep(final View view, final WindowManager.LayoutParams params) {
        // Stops once both coordinates reach the saved point. Otherwise it reschedules itself every
        // stepDelay ms.
        if (params.x == savedPosition.x && params.y == savedPosition.y) {
            return;
        }
        // When less than one step remains, the axis snaps exactly to the target instead of
        // overshooting.
        if (Math.abs(savedPosition.x - params.x) > Math.abs(stepX)) {
            params.x += stepX;
        } else {
            params.x = savedPosition.x;
        }

        if (Math.abs(savedPosition.y - params.y) > Math.abs(stepY)) {
            params.y += stepY;
        } else {
            params.y = savedPosition.y;
        }

        try {
            windowManager.updateViewLayout(view, params);
        } catch (Exception e) {
            e.printStackTrace();
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateStep(view, params);
            }

        }, stepDelay);
    }

    public void remove() {
        if (attached) {
            windowManager.removeView(floatView);
            attached = false;
        }
    }

    public void destroy() {
    }
}
