// Part of the DanmakuFlameMaster stand-in (library not served): the comments of a video, in time
// order (the callers' obfuscated name `model.android.d`).
package master.flame.danmaku.danmaku.model.android;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.danmaku.model.l;

public class d implements l {
    private final List<master.flame.danmaku.danmaku.model.d> list = new ArrayList<master.flame.danmaku.danmaku.model.d>();
    private final Object lock = new Object();

    public void a(master.flame.danmaku.danmaku.model.d danmaku) {
        synchronized (lock) {
            int at = list.size();
            while (at > 0 && list.get(at - 1).getTime() > danmaku.getTime()) {
                at--;
            }
            list.add(at, danmaku);
        }
    }

    public Object f() {
        return lock;
    }

    public List<master.flame.danmaku.danmaku.model.d> items() {
        synchronized (lock) {
            return new ArrayList<master.flame.danmaku.danmaku.model.d>(list);
        }
    }
}
