package com.selbezo.app.util;

import android.os.SystemClock;

/**
 * Lets one click through per interval (1 s unless set): canClick answers true, and starts a new
 * interval, only when the interval since the last click let through has passed.
 */
public class ClickThrottle {

    private long interval = 1000L;
    private long lastClick;
    private boolean clicked;

    public ClickThrottle() {
    }

    public ClickThrottle(long interval) {
        this.interval = interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public boolean canClick() {
        long now = SystemClock.elapsedRealtime();
        if (clicked && now - lastClick < interval) {
            return false;
        }
        clicked = true;
        lastClick = now;
        return true;
    }

    public boolean allowClick() {
        return canClick();
    }

    /** True for a click that came too soon after the last one let through. */
    public boolean isThrottled() {
        return !canClick();
    }

    public boolean isFastClick() {
        return !canClick();
    }
}
