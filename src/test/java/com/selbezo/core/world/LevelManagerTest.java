/*
 * Builds fake worlds under GameWorldManager's worlds path in emulated external storage and checks
 * world listing, asynchronous level loading, renaming and the order of a save against a later
 * load. world() writes a level.dat with the given name and sets the folder time; waitFor polls a
 * one-element flag array while idling the main looper, where the callbacks arrive.
 * LevelManager.level is static state shared across calls, so the second test checks that a save
 * queued for one world neither writes into nor replaces the world opened after it.
 */
package com.selbezo.core.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.pesdk.archive.Level;
import com.selbezo.pesdk.archive.LevelDataLoadListener;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.pesdk.archive.io.LevelDataConverter;
import com.selbezo.util.Callback;
import com.selbezo.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The game's worlds on the device: listed newest first, a world's level read and renamed. */
@RunWith(RobolectricTestRunner.class)
public class LevelManagerTest {

    /**
     * The folder sits at the worlds path plus the folder name and must contain a level.dat to
     * count as a world.
     */
    private File world(String folder, String name, long modified) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), GameWorldManager.getWorldsPath() + folder);
        dir.mkdirs();
        Level level = new Level(com.selbezo.pesdk.archive.io.NBTTag.compound(""));
        level.setLevelName(name);
        LevelDataConverter.write(level, new File(dir, "level.dat"));
        // The time is set after level.dat is written, since creating a file inside the folder
        // updates the folder's modification time.
        dir.setLastModified(modified);
        return dir;
    }

    /**
     * A one-element array lets anonymous callbacks set the flag; after about three seconds it
     * gives up silently, so a callback that never came shows up as a failed assertion afterwards.
     */
    private static void waitFor(boolean[] flag) throws Exception {
        for (int i = 0; i < 300 && !flag[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void worldsAreListedNewestFirstAndALevelIsReadAndRenamed() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File castle = world("castle", "Castle", 1000000L);
        new File(castle, "123.yydat").createNewFile();
        // Creating 123.yydat touched the folder, so its time is set back to keep castle the older
        // world.
        castle.setLastModified(1000000L);
        File farm = world("farm", "Farm", 2000000L);
        new File(farm, "behavior_packs").mkdirs();
        farm.setLastModified(2000000L);
        // A folder without level.dat next to the worlds checks that listing skips it and still
        // finds exactly two.
        new File(castle.getParentFile(), "notes").mkdirs(); // no level.dat: not a world

        List<WorldItem> worlds = GameWorldManager.listWorldsByFolderTime(activity);
        assertEquals(2, worlds.size());
        // Farm, at 2000000, lists before castle, at 1000000; farm's behavior_packs folder is what
        // makes hasAddon true.
        assertEquals("farm", worlds.get(0).getTrueName());
        assertTrue(worlds.get(0).hasAddon);
        assertEquals("castle", worlds.get(1).getTrueName());
        assertFalse(worlds.get(1).hasAddon);
        // The number in the file name 123.yydat is read as the id 123.
        assertTrue(GameWorldManager.listYydatIds().contains(123L));

        final boolean[] loaded = {false};
        LevelManager.loadLevelAsync(activity, new LevelDataLoadListener() {
            @Override
            public void onLevelDataLoad() {
                loaded[0] = true;
            }
        }, castle.getPath());
        waitFor(loaded);
        assertEquals("Castle", LevelManager.level.getLevelName());

        // levelname.txt is written first so the test can see that renaming updates it along with
        // level.dat.
        FileUtil.writeFile(new File(castle, "levelname.txt"), "Castle", false);
        final List<Object> result = new ArrayList<Object>();
        final boolean[] renamed = {false};
        LevelManager.renameLevel(activity, worlds.get(1), "Keep", new Callback() {
            @Override
            public void invoke(Object... args) {
                result.add(args[0]);
                renamed[0] = true;
            }
        });
        waitFor(renamed);
        // The callback's first argument is 1 for this rename.
        assertEquals(1, result.get(0));
        assertEquals("Keep", LevelDataConverter.read(new File(castle, "level.dat")).getLevelName());
        assertEquals("Keep", FileUtil.readFile(new File(castle, "levelname.txt")));
    }

    @Test
    public void aSaveStillQueuedWhenAnotherWorldOpensKeepsToItsOwnWorld() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File hill = world("hill", "Hill", 1000000L);
        File lake = world("lake", "Lake", 2000000L);
        final boolean[] loaded = {false};
        LevelDataLoadListener listener = new LevelDataLoadListener() {
            @Override
            public void onLevelDataLoad() {
                loaded[0] = true;
            }
        };
        LevelManager.loadLevelAsync(activity, listener, hill.getPath());
        waitFor(loaded);

        // the hill's level is saved, and the user opens the lake before the save has run
        loaded[0] = false;
        final boolean[] saved = {false};
        // The save is started while the hill's level is the loaded one.
        LevelManager.saveLevel(activity, new Callback() {
            @Override
            public void invoke(Object... args) {
                saved[0] = true;
            }
        });
        // Loading the lake straight after the save changes the static level while the save may
        // still be waiting to run.
        LevelManager.loadLevelAsync(activity, listener, lake.getPath());
        waitFor(loaded);
        waitFor(saved);
        // The lake's file keeps its own name, so the queued save did not write the hill's level
        // into the lake's folder.
        assertEquals("Lake", LevelDataConverter.read(new File(lake, "level.dat")).getLevelName());
        assertEquals("Lake", LevelManager.level.getLevelName());
    }
}
