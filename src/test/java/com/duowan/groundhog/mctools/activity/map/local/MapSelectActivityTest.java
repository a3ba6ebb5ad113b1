/*
 * Checks the world-select screen opened with operType 1. Two worlds written under the worlds
 * folder give two rows, and picking one and pressing oper_map_button starts the folder-select
 * screen. The started intent must carry operType 1 and a serializable worldItem map holding only
 * the picked world, whose folder is compared with the path written here.
 */
package com.duowan.groundhog.mctools.activity.map.local;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

/** Choosing worlds to export: the game's worlds on the device listed, the one chosen handed to the folder screen. */
@RunWith(RobolectricTestRunner.class)
public class MapSelectActivityTest {

    @Test
    public void theWorldsAreListedAndTheChosenOneGoesToTheFolderScreen() throws Exception {
        File worlds = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds");
        for (String name : new String[]{"Farm", "Lake"}) {
            FileUtil.writeFile(new File(worlds, name + "/level.dat"), name, false);
            FileUtil.writeFile(new File(worlds, name + "/levelname.txt"), name, false);
        }
        // as my resources opens it to export a map
        MapSelectActivity screen = Robolectric.buildActivity(MapSelectActivity.class, new Intent().putExtra("operType", 1)).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.worlds_list);
        assertEquals(2, list.getAdapter().getCount());
        // Row order is not assumed: the test picks the row whose show name is Lake, the text
        // written into both of its files.
        int lake = ((WorldItem) list.getAdapter().getItem(0)).getShowName().equals("Lake") ? 0 : 1;

        list.performItemClick(null, lake, 0);
        screen.findViewById(R.id.oper_map_button).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MapFolderSelectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("operType", -1));
        // The test checks only the map's size and its single value, so it reads the map as Map<?,
        // ?>; that value's folder must equal worlds/Lake.
        Map<?, ?> chosen = (Map<?, ?>) next.getSerializableExtra("worldItem");
        assertEquals(1, chosen.size());
        assertEquals(new File(worlds, "Lake"), ((WorldItem) chosen.values().iterator().next()).getFolder());
    }
}
