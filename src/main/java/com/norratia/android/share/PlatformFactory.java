/*
 * Creates share targets from the integer target ids the runtime defines. It also keeps one shared
 * instance of the SDK's own account target.
 */
package com.norratia.android.share;

import com.norratia.android.NorratiaRuntime;

/**
 * Makes the share targets the settings name (NorratiaRuntime's TARGET_ ids), and holds the SDK's
 * own account.
 */
public final class PlatformFactory {
    private static final PlatformFactory instance = new PlatformFactory();
    private static final NorratiaTarget norratia = new NorratiaTarget();

    public enum PlatformType {
        NORRATIA
    }

    public static PlatformFactory getInstance() {
        return instance;
    }

    public static NorratiaTarget getTarget() {
        return norratia;
    }

    /**
     * Returns that shared target whatever type is passed, and the enum has a single value.
     */
    public static ShareTarget createForType(PlatformType type) {
        return norratia;
    }

    /**
     * Builds a new target on each call, so state held in one target object is not seen through
     * another. An id with no case returns null, and callers must handle that.
     */
    public static ShareTarget create(int id) {
        switch (id) {
            case NorratiaRuntime.TARGET_YOUTUBE:
                return new YouTubeTarget();
            case NorratiaRuntime.TARGET_FACEBOOK:
                return new FacebookTarget();
            case NorratiaRuntime.TARGET_TWITTER:
                return new TwitterTarget();
            case NorratiaRuntime.TARGET_NICONICO:
                return new NicoNicoTarget();
            case NorratiaRuntime.TARGET_LINE:
                return new LineTarget();
            case NorratiaRuntime.TARGET_KAKAOTALK:
                return new KakaoTalkTarget();
            case NorratiaRuntime.TARGET_EMAIL:
                return new EmailTarget();
            default:
                return null;
        }
    }
}
