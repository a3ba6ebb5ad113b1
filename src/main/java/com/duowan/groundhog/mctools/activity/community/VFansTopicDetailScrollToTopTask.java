/*
 * A Runnable that repeatedly posts itself on a Handler, smooth-scrolling the activity's listView
 * toward row 0 every 50 ms, and finally jumps there with setSelection; its pass count lives in a
 * one-element array shared with its creator.
 */
package com.duowan.groundhog.mctools.activity.community;

import android.os.Handler;

// Scrolls the list back to the top, retrying a few times
class VFansTopicDetailScrollToTopTask implements Runnable {
    final VFansTopicDetailActivity activity;
    final int[] scrollAttempts;
    final Handler handler;
    
    VFansTopicDetailScrollToTopTask(VFansTopicDetailActivity activity, int[] scrollAttempts, Handler handler) {
        this.activity = activity;
        this.scrollAttempts = scrollAttempts;
        this.handler = handler;
    }
    
    /**
     * The counter is post-incremented before the position check, so every pass counts. Starting
     * from 0, values 0 to 3 allow at most four smooth scrolls, and the pass that reads 4 (or any
     * pass that finds row 0 already first) calls setSelection.
     */
    @Override
    public void run() {
        // 确保ListView滚动到顶部，验证多次以确保生效
        if (scrollAttempts[0]++ < 4 && activity.listView.getFirstVisiblePosition() > 0) {
            activity.listView.smoothScrollToPosition(0);
            handler.postDelayed(this, 50L);
        } else {
            // 最终确保在顶部
            activity.listView.setSelection(0);
        }
    }
}
