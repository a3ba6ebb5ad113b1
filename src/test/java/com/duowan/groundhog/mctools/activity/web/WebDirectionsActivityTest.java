/*
 * Tests WebDirectionsActivity as the article page. HeadlineNavigator starts the page with an
 * article id, title, cover and type. The page loads the article HTML and then injects the comments
 * by script, and it sends comments and likes to the account server. callPage reaches the
 * JavaScript interface that the activity registered on its WebView, and page reads the last HTML
 * loaded. The second test shows that a URL from another site closes the screen and opens outside
 * the app, while the app server's own page still loads with the bridge.
 */
package com.duowan.groundhog.mctools.activity.web;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.headlines.HeadlineNavigator;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

/**
 * A headline opened as the app's own article page: the article and its comments from the server,
 * a comment and a like sent from the page by the signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDirectionsActivityTest {

    /**
     * The rule's server serves the articles, users and comments seeded here, and it records the
     * comments and likes the page sends.
     */
    @Rule
    public AccountServer account = new AccountServer();

    /**
     * Calls a method on the object registered under the name mctools, as the page's script would.
     * It invokes the first public method with that name, so overloads are not told apart, and it
     * throws NoSuchMethodException if none matches.
     */
    private static void callPage(WebView web, String method, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("mctools");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.invoke(bridge, args);
                return;
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * Returns the HTML last passed to loadDataWithBaseURL, or an empty string before any load, so
     * waits can call contains without a null check.
     */
    private static String page(WebView web) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(web).getLastLoadDataWithBaseURL();
        return data == null ? "" : data.data;
    }

    @Test
    public void theArticleShowsWithItsCommentsAndTakesACommentAndALike() throws Throwable {
        // Article 7 has type 67, the same id and type passed to openWebDetail below.
        account.add("articles", "{\"id\":7,\"typeId\":67,\"title\":\"Redstone basics\","
                + "\"coverImage\":\"http://127.0.0.1/files/7.png\",\"content\":\"<p>Wire it up</p>\"}");
        account.add("users", "{\"userId\":43,\"token\":\"tok-43\",\"nickName\":\"Alex\"}");
        // The comment's objectId is the string 7 with subject type 1, which ties it to article 7.
        // Its author, user 43, is given a nickname so the comment shows a name.
        account.add("comments", "{\"objectId\":\"7\",\"commentSubjectType\":1,\"userId\":43,\"content\":\"Great read\"}");

        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        // the navigator lives as long as the process: one made in an earlier test holds that test's database
        HeadlineNavigator.instance = new HeadlineNavigator();
        // The navigator only records a started Intent on the feed activity, which is popped and
        // built next.
        HeadlineNavigator.getInstance().openWebDetail(feed, 7, "Redstone basics", "http://127.0.0.1/files/7.png", 67);
        Intent intent = shadowOf(feed).getNextStartedActivity();
        WebDirectionsActivity activity = Robolectric.buildActivity(WebDirectionsActivity.class, intent).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.web);

        // The article HTML arrives asynchronously through loadDataWithBaseURL.
        waitMain(() -> page(web).contains("Wire it up"));
        String html = page(web);
        assertTrue(html, html.contains("Redstone basics"));
        assertTrue(html, html.contains("http://127.0.0.1/files/7.png"));
        // the comments come after the text, put into the page by script
        waitMain(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("Great read"));
        String comments = shadowOf(web).getLastLoadedUrl();
        // The comments arrive as a javascript: URL that writes into the page's comment body.
        assertTrue(comments, comments.startsWith("javascript:") && comments.contains("Alex") && comments.contains("cmtsBody"));

        // The content is sent with surrounding spaces, and the stored comment must have them
        // trimmed.
        callPage(web, "postComment", "7", "  Nice one ");
        // The seeded comment sits at index 0, so the new one is at index 1 once the size reaches
        // 2.
        waitMain(() -> account.server.store.list("comments").size() == 2);
        JsonObject sent = account.server.store.list("comments").get(1);
        assertEquals("7", sent.get("objectId").getAsString());
        assertEquals("Nice one", sent.get("content").getAsString());
        // The comment is stored under the rule's signed-in user, whatever user wrote the seeded
        // comment.
        assertEquals(AccountServer.USER, sent.get("userId").getAsLong());

        activity.findViewById(R.id.like_layout).performClick();
        TextView likes = (TextView) activity.findViewById(R.id.like_tv);
        // The like count is updated from the server's answer, so the test waits for the text to
        // read 1.
        waitMain(() -> "1".equals(likes.getText().toString()));
        assertEquals("1", likes.getText().toString());
        JsonObject like = account.server.store.list("likes").get(0);
        // The like is stored with ot 2 and oid 7, both as strings.
        assertEquals("2", like.get("ot").getAsString());
        assertEquals("7", like.get("oid").getAsString());
    }

    @Test
    public void aPageOfAnotherSiteOpensOutsideTheBridgedView() {
        // A URL outside the app's server.
        String other = "https://news.other.example/story.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebDirectionsActivity.class)
                .putExtra("url", other).putExtra("objectId", "8").putExtra("news", true);
        WebDirectionsActivity activity = Robolectric.buildActivity(WebDirectionsActivity.class, intent).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.web);
        // A URL from another site is never loaded into the WebView.
        assertNull(shadowOf(web).getLastLoadedUrl());
        // the screen closes (the main screen opens under it), the page opens outside the app
        assertTrue(activity.isFinishing());
        // Skips explicit intents such as the main screen's; the first one without a component must
        // view the other site's URL.
        Intent outside = shadowOf(activity).getNextStartedActivity();
        while (outside != null && outside.getComponent() != null) outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(other, outside.getDataString());

        // a page of the app's own server still loads here, with its bridge
        String own = account.server.base() + "/files/story.html";
        // Reuses the same intent with url overwritten by the app server's address; the other
        // extras stay as before.
        activity = Robolectric.buildActivity(WebDirectionsActivity.class, intent.putExtra("url", own)).setup().get();
        web = (WebView) activity.findViewById(R.id.web);
        // The server's own page loads here, and the mctools bridge is registered.
        assertEquals(own, shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("mctools"));
    }
}
