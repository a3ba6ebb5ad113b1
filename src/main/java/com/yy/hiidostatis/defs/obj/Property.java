/*
 * Holds an event's string attributes in insertion order. putString replaces any earlier value for
 * the same key.
 */
package com.yy.hiidostatis.defs.obj;

import java.util.LinkedHashMap;
import java.util.Map;

/** Attributes of one statistics event. */
public class Property {
    private final Map<String, String> values = new LinkedHashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }
}
