// Part of the DanmakuFlameMaster stand-in (library not served): one comment over the video (the
// callers' obfuscated name `d`), its text, time, look and the line it takes on screen.
package master.flame.danmaku.danmaku.model;

public class d {
    public static final int TYPE_SCROLL_RL = 1;
    public static final int TYPE_FIX_BOTTOM = 4;
    public static final int TYPE_FIX_TOP = 5;
    public static final int TYPE_SCROLL_LR = 6;

    public final int type;
    /** How long it stays on screen, in ms. */
    public final long duration;
    /** The text. */
    public CharSequence b;
    /** Text size in px (before the context's scale). */
    public float j;
    /** Text colour. */
    public int e;
    /** Shadow or outline colour. */
    public int h;
    /** Border colour (0: no border). */
    public int i;
    /** Padding around the text, in px. */
    public int l;
    /** Priority. */
    public int m;
    /** Sent live (by the user, now). */
    public boolean w;
    /** The context's flags when it was made. */
    public int F;

    private long time;
    private DanmakuTimer timer;
    /** The screen line it was given, -1 before it is laid out, -2 when no line was free. */
    public int line = -1;
    /** Its measured width on screen. */
    public float width;

    public d(int type, long duration) {
        this.type = type;
        this.duration = duration;
    }

    /** Sets its time in the video, in ms. */
    public void d(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public void a(DanmakuTimer timer) {
        this.timer = timer;
    }

    /** True while the clock (its timer's, or the one given) is within its time on screen. */
    public boolean isShownAt(long now) {
        return now >= time && now < time + duration;
    }
}
