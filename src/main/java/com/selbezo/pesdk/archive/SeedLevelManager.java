package com.selbezo.pesdk.archive;

import com.selbezo.pesdk.archive.io.LevelDataConverter;
import com.selbezo.pesdk.archive.io.NBTTag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes a new world from a seed in the game's worlds folder (worldsPath, as
 * GameWorldManager.getWorldsPath gives it: under the external storage): a folder named after the world (a
 * number is added when the name is taken) with a level.dat holding the seed, the generator
 * (0 old, 1 infinite, 2 flat: McResourceMapSeedEnums' codes), the game mode and the name, and its
 * levelname.txt. The game makes the land from the seed when the world is first opened. Returns the
 * world's folder, null when it could not be written.
 */
public class SeedLevelManager {

    /** A seed given as text: the game's own rule turns it into a number with String.hashCode. */
    public static String createLevelBySeed(String seed, String name, String gameMode, int generator, String worldsPath) {
        long value;
        try {
            value = Long.parseLong(seed.trim());
        } catch (Exception e) {
            value = seed == null ? 0 : seed.hashCode();
        }
        return createLevelBySeed(value, name, gameMode, generator, worldsPath);
    }

    /** gameMode: the resource's game mode as a number (0 survival, 1 creative), survival when blank. */
    public static String createLevelBySeed(long seed, String name, String gameMode, int generator, String worldsPath) {
        if (name == null || name.trim().length() == 0) {
            name = String.valueOf(seed);
        }
        String base = name.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
        File worlds = new File(android.os.Environment.getExternalStorageDirectory(), worldsPath);
        File folder = new File(worlds, base);
        for (int i = 1; folder.exists(); i++) {
            folder = new File(worlds, base + "(" + i + ")");
        }
        int mode = 0;
        try {
            mode = Integer.parseInt(gameMode.trim());
        } catch (Exception e) {
        }
        Level level = new Level(NBTTag.compound(""));
        level.setLevelName(name);
        level.getTag().setNumber("RandomSeed", NBTTag.LONG, seed);
        level.getTag().setNumber("Generator", NBTTag.INT, generator);
        level.setGameType(mode);
        level.setLastPlayed(System.currentTimeMillis() / 1000);
        try {
            if (!folder.mkdirs()) {
                return null;
            }
            LevelDataConverter.write(level, new File(folder, "level.dat"));
            FileOutputStream out = new FileOutputStream(new File(folder, "levelname.txt"));
            try {
                out.write(name.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return folder.getAbsolutePath();
    }
}
