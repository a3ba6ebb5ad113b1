/*
 * Drives the SDK activity's screens against a MockWebServer. Its dispatcher records every request
 * and answers each one by looking up "METHOD /path" in a map of scripted replies, so a test can
 * script answers before or during its steps and read back what was sent. setUp scripts the feed
 * list, one feed page and a video's comments, and each test adds the rest. Helpers open the
 * activity in watch-only mode, mark a user as signed in, show a fragment in the root container,
 * poll the main looper until a condition holds, and search the view tree. Several tests recreate
 * the activity to check that dialogs, forms and lists survive a configuration change.
 */
package com.norratia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import app.media.util.MediaUtils;

import com.norratia.android.Norratia;
import com.norratia.android.NorratiaRuntime;
import com.norratia.android.share.PlatformFactory;
import com.norratia.android.server.model.sdk.NotificationDetailModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.credentials.ChangeCredentialsFragment;
import com.norratia.android.ui.dialog.EditVideoPopup;
import com.norratia.android.ui.dialog.SignInDialog;
import com.norratia.android.ui.fragment.CreateProfileFragment;
import com.norratia.android.ui.fragment.CredentialChangeFragment;
import com.norratia.android.ui.fragment.FollowListFragment;
import com.norratia.android.ui.fragment.FollowListFragment2;
import com.norratia.android.ui.fragment.ForgotPasswordFragment;
import com.norratia.android.ui.fragment.NotificationListFragment;
import com.norratia.android.ui.fragment.ProfileVideosFragment;
import com.norratia.android.ui.fragment.SearchFragment;
import com.norratia.android.ui.fragment.SignInFragment;
import com.norratia.android.ui.fragment.VideoDetailFragment;
import com.norratia.android.ui.fragment.VideoListFragment2;
import com.norratia.android.ui.helpers.UrlBuilder;
import com.norratia.android.ui.tasks.DeleteVideoTask;
import com.norratia.android.ui.tasks.UpdateAccountTask;
import com.norratia.android.ui.tasks.UserListTask;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.views.FollowUnfollowButton;
import com.norratia.android.ui.views.PullToRefreshGridView;

import lib.ui.base.fragment.ContentFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The SDK's screens against a local server standing in for the SDK's: the feed tabs and a video's
 * page with its comments and like, signing in and its forgotten password, creating a profile,
 * changing the e-mail address, and a notification opening the users it names.
 */
@RunWith(RobolectricTestRunner.class)
public class NorratiaScreensTest {
    /**
     * OK opens the reply object with status code 0 and leaves it unclosed. Each use appends either
     * "}" or ",\"response\":{...}}" to finish the JSON.
     */
    private static final String OK = "{\"status\":{\"status_code\":0,\"status_reason\":\"OK\"}";
    /**
     * The same user JSON appears in videos, comments, sign-in replies and the stored user model.
     */
    private static final String USER = "{\"id\":\"u1\",\"username\":\"steve\",\"followers_count\":2}";
    private final MockWebServer server = new MockWebServer();
    /** "METHOD /path" to the body of the answer; a body starting with a digit is that status code. */
    private final Map<String, String> answers = new ConcurrentHashMap<String, String>();
    /**
     * Requests are added on the server's threads while the test thread iterates, so a
     * copy-on-write list is used.
     */
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<RecordedRequest>();
    private NorratiaActivity activity;
    /**
     * The video JSON is built in setUp because its thumbnail URL needs the started server's
     * address.
     */
    private String video;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                // The query is dropped from the key, so a paged request such as one carrying
                // page=... matches the same scripted answer.
                String answer = answers.get(request.getMethod() + " " + request.getPath().split("\\?")[0]);
                if (answer == null) {
                    return new MockResponse().setResponseCode(404);
                }
                // An answer such as "500" becomes that status code with an empty body; any other
                // answer is sent as a 200 body.
                return Character.isDigit(answer.charAt(0)) ? new MockResponse().setResponseCode(Integer.parseInt(answer))
                        : new MockResponse().setBody(answer);
            }
        });
        server.start();
        NorratiaRuntime.init(RuntimeEnvironment.getApplication());
        NorratiaRuntime.setServerHost(server.url("/").toString());
        // The one feed's id "popular" sets the path of the feed page scripted below.
        answers.put("GET /api/feeds", OK + ",\"response\":{\"feed_list\":[{\"name\":\"Popular\",\"id\":\"popular\"}]}}");
        video = "{\"video_id\":\"v1\",\"title\":\"Creeper run\",\"user\":" + USER + ",\"comment_count\":1,"
                + "\"thumbnails\":{\"regular\":\"" + server.url("/thumbs/v1.jpg") + "\"}}";
        answers.put("GET /api/feeds/popular", OK + ",\"response\":{\"video_list\":[" + video + "],\"total\":1}}");
        answers.put("GET /api/videos/v1/comments", OK + ",\"response\":{\"comment_list\":[{\"id\":\"c1\",\"text\":\"Nice jump\","
                + "\"user\":" + USER + "}],\"total\":1}}");
    }

    @After
    public void tearDown() throws Exception {
        if (activity != null) {
            // The activity is finished before the server shuts down.
            activity.finish();
        }
        server.shutdown();
    }

    private void open() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), NorratiaActivity.class)
                .putExtra("mode", NorratiaActivity.WATCH_ONLY_MODE);
        activity = Robolectric.buildActivity(NorratiaActivity.class, start).setup().get();
    }

    private void signedIn() {
        // Stores the token, the user name and the user model JSON under the keys the tests expect
        // the SDK to read, so screens open as signed in. commit() makes the write synchronous.
        Norratia.getSharedPreferences().edit().putString("NorratiaAuthToken", "tok1").putString("NorratiaUsername", "steve")
                .putString("NorratiaUserModel", USER).commit();
    }

    /**
     * Idles the main looper before each check, so work already posted runs first. After 250 tries
     * (about 5 s) it throws instead of returning.
     */
    private void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private Fragment shown() {
        // The fragment in the root container is the screen the activity currently shows.
        return activity.getSupportFragmentManager().findFragmentById(MediaUtils.getResourceId("id", "rootViewContainer"));
    }

    /**
     * Waits until this very fragment is the one shown and its view has been created, so callers
     * can look up its views right away.
     */
    private <T extends ContentFragment> T show(T fragment) throws Exception {
        UrlBuilder.showFragment(activity, fragment);
        waitFor(() -> shown() == fragment && fragment.getView() != null);
        return fragment;
    }

    private static <T extends View> T view(Fragment fragment, String id) {
        // The cast is unchecked; a wrong view type fails as a ClassCastException where the result
        // is assigned.
        return (T) fragment.getView().findViewById(MediaUtils.getResourceId("id", id));
    }

    /**
     * Returns the earliest recorded request with this method and path, ignoring the query, or
     * null.
     */
    private RecordedRequest request(String methodAndPath) {
        for (RecordedRequest request : requests) {
            if ((request.getMethod() + " " + request.getPath().split("\\?")[0]).equals(methodAndPath)) {
                return request;
            }
        }
        return null;
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no alert dialog has been shown yet. A dialog without a message gives the
        // text "null".
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static String text(String name) {
        // Expected texts come from the app's string resources by name, so the asserts follow the
        // shown wording.
        return MediaUtils.getStringResource(name);
    }

    /**
     * Searches depth first and matches a TextView only when its whole text equals the given text.
     */
    private static boolean contains(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds each view of the given type, the root included, to found and returns that same list.
     */
    private static <T extends View> List<T> all(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /**
     * The feed screen sits three levels deep: an activity fragment, then a page, then the feed
     * list. The first one with a view is taken.
     */
    private VideoListFragment2 feedPage() {
        for (Fragment tabs : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment page : tabs.getChildFragmentManager().getFragments()) {
                for (Fragment feed : page.getChildFragmentManager().getFragments()) {
                    if (feed instanceof VideoListFragment2 && feed.getView() != null) {
                        return (VideoListFragment2) feed;
                    }
                }
            }
        }
        return null;
    }

    @Test
    public void aFeedTabOpensAVideoWithItsCommentsAndTheViewerCommentsAndLikes() throws Exception {
        signedIn();
        answers.put("PUT /api/videos/v1/comments", OK + ",\"response\":{\"comment\":{\"id\":\"c2\",\"text\":\"Well done\",\"user\":" + USER + "}}}");
        answers.put("POST /api/videos/v1/likes", OK + "}");
        answers.put("POST /api/videos/v1/views", OK + "}");
        open();
        // Waits until the feed grid's adapter holds at least one video.
        waitFor(() -> feedPage() != null && ((AdapterView<?>) view(feedPage(), "list")).getAdapter().getCount() > 0);
        VideoListFragment2 feed = feedPage();
        // The feed named "Popular" is expected to appear in upper case on its tab.
        assertTrue(contains(feed.getParentFragment().getView(), "POPULAR"));

        // the tapped card opens the video's page (tapped again while a reload of the page redraws the grid)
        waitFor(() -> {
            // Each poll that finds no video page clicks the first card again and returns false. A
            // reload that redraws the grid can swallow an earlier tap, so the click is repeated
            // until the page opens.
            if (!(shown() instanceof VideoDetailFragment)) {
                PullToRefreshGridView grid = view(feedPage(), "list");
                // Header rows take whole grid rows, so the first card's position is header count
                // times column count; with one header and two columns that is 2.
                int first = grid.getHeaderViewCount() * grid.getNumColumns();
                grid.performItemClick(grid.getChildAt(first), first, 0);
                return false;
            }
            // The video page counts as ready once the scripted comment is on screen.
            return contains(shown().getView(), "Nice jump");
        });
        // The video page from the tap is kept for the comment and like steps below.
        Fragment detail = shown();
        assertEquals("Creeper run", ((TextView) view(detail, "title")).getText().toString());

        ((EditText) view(detail, "addComment")).setText("Well done");
        // the post button shown lays the page out again: its header (comment box, post and like) stays on screen
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // The post button must be on screen, or its click would not reach the comment task.
        assertTrue(view(detail, "postComment").isShown());
        view(detail, "postComment").performClick();
        waitFor(() -> contains(detail.getView(), "Well done") && request("PUT /api/videos/v1/comments") != null);
        // The comment's text is sent in the body as "message".
        assertTrue(request("PUT /api/videos/v1/comments").getBody().readUtf8().contains("\"message\":\"Well done\""));
        // The comment request carries the stored auth token in its user-token header.
        assertEquals("tok1", request("PUT /api/videos/v1/comments").getHeader("user-token"));

        // Tapping like is expected to send a POST to the video's likes path.
        view(detail, "likeUnlike").performClick();
        waitFor(() -> request("POST /api/videos/v1/likes") != null);
    }

    @Test
    public void aFeedListTheServerRefusesOffersARetry() throws Exception {
        // put returns the earlier answer, which is kept to restore the feed list for the retry.
        String feeds = answers.put("GET /api/feeds", "500");
        open();
        // A 500 for the feed list is expected to show the error panel instead of the tabs.
        waitFor(() -> activity.findViewById(MediaUtils.getResourceId("id", "feed_list_error")).getVisibility() == View.VISIBLE);
        assertEquals(text("norratiaErrorGettingFeeds"),
                ((TextView) activity.findViewById(MediaUtils.getResourceId("id", "feed_list_error_message"))).getText().toString());

        answers.put("GET /api/feeds", feeds);
        // Try again requests the feed list once more, and the restored answer now lets the feed
        // page load.
        activity.findViewById(MediaUtils.getResourceId("id", "try_again_button")).performClick();
        waitFor(() -> feedPage() != null);
        assertEquals(View.GONE, activity.findViewById(MediaUtils.getResourceId("id", "feed_list_error")).getVisibility());
    }

    @Test
    public void signingInNeedsBothFieldsAndKeepsTheTokenTheServerGives() throws Exception {
        open();
        SignInFragment signIn = show(new SignInFragment());
        // With both fields empty, each field gets its own error text.
        view(signIn, "signIn").performClick();
        assertEquals(text("norratiaUsernameEnter"), ((EditText) view(signIn, "username")).getError().toString());
        assertEquals(text("norratiaPasswordEnter"), ((EditText) view(signIn, "password")).getError().toString());

        // The reply is HTTP 200, but its status code marks the sign-in as failed.
        answers.put("POST /api/account/sign_in", "{\"status\":{\"status_code\":402,\"status_reason\":\"Invalid credentials\"}}");
        ((EditText) view(signIn, "username")).setText("steve");
        ((EditText) view(signIn, "password")).setText("wrong");
        view(signIn, "signIn").performClick();
        // The failure is shown as a dialog with the invalid-credentials text.
        waitFor(() -> text("norratiaInvalidUsernameOrPassword").equals(message()));
        assertTrue(request("POST /api/account/sign_in").getBody().readUtf8().contains("\"password\":\"wrong\""));
        // A failed sign-in stores no token.
        assertNull(Norratia.getSharedPreferences().getString("NorratiaAuthToken", null));

        answers.put("POST /api/account/sign_in", OK + ",\"response\":{\"auth_token\":\"tok9\",\"user\":" + USER + "}}");
        // The fields still hold the earlier input, so only the answer changes between the two
        // attempts.
        view(signIn, "signIn").performClick();
        // Waits for both the logged-in state and the move away from the sign-in screen.
        waitFor(() -> PlatformFactory.getTarget().isLoggedIn() && shown() != signIn);
        assertEquals("tok9", Norratia.getSharedPreferences().getString("NorratiaAuthToken", null));
        assertEquals("u1", PlatformFactory.getTarget().getCurrentUser().id);
    }

    @Test
    public void theSignInPromptTurnedWithTheScreenKeepsItsMessageAndOpensTheSignIn() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), NorratiaActivity.class)
                .putExtra("mode", NorratiaActivity.WATCH_ONLY_MODE);
        org.robolectric.android.controller.ActivityController<NorratiaActivity> screen = Robolectric.buildActivity(NorratiaActivity.class, start).setup();
        activity = screen.get();
        // The prompt is a dialog fragment, so the fragment manager can restore it after the
        // activity is recreated.
        new SignInDialog(activity, text("norratiaMustSignInToComment")).show(activity.getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).idle();

        // recreate() destroys the activity and builds it again from its saved state, so the
        // activity reference is taken afresh.
        screen.recreate();
        activity = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text("norratiaMustSignInToComment"), message());
        // The neutral button of the restored prompt is expected to open the sign-in screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> shown() instanceof SignInFragment);
    }

    @Test
    public void theForgottenPasswordLinkSendsTheResetMail() throws Exception {
        answers.put("POST /api/account/reset_password", OK + "}");
        open();
        SignInFragment signIn = show(new SignInFragment());
        // The forgot-password link is expected to replace the sign-in screen with the reset form.
        view(signIn, "forgotPassword").performClick();
        waitFor(() -> shown() instanceof ForgotPasswordFragment && shown().getView() != null);
        ((EditText) view(shown(), "usernameOrEmail")).setText("steve@example.com");
        view(shown(), "resetPassword").performClick();
        waitFor(() -> text("norratiaWeveEmailedYou").equals(message()));
        // The address typed into the reset form is sent in the body as "email".
        assertTrue(request("POST /api/account/reset_password").getBody().readUtf8().contains("\"email\":\"steve@example.com\""));
    }

    @Test
    public void creatingAProfileChecksTheFieldsHereAndOnTheServer() throws Exception {
        // The validate call answers with a failure status, so the name check on the server reports
        // an error.
        answers.put("POST /api/account/validate", "{\"status\":{\"status_code\":1004,\"status_reason\":\"Username taken\"}}");
        answers.put("POST /api/users", OK + ",\"response\":{\"auth_token\":\"tok5\",\"user\":" + USER + "}}");
        open();
        CreateProfileFragment create = show(new CreateProfileFragment());
        // The name field is kept in a variable because its error is checked more than once.
        EditText username = view(create, "username");
        ((EditText) view(create, "username")).setText("abc");
        ((EditText) view(create, "password")).setText("secret1");
        ((EditText) view(create, "email")).setText("not-an-address");
        // A three-letter name and a malformed address fail the local checks, so the profile is not
        // sent.
        view(create, "createProfile").performClick();
        assertEquals(text("norratiaUsernameMinCharacters"), username.getError().toString());
        assertEquals(text("norratiaEmailInvalid"), ((EditText) view(create, "email")).getError().toString());
        assertNull(request("POST /api/users"));

        // leaving the name field asks the server whether the name is free
        username.setText("steve");
        // Focusing the name field and then the password field makes the name field lose focus,
        // which triggers the server check.
        username.requestFocus();
        view(create, "password").requestFocus();
        // Waits for an error other than the length error, which is the one that came from the
        // validate reply.
        waitFor(() -> username.getError() != null && !username.getError().toString().equals(text("norratiaUsernameMinCharacters")));
        assertTrue(request("POST /api/account/validate").getBody().readUtf8().contains("\"field\":\"username\""));

        ((EditText) view(create, "email")).setText("steve@example.com");
        view(create, "createProfile").performClick();
        // Before creating the profile, a dialog asks to confirm the typed address.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(confirm).getMessage()).contains("steve@example.com"));
        // The positive button confirms, and the profile is then sent to POST /api/users.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> PlatformFactory.getTarget().isLoggedIn());
        assertEquals("tok5", Norratia.getSharedPreferences().getString("NorratiaAuthToken", null));
        assertTrue(request("POST /api/users").getBody().readUtf8().contains("\"email\":\"steve@example.com\""));
    }

    @Test
    public void changingTheEmailNeedsMatchingAddressesThenAsksTheServer() throws Exception {
        signedIn();
        answers.put("POST /api/account/email", "{\"status\":{\"status_code\":1012,\"status_reason\":\"Email taken\"}}");
        open();
        CredentialChangeFragment change = show(new CredentialChangeFragment(UpdateAccountTask.UpdateField.EMAIL));
        ((EditText) view(change, "currentPasswordEditText")).setText("secret1");
        ((EditText) view(change, "newCredEditText")).setText("new@example.com");
        ((EditText) view(change, "newCredAgainEditText")).setText("other@example.com");
        // Addresses that differ put the mismatch error on the repeat field, and nothing is sent.
        view(change, "changeCredButton").performClick();
        assertEquals(text("norratiaNewEmailsDoNotMatch"), ((EditText) view(change, "newCredAgainEditText")).getError().toString());
        assertNull(request("POST /api/account/email"));

        ((EditText) view(change, "newCredAgainEditText")).setText("new@example.com");
        view(change, "changeCredButton").performClick();
        // The server answers with a failure status, and any dialog shows that the request has
        // finished.
        waitFor(() -> message() != null);
        String body = request("POST /api/account/email").getBody().readUtf8();
        // The request carries both the new address and the current password.
        assertTrue(body, body.contains("\"email\":\"new@example.com\"") && body.contains("\"password\":\"secret1\""));
        assertEquals("tok1", request("POST /api/account/email").getHeader("user-token"));
    }

    @Test
    public void aChangedPasswordIsConfirmedAndTheConfirmationOutlivesATurnOfTheScreen() throws Exception {
        signedIn();
        answers.put("POST /api/account/password", OK + "}");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), NorratiaActivity.class)
                .putExtra("mode", NorratiaActivity.WATCH_ONLY_MODE);
        // The controller is kept so the activity can be recreated later in the test.
        org.robolectric.android.controller.ActivityController<NorratiaActivity> screen = Robolectric.buildActivity(NorratiaActivity.class, start).setup();
        activity = screen.get();
        CredentialChangeFragment change = show(new CredentialChangeFragment(UpdateAccountTask.UpdateField.PASSWORD));
        ((EditText) view(change, "currentPasswordEditText")).setText("secret1");
        ((EditText) view(change, "newCredEditText")).setText("secret2");
        ((EditText) view(change, "newCredAgainEditText")).setText("secret2");
        view(change, "changeCredButton").performClick();
        // Waits for the password-changed confirmation dialog.
        waitFor(() -> text("norratiaSuccessfullyChangedPassword").equals(message()));

        // After recreation, the same confirmation is expected to be shown again.
        screen.recreate();
        activity = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text("norratiaSuccessfullyChangedPassword"), message());
    }

    @Test
    public void aPasswordChangeTurnedStillChangesThePassword() throws Exception {
        signedIn();
        answers.put("POST /api/account/password", OK + "}");
        org.robolectric.android.controller.ActivityController<NorratiaActivity> screen = Robolectric.buildActivity(NorratiaActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NorratiaActivity.class).putExtra("mode", NorratiaActivity.WATCH_ONLY_MODE)).setup();
        activity = screen.get();
        show(new CredentialChangeFragment(UpdateAccountTask.UpdateField.PASSWORD));
        // The screen is recreated before the form is filled, so the input goes to the restored
        // fragment.
        screen.recreate();
        activity = screen.get();
        // The restored form is a new instance, so it is looked up again as the shown fragment.
        waitFor(() -> shown() instanceof CredentialChangeFragment && shown().getView() != null);
        ((EditText) view(shown(), "currentPasswordEditText")).setText("secret1");
        ((EditText) view(shown(), "newCredEditText")).setText("secret2");
        ((EditText) view(shown(), "newCredAgainEditText")).setText("secret2");
        view(shown(), "changeCredButton").performClick();
        // Only the request matters here: the restored form must still send the change.
        waitFor(() -> request("POST /api/account/password") != null);
    }

    @Test
    public void aTaglineChangeTurnedStillChangesTheTagline() throws Exception {
        signedIn();
        answers.put("POST /api/account/tagline", OK + "}");
        org.robolectric.android.controller.ActivityController<NorratiaActivity> screen = Robolectric.buildActivity(NorratiaActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NorratiaActivity.class).putExtra("mode", NorratiaActivity.WATCH_ONLY_MODE)).setup();
        activity = screen.get();
        // This form uses only the repeat field for the new tagline.
        show(new ChangeCredentialsFragment(UpdateAccountTask.UpdateField.TAGLINE));
        screen.recreate();
        activity = screen.get();
        waitFor(() -> shown() instanceof ChangeCredentialsFragment && shown().getView() != null);
        ((EditText) view(shown(), "newCredAgainEditText")).setText("Builder");
        // The tagline form is expected to send the change after recreation, as the password form
        // does.
        view(shown(), "changeCredButton").performClick();
        waitFor(() -> request("POST /api/account/tagline") != null);
    }

    @Test
    public void aChangedTaglineIsConfirmedAndItsOkEmptiesTheForm() throws Exception {
        signedIn();
        answers.put("POST /api/account/tagline", OK + "}");
        open();
        ChangeCredentialsFragment change = show(new ChangeCredentialsFragment(UpdateAccountTask.UpdateField.TAGLINE));
        ((EditText) view(change, "newCredAgainEditText")).setText("Builder");
        view(change, "changeCredButton").performClick();
        waitFor(() -> text("norratiaSuccessfullyChangedTagline").equals(message()));
        // Pressing OK on the confirmation is expected to empty the tagline field.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((EditText) view(change, "newCredAgainEditText")).getText().toString());
    }

    @Test
    public void aNotificationIsMarkedReadAndOpensTheUsersItNames() throws Exception {
        signedIn();
        // The one notification has a USER action, so opening it is expected to list the users it
        // names.
        answers.put("GET /api/notifications", OK + ",\"response\":{\"notification_list\":[{\"id\":\"n1\",\"text\":\"alex and sam follow you\","
                + "\"bolding_text_indexes\":[{\"start\":0,\"count\":4}],"
                + "\"action\":{\"action_type\":\"USER\"}}]}}");
        answers.put("POST /api/notifications/badge/clear", OK + "}");
        answers.put("POST /api/notifications/n1/read", OK + "}");
        answers.put("GET /api/notifications/n1", OK + ",\"response\":{\"user_list\":{\"user_list\":[{\"id\":\"u2\",\"username\":\"alex\"},"
                + "{\"id\":\"u3\",\"username\":\"sam\"}]}}}");
        open();
        NotificationListFragment list = show(new NotificationListFragment());
        AdapterView<?> grid = view(list, "list");
        waitFor(() -> contains(list.getView(), "alex and sam follow you"));
        // The last adapter position is clicked, which is the one scripted notification.
        int first = grid.getAdapter().getCount() - 1;
        grid.performItemClick(grid.getChildAt(first), first, 0);
        // The tap is expected to fetch the notification's detail and show a follow list that
        // includes its second user.
        waitFor(() -> shown() instanceof FollowListFragment2 && shown().getView() != null && contains(shown().getView(), "sam"));
        // Opening the list clears the badge, and the tap marks this notification read.
        assertNotNull(request("POST /api/notifications/n1/read"));
        assertNotNull(request("POST /api/notifications/badge/clear"));

        // following one of them from the list
        answers.put("PUT /api/users/u3/followers", OK + "}");
        List<FollowUnfollowButton> follow = all(shown().getView(), FollowUnfollowButton.class, new ArrayList<FollowUnfollowButton>());
        // One follow button is expected for each of the two listed users.
        assertEquals(2, follow.size());
        // The second button belongs to the second user, u3, so its follow call goes to that user's
        // followers path.
        follow.get(1).performClick();
        waitFor(() -> request("PUT /api/users/u3/followers") != null);
        assertEquals("tok1", request("PUT /api/users/u3/followers").getHeader("user-token"));
    }

    @Test
    public void theUsersANotificationNamesAreListedOnFromTheNextPage() throws Exception {
        signedIn();
        answers.put("GET /api/notifications/n1", OK + ",\"response\":{\"user_list\":{\"user_list\":[{\"id\":\"u3\",\"username\":\"sam\"}]}}}");
        open();
        // The detail already holds the first page of users, and next_page is the cursor for
        // fetching the rest.
        NotificationDetailModel detail = new com.google.gson.Gson().fromJson("{\"id\":\"n1\",\"header_text\":\"alex and sam follow you\","
                + "\"next_page\":\"u2\",\"user_list\":{\"user_list\":[{\"id\":\"u2\",\"username\":\"alex\"}]}}", NotificationDetailModel.class);
        FollowListFragment2 list = show(new FollowListFragment2(detail));
        waitFor(() -> contains(list.getView(), "sam"));
        assertTrue(contains(list.getView(), "alex"));
        // The next page is requested with the detail's next_page value as its page parameter.
        assertEquals("u2", request("GET /api/notifications/n1").getRequestUrl().queryParameter("page"));
    }

    @Test
    public void aVideoPageWithNoVideoSaysSoAndGoesBack() throws Exception {
        open();
        // A video page given an empty list has nothing to play.
        show(new VideoDetailFragment(new ArrayList<VideoModel>(), false));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // A dialog titled with the no-video text is expected to appear.
        assertEquals(text("norratiaNoVideoAvailable"), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

        // Popping the back stack is expected to leave the video page.
        activity.getSupportFragmentManager().popBackStackImmediate();
        waitFor(() -> !(shown() instanceof VideoDetailFragment));
    }

    @Test
    public void aSearchListsTheVideosTheServerFinds() throws Exception {
        answers.put("POST /api/videos/search", OK + ",\"response\":{\"videos\":[" + video + "]}}");
        open();
        SearchFragment search = show(new SearchFragment());
        EditText query = view(search, "query_edit_text");
        query.setText("creeper");
        // The keyboard's search action starts the search without any button.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> contains(search.getView(), "Creeper run"));
        String body = request("POST /api/videos/search").getBody().readUtf8();
        assertTrue(body, body.contains("\"query\":\"creeper\""));
    }

    @Test
    public void aProfileShowsTheUserAndTheirVideos() throws Exception {
        answers.put("GET /api/users/u2/videos", OK + ",\"response\":{\"video_list\":[" + video + "],\"total\":1}}");
        answers.put("GET /api/users/u2", OK + ",\"response\":{\"id\":\"u2\",\"username\":\"alex\",\"followers_count\":3}}");
        // The profile is built from this model, and the server answers for the same user.
        UserModel alex = new UserModel();
        alex.id = "u2";
        alex.username = "alex";
        alex.followers_count = 3;
        open();
        ProfileVideosFragment profile = show(new ProfileVideosFragment(alex));
        waitFor(() -> contains(profile.getView(), "Creeper run"));
        assertTrue(contains(profile.getView(), "alex"));
        assertNotNull(request("GET /api/users/u2/videos"));
    }

    @Test
    public void aMetadataScreenTurnedKeepsItsOneSearchScreen() throws Exception {
        // Metadata mode opens the search screen, with a title and an empty constraints array.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), NorratiaActivity.class)
                .putExtra("mode", NorratiaActivity.METADATA_MODE).putExtra("title", "Creepers").putExtra("constraints", "[]");
        org.robolectric.android.controller.ActivityController<NorratiaActivity> screen = Robolectric.buildActivity(NorratiaActivity.class, start).setup();
        activity = screen.get();
        waitFor(() -> shown() instanceof SearchFragment);

        // turning the device makes the activity anew from its saved state
        screen.recreate();
        activity = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation the fragments whose id is the root container are counted. Exactly one
        // is expected, so restoring the saved state must not add a second search screen.
        List<Fragment> inContainer = new ArrayList<Fragment>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getId() == MediaUtils.getResourceId("id", "rootViewContainer")) {
                inContainer.add(f);
            }
        }
        assertEquals(1, inContainer.size());
        assertTrue(shown() instanceof SearchFragment);
    }

    @Test
    public void aFollowersListTurnedStillListsThatUsersFollowers() throws Exception {
        answers.put("GET /api/users/u2/followers", OK + ",\"response\":{\"user_list\":[{\"id\":\"u3\",\"username\":\"sam\"}],"
                + "\"registered_user_count\":1}}");
        UserModel alex = new UserModel();
        alex.id = "u2";
        alex.username = "alex";
        Intent start = new Intent(RuntimeEnvironment.getApplication(), NorratiaActivity.class)
                .putExtra("mode", NorratiaActivity.WATCH_ONLY_MODE);
        org.robolectric.android.controller.ActivityController<NorratiaActivity> screen = Robolectric.buildActivity(NorratiaActivity.class, start).setup();
        activity = screen.get();
        // The list shows the followers of the given user.
        FollowListFragment followers = show(new FollowListFragment(alex, UserListTask.UserListType.FOLLOWERS));
        waitFor(() -> contains(followers.getView(), "sam"));

        // turning the device makes the list anew through its no-argument constructor
        requests.clear();
        screen.recreate();
        activity = screen.get();
        // The recreated list must load the same user's followers again.
        waitFor(() -> shown() instanceof FollowListFragment && shown().getView() != null && contains(shown().getView(), "sam"));
        assertNotNull(request("GET /api/users/u2/followers"));
    }

    @Test
    public void aDeleteTheServerRefusesLeavesTheVideosMenuUsable() throws Exception {
        // A 500 answer to the delete makes it fail.
        answers.put("POST /api/videos/v1/delete", "500");
        open();
        VideoModel mine = new VideoModel();
        mine.video_id = "v1";
        // The failure callback may run on another thread than the test, so a copy-on-write list
        // records it.
        final List<VideoModel> failed = new CopyOnWriteArrayList<VideoModel>();
        EditVideoPopup popup = new EditVideoPopup(activity, mine, null, new DeleteVideoTask.VideoActionListener() {
            @Override
            public void onVideoDeleted(VideoModel video) {
            }

            @Override
            public void onVideoDeleteFailed(VideoModel video, StatusModel status) {
                failed.add(video);
            }
        });
        View delete = popup.getContentView().findViewById(MediaUtils.getResourceId("id", "delete"));
        View privacy = popup.getContentView().findViewById(MediaUtils.getResourceId("id", "privatePublic"));
        // the first tap asks for confirmation, the second deletes
        delete.performClick();
        // The second tap confirms the delete and sends it.
        delete.performClick();
        waitFor(() -> !failed.isEmpty());
        assertNotNull(request("POST /api/videos/v1/delete"));
        // After the failed delete, both the delete and privacy items are expected to be enabled
        // again.
        assertTrue(delete.isEnabled());
        assertTrue(privacy.isEnabled());
    }
}
