/*
 * Repairs a first screen whose pager never got an adapter, for the one activity whose class name
 * ends in ".activity.MainActivity". schedule() arms a pre-draw check plus delayed checks at 0.12
 * s, 2.5 s and 6 s on the main looper. Each check reads the activity's private viewPager field by
 * reflection and, when no adapter is set, heal() invokes the private initViewPager() method. A
 * successful heal notifies the application, restores the page preload after 1.5 s and calls
 * Readw_tail() after 2.5 s. Static flags shared by these callbacks limit scheduling to one run per
 * process and stop further heals once one succeeds, and each step is logged through
 * ReadwCrashCatcher.
 */
package com.duowan.groundhog.mctools;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.selbezo.base.BaseApp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 主界面首屏修复：
 *   1) 首帧绘制前及若干时间点检查 MainActivity 的 ViewPager（字段 viewPager）是否已有 adapter
 *   2) 没有则通过反射调用 MainActivity.initViewPager()
 *   3) 成功后延时反射调用 MainActivity.Readw_tail()
 * 全程通过 ReadwCrashCatcher 记录状态。
 */
public final class ReadwBootFix {

    /**
     * Set by the first accepted schedule() call and never cleared, so later activities, even a
     * recreated MainActivity, get no checks.
     */
    private static volatile boolean scheduled = false;
    /**
     * True after a heal that left an adapter in place; the 0.12 s and 2.5 s checks skip healing
     * while it is set, but a failed heal stores false and lets the next check try again.
     */
    private static volatile boolean healed = false;
    /**
     * Raised only for the span of the reflective initViewPager() call in heal(); Readw_takeDefer()
     * consumes it.
     */
    private static volatile boolean deferArmed = false;

    private ReadwBootFix() {}

    /**
     * Returns without effect for null, for any activity not matching the name suffix, and for
     * every call after the first accepted one.
     */
    public static void schedule(final Activity activity) {
        if (activity == null || scheduled) {
            return;
        }
        String name = activity.getClass().getName();
        // Matches by suffix of the runtime class name, so "x.y.activity.MainActivity" qualifies
        // but a class named MainActivityEx does not.
        if (name == null || !name.endsWith(".activity.MainActivity")) {
            return;
        }
        // Set before any hook is installed, so a second call while these are still pending returns
        // at once.
        scheduled = true;
        // All callbacks run on the main looper, where the view and pager calls below must run.
        final Handler handler = new Handler(Looper.getMainLooper());

        // 首帧绘制前检查一次，缺 adapter 时立即修复
        try {
            final View decor = activity.getWindow().getDecorView();
            // Fires before the first frame is drawn; the listener removes itself, so later frames
            // do not repeat the check.
            decor.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    try {
                        decor.getViewTreeObserver().removeOnPreDrawListener(this);
                    } catch (Throwable ignored) {
                    }
                    // Posted rather than run inline, so initViewPager() is not invoked while the view tree is
                    // mid-traversal.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (hasAdapter(activity)) {
                                    return;
                                }
                                boolean ok = heal(activity);
                                healed = ok;
                                ReadwCrashCatcher.mark("UI[preDraw] adapter=" + ok);
                            } catch (Throwable e) {
                                ReadwCrashCatcher.catchThrowable("UI[preDraw]", e);
                            }
                        }
                    });
                    // Returning true lets the frame draw; the repair itself happens in the posted
                    // task.
                    return true;
                }
            });
        } catch (Throwable t) {
            ReadwCrashCatcher.catchThrowable("UI preDraw hook", t);
        }

        // 兜底检查时间点，最后一次只记录不修复
        post(handler, 120, activity, "0.12s", true);
        post(handler, 2500, activity, "2.5s", true);
        post(handler, 6000, activity, "6s", false);
    }

    /**
     * Each delay counts from the schedule() call, not from the previous check, so the three checks
     * land at about 120, 2500 and 6000 ms.
     */
    private static void post(final Handler handler, long delayMs, final Activity activity,
                             final String tag, final boolean heal) {
        try {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean hasAdapter = hasAdapter(activity);
                        ReadwCrashCatcher.mark("UI[" + tag + "] adapter=" + hasAdapter);
                        // Heals only when the pager lacks an adapter, this check is allowed to
                        // heal, and no earlier heal succeeded.
                        if (!hasAdapter && heal && !healed) {
                            healed = heal(activity);
                        }
                        // The state dump is always written at 0.12 s and 6 s, and at 2.5 s only
                        // when the adapter is missing.
                        if (!hasAdapter || "0.12s".equals(tag) || "6s".equals(tag)) {
                            dumpState(activity, tag);
                        }
                    } catch (Throwable e) {
                        ReadwCrashCatcher.catchThrowable("UI[" + tag + "]", e);
                    }
                }
            }, delayMs);
        } catch (Throwable t) {
            ReadwCrashCatcher.catchThrowable("UI post", t);
        }
    }

    /**
     * Looks the field up on the runtime class only, since getDeclaredField does not search
     * superclasses; any failure, such as a missing field, yields null.
     */
    private static Object pager(Activity activity) {
        try {
            Field f = activity.getClass().getDeclaredField("viewPager");
            f.setAccessible(true);
            return f.get(activity);
        } catch (Throwable t) {
            return null;
        }
    }

    private static boolean hasAdapter(Activity activity) {
        Object v = pager(activity);
        // A null or non-ViewPager field value counts as "no adapter", so heal() may still be
        // attempted in that case.
        if (!(v instanceof ViewPager)) {
            return false;
        }
        try {
            return ((ViewPager) v).getAdapter() != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 仅在 heal() 调用 initViewPager() 期间返回一次 true，并随即清除标记 */
    public static boolean Readw_takeDefer() {
        // One-shot: the first caller while armed gets true and disarms it, so later calls in the
        // same initViewPager() run get false.
        if (deferArmed) {
            deferArmed = false;
            ReadwCrashCatcher.mark("S defer tail (first-screen path)");
            return true;
        }
        return false;
    }

    /**
     * 反射调用 MainActivity.initViewPager() 重建首屏；成功后安排 Readw_tail、通知 BaseApp，
     * 并在 1.5 秒后把 ViewPager 预加载恢复为 5 页。
     */
    private static boolean heal(final Activity activity) {
        boolean ok = false;
        ReadwCrashCatcher.mark("HEAL start: invoke MainActivity.initViewPager()");
        final Object p = pager(activity);
        try {
            // 先把预加载降到 1 页
            if (p instanceof ViewPager) {
                // With a limit of 1 the pager keeps only one page on each side of the current one
                // while initViewPager() rebuilds it; the warm-up below raises it again.
                try { ((ViewPager) p).setOffscreenPageLimit(1); } catch (Throwable ignored) {}
            }
            // Must be set before invoke so code reached from initViewPager() can observe it through
            // Readw_takeDefer.
            deferArmed = true; // initViewPager() 执行期间允许 Readw_takeDefer 返回 true
            Method m = activity.getClass().getDeclaredMethod("initViewPager");
            m.setAccessible(true);
            m.invoke(activity);
            // Cleared right after the call so Readw_takeDefer() outside initViewPager() returns
            // false; the catch block clears it too when the invoke throws.
            deferArmed = false;

            // Success is judged only by the adapter being present afterwards. The return value of
            // initViewPager() is not consulted.
            ok = hasAdapter(activity);
            ReadwCrashCatcher.mark("HEAL ok: adapter=" + ok);
            if (!ok) {
                // Without an adapter the tail, the application notice and the warm-up are all
                // skipped.
                return false;
            }
            // The tail runs 2500 ms later and the warm-up 1500 ms later, so a heal at the 2.5 s
            // check gives warm-up near 4.0 s and tail near 5.0 s.
            scheduleTail(activity);
        } catch (Throwable t) {
            deferArmed = false;
            ReadwCrashCatcher.catchThrowable("HEAL initViewPager()", t);
            return false;
        }
        // 通知应用主页任务已完成
        try {
            Application app = activity.getApplication();
            // The notice is sent only when the application is a BaseApp; any other application
            // class gets nothing.
            if (app instanceof BaseApp) {
                ((BaseApp) app).Readw_markTask0Done();
            }
        } catch (Throwable ignored) {}
        // 1.5 秒后把预加载拉回 5 页并刷新 adapter
        try {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A finishing activity is left untouched.
                        if (activity.isFinishing()) {
                            return;
                        }
                        // Acts on p, the field value read before initViewPager() ran.
                        if (p instanceof ViewPager) {
                            ViewPager vp = (ViewPager) p;
                            vp.setOffscreenPageLimit(5);
                            if (vp.getAdapter() != null) {
                                // Asks the pager to refresh its pages now that up to five on each
                                // side may be kept.
                                vp.getAdapter().notifyDataSetChanged();
                            }
                            ReadwCrashCatcher.mark("HEAL warmup: offscreen back to 5");
                        }
                    } catch (Throwable e) {
                        ReadwCrashCatcher.catchThrowable("HEAL warmup", e);
                    }
                }
            }, 1500);
        } catch (Throwable ignored) {}
        return ok;
    }

    /**
     * Runs Readw_tail() by reflection 2500 ms later on the main looper unless the activity is
     * finishing; lookup uses the runtime class's own declared methods, and any failure is logged
     * rather than thrown.
     */
    private static void scheduleTail(final Activity activity) {
        try {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (activity.isFinishing()) {
                            return;
                        }
                        ReadwCrashCatcher.mark("TAIL start: MainActivity.Readw_tail()");
                        Method m = activity.getClass().getDeclaredMethod("Readw_tail");
                        m.setAccessible(true);
                        m.invoke(activity);
                        ReadwCrashCatcher.mark("TAIL ok");
                    } catch (Throwable e) {
                        ReadwCrashCatcher.catchThrowable("TAIL", e);
                    }
                }
            }, 2500);
        } catch (Throwable t) {
            ReadwCrashCatcher.catchThrowable("TAIL schedule", t);
        }
    }

    /**
     * Builds one multi-line block with pager details (or the raw field value when it is not a
     * ViewPager), each non-null support fragment with its added, hidden and view-size state, then
     * the decor view and three levels of its children, written by a single mark().
     */
    private static void dumpState(Activity activity, String tag) {
        StringBuilder sb = new StringBuilder();
        sb.append("===== UI STATE ").append(tag).append(" =====\n");
        Object v = pager(activity);
        if (v instanceof ViewPager) {
            ViewPager vp = (ViewPager) v;
            try {
                sb.append("viewpager adapter=").append(vp.getAdapter())
                        .append(" currentItem=").append(vp.getCurrentItem())
                        .append(" childCount=").append(vp.getChildCount())
                        .append(" size=").append(vp.getWidth()).append('x').append(vp.getHeight())
                        .append(" vis=").append(vp.getVisibility()).append('\n');
            } catch (Throwable ignored) {
            }
        } else {
            sb.append("viewpager = ").append(v).append('\n');
        }
        if (activity instanceof FragmentActivity) {
            try {
                List<Fragment> fs = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
                // A null fragment list is reported as 0 fragments.
                sb.append("fragments=").append(fs == null ? 0 : fs.size()).append('\n');
                if (fs != null) {
                    for (int i = 0; i < fs.size(); i++) {
                        Fragment f = fs.get(i);
                        if (f == null) {
                            continue;
                        }
                        View fv = null;
                        try { fv = f.getView(); } catch (Throwable ignored) {}
                        // Index i is the position in the manager's list, so skipped null entries
                        // leave gaps in the numbering.
                        sb.append("  #").append(i).append(' ').append(f.getClass().getName())
                                .append(" state=").append(f.isAdded() ? "added" : "not-added")
                                .append(" hidden=").append(f.isHidden())
                                .append(" view=").append(fv == null ? "null" :
                                        (fv.getWidth() + "x" + fv.getHeight() + " vis=" + fv.getVisibility()))
                                .append('\n');
                    }
                }
            } catch (Throwable e) {
                sb.append("fragments ERR ").append(e).append('\n');
            }
        }
        try {
            View decor = activity.getWindow().getDecorView();
            sb.append("decor ").append(decor.getClass().getName())
                    .append(" size=").append(decor.getWidth()).append('x').append(decor.getHeight())
                    .append(" vis=").append(decor.getVisibility()).append('\n');
            dumpChildren(activity, sb, decor, "  ", 0);
        } catch (Throwable e) {
            sb.append("decor ERR ").append(e).append('\n');
        }
        sb.append("===== END UI STATE =====\n");
        ReadwCrashCatcher.mark(sb.toString().replace("\n", "\n"));
    }

    /**
     * Recurses at depths 0, 1 and 2 only, so the decor's children, grandchildren and
     * great-grandchildren are listed; each group shows at most its first 12 children, e.g. a group
     * with 20 children prints [0] to [11] while its kids=20 count shows the full total.
     */
    private static void dumpChildren(Activity activity, StringBuilder sb, View view, String indent, int depth) {
        if (depth > 2 || !(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup vg = (ViewGroup) view;
        int n = vg.getChildCount();
        for (int i = 0; i < n && i < 12; i++) {
            View c = vg.getChildAt(i);
            if (c == null) {
                continue;
            }
            String id = "?";
            try {
                // Views without an id print "-"; if the resource name lookup throws, the "?"
                // default stays.
                id = c.getId() == View.NO_ID ? "-" : activity.getResources().getResourceName(c.getId());
            } catch (Throwable ignored) {
            }
            sb.append(indent).append('[').append(i).append("] ")
                    .append(c.getClass().getSimpleName())
                    .append(" id=").append(id)
                    .append(" size=").append(c.getWidth()).append('x').append(c.getHeight())
                    .append(" vis=").append(c.getVisibility());
            if (c instanceof ViewGroup) {
                sb.append(" kids=").append(((ViewGroup) c).getChildCount());
            }
            sb.append('\n');
            // A child that is not a ViewGroup returns at once in the recursive call.
            dumpChildren(activity, sb, c, indent + "  ", depth + 1);
        }
    }
}
