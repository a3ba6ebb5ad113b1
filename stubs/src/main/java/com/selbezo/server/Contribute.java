// The server replacement's contributions and personal works: what a user submits is
// stored in "resources" with its author; a contribution ("isContribute") waits for review
// ("pending") until three users approve it (then it is published in the lists) or three refuse
// it; votes in "reviews"; themes of the collections ("themes") and their entries.
package com.selbezo.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

final class Contribute {
    static final int VOTES = 3;
    private static final String V6 = LocalServer.V6;

    /** Stores a submitted resource from the form the app posts; pending review when contributed. */
    static JsonObject submit(LocalServer s, Req r, boolean contribute, Object... extra) {
        List<JsonObject> images = Community.images(r, "images");
        JsonArray versions = new JsonArray();
        for (int i = 0; r.param("relAttributeIds[" + i + "]") != null; i++) {
            if (!r.param("relAttributeIds[" + i + "]").isEmpty()) versions.add(Json.obj("attributeId", r.paramLong("relAttributeIds[" + i + "]", 0)));
        }
        JsonObject res = Json.obj(extra);
        res.addProperty("userId", r.uid());
        res.addProperty("authorUserName", Json.str(Users.info(s, r.uid()), "nickName"));
        for (String k : new String[]{"title", "description", "briefDesc", "coverImage", "address", "md5", "versionInfo", "gameVersionInfo"}) {
            if (r.param(k) != null) res.addProperty(k, r.param(k));
        }
        res.addProperty("baseTypeId", r.paramLong("baseTypeId", 0));
        res.addProperty("typeId", r.paramLong("typeId", 0));
        res.addProperty("objectSize", r.paramLong("objectSize", 0));
        res.add("versions", versions);
        List<JsonObject> shots = new ArrayList<JsonObject>();
        for (JsonObject i : images) shots.add(Json.obj("bigImageUrl", Json.str(i, "bigImageUrl"), "imageUrl", Json.str(i, "imageUrl"),
                "smallImageUrl", Json.str(i, "smallImageUrl"), "width", Json.num(i, "width"), "height", Json.num(i, "height")));
        res.add("resourcesImages", Json.arr(shots));
        res.addProperty("isContribute", contribute ? 1 : 0);
        res.addProperty("verifyStatus", contribute ? 0 : 1);
        if (contribute) res.addProperty("pending", 1);
        else res.addProperty("publishTime", System.currentTimeMillis());
        return s.store.add("resources", res);
    }

    static String invalid(LocalServer s, Req r) {
        if (r.uid() == 0) return "请先登录";
        if (r.param("title", "").trim().isEmpty()) return "标题不能为空";
        if (r.param("address", "").trim().isEmpty()) return "没有上传文件";
        String md5 = r.param("md5", "");
        if (!md5.isEmpty() && s.store.first("resources", o -> md5.equals(Json.str(o, "md5"))) != null) return "资源已存在";
        return null;
    }

    /** The user's submitted resources that pass, newest first. */
    static List<JsonObject> submitted(LocalServer s, long userId, Predicate<JsonObject> p) {
        List<JsonObject> l = s.store.where("resources", o -> Json.num(o, "userId") == userId && p.test(o));
        l.sort(Json.newest("id"));
        return l;
    }

    /** ContributeStateDetailItem of a submitted resource. */
    static JsonObject state(LocalServer s, JsonObject res) {
        JsonObject o = Resources.detail(s, res);
        o.addProperty("resourceId", Json.num(res, "id"));
        o.addProperty("status", Json.num(res, "verifyStatus"));
        o.addProperty("lastUpdateTime", Json.num(res, "updateTime") == 0 ? Json.num(res, "createTime") : Json.num(res, "updateTime"));
        return o;
    }

    static JsonObject review(LocalServer s, JsonObject res, long me) {
        long id = Json.num(res, "id");
        JsonObject o = Resources.detail(s, res);
        o.addProperty("approvedCounts", votes(s, id, 1));
        o.addProperty("unapprovedCounts", votes(s, id, 0));
        o.addProperty("updateTime", Json.num(res, "createTime"));
        o.add("user", Users.info(s, Json.num(res, "userId")));
        JsonObject mine = s.store.first("reviews", v -> Json.num(v, "resourceId") == id && Json.num(v, "userId") == me);
        if (mine != null) o.addProperty("verify", Json.num(mine, "verifyStatus"));
        else o.remove("verify");
        return o;
    }

    private static int votes(LocalServer s, long id, int status) {
        return s.store.where("reviews", v -> Json.num(v, "resourceId") == id && Json.num(v, "verifyStatus") == status).size();
    }

    /** Pending contributions of a kind (0: all) that the user may review (not their own). */
    private static List<JsonObject> reviewable(LocalServer s, long kind, Predicate<JsonObject> p) {
        return s.store.where("resources", o -> Json.num(o, "pending") == 1 && (kind <= 0 || Json.num(o, "baseTypeId") == kind) && p.test(o));
    }

    /** The answer to the edit screens: the kind's classes and game versions, and whether the user may submit. */
    private static JsonObject editInfo(LocalServer s, Req r, long kind) {
        List<JsonObject> types = new ArrayList<JsonObject>();
        for (JsonObject t : s.store.where("types", t -> Json.num(t, "parentTypeId") == kind)) {
            types.add(Json.obj("id", Json.num(t, "id"), "typeName", Json.str(t, "typeName")));
        }
        boolean may = r.uid() != 0;
        return Json.obj("types", types, "attrBb", s.store.list("versions"), "attrPeqingxidu", s.store.where("attrs", a -> Json.num(a, "baseTypeId") == kind),
                "canContribute", may ? 1 : 0, "isCanAccess", may ? 1 : 0, "canAddOns", may ? 1 : 0,
                "accessInfo", may ? "" : "请先登录", "contributeInfo", "");
    }

    static void register(LocalServer s) {
        s.post(V6 + "/perw/submit", r -> {
            String bad = invalid(s, r);
            if (bad != null) return Json.err(400, bad);
            JsonObject res = submit(s, r, r.paramInt("isContribute", 0) == 1, "perw", 1);
            return Json.ok(Json.obj("id", Json.num(res, "id")));
        });
        s.post(V6 + "/contribute/map/submitV2", r -> {
            if (r.param("id") != null) {
                JsonObject old = s.store.byId("resources", r.paramLong("id", 0));
                if (old == null || Json.num(old, "userId") != r.uid()) return Json.err(403, "没有权限");
                s.store.remove("resources", o -> o == old);
                s.store.remove("reviews", v -> Json.num(v, "resourceId") == Json.num(old, "id"));
                return Json.ok(Json.obj("id", Json.num(submit(s, r, true, "id", Json.num(old, "id"), "updateTime", System.currentTimeMillis()), "id")));
            }
            String bad = invalid(s, r);
            if (bad != null) return Json.err(400, bad);
            return Json.ok(Json.obj("id", Json.num(submit(s, r, true), "id")));
        });
        s.post(V6 + "/collect/save", r -> {
            String bad = invalid(s, r);
            if (bad != null) return Json.err(400, bad);
            if (s.store.byId("themes", r.paramLong("themeId", 0)) == null) return Json.err(404, "活动不存在");
            return Json.ok(Json.obj("id", Json.num(submit(s, r, true, "themeId", r.paramLong("themeId", 0)), "id")));
        });
        s.any(V6 + "/(perw|collect)/validate", r -> {
            if (r.uid() == 0) return Json.err(401, "请先登录");
            String md5 = r.param("md5", "");
            if (!md5.isEmpty() && s.store.first("resources", o -> md5.equals(Json.str(o, "md5"))) != null) return Json.err(409, "资源已存在");
            return Json.ok(Json.obj("selbezoToken", UUID.randomUUID().toString()));
        });
        s.post(V6 + "/contribute/map/chkResFileName", r -> {
            String name = r.param("name", ""), md5 = r.param("md5", "");
            return s.store.first("resources", o -> name.equals(Json.str(o, "title")) || !md5.isEmpty() && md5.equals(Json.str(o, "md5"))) == null
                    ? Json.ok(new JsonObject()) : Json.err(409, "资源已存在");
        });
        s.get(V6 + "/perw/toEdit", r -> Json.ok(editInfo(s, r, r.paramLong("baseTypeId", 0))));
        s.post(V6 + "/contribute/map/access", r -> Json.ok(editInfo(s, r, r.paramLong("baseTypeId", 1))));
        s.get(V6 + "/collect/access", r -> {
            JsonObject t = s.store.byId("themes", r.paramLong("themeId", 0));
            if (t == null) return Json.err(404, "活动不存在");
            return Json.ok(editInfo(s, r, Json.num(t, "baseTypeId")));
        });
        s.get(V6 + "/perw/rightInfo", r -> {
            long uid = r.paramLong("userId", r.uid());
            long score = submitted(s, uid, o -> Json.num(o, "verifyStatus") == 1).size() * 10L;
            List<JsonObject> kinds = new ArrayList<JsonObject>();
            for (long k : new long[]{1, 2, 4, 6, 77, 8}) kinds.add(Json.obj("baseTypeId", k, "canSubmit", uid == 0 ? 0 : 1, "desc", "", "submitInfo", ""));
            return Json.ok(Json.obj("resourceScore", score, "diffResourceScore", 0, "isCanAccess", uid == 0 ? 0 : 1,
                    "accessInfo", uid == 0 ? "请先登录" : "", "extraCounts", 0, "hasMedal", 0, "showBaseTypes", kinds));
        });
        s.get(V6 + "/collect/list_cache.html", r -> Json.ok(Json.obj("list", s.store.list("themes"))));
        // the user's submissions and their review state
        s.get(V6 + "/contribute/user/getMcResourceList-(\\d+)-(\\d+).html", r -> Json.ok(Json.obj("dataItems",
                Resources.details(s, Json.page(submitted(s, r.paramLong("userId", r.uid()), o -> Json.num(o, "isContribute") == 1), r.groupLong(2), r.groupLong(1))))));
        s.get(V6 + "/perw/progress/list-(\\d+)-(\\d+).html", r -> {
            List<JsonObject> items = new ArrayList<JsonObject>();
            for (JsonObject o : Json.page(submitted(s, r.uid(), o -> Json.num(o, "isContribute") == 1), r.groupLong(1), r.groupLong(2))) items.add(state(s, o));
            return Json.ok(Json.obj("items", items));
        });
        s.get(V6 + "/perw/progress/detail-(\\d+)-(\\d+).html", r -> {
            JsonObject o = s.store.byId("resources", r.groupLong(1));
            return o == null ? Json.err(404, "资源不存在") : Json.ok(Json.obj("apiPerwResourcesProgress", state(s, o)));
        });
        s.get(V6 + "/collect/user/getProgressList-(\\d+)-(\\d+).html", r -> {
            List<JsonObject> all = submitted(s, r.uid(), o -> o.has("themeId"));
            List<JsonObject> items = new ArrayList<JsonObject>();
            for (JsonObject o : Json.page(all, r.groupLong(2), r.groupLong(1))) {
                JsonObject st = state(s, o);
                st.addProperty("themeName", Json.str(s.store.byId("themes", Json.num(o, "themeId")), "themeName"));
                items.add(st);
            }
            return Json.ok(Json.obj("dataItems", items, "hasPage", all.size() > r.groupLong(2) * r.groupLong(1) ? 1 : 0));
        });
        s.any(V6 + "/(contribute/getResourceV3|collect/getCollectResource)/(\\d+).html", r -> {
            JsonObject o = s.store.byId("resources", r.groupLong(2));
            if (o == null) return Json.err(404, "资源不存在");
            JsonObject d = Resources.detail(s, o);
            d.addProperty("submitCount", submitted(s, Json.num(o, "userId"), x -> true).size());
            return Json.ok(Json.obj("resources", d));
        });
        s.post(V6 + "/contribute/resources/repeal", r -> {
            long id = r.paramLong("resId", 0);
            return s.store.remove("resources", o -> Json.num(o, "id") == id && Json.num(o, "userId") == r.uid()
                    && Json.num(o, "pending") == 1) > 0 ? Json.ok(new JsonObject()) : Json.err(404, "没有可撤回的投稿");
        });
        // review by other users
        s.get(V6 + "/contribute/assist/(\\d+)/(hot|latest)List-(\\d+)-(\\d+).html", r -> {
            List<JsonObject> l = reviewable(s, r.groupLong(1), o -> Json.num(o, "userId") != r.uid());
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (JsonObject o : l) out.add(review(s, o, r.uid()));
            out.sort(r.group(2).equals("hot") ? Comparator.comparingLong((JsonObject o) -> Json.num(o, "approvedCounts")
                    + Json.num(o, "unapprovedCounts")).reversed() : Json.newest("id"));
            return Json.ok(Json.obj("dataItems", Json.page(out, r.groupLong(4), r.groupLong(3))));
        });
        s.get(V6 + "/contribute/assist/search-(\\d+)-(\\d+)-(\\d+).html", r -> {
            String key = r.param("searchKey", "");
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (JsonObject o : reviewable(s, r.groupLong(1), o -> Json.contains(o, "title", key))) out.add(review(s, o, r.uid()));
            JsonObject answer = Json.ok(Json.obj("dataItems", Json.page(out, r.groupLong(3), r.groupLong(2))));
            answer.add("page", Users.pageInfo(out.size(), r.groupLong(3), (int) r.groupLong(2)));
            return answer;
        });
        s.get(V6 + "/contribute/assist/resourcesDetail-(\\d+).html", r -> {
            JsonObject o = s.store.byId("resources", r.groupLong(1));
            return o == null ? Json.err(404, "资源不存在") : Json.ok(Json.obj("resources", review(s, o, r.uid())));
        });
        s.post(V6 + "/contribute/assist/verify", r -> {
            long me = r.uid(), id = r.paramLong("resourceId", 0);
            JsonObject o = s.store.byId("resources", id);
            if (me == 0) return Json.err(401, "请先登录");
            if (o == null || Json.num(o, "pending") != 1) return Json.err(404, "资源不在审核中");
            if (Json.num(o, "userId") == me) return Json.err(403, "不能审核自己的投稿");
            if (s.store.first("reviews", v -> Json.num(v, "resourceId") == id && Json.num(v, "userId") == me) != null) {
                return Json.err(409, "已经审核过了");
            }
            int status = r.paramInt("verifyStatus", 0) == 1 ? 1 : 0;
            s.store.add("reviews", Json.obj("resourceId", id, "userId", me, "verifyStatus", status));
            if (votes(s, id, 1) >= VOTES) {
                o.remove("pending");
                o.addProperty("verifyStatus", 1);
                o.addProperty("publishTime", System.currentTimeMillis());
                Messages.send(s, "system", 0, Json.num(o, "userId"), "你的投稿《" + Json.str(o, "title") + "》已通过审核", "title", "投稿通过");
            } else if (votes(s, id, 0) >= VOTES) {
                o.addProperty("verifyStatus", 2);
                o.addProperty("verifyOpinion", "审核未通过");
                o.addProperty("pending", 2);
            }
            return Json.ok();
        });
        s.get(V6 + "/contribute/assist/getAssistStatus", r -> {
            List<JsonObject> items = new ArrayList<JsonObject>();
            for (String id : r.param("resourcesIds", "").split(",")) {
                JsonObject o = s.store.byId("resources", Req.num(id, -1));
                if (o != null) items.add(Json.obj("id", Json.num(o, "id"), "status", Json.num(o, "verifyStatus")));
            }
            return Json.ok(Json.obj("dataItems", items));
        });
        s.post(V6 + "/contribute/assist/canInform", r -> r.uid() == 0 ? Json.err(401, "请先登录") : Json.ok(new JsonObject()));

        // personal works: /perw/list/owner-KIND-PAGE-SIZE, /perw/list/user-KIND-USER-PAGE-SIZE
        s.get(V6 + "/perw/list/(owner|user)-(\\d*)-(?:(\\d+)-)?(\\d+)-(\\d+)(_cache)?.html", r -> {
            long uid = r.group(1).equals("owner") ? r.uid() : r.groupLong(3);
            long kind = Req.num(r.group(2), 0);
            List<JsonObject> works = submitted(s, uid, o -> Json.num(o, "perw") == 1 && (kind == 0 || Json.num(o, "baseTypeId") == kind)
                    && (r.group(1).equals("owner") || Json.num(o, "pending") == 0));
            return Json.ok(Json.obj("items", Resources.byDay(s, Studios.summaries(s, Json.page(works, r.groupLong(4), r.groupLong(5)))).get("allData")));
        });
        s.get(V6 + "/perw/detail/(\\d+)-(\\d+).html", r -> {
            JsonObject o = s.store.byId("resources", r.groupLong(1) > 0 ? r.groupLong(1) : r.groupLong(2));
            if (o == null) o = s.store.byId("resources", r.groupLong(2));
            if (o == null) return Json.err(404, "作品不存在");
            JsonObject w = Studios.summary(s, o);
            w.addProperty("authorUserId", Json.num(o, "userId"));
            w.addProperty("canDelete", Json.num(o, "userId") == r.uid());
            JsonObject work = o;
            List<JsonObject> more = submitted(s, Json.num(o, "userId"), x -> x != work && Json.num(x, "pending") == 0);
            return Json.ok(Json.obj("items", w, "recommend", Resources.details(s, Json.page(more, 1, 6)), "releations", Resources.relations(s, Json.num(o, "id"))));
        });
        s.post(V6 + "/perw/delete", r -> s.store.remove("resources", o -> Json.num(o, "id") == r.paramLong("resourcesId", 0)
                && Json.num(o, "userId") == r.uid()) > 0 ? Json.ok() : Json.err(404, "作品不存在"));
        s.post(V6 + "/perw/medal/download", r -> {
            if (s.store.byId("resources", r.paramLong("resourcesId", 0)) == null) return Json.err(404, "作品不存在");
            s.store.add("downloads", Json.obj("userId", r.uid(), "resourceId", r.paramLong("resourcesId", 0)));
            return Json.ok();
        });
        s.get(V6 + "/perw/info/count-(\\d+).html", r -> Json.obj("code", 200, "msg", "ok",
                "count", submitted(s, r.groupLong(1), o -> Json.num(o, "perw") == 1).size()));
        // the resource group: the published personal works of the users the signed-in user follows, newest first
        s.get(V6 + "/perw/info/list-(\\d+)-(\\d+).html", r -> {
            long me = r.uid();
            if (me == 0) return Json.err(401, "请先登录");
            List<JsonObject> works = s.store.where("resources", o -> Json.num(o, "perw") == 1 && Json.num(o, "pending") == 0
                    && s.store.first("follows", f -> Json.num(f, "userId") == me && Json.num(f, "targetId") == Json.num(o, "userId")) != null);
            works.sort(Json.newest("id"));
            List<JsonObject> items = new ArrayList<JsonObject>();
            for (JsonObject o : Json.page(works, r.groupLong(1), r.groupLong(2))) {
                items.add(Json.obj("msgInfo", Json.obj("createTime", Json.num(o, "createTime"), "userSimple", Users.info(s, Json.num(o, "userId"))),
                        "object", Studios.summary(s, o)));
            }
            return Json.ok(Json.obj("items", items));
        });
    }
}
