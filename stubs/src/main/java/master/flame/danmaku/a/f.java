// Stand-in for DanmakuFlameMaster's danmaku view interface (the library is not served by Maven
// Central); the callers use its obfuscated name `f`. Written from the callers' use: a view that
// keeps timed comments and draws those due at its own clock over the video.
package master.flame.danmaku.a;

import master.flame.danmaku.danmaku.a.a_2;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;

public interface f {
    /** True once a parser's comments are loaded. */
    boolean a();

    /** The view's clock, in milliseconds of the video. */
    long getCurrentTime();

    /** Starts the clock at 0 and draws. */
    void c();

    /** Moves the clock to this time (and draws from there). */
    void a(Long time);

    /** Loads the parser's comments with these settings. */
    void a(a_2 parser, DanmakuContext context);

    /** Whether a frame-rate counter is drawn (none is). */
    void b(boolean showFps);

    /** Whether the comments' text is cached as pictures (it is drawn each frame). */
    void a(boolean drawingCache);

    /** Adds a comment (shown when the clock reaches its time). */
    void a(master.flame.danmaku.danmaku.model.d danmaku);

    /** True while paused. */
    boolean b();

    void e(); // resume

    void d(); // pause

    void f(); // release: stop and forget the comments

    void g(); // stop: hide and stop the clock

    boolean isShown();

    void h(); // show again and run the clock
}
