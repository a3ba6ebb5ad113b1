/*
 * Builds a jump-to-activity push message from JSON: after_open and activity come from the required
 * "body" object, and extra is copied from an optional top-level "extra" object into a string map.
 */
package com.selbezo.model.entity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动跳转个推的类
 */
public class ActivityGoMessage {
    private JSONObject rawJson;
    /**打开方式*/
    public String after_open;
    public String activity;
    public Map<String, String> extra;


    public ActivityGoMessage(JSONObject jsonObject) throws JSONException {
        this.rawJson = jsonObject;

        // getJSONObject throws JSONException when "body" is absent, so the whole constructor
        // fails, while the optString reads below fall back to a default instead.
        JSONObject body = jsonObject.getJSONObject("body");
        after_open = body.optString("after_open");
        activity = body.optString("activity");

        // Read from the root object, not from body; when it is absent, extra stays null rather
        // than an empty map.
        JSONObject extraObj = jsonObject.optJSONObject("extra");
        if(extraObj!=null&&extraObj.keys()!=null){
            extra=new HashMap<>();
            for (Iterator<String> iterator = extraObj.keys(); iterator.hasNext();) {
                String key = iterator.next();
                extra.put(key,extraObj.getString(key));
            }
        }

    }
}
