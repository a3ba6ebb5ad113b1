/*
 * Application base whose final onCreate runs guarded startup steps, then, in the main process
 * only, creates the Engine, a worker thread and numbered tasks selected by the bitmask from
 * computeTaskMask. scheduleTasks posts one shared runnable that, on its first run, starts each
 * selected task: task 0 on the worker HandlerThread, the others on the Engine executor. Completion
 * bits are set on the main thread, and state listeners get the task id with both masks. Task 0 may
 * be marked done early by a 4.5 s timer or by Readw_markTask0Done; its real completion then
 * notifies no one.
 */
package com.selbezo.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.duowan.groundhog.mctools.ReadwBootFix;
import com.duowan.groundhog.mctools.ReadwCrashCatcher;
import com.duowan.groundhog.mctools.ReadwUpdater;
import com.selbezo.compat.ReadwUi;
import com.selbezo.compat.RuleApiBridge;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.pesdk.launcher.LauncherConfig;
import com.selbezo.pesdk.launcher.LauncherExtend;
import com.selbezo.pesdk.launcher.LauncherManager;
import com.selbezo.pesdk.launcher.LauncherManagerImpl;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.belnevik.sdk.kpay.KPaySDK;

import java.util.ArrayList;
import java.util.List;

/**
 * 增加单个模块的初始化。
 * 
 */
abstract public class BaseApp extends MultiDexApplication {
    /**
     * Created lazily by addTaskListener; the task runner never reads it, only notifyTaskListeners,
     * which subclasses call.
     */
    protected List<TaskListener> taskListeners;
    /**
     * Created only by initEngine, so it stays null outside the main process; addStateListener and
     * removeStateListener need it created first.
     */
    private List<TaskStateListener> stateListeners;
    /**
     * Runs task 0 only; runTask quits it and clears both fields once task 0 ends.
     */
    private HandlerThread workerThread;
    private Handler workerHandler;
    /**
     * Built in initEngine on the thread running onCreate, so it posts to the main looper; it is
     * null until then, which the lifecycle callback checks.
     */
    private static Handler mainHandler;
    /**
     * Bit n set means task n runs. Example: 0b101 with three tasks runs tasks 0 and 2.
     */
    private int requiredTaskMask;
    /**
     * Bits are ORed in on the main thread as tasks end, and by the two task 0 early paths.
     */
    private int completedTaskMask;
    /**
     * Makes firing one-shot: once set, scheduleTasks and the runnable both return at once.
     */
    private boolean tasksFired;
    /**
     * Set when task 0 is marked done early; its later real completion then skips notifyListeners.
     */
    private boolean forcedTask0;
    /**
     * One instance is reused so removeCallbacks can drop an earlier pending post; a new call
     * replaces the delay rather than adding a second fire.
     */
    private Runnable fireTasksRunnable;

    @Override
    final public void onCreate() {
        super.onCreate();
        // Each step has its own try catching Throwable, so a failure is recorded and the next step
        // still runs.
        try {
            ReadwCrashCatcher.install(this);
            ReadwCrashCatcher.startWatchdog();
            ReadwCrashCatcher.scheduleSnapshots();
            ReadwCrashCatcher.mark("BASEAPP onCreate enter");
        } catch (Throwable ignored) {}
        // UI hooks are installed before any Activity is created.
        try {
            ReadwUi.install(this);
            ReadwCrashCatcher.mark("READWUI installed");
        } catch (Throwable t) {
            ReadwCrashCatcher.catchThrowable("ReadwUi.install", t);
        }
        // Restore the login session early, on the main thread.
        try {
            RuleApiBridge.restoreLoginState();
            ReadwCrashCatcher.mark("EARLY restoreLoginState ok");
        } catch (Throwable t) {
            ReadwCrashCatcher.catchThrowable("EARLY restoreLoginState", t);
        }
        boolean mainProcess = false;
        try {
            SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
            // Written as 1 once; later launches find 1 and only record that.
            int v = prefs.getInt("PrivateAnnotationNotify", 0);
            if (v != 1) {
                prefs.edit().putInt("PrivateAnnotationNotify", 1).apply();
                ReadwCrashCatcher.mark("PREF PrivateAnnotationNotify=1 written");
            } else {
                ReadwCrashCatcher.mark("PREF PrivateAnnotationNotify already=1");
            }
        } catch (Throwable t) {
            ReadwCrashCatcher.catchThrowable("write privacy flag", t);
        }
        // When MainActivity resumes, schedule the tasks right away;
        // scheduleTasks() does nothing once the tasks have fired.
        Application.ActivityLifecycleCallbacks __h = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {}
            @Override
            public void onActivityStarted(Activity activity) {}
            @Override
            public void onActivityResumed(Activity activity) {
                if (activity == null) return;
                String cn = activity.getClass().getName();
                // Matches any Activity whose class name ends with .activity.MainActivity.
                // scheduleTasks(0) replaces the pending 500 ms post so the tasks fire on the next
                // main-loop turn; the mainHandler check skips this where initEngine never ran.
                if (cn != null && cn.endsWith(".activity.MainActivity")) {
                    try {
                        if (mainHandler != null) {
                            scheduleTasks(0);
                            ReadwCrashCatcher.mark("KICK d(0) on MainActivity resume");
                        }
                    } catch (Throwable ignore) {}
                    try { ReadwBootFix.schedule(activity); } catch (Throwable ignore) {}
                    // Update check, unless it already ran
                    if (!ReadwUpdater.alreadyChecked()) {
                        ReadwUpdater.check(activity);
                    }
                }
            }
            @Override
            public void onActivityPaused(Activity activity) {}
            @Override
            public void onActivityStopped(Activity activity) {}
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
            @Override
            public void onActivityDestroyed(Activity activity) {}
        };
        registerActivityLifecycleCallbacks(__h);
        // Subclass hook; it runs before the process check and initEngine, so mainHandler, the
        // Engine and stateListeners are not set up yet.
        preInit();

        ReadwCrashCatcher.mark("BASEAPP b() ok");
        try { mainProcess = isMainProcess(); } catch (Throwable t) { ReadwCrashCatcher.catchThrowable("c()", t); }
        ReadwCrashCatcher.mark("MAINPROC c()=" + mainProcess);
        // Fallback: compare the current process name with the package name.
        if (!mainProcess) {
            String cmd = null;
            try { cmd = ReadwCrashCatcher.currentProcessName(); } catch (Throwable ignore) {}
            // A null name from currentProcessName gives false, since equals(null) is false.
            mainProcess = getPackageName().equals(cmd);
            ReadwCrashCatcher.mark("MAINPROC fallback cmdline=" + cmd + " -> " + mainProcess);
        }
        if (mainProcess) {
            // Must run before the timer post below: initEngine creates mainHandler, and if it
            // failed before doing so, postDelayed throws NullPointerException, which the
            // surrounding try drops, so no timer is set.
            try { initEngine(); ReadwCrashCatcher.mark("MAINPROC a() ok"); } catch (Throwable t) { ReadwCrashCatcher.catchThrowable("a() init", t); }
            // KPaySDK is initialized here only if no API instance exists yet.
            try {
                if (KPaySDK.getApi() == null) {
                    KPaySDK.initialize("1");
                    KPaySDK.setParam("qqAppId", "YOUR_QQ_APP_ID");
                    ReadwCrashCatcher.mark("KPAY ensure initialized");
                } else {
                    ReadwCrashCatcher.mark("KPAY ensure skip (exists)");
                }
            } catch (Throwable t) {
                ReadwCrashCatcher.catchThrowable("KPAY ensure", t);
            }
            // After 4.5 s, mark task0 done and notify listeners if it has not completed yet.
            try {
                mainHandler.postDelayed(new Runnable() {
                    @Override public void run() {
                        try {
                            if ((completedTaskMask & 1) != 0) {
                                ReadwCrashCatcher.mark(
                                        "FORCE skip: task0 already done");
                                return;
                            }
                            // forcedTask0 is set before notifying so that task 0's real
                            // completion, arriving later on the main thread, skips a second
                            // dispatch; listeners see taskId 0 here.
                            forcedTask0 = true;
                            completedTaskMask |= 1;
                            ReadwCrashCatcher.mark(
                                    "FORCE notify task0 e=" + completedTaskMask);
                            notifyListeners(0);
                            ReadwCrashCatcher.mark(
                                    "FORCE c(0) returned");
                        } catch (Throwable t) {
                            ReadwCrashCatcher.catchThrowable(
                                    "FORCE notify", t);
                        }
                    }
                }, 4500);
            } catch (Throwable ignore) {}
            // Launcher setup runs on a background thread.
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        final Context cx = getApplicationContext();
                        if (LauncherManager.getInstance() != null) {
                            ReadwCrashCatcher.mark("LAUNCHER ensure skip (exists)");
                            return;
                        }
                        ReadwCrashCatcher.mark("LAUNCHER ensure start");
                        LauncherConfig __c = new LauncherConfig();
                        __c.region = 1;
                        __c.forceReloadPlugin = true;
                        __c.needDescryption = false;
                        __c.asyncLoadPlugin = true;
                        // The extend implementation is loaded by class name through reflection and
                        // needs a public no-argument constructor; any failure lands in the outer
                        // catch.
                        LauncherManager.createInstance(new LauncherManagerImpl()).init(cx, __c, (LauncherExtend) Class.forName("com.duowan.groundhog.mctools.launcher.LauncherExtendImpl").newInstance(), false);
                        ReadwCrashCatcher.mark("LAUNCHER ensure created");
                        // The follow-up steps each have their own try, so one failing does not
                        // skip the rest.
                        try {
                            String v = McInstallInfoUtil.init(cx);
                            SettingsStore.setMcCurrentVersion(cx, v);
                        } catch (Throwable t) { ReadwCrashCatcher.catchThrowable("LAUNCHER mcVersion", t); }
                        try { GameWorldManager.detectInstalledGames(cx); } catch (Throwable t) { ReadwCrashCatcher.catchThrowable("LAUNCHER gameType", t); }
                        try { McInstallInfoUtil.getMCVersionBySo(cx); LauncherManager.getInstance().checkVersionChanged(cx, false); } catch (Throwable t) { ReadwCrashCatcher.catchThrowable("LAUNCHER checkVersion", t); }
                        ReadwCrashCatcher.mark("LAUNCHER ensure ok");
                    } catch (Throwable t) {
                        ReadwCrashCatcher.catchThrowable("LAUNCHER ensure", t);
                    }
                }
            }, "readw-launcher-ensure").start();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Outside the main process the list was never created, hence the null check.
        if(stateListeners!=null)
            stateListeners.clear();
    }

    /**
     * quitSafely lets messages already due run before the looper stops; exceptions are ignored and
     * null does nothing.
     */
    public void quitWorkerThread(HandlerThread ht) {
        if (ht != null) {
            try {
                ht.quitSafely();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Order matters: the Engine must exist before runTask uses its executor, mainHandler before
     * scheduleTasks posts, and stateListeners before initModules so modules may register
     * listeners.
     */
    private void initEngine(){
        Engine.create(this);
        mainHandler = new Handler();
        workerThread = new HandlerThread("SelbeZo-Worker", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        requiredTaskMask = computeTaskMask();
        stateListeners = new ArrayList<TaskStateListener>();
        ReadwCrashCatcher.mark("INIT d=" + requiredTaskMask + " g()=" + getTaskCount());
        initModules();
        ReadwCrashCatcher.mark("INIT e() ok");
        scheduleTasks(500); //500ms后激活
    }

    /**
     * Needs initEngine to have run, since mainHandler is used. Example: the 500 ms post from
     * initEngine is cancelled and reposted with delay 0 when MainActivity resumes first.
     */
    public void scheduleTasks(int delay) {
        if (tasksFired) return;
        if (fireTasksRunnable == null) {
            fireTasksRunnable = new Runnable() {
                @Override
                public void run() {
                    if (tasksFired) return;
                    tasksFired = true;
                    ReadwCrashCatcher.mark("TASKS fire d=" + requiredTaskMask);
                    // Only bits below getTaskCount are examined. Example: count 3 and mask 0b110
                    // start tasks 1 and 2 and skip task 0.
                    for (int taskId = 0; taskId < getTaskCount(); taskId++) {
                        if ((requiredTaskMask & (1 << taskId)) > 0) {
                            runTask(taskId);
                        }
                    }
                }
            };
        }
        ReadwCrashCatcher.mark("D" + delay + " post");
        mainHandler.removeCallbacks(fireTasksRunnable);
        mainHandler.postDelayed(fireTasksRunnable, delay);
    }

    /**
     * Task 0 goes to the worker thread; other tasks go to the Engine executor and may run at the
     * same time. Task 0 may be run only once: afterwards workerHandler is null.
     */
    public void runTask(final int taskId) {
        Runnable command = new Runnable() {
            @Override
            public void run() {
                String tn = Thread.currentThread().getName();
                ReadwCrashCatcher.mark("TASK " + taskId + " start on " + tn);
                try {
                    executeTask(taskId);
                } catch (Throwable __e) {
                    ReadwCrashCatcher.catchThrowable("TASK " + taskId, __e);
                }
                ReadwCrashCatcher.mark("TASK " + taskId + " done");
                // The mask update and notifications move to the main thread, so listeners are
                // called there.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Set even when task 0 was forced, so the bit is kept either way.
                        completedTaskMask |= (1 << taskId);
                        // task0 may already have been notified by the forced path;
                        // skip a second dispatch.
                        if (taskId == 0 && forcedTask0) {
                            ReadwCrashCatcher.mark("NOTIFY 0 skip(dup)");
                            return;
                        }
                        notifyListeners(taskId);
                    }
                });
                // The worker thread is quit from itself after task 0; the completion post above
                // targets the main handler and is not affected.
                if(taskId==0) {
                    quitWorkerThread(workerThread);
                    workerThread = null;
                    workerHandler = null;
                }
            }
        };
        if(taskId==0) {
            // Log the worker handler state before posting task0.
            ReadwCrashCatcher.mark("B enter " + taskId
                + " handler=" + (workerHandler != null)
                + " looper=" + (workerHandler != null && workerHandler.getLooper() != null)
                + " alive=" + (workerHandler != null && workerHandler.getLooper() != null
                    && workerHandler.getLooper().getThread().isAlive()));
            workerHandler.post(command);
            ReadwCrashCatcher.mark("B posted " + taskId);
        } else {
            Engine.getInstance().getExecutor().execute(command);
            ReadwCrashCatcher.mark("B submitted " + taskId);
        }
    }

    /**
     * Within this class it is called on the main thread, by the completion post and by the 4.5 s
     * timer. Listeners added during a callback miss this round, but addStateListener posts them a
     * catch-up call once any task has completed.
     */
    public void notifyListeners(int taskId) {
        ReadwCrashCatcher.mark("C enter " + taskId + " listeners=" + (stateListeners == null ? -1 : stateListeners.size()));
        if (stateListeners == null || stateListeners.size() < 1) {
            ReadwCrashCatcher.mark("NOTIFY " + taskId + " no-listeners");
            return;
        }
        // Callbacks run while this lock is held, over a copy: a listener may add or remove
        // listeners from inside its callback (a screen's pages register as they are made).
        synchronized (stateListeners) {
            for (TaskStateListener l : new ArrayList<TaskStateListener>(stateListeners)) {
                l.onTaskStateChanged(taskId, completedTaskMask, requiredTaskMask);
            }
        }
        ReadwCrashCatcher.mark("NOTIFY " + taskId + " listeners=" + stateListeners.size());
    }

    /**
     * Nulls and duplicates are ignored. If any task has already completed, a call with taskId -1
     * is posted so a late listener learns the current state; the masks are read when that post
     * runs, not when the listener is added.
     */
    final public void addStateListener(final TaskStateListener l) {
        synchronized (stateListeners) {
	        if (l!=null&&!stateListeners.contains(l)) {
	            stateListeners.add(l);
	            if (completedTaskMask>0) {
	                mainHandler.post(new Runnable() {
	                    @Override
	                    public void run() {
	                        l.onTaskStateChanged(-1, completedTaskMask, requiredTaskMask);
	                    }
	                });
	            }
	        }
        }
    }

    final public void removeStateListener(TaskStateListener l) {
        if ( l != null)
            stateListeners.remove(l);
    }

    final public void addTaskListener(TaskListener l) {
        if (taskListeners == null)
            taskListeners = new ArrayList<TaskListener>();
        if (l!=null&&!taskListeners.contains(l)){
            taskListeners.add(l);
        }
    }

    final public void removeTaskListener(TaskListener l) {
        if (l != null && taskListeners != null)
            taskListeners.remove(l);
    }

    protected final void notifyTaskListeners(int taskId) {
        // Iterates the live list, so a listener must not add or remove task listeners inside
        // onTaskComplete; ArrayList's iterator would throw ConcurrentModificationException.
        if (taskListeners == null || taskListeners.size() <= 0) return;
        for (TaskListener l : taskListeners) {
            l.onTaskComplete(taskId);
        }
    }

    /**
     * Null before initEngine and in other processes.
     */
    final public Handler getMainHandler(){
        return mainHandler;
    }

    /**
     * 将 task0 标记为已完成，之后 task0 执行完毕时不再重复通知监听者。
     */
    public void Readw_markTask0Done() {
        // Does nothing if bit 0 is already set. Unlike the timer path it notifies no listener; it
        // only makes task 0's real completion skip its notification.
        if ((completedTaskMask & 1) != 0) return;
        forcedTask0 = true;
        completedTaskMask |= 1;
        try { ReadwCrashCatcher.mark("TASK0 marked done by early heal"); } catch (Throwable ignore) {}
    }

    final public boolean allTasksDone() {
        // Exact equality. Example: required 0b111 and completed 0b011 gives false until task 2
        // ends.
        return completedTaskMask == requiredTaskMask;
    }
    /**
     * 任务状态改变时触发
     */
    public interface TaskStateListener {
        /**
         * 状态改变时触发
         * @param completedTaskId 当前完成的taskId
         * @param completedTaskMask 已经完成的任务掩码
         * @param requiredTaskMask 当前需要的tasksMask
         */
        void onTaskStateChanged(int completedTaskId,int completedTaskMask,int requiredTaskMask);
    }

    /**
     * 单个任务完成
     */
    public interface TaskListener {
        /**
         * 任务执行完成调用
         */
        void onTaskComplete(int taskId);
    }

    /**
     * Application初始化的实现处理
     */
    protected void preInit() {}
    /**
     * 初始化modules
     */
    abstract public void initModules();
    /**
     * 获取当前进程是否主进程
     */
    abstract public boolean isMainProcess();
    /**
     * 执行任务
     */
    abstract public void executeTask(int taskId);
    /**
     * 获取执行task的个数
     */
    abstract public int getTaskCount();

    /**
     * 计算taskMask
     */
    abstract public int computeTaskMask();

    final public boolean matchesTaskState(int taskId,int taskMask){
        // Shift binds tighter than &, and && tighter than ||. True when taskId equals taskMask, or
        // when taskMask is negative and taskId's bit is completed. Examples: (2, 2) is true; (2,
        // -1) is true with completed 0b100 and false with 0b011.
        return taskId == taskMask || taskMask < 0 && (1 << taskId & completedTaskMask) > 0;
    }
}
