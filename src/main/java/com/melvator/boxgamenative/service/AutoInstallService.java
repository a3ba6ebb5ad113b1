package com.melvator.boxgamenative.service;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import java.util.HashSet;
import java.util.Set;

/**
 * The accessibility service of the installer screens; it keeps the names of the games whose
 * install is under way, and a game once installed leaves the list.
 */
public class AutoInstallService extends AccessibilityService {
    private static final Set<String> whiteList = new HashSet<>();

    public static void removeInstalledWhiteList(String appName) {
        synchronized (whiteList) {
            whiteList.remove(appName);
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
