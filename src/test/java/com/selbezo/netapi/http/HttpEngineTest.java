/*
 * Exercises HttpEngine against the local ServerRule server: decoding answers into ApiResponse,
 * form posts with cookies, null results for HTTP errors and empty bodies, and how buildUrl picks a
 * host. buildUrl chooses the host from the path prefix and the static NetToolUtil.channel, which
 * the debug test changes and the @After method sets back to "official". The last two tests go
 * through UserApiImpl, whose login host answers in plain JSON, sets cookies and falls back to a
 * second host when the first gives an empty body.
 */
package com.selbezo.netapi.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.reflect.TypeToken;
import com.selbezo.model.result.AdResult;
import com.selbezo.model.entity.loginentity.LoginRespone;
import com.selbezo.netapi.impl.AdApiImpl;
import com.selbezo.netapi.impl.UserApiImpl;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.NetToolUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HttpEngine: the server's JSON read into ApiResponse, the hosts it picks, and its failures. */
@RunWith(RobolectricTestRunner.class)
public class HttpEngineTest {

    @Rule
    public final ServerRule server = new ServerRule();

    /**
     * The result is read as a generic map, so these tests need no model class.
     */
    private final Type type = new TypeToken<ApiResponse<Map<String, Object>>>() {
    }.getType();

    @After
    public void formalChannel() {
        // channel is static, so it is reset after every test to keep later tests on the formal
        // host rules.
        NetToolUtil.channel = "official";
    }

    @Test
    public void readsTheServersAnswerIntoApiResponse() throws Exception {
        server.answer("{\"code\":200,\"msg\":\"ok\",\"result\":{\"title\":\"Sky\"}}");

        // The relative path gains the /api/m/mc/v6 prefix and a t= query parameter; no parameters
        // are passed.
        ApiResponse<Map<String, Object>> response = HttpEngine.getInstance().getJson("/ads/5/listv2_cache.html", null, type);

        assertTrue(response.isSuccess());
        assertEquals("ok", response.getMsg());
        assertEquals("Sky", response.getResult().get("title"));
        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        assertTrue(request.getPath(), request.getPath().startsWith("/api/m/mc/v6/ads/5/listv2_cache.html?t="));
    }

    @Test
    public void anotherCodeIsNoSuccessAndKeepsTheServersMessage() throws Exception {
        server.answer("{\"code\":403,\"msg\":\"denied\"}");

        ApiResponse<Map<String, Object>> response = HttpEngine.getInstance().getJson("/ads/5/listv2_cache.html", null, type);

        assertFalse(response.isSuccess());
        assertEquals(403, response.getCode());
        assertEquals("denied", response.getMsg());
    }

    @Test
    public void anHttpErrorOrAnEmptyBodyGivesNoResponse() throws Exception {
        // The two queued responses are used in order: the first call gets the 500, the second the
        // empty body.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody(""));

        assertNull(HttpEngine.getInstance().getJson("/ads/5/listv2_cache.html", null, type));
        assertNull(HttpEngine.getInstance().getJson("/ads/5/listv2_cache.html", null, type));
    }

    @Test
    public void anUnreadableAnswerBecomesTheConnectionError() {
        server.answer("not json");

        ApiResponse<AdResult> response = new AdApiImpl().getCommunityAdInfo(5);

        // AdApiImpl turns an unreadable body into a response with code 502 instead of null.
        assertEquals(502, response.getCode());
    }

    @Test
    public void postSendsTheFormAndTheCookies() throws Exception {
        server.answer("{\"code\":200}");

        // The map becomes the form body and the cookie map the Cookie header.
        HttpEngine.getInstance().postJson("/tieba/tie/store", java.util.Collections.singletonMap("tieId", "9"), type,
                java.util.Collections.singletonMap("sid", "abc"));

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertTrue(request.getBody().readUtf8().contains("tieId=9"));
        assertTrue(request.getHeader("Cookie").contains("sid=abc"));
    }

    @Test
    public void theDebugChannelGoesToTheStagingHosts() {
        NetToolUtil.channel = NetToolUtil.debugChannel;
        assertTrue(HttpEngine.buildUrl("/ads/1.html").startsWith("http://service-staging.example/api/m/mc/v6/ads/1.html?t="));
        // Paths under /tip go to the billing host in the debug channel as well.
        assertTrue(HttpEngine.buildUrl("/tip/user/myTip.html").startsWith("http://billing-staging.example/api/m/mc/v6/tip/"));
    }

    @Test
    public void theFormalChannelPicksTheHostByPath() {
        // Host by path prefix: /tip to billing, /pay to the gateway, /vip to account, /userDl to
        // core, anything else to general.
        assertTrue(HttpEngine.buildUrl("/tip/a.html").startsWith("https://billing.example/api/m/mc/v6/tip/a.html?t="));
        assertTrue(HttpEngine.buildUrl("/pay/order").startsWith("https://billing-gateway.example/"));
        assertTrue(HttpEngine.buildUrl("/vip/info").startsWith("http://account.service.example/"));
        assertTrue(HttpEngine.buildUrl("/userDl/download/4-0.html").startsWith("http://core.service.example/"));
        assertTrue(HttpEngine.buildUrl("/ads/1.html").startsWith("http://general.service.example/"));
        // When the path already has a query, t is joined with & instead of ?.
        assertTrue(HttpEngine.buildUrl("/x.html?a=1").contains("/x.html?a=1&t="));
        // An absolute URL comes back unchanged, with no prefix and no t parameter.
        assertEquals("http://other.example/x", HttpEngine.buildUrl("http://other.example/x"));
    }

    @Test
    public void theAccountHostAnswersInPlainJsonAndItsCookiesAreKept() throws Exception {
        // enqueue sends the body as it stands, since this host's reply is plain JSON; the
        // Set-Cookie value is copied into the caller's map.
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "sid=s1; Path=/").setBody("{\"code\":200,\"msg\":\"ok\"}"));
        Map<String, String> cookies = new HashMap<String, String>();

        LoginRespone answer = new UserApiImpl().loginByType(11, cookies, "userName", "steve", "password", "pw");

        assertEquals(200, answer.getCode());
        assertEquals("s1", cookies.get("sid"));
        RecordedRequest request = server.takeRequest();
        // Login uses the v7 prefix, not v6.
        assertTrue(request.getPath(), request.getPath().startsWith("/api/m/mc/v7/user/login?t="));
        assertTrue(request.getBody().readUtf8().contains("userName=steve"));
    }

    @Test
    public void whenTheAccountHostSaysNothingTheFallbackHostIsThisMachineToo() throws Exception {
        // The empty first reply makes the call retry on the fallback host, which while serverHost
        // is set is this same server; the second reply is coded like the main host's.
        server.enqueue(new MockResponse().setBody(""));
        server.answer("{\"code\":200,\"msg\":\"ok\"}");

        LoginRespone answer = new UserApiImpl().loginByType(11, new HashMap<String, String>(), "userName", "steve");

        assertEquals(200, answer.getCode());
        assertEquals(2, server.getRequestCount());
        server.takeRequest();
        assertTrue(server.takeRequest().getPath().startsWith("/api/m/mc/v7/user/login?t="));
    }
}
