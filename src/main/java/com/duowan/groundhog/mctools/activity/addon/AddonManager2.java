/*
 * Imports zipped addons into shared behavior and resource pack folders, records them through a
 * DAO, and turns them on or off per world by copying pack folders and rewriting the world's pack
 * list JSON files. importZip unzips next to the archive, then extractAddon finds a behavior pack
 * and/or a resource pack folder, copies each into its default pack directory, fills a missing pack
 * id or version in the manifest, and saves the item only after a behavior-side manifest was read.
 * A pack is identified by a PackKey of pack id and version, which is used both to find saved items
 * and to match entries in world_behavior_packs.json and world_resource_packs.json. applyToWorld
 * relies on the paths and pack ids that extraction stored on the item.
 */
package com.duowan.groundhog.mctools.activity.addon;

import android.content.Context;

import com.duowan.groundhog.mctools.MyApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbezo.apiutil.MD5;
import com.selbezo.app.util.AppConstants;
import com.selbezo.model.persistence.AddonItem;
import com.selbezo.persistence.AddonItemDao;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.pesdk.util.LauncherMiscUtil;
import com.selbezo.util.FileUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ZipUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理AddonItem的类，通过AddonItem来操作游戏内的addon。
 */
public class AddonManager2 implements AddonManager {

    /**
     * Holds the imported AddonItem records; looked up by name, by id, or by pack id plus version,
     * and written only at the end of a successful extraction.
     */
    protected AddonItemDao addonDao;

    /**
     * Used only by deleteAddons, to remove rows by addon id for items whose comeFrom is 0.
     */
    private McResourcesDao addonIdDao;

    public AddonManager2(Context context) {
        addonDao = new AddonItemDao(context);
        addonIdDao = new McResourcesDao(context);
    }


    @Override
    public boolean importZip(AddonItem addon) {
        // Only a non-null item whose zip path ends in ".zip" and names an existing regular file
        // goes on to be unpacked.
        if (addon == null || addon.getZipPath() == null) return false;
        String zipPath = addon.getZipPath();

        if (!zipPath.endsWith(".zip")) return false;

        File file = new File(zipPath);
        if (!file.exists() || file.isDirectory()) return false;

        String filename = file.getName();

        // Example: /sdcard/a/pack.zip unpacks into /sdcard/a/pack; replace drops every ".zip" in
        // the name, so "x.zip.zip" gives folder "x".
        String dirpath = file.getParent() + File.separator + filename.replace(".zip", "");
        try {
            // Entry names are decoded as GBK; any exception from unpacking or extraction is
            // printed and the import reports false.
            ZipUtil.unzip(zipPath, dirpath, "GBK");
            File unzippedDir = new File(dirpath);
            return extractAddon(addon, unzippedDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }



    /**
     * @param dir source directory of addon
     */
    private boolean extractAddon(AddonItem addon, File dir) {

        // listFiles runs before the exists check, so a missing folder, a plain file or an empty
        // folder all return false here, and the unpacked folder is not deleted on this path.
        File[] files = dir.listFiles();
        if (files == null || !dir.exists() || !dir.isDirectory() || files.length < 1) return false;

        File behaviorDirOrigin = null;
        File resourceDirOrigin = null;
        // The search goes in order: the unpacked root itself, then each first-level child, then
        // each grandchild. A folder with pack_manifest.json and both "entities" and "textures"
        // counts as both kinds of pack.
        if (isBehaviorPack(dir)) {
            behaviorDirOrigin = dir;
        } else if (isResourcePack(dir)) {
            resourceDirOrigin = dir;
        } else {
            for (File f : files) {
                // __MACOSX folders are skipped. At this level a later match overwrites an earlier
                // one, so the last matching child of each kind wins.
                if (f.isDirectory() && !f.getName().equals("__MACOSX")) {
                    if (isBehaviorPack(f)) {
                        behaviorDirOrigin = f;
                    }
                    if (isResourcePack(f)) {
                        resourceDirOrigin = f;
                    }

                }
            }
            // no pack at the first level, look one level deeper
            if (behaviorDirOrigin == null && resourceDirOrigin == null) {
                // The labeled block lets one break leave both nested loops. At this level the
                // first match of each kind is kept, because of the null checks.
                fileloop:
                {
                    for (File f : files) {
                        if (f.isDirectory() && !f.getName().equals("__MACOSX")) {
                            File[] fls = f.listFiles();
                            if (fls != null) {
                                for (File fl : fls) {
                                    if (fl.isDirectory() && !fl.getName().equals("__MACOSX")) {
                                        if (behaviorDirOrigin == null && isBehaviorPack(fl)) {
                                            behaviorDirOrigin = fl;
                                        }
                                        if (resourceDirOrigin == null && isResourcePack(fl)) {
                                            resourceDirOrigin = fl;
                                        }
                                    }
                                }
                                // The check runs after each child's contents have been scanned, so
                                // the search stops with the child in which both kinds have been
                                // found.
                                if (behaviorDirOrigin != null && resourceDirOrigin != null) {
                                    break fileloop;
                                }
                            }
                        }
                    }
                }
            }
        }

        // When only a resource pack exists, the same folder also becomes the behavior source, so
        // it is copied into both default directories and the addon can still be saved.
        if(behaviorDirOrigin == null && resourceDirOrigin != null) {
            behaviorDirOrigin = resourceDirOrigin;

        }

        File resourceDir = null;
        if (resourceDirOrigin != null) {
            String targetPath = getDefaultResourcePacksPath();
            // resolveTargetFile deletes any same-named folder first, so importing a pack again
            // replaces the older copy instead of merging into it.
            resourceDir = resolveTargetFile(targetPath, resourceDirOrigin.getName());
            FileUtil.copyFile(resourceDirOrigin, resourceDir);

            // The raw text is kept so that writeManifest can change only the header fields and
            // leave every other key as it was.
            String manifestJsonText = readManifestText(resourceDir);
            // Null when the copy has neither manifest file, or when its JSON has no header object.
            PackManifest manifest = readManifest(resourceDir);
            addon.setDependentTexturePath(resourceDir.getAbsolutePath());
            if (manifest != null) {
                boolean shouldUpdate = false;
                // Defaults: the pack id becomes the folder name and the version "0.1". For
                // example, folder "MyTex" whose header has no id or version gives the key
                // ("MyTex", "0.1").
                if (manifest.getPackId() == null) {
                    manifest.setPackId(resourceDir.getName());
                    shouldUpdate = true;
                }
                if (manifest.getPacksVersion() == null) {
                    manifest.setPacksVersion("0.1");
                    shouldUpdate = true;
                }

                addon.setDependentTexturePackId(manifest.getPackId());
                addon.setDependentPackVersion(manifest.getPacksVersion());

                // Only manifest files that already exist are rewritten in the resource pack; none
                // is created.
                if (shouldUpdate) {
                    File oldManifest = new File(resourceDir, "pack_manifest.json");
                    File mcManifest = new File(resourceDir, "pack_manifest.json-mc");
                    if (oldManifest.exists()) {
                        writeManifest(manifest, manifestJsonText, oldManifest);
                    }
                    if (mcManifest.exists()) {
                        writeManifest(manifest, manifestJsonText, mcManifest);
                    }
                }

                // Encrypt type 2 puts a .user.key file into the copied pack folder.
                if (addon.getEncryptType() == 2) {
                    writeUserKey(resourceDir);
                }
            } else {
                // Without a readable manifest the copied resource folder is removed, and clearing
                // behaviorDirOrigin makes the whole import fail, even when a separate behavior
                // pack was found.
                FileUtil.deleteFile(resourceDir);
                behaviorDirOrigin = null;
            }
        }

        File behaviorDir = null;

        if (behaviorDirOrigin != null) {
            String targetPath = getDefaultBehaviorPacksPath();
            // The copy's folder name is the source folder's name, so the default id set below
            // matches the copied folder too.
            behaviorDir = resolveTargetFile(targetPath, behaviorDirOrigin.getName());
            FileUtil.copyFile(behaviorDirOrigin, behaviorDir);

            String manifestJsonText = readManifestText(behaviorDir);
            PackManifest manifest = readManifest(behaviorDir);
            addon.setPath(behaviorDir.getAbsolutePath());
            if (manifest != null) {
                boolean shouldUpdate = false;
                if (manifest.getPackId() == null) {
                    manifest.setPackId(behaviorDirOrigin.getName());
                    shouldUpdate = true;
                }
                if (manifest.getPacksVersion() == null) {
                    manifest.setPacksVersion("0.1");
                    shouldUpdate = true;
                }

                // These values form the PackKey that loadAddonsFor and updatePackLists later use
                // for this addon.
                addon.setAddonPackId(manifest.getPackId());
                addon.setAddonPackVersion(manifest.getPacksVersion());

                if (shouldUpdate) {
                    // Unlike the resource pack, pack_manifest.json is created here if absent. The
                    // "-mc" variant is rewritten too if present.
                    File manifestFile = new File(behaviorDir, "pack_manifest.json");
                    writeManifest(manifest, manifestJsonText, manifestFile);
                    File mcManifestFile = new File(behaviorDir, "pack_manifest.json-mc");
                    if (mcManifestFile.exists()) {
                        writeManifest(manifest, manifestJsonText, mcManifestFile);
                    }

                }

                if (addon.getEncryptType() == 2) {
                    writeUserKey(behaviorDir);
                }

                // Saved here, after the behavior path, pack id and version and any dependent
                // texture fields were set, so a single save stores both packs' data.
                addonDao.save(addon);

            } else {
                // Without a manifest both copies are removed and the import returns false.
                FileUtil.deleteFile(behaviorDir);
                if (resourceDir != null)
                    FileUtil.deleteFile(resourceDir);
                behaviorDir = null;
            }

        }
        // The unpacked working folder is removed on success and on failure once listing worked;
        // the source zip stays where it is.
        FileUtil.deleteFile(dir);
        return behaviorDir != null;
    }

    /**
     * Writes .user.key into the given folder: JSON with the logged-in user id, the MD5 of a .blur
     * file when one is present, and an empty name, passed through LauncherMiscUtil.encryptFileData
     * before writing. Errors are printed, not thrown.
     */
    @Override
    public void writeUserKey(File behaviorDir) {

        Map<String, String> m = new HashMap<String, String>();
        FileOutputStream fos = null;
        try {
            File userKeyFile = new File(behaviorDir, ".user.key");
            File blurFile = new File(behaviorDir, ".blur");
            userKeyFile.deleteOnExit();
            userKeyFile.createNewFile();
            m.put("userId", String.valueOf(MyApplication.getInstance().getLoginUserId()));
            if (blurFile.exists() && blurFile.isFile()) {
                String blurMd5 = new MD5().getMD5(blurFile);
                m.put("blurMd5", blurMd5);
            }
            m.put("name", "");
            byte[] data = new Gson().toJson(m).getBytes();
            data = LauncherMiscUtil.encryptFileData(data);
            fos = new FileOutputStream(userKeyFile);
            fos.write(data);
            m.clear();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Looks only at the direct children of dir and returns true at the first child folder whose
     * manifest has a non-blank pack id and version; a missing, empty or unlistable dir gives
     * false.
     */
    @Override
    public boolean hasValidPack(File dir) {
        if (dir == null || !dir.exists()) {
            return false;
        }
        File[] dirs = dir.listFiles();
        if (dirs == null || dirs.length <= 0) return false;
        for (File d : dirs) {
            boolean hasPackManifest = new File(d, "pack_manifest.json").exists();
            boolean hasManifest = new File(d, "manifest.json").exists();
            if (d.isDirectory() && (hasPackManifest || hasManifest)) {
                // This parser prefers manifest.json, not the "-mc" file that readManifest prefers,
                // so both formats are recognised here.
                PackManifest manifest = readManifestFromDir(d);
                if (manifest != null && !StringUtil.isBlank(manifest.getPackId()) && !StringUtil.isBlank(manifest.getPacksVersion())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * manifest.json wins over pack_manifest.json; the "-mc" variant is not read here. Returns null
     * when neither is a readable file.
     */
    private PackManifest readManifestFromDir(File dir) {
        String content = null;
        File packManifest = new File(dir, "pack_manifest.json");
        File manifest = new File(dir, "manifest.json");
        if (manifest.exists() && manifest.isFile()) {
            content = readFileText(manifest);
        } else if (packManifest.exists() && packManifest.isFile()) {
            content = readFileText(packManifest);
        }

        if (content != null) {
            return parseManifest(content);
        }

        return null;
    }

    /**
     * Newer manifests, marked by format_version, take the header uuid as id and the version
     * array's JSON text as version, e.g. [1,0,0] becomes "[1,0,0]". Older ones take pack_id and
     * packs_version, defaulting to "". No header or bad JSON gives null.
     */
    private PackManifest parseManifest(String content) {
        try {
            JSONObject json = new JSONObject(content);
            JSONObject header = json.optJSONObject("header");
            if (header == null) {
                return null;
            }
            PackManifest pm = new PackManifest();
            //new supported version
            if (json.has("format_version")) {
                String uuid = header.optString("uuid");
                JSONArray versionArr = header.optJSONArray("version");
                // A header without a version array yields null, so hasValidPack rejects that
                // folder.
                if (uuid == null || versionArr == null) {
                    return null;
                }
                pm.setPackId(uuid);
                pm.setPacksVersion(versionArr.toString());
            }
            //old version
            else {
                pm.setPackId(header.optString("pack_id", ""));
                pm.setPacksVersion(header.optString("packs_version", ""));
            }
            return pm;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Map<PackKey, AddonItem> getAllAddons() {
        // With no world, the scan covers the default behavior pack directory.
        return loadAddonsFor(null);
    }


    /**
     * Keeps the addons found in the world's behavior_packs folder whose keys also appear in
     * world_behavior_packs.json; listed keys that have no loaded addon are dropped.
     */
    public Map<PackKey, AddonItem> getEnabledAddons(WorldItem world) {
        Map<PackKey, AddonItem> enabledAddons = new HashMap<>();

        Map<PackKey, AddonItem> addons = loadAddonsFor(world);
        if (addons != null && addons.size() > 0) {
            String levelPath = world.getFolder().getAbsolutePath();

            File behaviorPackRefer = new File(levelPath, "world_behavior_packs.json");
            List<PackKey> keys = readPackKeys(behaviorPackRefer);

            for (PackKey key : keys) {
                AddonItem item = addons.get(key);
                if (item != null) {
                    enabledAddons.put(key, item);
                }
            }
        }
        return enabledAddons;
    }


    @Override
    public AddonItem findAddonByName(String addonName) {
        // The name is trimmed before the lookup. A record counts only when its stored path is an
        // existing folder, so a pack deleted from disk gives null while its row stays in the DAO.
        AddonItem item = addonDao.findByName(addonName.trim());
        if (item != null && item.getPath() != null) {
            File dir = new File(item.getPath());
            if (!dir.exists() || !dir.isDirectory()) {
                return null;
            }
        } else {
            return null;
        }
        return item;
    }

    @Override
    public AddonItem findAddonById(Long id) {
        // Applies the same rule as lookup by name: null unless the stored behavior folder exists
        // as a directory.
        AddonItem item = addonDao.findById(id);
        if (item != null && item.getPath() != null) {
            File dir = new File(item.getPath());
            if (!dir.exists() || !dir.isDirectory()) {
                return null;
            }
        } else {
            return null;
        }
        return item;
    }

    @Override
    public boolean isAppliedTo(AddonItem addon, WorldItem world) {
        if (addon == null || world == null) {
            return false;
        }

        // The enabled set is rebuilt from disk on every call; the key uses the addon's behavior
        // pack id and version.
        Map<PackKey, AddonItem> enabledAddons = getEnabledAddons(world);
        PackKey key = new PackKey(addon.getAddonPackId(), addon.getAddonPackVersion());
        return enabledAddons.containsKey(key);
    }

    @Override
    public void applyToWorld(AddonItem addon, WorldItem world, boolean isToAdd) {
        if (addon == null || world == null || addon.getPath() == null) {
            return;
        }

        // Adding copies the behavior folder, and any dependent resource folder, into the world's
        // pack folders, but skips a copy when a folder of that name already exists, so an older
        // world copy is not refreshed.
        if (isToAdd) {
            File addonbpdir = new File(addon.getPath());
            File worldbpdir = new File(getBehaviorPacksPath(world), addonbpdir.getName());
            if (!worldbpdir.exists()) {
                FileUtil.copyFile(addonbpdir, worldbpdir);
            }

            if (addon.getDependentTexturePath() != null) {
                File addonTPDir = new File(addon.getDependentTexturePath());
                File targetTexturePackDir = new File(getResourcePacksPath(world), addonTPDir.getName());
                if (!targetTexturePackDir.exists()) {
                    FileUtil.copyFile(addonTPDir, targetTexturePackDir);
                }
            }
        }
        // Runs for both adding and removing; removing changes only the list files and leaves
        // copied folders in the world.
        updatePackLists(addon, world, isToAdd);
    }


    @Override
    public void deleteAddons(List<AddonItem> addons) {

        // A null or empty list does nothing, including no DAO calls.
        if (addons == null || addons.size() <= 0)
            return;

        List<Long> ids = new ArrayList<Long>();
        for (AddonItem addon : addons) {
            // The zip is kept for items whose comeFrom is 1. Only the default pack copies named by
            // the stored paths are deleted; copies inside worlds are left alone.
            if (addon.getZipPath() != null && addon.getComeFrom() != 1) {
                FileUtil.deleteFile(new File(addon.getZipPath()));
            }
            if (addon.getDependentTexturePath() != null) {
                FileUtil.deleteFile(new File(addon.getDependentTexturePath()));
            }

            if (addon.getPath() != null) {
                FileUtil.deleteFile(new File(addon.getPath()));
            }

            // Only comeFrom 0 items contribute ids for removal from the second DAO.
            if (addon.getComeFrom() == 0) {
                ids.add(addon.getId());
            }

        }

        // All given items are removed from the addon DAO, whatever their comeFrom value.
        addonDao.deleteList(addons);
        addonIdDao.deleteByIds(ids);

    }


    /**
     * Scans the behavior pack folder of the world, or the default one when world is null. Each
     * subfolder with pack_manifest.json or its "-mc" variant is looked up by manifest id and
     * version; folders with no saved record are skipped.
     */
    public Map<PackKey, AddonItem> loadAddonsFor(WorldItem world) {
        String path = getDefaultBehaviorPacksPath();
        if (world != null) {
            path = getBehaviorPacksPath(world);
        }

        Map<PackKey, AddonItem> mapAddons = new HashMap<>();
        File bpDir = new File(path);
        File[] dirs = bpDir.listFiles();
        if (dirs == null || dirs.length <= 0) {
            return mapAddons;
        }

        for (File dir : dirs) {
            File pm = new File(dir, "pack_manifest.json");
            File mcpPm = new File(dir, "pack_manifest.json-mc");

            if (dir.isDirectory() && (pm.exists() || mcpPm.exists())) {
                PackManifest pmanifest = readManifest(dir);
                if (pmanifest != null) {
                    AddonItem item = addonDao.findByPackIdAndVersion(pmanifest.getPackId(), pmanifest.getPacksVersion());
                    if (item != null) {
                        // The key comes from the saved item, not the manifest; two folders with
                        // the same key leave only the later one in the map.
                        mapAddons.put(new PackKey(item.getAddonPackId(), item.getAddonPackVersion()), item);
                    }
                }
            }

        }
        return mapAddons;
    }

    public String getDefaultBehaviorPacksPath() {
        return getBehaviorPacksPath(null);
    }

    /**
     * Example: world folder /games/w1 gives /games/w1/behavior_packs; a null world, or one with no
     * folder, gives the app-wide constant directory.
     */
    public String getBehaviorPacksPath(WorldItem world) {
        if (world != null && world.getFolder() != null) {
            return world.getFolder().getAbsolutePath() + File.separator + "behavior_packs";
        } else {
            return AppConstants.BEHAVIOR_PACKS_DIR;
        }
    }

    public String getDefaultResourcePacksPath() {
        return getResourcePacksPath(null);
    }

    /**
     * Mirrors getBehaviorPacksPath, using resource_packs inside the world folder.
     */
    public String getResourcePacksPath(WorldItem world) {
        if (world != null && world.getFolder() != null) {
            return world.getFolder().getAbsolutePath() + File.separator + "resource_packs";
        } else {
            return AppConstants.RESOURCE_PACKS_DIR;
        }
    }

    /**
     * Both names must be direct entries of the folder; "entities" may be a file or a folder.
     */
    public boolean isBehaviorPack(File dirToCheck) {
        List<String> dirs = Arrays.asList(dirToCheck.list());
        return (dirs.contains("pack_manifest.json")) && (dirs.contains("entities"));
    }

    /**
     * A folder holding pack_manifest.json with both "entities" and "textures" passes this test and
     * isBehaviorPack.
     */
    public boolean isResourcePack(File dirToCheck) {
        List<String> dirs = Arrays.asList(dirToCheck.list());
        return (dirs.contains("pack_manifest.json")) && dirs.contains("textures");
    }

    /**
     * The "-mc" file wins over pack_manifest.json. Gson maps the header object onto PackManifest,
     * and fields missing from the header stay null, which is what triggers the defaults in
     * extractAddon.
     */
    public PackManifest readManifest(File dirToCheck) {
        File pmfile = new File(dirToCheck, "pack_manifest.json");
        File mcpPmfile = new File(dirToCheck, "pack_manifest.json-mc");
        String pmjson = null;

        if (mcpPmfile.exists() && mcpPmfile.isFile()) {
            pmjson = readFileText(mcpPmfile);
        } else if (pmfile.exists() && pmfile.isFile()) {
            pmjson = readFileText(pmfile);
        }

        if (pmjson != null) {
            try {
                JSONObject o = new JSONObject(pmjson);
                JSONObject headerObj = o.optJSONObject("header");
                if (headerObj != null) {
                    return (PackManifest) new Gson().fromJson(headerObj.toString(), new TypeToken<PackManifest>() {
                    }.getType());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Uses the same file preference as readManifest, so the text matches the manifest that was
     * parsed.
     */
    private String readManifestText(File dir) {
        File packManifest = new File(dir, "pack_manifest.json");
        File mcpPackManifest = new File(dir, "pack_manifest.json-mc");
        if (mcpPackManifest.exists() && mcpPackManifest.isFile()) {
            return readFileText(mcpPackManifest);
        } else if (packManifest.exists() && packManifest.isFile()) {
            return readFileText(packManifest);
        }
        return null;
    }

    /**
     * Replaces the header's pack_id and packs_version and keeps every other key. A parse or write
     * error is printed and leaves the file as it was, or empty if it was just created.
     */
    private void writeManifest(PackManifest manifest, String oldText, File manifestFile) {
        FileOutputStream fos = null;
        try {
            if (!manifestFile.exists()) {
                manifestFile.createNewFile();
            }
            if (StringUtil.isBlank(oldText)) {
                // A blank oldText makes the file's own content the base; an empty new file fails
                // to parse and nothing is written.
                oldText = readFileText(manifestFile);
            }

            JSONObject o = new JSONObject(oldText);
            JSONObject header = o.optJSONObject("header");
            if (header != null) {
                header.put("pack_id", manifest.getPackId());
                header.put("packs_version", manifest.getPacksVersion());
            }
            // org.json removes a key that is put with a null value, so a manifest without a header
            // is written back without one.
            o.put("header", header);

            String str = o.toString();
            byte[] bytes = str.getBytes();
            // Opened without append, so the file is fully replaced.
            fos = new FileOutputStream(manifestFile, false);
            fos.write(bytes, 0, bytes.length);
            fos.flush();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Reads the whole file into a buffer sized by its length and decodes it as UTF-8; any
     * exception gives null.
     */
    protected String readFileText(File f) {
        BufferedInputStream in = null;

        try {
            byte[] data = new byte[(int) f.length()];
            in = new BufferedInputStream(new FileInputStream(f));
            in.read(data, 0, (int) f.length());

            return new String(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Reads both list files, then adds or removes the addon's behavior key. The resource key
     * changes only when the behavior list actually changed, so adding an already-listed addon does
     * not restore a missing resource entry.
     */
    protected void updatePackLists(AddonItem addon, WorldItem world, boolean toAdd) {
        File bpRefer = new File(world.getFolder(), "world_behavior_packs.json");
        List<PackKey> behaviorPackList = readPackKeys(bpRefer);

        File rpRefer = new File(world.getFolder(), "world_resource_packs.json");
        List<PackKey> resourcePackList = readPackKeys(rpRefer);

        // Example: id "abc" with version "0.1" matches a list entry only when both values are
        // equal.
        PackKey key = new PackKey(addon.getAddonPackId(), addon.getAddonPackVersion());
        if (toAdd) {
            if (!behaviorPackList.contains(key)) {
                behaviorPackList.add(key);
                writePackKeys(bpRefer, behaviorPackList);

                if (addon.getDependentTexturePackId() != null &&
                        addon.getDependentPackVersion() != null) {
                    PackKey rk = new PackKey(addon.getDependentTexturePackId(), addon.getDependentPackVersion());
                    if (!resourcePackList.contains(rk)) {
                        resourcePackList.add(rk);
                        // Each changed list is written back whole, replacing the file.
                        writePackKeys(rpRefer, resourcePackList);
                    }
                }
            }
        }
        if (!toAdd) {
            if (behaviorPackList.contains(key)) {
                behaviorPackList.remove(key);
                writePackKeys(bpRefer, behaviorPackList);

                if (addon.getDependentTexturePackId() != null &&
                        addon.getDependentPackVersion() != null) {
                    PackKey rk = new PackKey(addon.getDependentTexturePackId(), addon.getDependentPackVersion());
                    if (resourcePackList.contains(rk)) {
                        resourcePackList.remove(rk);
                        writePackKeys(rpRefer, resourcePackList);
                    }
                }
            }
        }
    }

    /**
     * A missing, unreadable or malformed file gives an empty list; if an element fails partway
     * through the array, the entries read before it are kept. Missing fields become "".
     */
    private List<PackKey> readPackKeys(File f) {
        List<PackKey> list = new ArrayList<>();

        if (f.exists()) {
            String packsText = readFileText(f);
            if (packsText != null) {
                try {
                    JSONArray ja = new JSONArray(packsText);
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject o = ja.getJSONObject(i);
                        String packId = o.optString("pack_id");
                        String version = o.optString("version");

                        list.add(new PackKey(packId, version));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * Writes the whole list as a UTF-8 Gson array, replacing the file; the field names come from
     * PackKey as Gson serializes it. Errors are printed and both streams are closed.
     */
    protected void writePackKeys(File referFile, List<PackKey> packKeys) {
        FileOutputStream fos = null;
        OutputStreamWriter os = null;
        try {
            fos = new FileOutputStream(referFile);
            os = new OutputStreamWriter(fos, "UTF-8");
            os.write(new Gson().toJson(packKeys));
            os.flush();
            os.close();
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (null != os) os.close();
                if (null != fos) fos.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Example: prefix /x/behavior_packs with name "MyPack" gives /x/behavior_packs/MyPack, and any
     * existing folder there is deleted before the copy.
     */
    private File resolveTargetFile(String pathPrefix, String targetDirName) {
        File targetFile = new File(pathPrefix, targetDirName);
        if (targetFile.exists()) {
            FileUtil.deleteFile(targetFile);
        }
        return targetFile;
    }
}
