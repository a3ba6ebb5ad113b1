package com.selbezo.util;

public class DrawableUtils {
}
