/*
 * Checks how MapBackupDao keeps backup rows, a per-folder auto-backup time, and a single
 * auto-backup row per folder saved by saveAutoBackup. findAutoBackups and findNotAutoBackups are
 * expected to leave the time row out. The dao field is created anew for each test, and each test
 * expects empty tables at its start.
 */
package com.selbezo.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selbezo.model.persistence.MapBackup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapBackupDaoTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MapBackupDao dao = new MapBackupDao(context);

    /**
     * Builds an unsaved backup with only folder, type and create time set.
     */
    private static MapBackup backup(String folder, int type, long createTime) {
        MapBackup b = new MapBackup();
        b.mapFolder = folder;
        b.type = type;
        b.createTime = createTime;
        return b;
    }

    @Test
    public void backupsOfAFolderComeOldestFirstAndTheTimeRowStaysOutOfTheList() {
        dao.save(backup("w1", 1, 300));
        dao.save(backup("w1", 1, 100));
        dao.save(backup("w2", 1, 200));
        // The auto time for w1 goes into the same DAO, yet neither list below may include it.
        dao.saveAutoTime("w1", 5000);

        // findAutoBackups keeps only w1 and sorts by create time ascending, giving 100 then 300,
        // with w2's backup left out.
        List<MapBackup> auto = dao.findAutoBackups("w1");
        assertEquals(2, auto.size());
        assertEquals(100, auto.get(0).createTime);
        assertEquals(300, auto.get(1).createTime);

        // findNotAutoBackups spans all folders with the newest first, so 300 leads, and no row of
        // type 2 appears.
        List<MapBackup> all = dao.findNotAutoBackups();
        assertEquals(3, all.size());
        assertEquals(300, all.get(0).createTime);
        for (MapBackup b : all) {
            assertTrue(b.type != 2);
        }
    }

    @Test
    public void autoTimeAndAutoBackupKeepOneRowPerFolder() {
        // A folder with no stored time reads as 0.
        assertEquals(0, dao.getAutoTime("w1"));
        dao.saveAutoTime("w1", 10);
        // The second save replaces the first rather than adding a row, so 20 is read back.
        dao.saveAutoTime("w1", 20);
        assertEquals(20, dao.getAutoTime("w1"));

        dao.saveAutoBackup("w1", "World", "1M", 100);
        // The second auto backup of w1 overwrites the first, so one row remains with size 2M and
        // time 200.
        dao.saveAutoBackup("w1", "World", "2M", 200);
        List<MapBackup> all = dao.findNotAutoBackups();
        assertEquals(1, all.size());
        assertEquals("2M", all.get(0).size);
        assertEquals(200, all.get(0).createTime);

        // deleteById returns true for an existing id.
        assertTrue(dao.deleteById(all.get(0).id));
        assertEquals(0, dao.findNotAutoBackups().size());
    }

    @Test
    public void theFirstAutoBackupOfAFolderShowsItsSize() {
        // With no earlier row, saveAutoBackup must create one carrying the given size.
        dao.saveAutoBackup("w1", "World", "1M", 100);
        assertEquals("1M", dao.findNotAutoBackups().get(0).size);
    }
}
