/*
 * Tests the share flow of a recorded clip from the share screen to the server. A ready ClipSet is
 * placed in Norratia's static share slot, NorratiaActivity is opened, a title is typed and the
 * share button pressed. The UploadService intent that results is then run directly against a
 * MockWebServer, whose dispatcher records the last request on each path. Reserve answers with
 * video id srv1, or 500 when reserveFails is set; the file and shares paths answer OK, and
 * anything else gets 404. Tests check the serialized upload model, the three requests, the
 * button's state during and after the upload, the screen with no clip, a refused reservation, and
 * the order of LINE and email sharing.
 */
package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.EditText;

import app.media.util.MediaUtils;
import app.media.util.Mp4Clips;

import com.google.gson.Gson;
import com.norratia.android.core.ClipSet;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.server.model.sdk.UploadIntentModel;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.fragment.ShareFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The share screen of a recorded clip: its title and the platform the user turned on go to
 * UploadService, which reserves the video on the SDK's server, sends the file and asks for the
 * shares; the screen follows the upload.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareUploadTest {
    /**
     * The start of a JSON body with status code 0, left unclosed so each answer can either add a
     * response object or just close it.
     */
    private static final String OK = "{\"status\":{\"status_code\":0,\"status_reason\":\"OK\"}";
    private final MockWebServer server = new MockWebServer();
    /**
     * Keeps the last request on each path, without its query string; a concurrent map because the
     * server thread writes while the test thread reads.
     */
    private final Map<String, RecordedRequest> requests = new ConcurrentHashMap<String, RecordedRequest>();
    private boolean reserveFails;
    private File video;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The query string is dropped, so the checks below match whatever query the client
                // adds.
                String path = request.getPath().split("\\?")[0];
                requests.put(path, request);
                if (path.equals("/api/videos/reserve")) {
                    // Returns 500 when reserveFails is set, otherwise OK with video_id srv1, the
                    // id that the file and shares paths below expect.
                    return reserveFails ? new MockResponse().setResponseCode(500)
                            : new MockResponse().setBody(OK + ",\"response\":{\"video_id\":\"srv1\"}}");
                }
                if (path.equals("/api/videos/srv1/file") || path.equals("/api/videos/srv1/shares")) {
                    return new MockResponse().setBody(OK + "}");
                }
                // Any other path, including one built from a different video id, gets a 404.
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        NorratiaRuntime.init(RuntimeEnvironment.getApplication());
        // Points the SDK at the mock server so the upload's requests reach the dispatcher; init
        // comes first, on the test application.
        NorratiaRuntime.setServerHost(server.url("/").toString());
        // clip-1 is the local id the upload model must carry.
        File dir = new File(MediaUtils.getCacheDir(), "clip-1");
        dir.mkdirs();
        ClipSet clip = new ClipSet("clip-1", dir.getAbsolutePath());
        video = clip.getOutputFile();
        // Writes 8 samples into the clip's output file; its length is later compared with the
        // uploaded body size.
        Mp4Clips.write(video, 8);
        // Marked ready so the share screen offers this clip.
        clip.ready = true;
        Norratia.setVideoToShare(clip);
        // signed in to YouTube, and YouTube turned on in the share screen
        Norratia.getSharedPreferences().edit().putBoolean("YouTube_connected", true).putString("youtube_token", "yt-token")
                .putBoolean("shareOnYouTube", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        // The share slot is static, so it is cleared to keep this clip out of the next test.
        Norratia.setVideoToShare(null);
        server.shutdown();
    }

    private ShareFragment shareScreen(NorratiaActivity activity) {
        // Fragments attach through the main looper, so the looper is drained up to 100 times while
        // the child fragments of each top-level fragment are searched for a ShareFragment with a
        // view; null if none appears.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment tabs : activity.getSupportFragmentManager().getFragments()) {
                for (Fragment page : tabs.getChildFragmentManager().getFragments()) {
                    if (page instanceof ShareFragment && page.getView() != null) {
                        return (ShareFragment) page;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Opens the share screen in DEFAULT_MODE, types the title and presses share; it hands the
     * activity back through opened[0] and returns the next service intent started on the
     * application.
     */
    private Intent shareWithTitle(String title, NorratiaActivity[] opened) {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), NorratiaActivity.class).putExtra("mode", NorratiaActivity.DEFAULT_MODE);
        NorratiaActivity activity = Robolectric.buildActivity(NorratiaActivity.class, start).setup().get();
        opened[0] = activity;
        ShareFragment share = shareScreen(activity);
        assertNotNull(share);
        ((EditText) share.getView().findViewById(MediaUtils.getResourceId("id", "title"))).setText(title);
        share.getView().findViewById(MediaUtils.getResourceId("id", "share")).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private static Button shareButton(NorratiaActivity activity) {
        return (Button) activity.findViewById(MediaUtils.getResourceId("id", "share"));
    }

    @Test
    public void sharingUploadsTheClipAndAsksForTheShares() throws Exception {
        NorratiaActivity[] activity = new NorratiaActivity[1];
        Intent upload = shareWithTitle("Creeper run", activity);
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        // The service intent carries the whole request as Gson JSON in the serialized extra.
        UploadIntentModel model = new Gson().fromJson(upload.getStringExtra("serialized"), UploadIntentModel.class);
        assertEquals("Creeper run", model.user_title);
        assertEquals("clip-1", model.local_id);
        assertEquals(ShareModel.Source.YOUTUBE, model.shares.get(0).source);
        assertEquals("yt-token", model.shares.get(0).access_token);
        // The button is disabled as soon as the upload is handed off.
        assertFalse(shareButton(activity[0]).isEnabled());

        UploadService service = Robolectric.setupService(UploadService.class);
        // The intent is handled directly on the test thread; draining the looper afterwards
        // delivers the service's updates to the screen.
        service.onHandleIntent(upload);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(requests.get("/api/videos/reserve").getBody().readUtf8().contains("\"title\":\"Creeper run\""));
        // The file request's body size must equal the clip's length in bytes.
        assertEquals(video.length(), requests.get("/api/videos/srv1/file").getBodySize());
        String shares = requests.get("/api/videos/srv1/shares").getBody().readUtf8();
        // The body is the failure message, so a mismatch shows what was sent.
        assertTrue(shares, shares.contains("\"source\":\"YOUTUBE\"") && shares.contains("\"access_token\":\"yt-token\""));
        // After a successful upload the button is enabled again and shows its normal share label.
        assertTrue(shareButton(activity[0]).isEnabled());
        assertEquals(RuntimeEnvironment.getApplication().getString(MediaUtils.getResourceId("string", "norratiaShareButton")),
                shareButton(activity[0]).getText().toString());
    }

    @Test
    public void withNoClipToShareTheShareScreenSaysSo() throws Exception {
        Norratia.setVideoToShare(null);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), NorratiaActivity.class).putExtra("mode", NorratiaActivity.DEFAULT_MODE);
        ActivityController<NorratiaActivity> screen = Robolectric.buildActivity(NorratiaActivity.class, start).setup();
        try {
            assertNotNull(shareScreen(screen.get()));
            // With no clip in the share slot, the button is disabled and its text says no video is
            // available.
            assertFalse(shareButton(screen.get()).isEnabled());
            assertEquals(RuntimeEnvironment.getApplication().getString(MediaUtils.getResourceId("string", "norratiaNoVideoAvailable")),
                    shareButton(screen.get()).getText().toString());
        } finally {
            // The activity is paused, stopped and destroyed even when an assertion fails.
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void aRefusedReservationSendsNoFileAndOffersARetry() throws Exception {
        // The reservation is answered with 500.
        reserveFails = true;
        NorratiaActivity[] activity = new NorratiaActivity[1];
        Intent upload = shareWithTitle("Second try", activity);

        UploadService service = Robolectric.setupService(UploadService.class);
        service.onHandleIntent(upload);
        shadowOf(Looper.getMainLooper()).idle();

        // Without a video id from the reservation, no file request is made.
        assertNull(requests.get("/api/videos/srv1/file"));
        assertTrue(shareButton(activity[0]).isEnabled());
        // The button is enabled again and shows the retry label.
        assertEquals(RuntimeEnvironment.getApplication().getString(MediaUtils.getResourceId("string", "norratiaRetry")),
                shareButton(activity[0]).getText().toString());
    }

    @Test
    public void aLineShareWaitsForTheEmailChooserToComeBack() throws Exception {
        // Only these two targets are offered; the finally block restores the four targets.
        NorratiaRuntime.setShareTargetIds(NorratiaRuntime.TARGET_LINE, NorratiaRuntime.TARGET_EMAIL);
        try {
            Intent start = new Intent(RuntimeEnvironment.getApplication(), NorratiaActivity.class).putExtra("mode", NorratiaActivity.DEFAULT_MODE);
            NorratiaActivity activity = Robolectric.buildActivity(NorratiaActivity.class, start).setup().get();
            ShareFragment share = shareScreen(activity);
            ShareModel line = new ShareModel();
            line.source = ShareModel.Source.LINE;
            ShareModel email = new ShareModel();
            email.source = ShareModel.Source.EMAIL;
            email.title = "Creeper run";
            // Calls shareTo directly with both sources and a message, without pressing the button.
            share.shareTo(java.util.Arrays.asList(line, email), "clip-1", "Watch http://v/1");

            org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            // The chooser is started for a result with request code 12345, and its returned result
            // resumes the LINE share.
            assertEquals(12345, chooser.requestCode);
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
            // the chooser only: the Line message waits
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
            // Nothing else has started yet: the LINE message waits for the chooser.
            assertNull(shadowOf(activity).getNextStartedActivity());

            // Returning RESULT_OK for the chooser and draining the looper lets the LINE message
            // start.
            shadowOf(activity).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, null);
            shadowOf(Looper.getMainLooper()).idle();
            Intent lineMessage = shadowOf(activity).getNextStartedActivity();
            assertEquals("line://msg/text/" + android.net.Uri.encode("Watch http://v/1"), lineMessage.getDataString());
        } finally {
            NorratiaRuntime.setShareTargetIds(NorratiaRuntime.TARGET_YOUTUBE, NorratiaRuntime.TARGET_FACEBOOK,
                    NorratiaRuntime.TARGET_TWITTER, NorratiaRuntime.TARGET_EMAIL);
        }
    }
}
