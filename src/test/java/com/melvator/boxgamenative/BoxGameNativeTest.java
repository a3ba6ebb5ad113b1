/*
 * Tests the game box module against ServerTestBase's test server. MainWebActivity.init starts the
 * box screen, which fetches the hall page stored for the package, loads it into the web view with
 * the boxgamenative JavaScript bridge, and saves the address in preferences. The screen's
 * WebViewClient keeps same-site pages in the view and sends other sites out through an ACTION_VIEW
 * intent. AppInstalledReceiver is expected to drop an installed package from the saved pending
 * list and to ignore removals.
 */
package com.melvator.boxgamenative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.melvator.boxgamenative.receiver.AppInstalledReceiver;
import com.melvator.boxgamenative.util.Constants;
import com.melvator.boxgamenative.util.SharedPreUtils;
import com.melvator.boxgamenative.web.X5WebView;
import com.selbezo.server.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The game box: its web screen, opened as the app opens it, on the page the server replacement stores for it; the app-installed receiver. */
@RunWith(RobolectricTestRunner.class)
public class BoxGameNativeTest extends ServerTestBase {

    @Test
    public void webScreenLoadsTheGameHallPageTheServiceNames() throws Exception {
        // The record's h5Url is relative, and the test expects the screen to resolve it against
        // the server's base address.
        server.store.add("gameHalls", json("{\"packageName\":\"game.example\",\"h5Url\":\"/files/hall.html\"}"));
        Constants.GAME_HALL_HOST = server.base().replaceFirst("^https?://", "");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // init only starts MainWebActivity from the host; the test reads that intent back from the
        // host's shadow and uses it to build the screen.
        MainWebActivity.init(host, "game.example", "token", null, null, null);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(MainWebActivity.class.getName(), started.getComponent().getClassName());

        MainWebActivity box = Robolectric.buildActivity(MainWebActivity.class, started).setup().get();
        X5WebView x5 = box.findViewById(R.id.web_main);
        // no X5 core here: X5's WebView hosts the system one
        android.webkit.WebView web = (android.webkit.WebView) x5.getView();
        // The page address arrives from the server after the screen is set up, so this polls up to
        // 100 times, 30 ms apart (about 3 seconds), and drains the main looper each time so work
        // posted there can run.
        for (int i = 0; i < 100 && shadowOf(web).getLastLoadedUrl() == null; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The relative /files/hall.html becomes the base address plus that path.
        assertEquals(server.base() + "/files/hall.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("boxgamenative"));
        // The connection-error panel stays hidden after the page loads.
        assertEquals(View.GONE, box.findViewById(R.id.llt_connect_error).getVisibility());
        // the page is kept for the next start
        assertEquals(server.base() + "/files/hall.html", box.getSharedPreferences("game_hall", Context.MODE_PRIVATE).getString("h5Url", null));
    }

    @Test
    public void aLinkToAnotherSiteOpensOutsideTheBridgedPage() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // This form of init passes the page address as its last argument, and this test stores
        // nothing on the server.
        MainWebActivity.init(host, "game.example", "token", null, null, null, "", server.base() + "/files/hall.html");
        MainWebActivity box = Robolectric.buildActivity(MainWebActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        android.webkit.WebView web = (android.webkit.WebView) ((X5WebView) box.findViewById(R.id.web_main)).getView();
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // a page of the box's own site stays in the box
        assertFalse(client.shouldOverrideUrlLoading(web, server.base() + "/files/game-2.html"));
        assertNull(shadowOf(box).getNextStartedActivity());
        // A link to another host returns true, so the view does not load it and an outside intent
        // is started.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://ads.other.example/win.html"));
        Intent outside = shadowOf(box).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://ads.other.example/win.html", outside.getDataString());
    }

    @Test
    public void installedGameLeavesThePendingList() {
        Application app = RuntimeEnvironment.getApplication();
        // Two packages are saved so the test can tell that only the installed one is removed.
        SharedPreUtils.saveGamePackageName(app, "com.game.one");
        SharedPreUtils.saveGamePackageName(app, "com.game.two");
        // The package name reaches the receiver through the broadcast's package: URI.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.game.one"));
        new AppInstalledReceiver().onReceive(app, added);
        // An empty string, not null, marks a package that is no longer pending.
        assertEquals("", SharedPreUtils.getGamePackageName(app, "com.game.one"));
        assertEquals("com.game.two", SharedPreUtils.getGamePackageName(app, "com.game.two"));
        // a removal changes nothing
        new AppInstalledReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.game.two")));
        // Any value that is not empty shows the entry is still saved.
        assertTrue(SharedPreUtils.getGamePackageName(app, "com.game.two").length() > 0);
    }
}
