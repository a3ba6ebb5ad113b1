/*
 * Loads the game's options file into an Options map and writes it back, through one shared
 * instance. getOptions splits each line at its first colon into a key and a value and keeps the
 * file's order; writeOptions writes every entry back as a key:value line, so options the app never
 * changes survive a round trip. setAutoLoadLevel chains the two: it reads, changes one key and
 * writes, and does nothing when there is no file.
 */
package com.selbezo.pesdk.archive.util;

import android.os.Environment;

import com.selbezo.pesdk.archive.entity.Options;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

/**
 * Reads and writes the game's options file, games/com.mojang/minecraftpe/options.txt on the
 * device's storage.
 */
public class OptionsUtil {

    private static final OptionsUtil instance = new OptionsUtil();

    public static OptionsUtil getInstance() {
        return instance;
    }

    public File getOptionsFile() {
        // The path is built under the external storage directory on each call.
        return new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftpe/options.txt");
    }

    /** null when the game has written no options yet */
    public Options getOptions() throws IOException {
        File file = getOptionsFile();
        if (!file.isFile()) {
            return null;
        }
        Options options = new Options();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                // colon > 0 drops lines with no colon or an empty key; the value keeps everything
                // after the first colon, so a:b:c gives key a and value b:c.
                if (colon > 0) {
                    options.getValues().put(line.substring(0, colon), line.substring(colon + 1));
                }
            }
        } finally {
            reader.close();
        }
        return options;
    }

    public void writeOptions(Options options) throws IOException {
        if (options == null) {
            return;
        }
        File file = getOptionsFile();
        // Creates the folder if it is missing; the file is then rewritten whole.
        file.getParentFile().mkdirs();
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            for (Map.Entry<String, String> e : options.getValues().entrySet()) {
                // Each line ends with \n; lines that getOptions dropped are not written back.
                writer.write(e.getKey() + ":" + e.getValue() + "\n");
            }
        } finally {
            writer.close();
        }
    }

    /** Whether the game opens the last world by itself when it starts. */
    public static void setAutoLoadLevel(boolean autoLoad) throws IOException {
        Options options = instance.getOptions();
        // With no file, nothing is created, so the option only changes once the game has written
        // its options.
        if (options != null) {
            options.setDev_autoload_level(autoLoad ? 1 : 0);
            instance.writeOptions(options);
        }
    }
}
