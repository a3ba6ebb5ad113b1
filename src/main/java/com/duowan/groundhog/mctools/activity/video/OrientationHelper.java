/*
 * Maps an integer angle in degrees to one of three ActivityInfo screen-orientation constants, or
 * to a no-match sentinel, and holds its Activity only through a weak reference so the helper does
 * not keep it alive.
 */
package com.duowan.groundhog.mctools.activity.video;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import java.lang.ref.WeakReference;

public abstract class OrientationHelper {
    /**
     * Sentinel for "no orientation band matched"; -100 is distinct from the three orientation
     * constants below.
     */
    public static int modeNone = -100;
    public static int modeHigh = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    public static int modeLow = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    public static int modeMid = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    protected WeakReference<Activity> activityRef = null;

    protected OrientationHelper(Activity activity) {
        bindActivity(activity);
    }

    protected void bindActivity(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    protected boolean isInRange250To275(int c) {
        return 250 < c && c < 275;    //横屏
    }

    protected boolean isInRange80To100(int c) {
        return 80 < c && c < 100;    //反向
    }

    /**
     * Inclusive on both ends, unlike the other band checks, so 100 and 260 both count.
     */
    protected boolean isInRange100To260(int c) {
        return 100 <= c && c <= 260;
    }

    protected boolean isEdgeAngle(int c) {
        return (0 < c && c < 20) || 340 < c;    //竖屏
    }

    /**
     * Bands are tested in order: 251–274 gives modeMid, 81–99 gives modeHigh, and 1–19 or 341 and
     * up gives modeLow; anything else, including exactly 0, 100 and 275, stays modeNone. For
     * example, 90 maps to modeHigh and 180 to modeNone.
     */
    protected int mapModeForAngle(int c) {
        int mode = modeNone;

        if (isInRange250To275(c)) {
            mode = modeMid;     //横屏
        } else if (isInRange80To100(c)) {
            mode = modeHigh;    //反向
        } else if (isEdgeAngle(c)) {
            mode = modeLow;     //竖屏
        } else {
            mode = modeNone;
        }

        return mode;
    }
}
