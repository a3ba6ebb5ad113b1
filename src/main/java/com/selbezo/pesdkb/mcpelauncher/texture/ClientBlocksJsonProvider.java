/*
 * Builds a merged block list: init reads the game's copy of jsonPath, then copies every top-level
 * key from each override pack's copy into it, pack by pack in list order. Because a later put
 * replaces an earlier one, a pack later in the list wins over earlier packs and over the game. The
 * merged JSON is served for jsonPath only when some pack contributed a key; otherwise null leaves
 * the game's file in use.
 */
package com.selbezo.pesdkb.mcpelauncher.texture;

import com.selbezo.pesdk.launcher.LauncherManager;
import com.selbezo.pesdkb.mcpelauncher.TexturePack;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The game's block list (blocks.json) with the blocks of the texture packs' own blocks.json joined
 * in (a pack's entry wins over the game's).
 */
public class ClientBlocksJsonProvider implements TexturePack {

    private final String jsonPath;
    private JSONObject blocks;
    private boolean hasChanges = false;

    public ClientBlocksJsonProvider(String jsonPath) {
        this.jsonPath = jsonPath;
    }

    /**
     * Drains and closes the stream; text that is not a JSON object makes the JSONObject
     * constructor throw out of init.
     */
    private static JSONObject read(InputStream is) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = is.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        is.close();
        return new JSONObject(new String(bos.toByteArray(), "UTF-8"));
    }

    public void init() throws Exception {
        hasChanges = false;
        InputStream is = LauncherManager.getInstance().getLauncherRuntime().getLocalInputStreamForAsset(jsonPath);
        if (is == null) {
            return;
        }
        blocks = read(is);
        for (TexturePack pack : LauncherManager.getInstance().getLauncherRuntime().getTextureOverrides()) {
            // Null entries in the pack list are skipped, as are packs that do not hold the file.
            InputStream packBlocks = pack == null ? null : pack.getInputStream(jsonPath);
            if (packBlocks == null) {
                continue;
            }
            JSONObject extra = read(packBlocks);
            Iterator<String> keys = extra.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The pack's value replaces the whole entry for that key; its fields are not
                // merged with the game's.
                blocks.put(key, extra.get(key));
                // Only set when a key is copied, so a pack whose blocks.json is an empty object
                // changes nothing.
                hasChanges = true;
            }
        }
    }

    @Override
    public InputStream getInputStream(String fileName) throws IOException {
        return hasChanges && fileName.equals(jsonPath) ? new ByteArrayInputStream(blocks.toString().getBytes("UTF-8")) : null;
    }

    @Override
    public List<String> listFiles() throws IOException {
        return new ArrayList<String>();
    }

    @Override
    public long getSize(String fileName) throws IOException {
        // Counts the same UTF-8 bytes that getInputStream serves, so size and stream agree.
        return hasChanges && fileName.equals(jsonPath) ? blocks.toString().getBytes("UTF-8").length : 0;
    }

    @Override
    public void close() throws IOException {
        hasChanges = false;
    }
}
