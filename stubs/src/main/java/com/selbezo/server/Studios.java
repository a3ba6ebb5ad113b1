// The server replacement's work rooms: studios ("studios"), their members
// ("studioMembers": memberType 1 chief, 2 second chief, 100 member, as the app's WorkShopMemeberEnums; invited until they accept),
// subscriptions, notices, members' works recommended by the studio; a studio's works are its members'
// published resources.
package com.selbezo.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class Studios {
    private static final String STUDIO = LocalServer.V6 + "/studio";

    static List<JsonObject> members(LocalServer s, long studioId, boolean invited) {
        return s.store.where("studioMembers", m -> Json.num(m, "studioId") == studioId && Json.num(m, "invited") == (invited ? 1 : 0));
    }

    static int type(LocalServer s, long studioId, long userId) {
        for (JsonObject m : members(s, studioId, false)) if (Json.num(m, "userId") == userId) return (int) Json.num(m, "memberType");
        return 0;
    }

    static List<JsonObject> works(LocalServer s, long studioId, long kind) {
        List<JsonObject> ms = studioId == 0 ? s.store.where("studioMembers", m -> Json.num(m, "invited") == 0)
                : members(s, studioId, false);
        return Resources.ofKind(s, kind, o -> ms.stream().anyMatch(m -> Json.num(m, "userId") == Json.num(o, "userId")));
    }

    /** WorkshopInfo with its counts and the asking user's relation. */
    static JsonObject info(LocalServer s, JsonObject st, long me) {
        JsonObject o = st.deepCopy();
        long id = Json.num(st, "id");
        o.addProperty("memberCounts", members(s, id, false).size());
        o.addProperty("resourcesCounts", works(s, id, 0).size());
        o.addProperty("dlCounts", downloads(s, id, 0));
        o.addProperty("fansCounts", s.store.where("studioSubs", x -> Json.num(x, "studioId") == id).size());
        o.addProperty("noticeCounts", s.store.where("studioNotices", x -> Json.num(x, "studioId") == id).size());
        o.addProperty("memberType", type(s, id, me));
        o.addProperty("member", type(s, id, me) > 0 ? 1 : 0);
        o.addProperty("subscribe", s.store.first("studioSubs", x -> Json.num(x, "studioId") == id && Json.num(x, "userId") == me) == null ? 0 : 1);
        return o;
    }

    /** The downloads of the studio's works since the time (0: all). */
    static long downloads(LocalServer s, long studioId, long since) {
        long dl = 0;
        for (JsonObject w : works(s, studioId, 0)) dl += s.store.where("downloads", d -> Json.num(d, "resourceId") == Json.num(w, "id") && Json.num(d, "createTime") >= since).size();
        return dl;
    }

    static List<JsonObject> infos(LocalServer s, List<JsonObject> list, long me) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject st : list) out.add(info(s, st, me));
        return out;
    }

    static JsonObject summary(LocalServer s, JsonObject res) {
        JsonObject o = Resources.detail(s, res);
        o.addProperty("resourcesId", Json.num(res, "id"));
        return o;
    }

    static List<JsonObject> summaries(LocalServer s, List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject o : list) out.add(summary(s, o));
        return out;
    }

    private static Comparator<JsonObject> byDownloads() {
        return Comparator.comparingLong((JsonObject o) -> Json.num(o.getAsJsonObject("statDl"), "totalCount")).reversed();
    }

    private static boolean manages(LocalServer s, long studioId, long me) {
        int t = type(s, studioId, me);
        return t == 1 || t == 2;
    }

    static void register(LocalServer s) {
        s.get(STUDIO + "/index.html", r -> {
            List<JsonObject> hot = infos(s, s.store.list("studios"), r.uid());
            hot.sort(Comparator.comparingLong((JsonObject o) -> Json.num(o, "dlCounts")).reversed());
            List<JsonObject> all = summaries(s, works(s, 0, 0));
            List<JsonObject> latest = Json.page(all, 1, 6);
            all.sort(byDownloads());
            return Json.ok(Json.obj("hotStudio", Json.page(hot, 1, 6), "hotResources", Json.page(all, 1, 6), "latestResources", latest));
        });
        s.get(STUDIO + "/resources/hotList-(\\d+)-(\\d+).html", r -> {
            List<JsonObject> all = summaries(s, works(s, 0, 0));
            all.sort(byDownloads());
            return Json.ok(Json.obj("items", Json.page(all, r.groupLong(1), r.groupLong(2))));
        });
        s.get(STUDIO + "/resources/listWithPublishTime-(\\d+)-(\\d+)-(\\d*).html", r ->
                Json.ok(Json.obj("items", Json.page(summaries(s, works(s, 0, Req.num(r.group(3), 0))), r.groupLong(1), r.groupLong(2)))));
        s.get(STUDIO + "/resources/list-(\\d*)-(\\d+)-(\\d+)-(\\d+).html", r -> {
            List<JsonObject> ws = works(s, r.groupLong(2), Req.num(r.group(1), 0));
            return Json.ok(Json.obj("items", Resources.byDay(s, summaries(s, Json.page(ws, r.groupLong(3), r.groupLong(4)))).get("allData")));
        });
        s.get(STUDIO + "/list-(\\d+)-(\\d+)-.html", r -> Json.ok(Json.obj("items", infos(s, Json.page(s.store.list("studios"), r.groupLong(1), r.groupLong(2)), r.uid()))));
        s.get(STUDIO + "/hotList-(\\d+)-(\\d+)-(\\d+).html", r -> {
            List<JsonObject> l = infos(s, s.store.list("studios"), r.uid());
            long days = r.groupLong(3) == 2 ? 30 : r.groupLong(3) == 3 ? 7 : 0; // 1 all downloads, 2 the month's, 3 the week's
            if (days > 0) for (JsonObject o : l) o.addProperty("dlCounts", downloads(s, Json.num(o, "id"), System.currentTimeMillis() - days * Resources.DAY));
            l.sort(Comparator.comparingLong((JsonObject o) -> Json.num(o, "dlCounts")).reversed());
            return Json.ok(Json.obj("items", Json.page(l, r.groupLong(1), r.groupLong(2))));
        });
        s.get(STUDIO + "/search-(.*)-(\\d+)_cache(\\.html)?", r -> {
            List<JsonObject> found = s.store.where("studios", o -> Json.contains(o, "name", r.group(1)));
            JsonObject o = Json.ok(Json.obj("items", infos(s, Json.page(found, r.groupLong(2), 20), r.uid())));
            o.add("page", Users.pageInfo(found.size(), r.groupLong(2), 20)); // the search screen pages by the answer's page
            return o;
        });
        s.get(STUDIO + "/detail-(\\d+).html", r -> {
            JsonObject st = s.store.byId("studios", r.groupLong(1));
            return st == null ? Json.err(404, "工作室不存在") : Json.ok(Json.obj("studio", info(s, st, r.uid())));
        });
        s.get(STUDIO + "/subscribeList-(-?\\d+)-(\\d+)-(\\d+).html", r -> {
            long uid = r.groupLong(1) > 0 ? r.groupLong(1) : r.uid();
            List<JsonObject> l = new ArrayList<JsonObject>();
            for (JsonObject x : s.store.where("studioSubs", x -> Json.num(x, "userId") == uid)) {
                JsonObject st = s.store.byId("studios", Json.num(x, "studioId"));
                if (st != null) l.add(st);
            }
            return Json.ok(Json.obj("items", infos(s, Json.page(l, r.groupLong(2), r.groupLong(3)), r.uid())));
        });
        s.post(STUDIO + "/(subscribe|unSubscribe)", r -> {
            long me = r.uid(), id = r.paramLong("studioId", 0);
            if (me == 0) return Json.err(401, "请先登录");
            if (s.store.byId("studios", id) == null) return Json.err(404, "工作室不存在");
            s.store.remove("studioSubs", x -> Json.num(x, "studioId") == id && Json.num(x, "userId") == me);
            if (r.group(1).equals("subscribe")) s.store.add("studioSubs", Json.obj("studioId", id, "userId", me));
            return Json.ok();
        });
        s.get(STUDIO + "/createpermission", r -> {
            long me = r.uid();
            boolean in = s.store.first("studioMembers", m -> Json.num(m, "userId") == me && Json.num(m, "invited") == 0) != null;
            String why = me == 0 ? "请先登录" : in ? "你已加入工作室" : "";
            return Json.ok(Json.obj("canCreate", why.isEmpty() ? 1 : 0, "desc", why));
        });
        // members
        s.get(STUDIO + "/members/list-(\\d+)-(\\d+)-(\\d+).html", r -> {
            List<JsonObject> items = new ArrayList<JsonObject>();
            for (JsonObject m : members(s, r.groupLong(1), false)) {
                items.add(Json.obj("user", Users.info(s, Json.num(m, "userId")), "memberType", Json.num(m, "memberType")));
            }
            items.sort(Comparator.comparingLong((JsonObject o) -> Json.num(o, "memberType")));
            return Json.ok(Json.obj("items", Json.page(items, r.groupLong(2), r.groupLong(3))));
        });
        s.get(STUDIO + "/members/getInviteUsers-(\\d+)-(\\d+)-(\\d+).html", r -> {
            // the users the studio may invite: in no studio and not yet invited to this one
            List<JsonObject> items = new ArrayList<JsonObject>();
            for (JsonObject u : s.store.list("users")) {
                long uid = Json.num(u, "userId");
                if (s.store.first("studioMembers", m -> Json.num(m, "userId") == uid && (Json.num(m, "invited") == 0 || Json.num(m, "studioId") == r.groupLong(1))) == null) {
                    items.add(Users.info(s, uid));
                }
            }
            return Json.ok(Json.obj("items", Json.page(items, r.groupLong(2), r.groupLong(3))));
        });
        s.get(STUDIO + "/members/invite/search-(.*)-(\\d+)_cache.html", r -> {
            List<JsonObject> items = new ArrayList<JsonObject>();
            for (JsonObject u : s.store.where("users", u -> Json.contains(u, "nickName", r.group(1)))) {
                items.add(Json.obj("user", Users.info(s, Json.num(u, "userId"))));
            }
            return Json.ok(Json.obj("items", Json.page(items, r.groupLong(2), 20), "page", Users.pageInfo(items.size(), r.groupLong(2), 20)));
        });
        s.post(STUDIO + "/members/invitation", r -> {
            long id = r.paramLong("studioId", 0), uid = r.paramLong("userId", 0);
            if (!manages(s, id, r.uid())) return Json.obj("code", 403, "msg", "没有权限");
            if (Users.user(s, uid) == null) return Json.obj("code", 404, "msg", "用户不存在");
            if (s.store.first("studioMembers", m -> Json.num(m, "studioId") == id && Json.num(m, "userId") == uid) != null) {
                return Json.obj("code", 409, "msg", "已邀请或已是成员");
            }
            s.store.add("studioMembers", Json.obj("studioId", id, "userId", uid, "memberType", 100, "invited", 1));
            Messages.send(s, "system", r.uid(), uid, "邀请你加入工作室" + Json.str(s.store.byId("studios", id), "name"), "title", "工作室邀请");
            return Json.obj("code", 200, "msg", "ok");
        });
        s.post(STUDIO + "/members/verify", r -> {
            long id = r.paramLong("studioId", 0), me = r.uid();
            JsonObject m = s.store.first("studioMembers", x -> Json.num(x, "studioId") == id && Json.num(x, "userId") == me && Json.num(x, "invited") == 1);
            if (m == null) return Json.obj("code", 404, "msg", "没有邀请");
            if (r.paramInt("verify", 0) == 1) m.addProperty("invited", 0);
            else s.store.remove("studioMembers", x -> x == m);
            return Json.obj("code", 200, "msg", "ok");
        });
        s.post(STUDIO + "/members/(remove|exit)", r -> {
            long id = r.paramLong("studioId", 0);
            long who = r.group(1).equals("exit") ? r.uid() : r.paramLong("memberUserId", 0);
            if (r.group(1).equals("remove") && !manages(s, id, r.uid())) return Json.obj("code", 403, "msg", "没有权限");
            if (type(s, id, who) == 1) return Json.obj("code", 403, "msg", "室长不能退出");
            return s.store.remove("studioMembers", m -> Json.num(m, "studioId") == id && Json.num(m, "userId") == who) > 0
                    ? Json.obj("code", 200, "msg", "ok") : Json.obj("code", 404, "msg", "不是成员");
        });
        s.get(STUDIO + "/members/grantEdit-(\\d+)_cache.html", r -> {
            List<JsonObject> items = new ArrayList<JsonObject>();
            long managers = members(s, r.groupLong(1), false).stream().filter(m -> Json.num(m, "memberType") == 2).count();
            items.add(Json.obj("managerType", 2, "managerName", "副室长", "remain", Math.max(0, 3 - managers)));
            items.add(Json.obj("managerType", 100, "managerName", "普通成员", "remain", 99));
            return Json.ok(Json.obj("items", items));
        });
        s.post(STUDIO + "/members/grant", r -> {
            long id = r.paramLong("studioId", 0), uid = r.paramLong("memberUserId", 0);
            if (type(s, id, r.uid()) != 1) return Json.obj("code", 403, "msg", "没有权限");
            JsonObject m = s.store.first("studioMembers", x -> Json.num(x, "studioId") == id && Json.num(x, "userId") == uid && Json.num(x, "invited") == 0);
            if (m == null) return Json.obj("code", 404, "msg", "不是成员");
            m.addProperty("memberType", r.paramInt("managerType", 100));
            return Json.obj("code", 200, "msg", "ok");
        });
        // a member's works recommended by the studio's managers, three a day per studio
        s.get(STUDIO + "/members/remainOfRecommend", r -> Json.ok(Json.obj("counts", Math.max(0, 3 - recommendedToday(s, r.paramLong("studioId", 0))))));
        s.post(STUDIO + "/members/recommend", r -> {
            long id = r.paramLong("studioId", 0);
            if (!manages(s, id, r.uid())) return Json.err(403, "没有权限");
            if (recommendedToday(s, id) >= 3) return Json.err(403, "今天的推荐次数已用完");
            if (s.store.byId("resources", r.paramLong("resourcesId", 0)) == null) return Json.err(404, "资源不存在");
            s.store.add("studioRecommends", Json.obj("studioId", id, "memberUserId", r.paramLong("memberUserId", 0),
                    "resourcesId", r.paramLong("resourcesId", 0), "fromUserId", r.uid()));
            return Json.ok();
        });
        s.get(STUDIO + "/members/recommendListByUser-(\\d+)-(\\d+)-(\\d+)-(\\d+).html", r -> {
            // the member's works that the studio may still recommend (a recommended one leaves the list)
            List<JsonObject> res = Resources.ofKind(s, 0, o -> Json.num(o, "userId") == r.groupLong(2) && s.store.first("studioRecommends",
                    x -> Json.num(x, "studioId") == r.groupLong(1) && Json.num(x, "resourcesId") == Json.num(o, "id")) == null);
            return Json.ok(Json.obj("items", Resources.byDay(s, summaries(s, Json.page(res, r.groupLong(3), r.groupLong(4)))).get("allData")));
        });
        // notices
        s.post(STUDIO + "/notice/addNotice", r -> {
            long id = r.paramLong("studioId", 0);
            if (!manages(s, id, r.uid())) return Json.err(403, "没有权限");
            if (r.param("title", "").trim().isEmpty()) return Json.err(400, "标题不能为空");
            s.store.add("studioNotices", Json.obj("studioId", id, "title", r.param("title"), "content", r.param("content", ""),
                    "topest", r.paramInt("topest", 0), "userId", r.uid()));
            return Json.ok();
        });
        s.get(STUDIO + "/notice/allList-(\\d+)-(\\d+)-(\\d+).html", r -> {
            List<JsonObject> l = s.store.where("studioNotices", x -> Json.num(x, "studioId") == r.groupLong(1));
            l.sort(Comparator.comparingLong((JsonObject o) -> Json.num(o, "topest")).thenComparingLong(o -> Json.num(o, "id")).reversed());
            return Json.ok(Json.obj("items", Json.page(l, r.groupLong(2), r.groupLong(3))));
        });
        s.post(STUDIO + "/notice/delNotice", r -> {
            long id = r.paramLong("studioId", 0);
            if (!manages(s, id, r.uid())) return Json.err(403, "没有权限");
            return s.store.remove("studioNotices", x -> Json.num(x, "id") == r.paramLong("noticeId", 0) && Json.num(x, "studioId") == id) > 0
                    ? Json.ok() : Json.err(404, "公告不存在");
        });
    }

    private static int recommendedToday(LocalServer s, long studioId) {
        String today = Users.day(System.currentTimeMillis());
        return s.store.where("studioRecommends", x -> Json.num(x, "studioId") == studioId
                && today.equals(Users.day(Json.num(x, "createTime")))).size();
    }
}
