/*
 * Handles resource-pack files: where imported packs live, each world's pack list in
 * world_resource_packs.json, deleting an imported zip, and reading a pack's identity from the
 * manifest.json inside its zip. Pack list entries and manifest info share one composite string
 * format, so values from getManifestInfo can be compared with or stored among the entries of
 * loadPackList. Parsed results are kept in two maps keyed by file or directory name.
 */
package com.duowan.groundhog.mctools.storage;

import android.content.Context;

import com.selbezo.app.util.StorageUtils;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourcePackCache {

    public Context context;
    /**
     * Keyed by the zip's file name, not its full path. Entries are never removed, and failed reads
     * are not stored.
     */
    public Map<String, String> manifestCache = new HashMap<String, String>();
    /**
     * Keyed by world directory name and overwritten on every loadPackList call.
     */
    public Map<String, List<String>> packListCache = new HashMap<>();
    /**
     * Reused by every getManifestInfo call and closed in its finally block.
     */
    public ZipFile zipFile;

    public ResourcePackCache(final Context context) {
        this.context = context;

    }

    public String getImportDir() {
        return StorageUtils.getStoragePath()
                + GameWorldManager.getAndroidDataPath()
                + File.separator
                + "importResourcePacks" + File.separator;
    }

    // Entries are kept as "<pack id>#@#!!#@#<version>"
    public List<String> loadPackList(File worldDir) {
        // A missing list file is created empty, and an empty list is returned for it.
        File file = new File(worldDir, "world_resource_packs.json");
        List<String> packList = new ArrayList<>();
        try {
            if (!file.exists()) {
                file.createNewFile();
            } else {
                String packListJson =  FileUtil.readFile(file);
                try {
                    // If the whole file fails to parse, the list stays empty; an element that
                    // fails alone is skipped, and the rest are still read.
                    JSONArray jsonArray = new JSONArray(packListJson);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                JSONObject extraInfo = (JSONObject) jsonArray.get(i);
                                String packId = extraInfo.getString("pack_id");
                                // getString turns a version array into its JSON text, so [1,0,0]
                                // is kept as "[1,0,0]", which savePackList parses back into an
                                // array.
                                String version = extraInfo.getString("version");
                                if(packId != null && version != null) {
                                    packList.add(packId+"#@#!!#@#"+version);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        packListCache.put(worldDir.getName(), packList);
        return packList;
    }

    public void savePackList(File worldDir,List<String> packList) {
        File file = new File(worldDir, "world_resource_packs.json");
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        JSONArray jsonArray = new JSONArray();
        for (String extraInfo : packList) {
            // Each entry must contain the separator, and its version part must be JSON array text
            // such as "[1,0,0]". An entry whose version doesn't parse as an array is left out of
            // the file.
            String[] info = extraInfo.split("#@#!!#@#");
            JSONObject object = new JSONObject();
            try {
                object.putOpt("pack_id", info[0]);
                object.putOpt("version", new JSONArray(info[1]));
                jsonArray.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        FileUtil.writeFile(file.getAbsoluteFile(), jsonArray.toString(), false);
            
    }

    public void deleteImportedPack(String fileName) {
        // Points at the same importResourcePacks directory as getImportDir, with ".zip" appended
        // to the given name.
        File pack = new File(StorageUtils.getStoragePath() + GameWorldManager.getAndroidDataPath() + "/importResourcePacks/",
                fileName + ".zip");
        FileUtil.deleteFile(pack);
    }

    public String getManifestInfo(File worldFile) {
        // A cache hit returns without opening the zip. A file without a usable manifest is opened
        // again on every call.
        String info = manifestCache.get(worldFile.getName());
        if(info!=null)return info;
        try {
            zipFile = new ZipFile(worldFile);
            if(zipFile != null) {
                ZipEntry zipEntry = zipFile.getEntry("manifest.json");
                if(zipEntry != null) {
                    InputStream is = zipFile.getInputStream(zipEntry);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = is.read(buffer)) != -1) {
                        bos.write(buffer, 0, n);
                    }
                    is.close();
                    // The bytes are decoded with the platform's default charset.
                    String json = bos.toString();
                    try {
                        JSONObject jsonObj = new JSONObject(json);
                        // Only manifests with a format_version key and a header object yield info;
                        // in every other case the method returns null.
                        if(jsonObj.has("format_version")) {
                            JSONObject header = jsonObj.optJSONObject("header");
                            if(header != null) {
                                String uuid = header.optString("uuid");
                                JSONArray versionArray = header.optJSONArray("version");
                                if(uuid != null && versionArray != null) {
                                    // A uuid of "abc" with version [1,0,0] gives
                                    // "abc#@#!!#@#[1,0,0]", the same shape as loadPackList
                                    // entries.
                                    info = uuid+"#@#!!#@#"+versionArray.toString();
                                    manifestCache.put(worldFile.getName(),info);
                                }
                            }
                        }
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The zip is closed whether or not the manifest was read, and a close error is only
            // printed.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return info;
    }
}
