package com.selbezo.server;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonParser;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.netapi.http.HttpEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;

/** Starts the server replacement on a free port and points the app's HttpEngine at it. */
public abstract class ServerTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected LocalServer server;

    /** The seed of a test: {"table": [objects], ...}. */
    protected String seed() {
        return "{}";
    }

    @Before
    public void startServer() throws Exception {
        server = LocalServer.start(0, null, tmp.newFolder("files"));
        server.store.load(new StringReader(seed()));
        HttpEngine.serverHost = server.base();
    }

    @After
    public void stopServer() {
        HttpEngine.serverHost = null;
        server.stop();
    }

    /** Signs a user in as the app keeps it: the server's cookies in the "user_cookie" preferences. */
    protected void signIn(long userId) {
        String token = "token-" + userId;
        Users.user(server, userId).addProperty("token", token);
        RuntimeEnvironment.getApplication().getSharedPreferences("user_cookie", 0).edit()
                .putString(Users.ID_COOKIE, String.valueOf(userId)).putString(Users.TOKEN_COOKIE, token).commit();
    }

    /** Records what a request's callback is told, and waits for it on the main looper. */
    public static class Answer<T> implements ApiCallback2<T> {
        public T result;
        public Integer code;
        public String msg;
        boolean done;

        @Override
        public void onSuccess(T result) {
            this.result = result;
            done = true;
        }

        @Override
        public void onError(int code, String msg) {
            this.code = code;
            this.msg = msg;
            done = true;
        }

        public T get() throws InterruptedException {
            await(() -> done);
            return result;
        }

        /** Runs the main looper until the condition holds (or ten seconds pass). */
        public void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
            for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (!condition.getAsBoolean()) throw new AssertionError("no answer");
        }
    }

    /** The cookies the app keeps for the signed-in user. */
    @SuppressWarnings("unchecked")
    protected static java.util.Map<String, String> cookies() {
        return (java.util.Map<String, String>) RuntimeEnvironment.getApplication().getSharedPreferences("user_cookie", 0).getAll();
    }

    protected static com.google.gson.JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }
}
