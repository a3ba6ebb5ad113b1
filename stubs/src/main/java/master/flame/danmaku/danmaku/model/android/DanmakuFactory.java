// Part of the DanmakuFlameMaster stand-in (library not served): makes a comment of a given type
// (scrolling ones stay 4 s on screen, fixed ones 3 s); an unknown type gives none.
package master.flame.danmaku.danmaku.model.android;

import master.flame.danmaku.danmaku.model.d;

public class DanmakuFactory {
    public static final long SCROLL_DURATION = 4000;
    public static final long FIXED_DURATION = 3000;

    public d a(int type) {
        switch (type) {
            case d.TYPE_SCROLL_RL:
            case d.TYPE_SCROLL_LR:
                return new d(type, SCROLL_DURATION);
            case d.TYPE_FIX_TOP:
            case d.TYPE_FIX_BOTTOM:
                return new d(type, FIXED_DURATION);
            default:
                return null;
        }
    }

    public d a(int type, DanmakuContext context) {
        d danmaku = a(type);
        if (danmaku != null && context != null) {
            danmaku.F = context.s;
        }
        return danmaku;
    }
}
