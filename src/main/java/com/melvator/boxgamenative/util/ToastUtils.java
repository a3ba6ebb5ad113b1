/*
 * Shows a toast from any thread.
 */
package com.melvator.boxgamenative.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {
    /** Shows on the main thread, whatever thread asks. */
    public static void show(final Context context, final String msg, final int duration) {
        // Each call posts to a new main-looper Handler, so the toast appears after the current
        // main-thread work, even when called from the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Made with the application context rather than the caller's context.
                Toast.makeText(context.getApplicationContext(), msg, duration).show();
            }
        });
    }
}
