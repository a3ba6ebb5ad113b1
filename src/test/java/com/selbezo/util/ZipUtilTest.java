/*
 * Packs a world folder with ZipUtil.zipExcluding, leaving out behavior_packs, and unpacks it with
 * unzipWithImport into a worlds folder. It checks that nested files survive, that the excluded
 * folder is gone and that an import marker file is written. The value unzipWithImport returns is
 * checked to be the world's top folder, "Lake/".
 */
package com.selbezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

/** A world packed for publishing (its pack folders left out) and unpacked as an imported download. */
public class ZipUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void packedWorldUnpacksMarkedAsTheResource() throws Exception {
        File world = tmp.newFolder("Lake");
        FileUtil.writeFile(new File(world, "level.dat"), "level", false);
        FileUtil.writeFile(new File(world, "db/000001.ldb"), "chunks", false);
        new File(world, "behavior_packs").mkdirs();
        FileUtil.writeFile(new File(world, "behavior_packs/x.json"), "{}", false);

        // The out folder does not exist yet, so the zip can be written only if zipExcluding
        // creates it.
        File zip = new File(tmp.getRoot(), "out/Lake.zip");
        ZipUtil.zipExcluding(world, zip, "", "behavior_packs");

        File worlds = tmp.newFolder("worlds");
        // From the assertions below, 4567 names the marker file 4567.yydat inside the world and 99
        // becomes its content.
        String first = ZipUtil.unzipWithImport(zip.getPath(), worlds.getPath(), "", true, 4567L, 99L, "/games/");
        assertEquals("Lake/", first);
        assertEquals("chunks", FileUtil.readFile(new File(worlds, "Lake/db/000001.ldb")));
        assertFalse(new File(worlds, "Lake/behavior_packs").exists());
        assertEquals("99", FileUtil.readFile(new File(worlds, "Lake/4567.yydat")));
        assertTrue(new File(worlds, "Lake/level.dat").isFile());
    }
}
