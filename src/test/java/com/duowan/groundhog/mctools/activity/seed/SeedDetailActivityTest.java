package com.duowan.groundhog.mctools.activity.seed;

import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.resource.InstalledGame;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.pesdk.archive.Level;
import com.selbezo.server.ServerTestBase;
import com.selbezo.util.ZipUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.zip.ZipFile;

/** A seed from the server: its details shown, and a world made from it in the game's worlds folder. */
@RunWith(RobolectricTestRunner.class)
public class SeedDetailActivityTest extends ServerTestBase {
    @Override
    protected String seed() {
        return "{\"resources\":[{\"id\":3001,\"baseTypeId\":8,\"typeId\":81,\"title\":\"Village Valley\",\"status\":1,"
                + "\"ext1\":\"flat\",\"ext2\":\"123456789\",\"ext3\":\"1\"}]}";
    }

    private final File worlds = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds");

    @Before
    public void installTheGame() {
        InstalledGame.install("1.2.10.2");
    }

    @Test
    public void theSeedIsShownAndMakesAWorldInTheGamesWorldsFolder() throws Exception {
        Intent intent = new Intent().putExtra("detailId", "3001");
        SeedDetailActivity screen = Robolectric.buildActivity(SeedDetailActivity.class, intent).setup().get();
        final TextView title = (TextView) screen.findViewById(R.id.title_map);
        waitFor(() -> "Village Valley".equals(title.getText().toString()));

        screen.findViewById(R.id.action).performClick();
        Level level = GameWorldManager.loadLevel(new File(worlds, "Village Valley/level.dat"));
        assertEquals(123456789L, level.getRandomSeed());
        assertEquals(1, level.getGameType());
        assertEquals("Village Valley", level.getLevelName());
    }

    @Test
    public void aMadeWorldIsPackedBesideItInTheWorldsFolder() throws Exception {
        File world = new File(worlds, "Made");
        new File(world, "db").mkdirs();
        assertTrue(new File(world, "level.dat").createNewFile());

        String zip = ZipUtil.zipLevel(world.getPath(), 0, 0, GameWorldManager.getWorldsPath());
        assertEquals(new File(worlds, "Made.zip").getPath(), zip);
        try (ZipFile packed = new ZipFile(zip)) {
            assertTrue(packed.getEntry("Made/level.dat") != null);
        }
    }
}
