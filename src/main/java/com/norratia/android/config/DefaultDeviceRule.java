/*
 * A DeviceRule with fixed answers. It records only on API 18 and later, at 1280x720 (or 320x180
 * for the non-primary stream), with the microphone on and the camera and watermark off. The
 * "OrDefault", bitrate and frame-rate methods simply return the value they are given. Supported
 * sizes come from halving the given screen size.
 */
package com.norratia.android.config;

import android.os.Build;

import com.norratia.android.core.SizeConfig;
import com.norratia.android.server.model.sdk.DimensionsModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The rule for a device no configuration names: recording at 720p with the hardware encoder and
 * the microphone, at the rates the caller proposes.
 */
public class DefaultDeviceRule extends DeviceRule {
    @Override
    public boolean isRecordingEnabled() {
        // JELLY_BEAN_MR2 is API 18, so older devices never record.
        return !isUnsupported();
    }

    @Override
    public boolean isDeviceAllowed(String renderer, String vendor, String version) {
        return true;
    }

    @Override
    public int getWidth(boolean primary) {
        // Both sizes are 16:9: 1280x720 and a quarter of that, 320x180.
        return primary ? 1280 : 320;
    }

    @Override
    public int getWidthOrDefault(boolean primary, int defaultValue) {
        return defaultValue;
    }

    @Override
    public int getHeight(boolean primary) {
        return primary ? 720 : 180;
    }

    @Override
    public int getHeightOrDefault(boolean primary, int defaultValue) {
        return defaultValue;
    }

    @Override
    public int getBitrate(boolean primary, int value) {
        return value;
    }

    @Override
    public int getFrameRate(boolean primary, int value) {
        return value;
    }

    @Override
    public List<DimensionsModel> getSupportedDimensions(DimensionsModel model) {
        List<DimensionsModel> list = new ArrayList<DimensionsModel>();
        addDimensions(model, list);
        return list;
    }

    /** Adds the screen's own size and its halves down to 320 wide, keeping its aspect ratio. */
    protected void addDimensions(DimensionsModel model, List<DimensionsModel> list) {
        // The loop test uses the unrounded width. For 1366x768 it adds 1366x768, 682x384 and
        // 340x192, then stops at 170.
        for (int width = model.width, height = model.height; width >= 320; width /= 2, height /= 2) {
            // Clearing the low bit rounds each side down to an even number, e.g. 683 becomes 682.
            DimensionsModel size = new DimensionsModel(width & ~1, height & ~1);
            // A size the list already contains, by DimensionsModel's equals, is not added twice.
            if (!list.contains(size)) {
                list.add(size);
            }
        }
    }

    @Override
    public boolean isMicrophoneEnabled() {
        return true;
    }

    @Override
    public boolean isCameraEnabled() {
        return false;
    }

    @Override
    public boolean isUnsupported() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    @Override
    public boolean isWatermarkEnabled() {
        return false;
    }

    @Override
    public boolean isHardwareEncoding() {
        return true;
    }

    @Override
    public String getPlatformName() {
        return Build.MODEL;
    }

    @Override
    public SizeConfig getFrameSize() {
        // "video/avc" is the H.264 MIME type.
        return new SizeConfig(null, "video/avc", -1);
    }

    @Override
    public boolean isInitRequired() {
        return false;
    }
}
