package com.selbezo.util;

public class AppPreferences {
}
