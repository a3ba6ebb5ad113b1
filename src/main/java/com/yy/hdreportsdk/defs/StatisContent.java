/*
 * Collects the fields of a report in insertion order, which becomes their order in the report URL.
 * A repeated key overwrites its value but keeps its first position.
 */
package com.yy.hdreportsdk.defs;

import java.util.LinkedHashMap;
import java.util.Map;

/** The fields of one report. */
public class StatisContent {
    private final Map<String, String> fields = new LinkedHashMap<>();

    public void put(String key, String value) {
        // Stores null as "", so getFields never yields a null value from this method.
        fields.put(key, value == null ? "" : value);
    }

    public void put(String key, int value) {
        fields.put(key, String.valueOf(value));
    }

    public Map<String, String> getFields() {
        return fields;
    }
}
