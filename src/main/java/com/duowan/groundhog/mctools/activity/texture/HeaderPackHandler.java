/*
 * Reads and writes resource pack identities as "<pack id>#@#!!#@#<version>" strings. The values
 * come from a pack folder's manifest header and from the global JSON list of enabled packs.
 * readPackFiles uses the first manifest it finds under four names and reads pack_id and
 * packs_version from its header. When there is no id, it writes the folder name back as one, and
 * readPackName joins the two values. loadPackNames hands the global list file to parsePackList,
 * and savePackList splits each joined string and rewrites that file as a JSON array of
 * pack_id/version objects.
 */
package com.duowan.groundhog.mctools.activity.texture;

import android.os.Environment;

import com.selbezo.app.util.StorageUtils;
import com.selbezo.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeaderPackHandler implements PackReader
{

    @Override
    public String readPackName(File packsDir)
    {
        String[] info = readPackFiles(packsDir, false);
        // readPackFiles never returns null and always returns two slots; an unset pack id means
        // no pack was found.
        if (info != null && info.length == 2 && info[0] != null)
        {
            // Example: pack id "abc" with version "0.1" gives "abc#@#!!#@#0.1"; because string
            // concatenation turns null into the text "null", a missing version appears as "null"
            // here.
            return info[0] + "#@#!!#@#" + info[1];
        }
        return null;
    }

    @Override
    public List<String> loadPackNames()
    {
        List<String> packList = new CopyOnWriteArrayList<>();

        // The list is read from the storage path that StorageUtils gives; if the file does not
        // exist, the empty list made above is returned.
        File globalResFile = new File(StorageUtils.getStoragePath(), "games/com.mojang/minecraftpe/global_resource_packs.json");
        if (globalResFile.exists())
        {
            FileInputStream fis = null;
            try
            {
                fis = new FileInputStream(globalResFile);
                // The buffer is sized from the file length cast to int, and the whole buffer is
                // decoded as UTF-8 before parsing.
                byte[] buff = new byte[(int) globalResFile.length()];
                fis.read(buff);
                String pidList = new String(buff, "UTF-8");
                packList = parsePackList(pidList);
            } catch (IOException e)
            {
                // After a read failure the empty list is still returned, because packList is
                // replaced only once parsing has finished.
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
     * Turns a JSON array of objects holding pack_id and version into joined strings and skips the
     * entry whose id is "Minecraft". Text that is not a JSON array gives an empty list. An element
     * missing either key throws JSONException, which skips only that element.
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
            File pathFile = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftpe/global_resource_packs.json");
            
            if (!pathFile.getParentFile().exists())
                pathFile.getParentFile().mkdirs();

            if (!pathFile.exists())
                pathFile.createNewFile();

            JSONArray pAry = new JSONArray();
            for (String tmp : packList)
            {
                // An entry without the separator has no packInfo[1], and the exception it raises
                // is caught below before anything is written.
                String[] packInfo = tmp.split("#@#!!#@#");

                JSONObject packEntry = new JSONObject();
                packEntry.putOpt("pack_id", packInfo[0]);
                packEntry.putOpt("version", packInfo[1]);
                pAry.put(packEntry);
            }
            // The file is overwritten with the array text; for example "abc#@#!!#@#0.1" becomes an
            // object with pack_id "abc" and version "0.1".
            FileUtil.writeFile(pathFile.getAbsoluteFile(), pAry.toString(), false);

        } catch (Exception e)
        {

            e.printStackTrace();
        }
    }

    @Override
    public String[] readPackFiles(File packDir, boolean dev)
    {
        
        // Slot 0 holds the pack id and slot 1 the version; both start null, so a null or missing
        // folder returns them unset.
        String[] result = new String[2];
        if(packDir ==null || !packDir.exists())
            return result;
        
        try
        {
            // Manifest names are tried in this order: pack_manifest-mc.json, manifest-mc.json,
            // pack_manifest.json, manifest.json; the first one that exists is used.
            File packManifestFile = new File(packDir, "pack_manifest-mc.json");
            if (!packManifestFile.exists())
                packManifestFile = new File(packDir, "manifest-mc.json");
            if (!packManifestFile.exists())
                packManifestFile = new File(packDir, "pack_manifest.json");
            if (!packManifestFile.exists())
                packManifestFile = new File(packDir, "manifest.json");
            if (!packManifestFile.exists())
                return result;
            String fileStr = FileUtil.readFile(packManifestFile.getAbsolutePath());
            if (fileStr == null)
                return result;
            JSONObject jb = new JSONObject(fileStr);

            JSONObject jobj =null;
            boolean needOverWrite = false;

            // If there is no header object, one is added to the parsed JSON so that a generated id
            // can be stored in it and written back below.
            if (jb.has("header"))
            {
                jobj = jb.getJSONObject("header");
            }
            else
            {
                jobj = new JSONObject();
                jb.put("header", jobj);
            }
            if (jobj.has("pack_id"))
            {
                result[0] = jobj.getString("pack_id");
            }

            if (jobj.has("packs_version"))
            {
                result[1] = jobj.getString("packs_version");
            }
            
            // Without a pack id, the folder name is used and written back to the manifest
            if(result[0] ==null ){
                // Example: folder "MyPack" whose header has neither key yields {"MyPack", "0.1"},
                // and both keys are put into the header; an existing packs_version is kept as it
                // is.
                String zipPackId = packDir.getName();
                if(zipPackId !=null){
                    result[0] = zipPackId;
                    jobj.put("pack_id", result[0]);  
                    if(result[1] ==null){
                        result[1] = "0.1";
                       jobj.put("packs_version", result[1]);    
                    }
                    
                    needOverWrite = true;
                }
             }
            // The manifest is rewritten only when an id was generated, so reads of complete
            // manifests leave the file untouched.
            if(needOverWrite){
                String temp = jb.toString();
                if(temp !=null)
                    FileUtil.writeFileByPath(packManifestFile.getAbsolutePath(), temp, false);
            }
           
            return result;

        } catch (Exception e1)
        {

            // Any failure ends here and returns whatever slots were filled.
            e1.printStackTrace();
        }

        return result;
    }

}
