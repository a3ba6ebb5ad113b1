/*
 * Reads texture files out of a zip archive that stays open from construction until close.
 * getInputStream and getSize both look names up through getEntry, so the "assets/" fallback
 * applies to both, while listFiles reports entry names exactly as stored, prefix included.
 */
package com.selbezo.pesdkb.mcpelauncher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * A texture pack in a zip file. A file is looked up under its own name, then under "assets/" (the
 * layout of packs made from the game's apk).
 */
public class ZipTexturePack implements TexturePack {

    private final ZipFile zipFile;

    public ZipTexturePack(File file) throws ZipException, IOException {
        this.zipFile = new ZipFile(file);
    }

    private ZipEntry getEntry(String fileName) {
        ZipEntry entry = zipFile.getEntry(fileName);
        if (entry == null) {
            // "a/b.png" also finds "assets/a/b.png"; when both exist the plain name wins.
            entry = zipFile.getEntry("assets/" + fileName);
        }
        return entry;
    }

    @Override
    public InputStream getInputStream(String fileName) throws IOException {
        ZipEntry entry = getEntry(fileName);
        // The stream reads from the open ZipFile, so it has to be consumed before close.
        return entry == null ? null : zipFile.getInputStream(entry);
    }

    @Override
    public List<String> listFiles() throws IOException {
        List<String> list = new ArrayList<String>();
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (!entry.isDirectory()) {
                list.add(entry.getName());
            }
        }
        return list;
    }

    @Override
    public long getSize(String fileName) throws IOException {
        ZipEntry entry = getEntry(fileName);
        // -1 when no entry matches; ZipEntry.getSize also gives -1 when the archive records no
        // size for the entry.
        return entry == null ? -1 : entry.getSize();
    }

    @Override
    public void close() throws IOException {
        zipFile.close();
    }
}
