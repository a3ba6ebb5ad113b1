/*
 * Keeps a diagnostic log named crash_diag.log, appending each entry to every copy it can write
 * among app-specific external storage, internal files and a "mctools" folder on shared storage.
 * install() picks those targets, writes a process header and wraps the existing default
 * uncaught-exception handler, recording each crash before handing it on. mark() and
 * catchThrowable() add timestamped lines or stack traces. Two optional daemon threads add full
 * thread dumps: a watchdog when the main looper stops answering, and snapshots at fixed times.
 * Before install() runs, mark() and dumpAllThreads() return early, and with no targets nothing
 * reaches disk.
 */
package com.duowan.groundhog.mctools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 本地诊断日志 crash_diag.log：
 * 1) 进程启动时写入包名、版本、进程、设备等信息
 * 2) 记录捕获的异常和未捕获的崩溃，再交给原有的默认异常处理器
 * 3) 看门狗：主线程长时间无响应时倾倒全部线程栈
 */
public final class ReadwCrashCatcher {

    private static final String FILE_NAME = "crash_diag.log";
    /**
     * Appended to the header as readw_build, so every crash and caught block carries it.
     */
    public static final String READW_BUILD = "186";

    /**
     * Filled by resolveTargets() during install() and read by every append(); empty until then.
     */
    private static final List<File> TARGETS = new ArrayList<>();
    private static volatile boolean installed = false;
    /**
     * Empty until install() builds it; copied into each crash and caught block.
     */
    private static volatile String header = "";
    private static volatile boolean watchdogStarted = false;
    /**
     * Uptime of the last pong that ran on the main thread; the watchdog measures stalls against
     * it.
     */
    private static volatile long lastPong = 0L;
    /**
     * Wall-clock time of the last watchdog dump, 0 meaning none yet, so the first stall may dump
     * at once.
     */
    private static volatile long lastDumpAt = 0L;

    private ReadwCrashCatcher() {}

    public static void install(Context app) {
        if (installed) {
            return;
        }
        // Set before any work so mark() inside install() already writes, and so a failed install
        // is not retried.
        installed = true;
        try {
            resolveTargets(app);
            header = buildHeader(app) + "readw_build=" + READW_BUILD + "\n";
            append("\n########## PROCESS START " + now() + " ##########\n" + header);
            hookPreviousHandler();
            mark("A attachBaseContext enter");
        } catch (Throwable t) {
            // 失败时静默忽略，不影响启动
        }
    }

    private static void hookPreviousHandler() {
        // Captured before being replaced so every crash still reaches the earlier handler.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                // The log is written before delegating, so the record is on disk even when the
                // earlier handler ends the process; logging errors are swallowed so delegation
                // always happens.
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append("\n===== JAVA CRASH ").append(now()).append(" =====\n");
                    sb.append("thread=").append(thread == null ? "?" : thread.getName()).append('\n');
                    sb.append(header);
                    sb.append(stackOf(e)).append('\n');
                    append(sb.toString());
                    mark("!!JAVA CRASH " + e.getClass().getName() + ": " + e.getMessage());
                } catch (Throwable ignored) {
                }
                // With no earlier handler, nothing further runs here.
                if (prev != null) {
                    prev.uncaughtException(thread, e);
                }
            }
        });
    }

    public static void mark(String s) {
        // Silently does nothing before install(); each written line gets a timestamp and two
        // spaces.
        if (!installed) {
            return;
        }
        try {
            append(now() + "  " + s + "\n");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Does not check installed; before install() the target list is empty, so append() writes
     * nothing. A null throwable is ignored.
     */
    public static void catchThrowable(String where, Throwable e) {
        if (e == null) {
            return;
        }
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("\n===== CAUGHT ").append(now()).append(" @ ").append(where).append(" =====\n");
            sb.append(header);
            sb.append(stackOf(e)).append('\n');
            append(sb.toString());
            mark("!!CAUGHT@ " + where + " " + e.getClass().getName() + ": " + e.getMessage());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Called before install(), this installs with a null context: each context call fails inside
     * its own try block, so only the shared-storage target is added and the header shows package=?
     * and versionName=?.
     */
    public static void save(String k, String v) {
        if (!installed) {
            install(null);
        }
        mark("save(" + k + "): " + (v == null ? "null" : v));
    }

    /**
     * Logs only the key; the value is not written.
     */
    public static void saveLatest(String k, String v) {
        if (!installed) {
            install(null);
        }
        mark("saveLatest(" + k + ")");
    }

    public static String stack(Throwable t) {
        return stackOf(t);
    }

    /**
     * 看门狗：每 3 秒向主线程 post 一次 pong，
     * pong 超过 8 秒未更新即倾倒全部线程栈（两次倾倒至少间隔 20 秒）
     */
    public static void startWatchdog() {
        if (watchdogStarted) {
            return;
        }
        watchdogStarted = true;
        // Starting from now keeps the first check from reading an uptime-sized stall against the
        // initial 0.
        lastPong = SystemClock.uptimeMillis();
        lastDumpAt = 0L;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    try {
                        // Each cycle posts a fresh pong; a blocked main thread leaves lastPong
                        // stale.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                lastPong = SystemClock.uptimeMillis();
                            }
                        });
                    } catch (Throwable e) {
                        // If posting throws, the watchdog thread ends and is not restarted, since
                        // watchdogStarted stays true.
                        return;
                    }
                    // Measured right after posting, so it reflects earlier pongs: if the main
                    // thread blocks just after a pong, checks about 3, 6 and 9 s later see roughly
                    // 3000, 6000 and 9000 ms, and the third one dumps.
                    long stall = SystemClock.uptimeMillis() - lastPong;
                    long now = System.currentTimeMillis();
                    // The stall uses uptime and the 20 s spacing uses wall-clock time; each
                    // difference stays within one clock.
                    if (stall > 8000 && (now - lastDumpAt) > 20000) {
                        lastDumpAt = now;
                        mark("!!MAIN UNRESPONSIVE " + stall + "ms, dumping all threads");
                        dumpAllThreads();
                    }
                }
            }
        }, "readw-watchdog");
        // Daemon, so this thread never keeps the process alive.
        t.setDaemon(true);
        t.start();
        mark("WATCHDOG started");
    }

    /**
     * 低频快照：在 20s/50s/110s 时各倾倒一次全部线程栈
     */
    public static void scheduleSnapshots() {
        // No started flag here, so each call starts another thread with its own three dumps.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                long[] at = {20000, 50000, 110000};
                long last = 0;
                for (long target : at) {
                    try {
                        // Sleeps only the gap to the next target, 20000 then 30000 then 60000 ms,
                        // landing at 20 s, 50 s and 110 s after the call.
                        Thread.sleep(target - last);
                    } catch (InterruptedException e) {
                        return;
                    }
                    last = target;
                    mark("SNAPSHOT " + (target / 1000) + "s");
                    dumpAllThreads();
                }
            }
        }, "readw-snapshot");
        t.setDaemon(true);
        t.start();
        mark("SNAPSHOT scheduled");
    }

    public static void dumpAllThreads() {
        if (!installed) {
            return;
        }
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("===== THREAD DUMP ").append(now()).append(" =====\n");
            Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
            for (Map.Entry<Thread, StackTraceElement[]> en : all.entrySet()) {
                Thread th = en.getKey();
                sb.append("--- ").append(th.getName())
                        .append(" state=").append(th.getState()).append('\n');
                StackTraceElement[] st = en.getValue();
                // Each stack is capped at 60 frames, e.g. a 75-frame stack prints 60 lines and
                // "... 15 more".
                int n = st.length > 60 ? 60 : st.length;
                for (int i = 0; i < n; i++) {
                    sb.append("    at ").append(st[i]).append('\n');
                }
                if (st.length > n) {
                    sb.append("    ... ").append(st.length - n).append(" more\n");
                }
            }
            sb.append("===== END THREAD DUMP =====\n");
            append(sb.toString());
        } catch (Throwable ignored) {
        }
    }

    // ---------- 内部工具 ----------

    private static void resolveTargets(Context app) {
        // Clearing first means a repeat call keeps only the newly resolved targets.
        TARGETS.clear();
        try {
            File ext = app.getExternalFilesDir(null);
            if (ext != null) {
                if (!ext.exists()) {
                    ext.mkdirs();
                }
                // Each directory is created if absent; the target is added even when mkdirs fails,
                // and append() then just fails for it.
                TARGETS.add(new File(ext, FILE_NAME));
            }
        } catch (Throwable ignored) {
        }
        try {
            File priv = app.getFilesDir();
            if (priv != null) {
                if (!priv.exists()) {
                    priv.mkdirs();
                }
                TARGETS.add(new File(priv, FILE_NAME));
            }
        } catch (Throwable ignored) {
        }
        try {
            File sd = new File(Environment.getExternalStorageDirectory(), "mctools");
            if (!sd.exists()) {
                sd.mkdirs();
            }
            TARGETS.add(new File(sd, FILE_NAME));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Opens, appends and closes each target on every call, so each entry is flushed at once; a
     * failing target is skipped without affecting the others. Bytes use the platform default
     * charset.
     */
    private static void append(String s) {
        byte[] data = s.getBytes();
        for (int i = 0; i < TARGETS.size(); i++) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(TARGETS.get(i), true);
                out.write(data);
                out.flush();
            } catch (Throwable ignored) {
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private static String buildHeader(Context app) {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("package=").append(app.getPackageName()).append('\n');
        } catch (Throwable e) {
            sb.append("package=?\n");
        }
        sb.append("versionName=").append(versionName(app)).append('\n');
        try {
            PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            // versionCode is left out entirely when the lookup fails.
            sb.append("versionCode=").append(pi.versionCode).append('\n');
        } catch (Throwable ignored) {
        }
        sb.append("uid=").append(android.os.Process.myUid()).append(" pid=").append(android.os.Process.myPid()).append('\n');
        sb.append("process=").append(currentProcessName()).append('\n');
        sb.append("device=").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
            .append(" android=").append(Build.VERSION.RELEASE)
            .append(" sdk=").append(Build.VERSION.SDK_INT).append('\n');
        return sb.toString();
    }

    private static String versionName(Context app) {
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (Throwable e) {
            return "?";
        }
    }

    /** 从 /proc/self/cmdline 读取当前进程名 */
    public static String currentProcessName() {
        // /proc/self/cmdline holds NUL-separated arguments; the name is the bytes before the first
        // NUL within the first 256 read, or all bytes read if none is NUL.
        try {
            byte[] buf = new byte[256];
            FileInputStream in = new FileInputStream("/proc/self/cmdline");
            int n = in.read(buf);
            in.close();
            if (n > 0) {
                int end = 0;
                while (end < n && buf[end] != 0) {
                    end++;
                }
                return new String(buf, 0, end, "UTF-8");
            }
        } catch (Throwable ignored) {
        }
        // "?" on an empty read or any error.
        return "?";
    }

    private static String stackOf(Throwable t) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            pw.flush();
            String s = sw.toString();
            // Capped at 20000 characters to bound the size of each entry.
            return s.length() > 20000 ? s.substring(0, 20000) : s;
        } catch (Throwable e) {
            // Falls back to the throwable's toString(), or "null" for a null argument.
            return String.valueOf(t);
        }
    }

    private static String now() {
        // A new formatter per call, so the watchdog, snapshot and main threads share no formatter
        // state; the stamp has no year.
        return new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }
}
