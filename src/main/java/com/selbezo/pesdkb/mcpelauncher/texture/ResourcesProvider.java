/*
 * Loads the vanilla item and terrain texture JSON from the launcher activity's assets when
 * constructed, and serves pack files by path. readExternTexture picks which file to read:
 * manifests come from one of several sibling candidates, PNGs may be renamed through textureMap,
 * and anything else is read as is. Missing files give null and a missing manifest gives "{}".
 * getAddOnsEncryptUserId keeps one cached AddonsInfo per pack folder name. The constructor needs
 * LauncherManager to already hold a runtime with an activity.
 */
package com.selbezo.pesdkb.mcpelauncher.texture;

import android.util.Log;

import com.selbezo.pesdk.launcher.LauncherManager;
import com.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourcesProvider {

      private void debug(final String message) {
          android.util.Log.d("Mc/Launcher", "[ResourcesProvider] " + message);
      }

      public static final String RESOURCES_JSON_PATH = "resource_packs/vanilla/textures.list";

      public static final String ITEM_TEXTURE_PATH = "resource_packs/vanilla/textures/item_texture.json";

      public static final String TERRAIN_TEXTURE_PATH = "resource_packs/vanilla/textures/terrain_texture.json";

      public static final String ITEM_PATH_PREFIX = "images/item/";
      public static final String ITEMS_PATH_PREFIX = "images/items/";
      public static final String TERRAIN_PATH_PREFIX = "images/terrain/";
      public static final String VANILLA_PATH_PREFIX = "resource_packs/vanilla/";

      public JSONObject resourcesObject = null;
      public JSONObject itemObject = null;
      public JSONObject terrainObject = null;

      /**
       * Returns the pack id from dir/pack_manifest-mc.json, taking header.uuid if present and
       * otherwise header.pack_id. It returns null when the file is absent, neither key exists, or
       * the JSON (including a missing "header") fails to parse.
       */
      private String getIDFromJsonFile(File jsonFileDir) {
          String dir = jsonFileDir.getAbsolutePath();
          String idString = null;
          File packManifestMCFile = new File(dir + "/pack_manifest-mc.json");
          if (packManifestMCFile.exists()) {
              String packManifestMCFileContent = FileUtil.readFileAll(packManifestMCFile.getAbsolutePath());
              try {
                  JSONObject obj = new JSONObject(packManifestMCFileContent);
                  JSONObject headerObjarray = obj.getJSONObject("header");
                  if (headerObjarray.has("uuid")) {
                      idString = headerObjarray.getString("uuid");
                  }                
                  else if (headerObjarray.has("pack_id")) {
                      idString = headerObjarray.getString("pack_id");
                  }
              } catch (JSONException e) {
                  e.printStackTrace();
                  return null;
              }  
          }
          return idString;
      }

    class AddonsInfo {
        public String name;
        public String inMapPath;
        public byte[] decodeKey;
    }

    private final String mcSuffix = "-mc";
    private String addOnsBlurDir = null;
    public final static String EXTERN_TEXTURE_TPACKAGE_SIGN = "com.mojang/resource_packs";
    /**
     * Pack ids; a requested name containing any of them counts as already loaded in
     * readExternTexture.
     */
    private final List<String> textureIdlst = new ArrayList<String>();
    /**
     * False until the first readExternTexture call, so the reload check is skipped on that first
     * call.
     */
    private boolean bReadExtenTextureFirst = false;
    /**
     * Cache keyed by pack folder name, filled lazily by getAddOnsEncryptUserId.
     */
    private final Map<String, AddonsInfo> addOnsCheckedMap = new HashMap<String, AddonsInfo>();
    /**
     * Outer key is a pack folder name under resource_packs; the inner map goes from that pack's
     * relative path to the replacement relative path.
     */
    public Map<String,Map<String,String>> textureMap =new HashMap<String,Map<String,String>>();
    /**
     * Returns the bytes of the file at name, or null if it is missing or any exception occurs. The
     * logic only logs; it never changes what gets read.
     */
    public byte[] readExternTexture(String name) {
        byte[] content = null;
        try {
            // After the first call, a name that contains no known pack id and is not a manifest or
            // mobs.json is logged as a reload. With an empty textureIdlst nothing is checked or
            // logged.
            if(bReadExtenTextureFirst){
                boolean bNeedLoad = true;
                for(int i=0;i<textureIdlst.size();i++){
                    String packId = textureIdlst.get(i);
                    if(name.contains(packId)){
                        bNeedLoad = false;
                        break;
                    } else if(name.contains("pack_manifest.json")||name.contains("manifest.json")||name.contains("mobs.json")) {
                        bNeedLoad = false;
                        break;
                    }
                }
                if(bNeedLoad){
                    android.util.Log.d("ResourceProvider", "initAtlas again :"
                            + name);
                }
            }else{
                bReadExtenTextureFirst = true;
            }
            // Any name containing "pack_manifest.json" also contains "manifest.json", so both
            // kinds take this branch.
            if (name.contains("pack_manifest.json")||name.contains("manifest.json")) {
                String pre = name.substring(0, name.lastIndexOf("/") + 1);
                String manifestPath=pre+"manifest.json";
                File manifestFile = new File(manifestPath);
                
                // A sibling manifest.json wins whenever it exists. Otherwise the order is
                // pack_manifest-mc.json, the requested file itself, then pack_manifest.json, and
                // finally an empty JSON object, so the caller always gets parseable bytes.
                if(name.contains("manifest.json") && manifestFile.exists()){
                    content = FileUtil.readFileAll(manifestPath).getBytes();   
                }else{
                    String mcJsonFile = pre + "pack_manifest-mc.json";
                    if (new File(mcJsonFile).exists()) {
                      content = FileUtil.readFileAll(mcJsonFile).getBytes();
                  } else if (new File(name).exists()) {
                      content = FileUtil.readFileAll(name).getBytes();
                  } else if (new File(pre + "pack_manifest.json").exists()) {
                      content = FileUtil.readFileAll(pre + "pack_manifest.json").getBytes();
                  } else {
                      Log.e("mydebug","manifest File is not existed => "+name);
                      content = "{}".getBytes();
                  }
              }
            }
            else if(name.contains(".png")&&textureMap.size()>0)
            {
                // Remap the texture path through textureMap before reading it
                String resourceStr ="/resource_packs/";
                // Example: for a name ending in resource_packs/foo/textures/a.png, matchName is
                // "foo/textures/a.png" and dirName is "foo". That full matchName is the key looked
                // up in textureMap.get("foo"), and any non-empty mapped value replaces everything
                // after resource_packs.
                int pos = name.indexOf(resourceStr);
                String namePre = name.substring(0, pos+1);
                    String matchName = name.substring(pos + resourceStr.length(), name.length());
                    String dirName = matchName.substring(0, matchName.indexOf("/"));
                    Map<String,String> nameMap = textureMap.get(dirName);
                    if(nameMap!=null&&!nameMap.isEmpty()){
                        String finalName = nameMap.get(matchName);
                        if(finalName!=null&&!finalName.isEmpty()){
                            name = namePre+resourceStr+finalName;   
                        }
                    }
                // The existence check runs on the possibly remapped name, so a mapping to a
                // missing file yields null.
                if(!new File(name).exists()){
                    content = null;
                }else{
                    content = FileUtil.readFileAllByByte(name);
                }
            }else{
                if(!new File(name).exists()){
                    content = null;
                }else{
                    content = FileUtil.readFileAllByByte(name);
                }
            }
        } catch (Exception e) {
            android.util.Log.d("ResourceProvider", "load externTexture error : "+e.toString());
        }
        return content;
    }

    /**
     * Takes the first folder after "behavior_packs/" (checked first) or else after
     * "resource_packs/". For example, "/x/behavior_packs/abc/y.json" gives the name "abc" and
     * inMapPath "/x/behavior_packs/abc/". The first call for a name stores an entry with an empty
     * name and a null key, and later calls return that same object. The path must continue with
     * "/" after the pack folder.
     */
    protected AddonsInfo getAddOnsEncryptUserId(String filePath) {
        String addOnesName = null;
        String addOnsPath = null;
        if (filePath.contains("behavior_packs/")) {
            int pos = filePath.indexOf("behavior_packs/");
            String tempStr = filePath.substring(pos + "behavior_packs/".length(), filePath.length());
            String dir = filePath.substring(0, pos + "behavior_packs/".length());
            pos = tempStr.indexOf("/");
            addOnesName = tempStr.substring(0, pos);
            addOnsPath = dir+addOnesName+"/";
        }else{
            if (filePath.contains("resource_packs/")) {
                int pos =  filePath.indexOf("resource_packs/");
                String tempStr = filePath.substring(pos + "resource_packs/".length(), filePath.length());
                String dir = filePath.substring(0, pos + "resource_packs/".length());
                pos = tempStr.indexOf("/");
                addOnesName = tempStr.substring(0, pos);
                addOnsPath = dir+addOnesName+"/";
            }
        }
        AddonsInfo addonsInfo = addOnsCheckedMap.get(addOnesName);
        if (addonsInfo == null) {
            addonsInfo = new AddonsInfo();
            addonsInfo.name = "";
            addonsInfo.inMapPath=addOnsPath;
            addonsInfo.decodeKey=null;
            addOnsCheckedMap.put(addOnesName, addonsInfo);
        }
        return addonsInfo;
    }

    /**
     * Either field stays null if its asset cannot be read or parsed, because each catch covers any
     * exception.
     */
    public ResourcesProvider() {
        debug("read item_texture.json");
        String itemContent = readJsonContent(ITEM_TEXTURE_PATH);
        try{
            itemObject = new JSONObject(itemContent);
        }catch(Exception e){
            debug("Fail to parse item_texture.json. ex=" + e.getMessage());
            e.printStackTrace();
        }

        debug("read terrain_texture.json");
        String terrainContent = readJsonContent(TERRAIN_TEXTURE_PATH);
        try{
            terrainObject = new JSONObject(terrainContent);
        }catch(Exception e){
            debug("Fail to parse terrain_texture.json. ex=" + e.getMessage());
            e.printStackTrace();
        }
     }

    /**
     * Reads the whole asset in 1024-byte chunks and decodes it with the platform default charset.
     * Returns null on any failure, and the finally block closes both streams.
     */
    private String readJsonContent(String assetPath) {

        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            // Open the asset through the launcher activity's AssetManager
          is = LauncherManager.getInstance().getLauncherRuntime().getMcActivity().getAssets()
                  .open(assetPath);
            if (is != null) {
                baos = new ByteArrayOutputStream();
                byte[] bytes = new byte[1024];
                int length = 0;
                while ((length = is.read(bytes)) != -1) {
                    baos.write(bytes, 0, length);
                }
                return baos.toString();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }
}
