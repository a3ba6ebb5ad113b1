/*
 * Runs the SDK's API client against a local MockWebServer whose URL is set as the server host, so
 * each request can be read back and each answer scripted. setUp starts the server, points the
 * runtime at it, sets the key and secret, and stores a user token in shared preferences, which the
 * client sends as a header. One test checks a search request's method, path, body, headers and
 * HMAC signature, along with the parsed reply. The other test checks that an error status or a
 * body that is not JSON gives null.
 */
package com.norratia.android.server.api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norratia.android.Norratia;
import com.norratia.android.NorratiaMetadata;
import com.norratia.android.NorratiaRuntime;
import com.norratia.android.NorratiaSortModel;
import com.norratia.android.NorratiaTag;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.SearchVideosResultModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.metadata.MetadataFacet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The SDK's server API client: requests go to the host setting, signed, and answers are read. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // The server is started before its URL is handed to setServerHost, so that URL carries the
        // port the server listens on.
        server.start();
        NorratiaRuntime.init(RuntimeEnvironment.getApplication());
        NorratiaRuntime.setServerHost(server.url("/").toString());
        Norratia.initKeyAndSecret("dev-key", "dev-secret", "app");
        // commit() writes synchronously, so the token is stored before any request reads it.
        Norratia.getSharedPreferences().edit().putString("NorratiaAuthToken", "user-1-token").commit();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void searchIsSignedAndSentToTheServerSettingAndItsFacetsAreRead() throws Exception {
        // Enqueued responses are served in order, one per request, so this body answers the single
        // search call.
        server.enqueue(new MockResponse().setBody("{\"status\":{\"status_code\":0,\"status_reason\":\"OK\"},"
                + "\"response\":{\"videos\":[{\"video_id\":\"v1\",\"title\":\"Creeper run\"}],\"next_page\":\"3\","
                + "\"metadata_facets\":[{\"type\":\"STRING\",\"key\":\"tags\",\"values\":[{\"value\":\"pvp\",\"count\":4}]}]}}"));
        List<NorratiaMetadata> tags = new ArrayList<NorratiaMetadata>();
        tags.add(new NorratiaTag("pvp"));

        // "2" is the page cursor passed in, and the scripted reply gives "3" as the next page.
        GenericResponseModel<SearchVideosResultModel> answer = ApiClient.searchVideos("creeper", NorratiaSortModel.RECENT, tags, "2");

        // takeRequest returns the request the server has already received during searchVideos.
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/api/videos/search", request.getPath());
        String body = request.getBody().readUtf8();
        assertTrue(body, body.contains("\"query\":\"creeper\"") && body.contains("\"sort\":\"RECENT\"")
                && body.contains("\"key\":\"tags\"") && body.contains("\"value\":\"pvp\""));
        assertEquals("user-1-token", request.getHeader("user-token"));
        // HMAC-SHA256 with the secret over key, user token, device token and body, as 64 hex digits
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("dev-secret".getBytes("UTF-8"), "HmacSHA256"));
        byte[] expected = mac.doFinal(("dev-key" + "user-1-token" + request.getHeader("device-token") + body).getBytes("UTF-8"));
        // BigInteger(1, bytes) reads the digest as a positive number, and %064x pads it with
        // leading zeros. A digest whose first byte is below 0x10 therefore still gives 64 hex
        // digits, like the header.
        assertEquals(String.format("%064x", new BigInteger(1, expected)), request.getHeader("signature"));

        // status_code 0 in the reply is expected to be read as ERROR_CODE_OK.
        assertEquals(StatusModel.ERROR_CODE_OK, answer.status);
        assertEquals("v1", answer.response.videos.get(0).video_id);
        assertEquals("3", answer.response.next_page);
        // The facet's value type is a wildcard here; only the value string and its count are
        // checked.
        MetadataFacet<?> facet = answer.response.metadata_facets.get(0);
        assertEquals("pvp", facet.values.get(0).value);
        assertEquals(4, facet.values.get(0).count);
    }

    @Test
    public void aFailedOrUnreadableAnswerGivesNull() {
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{}"));
        // An HTTP 500 answer makes the feed call return null instead of a model.
        assertNull(ApiClient.fetchVideoFeed(com.norratia.android.server.request.FeedType.RECENT, null));
        server.enqueue(new MockResponse().setBody("not json"));
        // A 200 answer with a body that is not JSON also gives null, so a parse failure is not
        // thrown to the caller.
        assertNull(ApiClient.fetchVideoFeed(com.norratia.android.server.request.FeedType.RECENT, null));
    }
}
