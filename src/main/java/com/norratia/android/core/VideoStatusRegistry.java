/*
 * Keeps a process-wide list of listeners with no duplicates and tells each one whether a joined
 * recording is ready. Adding and removing lock the class; notifyReady takes a snapshot under that
 * same lock and then calls the listeners outside it.
 */
package com.norratia.android.core;

import com.norratia.android.VideoStatusListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The VideoStatusListeners waiting for a recording to be joined into a shareable video.
 */
public final class VideoStatusRegistry {
    private static final List<VideoStatusListener> listeners = new ArrayList<VideoStatusListener>();

    public static synchronized void addListener(VideoStatusListener listener) {
        // contains uses the listener's equals, so registering the same listener twice leaves one
        // entry and gives one callback.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static synchronized void removeListener(VideoStatusListener listener) {
        listeners.remove(listener);
    }

    public static void notifyReady(ClipSet video) {
        List<VideoStatusListener> copy;
        synchronized (VideoStatusRegistry.class) {
            // Copying under the lock lets a listener add or remove listeners from inside its
            // callback without a ConcurrentModificationException, and a slow callback does not
            // block registration.
            copy = new ArrayList<VideoStatusListener>(listeners);
        }
        for (VideoStatusListener listener : copy) {
            // ready is read again for each listener, and a set that is not ready goes to
            // localVideoFailed.
            if (video.ready) {
                listener.localVideoReady(video);
            } else {
                listener.localVideoFailed(video);
            }
        }
    }
}
