/*
 * Runs the video SDK's own tasks and upload service against a LocalServer on a free port, with the
 * SDK's runtime pointed at it before each test. Tasks run on AsyncTask's thread pool. waitFor
 * polls while idling the main looper, so results delivered there reach the listeners, which write
 * into one-element arrays or lists that the test reads. signUp puts the returned token into the
 * SDK's shared preferences, so the last signUp decides who acts next; the final test shows that
 * without one nothing is stored. share writes a clip, runs the upload service, and then looks for
 * the clip in the feed by its title.
 */
package com.selbezo.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.gson.Gson;
import com.norratia.android.Norratia;
import com.norratia.android.NorratiaRuntime;
import com.norratia.android.UploadService;
import com.norratia.android.core.ClipSet;
import com.norratia.android.server.model.sdk.AuthTokenModel;
import com.norratia.android.server.model.sdk.CommentModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UploadIntentModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.server.request.FeedType;
import com.norratia.android.ui.tasks.CreateProfileTask;
import com.norratia.android.ui.tasks.LikeTask;
import com.norratia.android.ui.tasks.LoadCommentsTask;
import com.norratia.android.ui.tasks.PostCommentTask;
import com.norratia.android.ui.tasks.SignInTask;
import com.norratia.android.ui.tasks.VideoFeedTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The video SDK's server API answered by the server replacement, through the SDK's own tasks and upload service. */
@RunWith(RobolectricTestRunner.class)
public class VideoSdkServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and base() gives the address the SDK is
        // pointed at. The server keeps its files in the temporary folder, which goes away after
        // the test.
        server = LocalServer.start(0, null, tmp.newFolder("files"));
        NorratiaRuntime.init(RuntimeEnvironment.getApplication());
        NorratiaRuntime.setServerHost(server.base());
        Norratia.initKeyAndSecret("dev-key", "dev-secret", "app");
    }

    @After
    public void tearDown() {
        // Stopping the server lets setUp start each test against a fresh one.
        server.stop();
    }

    /**
     * Polls at most 200 times with a 20 ms sleep, about four seconds, idling the main looper each
     * round. On timeout it returns without failing, leaving the assertions that follow to fail.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Signs up through the profile screen's task; the token is kept as the SDK keeps it. */
    private String signUp(String name) throws Exception {
        // A one-element array lets the anonymous listener hand the token back. An error is stored
        // as text, so waitFor ends in either case, and the error text would then be kept as the
        // token.
        final String[] token = new String[1];
        new CreateProfileTask(new CreateProfileTask.CreateProfileListener() {
            public void onProfileCreated(UserModel user, String authToken) { token[0] = authToken; }
            public void onProfileError(StatusModel status) { token[0] = "error " + status.status_code; }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name, "secret1", name + "@example.com");
        waitFor(() -> token[0] != null);
        // commit() writes synchronously, so the token is in place before the caller starts its
        // next task.
        Norratia.getSharedPreferences().edit().putString("NorratiaAuthToken", token[0]).commit();
        return token[0];
    }

    /**
     * The task fills the videos list from the recent game feed. done is set on failure as well as
     * success, so a failed load returns whatever the list holds, possibly nothing.
     */
    private List<VideoModel> feed() throws Exception {
        List<VideoModel> videos = new ArrayList<VideoModel>();
        final boolean[] done = new boolean[1];
        VideoFeedTask task = new VideoFeedTask(videos, new VideoFeedTask.FeedListener() {
            public void onFeedSuccess(VideoFeedTask t, String nextPage, int total) { done[0] = true; }
            public void onFeedFailure(VideoFeedTask t, StatusModel status) { done[0] = true; }
        }, VideoFeedTask.FeedType.GAME, null, FeedType.RECENT, null, null);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor(() -> done[0]);
        return videos;
    }

    private VideoModel share(String title, byte[] clipBytes) throws Exception {
        // newFolder fails if the name already exists, so sharing the same title twice in one test
        // would fail here.
        File dir = tmp.newFolder("clip-" + title.hashCode());
        ClipSet clip = new ClipSet("clip-1", dir.getAbsolutePath());
        // The clip's bytes are written to the output file ClipSet names in that folder, and these
        // are the bytes later compared with what the server serves.
        Files.write(clip.getOutputFile().toPath(), clipBytes);
        UploadIntentModel model = new UploadIntentModel();
        model.local_id = "clip-1";
        model.video_directory = dir.getAbsolutePath();
        model.user_title = title;
        // The upload model travels as JSON in the "serialized" extra.
        Intent upload = new Intent(RuntimeEnvironment.getApplication(), UploadService.class)
                .putExtra("serialized", new Gson().toJson(model));
        // Robolectric calls handleIntent on the test thread, so the upload has finished before the
        // feed is read.
        Robolectric.buildIntentService(UploadService.class, upload).create().handleIntent();
        for (VideoModel v : feed()) {
            if (title.equals(v.title)) return v;
        }
        // null means no feed entry has this title, as happens when nobody is signed in.
        return null;
    }

    @Test
    public void aSharedClipIsListedInTheFeedWithItsAuthorAndItsFileIsServed() throws Exception {
        signUp("steve");
        byte[] clipBytes = "a recorded clip".getBytes("UTF-8");

        VideoModel shared = share("Creeper run", clipBytes);

        assertNotNull(shared);
        // The author and the video count come from the user whose token signUp stored; this is
        // steve's first video.
        assertEquals("steve", shared.user.username);
        assertEquals(1, shared.user.video_count);
        // The served file must match the uploaded bytes, and one read() is asserted to return the
        // full length.
        try (InputStream in = new URL(shared.mp4_video_url).openStream()) {
            byte[] got = new byte[clipBytes.length];
            assertEquals(clipBytes.length, in.read(got));
            assertArrayEquals(clipBytes, got);
        }
    }

    @Test
    public void signInGivesATokenForTheRightPasswordAndRefusesAWrongOne() throws Exception {
        // The sign-up gives alex the password secret1, which the second attempt uses.
        signUp("alex");
        final List<Object> answers = new ArrayList<Object>();
        SignInTask.SignInListener listener = new SignInTask.SignInListener() {
            public void onAuthSuccess(AuthTokenModel authToken) { answers.add(authToken); }
            public void onAuthError(StatusModel status) { answers.add(status); }
        };
        new SignInTask(listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "alex", "wrong-password");
        // The second attempt starts only after the first has answered, so the list holds the
        // refusal first and the token second.
        waitFor(() -> answers.size() == 1);
        new SignInTask(listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "alex", "secret1");
        waitFor(() -> answers.size() == 2);

        // A wrong password is answered with status 402.
        assertEquals(402, ((StatusModel) answers.get(0)).status_code);
        AuthTokenModel ok = (AuthTokenModel) answers.get(1);
        assertEquals("alex", ok.user.username);
        assertNotNull(ok.auth_token);
    }

    @Test
    public void commentsAndLikesOfAnotherUserAreStoredAndCounted() throws Exception {
        signUp("steve");
        VideoModel video = share("Castle tour", "clip".getBytes("UTF-8"));
        // Signing up alex replaces steve's stored token, so the comment and the like come from
        // someone other than the video's author.
        signUp("alex");

        final CommentModel[] posted = new CommentModel[1];
        new PostCommentTask(new PostCommentTask.PostCommentListener() {
            public void onCommentPosted(CommentModel comment) { posted[0] = comment; }
            public void onCommentFailed(StatusModel status) { }
        }, video.video_id, null, "Nice towers").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        final boolean[] liked = new boolean[1];
        new LikeTask(new LikeTask.LikeListener() {
            public void onLikeSuccess() { liked[0] = true; }
            public void onLikeFailure(LikeTask task) { }
        }, LikeTask.LikeAction.LIKE).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, video.video_id);
        // The comment and the like run at the same time on the pool, and the wait ends only when
        // both have succeeded. Their failure callbacks do nothing, so a failure ends in waitFor's
        // timeout.
        waitFor(() -> posted[0] != null && liked[0]);

        List<CommentModel> comments = new ArrayList<CommentModel>();
        // -1 marks that no answer has come yet, since a count of 0 is a valid result.
        final int[] total = {-1};
        new LoadCommentsTask(comments, new LoadCommentsTask.CommentsListener() {
            public void onCommentsPage(String nextPage, int count) { total[0] = count; }
            public void showCommentsError() { }
        }, video.video_id, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor(() -> total[0] >= 0);

        assertEquals("Nice towers", posted[0].text);
        assertEquals(1, total[0]);
        assertEquals("alex", comments.get(0).user.username);
        // The feed is read as alex, so is_user_liking reflects alex's like, and the only shared
        // video comes first.
        VideoModel seen = feed().get(0);
        assertEquals(1, seen.like_count);
        assertEquals(1, seen.comment_count);
        assertTrue(seen.is_user_liking);
    }

    @Test
    public void withoutASignedInUserNothingIsReserved() throws Exception {
        // Without signUp no token is stored, so the upload leaves no video and the feed stays
        // empty.
        assertNull(share("Nobody's clip", "clip".getBytes("UTF-8")));
        assertTrue(feed().isEmpty());
    }
}
