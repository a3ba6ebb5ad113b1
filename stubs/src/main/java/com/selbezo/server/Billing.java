// The server replacement's billing, VIP and rewards (tips): a billing service, not
// rebuilt. Orders are kept ("orders") and stay unpaid; nothing is bought, no balance is there to
// spend, no VIP is held, no tip is paid. Products, VIP products and privileges are what is stored
// ("products", "vipProducts", "vipInfos"); a user's reward account and switch are kept. The charge
// ranking ranks the users by their paid charge orders: none here, unless stored so ("paid": 1).
package com.selbezo.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class Billing {
    private static final String V6 = LocalServer.V6;

    static List<JsonObject> orders(LocalServer s, long me) {
        List<JsonObject> l = s.store.where("orders", o -> Json.num(o, "userId") == me);
        l.sort(Json.newest("id"));
        return l;
    }

    static JsonObject record(JsonObject o) {
        return Json.obj("businessOrderId", Json.str(o, "businessOrderId"), "amount", Json.dbl(o, "amount"), "uid", Json.str(o, "userId"),
                "currency", hebi(o), "orderTime", Json.num(o, "createTime"), "status", Json.num(o, "paid"), "statusDesc", Json.num(o, "paid") == 1 ? "已支付" : "未支付", "productName", Json.str(o, "productName"));
    }

    static void register(LocalServer s) {
        s.get(V6 + "/pay/user/getMyBalance.html", r -> r.uid() == 0 ? Json.err(401, "请先登录") : Json.ok(Json.obj("balance", 0)));
        s.get(V6 + "/pay/list/getPayPkgs.html", r -> Json.ok(Json.obj("items", s.store.list("products"))));
        // an order is kept, unpaid
        s.any(V6 + "/(pay|tip)/order/genOrderId.html", r -> {
            long me = r.uid();
            if (me == 0) return Json.err(401, "请先登录");
            JsonObject product = s.store.byId("products", r.paramLong("pkgId", 0));
            JsonObject o = s.store.add("orders", Json.obj("userId", me, "kind", r.group(1), "productName", Json.str(product, "name"),
                    "amount", r.paramLong("hebi", Json.num(product, "hebi")), "objectId", r.paramLong("objectId", 0), "objectType", r.paramLong("objectType", 0)));
            o.addProperty("businessOrderId", r.group(1) + "-" + Json.num(o, "id"));
            return Json.ok(Json.obj("businessOrderId", Json.str(o, "businessOrderId")));
        });
        s.post(V6 + "/(pay|tip)/order/orderResult.html", r -> {
            String id = r.param("businessOrderId", "");
            JsonObject o = s.store.first("orders", x -> id.equals(Json.str(x, "businessOrderId")));
            if (o == null) return Json.err(404, "订单不存在");
            return Json.ok(Json.obj("item", Json.obj("businessOrderId", id, "status", 0, "descn", "未支付")));
        });
        // buying with the balance: there is none (305, the code the app reads as "charge first")
        s.post(V6 + "/pay/consume/consume(Res|Vip|Prop).html", r -> r.uid() == 0 ? Json.err(401, "请先登录") : Json.err(305, "余额不足"));
        s.post(V6 + "/pay/ticket/propGiven.html", r -> r.uid() == 0 ? Json.err(401, "请先登录") : Json.err(404, "没有可赠送的道具"));
        s.post(V6 + "/pay/user/checkIds.html", r -> {
            List<Long> ids = new ArrayList<Long>();
            for (String id : r.param("objectIds", "").split(",")) if (!id.isEmpty()) ids.add(Req.num(id, 0));
            return Json.ok(Json.obj("checked", new JsonArray(), "ids", ids, "objectType", r.paramInt("objectType", 0)));
        });
        s.get(V6 + "/pay/list/(order|notFinishOrder|consume)-(\\d+)-(\\d+)-(\\d+).html", r -> {
            List<JsonObject> list = new ArrayList<JsonObject>();
            if (!r.group(1).equals("consume")) for (JsonObject o : orders(s, r.uid())) list.add(record(o));
            return Json.ok(Json.obj("queryType", r.groupLong(2), "pageIndex", r.groupLong(3),
                    "items", Json.obj("total", list.size(), "list", Json.page(list, r.groupLong(3), r.groupLong(4)))));
        });
        s.get(V6 + "/pay/consume/getPaiedResV2-(\\d*)-(\\d+)-(\\d+).html", r ->
                Json.ok(Json.obj("pageIndex", r.groupLong(2), "baseTypeId", Req.num(r.group(1), -1), "items", new JsonArray())));
        s.get(V6 + "/pay/ticket/prop(List|Detail)-.*.html", r -> Json.ok(Json.obj("items", new JsonArray())));
        s.get(V6 + "/pay/pack/packList--.html", r -> Json.ok(Json.obj("items", new JsonArray())));
        s.post(V6 + "/pay/pack/packMarkRead.do", r -> Json.ok(new JsonObject()));
        // the charge ranking: the users by the hebi of their stored charge orders (not tips), in a week (a period: its id the Monday as
        // yyyyMMdd, the current one when none is named) or in all; the periods are the weeks that hold orders
        s.get(V6 + "/pay/rank/periods/list-(\\d+)-(\\d+).html", r -> {
            List<JsonObject> periods = new ArrayList<JsonObject>();
            for (JsonObject o : s.store.list("orders")) {
                long w = week(Json.num(o, "createTime"));
                if (charge(o) && periods.stream().noneMatch(p -> Json.num(p, "id") == w)) periods.add(period(w));
            }
            periods.sort(Json.newest("id"));
            return Json.ok(Json.obj("items", Json.page(periods, r.groupLong(1), r.groupLong(2))));
        });
        s.get(V6 + "/pay/rank/(week|total)/list-(\\d*)-(\\d+)-(\\d+).html", r -> Json.ok(Json.obj("items",
                Json.page(rank(s, r.group(1).equals("total") ? -1 : r.group(2).isEmpty() ? week(System.currentTimeMillis()) : r.groupLong(2)), r.groupLong(3), r.groupLong(4)))));
        s.get(V6 + "/pay/rank/(week|total)/get-(\\d+).html", r -> {
            JsonObject mine = Json.obj("rank", Json.obj("curRank", 0, "hebi", 0, "descn", ""));
            for (JsonObject o : rank(s, r.group(1).equals("total") ? -1 : week(System.currentTimeMillis()))) {
                if (Json.num(o.getAsJsonObject("userMini"), "userId") == r.groupLong(2)) mine = o;
            }
            return Json.ok(Json.obj("item", mine));
        });
        // VIP: the offers stored, none held
        s.get(V6 + "/vip/getVipProps-(\\d+).html", r -> Json.ok(Json.obj("apiVipPropsInfoList",
                s.store.where("vipProducts", p -> r.groupLong(1) <= 0 || Json.num(p, "objectType") == r.groupLong(1) || !p.has("objectType")))));
        s.get(V6 + "/vip/getVipInfo(4Sample)?", r -> Json.ok(Json.obj("apiVipInfoList", s.store.list("vipInfos"),
                "apiUserVipInfoList", new JsonArray(), "vipSimpleTitle", "")));
        s.get(V6 + "/vip/getUserVipInfo", r -> Json.ok(Json.obj("apiUserVipInfoList", new JsonArray())));
        s.get(V6 + "/vip/getRemainDate", r -> Json.ok(Json.obj("permRemainDateMsg", "")));

        // the payment service of com.belnevik.sdk.kpay (KPaySDK's server url: BASE/kpay): its
        // channels are the stored "payChannels"; an order's page tells that paying is not served
        // and its status stays 7 (unpaid)
        s.plain("GET", "/kpay/channels", r -> Json.obj("code", 0, "channels", s.store.list("payChannels")));
        s.plain("GET", "/kpay/order/pay", r -> {
            if (r.param("orderId", "").isEmpty()) return Json.obj("code", 400, "msg", "no order");
            s.store.add("orders", Json.obj("businessOrderId", r.param("orderId"), "kind", "kpay", "amount", r.param("amount"),
                    "productName", r.param("productName"), "channelId", r.param("channelId")));
            return Json.obj("code", 0, "url", r.server.base() + "/kpay/page?orderId=" + java.net.URLEncoder.encode(r.param("orderId"), "UTF-8"));
        });
        s.plain("GET", "/kpay/order/status", r -> s.store.first("orders", o -> r.param("orderId", "").equals(Json.str(o, "businessOrderId"))) == null
                ? Json.obj("code", 404, "msg", "no such order") : Json.obj("code", 0, "status", 7, "msg", "unpaid"));
        s.plain("GET", "/kpay/page", r -> {
            r.ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            return "<html><body><p>Order " + r.param("orderId", "").replaceAll("[<>&\"]", "") + ": paying is not served here.</p>"
                    + "<a href=\"kpay://pay/success\">OK</a></body></html>";
        });

        // rewards (tips): a user's switch and account are kept, no tip is paid
        s.get(V6 + "/tip/user/userTip-(\\d+).html", r -> Json.ok(Json.obj("item", Json.obj("tipUser", tipUser(s, r.groupLong(1)),
                "orderCount", 0, "orderUsers", new JsonArray()))));
        s.get(V6 + "/tip/user/myTip.html", r -> r.uid() == 0 ? Json.err(401, "请先登录") : Json.ok(Json.obj("item",
                Json.obj("tipUser", tipUser(s, r.uid()), "orderCount", 0, "orderUsers", new JsonArray(), "endTime", r.paramLong("endTime", 0)))));
        s.get(V6 + "/tip/user/getAccount-(\\d+).html", r -> Json.ok(Json.obj("item", Json.obj("tipUserDetail", tipUser(s, r.groupLong(1))))));
        s.get(V6 + "/tip/order/(list|listByTime)-(\\d+)-(\\d+)-(\\d+).html", r -> Json.ok(Json.obj("items", new JsonArray(),
                "tipUser", tipUser(s, r.groupLong(2)))));
        s.get(V6 + "/tip/order/tipTags_cache.html", r -> Json.ok(Json.obj("items", s.store.list("tipTags"))));
        s.get(V6 + "/tip/list/orderRank-(\\d+)-(\\d+)-(\\d+)_cache.html", r -> Json.ok(Json.obj("users", new JsonArray(),
                "orderCount", 0, "tags", s.store.list("tipTags"), "userMoneySwitch", 0)));
        s.get(V6 + "/tip/pick/(list-(\\d+)-(\\d+)-(\\d+)|pickInfo-(\\d+)).html", r -> Json.ok(Json.obj("items", new JsonArray(),
                "item", null, "pickBannerText", "")));
        s.post(V6 + "/tip/pick/applyPick.html", r -> Json.err(402, "没有可提取的打赏"));
        s.get(V6 + "/tip/user/getVerifyCode.html", r -> {
            JsonObject u = r.user();
            if (u == null) return Json.err(401, "请先登录");
            String tel = r.param("tel", "");
            if (!tel.matches("1\\d{10}")) return Json.err(400, "手机号不对");
            u.addProperty("tipTel", tel);
            u.addProperty("tipCode", String.valueOf(100000 + (int) (Math.random() * 900000)));
            return Json.ok();
        });
        s.post(V6 + "/tip/user/checkVerifyCode.html", r -> {
            JsonObject u = r.user();
            if (u == null) return Json.err(401, "请先登录");
            return r.param("verifyCode", "").equals(Json.str(u, "tipCode")) ? Json.ok() : Json.err(400, "验证码不对");
        });
        s.post(V6 + "/tip/user/submit(Info|Account).html", r -> {
            JsonObject u = r.user();
            if (u == null) return Json.err(401, "请先登录");
            for (String k : new String[]{"realName", "accountInfo", "tipSwitch", "tipText", "rewardText"}) {
                if (r.param(k) != null) u.addProperty("tip_" + k, r.param(k));
            }
            return Json.ok();
        });
    }

    /** An order's hebi: its amount (yuan) times 100, as the app reads it. */
    static int hebi(JsonObject o) {
        return (int) Math.round(Json.dbl(o, "amount") * 100);
    }

    static boolean charge(JsonObject o) {
        return o.has("userId") && !"tip".equals(Json.str(o, "kind")) && Json.num(o, "paid") == 1;
    }

    /** The Monday of the week of time, as yyyyMMdd. */
    static long week(long time) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(time);
        c.setFirstDayOfWeek(java.util.Calendar.MONDAY);
        c.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.MONDAY);
        return Req.num(Users.day(c.getTimeInMillis()).replace("-", ""), 0);
    }

    static JsonObject period(long week) throws java.text.ParseException {
        long start = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).parse(String.valueOf(week)).getTime();
        String from = Users.day(start), to = Users.day(start + 6 * Resources.DAY);
        return Json.obj("id", week, "periodsName", from + " ~ " + to, "startDate", from, "endDate", to);
    }

    /** The users with orders (in the week, or in all for -1), the most hebi first. */
    static List<JsonObject> rank(LocalServer s, long week) {
        java.util.Map<Long, Long> hebi = new java.util.HashMap<Long, Long>();
        for (JsonObject o : s.store.list("orders")) {
            if (charge(o) && (week < 0 || week(Json.num(o, "createTime")) == week)) {
                hebi.merge(Json.num(o, "userId"), (long) hebi(o), Long::sum);
            }
        }
        List<JsonObject> out = new ArrayList<JsonObject>();
        hebi.entrySet().stream().sorted((a, b) -> Long.compare(b.getValue(), a.getValue())).forEach(e -> out.add(Json.obj("rank",
                Json.obj("curRank", out.size() + 1, "curRankFormat", String.valueOf(out.size() + 1), "hebi", e.getValue(), "descn", ""),
                "userMini", Users.info(s, e.getKey()))));
        return out;
    }

    static JsonObject tipUser(LocalServer s, long userId) {
        JsonObject u = Users.user(s, userId);
        return Json.obj("userId", userId, "tipSwitch", Req.num(Json.str(u, "tip_tipSwitch"), 0), "tipText", Json.str(u, "tip_tipText"),
                "realName", Json.str(u, "tip_realName"), "accountInfo", Json.str(u, "tip_accountInfo"), "tel", Json.str(u, "tipTel"),
                "canSubmit", 1, "canSubmitTel", 1);
    }
}
