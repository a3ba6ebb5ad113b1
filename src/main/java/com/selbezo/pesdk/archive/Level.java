package com.selbezo.pesdk.archive;

import com.selbezo.pesdk.archive.entity.Entity;
import com.selbezo.pesdk.archive.entity.Player;
import com.selbezo.pesdk.archive.io.NBTTag;

import java.util.ArrayList;
import java.util.List;

/**
 * A world's level.dat: name, time, game mode, spawn point and the player, and the entities of the
 * world (from entities.dat, when a screen has loaded them). The tags the app does not change are
 * kept and written back as they were.
 */
public class Level {
    private NBTTag tag;
    private Player player;
    private List<Entity> entities = new ArrayList<Entity>();
    private List<NBTTag> tileEntities = new ArrayList<NBTTag>();

    public Level(NBTTag tag) {
        this.tag = tag;
        NBTTag p = tag.get("Player");
        if (p != null && p.type == NBTTag.COMPOUND) {
            player = new Player();
            player.readFrom(p);
        }
    }

    public NBTTag getTag() {
        return tag;
    }

    /** The player kept in level.dat; null when the world keeps none there. */
    public Player getPlayer() {
        return player;
    }

    public String getLevelName() {
        return tag.string("LevelName");
    }

    public void setLevelName(String name) {
        tag.put(new NBTTag(NBTTag.STRING, "LevelName", name));
    }

    public long getTime() {
        return tag.number("Time", 0L).longValue();
    }

    public void setTime(long time) {
        tag.setNumber("Time", NBTTag.LONG, time);
    }

    public int getGameType() {
        return tag.number("GameType", 0).intValue();
    }

    public void setGameType(int gameType) {
        tag.setNumber("GameType", NBTTag.INT, gameType);
    }

    public int getSpawnX() {
        return tag.number("SpawnX", 0).intValue();
    }

    public void setSpawnX(int x) {
        tag.setNumber("SpawnX", NBTTag.INT, x);
    }

    public int getSpawnY() {
        return tag.number("SpawnY", 0).intValue();
    }

    public void setSpawnY(int y) {
        tag.setNumber("SpawnY", NBTTag.INT, y);
    }

    public int getSpawnZ() {
        return tag.number("SpawnZ", 0).intValue();
    }

    public void setSpawnZ(int z) {
        tag.setNumber("SpawnZ", NBTTag.INT, z);
    }

    public long getLastPlayed() {
        return tag.number("LastPlayed", 0L).longValue();
    }

    public void setLastPlayed(long lastPlayed) {
        tag.setNumber("LastPlayed", NBTTag.LONG, lastPlayed);
    }

    public long getRandomSeed() {
        return tag.number("RandomSeed", 0L).longValue();
    }

    /** the game's network protocol version the world was saved with (0 for old worlds) */
    public int getNetworkVersion() {
        return tag.number("NetworkVersion", 0).intValue();
    }

    public List<Entity> getEntities() {
        return entities;
    }

    public void setEntities(List<Entity> entities) {
        this.entities = entities;
    }

    public List<NBTTag> getTileEntities() {
        return tileEntities;
    }

    public void setTileEntities(List<NBTTag> tileEntities) {
        this.tileEntities = tileEntities;
    }

    /** level.dat's tag with the player put back. */
    public NBTTag toTag() {
        if (player != null) {
            NBTTag p = player.toTag();
            p.name = "Player";
            tag.put(p);
        }
        return tag;
    }
}
