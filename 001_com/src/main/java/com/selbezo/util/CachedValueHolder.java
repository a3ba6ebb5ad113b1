package com.selbezo.util;

public class CachedValueHolder {
}
