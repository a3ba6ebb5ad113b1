// The server replacement's answers to the app's other services on this machine:
// the update check (ReadwUpdater.UPDATE_API_BASE: the newest stored "appVersions" record of the
// platform asked), the game box's page (Constants.GAME_HALL_HOST: the stored "gameHalls" page of
// the box's package) and the statistics reports (StatisticsConfig.DEFAULT_ENDPOINT: the fields of
// each report kept in "statistics").
package com.selbezo.server;

import com.duowan.taf.jce.JceInputStream;
import com.google.gson.JsonObject;

import java.util.ArrayList;

final class Services {
    static void register(LocalServer s) {
        // /api.php?r=/app/version&versionCode=N&platform=P (the one api asked there): {"data": the newest record of P, none when none is stored}
        s.plain("GET", "/api\\.php", r -> {
            JsonObject newest = null;
            for (JsonObject v : s.store.where("appVersions", v -> r.param("platform", "").equals(Json.str(v, "platform")))) {
                if (newest == null || Json.num(v, "versionCode") > Json.num(newest, "versionCode")) newest = v;
            }
            return Json.obj("data", newest);
        });
        // /api/union/v1/game/getH5Url?packageName=P: {"code":0,"data":{"h5Url": the stored page of P}}
        s.plain("GET", "/api/union/v1/game/getH5Url", r -> {
            JsonObject hall = s.store.first("gameHalls", o -> r.param("packageName", "").equals(Json.str(o, "packageName")));
            return Json.obj("code", hall == null ? 404 : 0, "data", Json.obj("h5Url", Json.str(hall, "h5Url")));
        });
        // the statistics reports: an SDKReport, its header (tag 0) and the reports (tag 1), each a field map (tag 0)
        s.plain("POST", "/statistics/report", r -> {
            JceInputStream in = new JceInputStream(r.body);
            in.read(new byte[0], 0, false);
            for (byte[] report : in.read(new ArrayList<byte[]>(), 1, false)) {
                s.store.add("statistics", (JsonObject) Json.tree(new JceInputStream(report).readStringMap(0)));
            }
            return "ok";
        });
    }
}
