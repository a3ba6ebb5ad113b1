/*
 * Writes a stored tab list whose third tab is a web tab pointing at a page on the fake server,
 * opens the headlines screen on that tab, and waits until the tab's WebView has loaded exactly
 * that URL. It then invokes the page's "mctools" JavaScript interface by reflection, as the page's
 * onclick script would, and checks that the channel's murl from the JSON opens in
 * HeadlinesHuYaWebActivity.
 */
package com.duowan.groundhog.mctools.activity.headlines;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.findWebView;
import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** A web tab of the headlines (from the stored tab list): it loads the server's page, whose channel link opens the channel's web page. */
@RunWith(RobolectricTestRunner.class)
public class HeadlinesWebFragmentTest {

    @Rule
    public AccountServer account = new AccountServer();

    /**
     * Returns the WebView of the first web-tab child fragment whose view exists, or null while the
     * ViewPager has not yet built that page.
     */
    static WebView page(HeadlinesFragment2 headlines) {
        for (Fragment f : headlines.getChildFragmentManager().getFragments()) {
            if (f instanceof HeadlinesWebFragment && f.getView() != null) return findWebView(f.getView());
        }
        return null;
    }

    @Test
    public void theWebTabLoadsTheServersPageAndOpensAChannel() throws Exception {
        // The fake server serves files from its files directory under /files/, which gives the url
        // below.
        Files.write(new File(account.server.files, "live.html").toPath(), "<a onclick='mctools.playhuya()'>Live</a>".getBytes(StandardCharsets.UTF_8));
        String url = account.server.base() + "/files/live.html";
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The tab list is written to the app's files directory before the headlines screen opens,
        // so the screen reads these three tabs. Index 2, the type 3 tab, is the web tab selected
        // below.
        Files.write(new File(activity.getFilesDir(), "headline_tabs").toPath(), ("{\"newsTabs\":{\"item\":["
                + "{\"code\":\"headline\",\"title\":\"头条\",\"type\":2,\"show\":1,\"url\":\"/article/67/list-{deviceType}-{attributeId}-{order}-{pageNum}-{pageSize}.html\"},"
                + "{\"code\":\"novel\",\"title\":\"攻略\",\"type\":2,\"show\":1,\"url\":\"/article/115/list-{deviceType}-{attributeId}-{order}-{pageNum}-{pageSize}.html\"},"
                + "{\"code\":\"zb\",\"title\":\"直播\",\"type\":3,\"show\":1,\"url\":\"" + url + "\"}]}}").getBytes(StandardCharsets.UTF_8));
        HeadlinesFragment2 headlines = HeadlinesFragment2Test.open(activity);
        ((ViewPager) headlines.getView().findViewById(R.id.detail_viewpager)).setCurrentItem(2);

        View root = activity.getWindow().getDecorView();
        // Each pass measures and lays out the decor at 720x1280 and advances the main looper by
        // 200 ms. Without a layout pass the ViewPager is never measured, so the selected page and
        // its WebView may not be created.
        waitMain(() -> {
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return page(headlines) != null && url.equals(shadowOf(page(headlines)).getLastLoadedUrl());
        });
        assertEquals(url, shadowOf(page(headlines)).getLastLoadedUrl());

        // the page's script asks for a channel; with no live app installed its web page opens
        Object bridge = shadowOf(page(headlines)).getJavascriptInterface("mctools");
        // The bridge's class may not be public, so setAccessible lets invoke reach its public
        // method.
        Method play = bridge.getClass().getMethod("playhuya", String.class);
        play.setAccessible(true);
        play.invoke(bridge, "{\"type\":\"huya\",\"sid\":\"7\",\"subSid\":\"7\",\"onlineCount\":\"3\",\"murl\":\"" + account.server.base() + "/files/ch7.html\"}");
        // Runs the work the bridge posted to the main thread, which starts the web activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(HeadlinesHuYaWebActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(account.server.base() + "/files/ch7.html", open.getStringExtra("murl"));
    }
}
