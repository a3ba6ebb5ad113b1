/*
 * Collects string key-value pairs for one report in a TreeMap, so keys stay sorted. Each instance
 * starts with a random uuid and cutc, the current time in whole seconds; for example, 1234567 ms
 * gives "1234".
 */
package com.dallevex.statistics.report;

import com.dallevex.statistics.log.Logger2;
import com.dallevex.statistics.util.CommonUtils;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * 上报的参数，用于 LiveStatistics.report 方法
 */
public class ReportParams {

    private TreeMap<String, String> params = new TreeMap<>();
    private UUID uuid;

    public ReportParams() {
        this.uuid = UUID.randomUUID();
        params.put("uuid", uuid.toString());
        String cutc = String.valueOf(System.currentTimeMillis()/1000);
        params.put("cutc", cutc);
    }

    public String get(String key) {
        return params.get(key);
    }

    public String putInt(String key, int value) {
        return put(key, String.valueOf(value));
    }

    public String putLong(String key, long value) {
        return put(key, String.valueOf(value));
    }

    /**
     * Returns the previous value. An invalid key is dropped with a warning and null is returned,
     * and values pass through CommonUtils.formatValue.
     */
    public String put(String key, String value) {
        String ret = null;
        if (!CommonUtils.isInvalid(key)) {
            ret =  params.put(key, CommonUtils.formatValue(value));;
        } else {
            Logger2.warn(ReportParams.class, "key is invalid for value %s", value);
        }
        return ret;
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * Skips the key check and formatValue, and can overwrite uuid or cutc.
     */
    public void putAll(Map<String,String> values) {
        if (values != null && values.size() > 0) {
            params.putAll(values);
        }
    }

    /**
     * Returns the live map rather than a copy, so changes a caller makes here go into the report.
     */
    public TreeMap<String,String> getParams() {
        return params;
    }

    public boolean containsKey(String key) {
        return params.containsKey(key);
    }
}
