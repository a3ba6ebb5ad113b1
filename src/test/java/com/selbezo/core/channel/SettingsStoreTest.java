package com.selbezo.core.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.duowan.groundhog.mctools.storage.CacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's settings: the channel, per-game-folder markers, the storage paths of the game's data. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void channelWithoutAMarketIsOfficialAndTheMarkerFollowsTheGameFolder() {
        // The installed package carries no market, so the channel falls back to "official".
        assertEquals("official", SettingsStore.getPackerChannel(app));

        String dir = GameWorldManager.getDataDirectory(app);
        SettingsStore.setShowDownloadMcUi(app, "other/folder:1;" + dir + ":0");
        assertFalse(SettingsStore.isDownloadMcUiShown(app));
        SettingsStore.setShowDownloadMcUi(app, dir + ":1");
        assertTrue(SettingsStore.isDownloadMcUiShown(app));

        SettingsStore.setMcCurrentVersion(app, "1.1.5");
        assertEquals("1.1.5", SettingsStore.getMcCurrentVersion(app));
    }

    @Test
    public void userDataPathFollowsTheInstalledGame() {
        GameWorldManager.installType = 1; // the international game
        assertEquals("/games/com.mojang/minecraftWorlds/", GameWorldManager.getWorldsPath());
        assertEquals("", GameWorldManager.getAndroidDataPath());
        GameWorldManager.installType = 2; // the China edition keeps its data in its own folder
        GameWorldManager.minecraftPackageName = "com.netease.x19";
        assertEquals("/Android/data/com.netease.x19/files/minecraftWorlds/", GameWorldManager.getWorldsPath());
        assertTrue(CacheManager.getInstance(app).getPath(1).endsWith("/Android/data/com.netease.x19/files/"));
        GameWorldManager.installType = 0;
    }

    @Test
    public void theGameBoxOptionIsOffWhereTheListNamesOtherChannelsOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the channel is "official"; the server's list names two others
        SettingsStore.setNaikuaiOption(activity, "mi:1,huawei:1");
        assertFalse(SettingsStore.isNaikuaiOptionEnabled(activity));
    }
}
