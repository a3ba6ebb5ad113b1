/*
 * Imports a texture pack zip from the root of external storage through TextureImportActivity's
 * file list, with no server involved. importPack writes Faithful.zip with a manifest and a given
 * stone texture, finds the file in the list, selects it, presses add and waits for the screen to
 * finish. The tests check that the pack lands in resource_packs/L_Faithful and that
 * LocalTextureDao holds a record for it with an address. They also check that a second import
 * under the same name replaces the first one's content.
 */
package com.duowan.groundhog.mctools.activity.texture;

import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Environment;
import android.widget.ListView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.resource.InstalledGame;
import com.selbezo.persistence.LocalTextureDao;
import com.selbezo.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A texture pack file on the device chosen in the file list and imported into the game's packs, kept as a local pack. */
@RunWith(RobolectricTestRunner.class)
public class TextureImportActivityTest {

    @Test
    public void theChosenPackFileIsImportedIntoTheGamesPacks() throws Exception {
        InstalledGame.install("1.2.10.2");
        TextureImportActivity screen = importPack("png");

        final File pack = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/resource_packs/L_Faithful");
        // The local record is looked up through a DAO built on the screen's context, and it may
        // appear only after the import finishes.
        waitFor(() -> new LocalTextureDao(screen).findByName("L_Faithful") != null);
        assertEquals("png", FileUtil.readFile(new File(pack, "textures/blocks/stone.png")));
        // The stored record carries an address.
        assertNotNull(new LocalTextureDao(screen).findByName("L_Faithful").getAddress());
    }

    @Test
    public void aPackImportedAgainUnderItsNameReplacesTheOldOne() throws Exception {
        InstalledGame.install("1.2.10.2");
        importPack("png");
        // The second import has different content but the same pack name. "png 2" in the file
        // afterwards shows the old pack was replaced rather than kept.
        importPack("png 2");
        File pack = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/resource_packs/L_Faithful");
        assertEquals("png 2", FileUtil.readFile(new File(pack, "textures/blocks/stone.png")));
    }

    /** Writes Faithful.zip with the given stone texture, chooses it in the file list and imports it. */
    private TextureImportActivity importPack(String stone) throws Exception {
        File zip = new File(Environment.getExternalStorageDirectory(), "Faithful.zip");
        // try-with-resources closes the stream, which writes the zip's central directory before
        // the file list reads the file.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("manifest.json"));
            out.write("{\"format_version\":1,\"header\":{\"name\":\"Faithful\",\"uuid\":\"u-1\",\"version\":[1,0,0]},\"modules\":[]}"
                    .getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            out.putNextEntry(new ZipEntry("textures/blocks/stone.png"));
            out.write(stone.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }

        TextureImportActivity screen = Robolectric.buildActivity(TextureImportActivity.class).setup().get();
        ListView files = (ListView) screen.findViewById(R.id.files_list);
        int at = -1;
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            // Items are matched with File.equals. If several rows match, the last one wins; if
            // none matches, at stays -1.
            if (zip.equals(files.getAdapter().getItem(i))) at = i;
        }
        // Clicks the row at that position without a view, which is how the file is chosen.
        files.performItemClick(null, at, 0);
        screen.findViewById(R.id.add_button).performClick();
        // The screen finishes once the import is done, so waiting on isFinishing marks the end of
        // the import.
        waitFor(screen::isFinishing);
        return screen;
    }
}
