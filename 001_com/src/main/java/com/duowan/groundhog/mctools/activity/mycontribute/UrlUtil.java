package com.duowan.groundhog.mctools.activity.mycontribute;

import com.selbezo.netapi.http.HttpEngine;

/**
 * Addresses of the app's site pages.
 */
public class UrlUtil {
    /** The site page at this path (on this machine's server when HttpEngine.serverHost is set). */
    public static String getFullUrl(String path) {
        return HttpEngine.toServer("http://portal.boxgames.example" + path);
    }
}
