/*
 * Describes one danma item by content, a font color string, font size, showTime and showType.
 */
package com.selbezo.model.entity.video;

import java.io.Serializable;

public class DanmaItem implements Serializable {
    public String content;
    public String fontColor;
    public int fontSize;
    public long showTime;
    public int showType;
}
