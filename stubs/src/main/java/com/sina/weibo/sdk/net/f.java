// Stand-in for the Sina Weibo SDK's request parameters (obfuscated name f).
package com.sina.weibo.sdk.net;

import java.util.LinkedHashMap;
import java.util.Map;

public class f {
    final Map<String, String> values = new LinkedHashMap<>();

    public void a(String key, String value) {
        values.put(key, value);
    }
}
