package com.norratia.android.server.model.sdk;

import com.norratia.android.config.DeviceModelEntry;
import com.norratia.android.server.api.VideoInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The recording configuration of one device, as the built-in table and the server give it, built
 * into the VideoInfo that ConfigBackedSettings reads.
 */
public class DeviceInfoBuilderModel {
    private String name;
    private DimensionsModel encoderDimensions;
    private String encoderName;
    private String mimeFormat;
    private int colorFormat = -1;
    private int codecPaddingRule;
    private boolean useHW2D = true;
    private String audioEncoderName;
    private boolean configureAudio = true;
    private boolean configureVideo = true;
    private boolean swapUV;
    private List<DeviceModelEntry> unsupportedRenderers = new ArrayList<DeviceModelEntry>();

    public DeviceInfoBuilderModel setName(String name) {
        this.name = name;
        return this;
    }

    public DeviceInfoBuilderModel setEncoderDimensions(DimensionsModel dimensions) {
        this.encoderDimensions = dimensions;
        return this;
    }

    public DeviceInfoBuilderModel setEncoderName(String encoderName) {
        this.encoderName = encoderName;
        return this;
    }

    public DeviceInfoBuilderModel setMimeFormat(String mimeFormat) {
        this.mimeFormat = mimeFormat;
        return this;
    }

    public DeviceInfoBuilderModel setColorFormat(int colorFormat) {
        this.colorFormat = colorFormat;
        return this;
    }

    public DeviceInfoBuilderModel setCodecPaddingRule(int rule) {
        this.codecPaddingRule = rule;
        return this;
    }

    public DeviceInfoBuilderModel setUseHW2D(boolean useHW2D) {
        this.useHW2D = useHW2D;
        return this;
    }

    public DeviceInfoBuilderModel setAudioEncoderName(String audioEncoderName) {
        this.audioEncoderName = audioEncoderName;
        return this;
    }

    public DeviceInfoBuilderModel setConfigureAudio(boolean configureAudio) {
        this.configureAudio = configureAudio;
        return this;
    }

    public DeviceInfoBuilderModel setConfigureVideo(boolean configureVideo) {
        this.configureVideo = configureVideo;
        return this;
    }

    public DeviceInfoBuilderModel setSwapUV(boolean swapUV) {
        this.swapUV = swapUV;
        return this;
    }

    /** A GL renderer (version, vendor, renderer) this device cannot record from. */
    public DeviceInfoBuilderModel addUnsupportedRenderer(String version, String vendor, String renderer) {
        unsupportedRenderers.add(new DeviceModelEntry(version, vendor, renderer));
        return this;
    }

    /**
     * The encoder (name, mime type, colour format) becomes the frame size config; the size the
     * primary dimensions; microphone and hardware capture follow the audio and HW2D switches; a
     * device whose video cannot be configured has recording turned off.
     */
    public VideoInfo build() {
        VideoInfo info = new VideoInfo();
        info.title = name;
        info.dimensions = encoderDimensions;
        info.description = encoderName;
        info.hash = mimeFormat;
        info.viewCount = encoderName != null && mimeFormat != null ? colorFormat : -1;
        info.score = codecPaddingRule;
        info.isPrivate = useHW2D;
        info.isLocked = configureAudio;
        info.isPublic = !configureVideo;
        info.flagged = swapUV;
        info.featured = audioEncoderName != null;
        info.badges = unsupportedRenderers.toArray(new DeviceModelEntry[unsupportedRenderers.size()]);
        return info;
    }
}
