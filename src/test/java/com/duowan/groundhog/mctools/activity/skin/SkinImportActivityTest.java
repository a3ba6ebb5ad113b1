/*
 * Writes solid-green PNGs of chosen sizes to the emulated external storage, picks one in the
 * import screen's file list and presses the add button. A 64x64 image is copied into mctools/skin
 * with an L_ prefix and recorded in LocalSkinDao with its address and an MD5. A 32x32 image is
 * neither copied nor recorded. The export test imports a 64x32 image and deletes the original. It
 * then selects the one stored skin in SkinSelectActivity and opens a second import screen with the
 * intent that screen starts, whose add button writes the image back under its name.
 */
package com.duowan.groundhog.mctools.activity.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.model.persistence.LocalSkin;
import com.selbezo.persistence.LocalSkinDao;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Importing skin images from the device into the skin folder, and exporting chosen skins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinImportActivityTest {

    /**
     * Files go to the root of external storage, where the import screen's list is expected to find
     * them.
     */
    private static File png(String name, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GREEN);
        File f = new File(Environment.getExternalStorageDirectory(), name);
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }

    /**
     * Rows are found by file name, not by position, and onItemClick is called directly without any
     * row view. A name missing from the list fails the test at once.
     */
    private static void choose(SkinImportActivity activity, String name) {
        ListView list = activity.findViewById(R.id.files_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
                activity.onItemClick(list, null, i, 0);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    @Test
    public void chosenSkinImageIsCopiedToTheSkinFolderAndRecorded() throws Exception {
        png("steve.png", 64, 64);
        SkinImportActivity activity = Robolectric.buildActivity(SkinImportActivity.class).setup().get();
        choose(activity, "steve.png");
        activity.findViewById(R.id.add_button).performClick();

        // The add click completes the import at once: the screen is already finishing and the copy
        // exists without any wait.
        assertTrue(activity.isFinishing());
        File copy = new File(Environment.getExternalStorageDirectory(), "mctools/skin/L_steve.png");
        assertTrue(copy.isFile());
        LocalSkin skin = new LocalSkinDao(activity).findByName("steve");
        assertEquals(copy.getAbsolutePath(), skin.toMCResources().getAddress());
        assertNotNull(skin.md5);
    }

    @Test
    public void imageThatIsNotASkinIsRefused() throws Exception {
        png("photo.png", 32, 32);
        SkinImportActivity activity = Robolectric.buildActivity(SkinImportActivity.class).setup().get();
        choose(activity, "photo.png");
        activity.findViewById(R.id.add_button).performClick();

        assertNull(new LocalSkinDao(activity).findByName("photo"));
        assertTrue(!new File(Environment.getExternalStorageDirectory(), "mctools/skin/L_photo.png").exists());
    }

    @Test
    public void chosenSkinIsExportedUnderItsName() throws Exception {
        png("alex.png", 64, 32);
        SkinImportActivity importer = Robolectric.buildActivity(SkinImportActivity.class).setup().get();
        choose(importer, "alex.png");
        importer.findViewById(R.id.add_button).performClick();
        // With the original deleted, a file found there later can only come from the export.
        new File(Environment.getExternalStorageDirectory(), "alex.png").delete();

        SkinSelectActivity select = Robolectric.buildActivity(SkinSelectActivity.class).setup().get();
        ListView skins = select.findViewById(R.id.worlds_list);
        // Only the imported skin is in the store, so the list holds one row.
        assertEquals(1, skins.getAdapter().getCount());
        shadowOf(skins).performItemClick(0);
        select.findViewById(R.id.oper_map_button).performClick();
        Intent next = shadowOf(select).getNextStartedActivity();
        assertEquals(SkinImportActivity.class.getName(), next.getComponent().getClassName());

        SkinImportActivity exporter = Robolectric.buildActivity(SkinImportActivity.class, next).setup().get();
        exporter.findViewById(R.id.add_button).performClick();
        File exported = new File(Environment.getExternalStorageDirectory(), "alex.png");
        // The export is waited for with up to 200 rounds of a 25 ms sleep and a main-looper idle,
        // about five seconds, before the assertion fails.
        for (int i = 0; i < 200 && !exported.exists(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(exported.isFile());
    }
}
