/*
 * Holds the registered UploadListeners and fans each upload event out to all of them, one method
 * per event. Registration is locked on the class, and each event walks a snapshot of the list. The
 * event methods are package-private, and UploadService posts them through a main-thread Handler.
 */
package com.norratia.android;

import com.norratia.android.server.model.sdk.ShareModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The UploadListeners that follow the uploads, and the events UploadService sends them.
 */
public final class ShareEvents {
    private static final List<UploadListener> listeners = new ArrayList<UploadListener>();

    public static synchronized void addListener(UploadListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static synchronized void removeListener(UploadListener listener) {
        listeners.remove(listener);
    }

    /**
     * The copy is made under the lock, and callbacks then run outside it, so a listener may add or
     * remove itself mid-event without breaking the loop.
     */
    private static synchronized List<UploadListener> copy() {
        return new ArrayList<UploadListener>(listeners);
    }

    /**
     * Each listener gets the general start first, then the video start; the voice events are never
     * sent from here.
     */
    static void uploadStarted(String localId, int size) {
        for (UploadListener l : copy()) {
            l.uploadStarted(localId, size);
            l.videoUploadStarted(localId);
        }
    }

    static void receivedVideoId(String localId, String serverId) {
        for (UploadListener l : copy()) {
            l.receivedVideoId(localId, serverId);
        }
    }

    static void uploadProgressed(String localId, float percent) {
        for (UploadListener l : copy()) {
            l.uploadProgressed(localId, percent);
        }
    }

    /**
     * This is the reverse of uploadStarted: the video finish comes first, then the general finish.
     */
    static void uploadFinished(String localId) {
        for (UploadListener l : copy()) {
            l.videoUploadFinished(localId);
            l.uploadFinished(localId);
        }
    }

    static void shareTo(List<ShareModel> shares, String localId, String text) {
        for (UploadListener l : copy()) {
            l.shareTo(shares, localId, text);
        }
    }

    /**
     * Sent last for every upload, whatever its outcome.
     */
    static void uploaderDone(String localId, boolean success) {
        for (UploadListener l : copy()) {
            l.uploaderDone(localId, success);
        }
    }
}
