/*
 * Drives the folder-select screen in both directions and checks its list adapter when rows are
 * reused. Started with no extras, the screen imports a chosen zip into the game's worlds folder.
 * Started with operType 1 and a worldItem map, it writes the chosen world as a zip into a picked
 * folder. Both flows find a row through position(), click it, press imp_map_button, then poll the
 * file system, since the work ends after the click returns. The last two tests build
 * FileListAdapter directly and pass a used row back into getView, as a scrolling list does.
 */
package com.duowan.groundhog.mctools.activity.map.local;

import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.util.FileUtil;
import com.selbezo.util.ZipUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.zip.ZipFile;

/** The game's worlds moved in and out: a world zip on the device imported into the worlds folder, and a world exported as a zip. */
@RunWith(RobolectricTestRunner.class)
public class MapFolderSelectActivityTest {

    /**
     * Returns the adapter index of the item equal to file, or -1 when none matches. File.equals
     * compares path names, so the test's File must be built on the same path the screen lists.
     */
    private static int position(ListView list, File file) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (file.equals(list.getAdapter().getItem(i))) return i;
        }
        return -1;
    }

    @Test
    public void aWorldZipIsImportedAndAWorldExported() throws Exception {
        // Storage is marked mounted before anything under it is written or listed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sdcard = Environment.getExternalStorageDirectory();
        File source = new File(sdcard, "made/Castle");
        FileUtil.writeFile(new File(source, "level.dat"), "castle", false);
        FileUtil.writeFile(new File(source, "levelname.txt"), "Castle", false);
        // The zip sits at the storage root, beside made/, and position() below needs it among the
        // import screen's items.
        File zip = new File(sdcard, "Castle.zip");
        ZipUtil.zip(source, zip, "");

        MapFolderSelectActivity importing = Robolectric.buildActivity(MapFolderSelectActivity.class).setup().get();
        ListView files = (ListView) importing.findViewById(R.id.folders_list);
        // Clicking the zip's row selects it, and the import button then acts on that selection.
        files.performItemClick(null, position(files, zip), 0);
        importing.findViewById(R.id.imp_map_button).performClick();
        final File imported = new File(sdcard, "games/com.mojang/minecraftWorlds/Castle/level.dat");
        // The wait is on the byte length, 6 for "castle", instead of on existence, so the file is
        // not read while it is still being written.
        waitFor(() -> imported.length() == "castle".length());
        assertEquals("castle", FileUtil.readFile(imported));

        // Builds the export input in the same shape the world-select screen hands over: a HashMap
        // from list position to WorldItem, here position 0 for the imported Castle folder.
        HashMap<Integer, WorldItem> chosen = new HashMap<Integer, WorldItem>();
        chosen.put(0, new WorldItem(imported.getParentFile()));
        File out = new File(sdcard, "exports");
        // The target folder must exist so the folder list can show it and the test can click it.
        out.mkdirs();
        Intent export = new Intent().putExtra("operType", 1).putExtra("worldItem", chosen);
        MapFolderSelectActivity exporting = Robolectric.buildActivity(MapFolderSelectActivity.class, export).setup().get();
        ListView folders = (ListView) exporting.findViewById(R.id.folders_list);
        folders.performItemClick(null, position(folders, out), 0);
        exporting.findViewById(R.id.imp_map_button).performClick();
        final File exported = new File(out, "Castle.zip");
        // Opening the zip throws IOException until it is readable, which counts as not ready yet.
        // The export is done once the entry Castle/level.dat exists, so the zip keeps the world's
        // folder name at its top, and try-with-resources closes each attempt.
        waitFor(() -> {
            try (ZipFile z = new ZipFile(exported)) {
                return z.getEntry("Castle/level.dat") != null;
            } catch (java.io.IOException notYet) {
                return false;
            }
        });
    }

    @Test
    public void importingAZipBesideAFolderOfTheSameNameKeepsThatFolder() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sdcard = Environment.getExternalStorageDirectory();
        File source = new File(sdcard, "made/Castle");
        FileUtil.writeFile(new File(source, "level.dat"), "castle", false);
        File zip = new File(sdcard, "Castle.zip");
        ZipUtil.zip(source, zip, "");
        // A Castle folder at the storage root shares the zip's base name; the test checks that the
        // import leaves it and its notes.txt untouched.
        File notes = new File(sdcard, "Castle/notes.txt");
        FileUtil.writeFile(notes, "mine", false);

        MapFolderSelectActivity importing = Robolectric.buildActivity(MapFolderSelectActivity.class).setup().get();
        ListView files = (ListView) importing.findViewById(R.id.folders_list);
        files.performItemClick(null, position(files, zip), 0);
        importing.findViewById(R.id.imp_map_button).performClick();
        // The toast marks the end of the import. After it, the imported level.dat must hold
        // "castle" while the same-named folder still holds "mine".
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("castle", FileUtil.readFile(new File(sdcard, "games/com.mojang/minecraftWorlds/Castle/level.dat")));
        assertEquals("mine", FileUtil.readFile(notes));
    }

    @Test
    public void aRowRecycledForACheckedFileKeepsThatFilesPath() throws Exception {
        File a = new File("/sdcard/a.zip"), b = new File("/sdcard/b.zip");
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        FileListAdapter adapter = new FileListAdapter(context, java.util.Arrays.asList(a, b), false);
        // Marks position 1 (b) as checked before any row exists, so checked state lives in the
        // adapter's map by position, not in the row views.
        adapter.getCheckedPaths().put(1, b.getAbsolutePath());
        android.widget.FrameLayout parent = new android.widget.FrameLayout(context);
        // a's unchecked row scrolled away and reused for b, which is checked
        android.view.View row = adapter.getView(0, null, parent);
        // Row 0's view, bound to the unchecked a, is passed back for position 1. Position 1's
        // checked path must still be b's afterwards, so binding must not overwrite map entries
        // from the reused view's state.
        adapter.getView(1, row, parent);
        assertEquals(b.getAbsolutePath(), adapter.getCheckedPaths().get(1));
    }

    @Test
    public void aZipRowRecycledForAnotherFileHidesItsCheckbox() throws Exception {
        File zip = new File("/sdcard/a.zip"), txt = new File("/sdcard/b.txt");
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        FileListAdapter adapter = new FileListAdapter(context, java.util.Arrays.asList(zip, txt), false);
        android.widget.FrameLayout parent = new android.widget.FrameLayout(context);
        // Row 0, a zip, is inflated and then rebound to b.txt. The checkbox must be GONE for the
        // text file, so binding must set its visibility for each file instead of keeping what the
        // zip row had.
        android.view.View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
        assertEquals(android.view.View.GONE, row.findViewById(R.id.cbCheckBox).getVisibility());
    }
}
