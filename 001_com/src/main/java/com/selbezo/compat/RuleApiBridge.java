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
}
