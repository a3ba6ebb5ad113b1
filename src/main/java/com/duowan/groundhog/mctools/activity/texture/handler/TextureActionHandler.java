/*
 * Declares Integer constants 0, 1 and 2 and a serializable record pairing a texture pack's title
 * with its path.
 */
package com.duowan.groundhog.mctools.activity.texture.handler;

import java.io.Serializable;

/**
 * 贴图操作
 */
public class TextureActionHandler {
    public static final Integer VALUE_ZERO = 0;

    public static final Integer VALUE_ONE = 1;

    public static final Integer VALUE_TWO = 2;

    /**
     * Non-static inner class, so each instance needs an enclosing TextureActionHandler to be
     * created.
     */
    class TexturePackDesc implements Serializable {

        public TexturePackDesc(String title, String path) {
            this.title = title;
            this.path = path;
        }

        public String title;

        public String path;
    }
}
