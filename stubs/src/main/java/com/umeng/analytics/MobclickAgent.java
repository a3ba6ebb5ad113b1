// Stand-in for Umeng's analytics SDK (MobclickAgent): the real one posts to its maker's fixed
// hosts, which no setting can point at this machine. It keeps what it is handed, so a test can read it.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobclickAgent {
    /** One recorded call: kind ("event", "resume", "pause", "page"), name, attributes. */
    public static class Record {
        public final String kind;
        public final String name;
        public final Map<String, String> attributes;

        Record(String kind, String name, Map<String, String> attributes) {
            this.kind = kind;
            this.name = name;
            this.attributes = attributes;
        }
    }

    private static final List<Record> records = Collections.synchronizedList(new ArrayList<Record>());

    public static List<Record> recorded() {
        return records;
    }

    public static void onResume(Context context) {
        records.add(new Record("resume", context.getClass().getName(), null));
    }

    public static void onPause(Context context) {
        records.add(new Record("pause", context.getClass().getName(), null));
    }

    public static void onPageStart(String page) {
        records.add(new Record("page", page, null));
    }

    public static void onEvent(Context context, String eventId) {
        records.add(new Record("event", eventId, null));
    }

    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
        records.add(new Record("event", eventId,
                attributes == null ? null : new HashMap<String, String>(attributes)));
    }
}
