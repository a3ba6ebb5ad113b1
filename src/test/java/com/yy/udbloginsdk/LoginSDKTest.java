/*
 * Checks the app side of the sign-in SDK under Robolectric: building and marshalling a login
 * request, what LoginSDK returns without the native engine, and how answers reach listeners.
 * ResultHandler keeps a listener per request and matches answers by the request's context.
 * LoginSDK passes events on to its registered watchers. Because init fails here, the test
 * registers ResultHandler itself. tearDown removes both watchers and resets the timeout flag,
 * because LoginSDK.instance(), ResultHandler.getInstance() and that static outlive a single test.
 */
package com.yy.udbloginsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yy.udbauth.AuthEvent;
import com.yy.udbauth.AuthRequest;
import com.yy.udbauth.AuthSDK;
import com.yy.udbloginsdk.handler.ResultHandler;
import com.yy.udbloginsdk.net.INetManager;
import com.yy.udbloginsdk.other.ErrorCode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Signing in: the app's side builds the request and handles the answer. The sign-in engine is a
 * native library of the host and the service is a stand-in, so a request is not sent here.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginSDKTest {
    /**
     * Collects, in arrival order, every event passed to the watcher below.
     */
    private final List<AuthEvent.AuthBaseEvent> watched = new ArrayList<>();
    /**
     * A method reference to add serves as the watcher; this same object has to be handed to
     * removeEventWatcher in tearDown.
     */
    private final EventWatcher watcher = watched::add;

    @After
    public void tearDown() {
        LoginSDK.instance().removeEventWatcher(watcher);
        LoginSDK.instance().removeEventWatcher(ResultHandler.getInstance());
        // The second test switches timeout handling to separate events; putting the static back
        // keeps that from carrying into later tests.
        AuthEvent.useSeparateTimeoutEvent = false;
    }

    private static byte[] answer(String json) {
        // Uses the platform default charset; the answers here are plain ASCII.
        return json.getBytes();
    }

    @Test
    public void loginRequestIsBuiltAndItsAnswerReachesTheApp() throws Exception {
        // the host's sign-in engine is not here: the auth SDK fails and init says so
        assertEquals(ErrorCode.Init.AUTH_SDK_FAILED, LoginSDK.instance().init(RuntimeEnvironment.getApplication(), "appid", "key"));
        // so the result handler that a good init registers is registered here
        LoginSDK.instance().addEventWatcher(ResultHandler.getInstance());
        LoginSDK.instance().addEventWatcher(watcher);

        // The generated context ties this request to its answer, and the answer below carries the
        // same value.
        String context = AuthSDK.generateContext();
        AuthRequest.LoginReq req = new AuthRequest.LoginReq("player", AuthSDK.getPasswdSha1("secret"), 0, null, context);
        // marshall() yields JSON bytes, which are parsed back to check the fields that would be
        // sent.
        JSONObject sent = new JSONObject(new String(req.marshall()));
        assertEquals("login", sent.getString("cmd"));
        assertEquals("player", sent.getString("user"));
        // The password is sent as what getPasswdSha1 returned, not as the plain word.
        assertEquals("e53e230f35ee1f058832fec639bce320e95a6ebf", sent.getString("password"));
        assertEquals(context, sent.getString("context"));
        // without the host's sign-in engine nothing is sent
        assertEquals(ErrorCode.SendReqCode.NOT_INIT, LoginSDK.instance().sendRequest(req));

        final List<AuthEvent.LoginEvent> results = new ArrayList<>();
        // The listener is registered under req, so an answer with req's context reaches it as well
        // as the watchers.
        ResultHandler.getInstance().addRequest(req, (OnResultListener<AuthEvent.LoginEvent>) results::add);
        // the engine hands the service's answer to the app
        INetManager.getDefault().sendEventToUI(0, answer("{\"event\":\"LoginEvent\",\"context\":\"" + context
                + "\",\"uiAction\":0,\"uid\":\"42\",\"yyid\":\"9001\",\"passport\":\"player\"}"));
        // sendEventToUI plays the engine's part with the JSON answer above. The resulting events
        // are seen only after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one event reached the watcher and one reached the listener.
        assertEquals(1, watched.size());
        AuthEvent.LoginEvent login = (AuthEvent.LoginEvent) watched.get(0);
        assertEquals(0, login.uiAction);
        assertEquals("42", login.uid);
        assertEquals("9001", login.yyid);
        assertEquals("player", login.passport);
        assertEquals(1, results.size());
        assertEquals("42", results.get(0).uid);
    }

    @Test
    public void answersAreMatchedByContextOnceAndTimeoutsCanComeApart() {
        // A null request is refused with a code of its own.
        assertEquals(ErrorCode.SendReqCode.NULL_REQ, LoginSDK.instance().sendRequest(null));
        final List<AuthEvent.AuthBaseEvent> results = new ArrayList<>();
        AuthRequest.CheckRegisterReq req = new AuthRequest.CheckRegisterReq("13800000000", "ctx-1");
        ResultHandler.getInstance().addRequest(req, (OnResultListener<AuthEvent.AuthBaseEvent>) results::add);

        // The answer for another context is ignored and the first matching answer is delivered.
        // The repeat with the same context adds no second result, so a request's listener is used
        // once.
        ResultHandler.getInstance().handleResult(AuthEvent.toAuthEvent(answer("{\"event\":\"CheckRegisterEvent\",\"context\":\"other\"}")));
        ResultHandler.getInstance().handleResult(AuthEvent.toAuthEvent(answer("{\"event\":\"CheckRegisterEvent\",\"context\":\"ctx-1\",\"uiAction\":3,\"description\":\"registered\"}")));
        ResultHandler.getInstance().handleResult(AuthEvent.toAuthEvent(answer("{\"event\":\"CheckRegisterEvent\",\"context\":\"ctx-1\"}")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertEquals("registered", results.get(0).description);
        assertEquals(3, results.get(0).uiAction);

        // In the default mode a timed-out answer still parses as its named event; in Separate mode
        // it becomes a TimeoutEvent. Text that is not JSON parses to null.
        String timedOut = "{\"event\":\"LoginEvent\",\"context\":\"c\",\"timeout\":true}";
        assertTrue(AuthEvent.toAuthEvent(answer(timedOut)) instanceof AuthEvent.LoginEvent);
        AuthSDK.setTimeoutMode(AuthSDK.Mode.Separate);
        assertTrue(AuthEvent.toAuthEvent(answer(timedOut)) instanceof AuthEvent.TimeoutEvent);
        assertNull(AuthEvent.toAuthEvent(answer("not an answer")));
    }
}
