// Part of the DanmakuFlameMaster stand-in (library not served): the parser that makes a video's
// comments (the callers' obfuscated name `a_2`). The view hands it the settings (`i`), its clock
// (`c`) and the screen's density (`f`, also `c().g()`), then asks b() for the comments.
package master.flame.danmaku.danmaku.a;

import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.l;

public abstract class a_2 {
    /** The screen a parser's comments are sized for. */
    public static class Displayer {
        private final float density;

        public Displayer(float density) {
            this.density = density;
        }

        /** The screen's density. */
        public float g() {
            return density;
        }
    }

    protected DanmakuContext i;
    protected DanmakuTimer c;
    protected float f = 1.0f;
    private Displayer displayer = new Displayer(1.0f);

    /** Makes the comments (null: none). */
    protected abstract l b();

    public Displayer c() {
        return displayer;
    }

    /** Called by the view: takes its settings, clock and screen, and makes the comments. */
    public l load(DanmakuContext context, DanmakuTimer timer, float density) {
        this.i = context;
        this.c = timer;
        this.f = density;
        this.displayer = new Displayer(density);
        return b();
    }
}
