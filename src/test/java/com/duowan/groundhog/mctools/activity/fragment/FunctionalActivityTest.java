/*
 * Opens FunctionalActivity with and without a chosen world. With none, the mode button only toasts
 * the map_choice text. With a world created under an installed game, choosing it in the map dialog
 * must load the item tables into Material; the bag screen started from package_item then lists the
 * world's stacks with their counts. Another test renames the chosen world through the rename
 * dialog and checks both the shown name and the world's files on external storage.
 */
package com.duowan.groundhog.mctools.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.bagitems.BagItemsEditActivity;
import com.duowan.groundhog.mctools.activity.modify.WorldEditingTest;
import com.duowan.groundhog.mctools.activity.resource.InstalledGame;
import com.duowan.groundhog.mctools.start.StartApp;
import com.selbezo.app.widget.ListRows;
import com.selbezo.pesdk.archive.material.Material;
import com.selbezo.pesdk.util.McInstallInfoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The world editor: with no world (the toolbox's entry before a map is picked) its edits ask for a map first; a world chosen, its bag shows the stacks. */
@RunWith(RobolectricTestRunner.class)
public class FunctionalActivityTest {

    @Test
    public void withNoWorldTheModeButtonAsksForAMap() {
        FunctionalActivity activity = Robolectric.buildActivity(FunctionalActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.mode_btn).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.map_choice), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theBagOpenedRightAfterAWorldIsChosenShowsItsStacks() throws Exception {
        // Installs the game and initialises the install info so worlds can be listed, then creates
        // a world shown as "Farm".
        InstalledGame.install("1.2.10.2");
        McInstallInfoUtil.init(RuntimeEnvironment.getApplication());
        StartApp.world("w1", "Farm");
        // no item table loaded yet (the main screen loads none before a world of its own is loaded)
        Material.materialTypeDataMaps.clear();
        Material.materialMap.clear();

        ActivityController<FunctionalActivity> screen = Robolectric.buildActivity(FunctionalActivity.class).setup();
        screen.get().findViewById(R.id.choice_map).performClick();
        ListView worlds = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.world_map_item_list);
        WorldEditingTest.await(() -> ListRows.shown(worlds, "Farm") != null);
        View farm = ListRows.shown(worlds, "Farm");
        // Clicks the row through the ListView so the list's item listener runs with the row's real
        // position.
        worlds.performItemClick(farm, worlds.getPositionForView(farm), 0);
        WorldEditingTest.await(() -> !Material.materialMap.isEmpty());

        screen.get().findViewById(R.id.package_item).performClick();
        ActivityController<BagItemsEditActivity> bag = Robolectric.buildActivity(BagItemsEditActivity.class,
                shadowOf(screen.get()).getNextStartedActivity()).setup();
        GridView grid = (GridView) bag.get().findViewById(R.id.backPackItemList);
        WorldEditingTest.await(() -> ListRows.shown(grid, "圆石") != null);
        // The expected count text is the count_txt prefix followed by 12.
        assertEquals(bag.get().getString(R.string.count_txt) + "12",
                ((TextView) ListRows.shown(grid, "圆石").findViewById(R.id.bag_item_count)).getText().toString());
        // Both controllers are taken through pause, stop and destroy so their activities end
        // before the next test.
        bag.pause().stop().destroy();
        screen.pause().stop().destroy();
    }

    @Test
    public void aWorldRenamedToTheEndOfItsNameIsRenamed() throws Exception {
        InstalledGame.install("1.2.10.2");
        McInstallInfoUtil.init(RuntimeEnvironment.getApplication());
        StartApp.world("w2", "MyFarm");

        ActivityController<FunctionalActivity> screen = Robolectric.buildActivity(FunctionalActivity.class).setup();
        screen.get().findViewById(R.id.choice_map).performClick();
        ListView worlds = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.world_map_item_list);
        WorldEditingTest.await(() -> ListRows.shown(worlds, "MyFarm") != null);
        View farm = ListRows.shown(worlds, "MyFarm");
        worlds.performItemClick(farm, worlds.getPositionForView(farm), 0);
        TextView mapName = (TextView) screen.get().findViewById(R.id.map_name);
        // Waits until the name field shows the chosen world before renaming it.
        WorldEditingTest.await(() -> "MyFarm".equals(mapName.getText().toString()));

        screen.get().findViewById(R.id.save_rename).performClick();
        Dialog naming = ShadowDialog.getLatestDialog();
        ((EditText) naming.findViewById(R.id.rename_ed)).setText("Farm");
        naming.findViewById(R.id.save_btn).performClick();
        WorldEditingTest.await(() -> "Farm".equals(mapName.getText().toString()));
        assertEquals("Farm", mapName.getText().toString());
        // A level.dat under minecraftWorlds/Farm shows that the rename reached the disk, not just
        // the label.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds/Farm/level.dat").isFile());
        screen.pause().stop().destroy();
    }
}
