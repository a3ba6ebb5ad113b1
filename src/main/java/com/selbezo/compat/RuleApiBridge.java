package com.selbezo.compat;

import com.duowan.groundhog.mctools.MyApplication;

/**
 * The app's rules between its screens and the server. restoreLoginState brings back, at start,
 * the user who was signed in when the app last ran.
 *
 * A rule can stand in for a server API: HttpEngine asks intercept(url) before a request; a URL
 * taken is rewritten (or answered at once: "bridge:empty", "bridge:json:...") and its answer
 * reshaped into the app's form. No rule is set up, so every URL goes to its server as it is.
 */
public final class RuleApiBridge {

    private RuleApiBridge() {}

    /** True when a rule stands in for this URL's API; none does. */
    public static boolean intercept(String url) {
        return false;
    }

    /** The URL a taken request goes to instead (unchanged when no rule changes it). */
    public static String rewrite(String url, java.util.Map<String, String> params) {
        return url;
    }

    /** The answer of a rule that has nothing to say: a success with no result. */
    public static String emptyOk() {
        return "{\"code\":200,\"msg\":\"ok\"}";
    }

    /** A rule API's answer in the app's form (already in it when no rule reshapes it). */
    public static String reshape(String url, String body) {
        return body;
    }

    public static void restoreLoginState() {
        MyApplication app = MyApplication.getInstance();
        if (app != null) {
            app.loadUserInfo();
        }
    }

    /** The signed-in user's id (0 or less when nobody is). */
    public static long uid() {
        MyApplication app = MyApplication.getInstance();
        return app == null ? 0 : app.getLoginUserId();
    }

    /** Told when the user signs out; no rule keeps anything of theirs to forget. */
    public static void onLogout() {
    }

    /** Text with the owo emoticon rule's spans applied (unchanged when no rule is set up; none is). */
    public static CharSequence applyOwo(android.content.Context context, CharSequence text) {
        return text;
    }

    /** A work room's info as its server keeps it (the "studio" of its detail), null when it can't be had. */
    public static org.json.JSONObject studioInfoRaw(long studioId) {
        if (studioId <= 0) {
            return null;
        }
        try {
            String body = com.selbezo.netapi.http.HttpEngine.getInstance().getString(
                    com.selbezo.netapi.http.HttpEngine.resourceUrl("/studio/detail-" + studioId + ".html"), null, null,
                    MyApplication.getInstance().getCookies());
            org.json.JSONObject result = new org.json.JSONObject(body).optJSONObject("result");
            return result == null ? null : result.optJSONObject("studio");
        } catch (Exception e) {
            return null;
        }
    }

    /** Sets one field of a work room's info (name, introduction, direction, logo, background); null when saved, else the reason. */
    public static String studioEditInfo(long studioId, String field, String value) {
        java.util.Map<String, String> params = new java.util.HashMap<String, String>();
        params.put("studioId", String.valueOf(studioId));
        params.put("field", field);
        params.put("value", value == null ? "" : value);
        try {
            com.selbezo.netapi.response.ApiResponse<?> answer = com.selbezo.netapi.http.HttpEngine.getInstance().postObject(
                    com.selbezo.netapi.http.HttpEngine.resourceUrl("/studio/editInfo"), params,
                    com.selbezo.netapi.response.ApiResponse.class, MyApplication.getInstance().getCookies());
            if (answer == null) {
                return "连接服务器失败";
            }
            return answer.isSuccess() ? null : answer.getMsg();
        } catch (Exception e) {
            return "连接服务器失败";
        }
    }

    /** Uploads the picture at this address to the app's image store; its address there, null when it failed. */
    public static String uploadImage(android.content.Context context, android.net.Uri uri) {
        try {
            java.io.InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            byte[] bytes;
            try {
                bytes = com.selbezo.app.util.UiUtil.readBytes(in);
            } finally {
                in.close();
            }
            okhttp3.RequestBody body = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                    .addFormDataPart("type", "1").addFormDataPart("waterType", "0")
                    .addFormDataPart("uploadImages", "image.jpg",
                            okhttp3.RequestBody.create(okhttp3.MediaType.parse("image/*"), bytes))
                    .build();
            StringBuilder cookie = new StringBuilder();
            java.util.Map<String, String> cookies = MyApplication.getInstance().getCookies();
            if (cookies != null) {
                for (java.util.Map.Entry<String, String> c : cookies.entrySet()) {
                    cookie.append(cookie.length() == 0 ? "" : "; ").append(c.getKey()).append('=').append(c.getValue());
                }
            }
            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url(com.selbezo.netapi.http.HttpEngine.toServer("http://api.example/pub/app/uploadImages"))
                    .header("Cookie", cookie.toString()).post(body).build();
            okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute();
            try {
                if (!response.isSuccessful() || response.body() == null) {
                    return null;
                }
                // the server codes its answer as it does HttpEngine's (the upload tasks decode it the same way)
                org.json.JSONObject result = new org.json.JSONObject(com.selbezo.util.XorCipher.decrypt(response.body().string(),
                        com.selbezo.util.CachedValueHolder.getCachedValue())).optJSONObject("result");
                org.json.JSONArray items = result == null ? null : result.optJSONArray("dataItems");
                if (items == null || items.length() == 0) {
                    return null;
                }
                String url = items.getJSONObject(0).optString("bigImageUrl", null);
                return url == null || url.length() == 0 ? null : url;
            } finally {
                response.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    // the signed-in user's profile as the profile server keeps it, and the bridge's copy of their
    // nickname and signature (the "mine" tab puts them back when the app's copy went blank)

    private static android.content.SharedPreferences bridgePrefs() {
        return MyApplication.getInstance().getSharedPreferences("rule_bridge", android.content.Context.MODE_PRIVATE);
    }

    /** The profile server's answer for the signed-in user (uid, screenName, avatar, introduce, created, ...), null when nobody is signed in or it can't be had. It blocks: call it off the main thread. */
    public static org.json.JSONObject userStatusSync() {
        long uid = uid();
        if (uid <= 0) {
            return null;
        }
        try {
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(com.selbezo.netapi.http.HttpEngine.toServer(
                    "https://ht.sitehost.example/typechoUsers/userInfo?key=" + uid)).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            java.io.InputStream in = conn.getInputStream();
            try {
                return new org.json.JSONObject(new String(com.selbezo.app.util.UiUtil.readBytes(in), "UTF-8")).optJSONObject("data");
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Puts the profile server's nickname, avatar and signature on the signed-in user; false when it couldn't be had. It blocks. */
    public static boolean fillProfileFromServer() {
        org.json.JSONObject status = userStatusSync();
        MyApplication app = MyApplication.getInstance();
        if (status == null || app == null || !app.isLoggedIn()) {
            return false;
        }
        com.selbezo.model.entity.loginentity.UserInfo info = app.getUserInfo();
        if (info == null) {
            info = new com.selbezo.model.entity.loginentity.UserInfo();
            info.userId = app.getLoginUserId();
        }
        String name = status.optString("screenName", "");
        if (name.length() > 0) {
            info.nickName = name;
        }
        String avatar = status.optString("avatar", "");
        if (avatar.length() > 0) {
            info.avatarUrl = avatar;
        }
        app.setUserInfo(info);
        app.setSignature(status.optString("introduce", app.getSignature()));
        return true;
    }

    /** True while the sign-in the server made (its cookies, kept by the user API client) is there. */
    public static boolean hasSession() {
        MyApplication app = MyApplication.getInstance();
        return app != null && !app.getSharedPreferences("user_cookie", android.content.Context.MODE_PRIVATE).getAll().isEmpty();
    }

    /** Brings back the saved user when the app lost them while the sign-in is still there. */
    public static void ensureLoginReady() {
        MyApplication app = MyApplication.getInstance();
        if (app != null && !app.isLoggedIn() && hasSession()) {
            restoreLoginState();
        }
    }

    public static void rememberNickname(String nickname) {
        bridgePrefs().edit().putString("nickname", nickname).apply();
    }

    public static void rememberSignature(String signature) {
        bridgePrefs().edit().putString("signature", signature).apply();
    }

    public static String backupNickname() {
        return bridgePrefs().getString("nickname", null);
    }

    public static String backupSignature() {
        return bridgePrefs().getString("signature", null);
    }

    /**
     * Draws the signed-in user's prize of the week's sign-ins at the sign-in's lucky draw service
     * (the service the lucky roll page is on); what it says, or why it couldn't. It blocks.
     */
    public static String claimSigninRewardSync() {
        long uid = uid();
        if (uid <= 0) {
            return "请先登录";
        }
        try {
            String user = java.net.URLEncoder.encode(com.selbezo.util.XorCipher.encrypt(String.valueOf(uid),
                    com.selbezo.util.CachedValueHolder.getCachedValue()), "UTF-8");
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(com.selbezo.netapi.http.HttpEngine.toServer(
                    "http://service.example/luckyDraw4Sign/luckyDraw?userInfo=" + user)).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            if (conn.getResponseCode() != 200) {
                return "抽奖失败，请稍后再试";
            }
            java.io.InputStream in = conn.getInputStream();
            try {
                org.json.JSONObject answer = new org.json.JSONObject(new String(com.selbezo.app.util.UiUtil.readBytes(in), "UTF-8"));
                return answer.optString("msg", "抽奖失败，请稍后再试");
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return "抽奖失败，请稍后再试";
        }
    }

    /** Told while the newest videos' search is open; no rule narrows a search, so nothing keeps it. */
    public static void setVideoSearchOnly(boolean only) {
    }

    /** The page of each video section's videos handed last (the headlines show the first). */
    private static final java.util.Map<Integer, Integer> videoSectionPages = new java.util.concurrent.ConcurrentHashMap<Integer, Integer>();

    /**
     * The next batch of a video section's videos ("{"result":{"items":[...]}}": the next six of the type's
     * newest, the first six again after the last), null when it can't be had. It blocks (the request runs on its own thread).
     */
    public static String videoSectionNextBatch(Integer typeId) {
        Integer shown = videoSectionPages.get(typeId);
        for (int page = shown == null ? 2 : shown + 1, tries = 0; tries < 2; page = 1, tries++) {
            final String path = "/video/newest/list-" + typeId + "-" + page + "-6-0_cache.html";
            java.util.concurrent.FutureTask<String> get = new java.util.concurrent.FutureTask<String>(
                    () -> com.selbezo.netapi.http.HttpEngine.getInstance().getText(path, null));
            new Thread(get).start();
            try {
                String body = get.get(5, java.util.concurrent.TimeUnit.SECONDS);
                org.json.JSONObject result = new org.json.JSONObject(body).optJSONObject("result");
                if (result != null && result.optJSONArray("items") != null && result.optJSONArray("items").length() > 0) {
                    videoSectionPages.put(typeId, page);
                    return body;
                }
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /** the floors of replied comments that msgFloorPrefetch fetched, by comment id */
    private static final java.util.Map<Long, Integer> msgFloors = new java.util.concurrent.ConcurrentHashMap<Long, Integer>();

    /** The floor of a comment as msgFloorPrefetch fetched it (0: not known yet). */
    public static int msgFloorCached(long commentId) {
        Integer floor = msgFloors.get(commentId);
        return floor == null ? 0 : floor;
    }

    /**
     * Fetches the floors of these comments (each comment's reply list carries the comment) and runs
     * done once every answer is in.
     */
    public static void msgFloorPrefetch(android.content.Context context, java.util.List<Long> commentIds, final Runnable done) {
        final java.util.concurrent.atomic.AtomicInteger left = new java.util.concurrent.atomic.AtomicInteger(commentIds.size());
        if (commentIds.isEmpty() && done != null) {
            done.run();
        }
        for (final Long id : commentIds) {
            com.selbezo.app.api.ApiClient.getInstance().loadReplyList(id, 1,
                    new com.selbezo.core.callback.ApiCallback3<com.selbezo.model.result.CommentReplyResult>() {
                        @Override
                        public void onSuccess(com.selbezo.netapi.response.ApiResponse<com.selbezo.model.result.CommentReplyResult> response) {
                            com.selbezo.model.entity.CommentResource comment = response == null || response.getResult() == null
                                    ? null : response.getResult().getComment();
                            if (comment != null && comment.getFloorCount() != null) {
                                msgFloors.put(id, comment.getFloorCount());
                            }
                            finish();
                        }

                        @Override
                        public void onFailure(int code, String msg) {
                            finish();
                        }

                        private void finish() {
                            if (left.decrementAndGet() == 0 && done != null) {
                                done.run();
                            }
                        }
                    });
        }
    }
    /** Set when a post was sent or edited: the hot list reloads once it is next shown. */
    private static final java.util.concurrent.atomic.AtomicBoolean feedDirty = new java.util.concurrent.atomic.AtomicBoolean();

    public static void markFeedDirty() {
        feedDirty.set(true);
    }

    /** True once after markFeedDirty (the flag is cleared). */
    public static boolean consumeFeedDirty() {
        return feedDirty.getAndSet(false);
    }

    /** The code of an emoticon of the editor as EmoticonManager reads it back: "[group_name]". */
    public static String emoticonCode(String groupName, String itemName) {
        return "[" + groupName + "_" + itemName + "]";
    }

    /** The answer of the forum server's public API at this path ("/tieba/..."), null when it can't be had. It blocks. */
    public static String publicGet(String path) {
        try {
            return com.selbezo.netapi.http.HttpEngine.getInstance().getString(
                    com.selbezo.netapi.http.HttpEngine.tiebaUrl(path), null, null);
        } catch (Exception e) {
            return null;
        }
    }

    /** Uploads the picture file at this path (see uploadImage); its address there, null when it failed. It blocks. */
    public static String uploadImagePath(String path) {
        return uploadImage(MyApplication.getInstance(), android.net.Uri.fromFile(new java.io.File(path)));
    }

    /** True when the signed-in user has liked this post, as the forum server says; false when nobody is signed in or it can't be had. It blocks. */
    public static boolean isSpaceLiked(long postId) {
        if (uid() <= 0 || postId <= 0) {
            return false;
        }
        try {
            String body = com.selbezo.netapi.http.HttpEngine.getInstance().getString(
                    com.selbezo.netapi.http.HttpEngine.tiebaUrl("/tieba/tie/isLight-" + postId + ".html"), null, null,
                    MyApplication.getInstance().getCookies());
            org.json.JSONObject result = new org.json.JSONObject(body).optJSONObject("result");
            return result != null && result.optInt("light") == 1;
        } catch (Exception e) {
            return false;
        }
    }

    // the box-coin red packet of a post: its marker at the end of the post's text,
    // [hongbao]{"id":42}[/hongbao], written when the packet was paid for (sendHongbao)

    private static final java.util.regex.Pattern HONGBAO_MARK =
            java.util.regex.Pattern.compile("\\n?\\[hongbao\\](.*?)\\[/hongbao\\]", java.util.regex.Pattern.DOTALL);

    private static final java.util.regex.Pattern VIDEO_MARK =
            java.util.regex.Pattern.compile("\\[video\\](.*?)\\[/video\\]", java.util.regex.Pattern.DOTALL);

    /** Told on the main thread: the paid packet's id, or why it couldn't be paid. */
    public interface HongbaoCallback {
        void onResult(Long id, String error);
    }

    /** The text without its red packet marker (a post's summary). */
    public static String stripHongbao(String text) {
        return text == null ? null : HONGBAO_MARK.matcher(text).replaceAll("");
    }

    /** A post's title, after a red packet label when its text carries a packet. */
    public static CharSequence postTitleRich(android.content.Context context, String title, String content) {
        if (content == null || !HONGBAO_MARK.matcher(content).find()) {
            return title;
        }
        android.text.SpannableStringBuilder out = new android.text.SpannableStringBuilder("[红包]");
        out.setSpan(new android.text.style.ForegroundColorSpan(0xFFE53935), 0, out.length(),
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return out.append(title == null ? "" : title);
    }

    /** Pays a red packet of total box coins in count shares (each fixed coins, 0: random shares) from the signed-in user's balance. */
    public static void sendHongbao(android.content.Context context, final int total, final int count, final int fixed,
                                   final HongbaoCallback callback) {
        final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Long id = null;
                String error = "发盒币失败";
                java.util.Map<String, String> params = new java.util.HashMap<String, String>();
                params.put("total", String.valueOf(total));
                params.put("count", String.valueOf(count));
                params.put("fixed", String.valueOf(fixed));
                try {
                    com.google.gson.JsonObject answer = com.selbezo.netapi.http.HttpEngine.getInstance().postObject(
                            com.selbezo.netapi.http.HttpEngine.tiebaUrl("/tieba/hongbao/send"), params,
                            com.google.gson.JsonObject.class, MyApplication.getInstance().getCookies());
                    com.google.gson.JsonObject result = answer == null || !answer.has("result") || !answer.get("result").isJsonObject()
                            ? null : answer.getAsJsonObject("result");
                    if (answer == null) {
                        error = "连接服务器失败";
                    } else if (answer.has("code") && answer.get("code").getAsInt() == 200 && result != null
                            && result.has("id") && result.get("id").getAsLong() > 0) {
                        id = result.get("id").getAsLong();
                        error = null;
                    } else if (answer.has("msg")) {
                        error = answer.get("msg").getAsString();
                    }
                } catch (Exception e) {
                    error = "连接服务器失败";
                }
                final Long paid = id;
                final String why = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(paid, why);
                    }
                });
            }
        }).start();
    }

    public static void applyRich(android.app.Activity activity, android.widget.TextView view) {
        applyRich(activity, view, false);
    }

    /**
     * The shown text's markers made readable: a red packet as its label; a video as its address,
     * or, in the post's own body (body), left out (the body's player shows it).
     */
    public static void applyRich(final android.app.Activity activity, android.widget.TextView view, boolean body) {
        CharSequence text = view.getText();
        if (text == null) {
            return;
        }
        android.text.SpannableStringBuilder out = new android.text.SpannableStringBuilder(text);
        boolean changed = false;
        java.util.regex.Matcher video = VIDEO_MARK.matcher(out);
        while (video.find()) {
            String url = body ? "" : video.group(1).trim();
            out.replace(video.start(), video.end(), url);
            video = VIDEO_MARK.matcher(out);
            changed = true;
        }
        java.util.regex.Matcher packet = HONGBAO_MARK.matcher(out);
        while (packet.find()) {
            out.replace(packet.start(), packet.end(), "\n🧧 盒币红包");
            packet = HONGBAO_MARK.matcher(out);
            changed = true;
        }
        if (changed) {
            view.setText(out);
        }
    }

    /**
     * Shows a resource's video (its readwVideoUrl) in an inline player after the description
     * (detail_info) of its detail page (root: the page's view); a resource without one takes away
     * the player shown before.
     */
    public static void attachResourceVideo(android.app.Activity activity, android.view.View root, String videoUrl) {
        if (!(root instanceof android.view.ViewGroup)) {
            return;
        }
        ReadwInlinePlayer.attach(activity, (android.view.ViewGroup) root,
                videoUrl == null ? null : "[video]" + videoUrl + "[/video]",
                root.findViewById(com.duowan.groundhog.mctools.R.id.detail_info));
    }

    // the headline articles shown natively (WebDirectionsActivity's readw page): the page is built
    // here from the article and its comments on the app's server; its script bridge "mctools"
    // takes the likes, comments and replies back

    /** The kind of comment subject an article is (the comment screen opens it as resource type 1). */
    private static final int ARTICLE_COMMENT_TYPE = 1;
    /** The kind of object an article is to the like counter and the like API. */
    private static final String ARTICLE_OBJECT_TYPE = "2";

    /** The article as the server keeps it (title, coverImage, content or introduction, comic chapters), null when it can't be had. */
    private static org.json.JSONObject articleDetail(long cid) {
        try {
            String body = com.selbezo.netapi.http.HttpEngine.getInstance().getString(
                    com.selbezo.netapi.http.HttpEngine.resourceUrl("/article/detail-" + cid + ".html"), null, null);
            org.json.JSONObject answer = new org.json.JSONObject(body);
            return answer.optInt("code") == 200 ? answer.optJSONObject("result") : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String escapeHtml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The article's page with its comments in it. */
    public static String articleHtml(long cid, String title, String image) {
        return articleHtml(cid, title, image, true);
    }

    /**
     * The article's page: cover, title, text, a comic's chapters, a like button, the comments (left
     * empty for articleCommentsPayload to fill when withComments is false) and a comment box. Its script
     * tells readwReady the article's id once it runs. Throws when the article can't be had.
     */
    public static String articleHtml(long cid, String title, String image, boolean withComments) {
        org.json.JSONObject a = articleDetail(cid);
        if (a == null) {
            throw new IllegalStateException("no article " + cid);
        }
        String t = a.optString("title", "");
        if (t.length() == 0) {
            t = title == null ? "" : title;
        }
        String cover = a.optString("coverImage", "");
        if (cover.length() == 0) {
            cover = image == null ? "" : image;
        }
        String text = a.optString("content", "");
        if (text.length() == 0) {
            text = escapeHtml(a.optString("introduction", ""));
        }
        String comments = "";
        int count = 0;
        if (withComments) {
            org.json.JSONObject payload = commentsPayload(cid);
            if (payload != null) {
                comments = payload.optString("h");
                count = payload.optInt("n");
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">")
                .append("<style>body{margin:0;padding:14px;background:#FBF6EA;color:#3d2f1e;font-size:16px;line-height:1.6}")
                .append("img{max-width:100%}.tt{font-size:19px;font-weight:bold;margin:4px 0 12px}")
                .append(".cv{width:100%;border-radius:10px;margin-bottom:12px}.bt{color:#2B8FE8;margin-right:14px}")
                .append(".cm{border-top:1px solid #F1E6CE;padding:8px 0}.cu{color:#8a7a5f;font-size:13px}")
                .append("textarea{width:100%;height:60px;box-sizing:border-box}</style></head><body>");
        if (cover.startsWith("http")) {
            sb.append("<img class=\"cv\" src=\"").append(escapeHtml(cover)).append("\"/>");
        }
        sb.append("<div class=\"tt\">").append(escapeHtml(t)).append("</div>")
                .append("<div class=\"ct\">").append(text).append("</div>");
        // a comic's chapters, each read in the comic reader (the bridge's readComic)
        org.json.JSONArray chapters = a.optJSONArray("all");
        for (int i = 0; chapters != null && i < chapters.length(); i++) {
            org.json.JSONObject tuji = chapters.optJSONObject(i) == null ? null : chapters.optJSONObject(i).optJSONObject("tuji");
            if (tuji != null) {
                sb.append("<p><a class=\"bt\" onclick=\"mctools.readComic('").append(cid).append("','")
                        .append(escapeHtml(t.replace("\\", "\\\\").replace("'", "\\'"))).append("','").append(tuji.optInt("serialNum"))
                        .append("')\">\u7b2c").append(tuji.optInt("serialNum")).append("\u8bdd ").append(escapeHtml(tuji.optString("title"))).append("</a></p>");
            }
        }
        sb.append("<p><a class=\"bt\" onclick=\"mctools.likeArticle('").append(cid).append("')\">\u8d5e</a></p>")
                .append("<h4>\u8bc4\u8bba (<span id=\"cmtCount\">").append(count).append("</span>)</h4>")
                .append("<div id=\"cmtsBody\">").append(comments).append("</div>")
                .append("<textarea id=\"cmtText\"></textarea>")
                .append("<p><a class=\"bt\" onclick=\"mctools.postComment('").append(cid)
                .append("',document.getElementById('cmtText').value)\">\u53d1\u8868\u8bc4\u8bba</a></p>")
                .append("<script>mctools.readwReady('").append(cid).append("');</script></body></html>");
        return sb.toString();
    }

    /** The article's comments for its page: {"h": their html, "n": how many}; "" when they can't be had. */
    public static String articleCommentsPayload(long cid) {
        org.json.JSONObject payload = commentsPayload(cid);
        return payload == null ? "" : payload.toString();
    }

    private static org.json.JSONObject commentsPayload(long cid) {
        com.selbezo.netapi.response.ApiResponse<com.selbezo.model.result.CommentListResult> answer =
                new com.selbezo.netapi.impl.CommentApiImpl().getComments(cid, ARTICLE_COMMENT_TYPE, 1);
        if (answer == null || !answer.isSuccess() || answer.getResult() == null) {
            return null;
        }
        java.util.List<com.selbezo.model.entity.CommentResource> list = answer.getResult().getCommonCommentList();
        StringBuilder h = new StringBuilder();
        int n = 0;
        if (list != null) {
            for (com.selbezo.model.entity.CommentResource c : list) {
                com.selbezo.model.entity.loginentity.UserInfo u = c.getUserSimple();
                h.append("<div class=\"cm\"><div class=\"cu\"");
                if (u != null) {
                    h.append(" onclick=\"mctools.openUser('").append(u.userId).append("')\"");
                }
                h.append(">").append(escapeHtml(u == null ? "" : u.nickName)).append("</div><div>")
                        .append(escapeHtml(c.getContent())).append("</div><div class=\"cu\">")
                        .append("<a class=\"bt\" onclick=\"mctools.likeComment('").append(c.getCommentId()).append("','")
                        .append(c.getCreateTime()).append("')\">\u8d5e ").append(c.getLightCounts()).append("</a>")
                        .append("<a class=\"bt\" onclick=\"var t=prompt('\u56de\u590d');if(t)mctools.replyComment('")
                        .append(cid).append("','").append(c.getCommentId()).append("',t)\">\u56de\u590d</a></div></div>");
                n++;
            }
        }
        try {
            return new org.json.JSONObject().put("h", h.toString()).put("n", n);
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    /** Likes the article for the signed-in user; what to tell them. It blocks. */
    public static String likeArticle(long cid) {
        if (uid() <= 0) {
            return "\u8bf7\u5148\u767b\u5f55";
        }
        com.selbezo.netapi.response.ApiResponse answer = new com.selbezo.netapi.impl.UserApiImpl().postStringRequest(
                ARTICLE_OBJECT_TYPE, String.valueOf(cid), "", MyApplication.getInstance().getAppCookies());
        return answer != null && answer.isSuccess() ? "\u70b9\u8d5e\u6210\u529f" : (answer == null ? "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25" : answer.getMsg());
    }

    /** The article's like count, -1 when it can't be had. It blocks. */
    public static int fetchLikes(long cid) {
        MyApplication app = MyApplication.getInstance();
        com.selbezo.netapi.response.ApiResponse<com.selbezo.model.result.CommentLikeNumResult> answer =
                new com.selbezo.netapi.impl.CommentApiImpl().getLikeCount(app.getAppCookies(), app.getToken(), app.getLoginUserId(),
                        String.valueOf(cid), ARTICLE_OBJECT_TYPE);
        return answer != null && answer.isSuccess() && answer.getResult() != null ? answer.getResult().getLight() : -1;
    }

    /** Likes a comment (its id, and its time as the page shows it); what to tell the user. It blocks. */
    public static String likeComment(long commentId, long time) {
        if (uid() <= 0) {
            return "\u8bf7\u5148\u767b\u5f55";
        }
        MyApplication app = MyApplication.getInstance();
        com.selbezo.netapi.response.ApiResponse<org.json.JSONObject> answer = new com.selbezo.netapi.impl.CommentApiImpl().likeComment(
                app.getAppCookies(), app.getToken(), app.getLoginUserId(), "", String.valueOf(commentId));
        return answer != null && answer.isSuccess() ? "\u70b9\u8d5e\u6210\u529f" : (answer == null ? "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25" : answer.getMsg());
    }

    /** Replies to a comment of the article; "回复成功" when it went, else why not. It blocks. */
    public static String replyComment(long articleId, long commentId, String content) {
        if (uid() <= 0) {
            return "\u8bf7\u5148\u767b\u5f55";
        }
        MyApplication app = MyApplication.getInstance();
        com.selbezo.netapi.response.ApiResponse<com.selbezo.model.result.CommentReplyResult> answer = new com.selbezo.netapi.impl.CommentApiImpl()
                .replyComment(app.getAppCookies(), app.getToken(), app.getLoginUserId(), String.valueOf(articleId),
                        String.valueOf(commentId), "0", content);
        return answer != null && answer.isSuccess() ? "\u56de\u590d\u6210\u529f" : (answer == null ? "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25" : answer.getMsg());
    }

    /** Comments on the article; "评论已提交" when it went, else why not. It blocks. */
    public static String postComment(long articleId, String content) {
        if (uid() <= 0) {
            return "\u8bf7\u5148\u767b\u5f55";
        }
        MyApplication app = MyApplication.getInstance();
        com.selbezo.netapi.response.ApiResponse<com.selbezo.model.result.CommentSubmitResult> answer = new com.selbezo.netapi.impl.CommentApiImpl()
                .submitComment(app.getAppCookies(), app.getToken(), app.getLoginUserId(), 0, String.valueOf(articleId),
                        ARTICLE_COMMENT_TYPE, content);
        return answer != null && answer.isSuccess() ? "\u8bc4\u8bba\u5df2\u63d0\u4ea4" : (answer == null ? "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25" : answer.getMsg());
    }

    /** True when the id names a video and no article (it opens in the video page). It blocks. */
    public static boolean isVideoContent(long cid) {
        if (articleDetail(cid) != null) {
            return false;
        }
        try {
            String body = com.selbezo.netapi.http.HttpEngine.getInstance().getString(
                    com.selbezo.netapi.http.HttpEngine.resourceUrl("/video/detailV2/static-" + cid + "-.html"), null, null);
            return new org.json.JSONObject(body).optInt("code") == 200;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A comic's chapter for the comic reader (CaricatureResult's form: every chapter in "all", the
     * chosen chapter's pages in "images"), null when the article holds no chapters. It blocks.
     */
    public static org.json.JSONObject comicImagesJson(long cid, String title, int serialNum) {
        org.json.JSONObject a = articleDetail(cid);
        org.json.JSONArray all = a == null ? null : a.optJSONArray("all");
        if (all == null || all.length() == 0) {
            return null;
        }
        try {
            org.json.JSONObject chapter = all.getJSONObject(0);
            for (int i = 0; i < all.length(); i++) {
                org.json.JSONObject c = all.getJSONObject(i);
                org.json.JSONObject tuji = c.optJSONObject("tuji");
                if (tuji != null && tuji.optInt("serialNum") == serialNum) {
                    chapter = c;
                }
            }
            org.json.JSONObject share = new org.json.JSONObject().put("coverImage", a.optString("coverImage", ""))
                    .put("introduction", title == null ? "" : title);
            return new org.json.JSONObject().put("objectId", cid).put("all", all)
                    .put("tuji", chapter.optJSONObject("tuji")).put("images", chapter.optJSONArray("images"))
                    .put("curSerialNum", serialNum).put("curImageIndex", 1).put("share", share);
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    /**
     * True when an article link's id names a post of the community and no article: the post
     * opens in the community's page. Asked of the server off the main thread (2 s at most).
     */
    public static boolean isSpaceOrigin(final String objectId) {
        final long id;
        try {
            id = Long.parseLong(objectId.trim());
        } catch (Exception e) {
            return false;
        }
        java.util.concurrent.FutureTask<Boolean> ask = new java.util.concurrent.FutureTask<Boolean>(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                if (articleDetail(id) != null) {
                    return false;
                }
                com.selbezo.netapi.response.ApiResponse<?> post = new com.selbezo.netapi.impl.CommunityApiImpl().getPostDetail(MyApplication.getInstance().getAppCookies(), id);
                return post != null && post.isSuccess();
            }
        });
        new Thread(ask, "space-origin").start();
        try {
            return ask.get(2, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) {
            return false;
        }
    }
}
