// The server replacement's part for the video SDK (com.norratia): its server API at
// /api/... (NorratiaRuntime's server host): accounts and sign-in by user token, videos reserved,
// uploaded and shared, feeds, search, comments, likes, views, follows, notifications; answers
// {"status":{"status_code","status_reason"},"response":...}. Tables "sdkUsers", "sdkVideos",
// "sdkComments", "sdkLikes", "sdkFollows", "sdkNotifications", "sdkFeeds", "sdkDevices". And the
// OAuth providers' sign-in (NorratiaRuntime's OAuth host): a sign-in service, not rebuilt, a
// plain stand-in that hands a token for a code and tells the name it was given.
package com.selbezo.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

final class VideoSdk {
    static JsonObject answer(Object response) {
        JsonObject o = Json.obj("status", Json.obj("status_code", 0, "status_reason", "OK"));
        if (response != null) o.add("response", Json.tree(response));
        return o;
    }

    static JsonObject fail(int code, String reason) {
        return Json.obj("status", Json.obj("status_code", code, "status_reason", reason));
    }

    static JsonObject me(LocalServer s, Req r) {
        String token = r.ex.getRequestHeaders().getFirst("user-token");
        return token == null ? null : s.store.first("sdkUsers", u -> token.equals(Json.str(u, "token")));
    }

    static String id(JsonObject o) {
        return String.valueOf(Json.num(o, "id"));
    }

    /** UserModel, as seen by the asking user. */
    static JsonObject user(LocalServer s, JsonObject u, JsonObject me) {
        String uid = id(u);
        return Json.obj("id", uid, "username", Json.str(u, "username"), "tagline", Json.str(u, "tagline"),
                "profile_color", Json.str(u, "profile_color"), "email", me == u ? Json.str(u, "email") : null,
                "followers_count", s.store.where("sdkFollows", f -> uid.equals(Json.str(f, "targetId"))).size(),
                "following_count", s.store.where("sdkFollows", f -> uid.equals(Json.str(f, "userId"))).size(),
                "video_count", s.store.where("sdkVideos", v -> uid.equals(Json.str(v, "userId")) && Json.num(v, "uploaded") == 1).size(),
                "is_user_following", me != null && s.store.first("sdkFollows", f -> id(me).equals(Json.str(f, "userId")) && uid.equals(Json.str(f, "targetId"))) != null);
    }

    /** VideoModel, as seen by the asking user. */
    static JsonObject video(LocalServer s, JsonObject v, JsonObject me) {
        String vid = id(v);
        JsonObject owner = s.store.byId("sdkUsers", Req.num(Json.str(v, "userId"), -1));
        return Json.obj("video_id", vid, "title", Json.str(v, "title"), "description", Json.str(v, "description"),
                "user", owner == null ? null : user(s, owner, me), "upload_time", Json.num(v, "createTime"), "duration", Json.dbl(v, "duration"),
                "view_count", s.store.where("sdkViews", x -> vid.equals(Json.str(x, "videoId"))).size(),
                "like_count", s.store.where("sdkLikes", x -> vid.equals(Json.str(x, "videoId"))).size(),
                "comment_count", s.store.where("sdkComments", x -> vid.equals(Json.str(x, "videoId"))).size(),
                "is_user_liking", me != null && s.store.first("sdkLikes", x -> vid.equals(Json.str(x, "videoId")) && id(me).equals(Json.str(x, "userId"))) != null,
                "user_private", Json.num(v, "private") == 1, "featured", Json.num(v, "featured") == 1,
                "mp4_video_url", Json.str(v, "file"), "thumbnails", Json.obj("regular", Json.str(v, "thumbnail")));
    }

    /** The videos others may see (and the user's own), by the feed's sort, 20 a page after "page" (an id). */
    static JsonObject feed(LocalServer s, Req r, JsonObject me, java.util.function.Predicate<JsonObject> p) {
        return feed(s, r.param("sort"), r.param("page"), me, p);
    }

    static JsonObject feed(LocalServer s, String sort, String page, JsonObject me, java.util.function.Predicate<JsonObject> p) {
        List<JsonObject> l = s.store.where("sdkVideos", v -> Json.num(v, "uploaded") == 1
                && (Json.num(v, "private") == 0 || me != null && id(me).equals(Json.str(v, "userId"))) && p.test(v));
        l.sort(Json.newest("id"));
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject v : l) out.add(video(s, v, me));
        if ("trending".equals(sort)) {
            out.sort(Comparator.comparingLong((JsonObject v) -> Json.num(v, "view_count") + 2 * Json.num(v, "like_count")).reversed());
        }
        return list(out, page, "video_list", "video_id");
    }

    /** {"KEY": 20 items after the one whose id is page, "next_page": the last id or null, "total"}. */
    static JsonObject list(List<JsonObject> all, String page, String key, String idField) {
        int from = 0;
        for (int i = 0; page != null && i < all.size(); i++) if (page.equals(Json.str(all.get(i), idField))) from = i + 1;
        List<JsonObject> items = all.subList(from, Math.min(all.size(), from + 20));
        boolean more = from + 20 < all.size();
        return Json.obj(key, items, "next_page", more ? Json.str(items.get(items.size() - 1), idField) : null, "total", all.size());
    }

    static void notify(LocalServer s, String toUserId, JsonObject from, String text, String type, String videoId) {
        if (toUserId == null || toUserId.equals(id(from))) return;
        s.store.add("sdkNotifications", Json.obj("userId", toUserId, "fromUserId", id(from), "text", text, "read", 0,
                "action", Json.obj("action_type", type, "video_id", videoId)));
    }

    static JsonObject body(Req r) {
        String b = new String(r.body, StandardCharsets.UTF_8).trim();
        return b.startsWith("{") ? JsonParser.parseString(b).getAsJsonObject() : new JsonObject();
    }

    static String check(LocalServer s, String username, String password, String email) {
        if (username == null || username.length() < 3) return "1001 Username too short";
        if (username.length() > 20) return "1002 Username too long";
        if (!username.matches("[A-Za-z0-9_]+")) return "1003 Username has invalid characters";
        if (s.store.first("sdkUsers", u -> username.equalsIgnoreCase(Json.str(u, "username"))) != null) return "1004 Username taken";
        if (email != null && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "1013 Email invalid";
        if (email != null && s.store.first("sdkUsers", u -> email.equalsIgnoreCase(Json.str(u, "email"))) != null) return "1012 Email taken";
        if (password != null && password.length() < 6) return "1021 Password too short";
        return null;
    }

    static JsonObject signedIn(LocalServer s, JsonObject u) {
        u.addProperty("token", UUID.randomUUID().toString());
        return answer(Json.obj("auth_token", Json.str(u, "token"), "user", user(s, u, u), "has_unclaimed_videos", false));
    }

    static void register(LocalServer s) {
        s.plain("GET", "/api/config", r -> answer(new JsonObject()));
        s.plain("GET", "/api/device_info", r -> {
            JsonObject d = s.store.first("sdkDevices", o -> r.param("model", "").equals(Json.str(o, "model")));
            return answer(d == null || !d.has("info") ? null : d.get("info").toString());
        });
        s.plain("POST", "/api/sessions", r -> answer(null));
        // accounts
        s.plain("POST", "/api/users", r -> {
            JsonObject b = body(r);
            String bad = check(s, Json.str(b, "username"), Json.str(b, "password"), Json.str(b, "email"));
            if (bad != null) return fail(Integer.parseInt(bad.substring(0, 4)), bad.substring(5));
            return signedIn(s, s.store.add("sdkUsers", Json.obj("username", Json.str(b, "username"),
                    "password", Json.str(b, "password"), "email", Json.str(b, "email"))));
        });
        s.plain("POST", "/api/account/sign_in", r -> {
            JsonObject b = body(r);
            JsonObject u = s.store.first("sdkUsers", x -> String.valueOf(Json.str(b, "username")).equalsIgnoreCase(Json.str(x, "username")));
            if (u == null || !String.valueOf(Json.str(u, "password")).equals(Json.str(b, "password"))) return fail(402, "Invalid credentials");
            return signedIn(s, u);
        });
        s.plain("POST", "/api/account/validate", r -> {
            JsonObject b = body(r);
            String bad = check(s, b.has("username") ? Json.str(b, "username") : "valid_name", Json.str(b, "password"), Json.str(b, "email"));
            return bad == null ? answer(null) : fail(Integer.parseInt(bad.substring(0, 4)), bad.substring(5));
        });
        s.plain("POST", "/api/account/(email|password|tagline)", r -> {
            JsonObject u = me(s, r), b = body(r);
            if (u == null) return fail(401, "User not authorized");
            if (!r.group(1).equals("tagline") && !String.valueOf(Json.str(u, "password")).equals(Json.str(b, "password"))) {
                return fail(402, "Invalid credentials");
            }
            if (r.group(1).equals("password")) {
                String bad = check(s, "valid_name", Json.str(b, "new_password"), null);
                if (bad != null) return fail(Integer.parseInt(bad.substring(0, 4)), bad.substring(5));
                u.addProperty("password", Json.str(b, "new_password"));
            } else if (r.group(1).equals("email")) {
                String bad = check(s, "valid_name", null, Json.str(b, "email"));
                if (bad != null) return fail(Integer.parseInt(bad.substring(0, 4)), bad.substring(5));
                u.addProperty("email", Json.str(b, "email"));
            } else {
                u.addProperty("tagline", Json.str(b, "tagline"));
            }
            return answer(user(s, u, u));
        });
        s.plain("POST", "/api/account/reset_password", r -> {
            String email = Json.str(body(r), "email");
            return s.store.first("sdkUsers", u -> String.valueOf(email).equalsIgnoreCase(Json.str(u, "email"))) == null
                    ? fail(1013, "Email invalid") : answer(null);
        });
        // users and follows
        s.plain("GET", "/api/users/recommended", r -> {
            JsonObject me = me(s, r);
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (JsonObject u : s.store.list("sdkUsers")) if (u != me) out.add(user(s, u, me));
            out.sort(Comparator.comparingLong((JsonObject u) -> Json.num(u, "followers_count")).reversed());
            return answer(list(out, null, "user_list", "id"));
        });
        s.plain("GET", "/api/users/(\\d+)", r -> {
            JsonObject u = s.store.byId("sdkUsers", r.groupLong(1));
            return u == null ? fail(404, "No such user") : answer(user(s, u, me(s, r)));
        });
        s.plain("GET", "/api/users/(\\d+)/videos", r -> answer(feed(s, r, me(s, r), v -> r.group(1).equals(Json.str(v, "userId")))));
        s.plain("GET", "/api/users/(\\d+)/(followers|following)", r -> {
            JsonObject me = me(s, r);
            boolean followers = r.group(2).equals("followers");
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (JsonObject f : s.store.where("sdkFollows", f -> r.group(1).equals(Json.str(f, followers ? "targetId" : "userId")))) {
                JsonObject u = s.store.byId("sdkUsers", Req.num(Json.str(f, followers ? "userId" : "targetId"), -1));
                if (u != null) out.add(user(s, u, me));
            }
            return answer(list(out, r.param("page"), "user_list", "id"));
        });
        s.plain("PUT", "/api/users/(\\d+)/followers", r -> {
            JsonObject me = me(s, r);
            if (me == null) return fail(401, "User not authorized");
            if (s.store.byId("sdkUsers", r.groupLong(1)) == null || r.group(1).equals(id(me))) return fail(404, "No such user");
            s.store.remove("sdkFollows", f -> id(me).equals(Json.str(f, "userId")) && r.group(1).equals(Json.str(f, "targetId")));
            s.store.add("sdkFollows", Json.obj("userId", id(me), "targetId", r.group(1)));
            notify(s, r.group(1), me, Json.str(me, "username") + " followed you", "USER", null);
            return answer(null);
        });
        s.plain("POST", "/api/users/(\\d+)/unfollow", r -> {
            JsonObject me = me(s, r);
            if (me == null) return fail(401, "User not authorized");
            s.store.remove("sdkFollows", f -> id(me).equals(Json.str(f, "userId")) && r.group(1).equals(Json.str(f, "targetId")));
            return answer(null);
        });
        // feeds and search
        s.plain("GET", "/api/(feed|videos)", r -> {
            JsonObject me = me(s, r);
            if ("following".equals(r.param("sort"))) {
                if (me == null) return fail(401, "User not authorized");
                return answer(feed(s, r, me, v -> s.store.first("sdkFollows", f -> id(me).equals(Json.str(f, "userId"))
                        && Json.str(v, "userId").equals(Json.str(f, "targetId"))) != null));
            }
            return answer(feed(s, r, me, v -> true));
        });
        s.plain("GET", "/api/feeds", r -> {
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (JsonObject f : s.store.list("sdkFeeds")) out.add(Json.obj("id", id(f), "name", Json.str(f, "name"), "description", Json.str(f, "description")));
            return answer(Json.obj("feed_list", out));
        });
        s.plain("GET", "/api/feeds/(\\d+)", r -> {
            JsonObject f = s.store.byId("sdkFeeds", r.groupLong(1));
            if (f == null) return fail(404, "No such feed");
            String ids = f.has("videoIds") ? f.get("videoIds").toString() : "[]";
            return answer(feed(s, r, me(s, r), v -> ids.matches(".*\\b" + id(v) + "\\b.*")));
        });
        s.plain(null, "/api/videos/search", r -> {
            JsonObject b = body(r);
            String q = b.has("query") ? Json.str(b, "query") : "";
            String tag = r.param("tag");
            List<String> wanted = new ArrayList<String>();
            if (b.has("metadata")) for (JsonElement m : b.getAsJsonArray("metadata")) wanted.add(Json.str(m.getAsJsonObject(), "value"));
            if (tag != null) wanted.add(tag);
            JsonObject me = me(s, r);
            JsonObject page = feed(s, Json.str(b, "sort") == null ? null : Json.str(b, "sort").toLowerCase(), b.has("page") ? Json.str(b, "page") : r.param("page"),
                    me, v -> (Json.contains(v, "title", q) || Json.contains(v, "description", q))
                    && wanted.stream().allMatch(w -> v.has("metadata") && v.get("metadata").toString().contains("\"" + w + "\"")));
            return answer(Json.obj("videos", page.get("video_list"), "next_page", page.get("next_page"), "metadata_facets", facets(s)));
        });
        // a video: reserved, its file sent, shared; seen, liked, made private or public, deleted
        s.plain("POST", "/api/videos/reserve", r -> {
            JsonObject me = me(s, r), b = body(r);
            if (me == null) return fail(401, "User not authorized");
            JsonObject v = s.store.add("sdkVideos", Json.obj("userId", id(me), "title", Json.str(b, "title"), "description",
                    Json.str(b, "description"), "local_id", Json.str(b, "local_id"), "metadata", b.get("metadata"), "uploaded", 0));
            return answer(Json.obj("video_id", id(v), "upload_url", r.server.base() + "/api/videos/" + id(v) + "/file"));
        });
        s.plain("POST", "/api/videos/(\\d+)/(file|voice|thumbnail)", r -> {
            JsonObject me = me(s, r), v = s.store.byId("sdkVideos", r.groupLong(1));
            if (me == null || v == null || !id(me).equals(Json.str(v, "userId"))) return fail(403, "Invalid user token");
            if (r.body.length == 0) return fail(400, "No file");
            v.addProperty(r.group(2), s.saveFile("video" + r.group(1) + "-" + r.group(2), r.body));
            if (r.group(2).equals("file")) v.addProperty("uploaded", 1);
            return answer(null);
        });
        s.plain("POST", "/api/videos/(\\d+)/shares", r -> {
            JsonObject v = s.store.byId("sdkVideos", r.groupLong(1));
            if (v == null) return fail(404, "No such video");
            v.add("shares", body(r).get("shares"));
            return answer(null);
        });
        s.plain("POST", "/api/videos/(\\d+)/views", r -> {
            if (s.store.byId("sdkVideos", r.groupLong(1)) == null) return fail(404, "No such video");
            JsonObject me = me(s, r);
            s.store.add("sdkViews", Json.obj("videoId", r.group(1), "userId", me == null ? null : id(me)));
            return answer(null);
        });
        s.plain(null, "/api/videos/(\\d+)/likes", r -> {
            JsonObject me = me(s, r), v = s.store.byId("sdkVideos", r.groupLong(1));
            if (me == null) return fail(401, "User not authorized");
            if (v == null) return fail(404, "No such video");
            s.store.remove("sdkLikes", x -> r.group(1).equals(Json.str(x, "videoId")) && id(me).equals(Json.str(x, "userId")));
            if (!r.method.equals("DELETE")) {
                s.store.add("sdkLikes", Json.obj("videoId", r.group(1), "userId", id(me)));
                notify(s, Json.str(v, "userId"), me, Json.str(me, "username") + " liked your video", "VIDEO", r.group(1));
            }
            return answer(video(s, v, me));
        });
        s.plain("POST", "/api/videos/(\\d+)/(private|public|delete)", r -> {
            JsonObject me = me(s, r), v = s.store.byId("sdkVideos", r.groupLong(1));
            if (me == null || v == null || !id(me).equals(Json.str(v, "userId"))) return fail(403, "Invalid user token");
            if (r.group(2).equals("delete")) s.store.remove("sdkVideos", x -> x == v);
            else v.addProperty("private", r.group(2).equals("private") ? 1 : 0);
            return answer(null);
        });
        s.plain("GET", "/api/videos/(\\d+)/metadata", r -> {
            JsonObject v = s.store.byId("sdkVideos", r.groupLong(1));
            JsonArray out = new JsonArray();
            if (v != null && v.has("metadata") && v.get("metadata").isJsonArray()) {
                for (JsonElement m : v.getAsJsonArray("metadata")) {
                    if (r.param("key") == null || r.param("key").equals(Json.str(m.getAsJsonObject(), "key"))) out.add(m);
                }
            }
            return answer(Json.obj("metadata", out));
        });
        // comments
        s.plain("GET", "/api/videos/(\\d+)/comments", r -> {
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (JsonObject c : s.store.where("sdkComments", c -> r.group(1).equals(Json.str(c, "videoId")))) out.add(comment(s, c, me(s, r)));
            JsonObject page = list(out, r.param("page"), "comment_list", "id");
            return answer(page);
        });
        s.plain("PUT", "/api/videos/(\\d+)/comments", r -> {
            JsonObject me = me(s, r), v = s.store.byId("sdkVideos", r.groupLong(1));
            String text = Json.str(body(r), "message");
            if (me == null) return fail(401, "User not authorized");
            if (v == null) return fail(404, "No such video");
            if (text == null || text.trim().isEmpty()) return fail(400, "Empty comment");
            JsonObject c = s.store.add("sdkComments", Json.obj("videoId", r.group(1), "userId", id(me), "text", text));
            notify(s, Json.str(v, "userId"), me, Json.str(me, "username") + " commented: " + text, "VIDEO", r.group(1));
            return answer(Json.obj("comment", comment(s, c, me)));
        });
        s.plain("POST", "/api/comments/(\\d+)/delete", r -> {
            JsonObject me = me(s, r), c = s.store.byId("sdkComments", r.groupLong(1));
            if (me == null || c == null) return fail(404, "No such comment");
            JsonObject v = s.store.byId("sdkVideos", Req.num(Json.str(c, "videoId"), -1));
            if (!id(me).equals(Json.str(c, "userId")) && (v == null || !id(me).equals(Json.str(v, "userId")))) return fail(403, "Invalid user token");
            s.store.remove("sdkComments", x -> x == c);
            return answer(null);
        });
        // notifications
        s.plain("GET", "/api/notifications/badge", r -> {
            JsonObject me = me(s, r);
            return me == null ? fail(401, "User not authorized") : answer(Json.obj("count", mine(s, me).stream()
                    .filter(n -> Json.num(n, "read") == 0 && Json.num(n, "badgeCleared") == 0).count()));
        });
        s.plain("POST", "/api/notifications/badge/clear", r -> {
            JsonObject me = me(s, r);
            if (me == null) return fail(401, "User not authorized");
            for (JsonObject n : mine(s, me)) n.addProperty("badgeCleared", 1);
            return answer(null);
        });
        s.plain("GET", "/api/notifications", r -> {
            JsonObject me = me(s, r);
            if (me == null) return fail(401, "User not authorized");
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (JsonObject n : mine(s, me)) {
                JsonObject from = s.store.byId("sdkUsers", Req.num(Json.str(n, "fromUserId"), -1));
                out.add(Json.obj("id", id(n), "text", Json.str(n, "text"), "icon_user", from == null ? null : user(s, from, me),
                        "timestamp", Json.num(n, "createTime"), "read", Json.num(n, "read") == 1, "action", n.get("action")));
            }
            JsonObject page = list(out, r.param("page"), "notification_list", "id");
            page.remove("total");
            return answer(page);
        });
        s.plain("GET", "/api/notifications/(\\d+)", r -> {
            JsonObject me = me(s, r), n = s.store.byId("sdkNotifications", r.groupLong(1));
            if (me == null || n == null || !id(me).equals(Json.str(n, "userId"))) return fail(404, "No such notification");
            JsonObject from = s.store.byId("sdkUsers", Req.num(Json.str(n, "fromUserId"), -1));
            String vid = n.has("action") ? Json.str(n.getAsJsonObject("action"), "video_id") : null;
            JsonObject v = vid == null ? null : s.store.byId("sdkVideos", Req.num(vid, -1));
            List<JsonObject> videos = new ArrayList<JsonObject>(), users = new ArrayList<JsonObject>();
            if (v != null) videos.add(video(s, v, me));
            if (from != null) users.add(user(s, from, me));
            return answer(Json.obj("id", id(n), "header_text", Json.str(n, "text"), "video_list", list(videos, null, "video_list", "video_id"),
                    "user_list", list(users, null, "user_list", "id")));
        });
        s.plain("POST", "/api/notifications/(\\d+)/read", r -> {
            JsonObject me = me(s, r), n = s.store.byId("sdkNotifications", r.groupLong(1));
            if (me == null || n == null || !id(me).equals(Json.str(n, "userId"))) return fail(404, "No such notification");
            n.addProperty("read", 1);
            return answer(null);
        });

        // the OAuth providers' sign-in: a stand-in that hands a token for a code
        s.plain("GET", "/(o/oauth2/auth|oauth/authorize|v2.0/dialog/oauth|oauth2/authorize)", r -> {
            // This authorization page reads only redirect_uri and oauth_token: it never checks
            // client_id, scope or the redirect URI against a registered client, and it drops any
            // state parameter, whereas an OAuth 2.0 authorization server checks the redirect URI
            // and must send state back when the client sent it. No one signs in here; the Allow
            // link simply carries a fresh random code, or in the OAuth 1.0a branch the request
            // token with the fixed verifier "v".
            r.ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            String back = r.param("redirect_uri", "") + (r.param("redirect_uri", "").contains("?") ? "&" : "?")
                    + (r.param("oauth_token") != null ? "oauth_token=" + r.param("oauth_token") + "&oauth_verifier=v" : "code=" + UUID.randomUUID());
            return "<html><body><p>Sign-in is a stand-in on this machine.</p><a href=\"" + back.replace("\"", "%22") + "\">Allow</a></body></html>";
        });
        s.plain("POST", "/(o/oauth2/token|oauth2/token)", r -> {
            // Only the presence of code or refresh_token is checked. The code is never matched
            // against one the authorization page handed out, and no client credentials or
            // redirect_uri are compared. An OAuth 2.0 token endpoint, in contrast, rejects an
            // unknown or already-used code with invalid_grant.
            if (r.param("code") == null && r.param("refresh_token") == null) return status(r, 400, "{\"error\":\"invalid_request\"}");
            // A refresh request carries no code, so "".hashCode() gives 0 and the new token is
            // named user0. A real provider would instead keep it tied to the user the refresh
            // token was issued for. The refresh_token sent is not looked up either, so every call
            // simply stores another token.
            JsonObject t = s.store.add("oauthTokens", Json.obj("access_token", UUID.randomUUID().toString(), "name", "user" + r.param("code", "").hashCode()));
            // expires_in is always 3600, but no expiry time is stored, and the lookup at the
            // userinfo path never checks one. A token stays accepted for as long as the store
            // holds it, while a provider's server rejects an expired token.
            return Json.obj("access_token", Json.str(t, "access_token"), "refresh_token", UUID.randomUUID().toString(), "expires_in", 3600);
        });
        s.plain(null, "/v2.0/oauth/access_token", r -> {
            // This path takes any HTTP method and issues a token even when no code is sent; that
            // token is named user0, since the empty default hashes to 0. Nothing ties the code to
            // one handed out by the authorization page.
            JsonObject t = s.store.add("oauthTokens", Json.obj("access_token", UUID.randomUUID().toString(), "name", "user" + r.param("code", "").hashCode()));
            return "access_token=" + Json.str(t, "access_token") + "&expires=3600";
        });
        s.plain(null, "/(oauth2/v3/userinfo|v2.0/me|1.1/account/verify_credentials.json)", r -> {
            // The token comes from the access_token parameter, then from oauth_token, and then
            // from the Authorization header's Bearer value or its oauth_token="..." field. For
            // OAuth 1.0a the signature in that header is not verified; only the token value is
            // matched, where a real service checks the signature. With no header, String.valueOf
            // gives "null", the pattern does not match, and the lookup below fails with 401.
            String token = r.param("access_token", r.param("oauth_token", String.valueOf(r.ex.getRequestHeaders().getFirst("Authorization")).replaceAll("(?s).*(?:Bearer |oauth_token=\")([^\",]+).*", "$1")));
            JsonObject t = s.store.first("oauthTokens", x -> token.equals(Json.str(x, "access_token")));
            if (t == null) return status(r, 401, "{\"error\":\"invalid_token\"}");
            return Json.obj("name", Json.str(t, "name"), "screen_name", Json.str(t, "name"), "id", id(t));
        });
        // The request token and secret are random and never stored, and oauth_callback is not
        // recorded. The request's signature and consumer key are not checked, while an OAuth 1.0a
        // service verifies the signed request before issuing a request token.
        s.plain("POST", "/oauth/request_token", r -> "oauth_token=" + UUID.randomUUID() + "&oauth_token_secret=" + UUID.randomUUID()
                + "&oauth_callback_confirmed=true");
        s.plain("POST", "/oauth/access_token", r -> {
            // Neither the oauth_token nor the signature is checked against anything issued
            // earlier; the name is derived from the verifier alone. The authorization page always
            // hands out the verifier "v", and "v".hashCode() is 118, so every sign-in along this
            // path is named user118. Each one still gets a new token and store id, whereas a real
            // service answers with the signed-in account's own screen name.
            JsonObject t = s.store.add("oauthTokens", Json.obj("access_token", UUID.randomUUID().toString(), "name", "user" + r.param("oauth_verifier", "").hashCode()));
            return "oauth_token=" + Json.str(t, "access_token") + "&oauth_token_secret=" + UUID.randomUUID() + "&screen_name=" + Json.str(t, "name");
        });
    }

    private static List<JsonObject> facets(LocalServer s) {
        java.util.Map<String, java.util.Map<String, Integer>> counts = new java.util.LinkedHashMap<String, java.util.Map<String, Integer>>();
        for (JsonObject v : s.store.where("sdkVideos", v -> Json.num(v, "uploaded") == 1 && v.has("metadata") && v.get("metadata").isJsonArray())) {
            for (JsonElement m : v.getAsJsonArray("metadata")) {
                JsonObject o = m.getAsJsonObject();
                counts.computeIfAbsent(Json.str(o, "key"), k -> new java.util.LinkedHashMap<String, Integer>()).merge(Json.str(o, "value"), 1, Integer::sum);
            }
        }
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (java.util.Map.Entry<String, java.util.Map<String, Integer>> e : counts.entrySet()) {
            List<JsonObject> values = new ArrayList<JsonObject>();
            for (java.util.Map.Entry<String, Integer> v : e.getValue().entrySet()) values.add(Json.obj("value", v.getKey(), "count", v.getValue()));
            out.add(Json.obj("type", "STRING", "key", e.getKey(), "values", values));
        }
        return out;
    }

    private static JsonObject comment(LocalServer s, JsonObject c, JsonObject me) {
        JsonObject u = s.store.byId("sdkUsers", Req.num(Json.str(c, "userId"), -1));
        return Json.obj("id", id(c), "text", Json.str(c, "text"), "user", u == null ? null : user(s, u, me), "added_at", Json.num(c, "createTime"));
    }

    private static List<JsonObject> mine(LocalServer s, JsonObject me) {
        List<JsonObject> l = s.store.where("sdkNotifications", n -> id(me).equals(Json.str(n, "userId")));
        l.sort(Json.newest("id"));
        return l;
    }

    private static Object status(Req r, int code, String body) {
        r.status = code;
        return body;
    }

}
