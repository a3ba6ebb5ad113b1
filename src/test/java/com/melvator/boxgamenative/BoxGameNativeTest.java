package com.melvator.boxgamenative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.melvator.boxgamenative.receiver.AppInstalledReceiver;
import com.melvator.boxgamenative.util.Constants;
import com.melvator.boxgamenative.util.SharedPreUtils;
import com.melvator.boxgamenative.web.X5WebView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;

/** The game box: its web screen, opened as the app opens it, and the app-installed receiver. */
@RunWith(RobolectricTestRunner.class)
public class BoxGameNativeTest {

    @Test
    public void webScreenLoadsTheGameHallPageTheServiceNames() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/api/union/v1/game/getH5Url", exchange -> {
            byte[] b = ("{\"code\":0,\"data\":{\"h5Url\":\"" + base + "/hall.html?pkg="
                    + exchange.getRequestURI().getQuery().replace("packageName=", "") + "\"}}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, b.length);
            exchange.getResponseBody().write(b);
            exchange.close();
        });
        server.start();
        Constants.GAME_HALL_HOST = "127.0.0.1:" + server.getAddress().getPort();
        try {
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            MainWebActivity.init(host, "com.duowan.groundhog.mctools", "token", null, null, null);
            Intent started = shadowOf(host).getNextStartedActivity();
            assertEquals(MainWebActivity.class.getName(), started.getComponent().getClassName());

            MainWebActivity box = Robolectric.buildActivity(MainWebActivity.class, started).setup().get();
            X5WebView x5 = box.findViewById(R.id.web_main);
            // no X5 core here: X5's WebView hosts the system one
            android.webkit.WebView web = (android.webkit.WebView) x5.getView();
            for (int i = 0; i < 100 && shadowOf(web).getLastLoadedUrl() == null; i++) {
                Thread.sleep(30);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(base + "/hall.html?pkg=com.duowan.groundhog.mctools", shadowOf(web).getLastLoadedUrl());
            assertNotNull(shadowOf(web).getJavascriptInterface("boxgamenative"));
            assertEquals(View.GONE, box.findViewById(R.id.llt_connect_error).getVisibility());
            // the page is kept for the next start
            assertEquals(base + "/hall.html?pkg=com.duowan.groundhog.mctools",
                    box.getSharedPreferences("game_hall", 0).getString("h5Url", null));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void installedGameLeavesThePendingList() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreUtils.saveGamePackageName(app, "com.game.one");
        SharedPreUtils.saveGamePackageName(app, "com.game.two");
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.game.one"));
        new AppInstalledReceiver().onReceive(app, added);
        assertEquals("", SharedPreUtils.getGamePackageName(app, "com.game.one"));
        assertEquals("com.game.two", SharedPreUtils.getGamePackageName(app, "com.game.two"));
        // a removal changes nothing
        new AppInstalledReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.game.two")));
        assertTrue(SharedPreUtils.getGamePackageName(app, "com.game.two").length() > 0);
    }
}
