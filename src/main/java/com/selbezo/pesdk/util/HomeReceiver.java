package com.selbezo.pesdk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * Tells the handler when the user leaves the game with the home or recent-apps key (the system
 * closes its dialogs for that reason).
 */
public class HomeReceiver extends BroadcastReceiver {

    private final Handler handler;

    public HomeReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String reason = intent.getStringExtra("reason");
        if ("homekey".equals(reason) || "recentapps".equals(reason)) {
            handler.sendEmptyMessage(0);
        }
    }
}
