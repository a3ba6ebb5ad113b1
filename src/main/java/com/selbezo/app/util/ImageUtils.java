package com.selbezo.app.util;

/** ImageLoader under the name some screens use. */
public class ImageUtils extends ImageLoader {
}
