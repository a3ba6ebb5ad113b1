package com.selbezo.util;

public class FileSizeUtil {
}
