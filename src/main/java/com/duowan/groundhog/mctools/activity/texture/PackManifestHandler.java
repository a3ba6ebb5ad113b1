/*
 * Reads resource pack identities from a folder's manifest and reports the header uuid and the
 * version array text. A manifest without format_version is converted to a layout with
 * format_version 1, fresh uuids and array versions, and the original file is kept under an "_old"
 * name. readPackName joins uuid and version with the "#@#!!#@#" separator. loadPackNames and
 * parsePackList turn the global resource pack JSON file into such joined strings, and savePackList
 * writes them back, parsing each version text as a JSON array. parseVersion turns dotted version
 * text into the integer array used both in the conversion and in the reported version.
 */
package com.duowan.groundhog.mctools.activity.texture;

import android.os.Environment;

import com.selbezo.app.util.StorageUtils;
import com.selbezo.util.FileUtil;
import com.selbezo.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackManifestHandler implements PackReader
{

    @Override
    public String readPackName(File packsDir)
    {
        // A non-null result always has two slots, which may be unset. Only results with both slots
        // set are joined here.
        String[] info = readPackFiles(packsDir, false);
        if (info != null && info.length == 2 && info[0] != null && info[1] != null)
        {
            return info[0] + "#@#!!#@#" + info[1];
        }
        return null;
    }

    @Override
    public List<String> loadPackNames()
    {
        List<String> packList = new CopyOnWriteArrayList<>();

        // The file is read whole as UTF-8 from the StorageUtils path; a missing file or a read
        // error leaves the empty list in place.
        File globalResFile = new File(StorageUtils.getStoragePath(), "games/com.mojang/minecraftpe/global_resource_packs.json");
        if (globalResFile.exists())
        {
            FileInputStream fis = null;
            try
            {
                fis = new FileInputStream(globalResFile);
                byte[] buff = new byte[(int) globalResFile.length()];
                fis.read(buff);
                String pidList = new String(buff, "UTF-8");
                packList = parsePackList(pidList);
            } catch (IOException e)
            {
                e.printStackTrace();
            } finally
            {
                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        return packList;
    }

    /**
     * Keeps each array element that has both pack_id and version, except the "Minecraft" entry.
     * Invalid array text yields an empty list, and an element missing a key is skipped without
     * affecting the others.
     */
    protected List<String> parsePackList(String packList)
    {
        List<String> packListTmp = new CopyOnWriteArrayList<>();

        JSONArray pAry = null;
        try
        {
            pAry = new JSONArray(packList);

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        if (pAry != null && pAry.length() > 0)
            for (int i = 0; i < pAry.length(); i++)
            {
                try
                {
                    JSONObject jo = (JSONObject) pAry.get(i);
                    String packid = jo.getString("pack_id");
                    String version = jo.getString("version");
                    if (packid != null && version != null && !packid.equals("Minecraft"))
                    {
                        // Entries are stored as "<pack id>#@#!!#@#<version>"
                        packListTmp.add(packid + "#@#!!#@#" + version);
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }
        return packListTmp;
    }

    @Override
    public void savePackList(List<String> packList)
    {
        try
        {
            // The parent directories and an empty file are created before the rewrite so that the
            // write has a target.
            File pathFile = new File(Environment.getExternalStorageDirectory(),
                    "games/com.mojang/minecraftpe/global_resource_packs.json");

            if (!pathFile.getParentFile().exists())
                pathFile.getParentFile().mkdirs();

            if (!pathFile.exists())
                pathFile.createNewFile();

            JSONArray pAry = new JSONArray();
            for (String tmp : packList)
            {
                // The text after the separator must parse as a JSON array such as "[1,0,0]"; plain
                // text like "1.0.0" throws, and the catch then abandons the whole save.
                String[] packInfo = tmp.split("#@#!!#@#");

                JSONObject packEntry = new JSONObject();
                packEntry.putOpt("pack_id", packInfo[0]);
                packEntry.putOpt("version", new JSONArray(packInfo[1]));
                pAry.put(packEntry);
            }
            FileUtil.writeFile(pathFile.getAbsoluteFile(), pAry.toString(), false);

        } catch (Exception e)
        {

            e.printStackTrace();
        }
    }

    @Override
    public String[] readPackFiles(File packDir, boolean dev)
    {

        // A missing or blank manifest, or invalid JSON, returns null. A new-format manifest
        // lacking header, modules or a version array returns both slots unset instead.
        String[] result = new String[2];
        try
        {
            String content;

            // The same four manifest names are tried in the same order as elsewhere:
            // pack_manifest-mc.json, manifest-mc.json, pack_manifest.json, manifest.json.
            File packManifestFile = new File(packDir, "pack_manifest-mc.json");
            if (!packManifestFile.exists())
                packManifestFile = new File(packDir, "manifest-mc.json");
            if (!packManifestFile.exists())
                packManifestFile = new File(packDir, "pack_manifest.json");
            if (!packManifestFile.exists())
                packManifestFile = new File(packDir, "manifest.json");

            if (!packManifestFile.exists())
                return null;

            content = FileUtil.readFile(packManifestFile.getAbsolutePath());
            if (StringUtil.isBlank(content))
                return null;

            JSONObject pmJson = new JSONObject(content);

            // Check for the new format data
            if (pmJson.has("format_version"))
            {
                // The new layout is accepted only when the header and modules are both present.
                JSONObject header = pmJson.optJSONObject("header");
                JSONArray modules = pmJson.optJSONArray("modules");
                if (header == null || modules == null)
                {
                    return result;
                }

                String uuid = header.optString("uuid");
                JSONArray versionAry = header.optJSONArray("version");

                if (uuid == null || versionAry == null)
                    return result;

                result[0] = uuid;
                // The version is reported as JSON array text; a header version of [1,0,0] gives
                // "[1,0,0]". savePackList parses that text back into an array.
                result[1] = versionAry.toString();
            } else
            {
                // Old format: keep the old file as "<name>_old" and write a new-format manifest in its place
                String oldName = packManifestFile.getName();
                String oldPath = packManifestFile.getAbsolutePath();

                // Old-format conversion needs a header; without one nothing is renamed or written.
                JSONObject header = pmJson.optJSONObject("header");
                if (header == null)
                    return result;
                // The name falls back to the manifest's file name, the description to an empty
                // string and the version to "1.0.0".
                String pack_id = header.optString("pack_id");
                String packName = header.optString("name", oldName);
                // The pack's new identity is a random uuid, so every conversion assigns an id
                // unrelated to any pack_id that the old header held.
                String uuid = UUID.randomUUID().toString();
                String description = header.optString("description", "");
                String versionStr = header.optString("version", "1.0.0");

                // Create new header
                JSONObject headerNew = new JSONObject();
                headerNew.putOpt("description", description);
                headerNew.putOpt("name", packName);
                headerNew.putOpt("uuid", uuid);
                // Example: version text "2.1.3" becomes [2,1,3].
                headerNew.putOpt("version", parseVersion(versionStr));

                // Create new modules
                JSONArray modules = header.optJSONArray("modules");
                JSONArray modulesNew = new JSONArray();
                if (modules != null)
                {
                    for (int i = 0; i < modules.length(); i++)
                    {
                        JSONObject module = modules.getJSONObject(i);
                        module.put("version", new JSONArray("[ 1, 0, 0 ]"));
                        module.put("uuid", UUID.randomUUID().toString());
                        modulesNew.put(module);
                    }
                } else
                {
                    JSONObject module = new JSONObject();
                    module.putOpt("description", description);
                    module.putOpt("type", "resources");
                    module.putOpt("uuid", UUID.randomUUID().toString());
                    module.putOpt("version", new JSONArray("[ 1, 0, 0 ]"));
                    modulesNew.put(module);
                }

                JSONObject objNew = new JSONObject();
                objNew.putOpt("format_version", 1);
                objNew.putOpt("header", headerNew);
                objNew.putOpt("modules", modulesNew);

                // The new manifest is serialized before the rename, so the file is written only
                // after the old content has been moved aside under the "_old" name.
                String temp = objNew.toString();
                // The original is renamed just before writing, but oldPath still names the original
                // location, so the new manifest takes the old file's name.
                packManifestFile.renameTo(new File(packManifestFile.getParent(), oldName + "_old"));
                // Later reads of this file find format_version and take the first branch,
                // reporting the uuid written here.
                FileUtil.writeFileByPath(oldPath, temp, false);

                if (pack_id == null)
                    return result;

                result[0] = uuid;
                // A fresh conversion reports the converted version as array text, as later reads of
                // the rewritten file do.
                result[1] = parseVersion(versionStr).toString();
            }

        } catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    /**
     * Splits on dots and keeps each part that parses as an integer, dropping the rest. For
     * example, "1.x.2" gives [1,2], and "abc" keeps nothing, so it falls back to [1,0,0].
     */
    public static JSONArray parseVersion(String strVersion)
    {
        JSONArray version = new JSONArray();
        String[] versions = strVersion.split("\\.");
        for (String tmp : versions)
        {
            try
            {
                version.put(Integer.valueOf(tmp));
            } catch (NumberFormatException e)
            {
                e.printStackTrace();
            }
        }

        // Fall back to 1.0.0 when no part could be parsed
        if (version.length() <= 0)
        {
            version.put(1);
            version.put(0);
            version.put(0);
        }

        return version;
    }
}
