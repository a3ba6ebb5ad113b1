package com.dallevex.statistics.util;

import android.os.Handler;

/** A SessionTimer that tells its callback how many times it has fired. */
public class Counter extends SessionTimer {
    public interface Callback {
        void onCount(int counter);
    }

    private int count;

    public Counter(Handler handler, int id, long interval, boolean repeat) {
        super(handler, id, interval, repeat);
    }

    public void setCallback(final Callback callback) {
        setListener(new TimeoutListener() {
            @Override
            public void onTimeout(int id) {
                callback.onCount(++count);
            }
        });
    }
}
