// The server replacement's messages: private messages, system messages (stored with
// toUserId 0 for everyone), replies to the user's posts and comments and notifications of new
// followers (made when those are stored). One table "messages", kind private, system, reply or
// notify; "read" once shown or marked. A reply's subType: 1 to a comment (objectId the commented
// object, contextObjectId the comment), 71 to a post (objectId the post, context its title).
package com.selbezo.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Messages {
    private static final String MSG = LocalServer.V6 + "/msg/1";
    private static final String[] KINDS = {null, "notify", "system", "reply", "private"};

    /** Stores a message from one user to another (0: everyone, for system messages). */
    static JsonObject send(LocalServer s, String kind, long from, long to, String content, Object... extra) {
        if (from == to && !kind.equals("system")) return null;
        JsonObject m = Json.obj(extra);
        m.addProperty("kind", kind);
        m.addProperty("fromUserId", from);
        m.addProperty("toUserId", to);
        m.addProperty("content", content);
        m.addProperty("read", 0);
        return s.store.add("messages", m);
    }

    static List<JsonObject> mine(LocalServer s, long me, String kind) {
        List<JsonObject> l = s.store.where("messages", m -> kind.equals(Json.str(m, "kind"))
                && (Json.num(m, "toUserId") == me || kind.equals("system") && Json.num(m, "toUserId") == 0)
                && !(m.has("deletedBy") && m.getAsJsonArray("deletedBy").contains(Json.tree(me))));
        l.sort(Json.newest("id"));
        return l;
    }

    static JsonObject sendUser(LocalServer s, long userId) {
        JsonObject u = Users.info(s, userId);
        return Json.obj("userId", userId, "nickName", Json.str(u, "nickName"), "avatarUrl", Json.str(u, "avatarUrl"),
                "signature", Json.str(u, "signature"));
    }

    /** {"message": the message as the app reads it, "sendUser": its sender}. */
    static JsonObject item(LocalServer s, JsonObject m) {
        JsonObject msg = m.deepCopy();
        msg.addProperty("sendDate", Json.num(m, "createTime"));
        return Json.obj("message", msg, "sendUser", sendUser(s, Json.num(m, "fromUserId")));
    }

    static List<JsonObject> items(LocalServer s, List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject m : list) out.add(item(s, m));
        return out;
    }

    static void register(LocalServer s) {
        s.get(MSG + "/msgGlobalInfo(V2)?", r -> {
            long me = r.uid();
            if (me == 0) return Json.err(401, "请先登录");
            long since = r.paramLong("queryTime", 0);
            int unread = 0;
            long latest = 0;
            for (String kind : new String[]{"notify", "reply", "private", "system"}) {
                for (JsonObject m : mine(s, me, kind)) {
                    if (Json.num(m, "read") == 0 && Json.num(m, "createTime") > since) unread++;
                    latest = Math.max(latest, Json.num(m, "createTime"));
                }
            }
            return Json.ok(Json.obj("unReadCounts", unread, "latestPublishTime", latest, "timestamp", System.currentTimeMillis(),
                    "userHeaderIcon", Json.str(Users.info(s, me), "avatarUrl")));
        });
        // the message center's rows: /notifyCenter/indexByType-TYPE-SINCE-NOW (1 notify, 2 system, 3 reply, 4 private);
        // the lists: /system|notify/list-SINCE-NOW, /biz/list-SUBTYPE-SINCE-NOW
        s.get(MSG + "/notifyCenter/indexByType-(\\d)-(\\d+)-(\\d+).html", r -> {
            long me = r.uid();
            if (me == 0) return Json.err(401, "请先登录");
            String kind = KINDS[r.groupInt(1)];
            List<JsonObject> all = mine(s, me, kind);
            long since = r.groupLong(2);
            JsonObject out = Json.obj("timestamp", System.currentTimeMillis());
            if (kind.equals("private")) {
                Map<Long, List<JsonObject>> byPeer = new LinkedHashMap<Long, List<JsonObject>>();
                for (JsonObject m : s.store.where("messages", m -> "private".equals(Json.str(m, "kind"))
                        && (Json.num(m, "toUserId") == me || Json.num(m, "fromUserId") == me))) {
                    long peer = Json.num(m, "toUserId") == me ? Json.num(m, "fromUserId") : Json.num(m, "toUserId");
                    byPeer.computeIfAbsent(peer, k -> new ArrayList<JsonObject>()).add(m);
                }
                List<JsonObject> index = new ArrayList<JsonObject>();
                for (Map.Entry<Long, List<JsonObject>> e : byPeer.entrySet()) {
                    List<JsonObject> l = e.getValue();
                    JsonObject latest = item(s, l.get(l.size() - 1));
                    latest.add("sendUser", sendUser(s, e.getKey()));
                    index.add(Json.obj("counts", l.stream().filter(m -> Json.num(m, "toUserId") == me && Json.num(m, "read") == 0).count(),
                            "latestMessage", latest, "userRela", rela(s, me, e.getKey())));
                }
                out.add("index", Json.arr(index));
            } else {
                long counts = all.stream().filter(m -> Json.num(m, "read") == 0 && Json.num(m, "createTime") > since).count();
                out.add("index", Json.obj("counts", counts, "latestMessage", all.isEmpty() ? null : item(s, all.get(0))));
            }
            return Json.ok(out);
        });
        s.get(MSG + "/(system|notify)/list-(\\d+)-(\\d+).html", r -> {
            List<JsonObject> page = between(mine(s, r.uid(), r.group(1)), r.groupLong(2), r.groupLong(3));
            markRead(page);
            return Json.ok(Json.obj("items", items(s, page), "timestamp", System.currentTimeMillis()));
        });
        s.get(MSG + "/biz/list-(\\d+)-(\\d+)-(\\d+).html", r -> {
            List<JsonObject> l = mine(s, r.uid(), "reply");
            l.removeIf(m -> r.groupLong(1) > 0 && Json.num(m, "subType") != r.groupLong(1));
            List<JsonObject> page = between(l, r.groupLong(2), r.groupLong(3));
            markRead(page);
            return Json.ok(Json.obj("items", items(s, page), "timestamp", System.currentTimeMillis()));
        });
        // a conversation, oldest first: the newest 20 (list) or those sent between two times (historyList-SINCE-NOW)
        s.get(MSG + "/private/(list|historyList-(\\d+)-(\\d+)).html", r -> {
            long me = r.uid(), peer = r.paramLong("sendUserId", 0);
            if (me == 0) return Json.err(401, "请先登录");
            List<JsonObject> all = s.store.where("messages", m -> "private".equals(Json.str(m, "kind"))
                    && (Json.num(m, "toUserId") == me && Json.num(m, "fromUserId") == peer
                    || Json.num(m, "toUserId") == peer && Json.num(m, "fromUserId") == me));
            List<JsonObject> page = r.group(2) == null ? all.subList(Math.max(0, all.size() - 20), all.size())
                    : between(all, r.groupLong(2), r.groupLong(3));
            List<JsonObject> mineRead = new ArrayList<JsonObject>(page);
            mineRead.removeIf(m -> Json.num(m, "toUserId") != me);
            markRead(mineRead);
            JsonObject peerUser = Users.user(s, peer);
            int unknown = peerUser != null && peerUser.has("setting") ? (int) Json.num(peerUser.getAsJsonObject("setting"), "msgUnknown") : 0;
            return Json.ok(Json.obj("items", items(s, page), "userRela", rela(s, me, peer), "timestamp", System.currentTimeMillis(),
                    "sendUser", sendUser(s, peer), "otherUserSetting", Json.obj("msgUnknown", unknown)));
        });
        s.post(MSG + "/private/sendPrivateMsg.do", r -> {
            long me = r.uid(), to = r.paramLong("receiveUserId", 0);
            if (me == 0) return Json.err(401, "请先登录");
            if (Users.user(s, to) == null) return Json.err(404, "用户不存在");
            if (r.param("content", "").trim().isEmpty()) return Json.err(400, "内容不能为空");
            JsonObject m = send(s, "private", me, to, r.param("content"), "type", 1);
            if (m == null) return Json.err(403, "不能给自己发私信");
            return Json.ok(Json.obj("timestamp", Json.num(m, "createTime"), "id", Json.num(m, "id")));
        });
        s.post(MSG + "/(\\d+)/msgMarkRead.do", r -> {
            markRead(byIds(s, r.param("msgIds", "")));
            return Json.ok(new JsonObject());
        });
        s.post(MSG + "/(system|biz)/batchDelete.do", r -> {
            long me = r.uid();
            for (JsonObject m : byIds(s, r.param("msgIds", ""))) {
                if (Json.num(m, "toUserId") == me) {
                    s.store.remove("messages", o -> o == m);
                } else if (Json.num(m, "toUserId") == 0) {
                    if (!m.has("deletedBy")) m.add("deletedBy", new com.google.gson.JsonArray());
                    m.getAsJsonArray("deletedBy").add(me);
                }
            }
            return Json.ok(new JsonObject());
        });
    }

    /** The messages stored after since and up to now (the app asks from its last update time). */
    private static List<JsonObject> between(List<JsonObject> list, long since, long now) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject m : list) {
            long t = Json.num(m, "createTime");
            if (t > since && t <= now) out.add(m);
        }
        return out;
    }

    private static JsonObject rela(LocalServer s, long me, long peer) {
        return Json.obj("attend", s.store.first("follows", f -> Json.num(f, "userId") == me && Json.num(f, "targetId") == peer) == null ? 0 : 1,
                "black", Users.blacked(s, me, peer) ? 1 : 0);
    }

    private static List<JsonObject> byIds(LocalServer s, String ids) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (String id : ids.split(",")) {
            JsonObject m = s.store.byId("messages", Req.num(id.trim(), -1));
            if (m != null) out.add(m);
        }
        return out;
    }

    private static void markRead(List<JsonObject> list) {
        for (JsonObject m : list) {
            if (Json.num(m, "toUserId") != 0) m.addProperty("read", 1);
        }
    }
}
