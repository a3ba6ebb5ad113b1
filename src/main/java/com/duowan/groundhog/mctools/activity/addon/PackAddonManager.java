/*
 * Finds behavior packs on disk, reads their manifest files and matches each pack against stored
 * addon records by pack id and version. readManifest picks a manifest file, moving an old
 * pack_manifest.json over to manifest.json, and passes the text to loadManifest. loadManifest
 * accepts current manifests as they are, but rebuilds ones without format_version into a new
 * manifest with fresh UUIDs and writes it back. loadAddonsFor runs every pack folder of a world,
 * or of the default location, through that path. applyToWorld copies an addon's files into a world
 * and then updates its pack lists, which writePackKeys writes out as a JSON array.
 */
package com.duowan.groundhog.mctools.activity.addon;

import android.content.Context;

import com.selbezo.model.persistence.AddonItem;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.util.FileUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * pack addon manager
 */
public class PackAddonManager extends AddonManager2 {

    public PackAddonManager(Context context) {
        super(context);
    }

    /**
     * 读取manifest文件，并解析为PackManifest
     * 需要处理可能格式不规范的manifest解析，例如只有header和dependencies的文件
     */
    private PackManifest loadManifest(File packManifestFile, String manifest) {
        // Both arguments are required. A JSON error anywhere below is caught at the end and yields
        // null, so callers see either a parsed manifest or null.
        if (packManifestFile == null || manifest == null) {
            return null;
        }
        PackManifest packManifest = null;
        try {
            JSONObject mainfestJson = new JSONObject(manifest);
            // A format_version key marks a current manifest. Only header.uuid and header.version
            // are read, and the JSON text of the version array, e.g. [1,0,0], becomes the packs
            // version used later as a lookup key.
            if (mainfestJson.has("format_version")) {
                // parse json and set values
                JSONObject header = mainfestJson.optJSONObject("header");
                if (header == null) {
                    return null;
                }
                String packId = header.optString("uuid");
                JSONArray versions = header.optJSONArray("version");
                if (packId == null || versions == null) {
                    return null;
                }
                packManifest = new PackManifest();
                packManifest.setPackId(packId);
                packManifest.setPacksVersion(versions.toString());
            } else { // 解析错误的manifest文件
                // Manifests without format_version are rebuilt, with the pack folder's name as the
                // fallback pack name.
                String defaultPackName = packManifestFile.getParentFile().getName();
                JSONObject header = mainfestJson.optJSONObject("header");
                if (header == null) {
                    return null;
                }
                String name = header.optString("name", defaultPackName);
                // A random UUID is made on every rebuild, so the pack id comes from this call and
                // not from the file.
                String uuid = UUID.randomUUID().toString();
                String description = header.optString("description", "");
                // The legacy packs_version string becomes a three-number array through
                // parseManifest. For example "2.1" yields only two numbers and so falls back to
                // [1, 0, 0].
                String version = header.optString("packs_version", "0.0.1");

                JSONObject newHeader = new JSONObject();
                newHeader.putOpt("description", description);
                newHeader.putOpt("name", name);
                newHeader.putOpt("uuid", uuid);
                newHeader.putOpt("version", parseManifest(version));

                // Existing modules are kept, but each gets a new UUID and a normalised version.
                // getJSONObject throws for a non-object entry, which aborts the rebuild before
                // anything is written and returns null.
                JSONArray modules = header.optJSONArray("modules");
                JSONArray newModules = new JSONArray();
                if (modules != null) {
                    for (int i = 0; i < modules.length(); i++) {
                        JSONObject m = modules.getJSONObject(i);
                        m.put("uuid", UUID.randomUUID().toString());
                        m.put("version", parseManifest(m.optString("version", "0.0.1")));
                        newModules.put(m);
                    }
                } else {
                    // Without modules, one module is made whose type is data when the file path
                    // contains "behavior" and resources otherwise.
                    JSONObject module = new JSONObject();
                    module.putOpt("description", description);
                    module.putOpt("type", isBehaviorPath(packManifestFile) ? "data" : "resources");
                    module.putOpt("uuid", UUID.randomUUID().toString());
                    module.putOpt("version", new JSONArray("[ 1, 0, 0 ]"));
                    newModules.put(module);
                }

                JSONObject newManifest = new JSONObject();
                newManifest.putOpt("format_version", 1);
                newManifest.putOpt("header", newHeader);
                newManifest.putOpt("modules", newModules);

                // Only the presence of a dependencies key is checked. The old entries are dropped
                // and replaced by a single dependency on this pack's own new UUID and version.
                if (header.has("dependencies")) {
                    JSONArray dependencies = new JSONArray();
                    JSONObject dependencie = new JSONObject();
                    dependencie.put("uuid", uuid);
                    dependencie.put("version", parseManifest(version));
                    dependencies.put(dependencie);
                    newManifest.putOpt("dependencies", dependencies);
                }
                // The rebuilt manifest overwrites the given file before the result is built, so
                // the next read takes the format_version branch and keeps these UUIDs.
                writeFile(packManifestFile, newManifest.toString());

                packManifest = new PackManifest();
                packManifest.setPackId(uuid);
                packManifest.setPacksVersion(newHeader.opt("version").toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packManifest;
    }

    /**
     * Splits a dotted version into integers, skipping parts that are not numbers. Any result other
     * than exactly three numbers becomes [1, 0, 0]: "0.0.1" gives [0, 0, 1], while "1.a.2" gives
     * [1, 2] and therefore [1, 0, 0].
     */
    private JSONArray parseManifest(String version) {
        JSONArray manifest = new JSONArray();
        String[] versions = version.split("\\.");
        for (String v : versions) {
            try {
                int i = Integer.valueOf(v);
                manifest.put(i);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
        if (manifest.length() != 3) {
            manifest = new JSONArray();
            manifest.put(1);
            manifest.put(0);
            manifest.put(0);
        }
        return manifest;
    }

    private boolean isBehaviorPath(File packManifestFile) {
        // Matches the substring anywhere in the absolute path, parent folders included, and the
        // match is case-sensitive.
        String absolutePath = packManifestFile.getAbsolutePath();
        if (absolutePath.contains("behavior")) {
            return true;
        }
        return false;
    }


    @Override
    public Map<PackKey, AddonItem> getAllAddons() {
        // A null world makes loadAddonsFor use the default behavior pack folder.
        return loadAddonsFor((WorldItem) null);
    }

    /**
     * @param w null代表加载默认路径下的所有addon
     */
    @Override
    public Map<PackKey, AddonItem> loadAddonsFor(WorldItem w) {
        String defaultPackPath = getDefaultBehaviorPacksPath();
        String behaviorPackPath = w != null ? getBehaviorPacksPath(w) : defaultPackPath;
        Map<PackKey, AddonItem> mAddons = new HashMap<PackKey, AddonItem>();

        File behaviorPackFile = new File(behaviorPackPath);

        // listFiles returns null when the folder is missing or unreadable; that case and an empty
        // folder both give an empty map.
        File[] list = behaviorPackFile.listFiles();
        if (list != null && list.length > 0) {
            for (File subFile : list) {
                File packManifest = new File(subFile, "pack_manifest.json");
                File manifest = new File(subFile, "manifest.json");
                File mcpManifest = new File(subFile, "pack_manifest.json-mc");
                // Only subfolders holding one of the three manifest names are read, and
                // readManifest may rewrite or rename files inside them.
                if (subFile.isDirectory() && (manifest.exists() || packManifest.exists() || mcpManifest.exists())) {
                    PackManifest pm = readManifest(subFile);
                    if (pm != null) {
                        // Packs with no stored record under the same id and version text are left
                        // out. The key is built from the record's own values, and a later folder
                        // with the same key replaces an earlier one.
                        AddonItem addonItem = addonDao.findByPackIdAndVersion(pm.getPackId(), pm.getPacksVersion());
						if(addonItem != null){
							PackKey key = new PackKey(addonItem.getAddonPackId(), addonItem.getAddonPackVersion());
							mAddons.put(key, addonItem);
						}
                    }
                }
            }
        }
        return mAddons;
    }

    /**
     * apply selected addon to world
     */
    @Override
    public void applyToWorld(AddonItem addon, WorldItem w, boolean doResourceCopy) {
        // Without an addon, a world or an addon path nothing happens, and the pack lists are not
        // updated either.
        if (addon == null || w == null || addon.getPath() == null) {
            return;
        }
        // Copying is optional, but the pack lists are updated in both cases.
        if (doResourceCopy) {
            // The addon keeps its name inside the world's behavior pack folder.
            File addonFile = new File(addon.getPath());
            File dstFile = new File(getBehaviorPacksPath(w), addonFile.getName());
            FileUtil.copyFile(addonFile, dstFile);

            // A dependent texture pack is copied the same way into the world's resource pack
            // folder.
            if (addon.getDependentTexturePath() != null) {
                File dependentTextureFile = new File(addon.getDependentTexturePath());
                File dstDependentTextureFile = new File(getResourcePacksPath(w), dependentTextureFile.getName());
                FileUtil.copyFile(dependentTextureFile, dstDependentTextureFile);
            }

        }
        // update and write pack lists
        updatePackLists(addon, w, doResourceCopy);
    }

    /**
     * Replaces the whole content of the file using the platform default charset. A write failure
     * is only printed, and the writer is closed whenever it was opened.
     */
    protected void writeFile(File f, String content) {
        FileWriter fr = null;
        try {
            fr = new FileWriter(f);
            fr.write(content);
            fr.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (fr != null) {
            try {
                fr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void writePackKeys(File f, List<PackKey> packKeys) {
        // A null list leaves the file untouched, while an empty list writes [].
        if (packKeys == null) {
            return;
        }
        JSONArray packs = new JSONArray();
        for (PackKey pk : packKeys) {
            JSONObject p = new JSONObject();
            try {
                p.putOpt("pack_id", pk.packId);
                // Each key's version string must itself be JSON array text such as [1,0,0]. A key
                // whose version fails to parse is left out of the written array.
                p.putOpt("version", new JSONArray(pk.version));
                packs.put(p);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        writeFile(f, packs.toString());
    }

    @Override
    public boolean isBehaviorPack(File child) {
        // A pack counts as a behavior pack when it has either manifest name plus an entities
        // entry; child must be a directory.
        List<String> list = Arrays.asList(child.list());
        return (list.contains("pack_manifest.json") || list.contains("manifest.json")) && list.contains("entities");
    }

    @Override
    public boolean isResourcePack(File child) {
        List<String> list = Arrays.asList(child.list());
        // Same test as for behavior packs, but with a textures entry instead of entities.
        return (list.contains("pack_manifest.json") || list.contains("manifest.json")) && list.contains("textures");
    }

    @Override
    public PackManifest readManifest(File pack) {
        // Checks manifest.json first, then pack_manifest.json-mc, then pack_manifest.json, and the
        // first one that exists as a regular file wins.
        File manifest = new File(pack, "manifest.json");
        File packManifest = new File(pack, "pack_manifest.json");
        File mcpManifest = new File(pack, "pack_manifest.json-mc");
        String content = null;
        if (manifest.exists() && manifest.isFile()) {
            content = readFileText(manifest);
        } else if (mcpManifest.exists() && mcpManifest.isFile()) {
            content = readFileText(mcpManifest);
        } else if (packManifest.exists() && packManifest.isFile()) {
            content = readFileText(packManifest);
            // An old-style pack_manifest.json is copied into manifest.json and renamed with an
            // _old suffix, so later reads take the first branch. The rename runs even when the
            // text could not be read.
            if (content != null) {
                writeFile(manifest, content);
            }
            String parent = packManifest.getParent();
            String name = packManifest.getName();
            packManifest.renameTo(new File(parent, name + "_old"));
        } else {
            return null;
        }
        if (content != null) {
            // The text is always tied to manifest.json, so a legacy manifest read under either
            // other name is rebuilt into manifest.json.
            return loadManifest(manifest, content);
        } else {
            return null;
        }
    }

}
