package com.duowan.groundhog.mctools.activity.pay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belnevik.sdk.kpay.KPaySDK;
import com.duowan.groundhog.mctools.MyApplication;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.server.LocalServer;
import com.selbezo.server.ServerTestBase;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.util.function.BooleanSupplier;

/**
 * The account tests' server: the server replacement on this machine, with the app's server and
 * the payment service pointed at it, and user 42 ("Steve") signed in on both sides (the app keeps
 * the cookie that a sign-in at the server sets).
 */
public class AccountServer extends ExternalResource {
    public static final long USER = 42;
    public static final String TOKEN = "tok-42";

    private final TemporaryFolder tmp = new TemporaryFolder();
    public LocalServer server;

    @Override
    protected void before() throws Throwable {
        tmp.create();
        server = LocalServer.start(0, null, tmp.newFolder());
        HttpEngine.serverHost = server.base();
        KPaySDK.getGlobalConfig().setServerUrl(server.base() + "/kpay");
        add("users", "{\"userId\":42,\"token\":\"tok-42\",\"nickName\":\"Steve\"}");
        add("payChannels", "{\"id\":11,\"title\":\"Web\",\"type\":2,\"channelType\":\"Web\"}");
        UserInfo user = new UserInfo();
        user.userId = USER;
        user.nickName = "Steve";
        MyApplication app = MyApplication.getInstance();
        app.setUserInfo(user);
        app.setLoggedIn(true);
        // the cookie the server sets at sign-in, kept where the user API client keeps it
        app.getSharedPreferences("user_cookie", Context.MODE_PRIVATE).edit().putString("mcSession", TOKEN).commit();
    }

    @Override
    protected void after() {
        ServerTestBase.settle();
        HttpEngine.serverHost = null;
        server.stop();
        tmp.delete();
    }

    public JsonObject add(String table, String json) {
        return server.store.add(table, JsonParser.parseString(json).getAsJsonObject());
    }

    /** Runs the main thread's queue until done says so (the answers come back there), at most 6 s. */
    public static void waitMain(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = findWebView(g.getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }
}
