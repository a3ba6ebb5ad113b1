package com.selbezo.pesdkb.mcpelauncher.texture;

import com.selbezo.pesdk.launcher.LauncherManager;
import com.selbezo.pesdkb.mcpelauncher.TexturePack;

import org.json.JSONArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The game's list of texture files (textures_list.json) with the images of the texture packs added,
 * so the game loads them too.
 */
public class TextureListProvider implements TexturePack {

    private final String listPath;
    private JSONArray list;
    private boolean hasChanges = false;

    public TextureListProvider(String listPath) {
        this.listPath = listPath;
    }

    public void init() throws Exception {
        hasChanges = false;
        InputStream is = LauncherManager.getInstance().getLauncherRuntime().getInputStreamForAsset(listPath);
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
        list = new JSONArray(new String(bos.toByteArray(), "UTF-8"));
        List<String> known = new ArrayList<String>();
        for (int i = 0; i < list.length(); i++) {
            known.add(list.optString(i));
        }
        for (String path : AtlasMeta.getAllFilesFilter(
                LauncherManager.getInstance().getLauncherRuntime().getTextureOverrides(), "textures/")) {
            if (path.endsWith(".png")) {
                String texture = path.substring(0, path.length() - 4);
                if (!known.contains(texture)) {
                    list.put(texture);
                    known.add(texture);
                    hasChanges = true;
                }
            }
        }
    }

    @Override
    public InputStream getInputStream(String fileName) throws IOException {
        return hasChanges && fileName.equals(listPath) ? new ByteArrayInputStream(list.toString().getBytes("UTF-8")) : null;
    }

    @Override
    public List<String> listFiles() throws IOException {
        return new ArrayList<String>();
    }

    @Override
    public long getSize(String fileName) throws IOException {
        return hasChanges && fileName.equals(listPath) ? list.toString().getBytes("UTF-8").length : 0;
    }

    @Override
    public void close() throws IOException {
        hasChanges = false;
    }
}
