// The server replacement's resources: maps, skins, textures, plug-ins, add-ons, seeds,
// sounds and expansion packs ("resources", kind in baseTypeId: 1 map, 2 skin, 4 texture, 6 plug-in,
// 77 add-on, 8 seed, 9 sound, 11 expansion pack; class in typeId; game versions in "versions"),
// their classes ("types"), attributes ("attrs"), game versions ("versions"), groups ("resGroups": kind in
// groupKind, group type in groupTypeId, its name in groupType),
// listed, sorted, searched and shown with their related resources ("relations": a group of resourceIds
// for a resourceId) and the expansion packs that hold them (a pack's resourceIds); downloads and
// favourites counted; ads ("ads", by position).
package com.selbezo.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Resources {
    static final long DAY = 24L * 3600 * 1000;
    private static final String V6 = LocalServer.V6;

    /** A resource as the app reads it (ResourceDetailEntity): stored fields plus counted ones; modpkg 1 for a file packed as .modpkg (整合模组). */
    static JsonObject detail(LocalServer s, JsonObject res) {
        JsonObject o = res.deepCopy();
        long id = Json.num(res, "id");
        if (!o.has("publishTime")) o.addProperty("publishTime", Json.num(res, "createTime"));
        if (!o.has("modpkg")) o.addProperty("modpkg", String.valueOf(Json.str(res, "address")).endsWith(".modpkg") ? 1 : 0);
        if (!o.has("coverImage")) o.addProperty("coverImage", ""); // none stored
        o.add("statDl", stat(s.store.where("downloads", d -> Json.num(d, "resourceId") == id)));
        o.add("statStore", stat(s.store.where("favorites", f -> Json.num(f, "objectId") == id
                && Json.num(f, "objectType") != 2)));
        List<JsonObject> rates = s.store.where("comments", c -> Json.num(c, "objectId") == id && Json.num(c, "rate") > 0);
        double sum = 0;
        for (JsonObject c : rates) sum += Json.num(c, "rate");
        o.addProperty("ratingCount", rates.size());
        o.addProperty("ratingScore", rates.isEmpty() ? 0 : sum / rates.size());
        if (Json.num(res, "userId") != 0) o.add("userSimple", Users.info(s, Json.num(res, "userId")));
        if (Json.num(res, "baseTypeId") == 11) o.addProperty("refCount", held(s, res).size());
        JsonObject type = s.store.first("types", t -> Json.num(t, "id") == Json.num(res, "typeId"));
        if (type != null) {
            o.addProperty("typeName", Json.str(type, "typeName"));
            o.add("mcType", Json.obj("id", Json.num(type, "id"), "typeName", Json.str(type, "typeName")));
        }
        return o;
    }

    /** ResourceStatModel of dated events: this week, this month, all. */
    static JsonObject stat(List<JsonObject> events) {
        long now = System.currentTimeMillis();
        int week = 0, month = 0;
        for (JsonObject e : events) {
            long t = Json.num(e, "createTime");
            if (now - t <= 7 * DAY) week++;
            if (now - t <= 30 * DAY) month++;
        }
        return Json.obj("weekCount", week, "monthCount", month, "totalCount", events.size());
    }

    /** The stored resources of the object's "resourceIds", in their order. */
    static List<JsonObject> held(LocalServer s, JsonObject o) {
        List<JsonObject> in = new ArrayList<JsonObject>();
        if (o.has("resourceIds")) {
            for (JsonElement e : o.getAsJsonArray("resourceIds")) {
                JsonObject r = s.store.byId("resources", e.getAsLong());
                if (r != null) in.add(r);
            }
        }
        return in;
    }

    /** ResourceRelationEntity list: a group for each stored relation of the resource ("relations": resourceId, resourceIds). */
    static List<JsonObject> relations(LocalServer s, long id) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject g : s.store.where("relations", g -> Json.num(g, "resourceId") == id)) out.add(Json.obj("resources", details(s, held(s, g))));
        return out;
    }

    /** The expansion packs that hold the resource. */
    static List<JsonObject> packs(LocalServer s, long id) {
        return details(s, ofKind(s, 11, o -> held(s, o).stream().anyMatch(r -> Json.num(r, "id") == id)));
    }

    static List<JsonObject> details(LocalServer s, List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject o : list) out.add(detail(s, o));
        return out;
    }

    /** The published resources of a kind (0: all), newest first. */
    static List<JsonObject> ofKind(LocalServer s, long kind, Predicate<JsonObject> also) {
        List<JsonObject> l = s.store.where("resources", o -> (kind == 0 || Json.num(o, "baseTypeId") == kind)
                && !o.has("pending") && also.test(o));
        l.sort(Comparator.comparingLong((JsonObject o) -> o.has("publishTime") ? Json.num(o, "publishTime")
                : Json.num(o, "createTime")).reversed());
        return l;
    }

    /** Whether the resource is of the class (blank: any) and has the attribute or game version (blank: any). */
    static boolean matches(JsonObject o, String typeId, String attributeId) {
        if (typeId != null && !typeId.isEmpty() && Json.num(o, "typeId") != Req.num(typeId, -1)) return false;
        if (attributeId == null || attributeId.isEmpty()) return true;
        for (String list : new String[]{"versions", "wanfas", "texingLabel"}) {
            if (o.has(list)) {
                for (JsonElement e : o.getAsJsonArray(list)) {
                    if (Json.num(e.getAsJsonObject(), "attributeId") == Req.num(attributeId, -1)) return true;
                }
            }
        }
        return false;
    }

    static boolean search(JsonObject o, String key) {
        return Json.contains(o, "title", key) || Json.contains(o, "briefDesc", key) || Json.contains(o, "description", key);
    }

    /** MapReflashResourceRespones: the items grouped by the day they were published. */
    static JsonObject byDay(LocalServer s, List<JsonObject> items) {
        Map<String, JsonArray> days = new LinkedHashMap<String, JsonArray>();
        for (JsonObject o : details(s, items)) {
            String day = Users.day(Json.num(o, "publishTime"));
            if (!days.containsKey(day)) days.put(day, new JsonArray());
            days.get(day).add(o);
        }
        List<JsonObject> all = new ArrayList<JsonObject>();
        for (Map.Entry<String, JsonArray> d : days.entrySet()) {
            all.add(Json.obj("timestamp", d.getKey(), "dataItems", d.getValue()));
        }
        return Json.obj("allData", all);
    }

    /** Sorting by a sort id "WHAT_RANGE" (3 downloads, 5 favourites, 6 sales, 100_1 rating, 100_2 views; 2 week, 3 month, 4 all). */
    static Comparator<JsonObject> sort(String sortId) {
        String[] p = sortId.split("_");
        String what = p[0], range = p.length > 1 ? p[1] : "4";
        String field = range.equals("2") ? "weekCount" : range.equals("3") ? "monthCount" : "totalCount";
        return Comparator.comparingDouble((JsonObject o) -> {
            if (what.equals("3")) return Json.num(o.getAsJsonObject("statDl"), field);
            if (what.equals("5")) return Json.num(o.getAsJsonObject("statStore"), field);
            if (what.equals("100") && range.equals("1")) return Json.dbl(o, "ratingScore");
            if (what.equals("100")) return Json.num(o, "pv");
            return 0;
        }).reversed();
    }

    static void register(LocalServer s) {
        // lists of a kind: editor's picks, newest by day, sorted and filtered, paid, expansion packs
        s.get(V6 + "/(\\d+)/getMcResRecommendByEditorV2-(\\d+)-(\\d+).html", r -> {
            List<JsonObject> l = ofKind(s, r.groupLong(1), o -> Json.str(o, "recommend") != null && !"0".equals(Json.str(o, "recommend")));
            return Json.obj("dataItems", details(s, Json.page(l, r.groupLong(2), r.groupLong(3))), "timestamp", String.valueOf(System.currentTimeMillis()));
        });
        s.get(V6 + "/(\\d+)/getMcResRecommendByTimeV2-([^-]*)-([^-]*)-(\\d+)-(\\d+).html", r ->
                byDay(s, Json.page(ofKind(s, r.groupLong(1), o -> matches(o, r.group(2), r.group(3))), r.groupLong(4), r.groupLong(5))));
        s.get(V6 + "/(\\d+)/getMcResSortedByConditionV2-([^-]*)-([^-]*)-(\\d+)-(\\d+)(?:-([\\d_]+))?.html", r -> {
            List<JsonObject> l = details(s, ofKind(s, r.groupLong(1), o -> matches(o, r.group(2), r.group(3))));
            if (r.group(6) != null) l.sort(sort(r.group(6)));
            return Json.obj("dataItems", Json.page(l, r.groupLong(5), r.groupLong(4)));
        });
        s.get(V6 + "/getMcRes4Pay-(\\d+)-(\\d+)-(\\d+).html", r ->
                byDay(s, Json.page(ofKind(s, r.groupLong(3), o -> Json.num(o, "payMoney") > 0 || Json.num(o, "vipPayMoney") > 0), r.groupLong(2), r.groupLong(1))));
        s.get(V6 + "/getMcExtPkgList-(\\d+)-(\\d+)-(\\d+).html", r ->
                byDay(s, Json.page(ofKind(s, 11, o -> r.groupLong(2) <= 0 || Json.num(o, "typeId") == r.groupLong(2)), r.groupLong(3), r.groupLong(1))));
        // search
        s.get(V6 + "/search-(\\d+)---(\\d+).html", r -> {
            String key = r.param("searchKey", "");
            logSearch(s, r.groupInt(1), key);
            return Json.obj("dataItems", details(s, Json.page(ofKind(s, r.groupLong(1), o -> search(o, key)), r.groupLong(2), 20)));
        });
        s.get(V6 + "/searches-(\\d+)---(\\d+)-(\\d+).html", r -> {
            String key = r.param("searchKey", "");
            logSearch(s, r.groupInt(1), key);
            List<JsonObject> found = ofKind(s, r.groupLong(1), o -> search(o, key));
            List<JsonObject> mc = new ArrayList<JsonObject>(), perw = new ArrayList<JsonObject>();
            for (JsonObject o : found) (Json.num(o, "userId") != 0 ? perw : mc).add(o);
            return Json.ok(Json.obj("mc", Json.obj("dataItems", details(s, Json.page(mc, r.groupLong(3), r.groupLong(2)))),
                    "perw", Json.obj("dataItems", details(s, Json.page(perw, r.groupLong(3), r.groupLong(2))))));
        });
        s.get(V6 + "/hot_search_keyword/list/(\\d+)/list_cache.html", r -> {
            // 100 asks for the resources' words: a sub-list per kind searched, the screen picks its kind's
            List<Long> types = new ArrayList<Long>();
            if (r.groupLong(1) == 100) for (JsonObject o : s.store.list("searches")) if (!types.contains(Json.num(o, "type"))) types.add(Json.num(o, "type"));
            if (types.isEmpty()) types.add(r.groupLong(1));
            List<JsonObject> subs = new ArrayList<JsonObject>();
            for (long type : types) {
            Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
            for (JsonObject o : s.store.where("searches", o -> Json.num(o, "type") == type)) {
                counts.merge(Json.str(o, "key"), 1, Integer::sum);
            }
            List<Map.Entry<String, Integer>> top = new ArrayList<Map.Entry<String, Integer>>(counts.entrySet());
            top.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
            List<JsonObject> items = new ArrayList<JsonObject>();
            for (Map.Entry<String, Integer> e : top.subList(0, Math.min(10, top.size()))) items.add(Json.obj("keyword", e.getKey()));
            subs.add(Json.obj("subType", type, "items", items));
            }
            return Json.ok(Json.obj("hotSearchKeyword", Json.arr(subs)));
        });
        // detail
        s.get(V6 + "/resourcesV3/(\\d+).html", r -> {
            JsonObject res = s.store.byId("resources", r.groupLong(1));
            if (res == null) return Json.err(404, "资源不存在");
            List<JsonObject> like = ofKind(s, Json.num(res, "baseTypeId"), o -> o != res && Json.num(o, "typeId") == Json.num(res, "typeId"));
            List<JsonObject> ads = ads(s, Json.num(res, "baseTypeId") + 1000);
            return Json.obj("result", Json.obj("resources", detail(s, res), "recommend", details(s, Json.page(like, 1, 6)),
                    "releations", relations(s, r.groupLong(1)), "extPkgs", packs(s, r.groupLong(1)), "ads", ads.isEmpty() ? null : ads.get(0)));
        });
        s.get(V6 + "/getMcExtPkgDetail/(\\d+).html", r -> {
            JsonObject pkg = s.store.byId("resources", r.groupLong(1));
            if (pkg == null) return Json.err(404, "资源不存在");
            JsonObject items = new JsonObject();
            String[] names = {"map", "skin", "texture", "plugin", "addon"};
            long[] kinds = {1, 2, 4, 6, 77};
            for (int i = 0; i < names.length; i++) {
                long kind = kinds[i];
                items.add(names[i], Json.arr(details(s, held(s, pkg).stream().filter(o -> Json.num(o, "baseTypeId") == kind).collect(Collectors.toList()))));
            }
            return Json.ok(Json.obj("resources", detail(s, pkg), "items", items));
        });
        s.get(V6 + "/(\\d+)/getMcResByIdsV2.html", r -> {
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (String id : r.param("ids", r.param("resIds", "")).split(",")) {
                JsonObject o = s.store.byId("resources", Req.num(id, 0));
                if (o != null) out.add(detail(s, o));
            }
            return Json.obj("dataItems", out);
        });
        // classes, attributes, game versions
        s.get(V6 + "/mctypes/getTypes(Only)?-\\d+-(\\d+).html", r -> {
            List<JsonObject> types = new ArrayList<JsonObject>();
            for (JsonObject t : s.store.where("types", t -> Json.num(t, "parentTypeId") == r.groupLong(2))) {
                JsonObject c = t.deepCopy();
                c.addProperty("totalCount", ofKind(s, r.groupLong(2), o -> Json.num(o, "typeId") == Json.num(t, "id")).size());
                types.add(c);
            }
            return Json.ok(Json.obj("types", types, "items", r.group(1) == null ? attrs(s, r.groupLong(2)) : new JsonArray()));
        });
        s.get(V6 + "/mcattrs/getAttrsInfo-(\\d+)-([^.]*).html", r -> Json.ok(Json.obj("items", attrs(s, r.groupLong(1)))));
        s.get(V6 + "/mcattrs/getAttrs-(.*)-(.*).html", r -> Json.ok(Json.obj("items", s.store.list("versions"))));
        // groups of resources
        // the groups of a kind and of the group type the app asks (ResourceSubjectFragment's groupTypeId), under their type's name
        s.get(V6 + "/resGroup/list-\\d+-(\\d+)-(\\d+).html", r -> {
            Map<String, JsonArray> types = new LinkedHashMap<String, JsonArray>();
            for (JsonObject g : s.store.where("resGroups", g -> (r.groupLong(1) <= 0 || Json.num(g, "groupKind") == r.groupLong(1)) && Json.num(g, "groupTypeId") == r.groupLong(2))) {
                types.computeIfAbsent(Json.str(g, "groupType"), k -> new JsonArray()).add(Json.obj("id", Json.num(g, "id"), "title", Json.str(g, "title"),
                        "groupIcon", Json.str(g, "groupIcon"), "introduction", Json.str(g, "introduction")));
            }
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (Map.Entry<String, JsonArray> t : types.entrySet()) out.add(Json.obj("groupType", t.getKey(), "groups", t.getValue()));
            return Json.ok(Json.obj("groupTypes", out));
        });
        s.get(V6 + "/resGroup/(\\d+)/list-\\d+-(\\d+)-(\\d+).html", r -> {
            JsonObject g = s.store.byId("resGroups", r.groupLong(1));
            if (g == null) return Json.err(404, "专题不存在");
            List<JsonObject> in = held(s, g);
            return Json.ok(Json.obj("group", Json.obj("title", Json.str(g, "title"), "headerImage", Json.str(g, "headerImage"),
                    "introduction", Json.str(g, "introduction"), "publishTime", Json.num(g, "createTime")),
                    "resources", details(s, Json.page(in, r.groupLong(2), r.groupLong(3)))));
        });
        // a download counted (the file itself is at the resource's "address")
        s.get(V6 + "/userDl/download/(\\d+)-(\\d).html", r -> {
            if (s.store.byId("resources", r.groupLong(1)) == null) return Json.err(404, "资源不存在");
            s.store.add("downloads", Json.obj("userId", r.uid(), "resourceId", r.groupLong(1)));
            return Json.ok(new JsonObject());
        });
        // reports of a resource
        s.post(V6 + "/resources/canInform", r -> r.uid() == 0 ? Json.err(401, "请先登录")
                : reported(s, r.uid(), r.param("resourcesId")) ? Json.err(409, "已经举报过了") : Json.ok(new JsonObject()));
        s.post(V6 + "/(resources|perw/resources|contribute/assist)/inform(V2)?", r -> {
            if (r.uid() == 0) return Json.err(401, "请先登录");
            if (reported(s, r.uid(), r.param("resourcesId"))) return Json.err(409, "已经举报过了");
            s.store.add("reports", Json.obj("userId", r.uid(), "resourcesId", r.param("resourcesId"), "imagePath", r.param("imagePath"),
                    "informContent", r.param("informContent"), "informType", r.param("informType")));
            return Json.ok(new JsonObject());
        });

        // favourites: ot 2 articles and videos, else resources (sot: the kind); listed after the id qId
        s.post(V6 + "/userStore/add", r -> {
            long me = r.uid();
            if (me == 0) return Json.err(401, "请先登录");
            if (favorite(s, me, r) != null) return Json.err(201, "已经收藏过了");
            s.store.add("favorites", Json.obj("userId", me, "objectType", r.paramLong("ot", 0), "objectId", r.paramLong("oid", 0),
                    "subObjectType", r.paramLong("sot", 0), "platformType", 1));
            return Json.ok(new JsonObject());
        });
        s.post(V6 + "/userStore/delete", r -> {
            JsonObject f = favorite(s, r.uid(), r);
            if (f == null) return Json.err(404, "没有收藏");
            s.store.remove("favorites", o -> o == f);
            return Json.ok(new JsonObject());
        });
        // 200: not yet a favourite; 201: one already
        s.post(V6 + "/userStore/checkUserStore_json", r -> favorite(s, r.uid(), r) == null ? Json.ok(new JsonObject())
                : Json.err(201, "已经收藏过了"));
        s.get(V6 + "/userStore/listV2", r -> {
            long uid = r.paramLong("uid", r.uid());
            long ot = r.paramLong("ot", 0), sot = r.paramLong("sot", 0);
            List<JsonObject> favs = s.store.where("favorites", f -> Json.num(f, "userId") == uid && Json.num(f, "objectType") == ot
                    && (sot <= 0 || Json.num(f, "subObjectType") == sot));
            favs.sort(Json.newest("id"));
            List<JsonObject> page = Json.after(favs, r.paramLong("qId", 0), 20);
            List<JsonObject> items = new ArrayList<JsonObject>();
            for (JsonObject f : page) {
                JsonObject obj = ot == 2 ? s.store.byId("articles", Json.num(f, "objectId")) : s.store.byId("resources", Json.num(f, "objectId"));
                JsonObject video = ot == 2 && obj == null ? s.store.byId("videos", Json.num(f, "objectId")) : null; // a video's page favourites it as an article
                if (video != null) obj = Media.video(s, video);
                JsonObject store = f.deepCopy();
                store.addProperty("objectId", Json.num(f, "objectId"));
                items.add(Json.obj("storeObject", obj == null ? null : ot == 2 ? Media.article(s, obj) : detail(s, obj), "userStore", store));
            }
            return Json.ok(Json.obj("count", favs.size(), "hasPage", favs.size() > page.size() ? 1 : 0, "items", items,
                    "lastId", page.isEmpty() ? 0 : Json.num(page.get(page.size() - 1), "id")));
        });

        // ads of a position: none unless stored
        s.get(V6 + "/ads/(\\d+)(?:/listv2_cache|-1-(\\d+)-1--|-1-1---)?(?:\\.html)?", r -> {
            List<JsonObject> ads = ads(s, r.groupLong(1));
            int n = r.group(2) != null ? r.groupInt(2) : r.paramInt("randNum", ads.size());
            if (r.param("pageIndex") != null) {
                return Json.ok(Json.obj("data", Json.page(ads, r.paramLong("pageIndex", 1), 20), "page",
                        Users.pageInfo(ads.size(), r.paramLong("pageIndex", 1), 20)));
            }
            if (r.paramInt("isRandon", 0) == 1 || r.group(2) != null) java.util.Collections.shuffle(ads);
            return Json.ok(Json.obj("data", ads.subList(0, Math.min(n, ads.size()))));
        });
        // the live-streaming ads of HuYaApi (plain JSON): the stored "liveAds" of the location, else none
        s.plain("GET", "/api/v", r -> {
            JsonObject ad = s.store.first("liveAds", a -> r.param("loc", "").equals(Json.str(a, "loc")));
            return Json.obj("status", 0, "ad", ad == null ? null : ad.get("ad"));
        });
    }

    static List<JsonObject> ads(LocalServer s, long position) {
        return s.store.where("ads", a -> Json.num(a, "position") == position);
    }

    private static JsonArray attrs(LocalServer s, long kind) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject a : s.store.where("attrs", a -> Json.num(a, "baseTypeId") == kind)) {
            JsonObject c = a.deepCopy();
            c.addProperty("totalCount", ofKind(s, kind, o -> matches(o, null, String.valueOf(Json.num(a, "attributeId")))).size());
            out.add(c);
        }
        return Json.arr(out);
    }

    private static void logSearch(LocalServer s, int type, String key) {
        if (!key.trim().isEmpty()) s.store.add("searches", Json.obj("type", type, "key", key.trim()));
    }

    private static boolean reported(LocalServer s, long me, String id) {
        return s.store.first("reports", o -> Json.num(o, "userId") == me && String.valueOf(id).equals(Json.str(o, "resourcesId"))) != null;
    }

    private static JsonObject favorite(LocalServer s, long me, Req r) {
        return s.store.first("favorites", f -> Json.num(f, "userId") == me && Json.num(f, "objectType") == r.paramLong("ot", 0)
                && Json.num(f, "objectId") == r.paramLong("oid", 0));
    }
}
