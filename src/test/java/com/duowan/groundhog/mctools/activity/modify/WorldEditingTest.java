/*
 * Writes a world folder with a level.dat under external storage and loads it into LevelManager as
 * the current world. The player-level, respawn-position and creature-count screens are then
 * driven, and the files are read back to check what they saved. Saves finish after the click
 * returns, so each check polls the file through await, which idles the main looper between tries.
 * The respawn test makes the level saved by one screen the current level for the next, so the
 * second screen starts from the first one's result.
 */
package com.duowan.groundhog.mctools.activity.modify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.item.DataItem;
import com.selbezo.core.world.LevelManager;
import com.selbezo.pesdk.archive.Level;
import com.selbezo.pesdk.archive.entity.Entity;
import com.selbezo.pesdk.archive.entity.EntityType;
import com.selbezo.pesdk.archive.entity.Sheep;
import com.selbezo.pesdk.archive.io.EntityDataConverter;
import com.selbezo.pesdk.archive.io.LevelDataConverter;
import com.selbezo.pesdk.archive.io.WorldFilesTest;
import com.selbezo.pesdk.archive.util.Vector3f;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Editing a saved world on the device: the screens change the player's level, position and respawn
 * point and the world's creatures, and write them into the world's level.dat and entities.dat.
 */
@RunWith(RobolectricTestRunner.class)
public class WorldEditingTest {

    /**
     * Folder of the world under test, rewritten before each test.
     */
    private File world;

    @Before
    public void setUp() throws Exception {
        world = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds/w1");
        WorldFilesTest.writeLevelDat(world);
        // The screens take the current world from LevelManager's static state, so both the folder
        // and the parsed level must be set before any activity is built.
        LevelManager.setWorldFolder(world);
        LevelManager.level = LevelDataConverter.read(new File(world, "level.dat"));
    }

    /** Waits for the app's background save to reach the file. */
    public static void await(Callable<Boolean> done) throws Exception {
        // Up to 100 tries 50 ms apart gives the save about five seconds, plus looper work, before
        // the test fails.
        for (int i = 0; i < 100; i++) {
            // Idling the main looper runs posted callbacks, such as a save's completion, before
            // each check.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (done.call()) {
                    return;
                }
            } catch (Exception e) {
                // the file is being written
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not saved");
    }

    private Level savedLevel() throws Exception {
        return LevelDataConverter.read(new File(world, "level.dat"));
    }

    @Test
    public void thePlayersLevelIsWrittenToTheWorld() throws Exception {
        ModifyPlayerLevelActivity screen = Robolectric.buildActivity(ModifyPlayerLevelActivity.class).setup().get();
        // The screen opens with the stored level, which the fixture level.dat sets to 3.
        assertEquals("3", ((EditText) screen.findViewById(R.id.level_edit)).getText().toString());

        ((EditText) screen.findViewById(R.id.level_edit)).setText("30");
        screen.findViewById(R.id.confirm_save).performClick();

        // Polls the re-read level.dat, because the click only starts the save.
        await(() -> savedLevel().getPlayer().getPlayerLevel() == 30);
    }

    @Test
    public void aLevelAboveTheTopIsKeptAtTheTop() {
        ModifyPlayerLevelActivity screen = Robolectric.buildActivity(ModifyPlayerLevelActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.level_edit)).setText("250");
        // Typing 250 is clamped to 200 in the text field itself, and the seek bar follows it;
        // nothing is saved here.
        assertEquals("200", ((EditText) screen.findViewById(R.id.level_edit)).getText().toString());
        assertEquals(200, ((SeekBar) screen.findViewById(R.id.level_seekbar)).getProgress());
    }

    @Test
    public void theRespawnPointIsSetWhereThePlayerStands() throws Exception {
        ModifyRebornPositionActivity screen = Robolectric.buildActivity(ModifyRebornPositionActivity.class).setup().get();
        // The fixture's player Y of 64 and spawn Y of 70 are shown before editing.
        assertEquals("64", ((EditText) screen.findViewById(R.id.play_pos_y_value)).getText().toString());
        assertEquals("70", ((EditText) screen.findViewById(R.id.reborn_pos_y_value)).getText().toString());

        ((EditText) screen.findViewById(R.id.play_pos_x_value)).setText("12");
        ((EditText) screen.findViewById(R.id.play_pos_y_value)).setText("130");
        screen.findViewById(R.id.confirmBtn).performClick();
        // X is the save marker; Y and the invulnerable flag are read from the same file once it
        // has been written.
        await(() -> savedLevel().getPlayer().getLocation().getX() == 12f);
        Level saved = savedLevel();
        assertEquals(130f, saved.getPlayer().getLocation().getY(), 0);
        assertTrue("high places make the player invulnerable", saved.getPlayer().getAbilities().isInvulnerable());

        // The next screen must start from the saved position, so the re-read level becomes the
        // current one; the set-to-reborn button then copies that position (12, 130) to the spawn
        // point.
        LevelManager.level = saved;
        ModifyRebornPositionActivity again = Robolectric.buildActivity(ModifyRebornPositionActivity.class).setup().get();
        again.findViewById(R.id.set_to_reborn_btn).performClick();
        await(() -> savedLevel().getSpawnY() == 130);
        // Spawn coordinates are whole numbers: the player's X of 12f is saved as spawn X 12.
        assertEquals(12, savedLevel().getSpawnX());
    }

    @Test
    public void aPlayerBetweenBlocksIsSavedWhereHeStands() throws Exception {
        // Fractional and negative coordinates check that the position is written back without
        // rounding.
        LevelManager.level.getPlayer().setLocation(new Vector3f(12.5f, 64f, -3.25f));
        ModifyRebornPositionActivity screen = Robolectric.buildActivity(ModifyRebornPositionActivity.class).setup().get();
        screen.findViewById(R.id.confirmBtn).performClick();
        await(() -> savedLevel().getPlayer().getLocation().getZ() == -3.25f);
        assertEquals(12.5f, savedLevel().getPlayer().getLocation().getX(), 0);
    }

    @Test
    public void theNumberOfAKindOfCreatureIsChangedInTheWorld() throws Exception {
        List<Entity> entities = new ArrayList<Entity>();
        // Three sheep are written to entities.dat and loaded into the level, which matches the
        // count of 3 the item carries into the screen.
        for (int i = 0; i < 3; i++) {
            Sheep sheep = new Sheep();
            sheep.setEntityTypeId(EntityType.SHEEP.getId());
            entities.add(sheep);
        }
        EntityDataConverter.write(entities, null, new File(world, "entities.dat"));
        LevelManager.level.setEntities(EntityDataConverter.read(new File(world, "entities.dat")).entities);
        DataItem sheep = new DataItem();
        sheep.setName("羊");
        sheep.setEntityType(EntityType.SHEEP);
        sheep.setCount(3);
        // The sheep item and choice 0 go to the screen as extras; the count is then changed from 3
        // to 5.
        Intent intent = new Intent().putExtra("animalItem", sheep).putExtra("choice", 0);
        ActivityController<ModifyChangeAnimalActivity> controller =
                Robolectric.buildActivity(ModifyChangeAnimalActivity.class, intent).setup();

        ((EditText) controller.get().findViewById(R.id.count)).setText("5");
        controller.get().findViewById(R.id.save).performClick();

        // Waits first for five entities in the file and then for the screen to finish, because the
        // result intent is read only after finishing.
        await(() -> EntityDataConverter.read(new File(world, "entities.dat")).entities.size() == 5);
        await(() -> controller.get().isFinishing());
        // The result intent hands the item back with its count updated to 5.
        DataItem back = (DataItem) shadowOf(controller.get()).getResultIntent().getSerializableExtra("item");
        assertEquals(Integer.valueOf(5), back.getCount());
    }
}
