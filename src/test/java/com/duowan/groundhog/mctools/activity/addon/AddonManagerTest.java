/*
 * Checks the add-on life cycle against the game's shared pack folders under Robolectric. A zip
 * built by addonZip is imported by AddonManager2, and its two packs land in the behaviour and
 * resource pack folders of AppConstants. The DAO record keeps ids read from the manifests, and the
 * record is then applied to a temporary world, taken off again and deleted. A second test checks
 * that a zip without packs, or a file that is no zip, is refused. A third drives PackAddonManager
 * over an old-style pack_manifest.json and checks that it is rewritten as manifest.json.
 */
package com.duowan.groundhog.mctools.activity.addon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selbezo.app.util.AppConstants;
import com.selbezo.model.persistence.AddonItem;
import com.selbezo.persistence.AddonItemDao;
import com.selbezo.pesdk.archive.WorldItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The installed add-ons: import from a zip, apply to a world, take off, delete. */
@RunWith(RobolectricTestRunner.class)
public class AddonManagerTest {
    /**
     * Each test gets a fresh root that is removed afterwards; the zips and the world folder live
     * here, while installed packs go to the AppConstants folders outside it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Old manifest layout with two placeholders, pack id then version: addonZip fills in
     * "bp-id"/"1.0" for the behaviour pack and "rp-id"/"2.0" for the resource pack, and the third
     * test fills in "x"/"1.2.3".
     */
    private static final String OLD_HEADER = "{\"header\":{\"pack_id\":\"%s\",\"packs_version\":\"%s\",\"name\":\"n\"}}";

    /** An add-on zip: a behaviour pack (manifest and entities) and a resource pack (manifest and textures). */
    private File addonZip(String name, boolean withPacks) throws Exception {
        // The zip sits in the temporary root under the given name, so the tests can assert that
        // importing leaves no folder of that name beside it.
        File zip = tmp.newFile(name + ".zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // With withPacks false the only entry is a text file, so the zip holds no
        // pack_manifest.json at all.
        if (withPacks) {
            put(out, "bp/pack_manifest.json", String.format(OLD_HEADER, "bp-id", "1.0"));
            put(out, "bp/entities/cow.json", "{}");
            put(out, "rp/pack_manifest.json", String.format(OLD_HEADER, "rp-id", "2.0"));
            put(out, "rp/textures/cow.png", "png");
        } else {
            put(out, "readme.txt", "no pack here");
        }
        // Closing writes the zip's central directory; until then the file cannot be read back as a
        // zip.
        out.close();
        return zip;
    }

    /**
     * A ZipOutputStream has one open entry at a time, so each entry is opened, written as UTF-8
     * and closed before the next.
     */
    static void put(ZipOutputStream out, String name, String text) throws Exception {
        out.putNextEntry(new ZipEntry(name));
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
    }

    /**
     * The record importZip takes: the id becomes the DAO key looked up later, and the zip path
     * points at the file to unpack.
     */
    private static AddonItem item(long id, File zip) {
        AddonItem item = new AddonItem();
        item.setId(id);
        item.setName("Cows");
        item.setComeFrom(0);
        item.setEncryptType(0);
        item.setZipPath(zip.getAbsolutePath());
        return item;
    }

    /**
     * Reads a whole file as UTF-8; used for the world's pack lists and the rewritten manifest.
     */
    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void addonImportedAppliedToAWorldTakenOffAndDeleted() throws Exception {
        AddonManager2 manager = new AddonManager2(context);
        AddonItem addon = item(41L, addonZip("cows", true));
        assertTrue(manager.importZip(addon));

        // both packs installed in the game's shared folders, the record kept with the pack ids
        File bp = new File(AppConstants.BEHAVIOR_PACKS_DIR, "bp");
        File rp = new File(AppConstants.RESOURCE_PACKS_DIR, "rp");
        assertTrue(new File(bp, "entities/cow.json").isFile());
        assertTrue(new File(rp, "textures/cow.png").isFile());
        // A fresh DAO reads the saved record back, so the ids checked below come from what
        // importZip stored: the add-on pack id is the behaviour pack's "bp-id" and the dependent
        // version is the resource pack's "2.0".
        AddonItem stored = new AddonItemDao(context).findById(41L);
        assertEquals("bp-id", stored.getAddonPackId());
        assertEquals("2.0", stored.getDependentPackVersion());
        assertEquals(1, manager.getAllAddons().size());
        // No extraction folder named after the zip ("cows") is left in the temporary root.
        assertFalse(new File(tmp.getRoot(), "cows").exists());

        File level = tmp.newFolder("world");
        WorldItem world = new WorldItem(level);
        // Applying with true copies both packs into the world's own pack folders and lists each of
        // them in the world's JSON files by pack_id and version.
        manager.applyToWorld(stored, world, true);
        assertTrue(new File(level, "behavior_packs/bp/entities/cow.json").isFile());
        assertTrue(new File(level, "resource_packs/rp/textures/cow.png").isFile());
        JSONObject listed = new JSONArray(read(new File(level, "world_behavior_packs.json"))).getJSONObject(0);
        assertEquals("bp-id", listed.getString("pack_id"));
        assertEquals("1.0", listed.getString("version"));
        assertEquals("rp-id", new JSONArray(read(new File(level, "world_resource_packs.json"))).getJSONObject(0).getString("pack_id"));
        assertTrue(manager.isAppliedTo(stored, world));

        // Applying with false takes the add-on off: isAppliedTo turns false and the resource pack
        // list becomes an empty array.
        manager.applyToWorld(stored, world, false);
        assertFalse(manager.isAppliedTo(stored, world));
        assertEquals(0, new JSONArray(read(new File(level, "world_resource_packs.json"))).length());

        // Deleting removes both installed pack folders as well as the DAO record.
        manager.deleteAddons(Collections.singletonList(stored));
        assertFalse(bp.exists());
        assertFalse(rp.exists());
        assertNull(new AddonItemDao(context).findById(41L));
    }

    @Test
    public void zipWithoutAPackIsRefusedAndLeavesNothing() throws Exception {
        AddonManager2 manager = new AddonManager2(context);
        // A refused import must store no record and leave no extraction folder.
        assertFalse(manager.importZip(item(42L, addonZip("empty", false))));
        assertNull(new AddonItemDao(context).findById(42L));
        assertFalse(new File(tmp.getRoot(), "empty").exists());
        // An empty .txt file is refused with false rather than an exception.
        assertFalse(manager.importZip(item(43L, tmp.newFile("notazip.txt"))));
    }

    @Test
    public void newerManagerRewritesAnOldManifestWithAUuidAndAVersionArray() throws Exception {
        PackAddonManager manager = new PackAddonManager(context);
        File pack = new File(AppConstants.BEHAVIOR_PACKS_DIR, "old");
        new File(pack, "entities").mkdirs();
        Files.write(new File(pack, "pack_manifest.json").toPath(),
                String.format(OLD_HEADER, "x", "1.2.3").getBytes(StandardCharsets.UTF_8));

        // Reading the old manifest turns the dotted version into an array, for example "1.2.3"
        // into "[1,2,3]", and writes manifest.json with format_version 1, a header uuid equal to
        // the pack id and a first module of type "data".
        PackManifest manifest = manager.readManifest(pack);
        assertEquals("[1,2,3]", manifest.getPacksVersion());
        JSONObject written = new JSONObject(read(new File(pack, "manifest.json")));
        assertEquals(1, written.getInt("format_version"));
        assertEquals(manifest.getPackId(), written.getJSONObject("header").getString("uuid"));
        assertEquals("data", written.getJSONArray("modules").getJSONObject(0).getString("type"));
        // the old file is set aside, so the next read takes the new one and keeps the uuid
        assertTrue(new File(pack, "pack_manifest.json_old").isFile());
        assertEquals(manifest.getPackId(), manager.readManifest(pack).getPackId());
        // hasValidPack is given the whole behaviour pack folder and finds the pack written here.
        assertTrue(manager.hasValidPack(new File(AppConstants.BEHAVIOR_PACKS_DIR)));
    }
}
