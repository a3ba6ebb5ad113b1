/*
 * Rewrites one atlas index so that images supplied by texture packs become entries in it.
 * initAtlas has to run first: it reads the index through the launcher runtime, adds a
 * "texture_data" entry for each pack PNG under imagePrefix and records every addition. Afterwards
 * the provider answers only for metaPath and only when something was added; otherwise it returns
 * null, so the game's own index stays in use. getIcon reads from the same parsed index.
 */
package com.selbezo.pesdkb.mcpelauncher.texture;

import com.selbezo.pesdk.launcher.LauncherManager;
import com.selbezo.pesdkb.mcpelauncher.TexturePack;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An atlas index of the game (terrain_texture.json, item_texture.json) with the images that the
 * texture packs add under imagePrefix (e.g. images/items-opaque/apple_0.png) joined in, so the game
 * finds them; getIcon tells where an atlas icon's image is.
 */
public class AtlasProvider implements TexturePack {

    private final String metaPath;
    private final String imagePrefix;
    private final String keyPrefix;
    private JSONObject meta;
    /**
     * Gates getInputStream and getSize; close clears it, so the pack serves nothing until
     * initAtlas runs again.
     */
    private boolean hasChanges = false;
    /** {texture name, image path} of each image added from a pack */
    public List<String[]> addedTextureNames = new ArrayList<String[]>();

    public AtlasProvider(String metaPath, String imagePrefix, String keyPrefix) {
        this.metaPath = metaPath;
        this.imagePrefix = imagePrefix;
        this.keyPrefix = keyPrefix;
    }

    public void initAtlas() throws Exception {
        // Cleared first so that an early return below leaves the pack serving nothing.
        hasChanges = false;
        addedTextureNames.clear();
        InputStream is = LauncherManager.getInstance().getLauncherRuntime().getInputStreamForAsset(metaPath);
        if (is == null) {
            return;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = is.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        is.close();
        meta = new JSONObject(new String(bos.toByteArray(), "UTF-8"));
        JSONObject data = meta.optJSONObject("texture_data");
        if (data == null) {
            return;
        }
        List<String> files = AtlasMeta.getAllFilesFilter(
                LauncherManager.getInstance().getLauncherRuntime().getTextureOverrides(), imagePrefix);
        for (String path : files) {
            // Only PNG files become entries; any other file under the prefix is skipped.
            if (!path.endsWith(".png")) {
                continue;
            }
            // For "textures/items/apple_0.png" the name is "apple_0" (after the last slash, minus
            // ".png") and the texture is "textures/items/apple_0", the path without its extension.
            String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
            String texture = path.substring(0, path.length() - 4);
            JSONObject entry = new JSONObject();
            entry.put("textures", texture);
            // put replaces an entry of the same name, so a pack image takes over that name from
            // the game's mapping.
            data.put(name, entry);
            addedTextureNames.add(new String[]{keyPrefix + name, path});
            hasChanges = true;
        }
    }

    /** The image path of the icon (its name and index in the atlas); null when the atlas has none. */
    public String getIcon(String name, int index) {
        if (meta == null) {
            return null;
        }
        JSONObject data = meta.optJSONObject("texture_data");
        JSONObject entry = data == null ? null : data.optJSONObject(name);
        if (entry == null) {
            return null;
        }
        Object textures = entry.opt("textures");
        // The "textures" value may be an array with one item per index, an object with a "path",
        // or a plain string; index matters only for the array, and opt gives null for an index
        // past its end.
        if (textures instanceof JSONArray) {
            Object t = ((JSONArray) textures).opt(index);
            if (t instanceof JSONObject) {
                return ((JSONObject) t).optString("path", null);
            }
            return t == null ? null : t.toString();
        }
        if (textures instanceof JSONObject) {
            return ((JSONObject) textures).optString("path", null);
        }
        return textures == null ? null : textures.toString();
    }

    @Override
    public InputStream getInputStream(String fileName) throws IOException {
        return hasChanges && fileName.equals(metaPath) ? new ByteArrayInputStream(meta.toString().getBytes("UTF-8")) : null;
    }

    @Override
    public List<String> listFiles() throws IOException {
        return new ArrayList<String>();
    }

    @Override
    public long getSize(String fileName) throws IOException {
        // 0 rather than -1 when this provider is not serving the file.
        return hasChanges && fileName.equals(metaPath) ? meta.toString().getBytes("UTF-8").length : 0;
    }

    @Override
    public void close() throws IOException {
        hasChanges = false;
    }
}
