package com.selbezo.util;

public class ZipUtil {
}
