// The server replacement's view of one request: path groups, query and form
// parameters, multipart parts, cookies, and the signed-in user the cookies name.
package com.selbezo.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

final class Req {
    /** A multipart part: its field name, file name (null for a plain field) and bytes. */
    static final class Part {
        final String name;
        final String fileName;
        final byte[] data;

        Part(String name, String fileName, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.data = data;
        }
    }

    final LocalServer server;
    final String method;
    final String path;
    final Matcher matcher;
    final byte[] body;
    final Map<String, String> params = new LinkedHashMap<String, String>();
    final Map<String, String> cookies = new HashMap<String, String>();
    final List<Part> parts = new ArrayList<Part>();
    final List<String[]> setCookies = new ArrayList<String[]>();
    final HttpExchange ex;
    /** The answer's HTTP status (200 unless a handler sets another). */
    int status = 200;

    Req(LocalServer server, HttpExchange ex, Matcher matcher) throws IOException {
        this.server = server;
        this.ex = ex;
        this.method = ex.getRequestMethod();
        this.path = ex.getRequestURI().getPath();
        this.matcher = matcher;
        this.body = LocalServer.readAll(ex.getRequestBody());
        parseQuery(ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseQuery(new String(body, StandardCharsets.UTF_8));
        } else if (type != null && type.startsWith("multipart/")) {
            parseMultipart(type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
        }
        List<String> cs = ex.getRequestHeaders().get("Cookie");
        if (cs != null) {
            for (String header : cs) {
                for (String c : header.split(";")) {
                    int eq = c.indexOf('=');
                    if (eq > 0) cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
                }
            }
        }
    }

    private void parseQuery(String q) throws UnsupportedEncodingException {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            int eq = kv.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8");
            params.put(k, v);
        }
    }

    private void parseMultipart(String boundary) {
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, sep, 0);
        while (pos >= 0) {
            int start = pos + sep.length + 2;
            int next = indexOf(body, sep, start);
            if (next < 0 || start >= body.length) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = head.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            String file = head.contains("filename=\"") ? head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1") : null;
            if (file == null) {
                params.put(name, new String(data, StandardCharsets.UTF_8));
            } else {
                parts.add(new Part(name, file, data));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** The n-th group of the path's pattern. */
    String group(int n) {
        return matcher.group(n);
    }

    long groupLong(int n) {
        return num(matcher.group(n), 0);
    }

    int groupInt(int n) {
        return (int) num(matcher.group(n), 0);
    }

    String param(String name) {
        return params.get(name);
    }

    String param(String name, String def) {
        String v = params.get(name);
        return v == null ? def : v;
    }

    long paramLong(String name, long def) {
        return num(params.get(name), def);
    }

    int paramInt(String name, int def) {
        return (int) num(params.get(name), def);
    }

    static long num(String s, long def) {
        try {
            return s == null || s.isEmpty() ? def : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    void setCookie(String name, String value) {
        setCookies.add(new String[]{name, value});
        cookies.put(name, value);
    }

    /** The signed-in user that the request's token (cookie or accessToken) names, or null. */
    JsonObject user() {
        String token = cookies.get(Users.TOKEN_COOKIE);
        if (token == null) token = params.get("accessToken");
        if (token == null) return null;
        for (JsonObject u : server.store.list("users")) {
            if (token.equals(Json.str(u, "token"))) return u;
        }
        return null;
    }

    /** The signed-in user's id, or 0. */
    long uid() {
        JsonObject u = user();
        return u == null ? 0 : Json.num(u, "userId");
    }
}
