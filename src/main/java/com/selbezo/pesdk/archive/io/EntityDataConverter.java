/*
 * Turns an entities file into entity objects plus a list of raw tile-entity tags, and back. read
 * checks the 12-byte header, parses the rest as one tag and builds each entity from its id through
 * EntityType, falling back to a plain Entity. write collects each entity's toTag and the tile tags
 * under a root compound and puts a header with version 1 and the body length in front of it.
 */
package com.selbezo.pesdk.archive.io;

import com.selbezo.pesdk.archive.entity.Entity;
import com.selbezo.pesdk.archive.entity.EntityType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes a world's entities.dat: "ENT\0", a version and a length (little-endian), and a tag
 * with the Entities and TileEntities lists. Each entity is read by the class of its type.
 */
public class EntityDataConverter {

    /**
     * Tile entities stay raw tags and pass from read to write without being interpreted.
     */
    public static class EntityData {
        public List<Entity> entities = new ArrayList<Entity>();
        public List<NBTTag> tileEntities = new ArrayList<NBTTag>();
    }

    public static EntityData read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        EntityData data = new EntityData();
        try {
            byte[] header = new byte[12];
            // The file is rejected unless a single read returns all 12 bytes and the first three
            // are E, N, T; the version and length are skipped over.
            if (in.read(header) != 12 || header[0] != 'E' || header[1] != 'N' || header[2] != 'T') {
                throw new IOException("not an entities.dat: " + file);
            }
            NBTTag root = NBTTag.read(in);
            NBTTag list = root.get("Entities");
            if (list != null) {
                for (NBTTag t : list.items()) {
                    Entity e;
                    try {
                        // Any exception from the type lookup or from creating the instance falls
                        // back to a plain Entity, so every tag in the list still becomes an
                        // entity.
                        e = EntityType.getById(t.number("id", 0).intValue()).getEntityClass().newInstance();
                    } catch (Exception ex) {
                        e = new Entity();
                    }
                    // readFrom runs on the chosen subclass, so its own fields, such as a sheep's
                    // colour, are read.
                    e.readFrom(t);
                    data.entities.add(e);
                }
            }
            NBTTag tiles = root.get("TileEntities");
            if (tiles != null) {
                data.tileEntities.addAll(tiles.items());
            }
        } finally {
            in.close();
        }
        return data;
    }

    public static void write(List<Entity> entities, List<NBTTag> tileEntities, File file) throws IOException {
        NBTTag root = NBTTag.compound("");
        NBTTag list = NBTTag.list("Entities", NBTTag.COMPOUND);
        for (Entity e : entities) {
            list.items().add(e.toTag());
        }
        root.put(list);
        NBTTag tiles = NBTTag.list("TileEntities", NBTTag.COMPOUND);
        // A null tile list still writes an empty TileEntities list.
        if (tileEntities != null) {
            tiles.items().addAll(tileEntities);
        }
        root.put(tiles);
        byte[] body = root.toBytes();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(new byte[]{'E', 'N', 'T', 0});
            // The version is always written as 1, and the length counts only the tag bytes: a
            // 300-byte body gives 01 00 00 00 2C 01 00 00.
            out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(body.length).array());
            out.write(body);
        } finally {
            out.close();
        }
    }
}
