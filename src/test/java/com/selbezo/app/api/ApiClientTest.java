/*
 * Checks that ApiClient calls reach a mock web server, that JSON answers become typed results or
 * error callbacks, and that callbacks run on the main looper thread. ServerRule supplies the
 * server, queues answers and records requests. Each test queues answers, makes a call, waits with
 * waitFor until its callback has filled a list, and then checks the result and the recorded
 * request.
 */
package com.selbezo.app.api;

import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.community.ForumList;
import com.selbezo.model.entity.resource.ResourceReviewListEntity;
import com.selbezo.netapi.http.ServerRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ApiClient: a screen's call reaches the server off the main thread and answers on it. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Rule
    public final ServerRule server = new ServerRule();

    /**
     * Filled by the callback from callback(): a ForumList on success, or "code message" on error,
     * so one list serves both outcomes.
     */
    private final List<Object> answers = new ArrayList<Object>();
    /**
     * The thread that ran the last callback, compared with the main looper's thread.
     */
    private Thread answeredOn;

    private ApiCallback2<ForumList> callback() {
        return new ApiCallback2<ForumList>() {
            @Override
            public void onSuccess(ForumList result) {
                answers.add(result);
                answeredOn = Thread.currentThread();
            }

            @Override
            public void onError(int code, String msg) {
                answers.add(code + " " + msg);
                answeredOn = Thread.currentThread();
            }
        };
    }

    @Test
    public void theForumListComesFromTheServerOnTheMainThread() throws Exception {
        // Code 200 with a result object is the success shape, and its items become
        // ForumList.items.
        server.answer("{\"code\":200,\"result\":{\"items\":[{\"id\":7,\"name\":\"Maps\"}]}}");

        ApiClient.getCommunityApi().getForumList(1, 20, callback());
        waitFor(() -> !answers.isEmpty());

        ForumList list = (ForumList) answers.get(0);
        assertEquals(7, list.items.get(0).id);
        assertEquals("Maps", list.items.get(0).name);
        // assertSame compares thread identity, so a callback run on any worker thread fails here.
        assertSame(Looper.getMainLooper().getThread(), answeredOn);
        RecordedRequest request = server.takeRequest();
        // startsWith leaves any query string after the path unchecked. The page 1 and size 20
        // arguments are written into the path itself.
        assertTrue(request.getPath(), request.getPath().startsWith("/api/m/mc/v6/tieba/list-1-20.html"));
    }

    @Test
    public void aRefusalReachesTheCallbackWithTheServersCodeAndMessage() throws Exception {
        // A body code other than 200 goes to onError with that code and msg, not to onSuccess.
        server.answer("{\"code\":401,\"msg\":\"login first\"}");

        ApiClient.getInstance().getForumList(1, 20, callback());
        waitFor(() -> !answers.isEmpty());

        assertEquals("401 login first", answers.get(0));
    }

    @Test
    public void noAnswerIsTheConnectionError() throws Exception {
        // An HTTP 500 with no JSON body is reported as 502 with the client's own fixed message,
        // not with the server's status.
        server.enqueue(new MockResponse().setResponseCode(500));
        final List<String> errors = new ArrayList<String>();

        ApiClient.getInstance().getLatestReviewList(2, 20, 1, new ApiCallback2<ResourceReviewListEntity>() {
            @Override
            public void onError(int code, String msg) {
                errors.add(code + " " + msg);
            }
        });
        waitFor(() -> !errors.isEmpty());

        assertEquals("502 连接服务器失败", errors.get(0));
    }

    @Test
    public void favouritesAreAddedCheckedAndRemovedEachAtItsOwnAddress() throws Exception {
        final List<JSONObject> done = new ArrayList<JSONObject>();
        ApiCallback2<JSONObject> callback = new ApiCallback2<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                done.add(result);
            }
        };
        // One answer for each of the three calls, all queued before any call is made. The server
        // hands them out in order.
        for (int i = 0; i < 3; i++) {
            server.answer("{\"code\":200,\"result\":{}}");
        }
        Map<String, String> cookies = Collections.singletonMap("sid", "abc");

        // Each call waits for its callback before the next starts, so takeRequest below returns
        // add, check and remove in that order.
        ApiClient.getFavoriteApi().addFavorite(cookies, "tok", 9L, "42", "1", "4", callback);
        waitFor(() -> done.size() == 1);
        ApiClient.getFavoriteApi().checkFavorite(cookies, "tok", 9L, "42", "1", callback);
        waitFor(() -> done.size() == 2);
        ApiClient.getFavoriteApi().removeFavorite(cookies, "tok", 9L, "42", "1", callback);
        waitFor(() -> done.size() == 3);

        RecordedRequest add = server.takeRequest();
        // The string arguments appear in the query as oid=42 and sot=4, with ot and pt both 1.
        assertTrue(add.getPath(), add.getPath().startsWith("/api/m/mc/v6/userStore/add?ot=1&pt=1&oid=42&sot=4"));
        // The token travels as a form field in the request body, while the cookie map becomes the
        // Cookie header.
        assertTrue(add.getBody().readUtf8().contains("accessToken=tok"));
        assertEquals("sid=abc", add.getHeader("Cookie"));
        assertTrue(server.takeRequest().getPath().startsWith("/api/m/mc/v6/userStore/checkUserStore_json?ot=1&pt=1&oid=42"));
        assertTrue(server.takeRequest().getPath().startsWith("/api/m/mc/v6/userStore/delete?ot=1&pt=1&oid=42"));
    }
}
