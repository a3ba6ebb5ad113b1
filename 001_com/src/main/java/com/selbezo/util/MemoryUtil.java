package com.selbezo.util;

public class MemoryUtil {
}
