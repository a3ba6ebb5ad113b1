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

    /** Text with the owo emoticon rule's spans applied (unchanged when no rule is set up; none is). */
    public static CharSequence applyOwo(android.content.Context context, CharSequence text) {
        return text;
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
}
