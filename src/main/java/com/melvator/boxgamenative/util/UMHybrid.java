/*
 * Turns analytics calls encoded in web page links into MobclickAgent calls, through one shared
 * instance that holds the application context.
 */
package com.melvator.boxgamenative.util;

import android.content.Context;

import com.tencent.smtt.sdk.WebView;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The web page's analytics bridge: a link "umeng:{"functionName":..,"arguments":[..]}" is handed
 * to MobclickAgent (onEvent with an id and optional attributes, or onPageStart).
 */
public class UMHybrid {
    /**
     * Created on the first getInstance call and kept; contexts passed in later calls are ignored.
     */
    private static UMHybrid instance;
    private final Context context;

    private UMHybrid(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UMHybrid getInstance(Context context) {
        if (instance == null) {
            instance = new UMHybrid(context);
        }
        return instance;
    }

    public void execute(String url, WebView view) throws Exception {
        if (url == null || !url.startsWith("umeng:")) {
            return;
        }
        // The text after the prefix must be a JSON object; invalid JSON or a missing functionName
        // throws JSONException to the caller.
        JSONObject call = new JSONObject(url.substring("umeng:".length()));
        String function = call.getString("functionName");
        JSONArray args = call.optJSONArray("arguments");
        // Other function names, and calls with no arguments, do nothing.
        if ("onEvent".equals(function) && args != null && args.length() > 0) {
            // A JSON object as the second argument supplies the attributes, each value in string
            // form; for example, ["open",{"id":5}] sends the attribute id as "5".
            JSONObject attrs = args.optJSONObject(1);
            if (attrs == null) {
                MobclickAgent.onEvent(context, args.getString(0));
            } else {
                Map<String, String> map = new HashMap<>();
                for (Iterator<String> keys = attrs.keys(); keys.hasNext(); ) {
                    String k = keys.next();
                    map.put(k, attrs.optString(k));
                }
                MobclickAgent.onEvent(context, args.getString(0), map);
            }
        } else if ("onPageStart".equals(function) && args != null && args.length() > 0) {
            MobclickAgent.onPageStart(args.getString(0));
        }
    }
}
