package com.norratia.android;

import java.util.ArrayList;
import java.util.List;

/**
 * The share screens and settings screens that redraw when the voice overlay setting changes, and
 * the share screens that take the result of a share.
 */
public final class AuthListeners {
    private static final List<ShareListener> shareListeners = new ArrayList<ShareListener>();
    private static final List<VoiceOverlayListener> overlayListeners = new ArrayList<VoiceOverlayListener>();

    public interface ShareListener extends UploadListener {
        void onShareResult(int requestId);

        void onPlayerStateChanged();
    }

    public interface VoiceOverlayListener {
        void refresh();
    }

    public static synchronized void addListener(ShareListener listener) {
        if (!shareListeners.contains(listener)) {
            shareListeners.add(listener);
        }
    }

    public static synchronized void removeListener(ShareListener listener) {
        shareListeners.remove(listener);
    }

    public static synchronized void addListener(VoiceOverlayListener listener) {
        if (!overlayListeners.contains(listener)) {
            overlayListeners.add(listener);
        }
    }

    public static synchronized void removeListener(VoiceOverlayListener listener) {
        overlayListeners.remove(listener);
    }

    /** A screen the share screen started for a result (the e-mail chooser: 12345) came back. */
    public static void notifyShareResult(int requestId) {
        List<ShareListener> shares;
        synchronized (AuthListeners.class) {
            shares = new ArrayList<ShareListener>(shareListeners);
        }
        for (ShareListener l : shares) {
            l.onShareResult(requestId);
        }
    }

    /** The voice overlay setting changed. */
    public static void notifyChanged() {
        List<ShareListener> shares;
        List<VoiceOverlayListener> overlays;
        synchronized (AuthListeners.class) {
            shares = new ArrayList<ShareListener>(shareListeners);
            overlays = new ArrayList<VoiceOverlayListener>(overlayListeners);
        }
        for (ShareListener l : shares) {
            l.onPlayerStateChanged();
        }
        for (VoiceOverlayListener l : overlays) {
            l.refresh();
        }
    }
}
