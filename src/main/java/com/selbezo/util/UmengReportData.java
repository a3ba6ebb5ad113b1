/*
 * Sends each analytics event to two backends in turn, first MobclickAgent and then
 * LiveStaticsicsSdk, with the same event id and attributes. Events come in three forms: an id with
 * an optional slash-separated parameter plus a description, an id with a map of attributes, or an
 * id with one key-value pair. When no usable attributes are given, both backends get the bare
 * event id. Each method catches any exception and prints its stack trace, so a failure in the
 * first backend also skips the second.
 */
package com.selbezo.util;

import android.content.Context;

import com.dallevex.statistics.LiveStaticsicsSdk;
import com.dallevex.statistics.core.StatisticsContent;
import com.umeng.analytics.MobclickAgent;
import com.yy.hiidostatis.defs.obj.Property;

import java.util.HashMap;
import java.util.Map;

public class UmengReportData {
    /**
     * 上报统计事件，eventId 可用/分割为事件id和参数，eventDesc 为事件描述，使用以下形式
     * UmengReportData.onEvent(mContext, "addBaike/动态", "新闻模块");
     */
    public static void onEvent(Context context, String eventId, String eventDesc) {
        try {
            // Only the first slash splits the id, so "share/a/b" gives event "share" and parameter
            // "a/b". A null eventId throws here and is caught, so nothing is reported.
            if (eventId.contains("/")) {
                String umengEventId = "";
                String umentEventParams = "";
                umengEventId = eventId.substring(0, eventId.indexOf("/"));
                umentEventParams = eventId.substring(eventId.indexOf("/") + 1);

                HashMap<String, String> umentMap = new HashMap<String, String>();

                Property property = new Property();

                StatisticsContent sc = new StatisticsContent();
                // Empty parts are left out, so "share/" with an empty description sends event
                // "share" with an empty attribute map.
                if (umentEventParams != null && !umentEventParams.equals("")) {
                    umentMap.put("parm1", umentEventParams);
                    property.putString("parm1", umentEventParams);
                }
                if (eventDesc != null && !eventDesc.equals("")) {
                    umentMap.put("parm2", eventDesc);
                    property.putString("parm2", eventDesc);
                }

                //上报到友盟
                MobclickAgent.onEvent(context, umengEventId, umentMap);

                // The same checks run again to fill the LiveStaticsicsSdk content, so both
                // backends see identical parm1 and parm2 keys.
                if (umentEventParams != null && !umentEventParams.equals("")) {
                    property.putString("parm1", umentEventParams);
                    sc.put("parm1", umentEventParams);
                }
                if (eventDesc != null && !eventDesc.equals("")) {
                    property.putString("parm2", eventDesc);
                    sc.put("parm2", eventDesc);
                }

                //上报到 LiveStaticsicsSdk
                LiveStaticsicsSdk.reportEvent(umengEventId,
                        null, 0, sc);
            } else {
                //上报到友盟
                MobclickAgent.onEvent(context, eventId);

                //上报到 LiveStaticsicsSdk
                LiveStaticsicsSdk.reportEvent(eventId,
                        null, 0, null);
            }
        } catch (Exception e) {
            // Errors are only printed and the method returns normally, so callers cannot tell
            // whether any backend received the event.
            e.printStackTrace();
        }
    }

    /**
     * 自定义事件，以包含 key-value 的 map 作为事件属性上报，例如
     * HashMap<String,String> paramMap = new HashMap<String, String>();
     * paramMap.put("day", "2"); paramMap.put("level", "5");
     * paramMap.put("health", "200");
     * UmengReportData.onCustomEvent(mContext,"playerLogin", paramMap);
     */
    public static void onCustomEvent(Context context, String eventId,
                                     Map<String, String> paramMap) {
        try {
            // A null or empty map falls through to the bare-event branch instead of sending an
            // empty attribute set.
            if (paramMap != null && paramMap.size() > 0) {
                //上报到友盟
                MobclickAgent.onEvent(context, eventId, paramMap);

                //上报到 LiveStaticsicsSdk
                Property property = new Property();

                StatisticsContent sc = new StatisticsContent();
                // Every map entry is copied unchanged, so the second backend gets the same keys
                // and values that MobclickAgent received.
                for (String key : paramMap.keySet()) {
                    property.putString(key, paramMap.get(key));
                    sc.put(key, paramMap.get(key));
                }

                LiveStaticsicsSdk.reportEvent(eventId,
                        null, 0, sc);
            } else {
                //上报到友盟
                MobclickAgent.onEvent(context, eventId);

                //上报到 LiveStaticsicsSdk
                LiveStaticsicsSdk.reportEvent(eventId,
                        null, 0, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 自定义事件，以单个 key-value 作为事件属性上报。
     *
     * @param eventId 事件id
     * @param key     属性 map中的key
     * @param value   属性 map中的value
     */
    public static void onCustomEvent(Context context, String eventId, String key, String value) {
        try {
            // If either the key or the value is null, the pair is dropped and only the bare event
            // is sent to both backends.
            if (key != null && value != null) {
                Map<String, String> paramMap = new HashMap<String, String>();
                paramMap.put(key, value);

                //上报到友盟
                MobclickAgent.onEvent(context, eventId, paramMap);

                //上报到 LiveStaticsicsSdk
                Property property = new Property();
                property.putString(key, value);

                StatisticsContent sc = new StatisticsContent();
                sc.put(key, value);
                LiveStaticsicsSdk.reportEvent(eventId,
                        null, 0, sc);
            } else {
                //上报到友盟
                MobclickAgent.onEvent(context, eventId);
                LiveStaticsicsSdk.reportEvent(eventId,
                        null, 0, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
