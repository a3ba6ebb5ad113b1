/*
 * Shows a spinner while a background task reads memory figures, waits, switches the screen to a
 * finished state and starts the game. A toast then reports the share of memory freed, and the
 * activity closes. The startType extra chooses which launch path is used. The finish step is
 * posted to a main-thread handler, and the result step also runs on the main thread.
 */
package com.duowan.groundhog.mctools.activity.memoryClean;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.util.GameUtils;
import com.selbezo.model.Constant;
import com.selbezo.util.MemoryUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.text.DecimalFormat;
import java.util.Random;

public class MemoryCleanActivity extends Activity {
	/**
	 * Defaults to 1 when the extra is absent. It is compared with Constant.startMcInternal to pick
	 * the launch path.
	 */
	private Integer startType = 1;
	private ImageView rotationBg = null;
	private Animation rotateAnimation = null;
	private static Random random = new Random();

	/**
	 * Created with the activity on the main thread, so runnables posted from the task run on the
	 * UI thread.
	 */
	final Handler handler = new Handler();

	final Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			onCleanFinished();
		}
	};

	/**
	 * Touches views, so it must run on the main thread.
	 */
	public void onCleanFinished() {
		rotationBg.clearAnimation();
		((TextView) findViewById(R.id.textViewTip)).setText(R.string.clean_finish);
		rotationBg.setVisibility(View.GONE);
		findViewById(R.id.clean_logo).setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.memory_clean_activity);
		startType = getIntent().getIntExtra("startType", 1);
		rotationBg = (ImageView) findViewById(R.id.rotation_bg);
		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_anim);
		CleanMemoryTask task = new CleanMemoryTask(this);
		try {
			// If the task fails to start, the error is only printed and the spinner keeps turning.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
			e.printStackTrace();
		}
		PushAgent.getInstance(this).onAppStart();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling the superclass skips the default Back handling, so Back
		// does not close this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		rotationBg.startAnimation(rotateAnimation);
		MobclickAgent.onResume(this);
	}

	private class CleanMemoryTask extends AsyncTask<Void, Integer, Integer> {
		private long totalMemory = 0;
		private long memoryBefore = 0;
		private long memoryAfter = 0;

		private Activity context;

		CleanMemoryTask(Activity context) {
			this.context = context;
		}

		@Override
		protected Integer doInBackground(Void... params) {

			// The two available-memory readings are taken back to back, and showResult compares
			// them.
			totalMemory = MemoryUtil.getTotalMemory(context);
			memoryBefore = MemoryUtil.getAvailableMemory(context);
			memoryAfter = MemoryUtil.getAvailableMemory(context);
			try {
				// Keeps the spinner visible for about 1.5 seconds.
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			handler.post(finishRunnable);
			try {
				// A short gap lets the posted finish step reach the screen before the game launch.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (startType.equals(Constant.startMcInternal)) {
				GameUtils.launchMinecraftPe(context);
			} else {
				GameUtils.checkAndStartGame(context);
			}
			// showResult ignores this value.
			return 0;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Integer result) {
			showResult(result);
		}

		protected void showResult(Integer result) {
			DecimalFormat df = new DecimalFormat("#.0");
			// The change in available memory divided by (total × 1024 − earlier reading), times
			// 100. For example, equal readings give 0.
			float size = (float) (memoryAfter - memoryBefore) / (float) ((totalMemory * 1024 - memoryBefore)) * 100;
			String toShow = String.format(getString(R.string.clean_res_tip), df.format(size));
			// At or below 1, including zero or negative changes, the empty message replaces the
			// percentage.
			if (size <= 1)
				toShow = getString(R.string.clean_empty_tip);

			LayoutInflater inflater = getLayoutInflater();
			View view = inflater.inflate(R.layout.memory_clean_pop_view, null);
			Animation animationIn = AnimationUtils.loadAnimation(context, R.anim.faded_in);
			TextView printInfo = (TextView) view.findViewById(R.id.print_info);
			printInfo.setText(toShow);
			printInfo.startAnimation(animationIn);
			// Uses the application context so the toast can outlive this activity, which is
			// finished right after show.
			Toast toast = new Toast(getApplicationContext());
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.BOTTOM, 0, 10);
			toast.setView(view);
			toast.show();
			((MemoryCleanActivity) context).finish();
		}
	}
}
