/*
 * Installs fake game packages in Robolectric's package manager. It then checks what
 * GameWorldManager.detectInstalledGames records in its static fields: the install type, the chosen
 * package, the worlds folder and how many editions it found. Those results and
 * SettingsStore.defaultWyGameState live in statics, so setUp waits for the app's startup lookup
 * thread before clearing them. The NetEase test expects one edition under its data folder, and the
 * two-edition test expects coexistence resolved to the international package by the stored
 * default.
 */
package com.selbezo.core.channel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.selbezo.model.enums.InstallGameTypeEnums;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which edition of the game is installed, and where its worlds are. */
@RunWith(RobolectricTestRunner.class)
public class GameWorldManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Waits up to 10 s for each matching thread, then clears launcherPackages and sets
     * defaultWyGameState to -1 so the stored default is read again. This keeps the startup
     * thread's result out of the test.
     */
    @Before
    public void afterTheAppsOwnLookup() throws Exception {
        // the app's start looks for the installed games on a thread of its own: let it finish first
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("readw-launcher-ensure")) {
                t.join(10000);
            }
        }
        GameWorldManager.launcherPackages.clear();
        SettingsStore.defaultWyGameState = -1;
    }

    /** The lookup keeps its finds in statics of the process: the next tests find no game again. */
    @After
    public void noGameAgain() {
        for (String name : new String[]{"com.mojang.minecraftpe", "com.netease.tool", "com.netease.x19"}) {
            shadowOf(app.getPackageManager()).deletePackage(name);
        }
        GameWorldManager.launcherPackages.clear();
        GameWorldManager.detectInstalledGames(app);
        SettingsStore.defaultWyGameState = -1;
    }

    /**
     * Builds a minimal PackageInfo with the given name, label and first install time and a fixed
     * version of 1.2.0, and registers it with the shadow package manager.
     */
    private void install(String name, String label, long installed) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = "1.2.0";
        info.firstInstallTime = installed;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void theNetEaseEditionIsFoundByItsNameAndItsWorldsAreInItsDataFolder() {
        // Both packages start with com.netease, but only com.netease.x19 is taken as the game.
        // That gives an install count of 1 and a worlds path inside its Android/data folder.
        install("com.netease.tool", "Tool", 100);
        install("com.netease.x19", "我的世界", 200);
        GameWorldManager.detectInstalledGames(app);

        assertEquals(InstallGameTypeEnums.ChinaGame.getCode(), GameWorldManager.getInstallType());
        assertEquals("com.netease.x19", GameWorldManager.getMinecraftPackage());
        assertEquals("/Android/data/com.netease.x19/files/minecraftWorlds/", GameWorldManager.getWorldsPath());
        assertEquals(1, GameWorldManager.installCount);
    }

    @Test
    public void withBothEditionsTheyCoexistAndTheInternationalOnesWorldsAreTheGamesOwn() {
        install("com.mojang.minecraftpe", "Minecraft", 100);
        install("com.netease.x19", "我的世界", 200);
        // With both editions installed and a stored default of 0, the lookup reports gameType as
        // coexisting but picks the international package and the games/com.mojang worlds folder,
        // and counts 2 editions.
        SettingsStore.setDefaultWyGame(app, "0");
        SettingsStore.defaultWyGameState = -1; // read again, as after the restart the switch makes
        GameWorldManager.detectInstalledGames(app);

        assertEquals(InstallGameTypeEnums.coexistGame.getCode(), GameWorldManager.gameType);
        assertEquals(InstallGameTypeEnums.internationalGame.getCode(), GameWorldManager.getInstallType());
        assertEquals("com.mojang.minecraftpe", GameWorldManager.getMinecraftPackage());
        assertEquals("/games/com.mojang/minecraftWorlds/", GameWorldManager.getWorldsPath());
        assertEquals(2, GameWorldManager.installCount);
    }
}
