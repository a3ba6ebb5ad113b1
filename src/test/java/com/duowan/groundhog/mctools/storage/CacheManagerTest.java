/*
 * Checks where CacheManager puts each resource kind under the China-edition install type, that
 * clearing a pack removes its zip, and that a world's pack list survives a write and read through
 * ResourcePackCache. The @Before method waits for a named startup thread, marks external storage
 * as mounted, saves GameWorldManager's static install type and package name, and resets the
 * CacheManager singleton. The @After method restores those statics and resets the singleton again,
 * so every test starts from the same shared state.
 */
package com.duowan.groundhog.mctools.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Environment;

import com.selbezo.app.util.StorageUtils;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.util.FileUtil;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/** The local storage helpers: where each kind of resource goes, and a world's resource-pack list. */
@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    /**
     * Each test gets a fresh folder, which JUnit deletes afterwards; it serves as the world
     * directory.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CacheManager caches;
    /**
     * These hold copies of GameWorldManager's static fields, which the tests overwrite; restore()
     * writes them back so later tests see the values they started with.
     */
    private int installType;
    private String gamePackage;

    @Before
    public void caches() throws Exception {
        // the app's start looks for the installed games on a thread of its own: let it finish first
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("readw-launcher-ensure")) {
                // Thread.join(long) gives up after 10000 ms even if the thread still runs, so a
                // thread that never ends slows the setup but cannot hang it.
                t.join(10000);
            }
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        installType = GameWorldManager.installType;
        gamePackage = GameWorldManager.minecraftPackageName;
        // The shared instance is reset before it is fetched, so nothing an earlier test left in it
        // carries over.
        CacheManager.getInstance(RuntimeEnvironment.getApplication()).reset();
        caches = CacheManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void restore() {
        GameWorldManager.installType = installType;
        GameWorldManager.minecraftPackageName = gamePackage;
        caches.reset();
    }

    @Test
    public void theChinaEditionsPacksGoToItsDataFolderAndAreClearedThere() throws Exception {
        // Later paths are expected to be built from these statics, so the statics are set before
        // any path is asked for.
        GameWorldManager.installType = InstallGameTypeEnums.ChinaGame.getCode();
        GameWorldManager.minecraftPackageName = "com.netease.x19";
        String root = StorageUtils.getStoragePath();

        // Comparing File objects ignores a trailing separator on kind 4's path; kinds 2 and 1
        // below are compared as strings and must end in a slash.
        assertEquals(new File(root + "/Android/data/com.netease.x19/files/importResourcePacks"), new File(caches.getPath(4)));
        assertEquals(root + "/mctools/skin/", caches.getPath(2));
        assertEquals(root + "/Android/data/com.netease.x19/files/", caches.getPath(1));
        // An unknown kind gives null instead of some default folder.
        assertNull(caches.getPath(9));

        File pack = new File(caches.getPath(4), "1700.zip");
        pack.getParentFile().mkdirs();
        pack.createNewFile();
        // clearCache takes the kind and a numeric id; the file named by that id plus .zip in the
        // kind's folder is expected to be deleted.
        caches.clearCache(4, null, 1700L);
        assertFalse(pack.exists());
    }

    @Test
    public void aWorldsPackListIsWrittenInTheGamesFormatAndReadBack() throws Exception {
        File world = tmp.newFolder("world");
        ResourcePackCache packs = CacheManager.getResourcePackCache();

        packs.savePackList(world, Arrays.asList("pk-1#@#!!#@#[1,0,0]", "broken#@#!!#@#not-a-version"));
        JSONArray saved = new JSONArray(FileUtil.readFile(new File(world, "world_resource_packs.json")));
        assertEquals(1, saved.length());
        assertEquals("pk-1", saved.getJSONObject(0).getString("pack_id"));
        assertEquals(0, saved.getJSONObject(0).getJSONArray("version").getInt(1));

        assertEquals(Collections.singletonList("pk-1#@#!!#@#[1,0,0]"), packs.loadPackList(world));
    }
}
