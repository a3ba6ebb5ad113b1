/*
 * Funnels every entry point into the three-argument showToast. The resource-id forms first resolve
 * their string through showToastRes, and each alias only fixes a duration. That method drops blank
 * text, picks a context, and builds a runnable that swaps the shared current toast. The runnable
 * runs at once on the main thread or is posted there from any other thread. Because current is
 * read and written only inside that runnable, every access to it stays on the main thread without
 * a lock.
 */
package com.selbezo.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short messages at the bottom of the screen. Callable from any thread: the toast is shown on the
 * main thread, one at a time (a new message replaces the one on screen). A blank message is not
 * shown. The message forms take a text or a string resource id; the long forms stay longer.
 */
public class ToastUtil {

    /** The application context, set at start; toasts use it so no activity is held. */
    public static Context appContext;

    /**
     * Bound to the main looper when the class loads, so anything posted here runs on the main
     * thread whichever thread made the call.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until the first toast is shown; afterwards the most recent one, even after it has left
     * the screen.
     */
    private static Toast current;

    public static void showToast(final Context context, final CharSequence text, final int duration) {
        // Whitespace-only text counts as blank: "  " trims to length 0 and returns before any
        // thread hop, so nothing is posted.
        if (text == null || text.toString().trim().length() == 0) {
            return;
        }
        // A given context is reduced to its application context, so the runnable and current never
        // reference an activity; appContext is used as is when context is null, and when both are
        // null the call is dropped silently.
        final Context ctx = context != null ? context.getApplicationContext() : appContext;
        if (ctx == null) {
            return;
        }
        Runnable show = new Runnable() {
            @Override
            public void run() {
                // Cancelling before making the next toast means a burst of calls ends with only
                // the last message on screen instead of each waiting its full duration.
                if (current != null) {
                    current.cancel();
                }
                current = Toast.makeText(ctx, text, duration);
                current.show();
            }
        };
        // On the main thread the toast is shown synchronously, before this call returns; from
        // other threads it appears only once the main looper reaches the posted runnable.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            handler.post(show);
        }
    }

    public static void showToastRes(Context context, int resId, int duration) {
        // Unlike showToast, the caller's context is used directly for getString, so the text is
        // resolved against that context's resources before showToast narrows it to the application
        // context.
        Context ctx = context != null ? context : appContext;
        if (ctx != null) {
            // An unknown resId makes getString throw Resources.NotFoundException on the caller's
            // thread; a resource whose text is blank is then dropped by showToast's check.
            showToast(ctx, ctx.getString(resId), duration);
        }
    }

    public static void show(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showMessage(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showText(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showTip(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showShort(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showNotice(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showHint(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showError(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showErrorToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showAlertToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showAppToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showNetToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showTextToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToastText(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void makeText(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void makeToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * This and showLongToast are the only String forms that pass LENGTH_LONG; every other String
     * alias passes LENGTH_SHORT.
     */
    public static void showLong(Context context, String text) {
        showToast(context, text, Toast.LENGTH_LONG);
    }

    public static void showLongToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_LONG);
    }

    public static void show(Context context, int resId) {
        showToastRes(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId) {
        showToastRes(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showMessage(Context context, int resId) {
        showToastRes(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showShort(Context context, int resId) {
        showToastRes(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showNotice(Context context, int resId) {
        showToastRes(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showTip(Context context, int resId) {
        showToastRes(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showRes(Context context, int resId) {
        showToastRes(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showResToast(Context context, int resId) {
        showToastRes(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showResource(Context context, int resId) {
        showToastRes(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showMessageRes(Context context, int resId) {
        showToastRes(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showTextRes(Context context, int resId) {
        showToastRes(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showTipRes(Context context, int resId) {
        showToastRes(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showToastRes(Context context, int resId) {
        showToastRes(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showToastById(Context context, int resId) {
        showToastRes(context, resId, Toast.LENGTH_SHORT);
    }

    /**
     * This and showToastResLong are the resource-id forms with LENGTH_LONG; the other fixed
     * resource aliases pass LENGTH_SHORT.
     */
    public static void showLong(Context context, int resId) {
        showToastRes(context, resId, Toast.LENGTH_LONG);
    }

    public static void showToastResLong(Context context, int resId) {
        showToastRes(context, resId, Toast.LENGTH_LONG);
    }

    /**
     * The caller's duration reaches Toast.makeText unchanged, as in showToastResWithDuration
     * below.
     */
    public static void showResource(Context context, int resId, int duration) {
        showToastRes(context, resId, duration);
    }

    public static void showToastResWithDuration(Context context, int resId, int duration) {
        showToastRes(context, resId, duration);
    }

}
