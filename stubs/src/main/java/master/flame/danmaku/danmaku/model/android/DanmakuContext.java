// Part of the DanmakuFlameMaster stand-in (library not served): the settings the comments are
// drawn with (outline or shadow, text scale, opacity, lines per type, overlap per type) and the
// comment factory `u`.
package master.flame.danmaku.danmaku.model.android;

import java.util.HashMap;
import java.util.Map;

public class DanmakuContext {
    /** Makes the comments. */
    public final DanmakuFactory u = new DanmakuFactory();
    /** Flags the comments made now carry. */
    public int s;

    public int styleType = -1;
    /** The outline width, or the shadow radius when the shadow is on. */
    public float styleValue = 3.0f;
    public boolean shadow;
    public float scale = 1.0f;
    public float opacity = 1.0f;
    public int shadowColor;
    public final Map<Integer, Integer> maxLines = new HashMap<Integer, Integer>();
    public final Map<Integer, Boolean> preventOverlap = new HashMap<Integer, Boolean>();

    public static DanmakuContext a() {
        return new DanmakuContext();
    }

    /** The text style: its type and its width (outline) or radius (shadow). */
    public DanmakuContext a(int style, float value) {
        styleType = style;
        styleValue = value;
        return this;
    }

    /** Whether the text gets a shadow instead of an outline. */
    public DanmakuContext a(boolean shadow) {
        this.shadow = shadow;
        return this;
    }

    /** The text size scale. */
    public DanmakuContext b(float scale) {
        this.scale = scale;
        return this;
    }

    /** The opacity, 0 to 1. */
    public DanmakuContext a(float opacity) {
        this.opacity = opacity;
        return this;
    }

    /** The most lines each type takes (types not named: as many as fit). */
    public DanmakuContext a(Map<Integer, Integer> lines) {
        maxLines.clear();
        if (lines != null) {
            maxLines.putAll(lines);
        }
        return this;
    }

    /** The shadow or outline colour of comments that name none. */
    public DanmakuContext a(int color) {
        shadowColor = color;
        return this;
    }

    /** For each type, true: a comment that finds no free line is not shown. */
    public DanmakuContext b(Map<Integer, Boolean> prevent) {
        preventOverlap.clear();
        if (prevent != null) {
            preventOverlap.putAll(prevent);
        }
        return this;
    }
}
