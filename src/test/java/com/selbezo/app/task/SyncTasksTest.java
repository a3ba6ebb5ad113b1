/*
 * Runs the two sync tasks against the server of ServerTestBase, whose data comes from seed(): one
 * user with message settings and one resource. The settings test signs user 10001 in and puts the
 * same user, the logged-in flag and the cookies on the app. It then starts SettingsSyncTask and
 * waits until the launcher preferences hold the last key it checks. The resource test stores a
 * stale local row, starts ResourceSyncTask with a handler that records each message's what, waits
 * for what 8 and reads the row back.
 */
package com.selbezo.app.task;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import com.duowan.groundhog.mctools.MyApplication;
import com.google.gson.Gson;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.model.persistence.McResources;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;
import com.selbezo.server.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The sync tasks: the user's settings from the server after sign-in; local resources matched online. */
@RunWith(RobolectricTestRunner.class)
public class SyncTasksTest extends ServerTestBase {

    /**
     * Both tests read this data: user 10001 with six message flags of 0 or 1, and resource 2004 of
     * base type 6, whose title the resource sync is expected to write locally.
     */
    @Override
    protected String seed() {
        return "{\"users\":[{\"userId\":10001,\"nickName\":\"Steve\",\"setting\":{\"msgNotifyToast\":0,\"msgSysToast\":1,"
                + "\"msgBizToast\":0,\"msgPrivateToast\":1,\"msgUnknown\":0,\"msgBoard\":1}}],"
                + "\"resources\":[{\"id\":2004,\"baseTypeId\":6,\"title\":\"Flying Pigs\",\"address\":\"/files/pigs.js\"}]}";
    }

    @Test
    public void aSignedInUsersSettingsAreStoredAfterSignIn() throws Exception {
        MyApplication app = MyApplication.getInstance();
        LauncherUtil.init(app); // the launcher's preferences of this run's app (its manager, made once, keeps the first app's)
        // The server sign-in and the app's user, logged-in flag and cookies are all set before the
        // task starts, so the task starts with a signed-in user already in place.
        signIn(10001);
        app.setUserInfo(new Gson().fromJson("{\"userId\":10001,\"nickName\":\"Steve\"}", UserInfo.class));
        app.setLoggedIn(true);
        app.setCookies(cookies());

        new SettingsSyncTask().start();
        // start() returns before the settings arrive, so await polls until OpenMyMessageBoard
        // exists before the reads below. Each getInt defaults to -1, so a missing key fails the
        // check instead of passing as 0.
        new Answer<Object>().await(() -> LauncherUtil.getPrefs(0).contains("OpenMyMessageBoard"));
        assertEquals(0, LauncherUtil.getPrefs(0).getInt("MessagePushNotify", -1));
        assertEquals(1, LauncherUtil.getPrefs(0).getInt("SystemMessageNotify", -1));
        assertEquals(1, LauncherUtil.getPrefs(0).getInt("PrivateMessageNotify", -1));
        assertEquals(1, LauncherUtil.getPrefs(0).getInt("OpenMyMessageBoard", -1));
    }

    @Test
    public void localPluginsAreMatchedOnlineAndSaved() throws Exception {
        // The local row shares id 2004 and type 6 with the seeded resource but has another title,
        // so a title of Flying Pigs after the sync shows the row was matched online and saved.
        McResourcesDao dao = new McResourcesDao(RuntimeEnvironment.getApplication());
        McResources local = new McResources();
        local.setId(2004L);
        local.setBaseTypeId(6);
        local.setTitle("old name");
        dao.save(local);
        // Synchronized because the handler adds to it while the awaiting test reads it.
        final List<Integer> told = Collections.synchronizedList(new ArrayList<Integer>());
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                told.add(msg.what);
            }
        };

        // The task reports through the handler. The test reads the database only after a message
        // with what 8 has arrived, so the saved title and a status of 1 are checked after that
        // message.
        new ResourceSyncTask(RuntimeEnvironment.getApplication(), 6, null, handler).start();
        new Answer<Object>().await(() -> told.contains(8));
        McResources saved = dao.getById(2004);
        assertEquals("Flying Pigs", saved.getTitle());
        assertEquals(Integer.valueOf(1), saved.getStatus());
    }
}
