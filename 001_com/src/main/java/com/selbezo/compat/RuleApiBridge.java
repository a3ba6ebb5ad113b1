package com.selbezo.compat;

import com.duowan.groundhog.mctools.MyApplication;

/**
 * The app's rules between its screens and the server. restoreLoginState brings back, at start,
 * the user who was signed in when the app last ran.
 */
public final class RuleApiBridge {

    private RuleApiBridge() {}

    public static void restoreLoginState() {
        MyApplication app = MyApplication.getInstance();
        if (app != null) {
            app.loadUserInfo();
        }
    }
}
