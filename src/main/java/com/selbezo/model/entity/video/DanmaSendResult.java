/*
 * Holds a single content string.
 */
package com.selbezo.model.entity.video;

import java.io.Serializable;

public class DanmaSendResult implements Serializable {
    public String content;
}
