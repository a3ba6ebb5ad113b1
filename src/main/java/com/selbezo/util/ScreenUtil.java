package com.selbezo.util;

/** DensityUtil under the name some screens use. */
public class ScreenUtil extends DensityUtil {
}
