package com.selbezo.pesdk.archive;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;

/**
 * A saved world on the device: its folder (under the game's worlds path), its level.dat, the name in
 * its levelname.txt, its size and the app's id for it (from a "<id>.yydat" file, -1 when none).
 * A world kept only in the app's records (the China edition's list) has no folder and the name set
 * with setShowName. Screens hand it to each other in intents (Serializable).
 */
public class WorldItem implements Serializable {
    public File folder;
    public boolean hasAddon = false;
    private String size;
    private long id = -1;
    private String showName;

    public WorldItem() {
    }

    public WorldItem(File folder) {
        this.folder = folder;
    }

    public WorldItem(File folder, String size, long id, boolean hasAddon) {
        this.folder = folder;
        this.size = size;
        this.id = id;
        this.hasAddon = hasAddon;
    }

    public File getFolder() {
        return folder;
    }

    public File getLevelDat() {
        return new File(folder, "level.dat");
    }

    /** the folder's own name */
    public String getTrueName() {
        return folder.getName();
    }

    /** the world's name: its levelname.txt, else the folder's name */
    public String getName() {
        String shown = getShowName();
        return (shown == null || shown.trim().length() == 0) && folder != null ? folder.getName() : shown;
    }

    /** the name the game shows (levelname.txt), null when the world has none */
    public String getShowName() {
        if (showName != null || folder == null) {
            return showName;
        }
        File file = new File(folder, "levelname.txt");
        if (!file.isFile()) {
            return null;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                String line = reader.readLine();
                return line == null ? "" : line.trim();
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
