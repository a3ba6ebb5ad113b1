// Part of the DanmakuFlameMaster stand-in (library not served): a set of comments, kept in time
// order (the callers' obfuscated name `l`).
package master.flame.danmaku.danmaku.model;

import java.util.List;

public interface l {
    /** Adds a comment in time order. */
    void a(d danmaku);

    /** The lock to hold while changing the set. */
    Object f();

    /** A copy of the comments, in time order. */
    List<d> items();
}
