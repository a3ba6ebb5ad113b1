/*
 * Shows a small square popup near the game activity's bottom-right corner, and each press on it
 * makes the player jump once. show() and hide() both get the game activity from the launcher
 * runtime and do their window work in a runnable run via runOnUiThread. The shown flag they share
 * makes a repeated show or hide return without doing anything. The popup is built anew on every
 * show and dropped on hide.
 */
package com.duowan.groundhog.mctools.mcfloat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.duowan.groundhog.mctools.R;
import com.selbezo.pesdk.launcher.LauncherManager;
import com.selbezo.pesdk.launcher.LauncherRuntime;

public class FloatJumpButton {

	private Context context = null;
	/**
	 * Changed only inside the runnables given to runOnUiThread, so when show() or hide() is called
	 * off the UI thread the flag changes later, once that runnable runs.
	 */
	private boolean shown = false;
	private PopupWindow popup = null;
	private ImageView button = null;
	private LauncherRuntime runtime;

	// ----------------------------------------------------
	// 按钮切换动作
	// ----------------------------------------------------
	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {

			// A press swaps to the pressed drawable and triggers one jump; keeping the finger down
			// does not repeat it.
			case MotionEvent.ACTION_DOWN:
				button.setBackgroundResource(R.drawable.float_right_button_press);
				runtime.playerJump();
				break;

			case MotionEvent.ACTION_UP:
				button.setBackgroundResource(R.drawable.float_right_button_normal);
				break;
			}

			// Consuming ACTION_DOWN is what lets this view keep getting the gesture, including the
			// ACTION_UP that restores the normal drawable.
			return true;
		}
	};

	public FloatJumpButton(Context context) {
		this.context = context;
		// Fetched once here; show() and hide() both ask it for the game activity each time they
		// run.
		runtime = LauncherManager.getInstance().getLauncherRuntime();
	}

	public void hideIfShown() {
		if (shown) {
			hide();
		}
	}

	public void show() {

		if (shown) {
			return;
		}

		final Activity activity = runtime.getMcActivity();
		// Without the game activity there is no window to attach to, so show returns quietly and
		// shown stays false.
		if (activity == null) {
			return;
		}

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// Side length in pixels for 50 density-independent units, e.g. 100 px at density
				// 2.0; the same value is also the popup's offset from the bottom-right corner.
				int size = (int) (DisplayHelper.getDensity() * 50);

				popup = new PopupWindow(activity);

				LinearLayout layout;
				layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);

				button = new ImageView(activity);
				button.setBackgroundResource(R.drawable.float_right_button_normal);
				button.setOnTouchListener(touchListener);
				layout.addView(button);

				layout.setBackgroundColor(Color.TRANSPARENT);
				popup.setContentView(layout);
				popup.setHeight(size);
				popup.setWidth(size);
				popup.setBackgroundDrawable(new ColorDrawable(0));
				popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.RIGHT, size, size);

				shown = true;
			}
		});
	}

	// ------------------------------------------------------------------------------------
	// 隐藏按钮
	// ------------------------------------------------------------------------------------
	public void hide() {

		if (!shown) {
			return;
		}

		final Activity activity = runtime.getMcActivity();
		if (activity == null) {
			return;
		}

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				try {
					if (popup != null) {
						popup.dismiss();
						popup = null;
					}
					shown = false;
				} catch (Throwable e) {
				} finally {
					// The finally block clears both fields even if dismiss throws, so a later
					// show() can build a fresh popup.
					popup = null;
					shown = false;
				}
			}
		});
	}
}
