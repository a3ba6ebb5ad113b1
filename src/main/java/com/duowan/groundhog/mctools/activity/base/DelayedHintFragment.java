/*
 * Loads a subclass's hint once the fragment is visible, by posting a runnable on the application's
 * main-thread handler from onActivityCreated and from setUserVisibleHint(true). The runnable calls
 * onLoadHint only while the fragment is added. Otherwise it reposts itself every 250 ms, for at
 * most 20 retries (about 5 seconds), and then stops. The value onLoadHint returns is stored and
 * passed back to it on the next call.
 */
package com.duowan.groundhog.mctools.activity.base;

import android.os.Bundle;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.ReadwCrashCatcher;

/**
 * 可见时通过主线程 Handler 加载提示；尚未 attach 时每 250ms 重试，最多 20 次。
 */
public abstract class DelayedHintFragment extends BaseLoadingFragment {
    private boolean hintLoaded = false;
    private int readwHintRetry = 0;

    private Runnable hintRunnable = new Runnable() {
        public void run() {
            if (isAdded()) {
                // Any failure while writing the crash-catcher marker is swallowed, so it cannot
                // stop the hint from loading.
                try {
                    ReadwCrashCatcher.mark("HINT load " + DelayedHintFragment.this.getClass().getSimpleName() + " retryWas="
                            + readwHintRetry);
                } catch (Throwable ignored) {
                }
                readwHintRetry = 0;
                hintLoaded = onLoadHint(hintLoaded);
            } else if (readwHintRetry < 20) {
                readwHintRetry++;
                MyApplication.getInstance().getHandler().postDelayed(this, 250);
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each new activity starts from an unloaded hint, so onLoadHint receives false on its
        // first call after this.
        hintLoaded = false;
        if (getUserVisibleHint() && !hintLoaded) {
            readwHintRetry = 0;
            MyApplication.getInstance().getHandler().post(hintRunnable);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Every visible event restarts the retry budget from zero, giving the fragment another
            // 20 attempts to become added.
            readwHintRetry = 0;
            MyApplication.getInstance().getHandler().post(hintRunnable);
        }
    }

    /**
     * @param hintLoaded 上次调用的返回值，onActivityCreated 时重置为 false
     * @return 是否已完成加载
     */
    public abstract boolean onLoadHint(boolean hintLoaded);
}
