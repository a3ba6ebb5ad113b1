// The server replacement's comments on resources, articles and videos: comments with
// ratings ("comments"), replies ("commentReplies"), likes ("commentLikes"), reports, the like and
// view counts of an object.
package com.selbezo.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class Comments {
    private static final String COMMENTS = LocalServer.V6 + "/comments";

    static JsonObject comment(LocalServer s, JsonObject c, long me) {
        JsonObject o = c.deepCopy();
        long id = Json.num(c, "id");
        o.addProperty("commentId", id);
        o.addProperty("ratingScore", Json.num(c, "rate"));
        o.add("userSimple", Users.info(s, Json.num(c, "userId")));
        o.addProperty("lightCounts", likes(s, id, 0).size());
        o.addProperty("currentLike", me != 0 && likes(s, id, 0).stream().anyMatch(l -> Json.num(l, "userId") == me));
        JsonObject be = s.store.byId("comments", Json.num(c, "beCmtId"));
        if (be != null) {
            o.add("beComment", comment(s, be, me));
            o.add("beUser", Users.info(s, Json.num(be, "userId")));
            o.addProperty("beUserId", Json.num(be, "userId"));
        }
        return o;
    }

    static JsonObject reply(LocalServer s, JsonObject rep) {
        JsonObject o = rep.deepCopy();
        o.addProperty("replyId", Json.num(rep, "id"));
        o.add("userSimple", Users.info(s, Json.num(rep, "userId")));
        o.addProperty("lightCounts", likes(s, Json.num(rep, "commentId"), Json.num(rep, "id")).size());
        JsonObject be = s.store.byId("commentReplies", Json.num(rep, "beReplyId"));
        if (be != null) o.add("beUser", Users.info(s, Json.num(be, "userId")));
        return o;
    }

    private static List<JsonObject> likes(LocalServer s, long commentId, long replyId) {
        return s.store.where("commentLikes", l -> Json.num(l, "commentId") == commentId && Json.num(l, "replyId") == replyId);
    }

    /** CommentRateItem: the count, the mean and the share (percent) of each score 2..10. */
    static JsonObject rate(LocalServer s, String objectId) {
        List<JsonObject> rated = s.store.where("comments", c -> objectId.equals(Json.str(c, "objectId")) && Json.num(c, "rate") > 0);
        JsonObject o = Json.obj("ratingCount", rated.size());
        double sum = 0;
        for (JsonObject c : rated) sum += Json.num(c, "rate");
        o.addProperty("ratingScore", rated.isEmpty() ? 0 : sum / rated.size());
        for (int score = 2; score <= 10; score += 2) {
            int n = score;
            long count = rated.stream().filter(c -> (Json.num(c, "rate") + 1) / 2 * 2 == n).count();
            o.addProperty("percent" + score, rated.isEmpty() ? 0 : Math.round(100.0 * count / rated.size()));
        }
        return o;
    }

    static void register(LocalServer s) {
        // /commentsV3/1/view-OBJECT-KIND-SIZE-PAGE (and viewVip-OBJECT-KIND-LEVEL-PAGE)
        s.get(LocalServer.V6 + "/commentsV3/1/view(Vip)?-(\\w+)-(\\d+)-(\\d+)-(\\d+).html", r -> {
            String obj = r.group(2);
            List<JsonObject> all = s.store.where("comments", c -> obj.equals(Json.str(c, "objectId"))
                    && (r.group(1) == null || Json.num(Users.user(s, Json.num(c, "userId")), "vipLevel") >= r.groupLong(4)));
            all.sort(Json.newest("id"));
            long size = r.group(1) == null ? r.groupLong(4) : 20;
            List<JsonObject> common = new ArrayList<JsonObject>();
            for (JsonObject c : Json.page(all, r.groupLong(5), size)) common.add(comment(s, c, r.uid()));
            List<JsonObject> top = new ArrayList<JsonObject>();
            if (r.groupLong(5) == 1) {
                for (JsonObject c : all) {
                    JsonObject shown = comment(s, c, r.uid());
                    if (Json.num(shown, "lightCounts") > 0) top.add(shown);
                }
                top.sort(Comparator.comparingLong((JsonObject c) -> Json.num(c, "lightCounts")).reversed());
                top = Json.page(top, 1, 3);
            }
            JsonObject out = Json.ok(Json.obj("commonCommentList", common, "topCommentList", top, "rate", rate(s, obj)));
            out.add("page", Users.pageInfo(all.size(), r.groupLong(5), (int) size));
            return out;
        });
        s.post(COMMENTS + "/(addComment|rateComment)", r -> {
            long me = r.uid();
            if (me == 0) return Json.err(401, "请先登录");
            if (r.param("content", "").trim().isEmpty()) return Json.err(400, "内容不能为空");
            JsonObject c = Json.obj("objectId", r.param("objectId"), "commentSubjectType", r.paramInt("commentSubjectType", 0),
                    "userId", me, "content", r.param("content"), "beCmtId", r.paramLong("beCmtId", 0));
            if (r.group(1).equals("rateComment")) {
                int score = r.paramInt("ratingScore", 0);
                if (score < 1 || score > 10) return Json.err(400, "评分不对");
                if (s.store.first("comments", o -> Json.num(o, "userId") == me && r.param("objectId").equals(Json.str(o, "objectId"))
                        && Json.num(o, "rate") > 0) != null) {
                    return Json.err(409, "已经评过分了");
                }
                c.addProperty("rate", score);
            }
            c.addProperty("floorCount", s.store.where("comments", o -> r.param("objectId").equals(Json.str(o, "objectId"))).size() + 1);
            s.store.add("comments", c);
            JsonObject be = s.store.byId("comments", r.paramLong("beCmtId", 0));
            if (be != null) Messages.send(s, "reply", me, Json.num(be, "userId"), r.param("content"), "type", 1, "subType", 1,
                    "objectId", Req.num(r.param("objectId"), 0), "commentSubjectType", r.paramInt("commentSubjectType", 0),
                    "contextObjectId", Json.num(c, "id"));
            return Json.ok(Json.obj("comment", comment(s, c, me), "rate", rate(s, r.param("objectId"))));
        });
        s.post(COMMENTS + "/deleteComment", r -> {
            JsonObject c = s.store.byId("comments", r.paramLong("commentId", 0));
            if (c == null) return Json.err(404, "评论不存在");
            if (Json.num(c, "userId") != r.uid()) return Json.err(403, "没有权限");
            s.store.remove("comments", o -> o == c);
            s.store.remove("commentReplies", o -> Json.num(o, "commentId") == Json.num(c, "id"));
            return Json.obj("code", 200, "msg", "ok");
        });
        s.get(COMMENTS + "/checkComment", r -> Json.ok(Json.obj("checkComment", s.store.byId("comments", r.paramLong("commentId", 0)) != null ? 1 : 0)));
        s.get(COMMENTS + "/replies-(\\d+)-(\\d+)-(\\d+).html", r -> {
            JsonObject c = s.store.byId("comments", r.groupLong(1));
            if (c == null) return Json.err(404, "评论不存在");
            List<JsonObject> out = new ArrayList<JsonObject>();
            List<JsonObject> replies = s.store.where("commentReplies", o -> Json.num(o, "commentId") == r.groupLong(1));
            for (JsonObject rep : Json.page(replies, r.groupLong(3), r.groupLong(2))) {
                out.add(reply(s, rep));
            }
            JsonObject answer = Json.ok(Json.obj("comment", comment(s, c, r.uid()), "replyList", out));
            answer.add("page", Users.pageInfo(replies.size(), r.groupLong(3), (int) r.groupLong(2)));
            return answer;
        });
        s.post(COMMENTS + "/replyComment", r -> {
            long me = r.uid();
            if (me == 0) return Json.err(401, "请先登录");
            JsonObject c = s.store.byId("comments", r.paramLong("commentId", 0));
            if (c == null) return Json.err(404, "评论不存在");
            if (r.param("replyContent", "").trim().isEmpty()) return Json.err(400, "内容不能为空");
            JsonObject rep = s.store.add("commentReplies", Json.obj("commentId", Json.num(c, "id"), "userId", me,
                    "replyContent", r.param("replyContent"), "beReplyId", r.paramLong("beReplyId", 0),
                    "floorCount", s.store.where("commentReplies", o -> Json.num(o, "commentId") == Json.num(c, "id")).size() + 1));
            Messages.send(s, "reply", me, Json.num(c, "userId"), r.param("replyContent"), "type", 1, "subType", 1,
                    "objectId", Json.num(c, "objectId"), "context", Json.str(c, "content"),
                    "commentSubjectType", Json.num(c, "commentSubjectType"), "contextObjectId", Json.num(c, "id"));
            return Json.ok(Json.obj("comment", comment(s, c, me), "reply", reply(s, rep)));
        });
        s.post(COMMENTS + "/light(Comment|Reply)", r -> {
            long me = r.uid(), cid = r.paramLong("commentId", 0), rid = r.group(1).equals("Reply") ? r.paramLong("replyId", 0) : 0;
            if (me == 0) return Json.err(401, "请先登录");
            if (s.store.byId("comments", cid) == null) return Json.err(404, "评论不存在");
            if (likes(s, cid, rid).stream().anyMatch(l -> Json.num(l, "userId") == me)) return Json.err(409, "已经赞过了");
            s.store.add("commentLikes", Json.obj("userId", me, "commentId", cid, "replyId", rid));
            return Json.ok(r.group(1).equals("Reply") ? Json.obj("replyLight", Json.obj("commentId", cid, "replyId", rid)) : new JsonObject());
        });
        s.post(COMMENTS + "/inform(Comment|Reply)", r -> {
            if (r.uid() == 0) return Json.err(401, "请先登录");
            s.store.add("reports", Json.obj("userId", r.uid(), "commentId", r.param("commentId"), "replyId", r.param("replyId"),
                    "informTypes", r.param("informTypes")));
            return Json.obj("code", 200, "msg", "ok");
        });
        s.get(COMMENTS + "/inform/edit", r -> Json.ok(Json.obj("canInform", r.uid() == 0 ? "0" : "1")));
        // the counts of an object: comments, likes, views (this asking is a view)
        s.any(LocalServer.V6 + "/stat/(\\w+)/1/(\\w+).html", r -> {
            String ot = r.group(1), oid = r.group(2);
            s.store.add("views", Json.obj("ot", ot, "oid", oid, "userId", r.uid()));
            return Json.ok(Json.obj("comment", s.store.where("comments", c -> oid.equals(Json.str(c, "objectId"))).size(),
                    "light", s.store.where("likes", l -> oid.equals(Json.str(l, "oid")) && ot.equals(Json.str(l, "ot"))).size(),
                    "pv", s.store.where("views", v -> oid.equals(Json.str(v, "oid")) && ot.equals(Json.str(v, "ot"))).size()));
        });
    }
}
