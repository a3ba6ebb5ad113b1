package com.selbezo.app.util;

public class DimensionUtil {
}
