/*
 * Tests PackManifestHandler, HeaderPackHandler and ResourcesPackHandler against pack folders under
 * games/com.mojang/resource_packs and against the list file in games/com.mojang/minecraftpe. The
 * first two name a pack by its id and version joined with "#@#!!#@#". ResourcesPackHandler uses a
 * bare name. Before each test, setUp marks storage as mounted and fixes both paths. The pack
 * helper writes one JSON file into a named pack folder under packs.
 */
package com.duowan.groundhog.mctools.activity.texture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.selbezo.util.FileUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The texture pack readers of each game version: how a pack in the game's resource_packs folder is
 * named, and the list of packs the game uses, written and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class TexturePackHandlersTest {

    private File packs;
    private File gameDir;

    @Before
    public void setUp() {
        // Storage must be mounted before the paths are used, because the handlers read and write
        // under external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        packs = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/resource_packs");
        gameDir = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftpe");
    }

    /**
     * Creates the pack folder, writes the given text as the named file in it, and returns the
     * folder for the handler to read.
     */
    private File pack(String name, String file, String json) {
        File dir = new File(packs, name);
        dir.mkdirs();
        FileUtil.writeFile(new File(dir, file), json, false);
        return dir;
    }

    @Test
    public void aNewFormatPackIsNamedByItsUuidAndVersion() {
        PackReader reader = new PackManifestHandler();
        File dir = pack("101", "manifest.json",
                "{\"format_version\":1,\"header\":{\"uuid\":\"u-1\",\"version\":[1,2,0]},\"modules\":[]}");
        // A new-format name is the uuid, the separator, then the version array as JSON text: u-1
        // with [1,2,0] gives u-1#@#!!#@#[1,2,0].
        assertEquals("u-1#@#!!#@#[1,2,0]", reader.readPackName(dir));
    }

    @Test
    public void anOldFormatManifestIsConvertedInPlaceAndKeptAsOld() throws Exception {
        // An old-format pack has pack_manifest.json, with pack_id and a dotted version string.
        File dir = pack("102", "pack_manifest.json", "{\"header\":{\"pack_id\":\"p\",\"name\":\"Old\",\"version\":\"2.1\"}}");
        String[] info = new PackManifestHandler().readPackFiles(dir, false);
        // info[1] holds the version: the string "2.1" becomes the array [2,1].
        assertEquals("[2,1]", info[1]);
        // The original file is kept next to it as pack_manifest.json_old.
        assertTrue(new File(dir, "pack_manifest.json_old").exists());

        JSONObject converted = new JSONObject(FileUtil.readFile(new File(dir, "pack_manifest.json").getAbsolutePath()));
        assertEquals(1, converted.getInt("format_version"));
        // info[0] is the uuid the converted header now carries.
        assertEquals(info[0], converted.getJSONObject("header").getString("uuid"));
        assertEquals("[2,1]", converted.getJSONObject("header").getJSONArray("version").toString());
        // The converted manifest's first module has the type resources.
        assertEquals("resources", converted.getJSONArray("modules").getJSONObject(0).getString("type"));
        // read again, the pack is now new-format and keeps its uuid
        assertEquals(info[0] + "#@#!!#@#[2,1]", new PackManifestHandler().readPackName(dir));
    }

    @Test
    public void theChosenPacksAreWrittenForTheGameAndReadBack() throws Exception {
        PackReader reader = new PackManifestHandler();
        // savePackList writes global_resource_packs.json as an array of objects with a pack_id and
        // a version array.
        reader.savePackList(Arrays.asList("u-1#@#!!#@#[1,0,0]", "u-2#@#!!#@#[2,0,0]"));
        JSONArray written = new JSONArray(FileUtil.readFile(new File(gameDir, "global_resource_packs.json").getAbsolutePath()));
        assertEquals("u-1", written.getJSONObject(0).getString("pack_id"));
        // The second entry's version array starts with 2, as in u-2's [2,0,0].
        assertEquals(2, written.getJSONObject(1).getJSONArray("version").getInt(0));
        assertEquals(Arrays.asList("u-1#@#!!#@#[1,0,0]", "u-2#@#!!#@#[2,0,0]"), reader.loadPackNames());
    }

    @Test
    public void theGamesOwnPackIsNotListed() {
        FileUtil.writeFile(new File(gameDir, "global_resource_packs.json"),
                "[{\"pack_id\":\"Minecraft\",\"version\":\"0\"},{\"pack_id\":\"h-1\",\"version\":\"0.2\"}]", false);
        // The Minecraft entry is dropped when loading. HeaderPackHandler keeps the version string
        // "0.2", while ResourcesPackHandler gives the id alone.
        assertEquals(Arrays.asList("h-1#@#!!#@#0.2"), new HeaderPackHandler().loadPackNames());
        assertEquals(Arrays.asList("h-1"), new ResourcesPackHandler().loadPackNames());
    }

    @Test
    public void aHeaderPackWithoutIdTakesItsFolderNameAndKeepsIt() throws Exception {
        File dir = pack("103", "manifest.json", "{\"header\":{\"name\":\"n\"}}");
        // A header with no pack_id takes the folder name, 103, with the version 0.1, and that
        // pack_id is written back into manifest.json.
        assertEquals("103#@#!!#@#0.1", new HeaderPackHandler().readPackName(dir));
        JSONObject header = new JSONObject(FileUtil.readFile(new File(dir, "manifest.json").getAbsolutePath())).getJSONObject("header");
        assertEquals("103", header.getString("pack_id"));
        assertEquals("n", header.getString("name"));
    }

    @Test
    public void aResourcesPackIsNamedByItsFolderAndALocalOneIsMarked() throws Exception {
        File dir = pack("104.zip", "resources.json", "{\"pack_id\":\"other\"}");
        ResourcesPackHandler reader = new ResourcesPackHandler();
        // The folder 104.zip is named 104, without its extension, and the pack_id already in
        // resources.json is not used for the name.
        assertEquals("104", reader.readPackName(dir));
        // With the local flag true, the name gets the L_ prefix, and resources.json's pack_id is
        // rewritten to match.
        assertEquals("L_104", reader.readPackFiles(dir, true)[0]);
        assertEquals("L_104", new JSONObject(FileUtil.readFile(new File(dir, "resources.json").getAbsolutePath())).getString("pack_id"));

        // The folder is created here because this handler writes resource_packs.txt into it.
        gameDir.mkdirs(); // the game's folder
        reader.savePackList(Arrays.asList("a", "b"));
        // One name per line, with Minecraft added last.
        assertEquals("a\nb\nMinecraft\n", FileUtil.readFile(new File(gameDir, "resource_packs.txt").getAbsolutePath()));
    }

    @Test
    public void aMissingOrBrokenManifestNamesNothing() {
        File empty = new File(packs, "105");
        empty.mkdirs();
        assertEquals(null, new PackManifestHandler().readPackName(empty));
        assertEquals(null, new HeaderPackHandler().readPackName(empty));
        // With no list file present, the handler returns an empty list rather than null.
        List<String> none = new PackManifestHandler().loadPackNames();
        assertTrue(none.isEmpty());
        File broken = pack("106", "manifest.json", "{not json");
        assertEquals(null, new PackManifestHandler().readPackName(broken));
        // For the broken manifest, PackManifestHandler names nothing, yet HeaderPackHandler's
        // readPackFiles still returns an array.
        assertNotEquals(null, new HeaderPackHandler().readPackFiles(broken, false));
    }
}
