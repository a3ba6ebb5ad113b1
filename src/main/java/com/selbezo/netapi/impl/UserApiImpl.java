/*
 * Sends user-account, relation, sign-in, medal, settings and report requests through one shared
 * HttpEngine and turns each reply into a typed entity. Most methods build a path, hand a Gson Type
 * to getJson, getObject, postJson or postObject, and return a 502 ApiResponse when anything
 * throws. A second group receives the raw JSON string from get, post, postForm or uploadProfile,
 * parses it here, and returns null on an empty reply or any exception. fetchUserSimple opens its
 * own HttpURLConnection and rebuilds a differently shaped reply into the ApiResponse layout before
 * parsing. The methods keep no state beyond the engine reference, so they can be called in any
 * order.
 */
package com.selbezo.netapi.impl;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbezo.model.entity.AccountCancellationResponse;
import com.selbezo.model.entity.FirstEnterAppResult;
import com.selbezo.model.entity.LocalRes2onlineRespone;
import com.selbezo.model.entity.MyCommentResponse;
import com.selbezo.model.entity.ReviewStatusResult;
import com.selbezo.model.entity.UserRelaCount;
import com.selbezo.model.entity.UserRelativeResult;
import com.selbezo.model.entity.UserResult;
import com.selbezo.model.entity.UserSettings;
import com.selbezo.model.entity.UserSettingsResult;
import com.selbezo.model.entity.cloud.BaseRespone;
import com.selbezo.model.entity.loginentity.LoginRespone;
import com.selbezo.model.entity.loginentity.SelbeZoTokenResult;
import com.selbezo.model.entity.loginentity.MedalDetailsResult;
import com.selbezo.model.entity.loginentity.MedalListResult;
import com.selbezo.model.entity.loginentity.UserGradeDetailResult;
import com.selbezo.model.entity.loginentity.UserInfoList;
import com.selbezo.model.entity.loginentity.UserMedalResult;
import com.selbezo.model.entity.loginentity.UserSimple;
import com.selbezo.model.entity.loginentity.UserWorkCountRespone;
import com.selbezo.model.entity.sign.MySignRankRespone;
import com.selbezo.model.entity.sign.SignActivityResult;
import com.selbezo.model.entity.sign.SignHistoryRespone;
import com.selbezo.model.entity.sign.SignHistoryResult;
import com.selbezo.model.entity.sign.SignLuckyResult;
import com.selbezo.model.entity.sign.SignRankRespone;
import com.selbezo.model.enums.McResourceDeviceTypeEnums;
import com.selbezo.model.result.UserDownloadResult;
import com.selbezo.netapi.ApiService2;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.netapi.response.ApiResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UserApiImpl implements ApiService2 {
    /**
     * Engine obtained from HttpEngine.getInstance(); every request in this class goes through it
     * except fetchUserSimple, which opens its own connection.
     */
    private HttpEngine client = HttpEngine.getInstance();

    @Override
    public ApiResponse fetchByUserId(Map<String, String> params, long userId) {
        // The anonymous TypeToken subclass captures the full generic type at runtime so Gson can
        // build the right class despite erasure. Every method here repeats this pattern. On
        // failure the caller gets a 502 code object instead of an exception, so it must check the
        // code rather than catch.
        Type type = new TypeToken<ApiResponse>() {
        }.getType();
        try {
            // GET on a path that ends in the user id, with no body. For userId 42 the path is
            // "/checkCanMsg/1/42".
            return client.getJson("/checkCanMsg/1/" + userId, null, type, params);
        } catch (Exception e) {
            Log.e("UserApiImpl", "checkCanMsg error: " + e);
            return new ApiResponse(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse fetchByIdOnly(Map<String, String> params, long userId) {
        Type type = new TypeToken<ApiResponse>() {
        }.getType();
        try {
            // Same shape as fetchByUserId but on the checkCanAttend path. For userId 42 the path
            // is "/checkCanAttend/1/42".
            return client.getJson("/checkCanAttend/1/" + userId, null, type, params);
        } catch (Exception e) {
            Log.e("UserApiImpl", "checkCanAttend error: " + e);
            return new ApiResponse(502, "连接服务器失败");
        }
    }

    @Override
    public LoginRespone loginWithCode(Map<String, String> params, int updateType, long userId, String value) {
        Type type = new TypeToken<LoginRespone>() {
        }.getType();
        // updateType chooses which form field carries value: 1 is "adress", 2 is "school", 3 is
        // "grade". For example, updateType 2 with value "X" sends userId, school=X and
        // updateType=2.
        String paramKey = null;
        switch (updateType) {
            case 1: paramKey = "adress"; break;
            case 2: paramKey = "school"; break;
            case 3: paramKey = "grade"; break;
        }
        Map<String, String> body = new HashMap<>();
        body.put("userId", String.valueOf(userId));
        body.put(paramKey, value);
        body.put("updateType", String.valueOf(updateType));
        try {
            // Posted to the user host built by HttpEngine.userUrl rather than the default base.
            // Unlike most methods here, a failure returns null instead of a 502 response.
            return client.postObject(HttpEngine.userUrl("/user/updateExtInfo"), body, type, params);
        } catch (Exception e) {
            Log.e("UserApiImpl", "updateExtInfo error: " + e);
            return null;
        }
    }

    @Override
    public ApiResponse fetchByPageAndId(Map<String, String> params, int resType, long resId) {
        Type type = new TypeToken<ApiResponse>() {
        }.getType();
        try {
            // The relation target is encoded in the path as type and id joined by a hyphen.
            // resType 2 and resId 100 give "/addUserRela/1/2-100". The body is null.
            return client.postJson("/addUserRela/1/" + resType + "-" + resId, null, type, params);
        } catch (Exception e) {
            Log.e("UserApiImpl", "addUserRela error: " + e);
            return new ApiResponse(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<UserRelativeResult> fetchUserRelative(Map<String, String> params, long userId) {
        Type type = new TypeToken<ApiResponse<UserRelativeResult>>() {
        }.getType();
        try {
            // GET for the relation record between the current user and userId, parsed into
            // UserRelativeResult.
            return client.getJson("/userReleBetween/1/" + userId, null, type, params);
        } catch (Exception e) {
            Log.e("UserApiImpl", "userReleBetween error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse fetchByTypeAndId(Map<String, String> params, int resType, long resId) {
        Type type = new TypeToken<ApiResponse>() {
        }.getType();
        try {
            // Mirror of fetchByPageAndId on the cancel path with the same "type-id" segment, for
            // example "/cancelUserRela/1/2-100".
            return client.postJson("/cancelUserRela/1/" + resType + "-" + resId, null, type, params);
        } catch (Exception e) {
            Log.e("UserApiImpl", "cancelUserRela error: " + e);
            return new ApiResponse(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<UserRelaCount> fetchUserRelaCount(Map<String, String> params, long userId) {
        Type type = new TypeToken<ApiResponse<UserRelaCount>>() {
        }.getType();
        try {
            // GET for relation counts of userId, parsed into UserRelaCount.
            return client.getJson("/userRelaCount/1/" + userId, null, type, params);
        } catch (Exception e) {
            Log.e("UserApiImpl", "userRelaCount error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<UserResult> fetchUserList(Map<String, String> params, int type, String searchkey, int pageIndex) {
        Type respType = new TypeToken<ApiResponse<UserResult>>() {
        }.getType();
        try {
            // The search key is URL-encoded as UTF-8, so spaces and non-ASCII text survive in the
            // query. A null searchkey makes URLEncoder throw, and the catch turns that into the
            // 502 response. type goes into the path and pageIndex into the query.
            String path = "/searchUser/1/" + type + "?searchkey=" + URLEncoder.encode(searchkey, "UTF-8") + "&pageIndex=" + pageIndex;
            return (ApiResponse<UserResult>) client.getJson(path, null, respType, params);
        } catch (Exception e) {
            Log.e("UserApiImpl", "searchUser error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<SignLuckyResult> fetchSignLucky(Map<String, String> params) {
        Type type = new TypeToken<ApiResponse<SignLuckyResult>>() {
        }.getType();
        try {
            // Fixed query deviceType=1 and no extra arguments. The reply is parsed into
            // SignLuckyResult.
            return client.getJson("/sign/signRecord4LuckyDraw?deviceType=1", null, type, params);
        } catch (Exception e) {
            Log.e("UserApiImpl", "signLuckyRecord error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<UserResult> fetchUserPage(Map<String, String> params, long userId, boolean isSelf, long queryUserId, int pageIndex) {
        Type username = new TypeToken<ApiResponse<UserResult>>() {
        }.getType();
        try {
            // Builds the relation-list URL. For userId 7, isSelf true, queryUserId 9 and pageIndex
            // 2 it produces "/userRela/1/7?isSelf=1&queryUserId=9&pageIndex=2". The boolean is
            // sent as 1 or 0.
            StringBuilder url = new StringBuilder("/userRela/1/");
            url.append(userId).append("?");
            url.append("isSelf=" + (isSelf ? 1 : 0));
            url.append("&queryUserId=" + queryUserId);
            url.append("&pageIndex=" + pageIndex);
            return client.getJson(url.toString(), null, username, params);
        } catch (Exception e) {
            Log.e("UserApiImpl", "userRela error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public SignHistoryRespone fetchSignHistoryAll(Map<String, String> params, Object... args) {
        try {
            // Raw-string style: the absolute URL comes from buildUrl, the varargs go to
            // client.post, and the JSON is parsed here. A null or empty body, a parse error, or
            // any exception all return null.
            String url = HttpEngine.buildUrl("/sign/toSign?deviceType=1");
            String json = client.post(params, url, args);
            if (json != null && !json.isEmpty()) {
                Gson gson = new Gson();
                Type type = new TypeToken<SignHistoryRespone>() {}.getType();
                return gson.fromJson(json, type);
            }
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    @Override
    public ApiResponse<SignHistoryResult> fetchSignHistoryList(Map<String, String> params) {
        Type type = new TypeToken<ApiResponse<SignHistoryResult>>() {
        }.getType();
        try {
            // GET of the caller's sign-in record list with deviceType=1, parsed into
            // SignHistoryResult.
            return client.getJson("/sign/mySignRecord?deviceType=1", null, type, params);
        } catch (Exception e) {
            Log.e("UserApiImpl", "signinHistory error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<SignActivityResult> fetchSignActivity(Map<String, String> params, long activityId, long scheduleId) {
        Type type = new TypeToken<ApiResponse<SignActivityResult>>() {
        }.getType();
        try {
            // Both ids go into a cached-page path. activityId 3 and scheduleId 9 give
            // "/sign/activitySchedule/list-3-9_cache.html".
            String url = String.format("/sign/activitySchedule/list-%d-%d_cache.html", activityId, scheduleId);
            return client.getJson(url, null, type, params);
        } catch (Exception e) {
            Log.e("UserApiImpl", "signinActivity error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public SignHistoryRespone fetchSignHistory(long ticketId, Map<String, String> params, String date) {
        try {
            String url;
            // A positive ticketId selects the reSignWithProp path and adds the ticket id. Zero or
            // negative uses plain reSign. For example, ticketId 42 with date d gives
            // "/sign/reSignWithProp?deviceType=1&reSignTime=d&ticketId=42". The date is inserted
            // without URL encoding.
            if (ticketId > 0) {
                url = String.format("/sign/reSignWithProp?deviceType=1&reSignTime=%s&ticketId=%d", date, ticketId);
            } else {
                url = String.format("/sign/reSign?deviceType=1&reSignTime=%s", date);
            }
            // Posts with no extra arguments. The reply follows the same null-on-empty-or-error
            // parsing as fetchSignHistoryAll.
            String json = client.post(params, HttpEngine.buildUrl(url));
            if (json != null && !json.isEmpty()) {
                Gson gson = new Gson();
                Type type = new TypeToken<SignHistoryRespone>() {}.getType();
                return gson.fromJson(json, type);
            }
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    @Override
    public SignRankRespone fetchSignRank(Map<String, String> params, int rankType) {
        try {
            // rankType goes straight into the query. For example, rankType 1 gives
            // "/sign/signRank?deviceType=1&rankType=1". A null, empty or unparseable reply returns
            // null.
            String url = HttpEngine.buildUrl("/sign/signRank?deviceType=1&rankType=" + rankType);
            String json = client.get(params, url);
            if (json != null && !json.isEmpty()) {
                Gson gson = new Gson();
                Type type = new TypeToken<SignRankRespone>() {}.getType();
                return gson.fromJson(json, type);
            }
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    @Override
    public MySignRankRespone fetchMySignRank(Map<String, String> params, int rankType) {
        try {
            // Same request shape as fetchSignRank on the myRank path, parsed into
            // MySignRankRespone.
            String url = HttpEngine.buildUrl("/sign/myRank?deviceType=1&rankType=" + rankType);
            String json = client.get(params, url);
            if (json != null && !json.isEmpty()) {
                Gson gson = new Gson();
                Type type = new TypeToken<MySignRankRespone>() {}.getType();
                return gson.fromJson(json, type);
            }
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    @Override
    public LoginRespone loginByType(int type, Map<String, String> params, Object... args) {
        String endpoint = null;
        // Maps the login type code to an endpoint. Codes 11 and 15 share "/user/login"; 12, 13 and
        // 14 each select their own path.
        switch (type) {
            case 11:
            case 15:
                endpoint = "/user/login";
                break;
            case 12:
                endpoint = "/user/login_weixin";
                break;
            case 13:
                endpoint = "/user/login_qq";
                break;
            case 14:
                endpoint = "/user/login_weibo";
                break;
        }
        try {
            // Fallback chain: the user host is tried first, then three fixed hosts in turn. Each
            // is tried only while the previous attempt returned null. An empty string stops the
            // chain and ends in null. An exception from any attempt skips the remaining hosts and
            // also ends in null.
            String json = client.postForm(params, HttpEngine.userUrl(endpoint), args);
            if (json == null) json = client.postForm(params, HttpEngine.versionedUrl("http://203.0.113.10:8021/api/m/mc", endpoint), args);
            if (json == null) json = client.postForm(params, HttpEngine.versionedUrl("http://203.0.113.11:8021/api/m/mc", endpoint), args);
            if (json == null) json = client.postForm(params, HttpEngine.versionedUrl("http://203.0.113.12:8021/api/m/mc", endpoint), args);
            if (json != null && !json.isEmpty()) {
                Gson gson = new Gson();
                Type loginType = new TypeToken<LoginRespone>() {}.getType();
                return gson.fromJson(json, loginType);
            }
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    @Override
    public LoginRespone loginByPassword(Map<String, String> params, Object... args) {
        try {
            // Form posted to the "/user/bind" path on the user host. The reply is parsed into
            // LoginRespone, or null on an empty reply or error.
            String json = client.post(params, HttpEngine.userUrl("/user/bind"), args);
            if (json != null && !json.isEmpty()) {
                Gson gson = new Gson();
                Type type = new TypeToken<LoginRespone>() {}.getType();
                return gson.fromJson(json, type);
            }
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    @Override
    public LocalRes2onlineRespone fetchLocalResToOnline(Map<String, String> params, int version, Object... args) {
        try {
            // The version number becomes the first path segment. version 2 gives
            // "/2/getMcResByIdsV2.html", resolved through buildUrl. The varargs travel with the
            // GET.
            StringBuffer path = new StringBuffer("").append("/")
                    .append(String.valueOf(version)).append("/getMcResByIdsV2.html");
            String json = client.get(params, HttpEngine.buildUrl(path.toString()), args);
            if (json != null && !json.isEmpty()) {
                Gson gson = new Gson();
                Type type = new TypeToken<LocalRes2onlineRespone>() {}.getType();
                return gson.fromJson(json, type);
            }
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    @Override
    public LoginRespone registerByPhone(Map<String, String> params, Object... args) {
        try {
            // GET of "/user/loginedInfo" on the user host, parsed as LoginRespone, or null when
            // the reply is empty or fails.
            String json = client.get(params, HttpEngine.userUrl("/user/loginedInfo"), args);
            if (json != null && !json.isEmpty()) {
                Gson gson = new Gson();
                Type type = new TypeToken<LoginRespone>() {}.getType();
                return gson.fromJson(json, type);
            }
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    @Override
    public LoginRespone loginByFlag(boolean flag, Map<String, String> params, Object... args) {
        String path = "/user/updateNickName";
        // flag true switches to the nickname update that uses a prop.
        if (flag) {
            path = "/user/updateNickNameWithProp";
        }
        try {
            // Same null-driven fallback across the user host and three fixed hosts as loginByType,
            // but sent with client.post instead of postForm.
            String json = client.post(params, HttpEngine.userUrl(path), args);
            if (json == null) json = client.post(params, HttpEngine.versionedUrl("http://203.0.113.10:8021/api/m/mc", path), args);
            if (json == null) json = client.post(params, HttpEngine.versionedUrl("http://203.0.113.11:8021/api/m/mc", path), args);
            if (json == null) json = client.post(params, HttpEngine.versionedUrl("http://203.0.113.12:8021/api/m/mc", path), args);
            if (json != null && !json.isEmpty()) {
                Gson gson = new Gson();
                Type type = new TypeToken<LoginRespone>() {}.getType();
                return gson.fromJson(json, type);
            }
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    @Override
    public LoginRespone refreshLogin(Map<String, String> params, Object... args) {
        try {
            // Posts to "/user/updateSex" on the user host. The reply is parsed as LoginRespone, or
            // null on an empty reply or error.
            String json = client.post(params, HttpEngine.userUrl("/user/updateSex"), args);
            if (json != null && !json.isEmpty()) {
                Gson gson = new Gson();
                Type type = new TypeToken<LoginRespone>() {}.getType();
                return gson.fromJson(json, type);
            }
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    @Override
    public LoginRespone bindAccount(Map<String, String> params, Object... args) {
        try {
            // Posts to "/user/updateSignature" on the user host with the same parsing and
            // null-on-failure rule.
            String json = client.post(params, HttpEngine.userUrl("/user/updateSignature"), args);
            if (json != null && !json.isEmpty()) {
                Gson gson = new Gson();
                Type type = new TypeToken<LoginRespone>() {}.getType();
                return gson.fromJson(json, type);
            }
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    @Override
    public LoginRespone loginByAccount(boolean flag, Map<String, String> params, Object... args) {
        String path = "/user/updateFace";
        // flag true selects the face update that uses a prop.
        if (flag) {
            path = "/user/updateFaceWithProp";
        }
        try {
            // Uses client.uploadProfile instead of post. It walks the same four-host fallback
            // chain, where only a null reply moves on to the next host.
            String json = client.uploadProfile(params, HttpEngine.userUrl(path), args);
            if (json == null) json = client.uploadProfile(params, HttpEngine.versionedUrl("http://203.0.113.10:8021/api/m/mc", path), args);
            if (json == null) json = client.uploadProfile(params, HttpEngine.versionedUrl("http://203.0.113.11:8021/api/m/mc", path), args);
            if (json == null) json = client.uploadProfile(params, HttpEngine.versionedUrl("http://203.0.113.12:8021/api/m/mc", path), args);
            if (json != null && !json.isEmpty()) {
                Gson gson = new Gson();
                Type type = new TypeToken<LoginRespone>() {}.getType();
                return gson.fromJson(json, type);
            }
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    @Override
    public BaseRespone fetchBaseResponse(Map<String, String> params, int otType, int sotType, Object... args) {
        try {
            StringBuffer path = new StringBuffer("");
            path.append("/userDl/addBatch");
            path.append("?");
            path.append("ot=");
            path.append(otType);
            // sot is appended only when positive. otType 3 with sotType 0 gives
            // "/userDl/addBatch?ot=3"; with sotType 5 it gives "/userDl/addBatch?ot=3&sot=5".
            if (sotType > 0) {
                path.append("&sot=");
                path.append(sotType);
            }
            String json = client.post(params, HttpEngine.buildUrl(path.toString()), args);
            if (json != null && !json.isEmpty()) {
                Gson gson = new Gson();
                Type type = new TypeToken<BaseRespone>() {}.getType();
                return gson.fromJson(json, type);
            }
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    @Override
    public ApiResponse<UserDownloadResult> fetchUserDownloads(int resType, int otType, long userId, int sotType, long contentId) {
        Type type = new TypeToken<ApiResponse<UserDownloadResult>>() {
        }.getType();
        try {
            StringBuilder builder = new StringBuilder();
            // Unlike addBatch, sot is always added, even when zero. pt comes from the Android
            // device enum code. resType is not used. For example, ot=1, sot=0, uid=7, qId=9 gives
            // "/userDl/list?ot=1&pt=<code>&sot=0&uid=7&qId=9".
            builder.append("/userDl/list").append("?").append("ot=")
                    .append(otType).append("&pt=")
                    .append(McResourceDeviceTypeEnums.android.getCode())
                    .append("&sot=").append(sotType)
                    .append("&uid=").append(userId)
                    .append("&qId=").append(contentId);
            // This overload receives no caller params map, so only what HttpEngine adds by itself
            // goes with the request.
            return client.getJson(builder.toString(), null, type);
        } catch (Exception e) {
            Log.e("UserApiImpl", "queryUserDownload error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public MyCommentResponse fetchMyComments(Map<String, String> params, int page, Object... args) {
        try {
            // The page number is the last path segment. page 3 gives "/myComments-1-3". Errors are
            // logged and null is returned.
            String url = HttpEngine.buildUrl("/myComments-1-" + page);
            String json = client.get(params, url, args);
            if (json != null && !json.isEmpty()) {
                Gson gson = new Gson();
                Type type = new TypeToken<MyCommentResponse>() {}.getType();
                return gson.fromJson(json, type);
            }
        } catch (Exception e) {
            Log.e("UserApiImpl", "queryUserDownload error: " + e);
        }
        return null;
    }

    @Override
    public ApiResponse<UserSimple> fetchUserSimple(long userId) {
        Log.i("UserApiImpl", "getUserInfo called uid=" + userId);
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            // Reads from a separate user service rather than HttpEngine. Both the connect and read
            // timeouts are 8000 ms, and lines are concatenated without separators before JSON
            // parsing.
            URL url = new URL(HttpEngine.toServer("https://ht.sitehost.example/typechoUsers/userInfo?key=" + userId));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            JSONObject root = new JSONObject(sb.toString());
            JSONObject data = root.optJSONObject("data");
            JSONObject simpleJson = new JSONObject();
            // When "data" is missing, userSimple stays an empty object, so the caller still gets
            // code 200 with blank fields.
            if (data != null) {
                long uid = data.optLong("uid", 0L);
                String nickName = data.optString("screenName", "");
                // An empty screenName falls back to the "name" field.
                if (nickName.length() == 0) nickName = data.optString("name", "");
                simpleJson.put("userId", uid);
                // The same uid fills both userId and selbezoId.
                simpleJson.put("selbezoId", uid);
                simpleJson.put("nickName", nickName);
                simpleJson.put("avatarUrl", data.optString("avatar", ""));
                simpleJson.put("signature", data.optString("introduce", ""));
                int isVip = data.optInt("isvip", 0);
                // isvip equal to 1 becomes the marker "vip"; any other value leaves the string
                // empty.
                simpleJson.put("vipIconUrl", isVip == 1 ? "vip" : "");
                simpleJson.put("grade", String.valueOf(data.optInt("experience", 0)));
                // "created" is multiplied by 1000 to turn seconds into milliseconds. For example,
                // 1500 becomes 1500000.
                simpleJson.put("createTime", data.optLong("created", 0L) * 1000L);
                int renzheng = data.optInt("renzheng", 0);
                // Values outside 1..22 reset to 0, so no image URL is built for them. For example,
                // renzheng 5 yields a "5.png" icon and userAuthStatus 1; renzheng 30 yields an
                // empty URL, status 0 and authed false.
                if (renzheng < 1 || renzheng > 22) renzheng = 0;
                simpleJson.put("authTypeImgUrl", renzheng > 0
                        ? "https://sitehost.example/images/huizhang/rz/" + renzheng + ".png" : "");
                simpleJson.put("userAuthStatus", renzheng > 0 ? 1 : 0);
                simpleJson.put("authed", renzheng > 0);
                simpleJson.put("huizhang", data.optString("huizhang", ""));
                simpleJson.put("apiStudio", data.optJSONObject("apiStudio"));
            }
            // Wraps the rebuilt fields as {"result":{"userSimple":...},"code":200,"msg":""}, the
            // shape Gson expects for ApiResponse<UserSimple>, so callers see the same layout as
            // the other endpoints.
            JSONObject resultJson = new JSONObject();
            resultJson.put("userSimple", simpleJson);
            JSONObject wrapped = new JSONObject();
            wrapped.put("result", resultJson);
            wrapped.put("code", 200);
            wrapped.put("msg", "");
            Type type = new TypeToken<ApiResponse<UserSimple>>() {}.getType();
            ApiResponse<UserSimple> resp = new Gson().fromJson(wrapped.toString(), type);
            Log.i("UserApiImpl", "getUserInfo done uid=" + userId + " code=" + resp.getCode()
                    + " simple=" + (resp.getResult() != null && resp.getResult().getUserSimple() != null
                    ? resp.getResult().getUserSimple().getNickName() : "null"));
            return resp;
        } catch (Exception e) {
            // Network, I/O and JSON errors all end here as a 502 response. The finally block still
            // closes the reader and disconnects.
            Log.e("UserApiImpl", "getUserInfo error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        } finally {
            if (reader != null) try { reader.close(); } catch (Exception ignored) { }
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    public ApiResponse<UserInfoList> fetchUserInfoList(List<Long> userIds) {
        // A null or empty list returns null without a request, not a 502 response.
        if (userIds == null || userIds.size() < 1) {
            return null;
        }
        Type type = new TypeToken<ApiResponse<UserInfoList>>() {
        }.getType();
        try {
            StringBuilder builder = new StringBuilder();
            // Joins the ids with commas and then drops the trailing comma. For example, [5, 7]
            // becomes "5,7".
            for (Long userId : userIds) {
                builder.append(userId).append(",");
            }
            builder.deleteCharAt(builder.length() - 1);
            String path = String.format("/vip/getUserVipInfoList?userIds=%s", builder.toString());
            // Sent through getObject to the user-API host with no body and no caller params.
            return client.getObject(HttpEngine.userApiUrl(path), null, type);
        } catch (Exception e) {
            Log.e("UserApiImpl", "getUserInfoList error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<UserSettingsResult> saveUserSettings(long userId, UserSettings userSettings, int type, Map<String, String> params) {
        Type resType = new TypeToken<ApiResponse<UserSettingsResult>>() {
        }.getType();
        try {
            Map<String, String> body = new HashMap<>();
            body.put("userId", String.valueOf(userId));
            // type 0 updates both groups, 1 only the four notification toggles, 2 only msgUnknown
            // and msgBoard. Any other value sends just userId. userSettings is read only inside
            // these branches, so a null object fails only for types 0, 1 and 2, and that failure
            // becomes a 502.
            if (type == 0 || type == 1) {
                // 更新通知
                body.put("msgNotifyToast", String.valueOf(userSettings.msgNotifyToast));
                body.put("msgSysToast", String.valueOf(userSettings.msgSysToast));
                body.put("msgPrivateToast", String.valueOf(userSettings.msgPrivateToast));
                body.put("msgBizToast", String.valueOf(userSettings.msgBizToast));
            }
            if (type == 0 || type == 2) {
                body.put("msgUnknown", String.valueOf(userSettings.msgUnknown));
                body.put("msgBoard", String.valueOf(userSettings.msgBoard));
            }
            return client.postJson("/user/setting/update", body, resType, params);
        } catch (Exception e) {
            Log.e("UserApiImpl", "updateUserSettings error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<UserSettingsResult> fetchUserSettings(long userId, Map<String, String> params) {
        Type type = new TypeToken<ApiResponse<UserSettingsResult>>() {
        }.getType();
        try {
            Map<String, String> body = new HashMap<>();
            body.put("userId", String.valueOf(userId));
            // The userId map is passed in the body position of getJson, as a GET.
            return client.getJson("/user/setting/view", body, type, params);
        } catch (Exception e) {
            Log.e("UserApiImpl", "viewUserSettings error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<ReviewStatusResult> fetchReviewStatus(String contentIds, Map<String, String> params) {
        Type type = new TypeToken<ApiResponse<ReviewStatusResult>>() {
        }.getType();
        try {
            // contentIds is inserted as given, with no encoding, into the resourcesIds query. On
            // failure this method returns null, not 502.
            String url = String.format("/contribute/assist/getAssistStatus?resourcesIds=%s", contentIds);
            return client.getJson(url, null, type, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public ApiResponse<UserMedalResult> fetchUserMedals(long userId) {
        Type type = new TypeToken<ApiResponse<UserMedalResult>>() {
        }.getType();
        try {
            // userId fills a cached-page path, for example "/user/medal/list-7_cache.html", sent
            // through getObject on the user-API host.
            String path = String.format("/user/medal/list-%d_cache.html", userId);
            return client.getObject(HttpEngine.userApiUrl(path), null, type);
        } catch (Exception e) {
            Log.e("UserApiImpl", "getUserMedal error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public UserWorkCountRespone fetchUserWorkCount(long userId) {
        Type type = new TypeToken<UserWorkCountRespone>() {
        }.getType();
        try {
            // userId 7 gives "/perw/info/count-7.html". Failures return a UserWorkCountRespone
            // carrying 502, not an ApiResponse.
            String path = String.format("/perw/info/count-%d.html", userId);
            return client.getJson(path, null, type);
        } catch (Exception e) {
            Log.e("UserApiImpl", "getUserWorkCount error: " + e);
            return new UserWorkCountRespone(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<MedalListResult> fetchMedalList(long userId) {
        Type type = new TypeToken<ApiResponse<MedalListResult>>() {
        }.getType();
        try {
            // Cached list of reached and unreached medals for userId, fetched from the user-API
            // host.
            String path = String.format("/user/medal/reachAndUnreachList-%d_cache.html", userId);
            return client.getObject(HttpEngine.userApiUrl(path), null, type);
        } catch (Exception e) {
            Log.e("UserApiImpl", "getUserMedalList error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<MedalDetailsResult> fetchMedalDetails(long userId, long medalId) {
        Type type = new TypeToken<ApiResponse<MedalDetailsResult>>() {
        }.getType();
        try {
            // Both ids fill the path. userId 7 and medalId 12 give
            // "/user/medal/detail/detail-7-12_cache.html".
            String path = String.format("/user/medal/detail/detail-%d-%d_cache.html", userId, medalId);
            return client.getObject(HttpEngine.userApiUrl(path), null, type);
        } catch (Exception e) {
            Log.e("UserApiImpl", "getUserMedalDetails error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<FirstEnterAppResult> fetchFirstEnter(Map<String, String> params) {
        Type type = new TypeToken<ApiResponse<FirstEnterAppResult>>() {
        }.getType();
        try {
            // Fixed GET with the caller's params. The reply is parsed into FirstEnterAppResult.
            return client.getJson("/user/grade_score/incr_by_login.html", null, type, params);
        } catch (Exception e) {
            Log.e("UserApiImpl", "getFirstEnterAppScore error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<UserGradeDetailResult> fetchUserGradeDetail(long userId) {
        Type type = new TypeToken<ApiResponse<UserGradeDetailResult>>() {
        }.getType();
        try {
            // userId 7 gives "/user/grade_score/7_cache.html" on the user-API host.
            String path = String.format("/user/grade_score/%d_cache.html", userId);
            return client.getObject(HttpEngine.userApiUrl(path), null, type);
        } catch (Exception e) {
            Log.e("UserApiImpl", "getUserGradeDetails error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse postStringRequest(String ot, String oid, String sot, Map<String, String> params) {
        Type type = new TypeToken<ApiResponse>() {
        }.getType();
        try {
            StringBuilder path = new StringBuilder();
            // The three strings are appended without encoding. pt is the Android device enum code.
            // The request goes out as a GET through getJson.
            path.append("/userLight/add").append("?").append("ot=")
                    .append(ot).append("&pt=")
                    .append(McResourceDeviceTypeEnums.android.getCode())
                    .append("&oid=").append(oid)
                    .append("&sot=").append(sot);
            return client.getJson(path.toString(), null, type, params);
        } catch (Exception e) {
            Log.e("UserApiImpl", "userLight error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<SelbeZoTokenResult> fetchSelbeZoToken(Map<String, String> params) {
        Type type = new TypeToken<ApiResponse<SelbeZoTokenResult>>() {
        }.getType();
        try {
            // Fixed GET on "/user/report/validate" whose reply is parsed into SelbeZoTokenResult.
            return client.getJson("/user/report/validate", null, type, params);
        } catch (Exception e) {
            Log.e("UserApiImpl", "getReportToken error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse postTextRequest(int installAppCount, String installedAppList, String selbeZoToken, Map<String, String> params) {
        Type type = new TypeToken<ApiResponse>() {
        }.getType();
        // The body is built before the try. A failed post is only logged, and the method returns
        // null rather than a 502 response.
        Map<String, String> body = new HashMap<>();
        body.put("appCounts", String.valueOf(installAppCount));
        body.put("apps", installedAppList);
        body.put("selbezoToken", selbeZoToken);
        try {
            return client.postJson("/user/report/app", body, type, params);
        } catch (Exception e) {
            Log.e("UserApiImpl", "reportAppNum error: " + e);
        }
        return null;
    }

    @Override
    public ApiResponse fetchRawById(Map<String, String> params) {
        Type type = new TypeToken<ApiResponse>() {
        }.getType();
        try {
            // String.format with no arguments returns the path unchanged. The request goes to the
            // user host with the caller's params.
            String path = String.format("/user/logout");
            return client.getObject(HttpEngine.userUrl(path), null, type, params);
        } catch (Exception e) {
            Log.e("UserApiImpl", "logout error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse fetchAccountCancellation(long userId) {
        // A non-positive id returns the 502 response straight away, without any network call.
        if (userId <= 0) {
            return new ApiResponse<AccountCancellationResponse>(502, "连接服务器失败");
        }

        Type type = new TypeToken<ApiResponse<AccountCancellationResponse>>() {
        }.getType();
        try {
            // The path starts with whatever HttpEngine.formatChannel returns. userId is sent as
            // mcId in the body position, and null takes the place where other methods pass the
            // caller's params.
            String path = HttpEngine.formatChannel() + "/logout";
            Map<String, String> params = new HashMap<>();
            params.put("mcId", String.valueOf(userId));
            return client.postObject(path, params, type, null);
        } catch (Exception e) {
            Log.e("UserApiImpl", "accountCancellation: " + e.getMessage());
            return new ApiResponse<AccountCancellationResponse>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<AccountCancellationResponse> fetchAccountCancellationStatus(long userId) {
        // Same early return as fetchAccountCancellation for ids of zero or less.
        if (userId <= 0) {
            return new ApiResponse<AccountCancellationResponse>(502, "连接服务器失败");
        }

        Type type = new TypeToken<ApiResponse<AccountCancellationResponse>>() {
        }.getType();
        try {
            String path = HttpEngine.formatChannel() + "/isLogout";
            Map<String, String> params = new HashMap<>();
            params.put("mcId", String.valueOf(userId));
            // A GET through getObject on the channel path, with mcId in the map and no caller
            // params.
            return client.getObject(path, params, type, null);
        } catch (Exception e) {
            Log.e("UserApiImpl", "getAccountCancellationStatus: " + e.getMessage());
            return new ApiResponse<AccountCancellationResponse>(502, "连接服务器失败");
        }
    }
}
