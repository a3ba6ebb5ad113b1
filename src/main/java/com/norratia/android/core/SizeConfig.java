package com.norratia.android.core;

/**
 * The encoder a device records with: its name (null for the first that takes the mime type), the
 * mime type and the input colour format (-1 for the encoder's own choice).
 */
public class SizeConfig {
    public final String encoderName;
    public final String mimeType;
    public final int colorFormat;

    public SizeConfig(String encoderName, String mimeType, int colorFormat) {
        this.encoderName = encoderName;
        this.mimeType = mimeType;
        this.colorFormat = colorFormat;
    }
}
