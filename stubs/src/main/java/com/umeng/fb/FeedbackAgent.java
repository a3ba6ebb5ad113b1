// Stand-in for Umeng's feedback SDK (FeedbackAgent): the feedback service can't be had here, so
// sync() finds no replies.
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {
    public FeedbackAgent(Context context) {
    }

    public void sync() {
    }
}
