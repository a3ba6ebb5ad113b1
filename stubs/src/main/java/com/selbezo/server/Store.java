// The server replacement's storage: named tables of JSON objects in memory, each object
// with a numeric "id" (and "createTime") given when it is stored. A seed file holds
// {"table": [objects], ...}.
package com.selbezo.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class Store {
    private final Map<String, List<JsonObject>> tables = new HashMap<String, List<JsonObject>>();
    private long lastId = 1000;

    /** Stores the object (its own "id" kept, else a new one) and hands it back. */
    public synchronized JsonObject add(String table, JsonObject o) {
        if (table.equals("users") && o.has("userId") && !o.has("id")) {
            o.add("id", o.get("userId"));
        }
        if (!o.has("id")) {
            o.addProperty("id", ++lastId);
        } else {
            lastId = Math.max(lastId, o.get("id").getAsLong());
        }
        if (table.equals("users") && !o.has("userId")) {
            o.add("userId", o.get("id"));
        }
        if (!o.has("createTime")) {
            o.addProperty("createTime", System.currentTimeMillis());
        }
        List<JsonObject> list = tables.get(table);
        if (list == null) {
            tables.put(table, list = new ArrayList<JsonObject>());
        }
        list.add(o);
        return o;
    }

    /** A snapshot of the table, in the order stored. */
    public synchronized List<JsonObject> list(String table) {
        List<JsonObject> list = tables.get(table);
        return list == null ? new ArrayList<JsonObject>() : new ArrayList<JsonObject>(list);
    }

    public List<JsonObject> where(String table, Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject o : list(table)) {
            if (p.test(o)) out.add(o);
        }
        return out;
    }

    public JsonObject first(String table, Predicate<JsonObject> p) {
        List<JsonObject> l = where(table, p);
        return l.isEmpty() ? null : l.get(0);
    }

    public JsonObject byId(String table, long id) {
        return first(table, o -> Json.num(o, "id") == id);
    }

    public synchronized int remove(String table, Predicate<JsonObject> p) {
        List<JsonObject> list = tables.get(table);
        if (list == null) return 0;
        int n = list.size();
        list.removeIf(p);
        return n - list.size();
    }

    /** Loads a seed: {"table": [objects], ...}. */
    public void load(Reader seed) {
        JsonObject all = JsonParser.parseReader(seed).getAsJsonObject();
        for (Map.Entry<String, JsonElement> t : all.entrySet()) {
            for (JsonElement e : t.getValue().getAsJsonArray()) {
                add(t.getKey(), e.getAsJsonObject());
            }
        }
    }
}
