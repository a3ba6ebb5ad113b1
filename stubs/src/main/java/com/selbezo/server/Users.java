// The server replacement's users: sign-in (a stand-in: the first sign-in of a name
// registers it, a wrong password is refused), the profile and its changes, follows, settings,
// medals and grade, the daily sign-in and its lucky roll, the user's downloads and comments, account cancellation.
package com.selbezo.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selbezo.util.XorCipher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.UUID;

final class Users {
    /**
     * The cookies that a sign-in sets and that every later request of the app sends: the session
     * (not "selbezoToken", the name of the one-use token the app sends coded, e.g. PayApi) and the
     * user id (MyApplication's name).
     */
    static final String TOKEN_COOKIE = "mcSession";
    static final String ID_COOKIE = "selbezoUserId";

    /** The public view of a user (UserInfo): the stored fields but the password and token; avatarUrl "" while the user has none; the work room they are a member of (apiStudio). */
    static JsonObject info(LocalServer s, long userId) {
        JsonObject u = s.store.first("users", o -> Json.num(o, "userId") == userId);
        if (u == null) {
            return Json.obj("userId", userId, "selbezoId", userId, "nickName", "");
        }
        JsonObject o = u.deepCopy();
        o.remove("password");
        o.remove("token");
        o.remove("id");
        JsonObject member = s.store.first("studioMembers", m -> Json.num(m, "userId") == userId && Json.num(m, "invited") == 0);
        if (member != null) o.add("apiStudio", Json.copy(s.store.byId("studios", Json.num(member, "studioId"))));
        if (!o.has("avatarUrl")) o.addProperty("avatarUrl", "");
        return o;
    }

    static JsonObject user(LocalServer s, long userId) {
        return s.store.first("users", o -> Json.num(o, "userId") == userId);
    }

    /** {"code":c,"msg":..,"result":{"userSimple":UserInfo}}: the answer that LoginRespone reads. */
    static JsonObject loginAnswer(LocalServer s, int code, long userId) {
        return Json.obj("code", code, "msg", "ok", "result", Json.obj("userSimple", info(s, userId)));
    }

    static String day(long time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
    }

    static void register(LocalServer s) {
        // sign-in: 11/15 by name and password (or the YY account's ids: yyuid, yy, passport), 12-14 by a
        // third party's open id
        s.post(LocalServer.V7 + "/user/login(_weixin|_qq|_weibo)?", r -> login(s, r));
        s.post("/api/m/mc/v7/user/bind", r -> {
            JsonObject u = r.user();
            if (u == null) return Json.err(401, "请先登录");
            u.addProperty("yy", r.param("yy", r.param("yyuid", "")));
            return loginAnswer(s, 200, Json.num(u, "userId"));
        });
        s.get(LocalServer.V7 + "/user/loginedInfo", r -> r.user() == null ? Json.err(401, "请先登录")
                : loginAnswer(s, 200, r.uid()));
        s.any(LocalServer.V7 + "/user/(updateNickName|updateSex|updateSignature|updateExtInfo|updateFace)(WithProp)?",
                r -> update(s, r));
        s.get(LocalServer.V7 + "/user/logout", r -> {
            JsonObject u = r.user();
            if (u != null) u.remove("token");
            return Json.ok();
        });
        // account cancellation: none is cancelled unless asked
        s.post("/api/account/v1/logout", r -> {
            JsonObject u = user(s, r.paramLong("mcId", 0));
            if (u != null) u.addProperty("cancelled", 1);
            return Json.ok(Json.obj("iStatus", u == null ? 0 : 1));
        });
        s.get("/api/account/v1/isLogout", r -> Json.ok(Json.obj("iStatus",
                Json.num(user(s, r.paramLong("mcId", 0)), "cancelled"))));
        // the profile server that UserApiImpl.fetchUserSimple reads (plain JSON)
        s.plain("GET", "/typechoUsers/userInfo", r -> {
            JsonObject u = user(s, r.paramLong("key", 0));
            if (u == null) return Json.obj("data", null);
            return Json.obj("data", Json.obj("uid", Json.num(u, "userId"), "screenName", Json.str(u, "nickName"),
                    "avatar", Json.str(u, "avatarUrl"), "introduce", Json.str(u, "signature"),
                    "experience", Json.num(u, "gradeScoreValue"), "created", Json.num(u, "createTime") / 1000,
                    "huizhang", Json.str(u, "huizhang"), "apiStudio", info(s, Json.num(u, "userId")).get("apiStudio")));
        });
        s.get(LocalServer.V6 + "/vip/getUserVipInfoList", r -> {
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (String id : r.param("userIds", "").split(",")) {
                if (!id.isEmpty()) out.add(info(s, Req.num(id, 0)));
            }
            return Json.ok(Json.obj("userSimpleList", out));
        });

        // follows: /addUserRela/1/TYPE-ID, /cancelUserRela/1/TYPE-ID (TYPE 5: the blacklist, "blacks")
        s.post(LocalServer.V6 + "/addUserRela/1/(\\d+)-(\\d+)", r -> {
            long me = r.uid();
            if (me == 0) return Json.err(401, "请先登录");
            if (r.groupLong(2) == me) return Json.err(403, "不能关注自己");
            String table = r.groupInt(1) == 5 ? "blacks" : "follows";
            s.store.remove(table, o -> Json.num(o, "userId") == me && Json.num(o, "targetId") == r.groupLong(2));
            s.store.add(table, Json.obj("userId", me, "targetId", r.groupLong(2), "type", r.groupInt(1)));
            if (r.groupInt(1) != 5) Messages.send(s, "notify", me, r.groupLong(2), Json.str(info(s, me), "nickName") + " 关注了你", "type", 1);
            return Json.ok();
        });
        s.post(LocalServer.V6 + "/cancelUserRela/1/(\\d+)-(\\d+)", r -> {
            long me = r.uid();
            return s.store.remove(r.groupInt(1) == 5 ? "blacks" : "follows", o -> Json.num(o, "userId") == me && Json.num(o, "targetId") == r.groupLong(2)) > 0
                    ? Json.ok() : Json.err(404, "未关注");
        });
        s.get(LocalServer.V6 + "/userReleBetween/1/(\\d+)", r -> Json.ok(Json.obj("userRelaWrap",
                Json.obj("userRela", rela(s, r.uid(), r.groupLong(1))))));
        s.get(LocalServer.V6 + "/userRelaCount/1/(\\d+)", r -> {
            long id = r.groupLong(1);
            List<JsonObject> fans = s.store.where("follows", o -> Json.num(o, "targetId") == id);
            return Json.ok(Json.obj("fansCount", fans.size(),
                    "followsCount", s.store.where("follows", o -> Json.num(o, "userId") == id).size(),
                    "lastAttendedTime", fans.isEmpty() ? 0 : Json.num(fans.get(fans.size() - 1), "createTime"),
                    "perwCount", s.store.where("resources", o -> Json.num(o, "userId") == id).size(),
                    "tieSubjectCount", s.store.where("posts", o -> Json.num(o, "userId") == id).size()));
        });
        // a user's (queryUserId) list of TYPE: 1 follows, 2 fans, 5 blacklist, 7 friends (both follow), 20 a page
        s.get(LocalServer.V6 + "/userRela/1/(\\d+)", r -> {
            long type = r.groupLong(1), id = r.paramLong("queryUserId", r.uid());
            boolean fans = type == 2;
            List<JsonObject> items = new ArrayList<JsonObject>();
            for (JsonObject f : s.store.where(type == 5 ? "blacks" : "follows", o -> Json.num(o, fans ? "targetId" : "userId") == id
                    && (type != 7 || s.store.first("follows", b -> Json.num(b, "userId") == Json.num(o, "targetId") && Json.num(b, "targetId") == id) != null))) {
                long other = Json.num(f, fans ? "userId" : "targetId");
                items.add(Json.obj("user", info(s, other), "userRela", rela(s, r.uid(), other)));
            }
            return Json.ok(userPage(items, r.paramInt("pageIndex", 1)));
        });
        s.get(LocalServer.V6 + "/searchUser/1/(\\d+)", r -> {
            String key = r.param("searchkey", "");
            List<JsonObject> items = new ArrayList<JsonObject>();
            for (JsonObject u : s.store.where("users", o -> Json.contains(o, "nickName", key)
                    || String.valueOf(Json.num(o, "userId")).equals(key))) {
                long other = Json.num(u, "userId");
                items.add(Json.obj("user", info(s, other), "userRela", rela(s, r.uid(), other)));
            }
            return Json.ok(userPage(items, r.paramInt("pageIndex", 1)));
        });
        // may the signed-in user message or follow this user
        s.get(LocalServer.V6 + "/checkCan(Msg|Attend)/1/(\\d+)", r -> r.uid() == 0 ? Json.err(401, "请先登录")
                : r.uid() == r.groupLong(2) ? Json.err(403, "不能对自己操作") : user(s, r.groupLong(2)) == null
                ? Json.err(404, "用户不存在") : Json.ok());

        s.any(LocalServer.V6 + "/user/setting/update", r -> {
            JsonObject u = r.user();
            if (u == null) return Json.err(401, "请先登录");
            JsonObject set = u.has("setting") ? u.getAsJsonObject("setting") : new JsonObject();
            for (String k : new String[]{"msgNotifyToast", "msgSysToast", "msgPrivateToast", "msgBizToast", "msgUnknown", "msgBoard"}) {
                if (r.param(k) != null) set.addProperty(k, r.paramInt(k, 0));
            }
            u.add("setting", set);
            return Json.ok(Json.obj("userSetting", set));
        });
        s.get(LocalServer.V6 + "/user/setting/view", r -> {
            JsonObject u = user(s, r.paramLong("userId", r.uid()));
            return Json.ok(Json.obj("userSetting", u != null && u.has("setting") ? u.get("setting") : new JsonObject()));
        });
        // medals: the stored "medals", reached by a user when listed in their "medalIds"
        s.get(LocalServer.V6 + "/user/medal/list-(\\d+)_cache.html", r -> {
            List<JsonObject> items = new ArrayList<JsonObject>();
            for (JsonObject m : medals(s, r.groupLong(1), true)) items.add(Json.obj("medal", m));
            return Json.ok(Json.obj("items", items));
        });
        s.get(LocalServer.V6 + "/user/medal/reachAndUnreachList-(\\d+)_cache.html", r -> Json.ok(Json.obj(
                "reachItems", medals(s, r.groupLong(1), true), "unreachItems", medals(s, r.groupLong(1), false))));
        s.get(LocalServer.V6 + "/user/medal/detail/detail-(\\d+)-(\\d+)_cache.html", r -> {
            for (JsonObject m : medals(s, r.groupLong(1), true)) if (Json.num(m, "id") == r.groupLong(2)) return Json.ok(Json.obj("medal", m));
            for (JsonObject m : medals(s, r.groupLong(1), false)) if (Json.num(m, "id") == r.groupLong(2)) return Json.ok(Json.obj("medal", m));
            return Json.err(404, "没有这个勋章");
        });
        // grade: one point a day for the first visit
        s.get(LocalServer.V6 + "/user/grade_score/incr_by_login.html", r -> {
            JsonObject u = r.user();
            if (u == null) return Json.err(401, "请先登录");
            String today = day(System.currentTimeMillis());
            boolean first = !today.equals(Json.str(u, "lastVisit"));
            if (first) {
                u.addProperty("lastVisit", today);
                u.add("gradeScore", Json.obj("score", Json.num(u.getAsJsonObject("gradeScore"), "score") + 1));
            }
            return Json.ok(Json.obj("status", first ? 1 : 0, "tip", first ? "经验+1" : ""));
        });
        s.get(LocalServer.V6 + "/user/grade_score/(\\d+)_cache.html", r -> {
            JsonObject u = info(s, r.groupLong(1));
            long score = Json.num(u.getAsJsonObject("gradeScore"), "score");
            return Json.ok(Json.obj("user", u, "nextGrade", String.valueOf(score / 100 + 1),
                    "nextGradeScore", (score / 100 + 1) * 100));
        });
        // a token that the app sends (coded) with what it posts
        s.get(LocalServer.V6 + "/user/report/validate", r -> r.uid() == 0 ? Json.err(401, "请先登录")
                : Json.ok(Json.obj("selbezoToken", UUID.randomUUID().toString())));
        s.any(LocalServer.V6 + "/common/genToken.html", r -> r.uid() == 0 ? Json.err(401, "请先登录")
                : Json.ok(Json.obj("selbezoToken", UUID.randomUUID().toString())));
        s.post(LocalServer.V6 + "/user/report/app", r -> {
            s.store.add("appReports", Json.obj("userId", r.uid(), "appCounts", r.paramInt("appCounts", 0), "apps", r.param("apps")));
            return Json.ok();
        });

        // daily sign-in
        s.post(LocalServer.V6 + "/sign/toSign", r -> {
            long me = r.uid();
            if (me == 0) return Json.err(401, "请先登录");
            String today = day(System.currentTimeMillis());
            boolean signed = signedOn(s, me, today);
            if (!signed) s.store.add("signs", Json.obj("userId", me, "day", today, "re", 0));
            return Json.obj("code", signed ? 201 : 200, "msg", signed ? "今天已签到" : "ok", "result", signItems(s, me));
        });
        s.post(LocalServer.V6 + "/sign/reSign(WithProp)?", r -> {
            long me = r.uid();
            if (me == 0) return Json.err(401, "请先登录");
            String d = r.param("reSignTime", ""), today = day(System.currentTimeMillis());
            // an earlier day of this month ("yyyy-M-d", as the calendar sends it)
            if (d.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) d = day(new SimpleDateFormat("yyyy-M-d", Locale.US).parse(d).getTime());
            if (d.compareTo(today) >= 0 || !d.startsWith(today.substring(0, 8))) return Json.err(400, "补签日期不对");
            if (!signedOn(s, me, d)) s.store.add("signs", Json.obj("userId", me, "day", d, "re", 1));
            return Json.obj("code", 200, "msg", "ok", "result", signItems(s, me));
        });
        s.get(LocalServer.V6 + "/sign/mySignRecord", r -> r.uid() == 0 ? Json.err(401, "请先登录")
                : Json.ok(signItems(s, r.uid())));
        s.get(LocalServer.V6 + "/sign/signRank", r -> Json.obj("code", 200, "result", Json.obj("items", rank(s, r.paramInt("rankType", 1)))));
        s.get(LocalServer.V6 + "/sign/myRank", r -> {
            List<JsonObject> all = rank(s, r.paramInt("rankType", 1));
            long me = r.uid();
            int pos = 0;
            for (int i = 0; i < all.size(); i++) {
                if (Json.num(all.get(i).getAsJsonObject("sign"), "userId") == me) pos = i + 1;
            }
            return Json.obj("code", 200, "result", Json.obj("allCount", all.size(), "myRank", pos,
                    "items", pos == 0 ? null : all.get(pos - 1)));
        });
        s.get(LocalServer.V6 + "/sign/signRecord4LuckyDraw", r -> Json.ok(lucky(s, r.uid())));
        // the week's lucky roll (userInfo: the user's id, coded): once a week for whom the roll shows,
        // a prize drawn from those stored
        s.plain("GET", "/luckyDraw4Sign/luckyDraw", r -> {
            long me = Req.num(XorCipher.decrypt(r.param("userInfo", ""), LocalServer.key()), 0);
            JsonObject l = lucky(s, me);
            long week = Billing.week(System.currentTimeMillis());
            if (user(s, me) == null) return Json.err(401, "请先登录");
            if (Json.num(l, "firstFlag") == 0 && (Json.num(l, "weekSignDays") < Json.num(l, "needSignDays")
                    || Json.num(l, "signFlag") != 1)) return Json.err(403, "本周签到天数不够");
            if (s.store.first("luckyDraws", o -> Json.num(o, "userId") == me && Json.num(o, "week") == week) != null) {
                return Json.err(409, "本周已抽过奖");
            }
            List<JsonObject> prizes = s.store.list("luckyPrizes");
            if (prizes.isEmpty()) return Json.err(404, "奖品已抽完");
            JsonObject prize = prizes.get(new java.util.Random().nextInt(prizes.size()));
            s.store.add("luckyDraws", Json.obj("userId", me, "week", week, "prize", Json.str(prize, "name")));
            return Json.obj("code", 200, "msg", "恭喜获得" + Json.str(prize, "name"));
        });
        s.get(LocalServer.V6 + "/sign/activitySchedule/list-(\\d+)-(\\d+)_cache.html", r -> Json.ok(Json.obj("dataItems",
                s.store.where("signActivities", o -> Json.num(o, "activityId") == r.groupLong(1)))));

        // the user's downloads: counted by /userDl/download (Resources), listed here
        s.get(LocalServer.V6 + "/userDl/list", r -> {
            long uid = r.paramLong("uid", r.uid());
            List<JsonObject> items = new ArrayList<JsonObject>();
            List<JsonObject> dls = s.store.where("downloads", o -> Json.num(o, "userId") == uid
                    && (r.paramInt("sot", 0) <= 0 || Json.num(s.store.byId("resources", Json.num(o, "resourceId")), "baseTypeId") == r.paramInt("sot", 0)));
            dls.sort(Json.newest("id"));
            for (JsonObject d : Json.after(dls, r.paramLong("qId", 0), 20)) {
                JsonObject res = s.store.byId("resources", Json.num(d, "resourceId"));
                if (res != null) items.add(Json.obj("dlObject", Resources.detail(s, res), "userDl",
                        Json.obj("createTime", Json.num(d, "createTime")), "id", Json.num(d, "id")));
            }
            return Json.ok(Json.obj("items", items, "lastId", items.isEmpty() ? 0 : Json.num(items.get(items.size() - 1), "id")));
        });
        s.post(LocalServer.V6 + "/userDl/addBatch", r -> {
            long me = r.uid();
            for (String id : r.param("ids", r.param("oids", "")).split(",")) {
                if (!id.isEmpty()) s.store.add("downloads", Json.obj("userId", me, "resourceId", Req.num(id, 0)));
            }
            return Json.obj("code", 200, "msg", "ok");
        });
        s.get(LocalServer.V6 + "/myComments-1-(\\d+)", r -> {
            long me = r.uid();
            List<JsonObject> mine = s.store.where("comments", o -> Json.num(o, "userId") == me);
            mine.sort(Json.newest("id"));
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (JsonObject c : Json.page(mine, r.groupLong(1), 20)) {
                JsonObject res = s.store.byId("resources", Json.num(c, "objectId"));
                out.add(Json.obj("commentId", Json.num(c, "id"), "objectId", Json.num(c, "objectId"),
                        "commentSubjectType", Json.num(c, "commentSubjectType"), "content", Json.str(c, "content"),
                        "createTime", Json.num(c, "createTime"), "lightCounts", Json.num(c, "lightCounts"),
                        "oTitle", Json.str(res, "title"), "oSubType", Json.num(res, "baseTypeId")));
            }
            return Json.obj("code", 200, "msg", "ok", "result", Json.obj("comments", out,
                    "page", pageInfo(mine.size(), r.groupLong(1), 20)));
        });
        // a like of any object (ot: its kind, oid: its id)
        s.get(LocalServer.V6 + "/userLight/add", r -> {
            long me = r.uid();
            if (me == 0) return Json.err(401, "请先登录");
            String ot = r.param("ot", ""), oid = r.param("oid", "");
            if (s.store.first("likes", o -> Json.num(o, "userId") == me && ot.equals(Json.str(o, "ot"))
                    && oid.equals(Json.str(o, "oid"))) != null) {
                return Json.err(409, "已经赞过了");
            }
            s.store.add("likes", Json.obj("userId", me, "ot", ot, "oid", oid));
            return Json.ok();
        });
    }

    private static Object login(LocalServer s, Req r) {
        String via = r.group(1) == null ? "" : r.group(1);
        String name = via.isEmpty() ? r.param("userName", r.param("account", r.param("nickName", r.param("yyuid", ""))))
                : r.param("openId", r.param("openid", r.param("uid", "")));
        String password = r.param("password", r.param("pwd"));
        if (name.isEmpty()) return Json.err(400, "缺少账号");
        String key = via + ":" + name;
        JsonObject u = s.store.first("users", o -> key.equals(Json.str(o, "account"))
                || via.isEmpty() && name.equals(Json.str(o, "userName")));
        int code = 200;
        if (u == null) {
            u = s.store.add("users", Json.obj("account", key, "userName", name, "password", password,
                    "nickName", r.param("nickName", r.param("yy", name)), "yy", r.param("yy"), "avatarUrl", r.param("avatarUrl", r.param("headUrl", ""))));
            code = 201;
        } else if (Json.str(u, "password") != null && !Json.str(u, "password").equals(password)) {
            return Json.err(403, "密码错误");
        }
        String token = UUID.randomUUID().toString();
        u.addProperty("token", token);
        r.setCookie(ID_COOKIE, String.valueOf(Json.num(u, "userId")));
        r.setCookie(TOKEN_COOKIE, token);
        return loginAnswer(s, code, Json.num(u, "userId"));
    }

    private static Object update(LocalServer s, Req r) throws Exception {
        JsonObject u = r.user();
        if (u == null) return Json.err(401, "请先登录");
        String what = r.group(1);
        if (what.equals("updateNickName")) {
            String nick = r.param("nickName", "").trim();
            if (nick.isEmpty()) return Json.err(400, "昵称不能为空");
            if (s.store.first("users", o -> nick.equals(Json.str(o, "nickName")) && o != u) != null) {
                return Json.err(409, "昵称已被使用");
            }
            u.addProperty("nickName", nick);
        } else if (what.equals("updateSex")) {
            u.addProperty("sex", Req.num(r.param("sex", r.param("")), 0));
        } else if (what.equals("updateSignature")) {
            u.addProperty("signature", r.param("signature", ""));
        } else if (what.equals("updateExtInfo")) {
            for (String k : new String[]{"adress", "school", "grade"}) {
                if (r.param(k) != null) u.addProperty(k, r.param(k));
            }
        } else {
            for (Req.Part p : r.parts) {
                if (p.name.equals("faceFile")) u.addProperty("avatarUrl", r.server.saveFile("face.png", p.data));
            }
        }
        return loginAnswer(s, 200, Json.num(u, "userId"));
    }

    /** UserRelative between the signed-in user and another. */
    private static JsonObject rela(LocalServer s, long me, long other) {
        JsonObject mine = s.store.first("follows", o -> Json.num(o, "userId") == me && Json.num(o, "targetId") == other);
        JsonObject theirs = s.store.first("follows", o -> Json.num(o, "userId") == other && Json.num(o, "targetId") == me);
        return Json.obj("attend", mine == null ? 0 : 1, "attended", theirs == null ? 0 : 1,
                "attendedTime", mine == null ? 0 : Json.num(mine, "createTime"), "black", blacked(s, me, other) ? 1 : 0);
    }

    /** Whether the user put the other on the blacklist. */
    static boolean blacked(LocalServer s, long me, long other) {
        return s.store.first("blacks", o -> Json.num(o, "userId") == me && Json.num(o, "targetId") == other) != null;
    }

    static JsonObject pageInfo(int count, long pageIndex, int size) {
        return Json.obj("count", count, "pageIndex", pageIndex, "pageSize", size, "pageCount", (count + size - 1) / size);
    }

    private static JsonObject userPage(List<JsonObject> items, long page) {
        return Json.obj("items", Json.page(items, page, 20), "page", pageInfo(items.size(), page, 20));
    }

    private static List<JsonObject> medals(LocalServer s, long userId, boolean reached) {
        JsonObject u = user(s, userId);
        String got = u == null || !u.has("medalIds") ? "[]" : u.get("medalIds").toString();
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject m : s.store.list("medals")) {
            boolean has = got.matches(".*\\b" + Json.num(m, "id") + "\\b.*");
            if (has == reached) {
                JsonObject c = m.deepCopy();
                c.addProperty("got", has);
                out.add(c);
            }
        }
        return out;
    }

    private static boolean signedOn(LocalServer s, long userId, String day) {
        return s.store.first("signs", o -> Json.num(o, "userId") == userId && day.equals(Json.str(o, "day"))) != null;
    }

    /** McSign: the signed days from the first to the last as digits (1 signed or made up, 0 not). */
    static JsonObject sign(LocalServer s, long userId) {
        TreeMap<String, Long> days = new TreeMap<String, Long>();
        for (JsonObject o : s.store.where("signs", o -> Json.num(o, "userId") == userId)) {
            days.put(Json.str(o, "day"), Json.num(o, "re"));
        }
        JsonObject sign = Json.obj("userId", userId, "allSignCount", days.size(),
                "reSignCount", days.values().stream().filter(v -> v == 1).count());
        if (days.isEmpty()) return sign;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Calendar c = Calendar.getInstance();
            c.setTime(f.parse(days.firstKey()));
            StringBuilder history = new StringBuilder();
            int run = 0;
            for (String d = days.firstKey(); d.compareTo(days.lastKey()) <= 0; c.add(Calendar.DAY_OF_MONTH, 1), d = f.format(c.getTime())) {
                Long re = days.get(d);
                history.append(re == null ? '0' : '1');
                run = re == null ? 0 : run + 1;
            }
            sign.addProperty("signHistory", history.toString());
            sign.addProperty("continueSignCount", run);
            sign.addProperty("createTime", f.parse(days.firstKey()).getTime());
            sign.addProperty("lastSignTime", f.parse(days.lastKey()).getTime());
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
        return sign;
    }

    private static JsonObject signItems(LocalServer s, long userId) {
        // signFalg: today is still to be signed (SigninActivity then signs in by itself)
        return Json.obj("items", Json.obj("sign", sign(s, userId), "signFalg", !signedOn(s, userId, day(System.currentTimeMillis())),
                "reSignFlag", true, "cardList", new JsonArray()));
    }

    /** The week's sign-ins for the lucky roll: the last seven days', today's, none at all. */
    private static JsonObject lucky(LocalServer s, long me) {
        Calendar c = Calendar.getInstance();
        int week = 0;
        for (int i = 0; i < 7; i++) {
            if (signedOn(s, me, day(c.getTimeInMillis()))) week++;
            c.add(Calendar.DAY_OF_MONTH, -1);
        }
        return Json.obj("currentTime", System.currentTimeMillis(), "weekSignDays", week,
                "needSignDays", Math.max(0, 7 - week), "signFlag", signedOn(s, me, day(System.currentTimeMillis())) ? 1 : 0,
                "firstFlag", s.store.where("signs", o -> Json.num(o, "userId") == me).isEmpty() ? 1 : 0);
    }

    /** Everyone who signed in, by the longest run (rankType 1) or the most days (else). */
    private static List<JsonObject> rank(LocalServer s, int rankType) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject u : s.store.list("users")) {
            JsonObject sign = sign(s, Json.num(u, "userId"));
            if (Json.num(sign, "allSignCount") > 0) out.add(Json.obj("sign", sign, "user", info(s, Json.num(u, "userId"))));
        }
        String key = rankType == 1 ? "continueSignCount" : "allSignCount";
        out.sort((a, b) -> Long.compare(Json.num(b.getAsJsonObject("sign"), key), Json.num(a.getAsJsonObject("sign"), key)));
        return out;
    }
}
