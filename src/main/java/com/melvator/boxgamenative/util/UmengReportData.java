/*
 * Reports analytics events that carry a single key and value.
 */
package com.melvator.boxgamenative.util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class UmengReportData {
    /** An event with one attribute, e.g. ("boxgame_h5_open_naikuai", "param", packageName). */
    public static void onCustomEvent(Context context, String eventId, String key, String value) {
        Map<String, String> map = new HashMap<>();
        // A null key or value goes into the map as it is, since HashMap allows nulls.
        map.put(key, value);
        MobclickAgent.onEvent(context, eventId, map);
    }
}
