/*
 * Tests LevelDataConverter and EntityDataConverter on files in a temporary folder. writeLevelDat
 * builds a level.dat by hand from NBTTag compounds and lists, so reading can be checked against
 * known values. A test then changes the Level, writes it back and reads it again, checking both
 * the changed fields and ones it never touched, such as the seed. Entities are written through the
 * converter and read back as their subclasses, and a level.dat handed to the entity reader must
 * raise IOException.
 */
package com.selbezo.pesdk.archive.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selbezo.pesdk.archive.InventorySlot;
import com.selbezo.pesdk.archive.ItemStack;
import com.selbezo.pesdk.archive.Level;
import com.selbezo.pesdk.archive.entity.Animal;
import com.selbezo.pesdk.archive.entity.Entity;
import com.selbezo.pesdk.archive.entity.EntityType;
import com.selbezo.pesdk.archive.entity.Sheep;
import com.selbezo.pesdk.archive.util.Vector3f;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A world's files: level.dat and entities.dat read, changed and written back. */
public class WorldFilesTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so files never outlive
     * a test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** a level.dat as the game writes it, with a player holding one stack */
    public static File writeLevelDat(File folder) throws Exception {
        // The root compound has an empty name. Player is a nested compound holding a float list
        // Pos and a compound list Inventory.
        NBTTag root = NBTTag.compound("");
        root.put(new NBTTag(NBTTag.STRING, "LevelName", "My world"));
        root.put(new NBTTag(NBTTag.INT, "SpawnX", 5));
        root.put(new NBTTag(NBTTag.INT, "SpawnY", 70));
        root.put(new NBTTag(NBTTag.INT, "SpawnZ", -5));
        root.put(new NBTTag(NBTTag.LONG, "RandomSeed", 42L));
        NBTTag player = NBTTag.compound("Player");
        // The list's element type is FLOAT, so its three entries are unnamed float tags: 1.5, 64
        // and -2.
        NBTTag pos = NBTTag.list("Pos", NBTTag.FLOAT);
        pos.items().add(new NBTTag(NBTTag.FLOAT, "", 1.5f));
        pos.items().add(new NBTTag(NBTTag.FLOAT, "", 64f));
        pos.items().add(new NBTTag(NBTTag.FLOAT, "", -2f));
        player.put(pos);
        player.put(new NBTTag(NBTTag.INT, "PlayerLevel", 3));
        NBTTag inv = NBTTag.list("Inventory", NBTTag.COMPOUND);
        // The one inventory entry holds 12 of item id 4, damage 0, in slot 9.
        NBTTag slot = NBTTag.compound("");
        slot.put(new NBTTag(NBTTag.BYTE, "Count", (byte) 12));
        slot.put(new NBTTag(NBTTag.SHORT, "Damage", (short) 0));
        slot.put(new NBTTag(NBTTag.BYTE, "Slot", (byte) 9));
        slot.put(new NBTTag(NBTTag.SHORT, "id", (short) 4));
        inv.items().add(slot);
        player.put(inv);
        root.put(player);
        // The tag tree is serialized before the header is written, because the header needs the
        // body's byte length.
        byte[] body = root.toBytes();
        // mkdirs lets the helper accept a folder that does not exist yet.
        folder.mkdirs();
        File file = new File(folder, "level.dat");
        FileOutputStream out = new FileOutputStream(file);
        // Writes an eight-byte little-endian header, the int 4 followed by the body length, then
        // the body bytes.
        out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(4).putInt(body.length).array());
        out.write(body);
        out.close();
        return file;
    }

    @Test
    public void levelDatChangesAreWrittenAndTheRestIsKept() throws Exception {
        File file = writeLevelDat(tmp.newFolder("w"));
        Level level = LevelDataConverter.read(file);
        assertEquals("My world", level.getLevelName());
        assertEquals(3, level.getPlayer().getPlayerLevel());
        assertEquals(64f, level.getPlayer().getLocation().getY(), 0);
        // The one stack in the file comes back as inventory entry 0, with slot 9 and amount 12.
        InventorySlot slot = level.getPlayer().getInventory().get(0);
        assertEquals(9, slot.getSlot());
        assertEquals(12, slot.getContents().getAmount());

        level.getPlayer().setPlayerLevel(30);
        level.getPlayer().setLocation(new Vector3f(7, 80, 7));
        // Appends a new slot 10 holding item 276, damage 0, count 1, so two entries are expected
        // after the round trip.
        level.getPlayer().getInventory().add(new InventorySlot((byte) 10, new ItemStack((short) 276, (short) 0, 1)));
        level.setSpawnY(90);
        // write replaces the same file that was read.
        LevelDataConverter.write(level, file);

        Level again = LevelDataConverter.read(file);
        assertEquals(30, again.getPlayer().getPlayerLevel());
        assertEquals(80f, again.getPlayer().getLocation().getY(), 0);
        assertEquals(2, again.getPlayer().getInventory().size());
        assertEquals(276, again.getPlayer().getInventory().get(1).getContents().getTypeId());
        assertEquals(90, again.getSpawnY());
        // Neither the seed nor the level name was changed through the Level, so reading them back
        // shows that write keeps fields it was not asked to change.
        assertEquals(42L, again.getRandomSeed());
        assertEquals("My world", again.getLevelName());
    }

    @Test
    public void entitiesAreReadAsTheirKindAndWrittenBack() throws Exception {
        File file = new File(tmp.newFolder("e"), "entities.dat");
        Sheep sheep = new Sheep();
        sheep.setEntityTypeId(EntityType.SHEEP.getId());
        sheep.setColor((byte) 14);
        sheep.setAge(-24000);
        Entity arrow = new Entity();
        arrow.setEntityTypeId(EntityType.ARROW.getId());
        // The second argument is null, and the list order of sheep then arrow is kept on reading.
        EntityDataConverter.write(java.util.Arrays.asList(sheep, arrow), null, file);

        EntityDataConverter.EntityData data = EntityDataConverter.read(file);
        assertEquals(2, data.entities.size());
        // read creates a Sheep for the sheep type id, with the color and the Animal age intact.
        assertTrue(data.entities.get(0) instanceof Sheep);
        assertEquals(14, ((Sheep) data.entities.get(0)).getColor());
        assertEquals(-24000, ((Animal) data.entities.get(0)).getAge());
        assertEquals(EntityType.ARROW, data.entities.get(1).getEntityType());
        // An id with no known type maps to UNKNOWN rather than failing.
        assertEquals(EntityType.UNKNOWN, EntityType.getById(999));
    }

    @Test(expected = java.io.IOException.class)
    public void aFileThatIsNotEntitiesDatIsRefused() throws Exception {
        File file = writeLevelDat(tmp.newFolder("x"));
        // The file holds a level.dat, so read must throw IOException instead of returning
        // entities.
        EntityDataConverter.read(file);
    }
}
