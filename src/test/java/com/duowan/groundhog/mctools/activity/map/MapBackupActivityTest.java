/*
 * Runs one end-to-end pass through the world-backup screens under Robolectric. First it sets up a
 * world folder, a backup zip in the backup directory and three database rows. It then drives the
 * list screen, the detail screen and that screen's recover dialog in turn. The test passes once
 * recovering the newer backup has overwritten the world's level.dat with the zip's content.
 */
package com.duowan.groundhog.mctools.activity.map;

import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.widget.ListRows;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.model.persistence.MapBackup;
import com.selbezo.persistence.MapBackupDao;
import com.selbezo.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** The world backups kept in the local database: listed by world on screen, a world's backups shown, one put back in place of the world. */
@RunWith(RobolectricTestRunner.class)
public class MapBackupActivityTest {

    /**
     * Builds an unsaved backup row whose name is mapName plus the time, so ("w1", "Farm", 1000)
     * gives "Farm 1000" and two backups of one world differ in both name and createTime.
     */
    private static MapBackup backup(String folder, String name, long time) {
        MapBackup b = new MapBackup();
        b.mapFolder = folder;
        b.mapName = name;
        b.name = name + " " + time;
        b.createTime = time;
        b.type = 1;
        b.size = "1KB";
        return b;
    }

    @Test
    public void aWorldsBackupIsListedAndPutBack() throws Exception {
        // External storage must report mounted before the world and backup paths under it are
        // written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File world = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds/w1");
        FileUtil.writeFile(new File(world, "level.dat"), "played since", false);
        // The per-world subfolder must exist before FileOutputStream opens the zip inside it,
        // because that stream does not create parent folders.
        new File(ResourceCache.getMapBackupDir(), "w1").mkdirs();
        // the backup's zip holds the world's files at its top, as the float window writes it
        java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(
                new File(ResourceCache.getMapBackupDir(), "w1/2000.zip")));
        zip.putNextEntry(new java.util.zip.ZipEntry("level.dat"));
        zip.write("backed up".getBytes("UTF-8"));
        zip.close();
        // Two rows go to w1 and one to w2; the zip written above is named after the later w1 time,
        // 2000.
        MapBackupDao dao = new MapBackupDao(RuntimeEnvironment.getApplication());
        dao.save(backup("w1", "Farm", 1000));
        dao.save(backup("w1", "Farm", 2000));
        dao.save(backup("w2", "Castle", 3000));

        MapBackupActivity screen = Robolectric.buildActivity(MapBackupActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.listview);
        // Three rows over two folders give two list entries, one per world.
        assertEquals(2, list.getAdapter().getCount());
        // The test does not fix the order of the two entries, so it finds the w1 entry by its
        // mapFolder instead of assuming position 0.
        int farm = -1;
        for (int i = 0; i < 2; i++) {
            if ("w1".equals(((MapBackup) list.getAdapter().getItem(i)).mapFolder)) farm = i;
        }
        String count = ((TextView) list.getAdapter().getView(farm, null, list).findViewById(R.id.desc)).getText().toString();
        assertEquals(screen.getString(R.string.mcfloat_save_map_count, 2), count);
        // its row laid out on the screen
        waitFor(() -> ListRows.shown(list, count) != null);

        // Under Robolectric the click only records the started intent, so the next lines build the
        // detail screen from that intent by hand.
        list.performItemClick(null, farm, 0);
        Intent details = shadowOf(screen).getNextStartedActivity();
        MapBackupDetailListActivity detail = Robolectric.buildActivity(MapBackupDetailListActivity.class, details).setup().get();
        ListView backups = (ListView) detail.findViewById(R.id.listview);
        assertEquals(2, backups.getAdapter().getCount());
        // Picks whichever position holds createTime 2000, the one backup whose zip exists on disk.
        int latest = ((MapBackup) backups.getAdapter().getItem(0)).createTime == 2000 ? 0 : 1;
        backups.performItemClick(null, latest, 0);
        // The recover button sits in the dialog that the item click opens; after it is clicked,
        // level.dat must read "backed up" instead of "played since".
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_recover).performClick();
        assertEquals("backed up", FileUtil.readFile(new File(world, "level.dat")));
    }
}
