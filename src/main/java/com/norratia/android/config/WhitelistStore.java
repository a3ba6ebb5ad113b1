/*
 * Collects white and black list rules through the public add methods, each of which goes through
 * add with either a board or a device and an SDK level, -1 meaning all levels. Once finalizeList
 * has been called, later adds are dropped without notice, so every rule must be registered first.
 * findMatchingEntry then reads Build to pick the rule for the running device and returns it, or
 * null.
 */
package com.norratia.android.config;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * The white and black list the developer builds before finalizing it. A device entry matches
 * Build.DEVICE or Build.MODEL, a board entry Build.BOARD; device entries are tried before board
 * entries, and the first match decides.
 */
public class WhitelistStore {
    /**
     * Kept in insertion order, so within each pass of findMatchingEntry the earliest matching
     * entry wins.
     */
    private final List<WhitelistEntry> entries = new ArrayList<WhitelistEntry>();
    /**
     * Once true it stays true, since no method clears it.
     */
    private boolean finalized;

    private void add(String board, String device, int version, boolean white) {
        // A call after finalizeList raises no error and leaves the list unchanged.
        if (!finalized) {
            entries.add(new WhitelistEntry(board, device, version, white));
        }
    }

    public void whitelistBoard(String board) {
        add(board, null, -1, true);
    }

    public void whitelistBoardOnVersion(String board, int version) {
        add(board, null, version, true);
    }

    public void blacklistBoard(String board) {
        add(board, null, -1, false);
    }

    public void blacklistBoardOnVersion(String board, int version) {
        add(board, null, version, false);
    }

    public void whitelistDevice(String device) {
        add(null, device, -1, true);
    }

    public void whitelistDeviceOnVersion(String device, int version) {
        add(null, device, version, true);
    }

    public void blacklistDevice(String device) {
        add(null, device, -1, false);
    }

    public void blacklistDeviceOnVersion(String device, int version) {
        add(null, device, version, false);
    }

    /** No entry is added after this. */
    public void finalizeList() {
        finalized = true;
    }

    /**
     * Two passes over one list let a device entry outrank a board entry added before it. For
     * example, after blacklistBoard("x") then whitelistDevice("y"), a phone whose device is y and
     * whose board is x gets the white device entry.
     */
    public WhitelistEntry findMatchingEntry() {
        for (WhitelistEntry entry : entries) {
            if (entry.device != null && (entry.device.equalsIgnoreCase(Build.DEVICE) || entry.device.equalsIgnoreCase(Build.MODEL))
                    && versionMatches(entry)) {
                return entry;
            }
        }
        for (WhitelistEntry entry : entries) {
            if (entry.board != null && entry.board.equalsIgnoreCase(Build.BOARD) && versionMatches(entry)) {
                return entry;
            }
        }
        // Null when nothing matches, including an empty list, so callers must tell this apart from
        // a black entry.
        return null;
    }

    private static boolean versionMatches(WhitelistEntry entry) {
        // An entry tied to one SDK level matches only that exact Build.VERSION.SDK_INT; there are
        // no ranges.
        return entry.sdkVersion == -1 || entry.sdkVersion == Build.VERSION.SDK_INT;
    }
}
