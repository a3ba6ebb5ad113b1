/*
 * Writes a world "w1" under the external storage games folder with WorldFilesTest.writeLevelDat,
 * loads it into LevelManager and then drives BagItemsEditActivity. One test opens the slot editor
 * for the only listed stack, changes its count from 12 to 30 and waits until level.dat on disk
 * holds 30 with the type id kept. The other adds a chosen material and checks that a stack of type
 * 30000, which the list does not show, survives the save. savedBag reads level.dat again each
 * time, so the checks see the file on disk rather than memory.
 */
package com.duowan.groundhog.mctools.activity.bagitems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.modify.WorldEditingTest;
import com.selbezo.app.util.GameUtils;
import com.selbezo.core.world.LevelManager;
import com.selbezo.pesdk.archive.InventorySlot;
import com.selbezo.pesdk.archive.ItemStack;
import com.selbezo.pesdk.archive.material.Material;
import com.selbezo.pesdk.archive.material.MaterialKey;
import com.selbezo.pesdk.archive.io.LevelDataConverter;
import com.selbezo.pesdk.archive.io.WorldFilesTest;
import com.selbezo.pesdk.util.McInstallInfoUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/** The bag of a saved world: its stacks listed by name, one changed in the slot editor and written to level.dat. */
@RunWith(RobolectricTestRunner.class)
public class BagItemsEditActivityTest {

    /**
     * Folder of the test world, set in setUp and read by savedBag.
     */
    private File world;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The game install, install info and material data are set up before the world is written,
        // and level.dat is written before it is read into LevelManager.level.
        com.duowan.groundhog.mctools.activity.resource.InstalledGame.install("1.2.10.2");
        McInstallInfoUtil.init(app);
        GameUtils.loadMaterialData(app);
        world = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds/w1");
        WorldFilesTest.writeLevelDat(world);
        LevelManager.setWorldFolder(world);
        LevelManager.level = LevelDataConverter.read(new File(world, "level.dat"));
    }

    /**
     * A new read of level.dat on each call, so waits on it see what the activity has written.
     */
    private List<InventorySlot> savedBag() throws Exception {
        return LevelDataConverter.read(new File(world, "level.dat")).getPlayer().getInventory();
    }

    @Test
    public void aStacksCountIsChangedInTheSlotEditorAndSaved() throws Exception {
        BagItemsEditActivity bag = Robolectric.buildActivity(BagItemsEditActivity.class).setup().get();
        final GridView grid = (GridView) bag.findViewById(R.id.backPackItemList);
        // The world written in setUp holds a single stack, shown with a count of 12.
        WorldEditingTest.await(() -> grid.getAdapter().getCount() == 1);
        View row = grid.getAdapter().getView(0, null, grid);
        assertEquals("圆石", ((TextView) row.findViewById(R.id.bag_item_title)).getText().toString());
        // The count label is the count_txt string followed directly by the number, here "12".
        assertEquals(bag.getString(R.string.count_txt) + "12", ((TextView) row.findViewById(R.id.bag_item_count)).getText().toString());

        // Clicking a row starts EditInventorySlotActivity for a result instead of editing in
        // place.
        grid.performItemClick(row, 0, 0);
        ShadowActivity.IntentForResult edit = shadowOf(bag).getNextStartedActivityForResult();
        assertEquals(EditInventorySlotActivity.class.getName(), edit.intent.getComponent().getClassName());
        // The editor is built with the captured intent, so it shows the stack the grid passed to
        // it.
        EditInventorySlotActivity slot = Robolectric.buildActivity(EditInventorySlotActivity.class, edit.intent).setup().get();
        assertEquals("12", ((EditText) slot.findViewById(R.id.countentry)).getText().toString());
        ((EditText) slot.findViewById(R.id.countentry)).setText("30");
        slot.findViewById(R.id.slot_confirm_save).performClick();
        // Saving ends the editor with RESULT_OK, and the result intent carries the edited slot.
        assertEquals(Activity.RESULT_OK, shadowOf(slot).getResultCode());

        // Handing the result back makes the bag activity write level.dat; the write is waited for,
        // not assumed to happen at once.
        shadowOf(bag).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(slot).getResultIntent());
        WorldEditingTest.await(() -> savedBag().get(0).getContents().getAmount() == 30);
        // The type id of the edited stack is unchanged by the count edit.
        assertEquals(4, savedBag().get(0).getContents().getTypeId());
    }

    @Test
    public void addingAStackKeepsABagItemTheListCannotName() throws Exception {
        // Puts a stack of type 30000, damage 0 and amount 5 in slot 10 before the activity starts;
        // the grid still counts one row, so this stack is not listed.
        LevelManager.level.getPlayer().getInventory().add(new InventorySlot((byte) 10, new ItemStack((short) 30000, (short) 0, 5)));
        BagItemsEditActivity bag = Robolectric.buildActivity(BagItemsEditActivity.class).setup().get();
        final GridView grid = (GridView) bag.findViewById(R.id.backPackItemList);
        WorldEditingTest.await(() -> grid.getAdapter().getCount() == 1);

        bag.findViewById(R.id.add_stack_items).performClick();
        ShadowActivity.IntentForResult browse = shadowOf(bag).getNextStartedActivityForResult();
        // The result extra "newItem" is a HashMap from a key to a Material; "stone0" maps to the
        // material with key (1, 0).
        HashMap<String, Material> chosen = new HashMap<String, Material>();
        chosen.put("stone0", Material.materialMap.get(new MaterialKey((short) 1, (short) 0)));
        shadowOf(bag).receiveResult(browse.intent, Activity.RESULT_OK, new Intent().putExtra("newItem", chosen));
        // Three saved slots: the original stack, the unlisted one and the newly added one.
        WorldEditingTest.await(() -> savedBag().size() == 3);
        boolean kept = false;
        for (InventorySlot slot : savedBag()) {
            // Any slot with type 30000 and amount 5 sets kept, so the slot's position does not
            // matter.
            kept |= slot.getContents().getTypeId() == 30000 && slot.getContents().getAmount() == 5;
        }
        assertTrue(kept);
    }
}
