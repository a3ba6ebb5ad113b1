// The server replacement's headlines, videos and comics: articles ("articles", type in
// typeId; comics are articles of baseType 2), article groups ("articleGroups"
// with "articleIds"), article types ("articleTypes"), videos ("videos", type in typeId, group in
// groupId, file in "src", definitions in "definitions": [{"definition", "size", "urls"}]), video
// groups ("videoGroups"), bullet comments ("danmu"), views counted; the online game servers'
// lists; and the small config answers (global config, help, domains, ip).
// Article lists: /article/TYPE/list-DEVICE-ATTRIBUTE-ORDER-PAGE-SIZE.html and
// /articleGroup/list-DEVICE-PAGE-SIZE.html (the url templates of the headline tabs name them).
// An article's own page (RuleApiBridge.articleHtml) shows its title, coverImage and its text,
// stored as HTML in "content" (else its introduction); a comic's chapters are stored in "all"
// ([{"tuji": {"serialNum", "title", "total"}, "images": [{"imageUrl"}]}]).
package com.selbezo.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class Media {
    private static final String V6 = LocalServer.V6;

    static List<JsonObject> views(LocalServer s, String ot, long id) {
        return s.store.where("views", v -> ot.equals(Json.str(v, "ot")) && Json.num(v, "oid") == id);
    }

    static JsonObject article(LocalServer s, JsonObject a) {
        JsonObject o = a.deepCopy();
        o.add("statPv", Resources.stat(views(s, "2", Json.num(a, "id"))));
        if (!o.has("publishTime")) o.addProperty("publishTime", Json.num(a, "createTime"));
        if (!o.has("coverImage")) o.addProperty("coverImage", ""); // none stored
        if (!o.has("videoFlag")) o.addProperty("videoFlag", 0); // an article's own page, not a video's
        JsonObject t = s.store.byId("articleTypes", Json.num(a, "typeId"));
        if (t != null) o.addProperty("typeName", Json.str(t, "name"));
        return o;
    }

    static List<JsonObject> articles(LocalServer s, List<JsonObject> l) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject a : l) out.add(article(s, a));
        return out;
    }

    static JsonObject video(LocalServer s, JsonObject v) {
        JsonObject o = v.deepCopy();
        long id = Json.num(v, "id");
        o.add("statPv", Resources.stat(views(s, "2", id)));
        o.addProperty("commentCounts", s.store.where("comments", c -> Json.num(c, "objectId") == id).size());
        o.addProperty("contributeUserId", Json.num(v, "userId"));
        if (!o.has("videoFlag")) o.addProperty("videoFlag", 1); // its page is the video's own (detailV2), not an article's
        if (!o.has("publishTime")) o.addProperty("publishTime", Json.num(v, "createTime"));
        return o;
    }

    static List<JsonObject> videos(LocalServer s, List<JsonObject> l) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject v : l) out.add(video(s, v));
        return out;
    }

    /** The definitions the player picks from: those stored, else the video's file as the fluent one ("350"). */
    static JsonArray definitions(JsonObject v) {
        if (v.has("definitions")) return v.getAsJsonArray("definitions");
        String src = Json.str(v, "src");
        return Json.arr(src == null ? null : Collections.singletonList(Json.obj("definition", "350", "urls", Collections.singletonList(src))));
    }

    static List<JsonObject> newest(LocalServer s, String table, java.util.function.Predicate<JsonObject> p) {
        List<JsonObject> l = s.store.where(table, p);
        l.sort(Json.newest("id"));
        return l;
    }

    static JsonObject group(LocalServer s, JsonObject g) {
        JsonObject o = g.deepCopy();
        long id = Json.num(g, "id");
        List<JsonObject> in = s.store.where("videos", v -> Json.num(v, "groupId") == id);
        o.addProperty("videoCounts", in.size());
        o.addProperty("pvCounts", in.stream().mapToLong(v -> views(s, "2", Json.num(v, "id")).size()).sum());
        o.addProperty("commentCounts", in.stream().mapToLong(v -> s.store.where("comments", c -> Json.num(c, "objectId") == Json.num(v, "id")).size()).sum());
        return o;
    }

    static List<JsonObject> groupItems(LocalServer s, long groupId) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        List<JsonObject> in = s.store.where("videos", v -> Json.num(v, "groupId") == groupId);
        for (int i = 0; i < in.size(); i++) {
            out.add(Json.obj("article", video(s, in.get(i)), "orderNum", i + 1, "aliasName", Json.str(in.get(i), "title")));
        }
        return out;
    }

    static void register(LocalServer s) {
        // articles (headlines, comics)
        s.get(V6 + "/article/(\\d*)/list-([^-]*)-([^-]*)-([^-]*)-(\\d+)-(\\d+).html", r -> {
            List<JsonObject> l = articles(s, newest(s, "articles", a -> r.group(1).isEmpty() || Json.num(a, "typeId") == r.groupLong(1)));
            if (r.group(4).equals("hot")) {
                l.sort(Comparator.comparingLong((JsonObject a) -> Json.num(a.getAsJsonObject("statPv"), "totalCount")).reversed());
            }
            List<JsonObject> page = Json.page(l, r.groupLong(5), r.groupLong(6));
            return Json.ok(Json.obj("items", page, "dataItems", page));
        });
        // search-DEVICE-SUBTYPE-PAGE.html: the articles of that type (0: any), 20 a page
        s.get(V6 + "/article/search-(\\d+)-(\\d+)-(\\d+).html", r -> {
            String key = r.param("searchKey", "");
            List<JsonObject> l = articles(s, newest(s, "articles", a -> (r.groupLong(2) == 0 || Json.num(a, "typeId") == r.groupLong(2))
                    && (Json.contains(a, "title", key) || Json.contains(a, "introduction", key))));
            List<JsonObject> page = Json.page(l, r.groupLong(3), 20);
            return Json.ok(Json.obj("items", page, "dataItems", page));
        });
        s.get(V6 + "/article/(\\w+)/subTypes", r -> Json.ok(Json.obj("items",
                s.store.where("articleTypes", t -> r.group(1).equals(Json.str(t, "parentKey"))))));
        s.get(V6 + "/articleGroup/list-([^-]*)-(\\d+)-(\\d+).html", r ->
                Json.ok(Json.obj("items", Json.page(newest(s, "articleGroups", g -> true), r.groupLong(2), r.groupLong(3)))));
        s.get(V6 + "/articleGroup/detail-(\\d+)-(\\d+)-(\\d+).html", r -> {
            JsonObject g = s.store.byId("articleGroups", r.groupLong(2));
            if (g == null) g = s.store.byId("articleGroups", r.groupLong(1));
            if (g == null) return Json.err(404, "专题不存在");
            List<JsonObject> items = new ArrayList<JsonObject>();
            if (g.has("articleIds")) {
                for (com.google.gson.JsonElement e : g.getAsJsonArray("articleIds")) {
                    JsonObject a = s.store.byId("articles", e.getAsLong());
                    if (a != null) items.add(Json.obj("article", article(s, a)));
                }
            }
            return Json.ok(Json.obj("articleGroup", g, "articleGroupItems", Json.page(items, 1, r.groupLong(3))));
        });
        // the page of an article (comics: its pages), a view counted
        s.get(V6 + "/article/detail-(\\d+).html", r -> {
            JsonObject a = s.store.byId("articles", r.groupLong(1));
            if (a == null) return Json.err(404, "文章不存在");
            s.store.add("views", Json.obj("ot", "2", "oid", r.groupLong(1), "userId", r.uid()));
            return Json.ok(article(s, a));
        });

        // videos
        s.get(V6 + "/video/recom/index_cache.html", r -> {
            List<JsonObject> types = new ArrayList<JsonObject>();
            for (JsonObject t : s.store.where("articleTypes", t -> "video".equals(Json.str(t, "parentKey")))) {
                types.add(Json.obj("videoType", t, "items", Json.page(videos(s, newest(s, "videos", v -> Json.num(v, "typeId") == Json.num(t, "id"))), 1, 6)));
            }
            return Json.ok(Json.obj("global", Json.page(videos(s, newest(s, "videos", v -> Json.num(v, "recommend") == 1)), 1, 6), "types", types));
        });
        s.get(V6 + "/video/recom/global_(\\d+)_cache.html", r -> {
            List<JsonObject> l = videos(s, newest(s, "videos", v -> Json.num(v, "recommend") == 1));
            long pages = Math.max(1, (l.size() + 5) / 6);
            return Json.ok(Json.obj("items", Json.page(l, r.groupLong(1) % pages + 1, 6)));
        });
        s.get(V6 + "/video/newest/list-(-?\\d+)-(\\d+)-(\\d+)-(\\d+)_cache.html", r -> {
            List<JsonObject> l = newest(s, "videos", v -> r.groupLong(1) <= 0 || Json.num(v, "typeId") == r.groupLong(1));
            return Json.ok(Json.obj("items", videos(s, r.groupLong(4) > 0 ? Json.after(l, r.groupLong(4), r.groupLong(3)) : Json.page(l, r.groupLong(2), r.groupLong(3)))));
        }); // after the last id the app has, else by the page
        s.get(V6 + "/video/group/list-(\\d+)-(\\d+)-(\\d+)_cache.html", r -> {
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (JsonObject g : Json.page(s.store.list("videoGroups"), r.groupLong(1), r.groupLong(2))) out.add(group(s, g));
            return Json.ok(Json.obj("items", out));
        });
        s.get(V6 + "/video/group/more-(\\d+)-(\\d+)-(\\d+)-(\\d+)_cache.html", r ->
                Json.ok(Json.obj("items", Json.page(groupItems(s, r.groupLong(1)), r.groupLong(3), r.groupLong(2)))));
        s.get(V6 + "/video/detailV2/static-(\\d+)-(\\d*).html", r -> {
            JsonObject v = s.store.byId("videos", r.groupLong(1));
            if (v == null) return Json.err(404, "视频不存在");
            long gid = r.group(2).isEmpty() ? Json.num(v, "groupId") : r.groupLong(2);
            JsonObject g = s.store.byId("videoGroups", gid);
            JsonObject own = s.store.byId("videoGroups", Json.num(v, "groupId")); // the collection the video is in
            List<JsonObject> gather = own == null ? new ArrayList<JsonObject>() : groupItems(s, Json.num(v, "groupId"));
            List<JsonObject> rela = newest(s, "videos", o -> o != v && Json.num(o, "typeId") == Json.num(v, "typeId"));
            return Json.ok(Json.obj("items", Json.obj("article", video(s, v),
                    "videoInfo", Json.obj("src", Json.str(v, "src"), "vid", Json.str(v, "vid"), "items", definitions(v)),
                    "userSimple", Json.num(v, "userId") == 0 ? null : Users.info(s, Json.num(v, "userId")),
                    "relaVideos", videos(s, Json.page(rela, 1, 6)), "selectGroup", g == null ? null : group(s, g),
                    "selectGroupVideos", g == null ? new ArrayList<JsonObject>() : groupItems(s, gid),
                    "gatherGroupVideos", own == null ? new ArrayList<JsonObject>()
                            : Collections.singletonList(Json.obj("group", group(s, own), "items", Json.page(gather, 1, 20))),
                    "page", Users.pageInfo(gather.size(), 1, 20))));
        });
        s.get(V6 + "/video/detail/stat-(\\d+).html", r -> Json.ok(Json.obj("items", Json.obj("pv", views(s, "2", r.groupLong(1)).size(),
                "comment", s.store.where("comments", c -> Json.num(c, "objectId") == r.groupLong(1)).size()))));
        s.get(V6 + "/video/detail/user-(\\d+)-(\\d+).html", r -> {
            JsonObject u = Users.info(s, r.groupLong(2));
            long me = r.uid();
            u.addProperty("attend", s.store.first("follows", f -> Json.num(f, "userId") == me && Json.num(f, "targetId") == r.groupLong(2)) == null ? 0 : 1);
            return Json.ok(Json.obj("items", u));
        });
        s.post(V6 + "/common/danmu/addDanmu", r -> {
            if (r.uid() == 0) return Json.err(401, "请先登录");
            if (r.param("content", "").trim().isEmpty()) return Json.err(400, "内容不能为空");
            s.store.add("danmu", Json.obj("objectId", r.paramLong("objectId", 0), "objectType", r.paramInt("objectType", 0), "userId", r.uid(),
                    "content", r.param("content"), "showTime", r.paramLong("showTime", 0), "fontSize", 25, "fontColor", "#FFFFFF", "showType", 1));
            return Json.ok(Json.obj("content", r.param("content")));
        });
        // the bullet comments of a minute from showTime (seconds)
        s.get(V6 + "/common/danmu/getDanmu-(\\d+)-(\\d+)-(\\d+).html", r -> {
            List<JsonObject> all = s.store.where("danmu", d -> Json.num(d, "objectId") == r.groupLong(1) && Json.num(d, "objectType") == r.groupLong(2));
            all.sort(Comparator.comparingLong(d -> Json.num(d, "showTime")));
            List<JsonObject> now = new ArrayList<JsonObject>();
            boolean more = false;
            for (JsonObject d : all) {
                long t = Json.num(d, "showTime");
                if (t >= r.groupLong(3) && t < r.groupLong(3) + 60) now.add(d);
                else if (t >= r.groupLong(3) + 60) more = true;
            }
            return Json.ok(Json.obj("items", now, "hasNext", more));
        });
        // view and share counts: /stat?st=1 (view) or 3 (share)&ot=KIND&oid=ID
        s.plain(null, "/stat", r -> {
            s.store.add("views", Json.obj("ot", r.param("ot", ""), "oid", r.paramLong("oid", 0), "st", r.paramInt("st", 1), "userId", r.uid()));
            return "ok";
        });

        // the online game servers' lists (McOnlineApiImpl): the stored "servers", "serverTags", "onlineGames"
        s.get("/api/server/list", r -> Json.ok(Json.obj("servers", s.store.list("servers"), "data", s.store.list("serverTags"))));
        s.get("/api/server/(\\d+)", r -> {
            JsonObject server = s.store.byId("servers", r.groupLong(1));
            return server == null ? Json.err(404, "服务器不存在") : Json.ok(server);
        });
        s.get("/api/tag/list.do", r -> Json.obj("data", s.store.list("serverTags")));
        s.post("/api/game/list", r -> Json.obj("games", s.store.list("onlineGames")));

        // config
        s.get(V6 + "/base/global/globalConfigInfo.html", r -> {
            List<JsonObject> c = s.store.list("config");
            return Json.ok(c.isEmpty() ? Json.obj("payActivityText", "") : c.get(c.size() - 1));
        });
        // the app's config files (V6 + /selbezo-config/NAME): the stored "configFiles" {name, content}
        s.get(V6 + "/selbezo-config/([\\w.-]+)", r -> {
            JsonObject c = s.store.first("configFiles", o -> r.group(1).equals(Json.str(o, "name")));
            if (c == null) r.status = 404;
            // a text content is the file's text, as it is (a JSON content as JSON)
            return c == null ? "" : c.get("content").isJsonPrimitive() ? c.get("content").getAsString() : c.get("content");
        });
        s.get(V6 + "/common/customerService/faq_cache.html", r -> Json.ok(Json.obj("items", s.store.list("faq"), "onlineflag", 0)));
        s.get("/api/m/mc/v6/domain/ips_cache.html", r -> Json.ok(s.store.list("domains")));
        s.get("/api/m/mc/v6/ip/([^/]+)/query_cache.html", r -> {
            JsonObject ip = s.store.first("ipInfo", o -> r.group(1).equals(Json.str(o, "ip")));
            return Json.ok(ip != null ? ip : Json.obj("province", "", "city", "", "isp", r.group(1).startsWith("127.") ? "本机" : ""));
        });
    }

}
