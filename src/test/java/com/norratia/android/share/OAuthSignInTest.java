/*
 * Drives share-platform sign-in through the SDK activity, with both the server host and the OAuth
 * host set to one MockWebServer. Its dispatcher keeps the last request for each path and answers
 * the token, user-info and request-token paths. Each test starts a target's login, polls the main
 * looper until the login fragment is added, and reads the URL its web view loaded. Where a test
 * needs it, it then hands the web view client the callback URL the platform would redirect to. The
 * tests check what reached the token endpoint, what the auth center and stored token hold, and,
 * for the request-token flow, recompute the HMAC-SHA1 signature.
 */
package com.norratia.android.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.webkit.WebView;

import app.media.util.MediaUtils;

import com.norratia.android.Norratia;
import com.norratia.android.NorratiaRuntime;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.fragment.OAuthLoginFragment;
import com.norratia.android.ui.views.CustomWebView;
import com.norratia.oauth.utils.UrlCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Signing in to a share platform from the SDK's screens: the login page, the token request, the
 * user name and the credentials kept. The platform's sign-in is answered by a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthSignInTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * The dispatcher runs on the server's threads while the test thread reads, hence a concurrent
     * map. Only the latest request for each path is kept.
     */
    private final Map<String, RecordedRequest> requests = new ConcurrentHashMap<String, RecordedRequest>();
    /**
     * This field is not final so a test can swap the token reply before login; the dispatcher
     * reads it each time a request arrives.
     */
    private String tokenAnswer = "{\"access_token\":\"tok\",\"refresh_token\":\"ref\",\"expires_in\":3600}";
    private NorratiaActivity activity;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The query is cut off so that, for example, the user-info GET with an
                // access_token query still matches its bare path.
                String path = request.getPath().split("\\?")[0];
                requests.put(path, request);
                if (path.equals("/o/oauth2/token")) {
                    return new MockResponse().setBody(tokenAnswer);
                } else if (path.equals("/oauth2/v3/userinfo")) {
                    return new MockResponse().setBody("{\"name\":\"Ann\"}");
                } else if (path.equals("/oauth/request_token")) {
                    return new MockResponse().setBody("oauth_token=rt&oauth_token_secret=rts&oauth_callback_confirmed=true");
                }
                // Any path not scripted above gets a 404.
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        NorratiaRuntime.init(RuntimeEnvironment.getApplication());
        NorratiaRuntime.setServerHost(server.url("/").toString());
        // The OAuth host points at the same server, so login pages and token calls go to the local
        // dispatcher.
        NorratiaRuntime.setOAuthHost(server.url("/").toString());
        Norratia.initKeyAndSecret("dev-key", "dev-secret", "app");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NorratiaActivity.class).putExtra("mode", NorratiaActivity.WATCH_ONLY_MODE);
        // setup() takes the activity through create, start and resume, so its fragment manager is
        // ready for the login screen.
        activity = Robolectric.buildActivity(NorratiaActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Returns the first added login fragment, or null. The isAdded check skips fragments the
     * manager still lists after they were removed.
     */
    private OAuthLoginFragment shownLogin() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof OAuthLoginFragment && f.isAdded()) {
                return (OAuthLoginFragment) f;
            }
        }
        return null;
    }

    private OAuthLoginFragment loginScreen() throws Exception {
        // The login fragment is added asynchronously, so this polls until it is there.
        waitFor(() -> shownLogin() != null);
        return shownLogin();
    }

    private WebView webView(OAuthLoginFragment login) {
        // The login layout wraps the WebView in a CustomWebView, which is looked up by resource
        // name.
        return ((CustomWebView) login.getView().findViewById(MediaUtils.getResourceId("id", "webView"))).getWebView();
    }

    /**
     * Polls up to 250 times, 20 ms apart (about 5 s), idling the main looper each round so posted
     * UI work runs. It checks the condition before each sleep and returns silently on timeout,
     * leaving the following asserts to fail.
     */
    private void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void youTubeSignInTradesTheCodeAndKeepsTheCredentials() throws Exception {
        new YouTubeTarget().login(activity);
        OAuthLoginFragment login = loginScreen();
        WebView web = webView(login);
        String page = shadowOf(web).getLastLoadedUrl();
        // The expected page starts with the auth path on the OAuth host, a code response type, the
        // key as client id and the percent-encoded callback URL. Only the prefix is compared, so
        // later parameters may vary.
        assertTrue(page, page.startsWith(server.url("/o/oauth2/auth").toString() + "?response_type=code&client_id=dev-key"
                + "&redirect_uri=" + UrlCodec.encode("norratia-oauth://callback/youtube")));

        // true means the client intercepted the callback instead of loading it; the code "abc" in
        // it starts the token exchange.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "norratia-oauth://callback/youtube?code=abc"));
        // The connection shows up only after the token and user-info calls have finished in the
        // background, so this waits on it.
        waitFor(() -> Norratia.getAuthCenter().isConnected("YouTube"));

        String tokenRequest = requests.get("/o/oauth2/token").getBody().readUtf8();
        // The code is traded with the authorization_code grant, and the secret is sent in the form
        // body as client_secret.
        assertTrue(tokenRequest, tokenRequest.contains("code=abc") && tokenRequest.contains("grant_type=authorization_code")
                && tokenRequest.contains("client_secret=dev-secret"));
        // The user-info call carries the new access token in its query; the dispatcher stored it
        // under the path without that query.
        assertTrue(requests.get("/oauth2/v3/userinfo").getPath().contains("access_token=tok"));
        assertEquals("Ann", Norratia.getAuthCenter().getUsername("YouTube"));
        assertEquals("tok", YouTubeTarget.getStoredToken().getToken());
        assertEquals("ref", YouTubeTarget.getStoredToken().getRefreshToken());
        // After a successful sign-in the login screen is expected to close by itself.
        waitFor(() -> shownLogin() == null);
        assertNull(shownLogin());

        // Logging out is expected to drop both the connection and the stored token.
        new YouTubeTarget().logout();
        assertFalse(Norratia.getAuthCenter().isConnected("YouTube"));
        assertNull(YouTubeTarget.getStoredToken());
    }

    @Test
    public void aMailLinkOnTheSignInPageGoesToTheMailApp() throws Exception {
        // The OAuth host is set again here, as a loopback IP address with the server's port.
        NorratiaRuntime.setOAuthHost("http://127.0.0.1:" + server.getPort() + "/");
        new YouTubeTarget().login(activity);
        OAuthLoginFragment login = loginScreen();
        WebView web = webView(login);
        // A mail link is intercepted rather than loaded in the web view, and it is handed on as an
        // ACTION_VIEW intent with the same data.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@example.com"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:help@example.com", mail.getDataString());
    }

    @Test
    public void anAnswerWithoutATokenKeepsNothing() throws Exception {
        // This token reply carries an error and no access_token.
        tokenAnswer = "{\"error\":\"invalid_grant\"}";
        new YouTubeTarget().login(activity);
        OAuthLoginFragment login = loginScreen();
        WebView web = webView(login);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "norratia-oauth://callback/youtube?code=bad");
        // Waiting for both the token request and the closed login screen ensures the failed
        // exchange has run to its end before anything is checked.
        waitFor(() -> requests.containsKey("/o/oauth2/token") && shownLogin() == null);

        assertFalse(Norratia.getAuthCenter().isConnected("YouTube"));
        assertNull(YouTubeTarget.getStoredToken());
    }

    @Test
    public void twitterSignInAsksASignedRequestTokenFirst() throws Exception {
        // This target uses a request token: the token is fetched first, and then the authorize
        // page is loaded with it.
        new TwitterTarget().login(activity);
        OAuthLoginFragment login = loginScreen();
        // "rt" is the oauth_token from the dispatcher's request-token reply.
        assertEquals(server.url("/oauth/authorize").toString() + "?oauth_token=rt", shadowOf(webView(login)).getLastLoadedUrl());

        String header = requests.get("/oauth/request_token").getHeader("Authorization");
        // A TreeMap keeps the parameters sorted by name, which is the order the OAuth 1 signature
        // base string needs.
        Map<String, String> oauth = new TreeMap<String, String>();
        // The header is "OAuth " followed by key="value" pairs joined by ", ". Splitting with a
        // limit of 2 keeps any '=' inside a value, and the quotes are stripped before decoding.
        for (String part : header.substring("OAuth ".length()).split(", ")) {
            String[] kv = part.split("=", 2);
            oauth.put(UrlCodec.decode(kv[0]), UrlCodec.decode(kv[1].replace("\"", "")));
        }
        assertEquals("HMAC-SHA1", oauth.get("oauth_signature_method"));
        assertEquals("norratia-oauth://callback/twitter", oauth.get("oauth_callback"));
        // The signature is taken out because it is not one of the signed parameters.
        String signature = oauth.remove("oauth_signature");
        StringBuilder params = new StringBuilder();
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            params.append(params.length() > 0 ? "&" : "").append(UrlCodec.encode(e.getKey())).append('=').append(UrlCodec.encode(e.getValue()));
        }
        // The base string joins the method, the encoded request-token URL and the encoded
        // parameter string with '&'. The signature is expected over the platform's own URL, even
        // though the request went to the local OAuth host.
        String base = "POST&" + UrlCodec.encode("https://api.twitter.com/oauth/request_token") + "&" + UrlCodec.encode(params.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        // The key is the secret followed by '&' and an empty token secret, since no token exists
        // yet at this step.
        mac.init(new SecretKeySpec("dev-secret&".getBytes("UTF-8"), "HmacSHA1"));
        // NO_WRAP leaves out line breaks, so the encoded text can equal the decoded header value
        // exactly.
        assertEquals(Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP), signature);
    }
}
