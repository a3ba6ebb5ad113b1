package com.norratia.android;

import com.norratia.android.core.ClipSet;

/**
 * Told when a recorded clip has been joined and can be shared, or when joining it failed.
 */
public interface VideoStatusListener {
    void localVideoReady(ClipSet video);

    void localVideoFailed(ClipSet video);
}
