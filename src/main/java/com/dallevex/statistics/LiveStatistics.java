/*
 * Static entry point that connects the app to the statistics core. init hands the context and
 * config to StatisticsCore and starts a repeating heartbeat timer; start registers activity
 * callbacks that report page resume and pause; report adds shared fields before forwarding. init
 * must run before start, because start casts the context that StatisticsCore returns to an
 * Application. All state lives in static fields shared by every caller.
 */
package com.dallevex.statistics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.dallevex.statistics.util.CommonUtils;
import com.dallevex.statistics.util.SessionTimer;
import com.dallevex.statistics.util.TaskScheduler;
import com.dallevex.statistics.report.ReportParams;
import com.dallevex.statistics.report.StatisticsConfig;

import java.util.Map;

/**
 * SDK对外使用的入口
 * 提供初始化、配置和数据上报等功能
 */
public class LiveStatistics {

	private static String TAG = "LiveStaticsicsSdk";
	private static String sessionId;
	private static boolean started;
    private static Long startTime;
    /**
     * heartbeatTimer reads this value when it is built below, and static fields initialize in
     * textual order, so the 60000 ms value is already set at that point.
     */
    private static long heartbeatInterval = 60*1000;
    private static ParamProvider extraParams;
	private static String cref;
	private static String ref;

	/**
	 * 启动上报数据
	 */
	public static void start() {
		StatisticsCore.start();
		started = true;
		// Throws ClassCastException unless StatisticsCore holds an Application context, and each
		// call to start registers one more set of callbacks.
		Application application = (Application) StatisticsCore.getContext();
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
		    @Override
		    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

		    }

		    @Override
		    public void onActivityStarted(Activity activity) {

		    }

		    @Override
		    public void onActivityResumed(Activity activity) {
		        String componentName = activity.getClass().getName();
		        StatisticsCore.onPageResumed(componentName);
		    }

		    @Override
		    public void onActivityPaused(Activity activity) {
		        // The paused name can differ from the resumed one: with ayyuid "42",
		        // x.MainActivity is paused as x.MainActivity.42.
		        String componentName = activity.getClass().getName();
		        if (extraParams != null) {
                    String ayyuid = extraParams.getParams().get("ayyuid");
                    if (!TextUtils.isEmpty(ayyuid)) {
                        componentName = componentName + "." + ayyuid;
                    }
                }
                StatisticsCore.onPagePaused(componentName);
		    }

		    @Override
		    public void onActivityStopped(Activity activity) {

		    }

		    @Override
		    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

		    }

		    @Override
		    public void onActivityDestroyed(Activity activity) {

		    }
		});
	}

	/**
	 * 设置心跳时间间隔
     * @param interval 间隔
	 */
	public static void setHeartbeatInterval(long interval) {
		// Only forwards to StatisticsCore; neither the heartbeatInterval field nor the already
		// built heartbeatTimer is changed here.
		StatisticsCore.setHeartbeatInterval(interval);
	}

    /**
     * 应用初始化时调用
     * @param applicationContext 应用的applicationContext
     * @param config SDK配置参数
     */
    public static void init(final Context applicationContext, StatisticsConfig config) {
        // The class lock keeps two concurrent init calls from interleaving core setup with the
        // timer start.
        synchronized (LiveStatistics.class) {
			StatisticsCore.init(applicationContext, config);
			heartbeatTimer.start(heartbeatListener);
        }
    }

    /**
     * When extraParams is null nothing is added at all, not even session_id, cref or ref.
     * session_id is written as prefix/id, such as "p/s1", and only when both parts are non-null.
     * This changes the caller's params in place.
     */
    private static void addCommonParams(ReportParams params) {
    	if (extraParams != null) {
    		Map<String, String> map = extraParams.getParams();
            if (map != null && map.size() > 0) {
                params.putAll(map);
            }
            String udb = StatisticsCore.getSessionPrefix();
            if (sessionId != null && udb != null) {
	            params.put("session_id", udb + "/" + sessionId);
            }
            if (!TextUtils.isEmpty(cref)) {
                params.put("cref", cref);
            }
            if (!TextUtils.isEmpty(ref)) {
                params.put("ref", ref);
            }
    	}
    }

	/**
	 * 设置用户Id
	 * @param userId 用户id
	 */
	public static void setUserId(Long userId) {
		StatisticsCore.setUserId(userId);
	}

    /**
     * 上报数据，不附加公共参数
     * @param params 跟随上报的参数
     * @param duration_ms 持续时间，单位ms
     */
    public static void reportImmediately(String scope, String event, Long duration_ms, ReportParams params) {
        StatisticsCore.report(scope, event, duration_ms, params);
    }

	/**
	 * A null params becomes a new ReportParams, which already carries uuid and cutc, so even an
	 * empty call sends those two fields.
	 */
	public static void report(String scope, String event, Long duration_ms, ReportParams params) {
		if (params == null) {
			params = new ReportParams();
		}
		LiveStatistics.addCommonParams(params);
		StatisticsCore.report(scope, event, duration_ms, params);
	}

	private static void sendHeartbeat() {
		ReportParams params = new ReportParams();
		// durms stays null until startTime is set, and the heartbeat then carries no duration.
		Long durms = null;
		if (startTime != null) {
			durms = System.currentTimeMillis() - startTime;
		}
        params.putInt("isactive", CommonUtils.isActive(StatisticsCore.getContext()) ? 1 : 0);
		// Default params go in first and report adds the shared fields afterwards, so a shared
		// field overwrites a default with the same key.
		StatisticsCore.addDefaultParams(params);
		report("heartbeat", null, durms, params);
	}

	private static final SessionTimer heartbeatTimer = new SessionTimer(TaskScheduler.getHandler(),
			0, heartbeatInterval, true);
	/**
	 * Each timeout sends one heartbeat through report, with scope "heartbeat" and no event.
	 */
	private static final SessionTimer.TimeoutListener heartbeatListener = new SessionTimer.TimeoutListener() {

		@Override
		public void onTimeout(int id) {
			sendHeartbeat();
		}
	};
}
