/*
 * Calls RewardApi.checkCanBeReward against the local ServerRule server and checks four things: the
 * parsed CanBeRewardResult, the request path built from the user id, failure reports for a non-200
 * code and for a stopped server, and that a callback whose shouldCancel returns true stops the
 * call before any request. Each answer goes into answers, and ServerRule.waitFor runs the main
 * looper until it appears.
 */
package com.selbezo.netapi;

import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selbezo.model.entity.reward.CanBeRewardResult;
import com.selbezo.netapi.http.ServerRule;
import com.selbezo.netapi.response.RewardCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reward requests: the screens' calls reach the tip server and answer through RewardCallback. */
@RunWith(RobolectricTestRunner.class)
public class RewardApiTest {

    @Rule
    public final ServerRule server = new ServerRule();

    private final List<Object> answers = new ArrayList<Object>();

    /**
     * Both outcomes go into answers: the result object on success, or "code message" on failure.
     */
    private RewardCallback<CanBeRewardResult> callback() {
        return new RewardCallback<CanBeRewardResult>() {
            @Override
            public void onApiSuccess(CanBeRewardResult result) {
                answers.add(result);
            }

            @Override
            public void onFailure(int code, String msg) {
                answers.add(code + " " + msg);
            }
        };
    }

    @Test
    public void whetherAUserCanBeTippedComesFromTheServer() throws Exception {
        server.answer("{\"code\":200,\"result\":{\"item\":{\"orderCount\":3}}}");

        // The user id 42 ends up in the path as userTip-42.html.
        RewardApi.getInstance().checkCanBeReward(Collections.singletonMap("sid", "abc"), 42L, callback());
        waitFor(() -> !answers.isEmpty());

        assertEquals(3, ((CanBeRewardResult) answers.get(0)).item.orderCount);
        RecordedRequest request = server.takeRequest();
        // The path is also the failure message, so a wrong URL shows in the test report.
        assertTrue(request.getPath(), request.getPath().startsWith("/api/m/mc/v6/tip/user/userTip-42.html"));
    }

    @Test
    public void theUsersWhoTippedComeWithTheirNicknames() throws Exception {
        server.answer("{\"code\":200,\"result\":{\"item\":{\"orderCount\":1,\"orderUsers\":[{\"userId\":8,\"nickName\":\"Alex\",\"avatarUrl\":\"\"}]}}}");

        RewardApi.getInstance().checkCanBeReward(Collections.singletonMap("sid", "abc"), 42L, callback());
        waitFor(() -> !answers.isEmpty());

        assertEquals("Alex", ((CanBeRewardResult) answers.get(0)).item.orderUsers.get(0).nickName);
    }

    @Test
    public void aRefusalOrNoAnswerFailsTheCall() throws Exception {
        server.answer("{\"code\":300,\"msg\":\"not allowed\"}");
        RewardApi.getInstance().checkCanBeReward(Collections.singletonMap("sid", "abc"), 42L, callback());
        // Waiting on the exact count keeps the first answer apart from the second call's.
        waitFor(() -> answers.size() == 1);
        assertEquals("300 not allowed", answers.get(0));

        // With the server stopped, the next call cannot connect and fails with code 0 and a fixed
        // error text.
        server.shutdown();
        RewardApi.getInstance().checkCanBeReward(Collections.singletonMap("sid", "abc"), 42L, callback());
        waitFor(() -> answers.size() == 2);
        assertEquals("0 出现错误！", answers.get(1));
    }

    @Test
    public void aCancelledCallbackHearsNothing() throws Exception {
        server.answer("{\"code\":200,\"result\":{}}");
        final boolean[] asked = new boolean[1];
        // This callback overrides onLoaded rather than onApiSuccess, so nothing but cancellation
        // should keep it silent.
        RewardApi.getInstance().checkCanBeReward(Collections.singletonMap("sid", "abc"), 42L, new RewardCallback<CanBeRewardResult>() {
            @Override
            public boolean shouldCancel() {
                asked[0] = true;
                return true;
            }

            @Override
            public void onLoaded(CanBeRewardResult result) {
                answers.add(result);
            }
        });
        waitFor(() -> asked[0]);
        // The extra sleep and idle give any late delivery time to land before the assertions.
        Thread.sleep(200);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        assertTrue(answers.isEmpty());
        // No request reached the server, so cancellation is checked before sending; the queued
        // answer stays unused.
        assertEquals(0, server.getRequestCount());
    }
}
