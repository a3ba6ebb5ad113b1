package com.selbezo.pesdk.mcfloat.func;

import java.util.LinkedList;
import java.util.List;

/**
 * The quick-building settings (line, cuboid, ball, note blocks), the history of what was built so
 * the last building can be taken back, and the note block positions waiting to be set.
 */
public class DtBuilding {

    public static class BuildPoint {
        public int x;
        public int y;
        public int z;
    }

    public static boolean allowBuilding = false;
    public static boolean allowMusic = false;
    /** 1 line, 2 cuboid, 3 ball */
    public static int buildType = 0;
    public static int lineLength = 0;
    public static int lineInterval = 0;
    /** 0 along the player's view, 1 up, 2 down */
    public static int lineVertical = 0;
    /** not 0: breaking a block clears the line behind it */
    public static int lineDestroy = 0;
    public static int cuboidLength = 0;
    public static int cuboidWidth = 0;
    public static int cuboidHeight = 0;
    public static int cuboidType = 0;
    public static int ballRadius = 0;
    public static int ballType = 0;
    public static int musicData = 0;
    public static boolean requestRevokeBuildingOnce = false;

    private static final LinkedList<List<BuildPoint>> history = new LinkedList<List<BuildPoint>>();
    private static final LinkedList<BuildPoint> musicBoxPos = new LinkedList<BuildPoint>();

    public static synchronized void addHistory(List<BuildPoint> points) {
        history.add(points);
    }

    /** Takes the last building off the history; null when there is none. */
    public static synchronized List<BuildPoint> getLastBuilding() {
        return history.isEmpty() ? null : history.removeLast();
    }

    public static synchronized void addMusicBoxPos(int x, int y, int z) {
        BuildPoint bp = new BuildPoint();
        bp.x = x;
        bp.y = y;
        bp.z = z;
        musicBoxPos.add(bp);
    }

    /** Takes the next waiting note block position; null when none waits. */
    public static synchronized BuildPoint getMusicBoxPos() {
        return musicBoxPos.poll();
    }
}
