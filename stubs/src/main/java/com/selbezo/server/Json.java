// JSON helpers of the server replacement: the {"code","msg","result"} answer that the
// app's ApiResponse reads, objects from key/value pairs, pages of lists, field reads.
package com.selbezo.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

final class Json {
    private static final Gson GSON = new Gson();

    static JsonElement tree(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object o : (Collection<?>) v) a.add(tree(o));
            return a;
        }
        return GSON.toJsonTree(v);
    }

    /** {"k1": v1, "k2": v2, ...} */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            o.add((String) kv[i], tree(kv[i + 1]));
        }
        return o;
    }

    static JsonArray arr(Collection<?> items) {
        return (JsonArray) tree(items == null ? new ArrayList<Object>() : items);
    }

    /** A success answer: {"code":200,"msg":"ok","result":result}. */
    static JsonObject ok(Object result) {
        JsonObject o = obj("code", 200, "msg", "ok");
        if (result != null) o.add("result", tree(result));
        return o;
    }

    static JsonObject ok() {
        return ok(null);
    }

    static JsonObject err(int code, String msg) {
        return obj("code", code, "msg", msg);
    }

    /** Page n (1-based) of size items. */
    static <T> List<T> page(List<T> all, long n, long size) {
        List<T> out = new ArrayList<T>();
        long from = Math.max(0, (n - 1) * size);
        for (long i = from; i < Math.min(all.size(), from + size); i++) out.add(all.get((int) i));
        return out;
    }

    /** The items after the one with id lastId (0: from the first), at most size of them. */
    static List<JsonObject> after(List<JsonObject> all, long lastId, long size) {
        int from = 0;
        if (lastId > 0) {
            for (int i = 0; i < all.size(); i++) {
                if (num(all.get(i), "id") == lastId) from = i + 1;
            }
        }
        return page(all.subList(Math.min(from, all.size()), all.size()), 1, size);
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long num(JsonObject o, String k) {
        try {
            JsonElement e = o == null ? null : o.get(k);
            return e == null || e.isJsonNull() ? 0 : e.getAsLong();
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    static double dbl(JsonObject o, String k) {
        try {
            JsonElement e = o == null ? null : o.get(k);
            return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    /** Newest first, by the numeric field. */
    static Comparator<JsonObject> newest(String field) {
        return (a, b) -> Long.compare(num(b, field), num(a, field));
    }

    static JsonObject copy(JsonObject o) {
        return o == null ? null : o.deepCopy();
    }

    static boolean contains(JsonObject o, String field, String key) {
        String v = str(o, field);
        return v != null && v.toLowerCase().contains(key.toLowerCase());
    }
}
