package com.selbezo.util;

public class KeyUtils {
}
