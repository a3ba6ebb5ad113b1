package com.duowan.groundhog.mctools.activity.texture;

import java.io.File;
import java.util.List;

/**
 * How one game version names, lists and keeps its texture packs (TexturePackManager picks the
 * handler by version: PackManifestHandler, HeaderPackHandler, ResourcesPackHandler).
 */
public interface PackReader {

    /** The pack's identifier read from its folder, as the game's pack list holds it. */
    String readPackName(File packDir);

    /** The identifiers of the packs the game uses. */
    List<String> loadPackNames();

    /** Writes the identifiers of the packs the game is to use. */
    void savePackList(List<String> packList);

    /** The pack's manifest fields read from its folder. */
    String[] readPackFiles(File packDir, boolean dev);
}
