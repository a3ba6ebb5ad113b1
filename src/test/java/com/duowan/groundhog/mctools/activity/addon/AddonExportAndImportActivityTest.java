/*
 * Tests AddonExportAndImportActivity in its two roles. Without an addonList extra it lists the
 * external storage root, here holding one folder, one zip and a text file, and the add button
 * imports the chosen zip; the test waits until the activity finishes, then checks the AddonItemDao
 * record and the extracted behavior pack. With addonList the same button copies each item's zip
 * into the current folder under the item's name. addonZip builds the small test packs, and
 * waitUntilFinishing polls because the import finishes the activity only later.
 */
package com.duowan.groundhog.mctools.activity.addon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.util.AppConstants;
import com.selbezo.model.persistence.AddonItem;
import com.selbezo.persistence.AddonItemDao;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Importing add-on zips from the device and exporting installed add-ons to a folder. */
@RunWith(RobolectricTestRunner.class)
public class AddonExportAndImportActivityTest {

    /**
     * Writes a zip with a behavior pack manifest whose pack_id is bp-<name> and one entity file,
     * e.g. name cows gives cows.zip with pack_id bp-cows.
     */
    private static File addonZip(File dir, String name) throws Exception {
        File zip = new File(dir, name + ".zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        String[][] entries = {
                {"bp/pack_manifest.json", "{\"header\":{\"pack_id\":\"bp-" + name + "\",\"packs_version\":\"1.0\"}}"},
                {"bp/entities/a.json", "{}"}};
        for (String[] e : entries) {
            out.putNextEntry(new ZipEntry(e[0]));
            out.write(e[1].getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        out.close();
        return zip;
    }

    /**
     * Finds the row whose File has the given name; a missing row fails the test rather than
     * returning -1.
     */
    private static int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    private static void waitUntilFinishing(AddonExportAndImportActivity activity) throws Exception {
        // Polls up to 200 times, 25 ms apart, about 5 s, draining the main looper so that results
        // posted back by the import can finish the activity.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void chosenZipOnTheDeviceIsInstalledAsAnAddon() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File zip = addonZip(root, "cows");
        new File(root, "other").mkdirs();
        new File(root, "notes.txt").createNewFile();

        AddonExportAndImportActivity activity = Robolectric.buildActivity(AddonExportAndImportActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.files_list);
        // only folders and zips are offered
        assertEquals(2, list.getAdapter().getCount());
        // The item click is called directly with a null view and the row of cows.zip, which is
        // enough to mark the zip as chosen.
        activity.onItemClick(list, null, rowOf(list, "cows.zip"), 0);
        activity.findViewById(R.id.add_button).performClick();
        waitUntilFinishing(activity);

        assertTrue(activity.isFinishing());
        // The record's id is the hash code of the zip's absolute path, so the test looks it up by
        // that same value.
        AddonItem stored = new AddonItemDao(activity).findById((long) zip.getAbsolutePath().hashCode());
        assertNotNull(stored);
        assertEquals("cows", stored.getName());
        assertEquals("bp-cows", stored.getAddonPackId());
        // The folder bp inside the zip is extracted under BEHAVIOR_PACKS_DIR with its inner paths
        // kept.
        assertTrue(new File(AppConstants.BEHAVIOR_PACKS_DIR, "bp/entities/a.json").isFile());
    }

    @Test
    public void nothingChosenImportsNothingAndStays() {
        AddonExportAndImportActivity activity = Robolectric.buildActivity(AddonExportAndImportActivity.class).setup().get();
        // No row was clicked, so the add button has nothing to import and the activity must not
        // finish.
        activity.findViewById(R.id.add_button).performClick();
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void addonsHandedInAreCopiedToTheCurrentFolder() throws Exception {
        // The source sits in a temp folder outside external storage, so the copy's target, the
        // storage root, is a different place.
        File source = addonZip(Files.createTempDirectory("addons").toFile(), "pigs");
        AddonItem item = new AddonItem();
        item.setName("Pigs");
        item.setZipPath(source.getAbsolutePath());
        ArrayList<AddonItem> items = new ArrayList<AddonItem>();
        items.add(item);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddonExportAndImportActivity.class)
                .putExtra("addonList", items);
        ActivityController<AddonExportAndImportActivity> controller =
                Robolectric.buildActivity(AddonExportAndImportActivity.class, intent).setup();
        controller.get().findViewById(R.id.add_button).performClick();

        // The current folder starts at the external storage root, and the copy is named after the
        // item, Pigs, not after the source zip.
        File exported = new File(Environment.getExternalStorageDirectory(), "Pigs.zip");
        // The copy completes in the background without the looper being drained; the loop waits up
        // to about 5 s for the exported size to match the source, and equal length is the test's
        // measure of a full copy.
        for (int i = 0; i < 200 && exported.length() != source.length(); i++) {
            Thread.sleep(25);
        }
        assertEquals(source.length(), exported.length());
    }
}
