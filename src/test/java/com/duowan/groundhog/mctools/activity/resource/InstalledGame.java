/*
 * Sets up the device state that a test needs before the app looks for the game. Storage is
 * mounted, and a package with the game's package name and the given version name is registered
 * with the shadow package manager. Installed games are then detected and the version is stored as
 * the current one.
 */
package com.duowan.groundhog.mctools.activity.resource;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.pesdk.util.McInstallInfoUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The game on the device as the app's start finds it: installed, the version met at the last start kept, storage mounted. */
public class InstalledGame {
    /**
     * Detection runs after the package is registered so that it can see it; call this before
     * opening screens that read the game version.
     */
    public static void install(String version) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo pi = new PackageInfo();
        pi.packageName = McInstallInfoUtil.MC_PACKAGE;
        pi.versionName = version;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        shadowOf(app.getPackageManager()).installPackage(pi);
        GameWorldManager.detectInstalledGames(app);
        SettingsStore.setMcCurrentVersion(app, version);
    }
}
