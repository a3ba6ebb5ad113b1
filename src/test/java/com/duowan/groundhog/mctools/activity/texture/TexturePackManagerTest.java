/*
 * Checks TexturePackManager.checkAndDownload with the game faked as installed at version 1.2.10.2.
 * The test installs the game package in the shadow package manager and initialises the launcher.
 * It sets the static install type to the international game and stores the installed version as
 * the current one. A call for a zip that does not exist returns STATE_NONE. After the stored
 * current version is changed to 0.9.0, the next call returns STATE_PENDING.
 */
package com.duowan.groundhog.mctools.activity.texture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.selbezo.app.util.GameUtils;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.model.entity.McServerVersion;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.pesdk.launcher.LauncherConfig;
import com.selbezo.pesdk.launcher.LauncherManagerImpl;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.core.channel.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;

/** Applying a downloaded texture pack from its row, with the game installed. */
@RunWith(RobolectricTestRunner.class)
public class TexturePackManagerTest {

    /** A pack whose file is gone answers "none"; the next one, while the game asks for a restart, answers nothing yet. */
    @Test
    public void aCallWithNoAnswerGivesNoEarlierPacksResult() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo pi = new PackageInfo();
        pi.packageName = McInstallInfoUtil.MC_PACKAGE;
        pi.versionName = "1.2.10.2";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        // The shadow package manager makes the game's package appear installed with version name
        // 1.2.10.2.
        shadowOf(app.getPackageManager()).installPackage(pi);
        new LauncherManagerImpl().init(app, new LauncherConfig(), null, true);
        // installType is a static field that outlives this test, so it is saved here and restored
        // in the finally block.
        int installType = GameWorldManager.installType;
        GameWorldManager.installType = InstallGameTypeEnums.internationalGame.getCode();
        try {
            GameUtils.setAppContext(app);
            // The stored current version is set to the installed one, so that the first call sees
            // no version change.
            SettingsStore.setMcCurrentVersion(app, McInstallInfoUtil.getMCVersion(app));
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            TexturePackManager packs = TexturePackManager.getInstance(activity);

            // gone.zip is never created, so the answer is STATE_NONE.
            assertEquals(TexturePackManager.STATE_NONE, packs.checkAndDownload(activity, "gone.zip", new ArrayList<McServerVersion>()));

            // the game was updated since: the restart dialog is shown and no result comes for this pack
            SettingsStore.setMcCurrentVersion(app, "0.9.0");
            // The stored version 0.9.0 now differs from the installed 1.2.10.2. The call answers
            // STATE_PENDING instead of a result for kept.zip.
            assertEquals(TexturePackManager.STATE_PENDING, packs.checkAndDownload(activity, "kept.zip", new ArrayList<McServerVersion>()));
        } finally {
            GameWorldManager.installType = installType;
        }
    }
}
