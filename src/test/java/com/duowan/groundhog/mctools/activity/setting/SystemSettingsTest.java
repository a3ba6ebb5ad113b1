/*
 * Runs SystemSettings against the AccountServer rule. The first test writes a 500-byte file into
 * picasso-cache under the cache directory and waits for the size label to read (500). It confirms
 * the clean dialog and waits for (0) with the folder gone, then opens About and signs out through
 * the confirm alert, after which the activity is finishing. The second test points ReadwUpdater's
 * static update base at the test server, checks the up-to-date toast, adds a newer stored version
 * and checks that the offer names it.
 */
package com.duowan.groundhog.mctools.activity.setting;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.ReadwUpdater;
import com.duowan.groundhog.mctools.activity.about.AboutActivity;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The settings screen: the picture cache's size shown and cleaned, About opened, the user signed out, the update check. */
@RunWith(RobolectricTestRunner.class)
public class SystemSettingsTest {

    @Rule
    public AccountServer account = new AccountServer();

    @Test
    public void theCacheIsShownAndCleanedAndTheUserSignsOut() throws Exception {
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picasso-cache");
        cache.mkdirs();
        // 500 zero bytes, so the expected (500) is the folder's byte count with this one file.
        Files.write(new File(cache, "a.png").toPath(), new byte[500]);
        SystemSettings activity = Robolectric.buildActivity(SystemSettings.class).setup().get();
        TextView size = (TextView) activity.findViewById(R.id.cache_size);
        // The size appears only after setup returns, so the label is polled rather than read at
        // once.
        waitMain(() -> "(500)".equals(size.getText().toString()));
        assertEquals("(500)", size.getText().toString());

        activity.findViewById(R.id.box_cache_clean_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        waitMain(() -> "(0)".equals(size.getText().toString()));
        assertEquals("(0)", size.getText().toString());
        // Cleaning removes the folder itself, not just its file.
        assertFalse(cache.exists());

        activity.findViewById(R.id.about_layout).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        View logout = activity.findViewById(R.id.user_logout_btn);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Signing out goes through the confirm alert's positive button; after it the application
        // reports no signed-in user and the settings screen finishes.
        waitMain(() -> !MyApplication.getInstance().isLoggedIn());
        assertFalse(MyApplication.getInstance().isLoggedIn());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theUpdateCheckOffersTheNewerVersionTheServerStoresElseSaysUpToDate() throws Exception {
        // The static base is saved here and restored in finally, because it is shared by the whole
        // process and later tests would otherwise still call the test server.
        String api = ReadwUpdater.UPDATE_API_BASE;
        // versionCode=100 is the version the check compares against: with no stored version it
        // gives the up-to-date toast, and the row with 150 added below is newer and is offered.
        ReadwUpdater.UPDATE_API_BASE = account.server.base() + "/api.php?r=/app/version&versionCode=100&platform=";
        try {
            SystemSettings activity = Robolectric.buildActivity(SystemSettings.class).setup().get();
            activity.findViewById(R.id.checking).performClick();
            waitMain(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());

            // versionCode 150 is above the 100 in the base URL, so this row must be offered, with
            // its version text 1.5 in the alert's message.
            account.add("appVersions", "{\"platform\":\"readw\",\"versionCode\":150,\"version\":\"1.5\",\"url\":\"/files/readw-150.apk\"}");
            activity.findViewById(R.id.checking).performClick();
            waitMain(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(((TextView) offer.findViewById(android.R.id.message)).getText().toString().contains("1.5"));
        } finally {
            ReadwUpdater.UPDATE_API_BASE = api;
        }
    }
}
