package com.selbezo.server;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.duowan.groundhog.mctools.MyApplication;
import com.google.gson.JsonParser;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.loginentity.UserInfo;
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
        settle();
        HttpEngine.serverHost = null;
        server.stop();
    }

    /**
     * Lets the app's requests under way (on its Engine pool) end and runs their answers on the main
     * looper, at most 5 s: an answer posted after the test would run in the next test's start, before
     * its app is made.
     */
    public static void settle() {
        try {
            for (int i = 0; i < 500 && engineBusy(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A thread of the pool runs a task (an idle one waits in the pool's getTask). */
    private static boolean engineBusy() {
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().getName().startsWith("SelbeZo-Engine")
                && java.util.Arrays.stream(e.getValue()).noneMatch(f -> f.getMethodName().equals("getTask")));
    }

    /** Signs a user in as the app keeps it: the server's cookies in the "user_cookie" preferences. */
    protected void signIn(long userId) {
        String token = "token-" + userId;
        Users.user(server, userId).addProperty("token", token);
        RuntimeEnvironment.getApplication().getSharedPreferences("user_cookie", Context.MODE_PRIVATE).edit()
                .putString(Users.ID_COOKIE, String.valueOf(userId)).putString(Users.TOKEN_COOKIE, token).commit();
    }

    /** Signs in on the app's side too: its user and logged-in state. */
    protected void signInAs(long id, String name) {
        signIn(id);
        UserInfo user = new UserInfo();
        user.userId = id;
        user.nickName = name;
        MyApplication.getInstance().setUserInfo(user);
        MyApplication.getInstance().setLoggedIn(true);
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
        return (java.util.Map<String, String>) RuntimeEnvironment.getApplication().getSharedPreferences("user_cookie", Context.MODE_PRIVATE).getAll();
    }

    protected static com.google.gson.JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }
}
