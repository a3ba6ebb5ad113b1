package com.selbezo.pesdkb.mcpelauncher;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A source of the game's resource files (textures, atlas and index JSON) that overrides the game's
 * own assets: a texture pack, a skin pack, or a file the launcher rewrites.
 */
public interface TexturePack {

    /** the file's content, or null when this pack does not hold it */
    InputStream getInputStream(String fileName) throws IOException;

    List<String> listFiles() throws IOException;

    long getSize(String fileName) throws IOException;

    void close() throws IOException;
}
