/*
 * Robolectric tests of MyApplication as the application Robolectric creates for each test. They
 * cover its start: the instance and toast context are wired, and start tasks 0 to 2 report through
 * the task listener after a delayed main-looper post. They also cover the signed-in user surviving
 * into a second instance attached to the same base context, membership derived from remainDays,
 * and the token withheld while signed out. The last test covers the crash catcher, which writes
 * crash_diag.log and then passes the throwable to the previous default handler.
 */
package com.duowan.groundhog.mctools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.selbezo.base.BaseApp;
import com.selbezo.compat.RuleApiBridge;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.util.ToastUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The Application the manifest names: its start, its start tasks and the signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    /** The start tasks ask the app's server (the remote config): one on this machine. */
    @org.junit.Rule
    public com.selbezo.netapi.http.ServerRule server = new com.selbezo.netapi.http.ServerRule();

    /**
     * A field initializer, so it runs for every test instance JUnit creates and each test reads
     * its own application.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @Test
    public void startWiresTheAppAndRunsTheStartTasks() throws Exception {
        assertSame(app, MyApplication.getInstance());
        assertSame(app, ToastUtil.appContext);
        assertTrue(app.isMainProcess());
        // The looper clock has not yet advanced, so no start task has run and the app is not
        // ready.
        assertFalse(app.isReady());

        final List<Integer> done = Collections.synchronizedList(new ArrayList<Integer>());
        app.addListener(new BaseApp.TaskStateListener() {
            @Override
            public void onTaskStateChanged(int taskId, int completed, int required) {
                done.add(taskId);
            }
        });
        // The tasks fire 500 ms after start, off the main thread; their results come back to it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        for (int i = 0; i < 200 && !app.isReady(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(app.isReady());
        assertTrue(done.containsAll(java.util.Arrays.asList(0, 1, 2)));
        assertTrue(app.isTaskReady(0, 0));
        assertTrue(app.checkTaskState(2, -1));
        assertFalse(app.isTaskOfType(1, 0));
    }

    @Test
    public void signedInUserSurvivesARestart() throws Exception {
        // -1 is the user id while nobody is signed in.
        assertEquals(-1L, app.getLoginUserId());
        assertFalse(app.isLoggedIn());

        UserInfo info = new Gson().fromJson(
                "{\"userId\":40001,\"nickName\":\"Steve\",\"avatarUrl\":\"http://127.0.0.1/a.png\",\"authTypeImgUrl\":\"b.png\"}",
                UserInfo.class);
        app.setLoginType("qq");
        app.setUserInfo(info);
        app.setLoggedIn(true);
        Map<String, String> cookies = new HashMap<String, String>();
        cookies.put("selbezoToken", "tok");
        cookies.put("selbezoKey", "key");
        // The token and key travel in the cookie map; the restarted app below reads them back
        // through getToken and getUserKey.
        app.setCookies(cookies);
        assertEquals("b.png", app.authTypeImgUrl);

        // A new process: another instance of the app over the same storage restores the user.
        MyApplication restarted = new MyApplication();
        try {
            Method attach = android.content.ContextWrapper.class.getDeclaredMethod("attachBaseContext", android.content.Context.class);
            attach.setAccessible(true);
            attach.invoke(restarted, app.getBaseContext());
            // Attaching alone restores nothing: the id stays -1 until restoreLoginState reads the
            // stored login.
            assertEquals(-1L, restarted.getLoginUserId());
            RuleApiBridge.restoreLoginState();
            assertTrue(restarted.isLoggedIn());
            assertEquals(40001L, restarted.getLoginUserId());
            assertEquals("Steve", restarted.getNickName());
            assertEquals("qq", restarted.getLoginType());
            assertEquals("tok", restarted.getToken());
            assertEquals("key", restarted.getUserKey());
            // The test never set this cookie; it is derived from the restored user id.
            assertEquals("40001", restarted.getCookies().get("selbezoUserId"));
            assertEquals("b.png", restarted.authTypeImgUrl);
        } finally {
            // Puts the test's app back into the static instance whatever happened above, so later
            // getInstance calls return the original.
            Field instance = MyApplication.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, app);
        }

        // Signing out forgets the user, here and in storage.
        app.logout();
        assertEquals(-1L, app.getLoginUserId());
        assertNull(app.getToken());
        // loadUserInfo reads storage again, so the asserts after it check what was stored rather
        // than what was held in memory.
        app.loadUserInfo();
        assertFalse(app.isLoggedIn());
        assertNull(app.getUserInfo());
    }

    @Test
    public void membershipCountsWhileItHasDaysLeft() {
        // The user has only an id, so membership rests on vipUserInfoList alone.
        app.setUserInfo(new Gson().fromJson("{\"userId\":7}", UserInfo.class));
        app.setLoggedIn(true);
        assertFalse(app.isVip());
        assertFalse(app.hasBeenVip());
        com.selbezo.model.entity.vip.ApiUserVipInfo info = new com.selbezo.model.entity.vip.ApiUserVipInfo();
        // With 3 days left the user counts as a member; at 0 days the membership is expired and
        // the user counts as standard.
        info.remainDays = 3;
        app.vipUserInfoList = new ArrayList<com.selbezo.model.entity.vip.ApiUserVipInfo>(Collections.singletonList(info));
        assertTrue(app.isVip());
        assertFalse(app.isVipExpired());
        info.remainDays = 0;
        assertFalse(app.isVip());
        assertTrue(app.isVipExpired());
        assertTrue(app.isStdUser());
        // Days go back to 3 so the last check shows that logout, not the day count, ends
        // membership.
        info.remainDays = 3;
        app.logout();
        assertFalse(app.isVip());
    }

    @Test
    public void tokenIsWithheldWhileSignedOut() {
        Map<String, String> cookies = new HashMap<String, String>();
        cookies.put("selbezoToken", "tok");
        app.setCookies(cookies);
        // Cookies set without signing in: the token is withheld and no user id cookie is added.
        assertNull(app.getToken());
        assertFalse(app.getCookies().containsKey("selbezoUserId"));
        app.clearUserInfo();
    }

    @Test
    public void crashCatcherLogsAnUncaughtCrashThenHandsItOn() throws Exception {
        // The catcher was installed by the app's start; it writes to the files of the first app of
        // this JVM, so point it at this one's.
        Field installed = ReadwCrashCatcher.class.getDeclaredField("installed");
        installed.setAccessible(true);
        installed.set(null, false);
        Field targets = ReadwCrashCatcher.class.getDeclaredField("TARGETS");
        targets.setAccessible(true);
        ((List<?>) targets.get(null)).clear();

        final Throwable[] handedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // This handler plays the one installed before the catcher; finding the crash in handedOn
        // proves the catcher forwards to it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                handedOn[0] = e;
            }
        });
        try {
            ReadwCrashCatcher.install(app);
            RuntimeException crash = new IllegalStateException("boom in test");
            // The crash is delivered by calling the current default handler directly, so no thread
            // really dies.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handedOn[0]);
            String log = com.selbezo.util.FileUtil.readFile(new File(app.getFilesDir(), "crash_diag.log"));
            assertTrue(log, log.contains("JAVA CRASH") && log.contains("boom in test"));
            assertTrue(log.contains("PROCESS START"));
        } finally {
            // The earlier default handler is restored so later tests are not routed through this
            // one.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
