/*
 * Exercises MainActivity against the local test server from ServerTestBase, seeded with one user
 * of id 10001. Each case goes through start(), which builds the activity, advances the main looper
 * past the start tasks, waits for the pager's adapter and, when the pages were built early,
 * advances another 2.5 s so the screen's tail has wired the header buttons. The cases then tap
 * tabs and check the page index and title bar, sign in with a stale or a valid session to see
 * sign-out or the first visit of the day recorded, and send a tab tap to the statistics endpoint
 * redirected at the server.
 */
package com.duowan.groundhog.mctools.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.dallevex.statistics.report.StatisticsConfig;
import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.google.gson.Gson;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;
import com.selbezo.server.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

/** The main screen: its five tabs once the app's start tasks are done, its checks at start, its statistics. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerTestBase {

    @Override
    protected String seed() {
        return "{\"users\":[{\"userId\":10001,\"nickName\":\"Steve\",\"avatarUrl\":\"\"}]}";
    }

    @Before
    public void noticeAccepted() {
        // Stores the privacy notice as already answered in the launcher preferences, so no notice
        // stands in the way of the main screen at start.
        LauncherUtil.getPrefs(0).edit().putInt("PrivateAnnotationNotify", 1).commit();
    }

    public static MainActivity start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the start tasks fire 500 ms after the app's start; the pages come when they are done
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        final ViewPager pager = (ViewPager) main.findViewById(R.id.detail_viewpager);
        // Waits until the pager has an adapter, which appears only once the start tasks or
        // ReadwBootFix have built the pages.
        new Answer<Object>().await(() -> pager.getAdapter() != null);
        // pages built by ReadwBootFix before the start task was done: the screen's start (its tail) follows 2.5 s later
        if (!main.findViewById(R.id.right_btn).hasOnClickListeners()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        return main;
    }

    /**
     * Taps a tab and checks both the page the pager switched to and the title bar text, e.g. the
     * community tab must select page 3 under the community title.
     */
    private static void tab(MainActivity main, int layout, int page, int title) {
        main.findViewById(layout).performClick();
        assertEquals(page, ((ViewPager) main.findViewById(R.id.detail_viewpager)).getCurrentItem());
        assertEquals(main.getString(title), ((TextView) main.findViewById(R.id.bar_name)).getText().toString());
    }

    @Test
    public void theFiveTabsOpenTheirPagesUnderTheirTitles() throws Exception {
        MainActivity main = start();
        assertEquals(5, ((ViewPager) main.findViewById(R.id.detail_viewpager)).getAdapter().getCount());

        tab(main, R.id.community_layout, 3, R.string.community_title);
        tab(main, R.id.bm_news_layout, 2, R.string.box_headlines);
        tab(main, R.id.bm_modify_layout, 1, R.string.app_name);
        tab(main, R.id.mine_layout, 4, R.string.bar_mine);
        // The settings button is visible on the mine tab (page 4) and gone again after switching
        // to page 0, where the local-resources view shows instead.
        assertEquals(View.VISIBLE, main.findViewById(R.id.sys_setting).getVisibility());
        tab(main, R.id.bm_map_layout, 0, R.string.resource_platform);
        assertEquals(View.GONE, main.findViewById(R.id.sys_setting).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.local_res_view).getVisibility());
    }

    @Test
    public void aSignedInUserTheServerNoLongerKnowsIsSignedOutAtStart() throws Exception {
        MyApplication app = MyApplication.getInstance();
        app.setUserInfo(new Gson().fromJson("{\"userId\":10001,\"nickName\":\"Steve\"}", UserInfo.class));
        app.setLoggedIn(true);
        // This token is not one the seeded server issued, so the start-up check must sign the user
        // out and reset the login id to -1.
        app.setCookies(Collections.singletonMap("selbezoToken", "expired"));

        start();
        new Answer<Object>().await(() -> !app.isLoggedIn());
        assertEquals(-1L, app.getLoginUserId());
    }

    @Test
    public void aSignedInUsersFirstVisitOfTheDayIsToldAndKept() throws Exception {
        MyApplication app = MyApplication.getInstance();
        // Unlike the previous case, signIn registers user 10001 with the server first and
        // cookies() supplies its session, so the user must stay signed in.
        signIn(10001);
        app.setUserInfo(new Gson().fromJson("{\"userId\":10001,\"nickName\":\"Steve\"}", UserInfo.class));
        app.setLoggedIn(true);
        app.setCookies(cookies());

        MainActivity main = start();
        // The pattern yyyy-M-d pads neither month nor day with zeros, matching the
        // first_enter_date value the screen stores.
        String today = new java.text.SimpleDateFormat("yyyy-M-d").format(new java.util.Date());
        android.content.SharedPreferences kept = main.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        new Answer<Object>().await(() -> today.equals(kept.getString("first_enter_date", null)));
        assertEquals("经验+1", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(app.isLoggedIn());
    }

    @Test
    public void aTabTapsEventReachesTheStatisticsServer() throws Exception {
        String endpoint = StatisticsConfig.DEFAULT_ENDPOINT;
        // Redirects the statistics SDK's static endpoint to the local server; the finally block
        // restores it so later tests report to the default again.
        StatisticsConfig.DEFAULT_ENDPOINT = server.base() + "/statistics/report";
        try {
            MainActivity main = start();
            // the statistics SDK is set up by a start task; an event before it is dropped
            new Answer<Object>().await(MyApplication.getInstance()::isReady);
            main.findViewById(R.id.community_layout).performClick();
            // the reports go up every few seconds
            new Answer<Object>().await(() -> {
                // Each poll advances the looper 1 s so the periodic upload can fire, then looks in
                // the server's store for an event with eid click_community.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return server.store.first("statistics", o -> o.has("eid") && o.get("eid").getAsString().equals("click_community")) != null;
            });
        } finally {
            StatisticsConfig.DEFAULT_ENDPOINT = endpoint;
        }
    }
}
