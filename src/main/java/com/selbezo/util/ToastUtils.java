/*
 * Shows toast messages through two reused Toast instances, so a new message replaces the one on
 * screen instead of queueing behind it. The showMessage, showMessageBottom and
 * showToastCenterBottom families post their work to a main-looper Handler and update the shared
 * toast under synObj, setting text, duration and position on each call. The showToast family
 * instead works on mToast directly on the calling thread. initChannelName must run first, because
 * showMessageByDev2 only shows messages when channelName is "dev2".
 */
package com.selbezo.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {

	/**
	 * Set only by initChannelName; while it is null, both showMessageByDev2 overloads do nothing.
	 */
	public static String channelName;
	/**
	 * Application context kept so that showMessageByDev2 can still show a toast when it is called
	 * with a null context.
	 */
	public static Context mContext;

	/**
	 * Bound to the main looper, so posted runnables run on the UI thread in post order, whatever
	 * thread called.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Created by the first posting call with that call's context and reused afterwards; the
	 * contexts of later calls are ignored once it exists.
	 */
	private static Toast toast = null;
	private static Object synObj = new Object();
	
	public static void initChannelName(String mChannelName, Context context) {
		channelName = mChannelName;
		mContext = context.getApplicationContext();
	}

	public static void showMessage(Context act, String msg) {
		showMessage(act, msg, Toast.LENGTH_SHORT);
	}

	public static void showMessage(Context act, int msg) {
		showMessage(act, msg, Toast.LENGTH_SHORT);
	}

	public static void showMessageLong(Context act, int msg) {
		showMessage(act, msg, Toast.LENGTH_LONG);
	}

	/**
	 * Unlike the int overload, the String form defaults to LENGTH_LONG.
	 */
	public static void showMessageBottom(Context act, String msg) {
		showMessageBottom(act, msg, Toast.LENGTH_LONG);
	}

	public static void showMessageBottom(Context act, int msg) {
		showMessageBottom(act, msg, Toast.LENGTH_SHORT);
	}

	public static void showMessageByDev2(Context act, int msg) {
		if (channelName != null && channelName.equals("dev2")) {
			// Falls back to the context from initChannelName when act is null; nothing is shown if
			// both are null.
			Context context = act == null ? mContext : act;
			if (context != null)
				showMessage(context, msg, Toast.LENGTH_LONG);
		}
	}

	public static void showMessageByDev2(Context act, String msg) {
		if (channelName != null && channelName.equals("dev2")) {
			Context context = act == null
					? (mContext != null ? mContext.getApplicationContext() : null)
					: act;
			if (context != null)
				showMessage(context, msg, Toast.LENGTH_LONG);
		}
	}

	public static void showMessage(final Context act, final String msg,
			final int len) {
		// Null or whitespace-only messages are dropped before posting; the other posting methods
		// have no such check.
		if (!StringUtils.isNull(msg)) {
			handler.post(new Runnable() {
				public void run() {
					synchronized (synObj) {
						if (toast != null) {
							toast.setText(msg);
							toast.setDuration(len);
						} else {
							toast = Toast.makeText(act, msg, len);
						}
						// Re-centred every time, because an earlier bottom or center-bottom call
						// may have moved the shared toast.
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
			});
		}
	}

	public static void showMessageBottom(final Context act, final String msg,
			final int len) {
		handler.post(new Runnable() {
			public void run() {
				synchronized (synObj) {
					if (toast != null) {
						toast.setText(msg);
						toast.setDuration(len);
					} else {
						toast = Toast.makeText(act, msg, len);
					}
					// Gravity persists on the shared toast, so the default bottom position is
					// set again here.
					setDefaultGravity(act, toast);
					toast.show();
				}
			}
		});
	}

	public static void showMessageBottom(final Context act, final int msg,
			final int len) {
		handler.post(new Runnable() {
			public void run() {
				synchronized (synObj) {
					if (toast != null) {
						toast.setText(msg);
						toast.setDuration(len);
					} else {
						toast = Toast.makeText(act, msg, len);
					}
					setDefaultGravity(act, toast);
					toast.show();
				}
			}
		});
	}

	public static void showMessage(final Context act, final int msg,
			final int len) {
		handler.post(new Runnable() {
			public void run() {
				synchronized (synObj) {
					if (toast != null) {
						toast.setText(msg);
						toast.setDuration(len);
					} else {
						toast = Toast.makeText(act, msg, len);
					}
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});
	}

	/**
	 * Separate from toast: showToast puts back the default gravity after showToastTopRigh moves it.
	 */
	private static Toast mToast = null;

	/**
	 * Builds a throwaway toast only to read the platform's default gravity and offsets, then
	 * copies them onto t, undoing any earlier placement.
	 */
	private static void setDefaultGravity(Context context, Toast t) {
		Toast plain = Toast.makeText(context, "", Toast.LENGTH_SHORT);
		t.setGravity(plain.getGravity(), plain.getXOffset(), plain.getYOffset());
	}

	/**
	 * Runs on the caller's thread, not through handler, and keeps the duration from the last call;
	 * for example, after showToast(ctx, msg, Toast.LENGTH_LONG) this overload also shows long.
	 */
	public static void showToast(Context mContext, String msg) {
		if (mContext != null) {
			// Exceptions from creating or showing the toast are printed and swallowed, so none
			// reaches the caller.
			try {
				if (mToast == null) {
					mToast = Toast.makeText(mContext,  msg, Toast.LENGTH_SHORT);
				} else {
					mToast.setText(msg);
				}
				setDefaultGravity(mContext, mToast);
				mToast.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void showToast(Context mContext, String msg, int len) {
		if (mContext != null) {
			try {
				if (mToast == null) {
					// len is applied when the toast is created and again on every later call.
					mToast = Toast.makeText(mContext,  msg, len);
				} else {
					mToast.setText(msg);
					mToast.setDuration(len);
				}
				setDefaultGravity(mContext, mToast);
				mToast.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Moves mToast to the top-right corner, offset 12 px horizontally and 40 px vertically; the
	 * next showToast call restores the default position.
	 */
	public static void showToastTopRigh(Context mContext, String msg) {
		if (mContext != null) {
			try {
				if (mToast == null) {
					mToast = Toast.makeText(mContext,  msg,
							Toast.LENGTH_SHORT);
				} else {
					mToast.setText(msg);
				}
				mToast.setGravity(Gravity.TOP | Gravity.RIGHT, 12, 40);
				mToast.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void showToast(Context mContext, int msg) {
		if (mContext != null) {
			try {
				if (mToast == null) {
					mToast = Toast.makeText(mContext,  msg,
							Toast.LENGTH_SHORT);
				} else {
					mToast.setText(msg);
				}
				setDefaultGravity(mContext, mToast);
				mToast.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void showToastCenterBottom(Context context,String msg, int bottomMargin ){
		showToastCenterBottom(context, msg, Toast.LENGTH_SHORT, bottomMargin);
	}

	public static void showToastCenterBottom(final Context context,
			final String msg, final int len,final int bottomMargin) {
		handler.post(new Runnable() {
			public void run() {
				synchronized (synObj) {
					if (toast != null) {
						toast.setText(msg);
						toast.setDuration(len);
					} else {
						toast = Toast.makeText(context, msg, len);
					}
					// bottomMargin is the y offset from the bottom edge; a later showMessage or
					// showMessageBottom call on the shared toast replaces this placement.
					toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
							0, bottomMargin);
					toast.show();
				}
			}
		});
	}

	/**
	 * Defaults the duration to LENGTH_SHORT and delegates to the resource-id variant.
	 */
	public static void showToastCenterBottom(Context context,int msg,
											 int bottomMargin ){
		showToastCenterBottom(context, msg, Toast.LENGTH_SHORT, bottomMargin);
	}
	public static void showToastCenterBottom(
			final Context context, final int msg, final int len,
			final int bottomMargin) {
		handler.post(new Runnable() {
			public void run() {
				synchronized (synObj) {
					if (toast != null) {
						toast.setText(msg);
						toast.setDuration(len);
					} else {
						toast = Toast.makeText(context, msg, len);
					}
					toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
							0, bottomMargin);
					toast.show();
				}
			}
		});
	}
}
