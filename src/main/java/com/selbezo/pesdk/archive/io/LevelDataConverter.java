/*
 * Loads level.dat into a Level and saves it back. read skips the 8-byte header and parses the rest
 * as one tag; write keeps the storage version from the existing file's header, or 3 when it cannot
 * read one, and writes the new body length.
 */
package com.selbezo.pesdk.archive.io;

import com.selbezo.pesdk.archive.Level;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads and writes a world's level.dat: an 8 byte header (storage version and length, little-endian)
 * and the level's tag.
 */
public class LevelDataConverter {

    public static Level read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] header = new byte[8];
            // Only the header's length is checked, not what it holds.
            if (in.read(header) != 8) {
                throw new IOException("level.dat too short: " + file);
            }
            return new Level(NBTTag.read(in));
        } finally {
            in.close();
        }
    }

    public static void write(Level level, File file) throws IOException {
        int version = 3;
        // The old header is read before the file is opened for output, because FileOutputStream
        // empties the file when it opens it.
        if (file.isFile()) {
            byte[] header = new byte[8];
            InputStream in = new FileInputStream(file);
            try {
                if (in.read(header) == 8) {
                    version = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt();
                }
            } finally {
                in.close();
            }
        }
        byte[] body = level.toTag().toBytes();
        FileOutputStream out = new FileOutputStream(file);
        try {
            // Version 3 with a 1000-byte body gives 03 00 00 00 E8 03 00 00.
            out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(version).putInt(body.length).array());
            out.write(body);
        } finally {
            out.close();
        }
    }
}
