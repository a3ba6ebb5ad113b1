/*
 * Hooks a game launcher calls around its game activity's lifecycle. beforeCreateActivity reads a
 * floating-window setting. When it is on, it creates a FloatManager, passes the stored enabled
 * scripts to the launcher and then saves a version-dependent default script set. When it is off,
 * it clears all enabled scripts. afterCreateActivity and afterDestroyActivity then start and
 * suspend the floats, which exist only if the setting was on. The remaining hooks forward to
 * analytics, resource loading or an in-game toast.
 */
package com.duowan.groundhog.mctools.launcher;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.mcfloat.DisplayHelper;
import com.duowan.groundhog.mctools.mcfloat.FloatManager;
import com.selbezo.app.util.GameUtils;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.pesdk.launcher.LauncherExtend;
import com.selbezo.pesdk.launcher.LauncherFunc;
import com.selbezo.pesdk.launcher.LauncherManager;
import com.selbezo.pesdk.util.LauncherMcVersion;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.StatisticsUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LauncherExtendImpl implements LauncherExtend {
	/**
	 * Stays null when the floating-window setting is off, which makes the create and destroy hooks
	 * skip float handling.
	 */
	private FloatManager floatWindow;

	/**
	 * Begins with both bundled scripts and drops them by game version. V3 with beta 1 to 7 loses
	 * the second name. V4 with beta 1 or 2 loses both, so an empty set is saved. A beta of 0 or
	 * above the limit keeps both. The sprint-run option is switched off in every case.
	 */
	private void updateEnabledScripts() {
		Set<String> enset = new HashSet<String>();
		enset.add("小地图_0.10.js");
		enset.add("生物显血_0.10.js");
		if (McInstallInfoUtil.isV3()) {
			int version = Build.VERSION.SDK_INT;
			LauncherMcVersion nv = McInstallInfoUtil.mcv;
			if (nv.getBeta() < 8 && nv.getBeta() > 0 && enset.contains("生物显血_0.10.js")) {
				enset.remove("生物显血_0.10.js");
			}
		} else if (McInstallInfoUtil.isV4()) {
			LauncherMcVersion nv = McInstallInfoUtil.mcv;
			if (enset.contains("小地图_0.10.js")) {
				int version = Build.VERSION.SDK_INT;
				if (nv.getBeta() < 3 && nv.getBeta() > 0) {
					enset.remove("小地图_0.10.js");
				}
			}

			if (enset.contains("生物显血_0.10.js")) {
				if (nv.getBeta() < 3 && nv.getBeta() > 0) {
					enset.remove("生物显血_0.10.js");
				}
			}

		}
		LauncherManager.getInstance().getLauncherFunc().saveEnabledScripts(enset);
		LauncherManager.getInstance().getLauncherRuntime().enableSprintRunInternal(false);
	}

	@Override
	public void afterCreateActivity(Activity activity) {
		if (this.floatWindow != null) {
			try {
				this.floatWindow.initFloats();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void afterDestroyActivity(Activity activity) {
		try {
			if (this.floatWindow != null) {
				this.floatWindow.suspendFloats();
			}
		} catch (Exception e) {
			// A failure while suspending floats ends the whole process rather than leaving them in
			// an unknown state.
			android.os.Process.killProcess(android.os.Process.myPid());
		}

	}

	@Override
	public void beforeCreateActivity(Activity activity) {
		DisplayHelper.setContext(activity);
		LauncherFunc func = LauncherManager.getInstance().getLauncherFunc();
		LauncherManager.getInstance().getLauncherRuntime();
		Boolean isFloatStop = SettingsStore.isFloatingWindowStatus(activity);
		// True selects the float path; false clears all scripts and leaves floatWindow unset.
		if (isFloatStop) {
			floatWindow = new FloatManager(activity);
			List<String> scriptsList = ResourceCache.getEnabledScripts(activity);
			if (scriptsList != null && scriptsList.size() > 0) {
				Set<String> scriptsSet = new HashSet<String>();
				scriptsSet.addAll(scriptsList);
				func.saveEnabledScripts(scriptsSet);
			}
			// Runs after the stored list is saved, so the set it computes is the last one handed
			// to saveEnabledScripts.
			updateEnabledScripts();
		} else {
			func.clearEnabledScripts();
		}

	}

	@Override
	public void beforeFinishActivity(Activity activity) {
	}

	@Override
	public int getScreenShotWatermarkResId() {
		return R.drawable.watermark;
	}

	@Override
	public void loadExternalDwPkgs() {
		ResourceCache.loadExternalDwPkgs();
	}

	@Override
	public void loadExternalModPkgs() {
		ResourceCache.loadExternalModPkgs();
	}

	@Override
	public void loadExternalScripts() {
		ResourceCache.loadExternalScripts();
	}

	@Override
	public void onActivityResumeEvent(Activity activity) {
		try {
			MobclickAgent.onResume(activity);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onnActivityPauseEvent(Activity activity) {
		try {
			MobclickAgent.onPause(activity);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void reportCustomEvent(Context context, String event, Map<String, String> params) {
		StatisticsUtil.reportCustomEvent(context, event, params);

	}

	@Override
	public void reportEvent(Context context, String eventId, String eventLabel) {
		StatisticsUtil.reportEvent(context, eventId, eventLabel);

	}

	@Override
	public void showMsgInGame(Activity activity, String msg) {
		boolean canshow;
		// Messages starting with "##" are shown only when GameUtils.logModMessageOnce returns true
		// for them; all others go straight to the toast.
		boolean isModMsg = msg.startsWith("##");
		if (isModMsg) {
			canshow = GameUtils.logModMessageOnce(msg);
			if (!canshow) {
				return;
			}
		}
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.mcpe_load_plugin_view, null);
		TextView textView = (TextView) view.findViewById(R.id.print_info);
		textView.setText(msg);
		Toast toast = new Toast(activity);
		DisplayMetrics metric = activity.getResources().getDisplayMetrics();
		// The toast is shown only in landscape (width at least height), lowered by 32% of the
		// width: 1920 px wide gives a y offset of 614. In portrait the message is dropped.
		if (metric.widthPixels >= metric.heightPixels) {
			toast.setGravity(Gravity.CENTER, 0, (int) (metric.widthPixels * 0.32));
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(view);
			toast.show();
		}

	}
}
