/*
 * Runs a listener on a given Handler after a delay, once or repeatedly, until stopped. The running
 * flag and the single tick Runnable tie start and stop together: start cancels any pending tick
 * first, and stop both clears the flag and removes the tick from the queue.
 */
package com.dallevex.statistics.util;

import android.os.Handler;

/**
 * Calls its listener on the handler every interval ms (or once, if not repeating).
 */
public class SessionTimer {
    public interface TimeoutListener {
        void onTimeout(int id);
    }

    private final Handler handler;
    private final int id;
    private final long interval;
    private final boolean repeat;
    private TimeoutListener listener;
    private volatile boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick that was already taken off the queue when stop ran sees running as false here
            // and does nothing.
            if (!running) {
                return;
            }
            if (repeat) {
                // The next tick is posted before the listener runs, so a listener that calls stop
                // still cancels it.
                handler.postDelayed(this, interval);
            } else {
                running = false;
            }
            if (listener != null) {
                listener.onTimeout(id);
            }
        }
    };

    public SessionTimer(Handler handler, int id, long interval, boolean repeat) {
        this.handler = handler;
        this.id = id;
        this.interval = interval;
        this.repeat = repeat;
    }

    protected void setListener(TimeoutListener listener) {
        this.listener = listener;
    }

    /** The first call comes after one interval. */
    public void start(TimeoutListener listener) {
        this.listener = listener;
        start(interval);
    }

    public void start(long delay) {
        stop();
        running = true;
        handler.postDelayed(tick, delay);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
