// Stand-in for Umeng push's UMessage: a push message read from its JSON (display_type at the top,
// the rest in "body", the extras in "extra").
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UMessage {
    public String display_type;
    public String after_open;
    public String activity;
    public String url;
    public String text;
    public String title;
    public String ticker;
    public Map<String, String> extra;

    /**
     * Only display_type and these body and extra fields are read; Umeng's UMessage also reads
     * others, such as msg_id.
     */
    public UMessage(JSONObject json) throws JSONException {
        display_type = json.getString("display_type");
        JSONObject body = json.optJSONObject("body");
        if (body == null) {
            body = new JSONObject();
        }
        after_open = body.optString("after_open", null);
        activity = body.optString("activity", null);
        url = body.optString("url", null);
        text = body.optString("text", null);
        title = body.optString("title", null);
        ticker = body.optString("ticker", null);
        JSONObject ex = json.optJSONObject("extra");
        if (ex != null) {
            extra = new HashMap<>();
            for (Iterator<String> keys = ex.keys(); keys.hasNext(); ) {
                String k = keys.next();
                extra.put(k, ex.optString(k));
            }
        }
    }
}
