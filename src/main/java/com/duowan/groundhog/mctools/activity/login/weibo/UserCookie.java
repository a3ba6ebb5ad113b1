package com.duowan.groundhog.mctools.activity.login.weibo;

import java.util.LinkedHashMap;
import java.util.Map;

/** A cookie string ("name=value; name2=value2") read into its values. */
public class UserCookie {
    public final Map<String, String> values = new LinkedHashMap<String, String>();

    /** Pieces without "=" are skipped; names and values are trimmed. A null string gives no values. */
    public static UserCookie parse(String cookiestr) {
        UserCookie cookie = new UserCookie();
        if (cookiestr == null) {
            return cookie;
        }
        for (String piece : cookiestr.split(";")) {
            int eq = piece.indexOf('=');
            if (eq > 0) {
                cookie.values.put(piece.substring(0, eq).trim(), piece.substring(eq + 1).trim());
            }
        }
        return cookie;
    }
}
