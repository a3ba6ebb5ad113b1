// Part of the DanmakuFlameMaster stand-in (library not served): the clock the comments are timed on.
package master.flame.danmaku.danmaku.model;

public class DanmakuTimer {
    public long currMillisecond;
}
