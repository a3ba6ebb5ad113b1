package com.norratia.android.config;

import com.norratia.android.core.SizeConfig;
import com.norratia.android.server.model.sdk.DimensionsModel;

import java.util.List;

/**
 * How the SDK records on this device: whether it may, at what sizes, bit rates and frame rates,
 * and with which capture paths. Sizes and rates come in pairs: primary for the video, the other
 * for the thumbnail stream.
 */
public abstract class DeviceRule {
    public abstract boolean isRecordingEnabled();

    /** Whether the game's GL renderer can be recorded from. */
    public abstract boolean isDeviceAllowed(String renderer, String vendor, String version);

    public abstract int getWidth(boolean primary);

    public abstract int getWidthOrDefault(boolean primary, int defaultValue);

    public abstract int getHeight(boolean primary);

    public abstract int getHeightOrDefault(boolean primary, int defaultValue);

    public abstract int getBitrate(boolean primary, int value);

    public abstract int getFrameRate(boolean primary, int value);

    public abstract List<DimensionsModel> getSupportedDimensions(DimensionsModel model);

    public abstract boolean isMicrophoneEnabled();

    public abstract boolean isCameraEnabled();

    public abstract boolean isUnsupported();

    public abstract boolean isWatermarkEnabled();

    public abstract boolean isHardwareEncoding();

    public abstract String getPlatformName();

    public abstract SizeConfig getFrameSize();

    public abstract boolean isInitRequired();
}
