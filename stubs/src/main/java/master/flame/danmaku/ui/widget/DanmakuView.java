// Part of the DanmakuFlameMaster stand-in (library not served): the view over the video that
// keeps the comments and draws, at each frame, those due at its clock: scrolling ones cross the
// view on their line, fixed ones stay at the top or bottom; a comment that finds no free line is
// left out where the context prevents overlap.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import master.flame.danmaku.a.f;
import master.flame.danmaku.danmaku.a.a_2;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.d;
import master.flame.danmaku.danmaku.model.l;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;

public class DanmakuView extends View implements f {
    private final DanmakuTimer timer = new DanmakuTimer();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DanmakuContext context;
    private l danmakus;
    private boolean prepared;
    private boolean started;
    private boolean paused;
    private long position;
    private long base;
    private boolean showFps;
    private boolean drawingCache;

    public DanmakuView(Context context) {
        super(context);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean a() {
        return prepared;
    }

    public long getCurrentTime() {
        if (!started || paused) {
            return position;
        }
        return position + (SystemClock.uptimeMillis() - base);
    }

    public void c() {
        a(Long.valueOf(0));
    }

    public void a(Long time) {
        position = time == null ? 0 : time;
        base = SystemClock.uptimeMillis();
        started = true;
        paused = false;
        if (danmakus != null) {
            for (d danmaku : danmakus.items()) {
                danmaku.line = -1;
            }
        }
        postInvalidate();
    }

    public void a(a_2 parser, DanmakuContext context) {
        this.context = context;
        l loaded = parser.load(context, timer, getResources().getDisplayMetrics().density);
        danmakus = loaded != null ? loaded : new master.flame.danmaku.danmaku.model.android.d();
        prepared = true;
    }

    /**
     * The flag is kept but never read, so no frame-rate counter is ever drawn, unlike
     * DanmakuFlameMaster, whose view draws one when asked.
     */
    public void b(boolean showFps) {
        this.showFps = showFps;
    }

    /**
     * The flag is kept but never read: the text is drawn straight to the canvas each frame, where
     * the library caches it as bitmaps when caching is on.
     */
    public void a(boolean drawingCache) {
        this.drawingCache = drawingCache;
    }

    public void a(d danmaku) {
        if (danmakus != null) {
            danmakus.a(danmaku);
            postInvalidate();
        }
    }

    public boolean b() {
        return paused;
    }

    public void e() {
        if (started && paused) {
            base = SystemClock.uptimeMillis();
            paused = false;
            postInvalidate();
        }
    }

    public void d() {
        if (started && !paused) {
            position = getCurrentTime();
            paused = true;
        }
    }

    public void f() {
        g();
        danmakus = null;
        prepared = false;
    }

    public void g() {
        position = getCurrentTime();
        started = false;
        setVisibility(INVISIBLE);
    }

    public void h() {
        setVisibility(VISIBLE);
        if (prepared && !started) {
            base = SystemClock.uptimeMillis();
            started = true;
            paused = false;
            postInvalidate();
        }
    }

    /**
     * Laying out and drawing both happen here, on the UI thread, once per frame;
     * DanmakuFlameMaster's view runs them from a handler thread of its own.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!prepared || !started || danmakus == null || context == null) {
            return;
        }
        long now = getCurrentTime();
        timer.currMillisecond = now;
        int width = getWidth();
        int height = getHeight();
        Map<Integer, d> lastOnLine = new HashMap<Integer, d>();
        List<d> items = danmakus.items();
        for (d danmaku : items) {
            if (!danmaku.isShownAt(now)) {
                continue;
            }
            paint.setTextSize(danmaku.j * context.scale);
            float lineHeight = paint.getFontSpacing() + 2 * danmaku.l;
            danmaku.width = paint.measureText(danmaku.b.toString()) + 2 * danmaku.l;
            if (danmaku.line == -1) {
                danmaku.line = freeLine(danmaku, items, now, width, height, lineHeight);
            }
            if (danmaku.line < 0) {
                continue;
            }
            float progress = (now - danmaku.getTime()) / (float) danmaku.duration;
            float x;
            float top;
            switch (danmaku.type) {
                case d.TYPE_SCROLL_RL:
                    x = width - progress * (width + danmaku.width);
                    top = danmaku.line * lineHeight;
                    break;
                case d.TYPE_SCROLL_LR:
                    x = -danmaku.width + progress * (width + danmaku.width);
                    top = danmaku.line * lineHeight;
                    break;
                case d.TYPE_FIX_BOTTOM:
                    x = (width - danmaku.width) / 2;
                    top = height - (danmaku.line + 1) * lineHeight;
                    break;
                default:
                    x = (width - danmaku.width) / 2;
                    top = danmaku.line * lineHeight;
                    break;
            }
            draw(canvas, danmaku, x, top, lineHeight);
        }
        if (!paused && isShown()) {
            postInvalidateOnAnimation();
        }
    }

    /** Where it goes: the first line of its kind free at its time; -2 when none is free and overlap is prevented. */
    private int freeLine(d danmaku, List<d> items, long now, int width, int height, float lineHeight) {
        int fit = Math.max(1, (int) (height / lineHeight));
        Integer max = context.maxLines.get(danmaku.type);
        int lines = max != null && max > 0 ? Math.min(max, fit) : fit;
        boolean scroll = danmaku.type == d.TYPE_SCROLL_RL || danmaku.type == d.TYPE_SCROLL_LR;
        for (int line = 0; line < lines; line++) {
            boolean free = true;
            for (d other : items) {
                if (other == danmaku || other.line != line || other.type != danmaku.type || !other.isShownAt(now)) {
                    continue;
                }
                if (scroll) {
                    // free once the one before has wholly come in and this one won't catch it up
                    float moved = (now - other.getTime()) / (float) other.duration * (width + other.width);
                    if (moved < other.width || danmaku.width > other.width) {
                        free = false;
                    }
                } else {
                    free = false;
                }
                if (!free) {
                    break;
                }
            }
            if (free) {
                return line;
            }
        }
        Boolean prevent = context.preventOverlap.get(danmaku.type);
        return prevent != null && prevent ? -2 : 0;
    }

    private void draw(Canvas canvas, d danmaku, float x, float top, float lineHeight) {
        String text = danmaku.b.toString();
        float baseline = top + danmaku.l - paint.ascent();
        int alpha = Math.round(context.opacity * 255);
        int outline = danmaku.h != 0 ? danmaku.h : context.shadowColor;
        if (danmaku.i != 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(danmaku.i);
            canvas.drawRect(x, top, x + danmaku.width, top + lineHeight, paint);
        }
        if (context.shadow) {
            paint.setShadowLayer(context.styleValue, 0, 0, outline);
        } else {
            paint.clearShadowLayer();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(context.styleValue);
            paint.setColor(outline);
            paint.setAlpha(alpha);
            canvas.drawText(text, x + danmaku.l, baseline, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(danmaku.e == 0 ? Color.WHITE : danmaku.e);
        paint.setAlpha(alpha);
        canvas.drawText(text, x + danmaku.l, baseline, paint);
        paint.clearShadowLayer();
    }
}
