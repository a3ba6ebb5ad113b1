/*
 * Handles packs that are identified by a single pack id stored in a folder's resources.json and
 * keeps that id equal to the folder name, with an "L_" prefix in dev mode. readPackFiles reads the
 * id and rewrites the file when it differs from the folder-derived id; readPackName returns that
 * id. loadPackNames reads the global resource pack JSON list, and parsePackList keeps only its
 * pack ids. savePackList writes ids as lines of a separate resource_packs.txt.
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

public class ResourcesPackHandler implements PackReader {

    @Override
    public String readPackName(File packsDir)
    {
       String[] pid = readPackFiles(packsDir, false);
       // readPackFiles always returns one slot, so null comes back only when that slot is null.
       if(pid !=null && pid.length ==1)
           return pid[0];
       return null;
    }

    @Override
    public List<String> loadPackNames()
    {
        List<String>  packList = new CopyOnWriteArrayList<>();
        
        // The whole file is read as UTF-8 from the StorageUtils path; a missing file or a read
        // error returns the empty list.
        File globalResFile = new File(StorageUtils.getStoragePath(), "games/com.mojang/minecraftpe/global_resource_packs.json");
        if(globalResFile.exists()){
            FileInputStream fis =null;
            try
            {
                fis = new FileInputStream(globalResFile);
                byte[]  buff = new byte[(int) globalResFile.length()];
                fis.read(buff);
                String pidList = new String(buff, "UTF-8") ;
                packList = parsePackList(pidList);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }finally{
                if(fis !=null){
                    try
                    {
                        fis.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        return packList;
    }
    
    /**
     * Only pack_id is read here and any version is ignored; the "Minecraft" entry is skipped, and
     * an element without pack_id is skipped on its own.
     */
    protected List<String>  parsePackList(String packList){
        List<String>  packListTmp = new CopyOnWriteArrayList<>();
        
        JSONArray pAry = null;
        try
        {
            pAry = new JSONArray(packList);
            
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        if(pAry !=null && pAry.length()>0)
         for(int i=0; i<pAry.length(); i++ ){
              try
              {
                  JSONObject jo = (JSONObject)pAry.get(i);
                  String packid = jo.getString("pack_id");
                  if(packid !=null && !packid.equals("Minecraft")){
                      packListTmp.add(packid);
                  }
              }
              catch (JSONException e)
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
            File pathFile = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftpe/resource_packs.txt");
            // If a directory sits at the file's path, it is deleted first so that a plain file can
            // be created there.
            if (pathFile.exists() && pathFile.isDirectory())
            {
                pathFile.delete();
            }

            if (!pathFile.exists())
            {
                pathFile.createNewFile();
            }
            // Example: ids ["a","b"] are written as "a\nb\nMinecraft\n"; the "Minecraft" line
            // always comes last.
            StringBuffer sb = new StringBuffer();
            for (String tmp : packList)
            {
                sb.append(tmp);
                sb.append("\n");
            }

            sb.append("Minecraft").append("\n");
            FileUtil.writeFile(pathFile.getAbsoluteFile(), sb.toString(), false);

        }
        catch (Exception e)
        {

            e.printStackTrace();
        }
    }
    
    @Override
    public String[] readPackFiles(File packDir, boolean dev)
    {
        // The id stays null when resources.json is missing or unreadable and is returned in a
        // one-element array.
        String pack_id = null;

        try
        {
            File resourceFile = new File(packDir, "resources.json");
            if (!resourceFile.exists())
                return new String[]{pack_id};

            String content = FileUtil.readFile(resourceFile.getAbsolutePath());
            if (content == null)
                return new String[]{pack_id};

            JSONObject jo = new JSONObject(content);

            if (jo.has("pack_id"))
                pack_id = jo.getString("pack_id");

            // Example: folder "Pack.zip" gives "Pack"; with dev set it becomes "L_Pack", while a
            // name already starting with "L_" is left as it is.
            String zipPackId = packDir.getName().replace(".zip", "");

            if (zipPackId == null)
                return new String[]{pack_id};

            // Packs read with dev set get the "L_" prefix
            if (dev)
                if (!zipPackId.startsWith("L_"))
                {
                    zipPackId = String.format("%s%s", "L_", zipPackId);
                }

            // If the stored id is absent or differs from the folder id, the folder id is written
            // to resources.json. The finally block makes it the returned id even when the write
            // throws, because the catch below then returns it.
            if (pack_id == null || pack_id != null && !pack_id.equals(zipPackId))
            {
                jo.put("pack_id", zipPackId);
                try
                {
                    String temp = jo.toString();
                    FileUtil.writeFileByPath(resourceFile.getAbsolutePath(), temp, false);
                }
                finally
                {
                    pack_id = zipPackId;
                }
            }

        }
        catch (Exception e)
        {
            // A failure before the comparison, such as invalid JSON, returns whatever id was read
            // so far, which may be null.
            e.printStackTrace();
        }
        return new String[]{pack_id};
    }

}
