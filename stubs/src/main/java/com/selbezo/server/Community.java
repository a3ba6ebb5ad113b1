// The server replacement's community: forums and fan groups ("forums", "group": 1 for a
// group; roles in "forumMembers": master, manager, member), posts ("posts"), replies
// ("postReplies"), likes, collected posts, topics ("topics"), moderation; each stored when sent
// and listed back.
package com.selbezo.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

final class Community {
    private static final String TIEBA = LocalServer.V6 + "/tieba";

    static JsonObject forum(LocalServer s, long id) {
        JsonObject f = s.store.byId("forums", id);
        if (f == null) return null;
        JsonObject o = f.deepCopy();
        List<JsonObject> posts = s.store.where("posts", p -> Json.num(p, "tiebaId") == id);
        long dayAgo = System.currentTimeMillis() - Resources.DAY;
        o.addProperty("tieCounts", posts.size());
        o.addProperty("dailyTieCounts", posts.stream().filter(p -> Json.num(p, "createTime") > dayAgo).count());
        o.addProperty("replyCounts", s.store.where("postReplies", c -> posts.stream().anyMatch(p -> Json.num(p, "id") == Json.num(c, "tieId"))).size());
        o.addProperty("memberCounts", s.store.where("forumMembers", m -> Json.num(m, "tiebaId") == id).size());
        return o;
    }

    static String role(LocalServer s, long tiebaId, long userId) {
        JsonObject m = s.store.first("forumMembers", o -> Json.num(o, "tiebaId") == tiebaId && Json.num(o, "userId") == userId);
        return m == null ? null : Json.str(m, "role");
    }

    static boolean moderates(LocalServer s, long tiebaId, long userId) {
        String role = role(s, tiebaId, userId);
        return "master".equals(role) || "manager".equals(role);
    }

    /** A post as the app reads it (Post). */
    static JsonObject post(LocalServer s, JsonObject p) {
        JsonObject o = p.deepCopy();
        long id = Json.num(p, "id");
        o.addProperty("blankContent", Json.str(p, "content"));
        o.addProperty("parsedContent", Json.str(p, "content"));
        o.add("user", Users.info(s, Json.num(p, "userId")));
        // the app shows a post's and a reply's day from publishTime (a seeded one has only createTime)
        if (!o.has("publishTime")) o.addProperty("publishTime", Json.num(p, "createTime"));
        JsonObject f = forum(s, Json.num(p, "tiebaId"));
        if (f != null) o.add("tieba", f);
        List<JsonObject> replies = s.store.where("postReplies", c -> Json.num(c, "tieId") == id);
        o.addProperty("replyCounts", replies.size());
        o.addProperty("lastReplyTime", replies.isEmpty() ? Json.num(p, "createTime") : Json.num(replies.get(replies.size() - 1), "createTime"));
        o.addProperty("lightCounts", s.store.where("postLikes", l -> Json.num(l, "tieId") == id && Json.num(l, "commentId") == 0).size());
        o.addProperty("pvCounts", s.store.where("views", v -> "tie".equals(Json.str(v, "ot")) && Json.num(v, "oid") == id).size());
        o.addProperty("image", o.has("imageList") && o.getAsJsonArray("imageList").size() > 0 ? 1 : 0);
        o.addProperty("referenceResourceFlag", o.has("resourceRefs") && o.getAsJsonArray("resourceRefs").size() > 0 ? 1 : 0);
        if (p.has("tieTypeId") && f != null && f.has("tieTypes")) {
            for (JsonElement t : f.getAsJsonArray("tieTypes")) {
                if (Json.num(t.getAsJsonObject(), "id") == Json.num(p, "tieTypeId")) o.add("tieType", t);
            }
        }
        return o;
    }

    static JsonObject reply(LocalServer s, JsonObject c, boolean withBe) {
        JsonObject o = c.deepCopy();
        o.addProperty("commentId", Json.num(c, "id"));
        o.addProperty("parsedContent", Json.str(c, "content"));
        o.add("user", Users.info(s, Json.num(c, "userId")));
        if (!o.has("publishTime")) o.addProperty("publishTime", Json.num(c, "createTime"));
        JsonObject p = s.store.byId("posts", Json.num(c, "tieId"));
        if (p != null) {
            o.addProperty("tieTitle", Json.str(p, "title"));
            o.addProperty("tieReplyCounts", s.store.where("postReplies", r -> Json.num(r, "tieId") == Json.num(p, "id")).size());
            JsonObject f = forum(s, Json.num(p, "tiebaId"));
            if (f != null) o.add("tieba", f);
        }
        JsonObject be = s.store.byId("postReplies", Json.num(c, "beCmtId"));
        if (withBe && be != null) {
            o.add("beComment", reply(s, be, false));
            o.add("beUser", Users.info(s, Json.num(be, "userId")));
        }
        return o;
    }

    static JsonObject postList(LocalServer s, List<JsonObject> posts, long page, long size) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject p : Json.page(posts, page, size)) out.add(post(s, p));
        return Json.ok(Json.obj("items", out));
    }

    /** The posts of a forum (blank: all) that pass, newest first; starFlag 1: the best only. */
    static List<JsonObject> posts(LocalServer s, String forumId, String starFlag, Predicate<JsonObject> also) {
        List<JsonObject> l = s.store.where("posts", p -> (forumId == null || forumId.isEmpty()
                || Json.num(p, "tiebaId") == Req.num(forumId, -1)) && (!"1".equals(starFlag) || Json.num(p, "best") == 1)
                && also.test(p));
        l.sort(Json.newest("createTime"));
        return l;
    }

    static List<JsonObject> images(Req r, String prefix) {
        List<JsonObject> images = new ArrayList<JsonObject>();
        for (int i = 0; r.param(prefix + "[" + i + "].bigImageUrl") != null; i++) {
            String url = r.param(prefix + "[" + i + "].bigImageUrl");
            images.add(Json.obj("tieImageId", i + 1, "bigImageUrl", url, "imageUrl", url, "smallImageUrl", url,
                    "width", r.paramInt(prefix + "[" + i + "].width", 0), "height", r.paramInt(prefix + "[" + i + "].height", 0)));
        }
        return images;
    }

    static void register(LocalServer s) {
        // forums and groups
        s.get(TIEBA + "/list-(\\d+)-(\\d+).html", r -> Json.ok(Json.obj("items",
                forums(s, Json.page(s.store.where("forums", f -> Json.num(f, "group") == 0), r.groupLong(1), r.groupLong(2))))));
        s.get(TIEBA + "/group/list-(\\d+)-(\\d+)-(\\d+).html", r -> Json.ok(Json.obj("items",
                forums(s, Json.page(s.store.where("forums", f -> Json.num(f, "group") == 1
                        && (r.groupLong(1) <= 0 || Json.num(f, "typeId") == r.groupLong(1))), r.groupLong(2), r.groupLong(3))))));
        s.get(TIEBA + "/(group/)?info-(\\d+).html", r -> {
            JsonObject f = forum(s, r.groupLong(2));
            if (f == null) return Json.err(404, "版块不存在");
            JsonObject o = f.deepCopy();
            o.add("tieba", f);
            o.add("actUser", r.uid() == 0 ? null : Users.info(s, r.uid()));
            o.addProperty("isEditable", moderates(s, r.groupLong(2), r.uid()));
            String role = role(s, r.groupLong(2), r.uid());
            o.addProperty("member", role == null ? 0 : 1);
            f.addProperty("member", role == null ? 0 : 1); // the group page reads it on its tieba
            // the management team, masters then managers (the owner page shows the first group)
            JsonArray team = new JsonArray();
            for (String teamRole : new String[]{"master", "manager"}) {
                List<JsonObject> users = members(s, r.groupLong(2), teamRole);
                if (!users.isEmpty()) team.add(Json.obj("userList", users));
            }
            o.add("apiTiebaRoleUserList", team);
            return Json.ok(o);
        });
        s.get(TIEBA + "/group/members/all-(\\d+).html", r -> Json.ok(Json.obj("master", members(s, r.groupLong(1), "master"),
                "manager", members(s, r.groupLong(1), "manager"), "activity", members(s, r.groupLong(1), "member"))));
        s.get(TIEBA + "/group/members/manager-(\\d+).html", r -> Json.ok(Json.obj("items", members(s, r.groupLong(1), "manager"))));
        s.get(TIEBA + "/group/members/blackMembers/(\\d+)-(\\d+)-(\\d+).html", r ->
                Json.ok(Json.obj("items", Json.page(members(s, r.groupLong(1), "black"), r.groupLong(2), r.groupLong(3)))));
        s.get(TIEBA + "/group/members/activity-(\\d+)-(\\d+)-(\\d+).html", r -> {
            List<JsonObject> items = new ArrayList<JsonObject>();
            for (JsonObject u : members(s, r.groupLong(1), null)) {
                long uid = Json.num(u, "userId");
                items.add(Json.obj("user", u, "heatScore", posts(s, r.group(1), null, p -> Json.num(p, "userId") == uid).size()));
            }
            items.sort(Comparator.comparingLong((JsonObject o) -> Json.num(o, "heatScore")).reversed());
            return Json.ok(Json.obj("items", Json.page(items, r.groupLong(2), r.groupLong(3))));
        });
        s.post(TIEBA + "/group/members/join", r -> {
            long me = r.uid(), id = r.paramLong("tiebaId", 0);
            if (me == 0) return Json.err(401, "请先登录");
            if (role(s, id, me) != null) return Json.err(409, "已经加入");
            s.store.add("forumMembers", Json.obj("tiebaId", id, "userId", me, "role", "member"));
            return Json.ok();
        });
        s.post(TIEBA + "/group/members/remove", r -> s.store.remove("forumMembers", m -> Json.num(m, "tiebaId") == r.paramLong("tiebaId", 0)
                && Json.num(m, "userId") == r.uid() && !"master".equals(Json.str(m, "role"))) > 0 ? Json.ok() : Json.err(404, "未加入"));
        s.post(TIEBA + "/group/edit/(\\d+)/(\\w*)", r -> Json.ok(Json.obj("canSubmitCode", moderates(s, r.groupLong(1), r.uid()) ? 1 : 0,
                "canSubmitMsg", moderates(s, r.groupLong(1), r.uid()) ? "" : "没有权限", "selbezoToken", UUID.randomUUID().toString())));
        s.post(TIEBA + "/group/update/(\\d+)", r -> {
            JsonObject f = s.store.byId("forums", r.groupLong(1));
            if (f == null || !moderates(s, r.groupLong(1), r.uid())) return Json.err(403, "没有权限");
            for (String k : new String[]{"iconUrl", "name", "borderImage", "memberName", "subjectName", "brief"}) {
                if (r.param(k) != null) f.addProperty(k, r.param(k));
            }
            return Json.ok(new JsonObject());
        });
        s.get(TIEBA + "/group/members/works-(\\d+)--(\\d+)-(\\d+)_cache.html", r -> {
            List<JsonObject> members = members(s, r.groupLong(1), null);
            List<JsonObject> arts = s.store.where("articles", a -> members.stream().anyMatch(u -> Json.num(u, "userId") == Json.num(a, "userId")));
            return Json.ok(Json.obj("articles", Json.page(arts, r.groupLong(2), r.groupLong(3))));
        });
        // the reasons a moderator picks from, one setting: "reason;reason;..."
        s.get(TIEBA + "/group/forbid/reason_cache.html", r -> Json.ok(String.join(";",
                s.store.list("forbidReasons").stream().map(o -> Json.str(o, "reason")).toArray(String[]::new))));
        s.get(TIEBA + "/(tie|group)/userPrivilege-(\\d+)-(\\d+)(_cache)?.html", r -> {
            List<JsonObject> items = new ArrayList<JsonObject>();
            if (moderates(s, r.groupLong(2), r.groupLong(3))) {
                for (String code : new String[]{"delete", "lock", "topest", "best", "recommend", "forbid"}) items.add(Json.obj("operationCode", code));
            }
            return Json.ok(Json.obj("items", items));
        });

        // lists of posts
        s.get(TIEBA + "/(tie|group)/listWithPublishTime-(\\d+)-(\\d+)-([^-]*)-([^-.]*).html", r ->
                postList(s, posts(s, r.group(4), r.group(5), p -> Json.num(p, "group") == (r.group(1).equals("group") ? 1 : 0)), r.groupLong(2), r.groupLong(3)));
        s.get(TIEBA + "/tie/listWithReplyTime-(\\d+)-(\\d+)-([^-]*)-([^-.]*).html", r -> {
            List<JsonObject> l = posts(s, r.group(3), r.group(4), p -> true);
            List<JsonObject> shown = new ArrayList<JsonObject>();
            for (JsonObject p : l) shown.add(post(s, p));
            shown.sort(Json.newest("lastReplyTime"));
            return Json.ok(Json.obj("items", Json.page(shown, r.groupLong(1), r.groupLong(2))));
        });
        s.get(TIEBA + "/tie/hotStatusV2-(\\d+)-(\\d+)-([^-]*)-([^-]*)-(\\d+).html", r -> {
            List<JsonObject> shown = new ArrayList<JsonObject>();
            for (JsonObject p : posts(s, r.group(3), r.group(4), p -> true)) shown.add(post(s, p));
            shown.sort(Comparator.comparingLong((JsonObject p) -> Json.num(p, "replyCounts") + Json.num(p, "lightCounts")
                    + Json.num(p, "pvCounts")).reversed());
            return Json.ok(Json.obj("items", Json.page(shown, r.groupLong(1), r.groupLong(2))));
        });
        s.get(TIEBA + "/tie/best-(\\d+)-(\\d+)-([^-]*)-([^-.]*).html", r ->
                postList(s, posts(s, r.group(3), null, p -> Json.num(p, "best") == 1), r.groupLong(1), r.groupLong(2)));
        s.get(TIEBA + "/tie/recommend-(\\d+)-(\\d+)-([^-]*)-([^-.]*).html", r ->
                postList(s, posts(s, r.group(3), r.group(4), p -> Json.num(p, "recommend") == 1), r.groupLong(1), r.groupLong(2)));
        s.get(TIEBA + "/tie/recommend4Random.html", r -> {
            List<JsonObject> l = posts(s, null, null, p -> Json.num(p, "recommend") == 1 || Json.num(p, "best") == 1);
            Collections.shuffle(l);
            return postList(s, l, 1, 5);
        });
        s.get(TIEBA + "/(tie|group)/topest-([^-]*)-([^-_.]*)(_cache)?.html", r ->
                postList(s, posts(s, r.group(2), null, p -> Json.num(p, "topest") == 1), Math.max(1, Req.num(r.group(3), 1)), 20));
        s.get(TIEBA + "/group/members/listWithPublishTime-(\\d+)-(\\d+)-([^-]*)-.html", r ->
                postList(s, posts(s, r.group(3), null, p -> "master".equals(role(s, Json.num(p, "tiebaId"), Json.num(p, "userId")))), r.groupLong(1), r.groupLong(2)));
        s.get(TIEBA + "/tie/attend/list/(\\d+)-(\\d+).html", r -> {
            long me = r.uid();
            return postList(s, posts(s, null, null, p -> s.store.first("follows", f -> Json.num(f, "userId") == me
                    && Json.num(f, "targetId") == Json.num(p, "userId")) != null), r.groupLong(1), r.groupLong(2));
        });
        s.get(TIEBA + "/tie/list/store/(\\d+)-(\\d+)-20.html", r -> postList(s, posts(s, null, null, p ->
                s.store.first("postStores", st -> Json.num(st, "userId") == r.groupLong(1) && Json.num(st, "tieId") == Json.num(p, "id")) != null), r.groupLong(2), 20));
        s.get(TIEBA + "/tie/list/publish/(\\d+)-(\\d+)-20-(\\d*).html", r ->
                postList(s, posts(s, null, null, p -> Json.num(p, "userId") == r.groupLong(1)), r.groupLong(2), 20));
        s.get(TIEBA + "/tie/list/publishCmt/(\\d+)-(\\d+)-20-(\\d*).html", r -> {
            List<JsonObject> mine = s.store.where("postReplies", c -> Json.num(c, "userId") == r.groupLong(1));
            mine.sort(Json.newest("id"));
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (JsonObject c : Json.page(mine, r.groupLong(2), 20)) out.add(reply(s, c, true));
            return Json.ok(Json.obj("items", out));
        });
        s.get(TIEBA + "/tie/search", r -> {
            String key = r.param("searchKey", "");
            return postList(s, posts(s, r.param("tiebaId"), null, p -> Json.contains(p, "title", key) || Json.contains(p, "content", key)),
                    r.paramLong("pageIndex", 1), r.paramLong("pageSize", 20));
        });
        // a post and its replies
        s.get(TIEBA + "/tie/viewTie-(\\d+).html", r -> {
            JsonObject p = s.store.byId("posts", r.groupLong(1));
            if (p == null) return Json.err(404, "帖子不存在");
            return Json.ok(Json.obj("tie", post(s, p), "isStore", stored(s, r.uid(), r.groupLong(1)) ? 1 : 0));
        });
        s.get(TIEBA + "/tie/view-(\\d+)-(\\d+)-(\\d+)--(\\d+)(?:-(\\d+))?.html", r -> view(s, r, r.groupLong(1), r.groupLong(2), r.groupLong(3), r.groupInt(4) == 0, 0));
        s.get(TIEBA + "/tie/viewByUser-(\\d+)-(\\d+)-(\\d+)-(\\d+).html", r -> view(s, r, r.groupLong(2), r.groupLong(3), r.groupLong(4), r.paramInt("sort", 0) == 0, r.groupLong(1)));
        s.get(TIEBA + "/tie/refeResource-(\\d+)_cache.html", r -> {
            JsonObject p = s.store.byId("posts", r.groupLong(1));
            List<JsonObject> items = new ArrayList<JsonObject>();
            if (p != null && p.has("resourceRefs")) {
                for (JsonElement e : p.getAsJsonArray("resourceRefs")) {
                    JsonObject res = s.store.byId("resources", e.getAsLong());
                    if (res != null) items.add(Json.obj("resourceId", Json.num(res, "id"), "title", Json.str(res, "title"),
                            "coverImage", Json.str(res, "coverImage"), "dataTypeId", Json.num(res, "baseTypeId"),
                            "innerTypeId", Json.num(res, "typeId"), "objectSize", Json.num(res, "objectSize"),
                            "authorUserName", Json.str(res, "authorUserName")));
                }
            }
            return Json.ok(Json.obj("items", items));
        });
        // may the user post or reply here
        s.any(TIEBA + "/tie/(tieEdit|tieCommentEdit)", r -> {
            long me = r.uid();
            JsonObject p = s.store.byId("posts", r.paramLong("tieId", 0));
            String why = me == 0 ? "请先登录" : Json.num(Users.user(s, me), "forbidUntil") > System.currentTimeMillis() ? "你已被禁言"
                    : p != null && Json.num(p, "lockStatus") == 1 && r.group(1).equals("tieCommentEdit") ? "帖子已锁定" : null;
            return Json.ok(Json.obj("canSubmitCode", why == null ? 1 : 0, "canSubmitMsg", why == null ? "" : why,
                    "canChangeTieba", 1, "isTiePrevious", p == null ? 0 : 1, "selbezoToken", UUID.randomUUID().toString()));
        });
        s.post(TIEBA + "/(tie|group)/addTie", r -> {
            long me = r.uid();
            if (me == 0) return Json.err(401, "请先登录");
            if (r.param("title", "").trim().isEmpty() && r.param("content", "").trim().isEmpty()) return Json.err(400, "内容不能为空");
            if (s.store.byId("forums", r.paramLong("tiebaId", 0)) == null) return Json.err(404, "版块不存在");
            JsonObject p = Json.obj("tiebaId", r.paramLong("tiebaId", 0), "userId", me, "title", r.param("title", ""),
                    "content", r.param("content", ""), "imageList", images(r, "imageList"), "resourceRefs", refs(r, "resourceTypeAndIdList"),
                    "group", r.group(1).equals("group") ? 1 : 0, "publishTime", System.currentTimeMillis());
            if (r.param("tieTypeId") != null) p.addProperty("tieTypeId", r.paramLong("tieTypeId", 0));
            s.store.add("posts", p);
            return Json.ok(Json.obj("tieId", Json.num(p, "id")));
        });
        s.post(TIEBA + "/tie/updateTie", r -> {
            JsonObject p = s.store.byId("posts", r.paramLong("id", 0));
            if (p == null) return Json.err(404, "帖子不存在");
            if (Json.num(p, "userId") != r.uid()) return Json.err(403, "没有权限");
            p.addProperty("title", r.param("title", Json.str(p, "title")));
            p.addProperty("content", r.param("content", Json.str(p, "content")));
            if (r.param("tieTypeId") != null) p.addProperty("tieTypeId", r.paramLong("tieTypeId", 0));
            JsonArray imgs = p.has("imageList") ? p.getAsJsonArray("imageList") : new JsonArray();
            for (int i = 0; r.param("delTieImageIdList[" + i + "]") != null; i++) {
                long del = r.paramLong("delTieImageIdList[" + i + "]", -1);
                for (int j = imgs.size() - 1; j >= 0; j--) if (Json.num(imgs.get(j).getAsJsonObject(), "tieImageId") == del) imgs.remove(j);
            }
            for (JsonObject img : images(r, "imageList")) {
                img.addProperty("tieImageId", imgs.size() + 1);
                imgs.add(img);
            }
            p.add("imageList", imgs);
            JsonArray res = p.has("resourceRefs") ? p.getAsJsonArray("resourceRefs") : new JsonArray();
            for (Object id : refs(r, "delTieRelList")) res.remove(Json.tree(id));
            for (Object id : refs(r, "resourceTypeAndIdList")) if (!res.contains(Json.tree(id))) res.add(Json.tree(id));
            p.add("resourceRefs", res);
            return Json.ok();
        });
        s.post(TIEBA + "/(tie|group)/addTieComment", r -> {
            long me = r.uid();
            if (me == 0) return Json.err(401, "请先登录");
            JsonObject p = s.store.byId("posts", r.paramLong("tieId", 0));
            if (p == null) return Json.err(404, "帖子不存在");
            if (Json.num(p, "lockStatus") == 1) return Json.err(403, "帖子已锁定");
            List<JsonObject> images = images(r, "imageList");
            if (r.param("content", "").trim().isEmpty() && images.isEmpty()) return Json.err(400, "内容不能为空");
            JsonObject c = Json.obj("tieId", Json.num(p, "id"), "userId", me, "content", r.param("content", ""), "imageList", images,
                    "beCmtId", r.paramLong("beCmtId", 0), "publishTime", System.currentTimeMillis(),
                    "floorCount", s.store.where("postReplies", o -> Json.num(o, "tieId") == Json.num(p, "id")).size() + 2);
            s.store.add("postReplies", c);
            JsonObject be = s.store.byId("postReplies", Json.num(c, "beCmtId"));
            Messages.send(s, "reply", me, Json.num(be != null ? be : p, "userId"), Json.str(c, "content"), "type", 2, "subType", 71,
                    "objectId", Json.num(p, "id"), "context", Json.str(p, "title"), "floorCount", Json.num(c, "floorCount"));
            return Json.ok(Json.obj("tieCmtId", Json.num(c, "id")));
        });
        s.get(TIEBA + "/tie/check", r -> Json.ok(Json.obj("checkComment",
                s.store.byId("postReplies", r.paramLong("tieCmtId", 0)) != null ? 1 : 0)));
        s.post(TIEBA + "/tie/light", r -> {
            long me = r.uid(), tie = r.paramLong("tieId", 0), cmt = r.paramLong("commentId", 0);
            if (me == 0) return Json.err(401, "请先登录");
            if (s.store.first("postLikes", l -> Json.num(l, "userId") == me && Json.num(l, "tieId") == tie && Json.num(l, "commentId") == cmt) != null) {
                return Json.err(409, "已经赞过了");
            }
            s.store.add("postLikes", Json.obj("userId", me, "tieId", tie, "commentId", cmt));
            return Json.ok();
        });
        s.get(TIEBA + "/tie/isLight-(\\d+).html", r -> Json.ok(Json.obj("light", s.store.first("postLikes", l -> Json.num(l, "userId") == r.uid()
                && r.uid() != 0 && Json.num(l, "tieId") == r.groupLong(1) && Json.num(l, "commentId") == 0) == null ? 0 : 1)));
        // a red packet of box coins is paid from the user's balance; the billing has none (Billing: nothing is paid)
        s.post(TIEBA + "/hongbao/send", r -> {
            if (r.uid() == 0) return Json.err(401, "请先登录");
            if (r.paramLong("total", 0) <= 0 || r.paramLong("count", 0) <= 0) return Json.err(400, "红包参数不正确");
            return Json.err(402, "盒币余额不足");
        });
        s.post(TIEBA + "/tie/(store|unStore)", r -> {
            long me = r.uid(), tie = r.paramLong("tieId", 0);
            if (me == 0) return Json.err(401, "请先登录");
            s.store.remove("postStores", o -> Json.num(o, "userId") == me && Json.num(o, "tieId") == tie);
            if (r.group(1).equals("store")) s.store.add("postStores", Json.obj("userId", me, "tieId", tie));
            return Json.ok();
        });
        s.post(TIEBA + "/tie/inform", r -> {
            if (r.uid() == 0) return Json.err(401, "请先登录");
            s.store.add("reports", Json.obj("userId", r.uid(), "tieId", r.param("tieId"), "commentId", r.param("commentId"),
                    "informTypes", r.param("informTypes")));
            return Json.ok();
        });
        // deleting: the author, or the forum's master or manager (ByModerator)
        s.post(TIEBA + "/tie/(deleteTie|deleteTieByModerator)", r -> {
            JsonObject p = s.store.byId("posts", r.paramLong("tieId", 0));
            if (p == null) return Json.err(404, "帖子不存在");
            boolean may = r.group(1).equals("deleteTie") ? Json.num(p, "userId") == r.uid() : moderates(s, Json.num(p, "tiebaId"), r.uid());
            if (!may) return Json.err(403, "没有权限");
            s.store.remove("posts", o -> o == p);
            s.store.remove("postReplies", c -> Json.num(c, "tieId") == Json.num(p, "id"));
            return Json.ok();
        });
        s.post(TIEBA + "/tie/(deleteTieCmt|deleteTieCmtByModerator)", r -> {
            JsonObject c = s.store.byId("postReplies", r.paramLong("tieCmtId", 0));
            if (c == null) return Json.err(404, "回复不存在");
            JsonObject p = s.store.byId("posts", Json.num(c, "tieId"));
            boolean may = r.group(1).equals("deleteTieCmt") ? Json.num(c, "userId") == r.uid()
                    : p != null && moderates(s, Json.num(p, "tiebaId"), r.uid());
            if (!may) return Json.err(403, "没有权限");
            s.store.remove("postReplies", o -> o == c);
            return Json.ok();
        });
        // moderation of a post: flags toggled by the forum's master or manager
        s.any(TIEBA + "/group/do(Lock|Topest|Best|Recommend)/(\\d+)", r -> {
            JsonObject p = s.store.byId("posts", r.groupLong(2));
            if (p == null) return Json.err(404, "帖子不存在");
            if (!moderates(s, Json.num(p, "tiebaId"), r.uid())) return Json.err(403, "没有权限");
            String flag = r.group(1).equals("Lock") ? "lockStatus" : r.group(1).toLowerCase();
            p.addProperty(flag, Json.num(p, flag) == 1 ? 0 : 1);
            return Json.obj("code", 200, "msg", "ok");
        });
        s.post(TIEBA + "/group/doForbid/", r -> {
            JsonObject c = s.store.byId("postReplies", r.paramLong("tieId", 0));
            JsonObject p = c != null ? s.store.byId("posts", Json.num(c, "tieId")) : s.store.byId("posts", r.paramLong("tieId", 0));
            if (p == null || !moderates(s, Json.num(p, "tiebaId"), r.uid())) return Json.err(403, "没有权限");
            JsonObject u = Users.user(s, r.paramLong("userId", 0));
            if (u == null) return Json.err(404, "用户不存在");
            u.addProperty("forbidUntil", System.currentTimeMillis() + r.paramLong("dates", 1) * Resources.DAY);
            u.addProperty("forbidReason", r.param("reason", ""));
            return Json.obj("code", 200, "msg", "ok");
        });
        // topics
        s.get(TIEBA + "/topic/list-\\d+-(\\d+)-(\\d+).html", r -> Json.ok(Json.obj("items", topics(s, t -> true, r.groupLong(1), r.groupLong(2)))));
        s.get(TIEBA + "/topic/tieba/topics-([^-]*)-(\\d+)-(\\d+).html", r -> Json.ok(Json.obj("items",
                topics(s, t -> r.group(1).isEmpty() || Json.num(t, "tiebaId") == r.groupLong(1), r.groupLong(2), r.groupLong(3)))));
        s.get(TIEBA + "/topic/tieba/querytopics-(.*)-([^-]*)-(\\d+)-(\\d+).html", r -> Json.ok(Json.obj("items",
                topics(s, t -> Json.contains(t, "title", r.group(1)) && (r.group(2).isEmpty() || Json.num(t, "tiebaId") == r.groupLong(2)), r.groupLong(3), r.groupLong(4)))));
        s.get(TIEBA + "/topic/detail-(\\d+)-(\\d+)-(\\d+)-(\\d+).html", r -> {
            List<JsonObject> l = posts(s, null, r.group(4), p -> p.has("topicIds") && p.getAsJsonArray("topicIds").contains(Json.tree(r.groupLong(2))));
            JsonObject answer = postList(s, l, r.groupLong(3), 20);
            // the topic itself heads its page
            for (JsonObject t : topics(s, t -> Json.num(t, "id") == r.groupLong(2), 1, 1)) answer.getAsJsonObject("result").add("topic", t);
            return answer;
        });
        s.get(LocalServer.V6 + "/msg/msgTieAttend", r -> {
            long me = r.uid();
            List<JsonObject> l = posts(s, null, null, p -> s.store.first("follows", f -> Json.num(f, "userId") == me
                    && Json.num(f, "targetId") == Json.num(p, "userId")) != null);
            return Json.ok(Json.obj("unReadCounts", l.size(), "latestPublishTime", l.isEmpty() ? 0 : Json.num(l.get(0), "createTime"),
                    "timestamp", System.currentTimeMillis()));
        });
    }

    private static Object view(LocalServer s, Req r, long postId, long page, long size, boolean asc, long byUser) {
        JsonObject p = s.store.byId("posts", postId);
        if (p == null) return Json.err(404, "帖子不存在");
        s.store.add("views", Json.obj("ot", "tie", "oid", postId, "userId", r.uid()));
        List<JsonObject> replies = s.store.where("postReplies", c -> Json.num(c, "tieId") == postId
                && (byUser == 0 || Json.num(c, "userId") == byUser));
        if (!asc) Collections.reverse(replies);
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject c : Json.page(replies, page, size)) out.add(reply(s, c, true));
        JsonObject answer = Json.ok(Json.obj("tie", post(s, p), "tieComments", out, "isStore", stored(s, r.uid(), postId) ? 1 : 0));
        // the reply pages (the post heads page 1, so there is at least one)
        answer.add("page", Json.obj("count", replies.size(), "pageIndex", page, "pageSize", size,
                "pageCount", Math.max(1, (replies.size() + size - 1) / size)));
        return answer;
    }

    private static boolean stored(LocalServer s, long me, long tie) {
        return s.store.first("postStores", o -> Json.num(o, "userId") == me && Json.num(o, "tieId") == tie) != null;
    }

    /** Resource ids of "100-KIND-ID" parameters. */
    private static List<Long> refs(Req r, String prefix) {
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; r.param(prefix + "[" + i + "]") != null; i++) {
            String[] p = r.param(prefix + "[" + i + "]").split("-");
            ids.add(Req.num(p[p.length - 1], 0));
        }
        return ids;
    }

    private static List<JsonObject> forums(LocalServer s, List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject f : list) out.add(forum(s, Json.num(f, "id")));
        return out;
    }

    /** The users of a forum with the role (null: everyone but the blacklisted). */
    private static List<JsonObject> members(LocalServer s, long tiebaId, String role) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject m : s.store.where("forumMembers", m -> Json.num(m, "tiebaId") == tiebaId
                && (role == null ? !"black".equals(Json.str(m, "role")) : role.equals(Json.str(m, "role"))))) {
            out.add(Users.info(s, Json.num(m, "userId")));
        }
        return out;
    }

    private static List<JsonObject> topics(LocalServer s, Predicate<JsonObject> p, long page, long size) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject t : Json.page(s.store.where("topics", p), page, size)) {
            JsonObject o = t.deepCopy();
            long id = Json.num(t, "id");
            List<JsonObject> in = s.store.where("posts", x -> x.has("topicIds") && x.getAsJsonArray("topicIds").contains(Json.tree(id)));
            o.addProperty("total", in.size());
            o.addProperty("comment", in.stream().mapToLong(x -> s.store.where("postReplies", c -> Json.num(c, "tieId") == Json.num(x, "id")).size()).sum());
            if (t.has("userId")) o.add("userSimple", Users.info(s, Json.num(t, "userId")));
            out.add(o);
        }
        return out;
    }
}
