package com.selbezo.util;

import android.content.Context;

import java.util.Map;

/**
 * Usage statistics under the names the screens use; every form reports through UmengReportData.
 * The three-argument forms take a description (eventId may carry a parameter after a "/", e.g.
 * "addBaike/动态"), an attribute map, or null; the four-argument forms one attribute key and value.
 */
public class StatisticsUtil {

    @SuppressWarnings("unchecked")
    private static void event(Context context, String eventId, Object extra) {
        if (extra instanceof Map) {
            UmengReportData.onCustomEvent(context, eventId, (Map<String, String>) extra);
        } else {
            UmengReportData.onEvent(context, eventId, extra == null ? null : extra.toString());
        }
    }

    private static void event(Context context, String eventId, String key, String value) {
        UmengReportData.onCustomEvent(context, eventId, key, value);
    }

    public static void onEvent(Context context, String eventId, Object extra) {
        event(context, eventId, extra);
    }

    public static void logEvent(Context context, String eventId, Object extra) {
        event(context, eventId, extra);
    }

    public static void logError(Context context, String eventId, Object extra) {
        event(context, eventId, extra);
    }

    public static void onEventLabel(Context context, String eventId, Object extra) {
        event(context, eventId, extra);
    }

    public static void onEventMap(Context context, String eventId, Object extra) {
        event(context, eventId, extra);
    }

    public static void onEventWithLabel(Context context, String eventId, Object extra) {
        event(context, eventId, extra);
    }

    public static void onEventWithParams(Context context, String eventId, Object extra) {
        event(context, eventId, extra);
    }

    public static void recordError(Context context, String eventId, Object extra) {
        event(context, eventId, extra);
    }

    public static void recordEvent(Context context, String eventId, Object extra) {
        event(context, eventId, extra);
    }

    public static void report(Context context, String eventId, Object extra) {
        event(context, eventId, extra);
    }

    public static void reportCustomEvent(Context context, String eventId, Object extra) {
        event(context, eventId, extra);
    }

    public static void reportEvent(Context context, String eventId, Object extra) {
        event(context, eventId, extra);
    }

    public static void onEvent(Context context, String eventId, String key, String value) {
        event(context, eventId, key, value);
    }

    public static void logEvent(Context context, String eventId, String key, String value) {
        event(context, eventId, key, value);
    }

    public static void logEventParam(Context context, String eventId, String key, String value) {
        event(context, eventId, key, value);
    }

    public static void onEventValue(Context context, String eventId, String key, String value) {
        event(context, eventId, key, value);
    }

    public static void onEventWithAttribute(Context context, String eventId, String key, String value) {
        event(context, eventId, key, value);
    }

    public static void onEventWithParam(Context context, String eventId, String key, String value) {
        event(context, eventId, key, value);
    }

    public static void report(Context context, String eventId, String key, String value) {
        event(context, eventId, key, value);
    }

    public static void reportEvent(Context context, String eventId, String key, String value) {
        event(context, eventId, key, value);
    }

}
