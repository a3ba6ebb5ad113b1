/*
 * Checks restoreMap against zip backups. A backup holding level.dat replaces the named world
 * folder under the device's worlds path, while a missing zip or one without level.dat makes it
 * return false. Each test builds its files on Robolectric's storage before the call and inspects
 * the folder after it.
 */
package com.duowan.groundhog.mctools.mcfloat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.selbezo.core.channel.GameWorldManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A world backup is put back in place of the world of that name. */
@RunWith(RobolectricTestRunner.class)
public class MapRestorerTest {

    @Test
    public void theBackupReplacesTheWorld() throws Exception {
        File world = new File(Environment.getExternalStorageDirectory(), GameWorldManager.getWorldsPath() + "w1");
        world.mkdirs();
        // An empty file the backup lacks: its absence afterwards shows the folder is replaced, not
        // merged with the zip.
        new FileOutputStream(new File(world, "played_after_backup.txt")).close();
        File zipFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "w1.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
        zip.putNextEntry(new ZipEntry("level.dat"));
        zip.write(new byte[]{1, 2, 3});
        // A nested entry, so the restore must also create the db subfolder.
        zip.putNextEntry(new ZipEntry("db/CURRENT"));
        zip.write("MANIFEST-1".getBytes("UTF-8"));
        zip.close();

        assertTrue(MapRestorer.restoreMap(RuntimeEnvironment.getApplication(), zipFile.getAbsolutePath(), "w1", false));

        // Three bytes were written to level.dat, so a length of 3 shows the entry's data was
        // copied whole.
        assertEquals(3, new File(world, "level.dat").length());
        assertTrue(new File(world, "db/CURRENT").isFile());
        assertFalse(new File(world, "played_after_backup.txt").exists());
    }

    @Test
    public void aMissingBackupLeavesTheWorld() throws Exception {
        File world = new File(Environment.getExternalStorageDirectory(), GameWorldManager.getWorldsPath() + "w3");
        world.mkdirs();
        new FileOutputStream(new File(world, "level.dat")).close();
        File zipFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone.zip");

        // gone.zip is never written, so restoreMap must report failure and leave the existing
        // level.dat in place.
        assertFalse(MapRestorer.restoreMap(RuntimeEnvironment.getApplication(), zipFile.getAbsolutePath(), "w3", false));
        assertTrue(new File(world, "level.dat").exists());
    }

    @Test
    public void aBackupWithoutALevelIsNotAWorld() throws Exception {
        File zipFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "empty.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
        // The only entry is notes.txt; lacking level.dat, the archive must be refused even though
        // no folder w2 was ever created.
        zip.putNextEntry(new ZipEntry("notes.txt"));
        zip.close();
        assertFalse(MapRestorer.restoreMap(RuntimeEnvironment.getApplication(), zipFile.getAbsolutePath(), "w2", true));
    }
}
