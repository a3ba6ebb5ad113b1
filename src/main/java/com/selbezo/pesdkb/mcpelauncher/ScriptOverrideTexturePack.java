/*
 * Serves texture files from a "textures" folder under the app's files directory, taking each
 * requested name as a path relative to that folder. listFiles walks the folder tree and returns
 * names joined with "/", the same form getInputStream and getSize accept, so a listed name can be
 * passed straight back. No file is held open, so close has nothing to release.
 */
package com.selbezo.pesdkb.mcpelauncher;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The textures that scripts override, kept as files under the app's "textures" folder by their game
 * path (e.g. textures/images/items-opaque.png). It comes first among the texture packs.
 */
public class ScriptOverrideTexturePack implements TexturePack {

    private final File dir;

    public ScriptOverrideTexturePack(Context context) {
        this.dir = new File(context.getFilesDir(), "textures");
    }

    @Override
    public InputStream getInputStream(String fileName) throws IOException {
        File file = new File(dir, fileName);
        // A missing file or a directory gives null instead of an exception, which is how a pack
        // says it does not hold a file.
        return file.isFile() ? new FileInputStream(file) : null;
    }

    @Override
    public List<String> listFiles() throws IOException {
        List<String> list = new ArrayList<String>();
        addFiles(dir, "", list);
        return list;
    }

    private void addFiles(File folder, String prefix, List<String> list) {
        File[] files = folder.listFiles();
        // listFiles gives null when the folder does not exist, so a pack without a folder lists
        // nothing.
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                // The prefix grows by one folder name per level, so dir/images/a.png is listed as
                // "images/a.png".
                addFiles(f, prefix + f.getName() + "/", list);
            } else {
                list.add(prefix + f.getName());
            }
        }
    }

    @Override
    public long getSize(String fileName) throws IOException {
        return new File(dir, fileName).length();
    }

    @Override
    public void close() throws IOException {
    }
}
