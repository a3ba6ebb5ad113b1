/*
 * Merges override textures into the launcher's texture JSON when constructed for one of four type
 * codes. It gathers the paths from every texture override pack whose path contains that type's
 * image folder and ends in .png, turns each file name into a dotted resource key, and registers
 * the key in the provider's resources.textures map. For item, armor and terrain it also adds or
 * updates a texture_data entry, keyed by texture name, that points at that key. All writes go into
 * the ResourcesProvider's JSON objects in place. getOrAddIcon and hasIcon later read those same
 * objects back by texture name.
 */
package com.selbezo.pesdkb.mcpelauncher.texture;

import com.selbezo.pesdk.launcher.LauncherManager;
import com.selbezo.pesdkb.mcpelauncher.TexturePack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AtlasMeta {
    public static final String FILTER_TERRAIN = "images/terrain/";
    public static final String FILTER_BLOCK = "images/blocks/";
    /**
     * Both item filters are needed because matching is by substring: "images/item/" is not
     * contained in "images/items/", so each folder spelling must be listed.
     */
    public static final String FILTER_ITEM = "images/item/";
    public static final String FILTER_ITEMS = "images/items/";
    public static final String FILTER_ARMOR = "images/armor/";
    public static final String FILTER_MOB = "images/mob/";
    public static final String FILE_PATH_POSFIX = ".png";
    public static final String KEY_PREFIX_MOB = "mob.";
    public static final String KEY_PREFIX_ARMOR = "armor.";
    public static final String KEY_PREFIX_ITEM = "item.";
    public static final String KEY_PREFIX_TERRAIN = "block.";
    /**
     * Type codes select which handler the constructor runs. Any other value registers nothing, and
     * the lookup methods then find no texture_data to read.
     */
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_ARMOR = 2;
    public static final int TYPE_TERRAIN = 3;
    public static final int TYPE_MOB = 4;
    public static final String PROP_TEXTURES = "textures";
    public static final String TEXTURE_NAME_SEPARATOR = "_";

    private static final String TEXTURE_KEY_SEPARATOR = ".";
    private static final String TEXTURE_PATH_SEPARATOR = "/";

    /**
     * The provider is shared, not owned: its resourcesObject, itemObject, terrainObject and
     * textureMap are read and mutated directly by every handler.
     */
    private ResourcesProvider resProvider;
    private JSONObject data;
    /**
     * Fixed at construction; it picks the handler and which texture_data tree the lookups read.
     */
    private int type;
    public Map<String, String> extraItemMap = new HashMap<String, String>();

    /**
     * 构造方法
     * @param provider 资源提供者
     * @param type  文件类型
     * @throws Exception
     */
    public AtlasMeta(ResourcesProvider provider, int type) throws Exception{
        // All merging happens eagerly here, so the provider's JSON must already be loaded. Missing
        // "resources", "textures" or "texture_data" sections make getJSONObject throw, and the
        // exception propagates out of the constructor.
        this.resProvider = provider;
        this.type = type;

        // 动态处理纹理文件
        if(type == TYPE_ITEM) {
            handleItemFiles();
        } else if(type == TYPE_ARMOR) {
            handleArmorFiles();
        } else if(type == TYPE_TERRAIN) {
            handleTerrainFiles();
        } else if(type == TYPE_MOB){
            handleMobFiles();
        }
    }

    private void debug(String string){
    }

    private void handleItemFiles() throws Exception{
        List<TexturePack> textureOverrides = LauncherManager.getInstance().getLauncherRuntime().getTextureOverrides();
        // With no override packs the method returns before touching the provider JSON, so absent
        // sections cannot throw in that case.
        if(textureOverrides.size()==0){
            return;
        }
        JSONObject resourcesTexturesJson = resProvider.resourcesObject.getJSONObject("resources").getJSONObject("textures");
        JSONObject textureDataObject = resProvider.itemObject.getJSONObject("texture_data");

        Object tempIntObject[] = new Object[2];
        List<String> allItemFiles = new ArrayList<String>();
        for (TexturePack pack:textureOverrides){
            List<String> allfiles = pack.listFiles();
            List<String> tempList = new ArrayList<String>();
            for (String str:allfiles){
                // Paths are matched anywhere in the string, so a pack may nest the image folder
                // under any prefix.
                if(!str.contains(FILTER_ITEM) && !str.contains(FILTER_ITEMS)){
                    continue;
                }
                tempList.add(str);
            }
            allItemFiles.addAll(tempList);
        }

        debug("[handleItemFiles] allItemFiles.size="+allItemFiles.size());
        for(String path : allItemFiles) {
            debug("[handleItemFiles] path="+path);
            if(!path.toLowerCase().endsWith(".png")){
                continue;
            }
            // Paths that textureMap already holds as a value are skipped, leaving their existing
            // registration untouched.
            if(resProvider.textureMap.containsValue(path)){
                continue;
            }

            // Takes the last path segment without its extension, e.g.
            // "textures/images/items/apple_golden_1.png" gives "apple_golden_1". Like the other
            // handlers, it assumes the path contains a '.' to cut at.
            String textureName = path.substring(path.lastIndexOf(TEXTURE_PATH_SEPARATOR) + 1, path.lastIndexOf('.'));

            // 获取索引编号
            parseNameParts(textureName, tempIntObject);
            if (tempIntObject[1] != null) {
                Integer index = (Integer) tempIntObject[1];
                textureName = (String) tempIntObject[0];
                // A zero index is dropped, so "stone_0" and "stone" map to the same texture name;
                // positive indexes are put back after an underscore.
                if (index > 0) {
                    textureName += TEXTURE_NAME_SEPARATOR + index;
                }
            }
            // Every underscore becomes a dot, e.g. "apple_golden_1" becomes key
            // "item.apple.golden.1", while "apple_golden" stays whole because "golden" is not
            // numeric.
            String textureKey = textureName.replace(TEXTURE_NAME_SEPARATOR, TEXTURE_KEY_SEPARATOR);
            String resourceKey = KEY_PREFIX_ITEM+textureKey;
            debug("[handleItemFiles] path does not exist. need to be added! textureName="+textureName+", resourceKey="+resourceKey);
            // When two files yield the same key, the later path overwrites the earlier, so later
            // packs in the override list win.
            resourcesTexturesJson.put(resourceKey,path);

            // 修改texture_data
            JSONObject textureJson=null;
            // getJSONObject throws when the name is absent or not an object; the catch turns that
            // into null so a fresh definition is created.
            try {
                textureJson = textureDataObject.getJSONObject(textureName);
            }catch (Exception ex){}
            if(textureJson==null){
                debug("[handleItemFiles] add new definition for textureName="+textureName);
                textureJson = new JSONObject();
                textureJson.put(PROP_TEXTURES, resourceKey);
                textureDataObject.put(textureName,textureJson);
            }else{
                debug("[handleItemFiles] modify existed definition for textureName="+textureName);
                Object textureData = textureJson.get(PROP_TEXTURES);
                // An array of keys keeps its existing entries and gains this key; a single string
                // value is replaced outright. A repeat of the same name within one run therefore
                // just rewrites the same key.
                if(textureData instanceof JSONArray){
                    JSONArray dataJson = (JSONArray)textureData;
                    dataJson.put(resourceKey);
                }else{
                    textureJson.put(PROP_TEXTURES, resourceKey);
                }
            }
        }
    }

    /**
     * Mirrors the item handler with the armor folder filter and "armor." prefix. It also writes
     * into the item texture_data tree, which matches where the lookups read armor entries.
     */
    private void handleArmorFiles() throws Exception{
        List<TexturePack> textureOverrides = LauncherManager.getInstance().getLauncherRuntime().getTextureOverrides();
        if(textureOverrides.size()==0){
            return;
        }
        JSONObject resourcesTexturesJson = resProvider.resourcesObject.getJSONObject("resources").getJSONObject("textures");
        JSONObject textureDataObject = resProvider.itemObject.getJSONObject("texture_data");

        Object tempIntObject[] = new Object[2];
        List<String> allArmorFiles = new ArrayList<String>();
        for (TexturePack pack:textureOverrides){
            List<String> allfiles = pack.listFiles();
            List<String> tempList = new ArrayList<String>();
            for (String str:allfiles){
                if(!str.contains(FILTER_ARMOR)){
                    continue;
                }
                tempList.add(str);
            }
            allArmorFiles.addAll(tempList);
        }

        debug("[handleArmorFiles] allArmorFiles.size="+allArmorFiles.size());
        for(String path : allArmorFiles) {
            debug("[handleArmorFiles] path="+path);
            if(!path.toLowerCase().endsWith(".png")){
                continue;
            }
            if(resProvider.textureMap.containsValue(path)){
                continue;
            }

            String textureName = path.substring(path.lastIndexOf(TEXTURE_PATH_SEPARATOR) + 1, path.lastIndexOf('.'));

            // 获取索引编号
            parseNameParts(textureName, tempIntObject);
            if (tempIntObject[1] != null) {
                Integer index = (Integer) tempIntObject[1];
                textureName = (String) tempIntObject[0];
                if (index > 0) {
                    textureName += TEXTURE_NAME_SEPARATOR + index;
                }
            }
            String textureKey = textureName.replace(TEXTURE_NAME_SEPARATOR, TEXTURE_KEY_SEPARATOR);
            String resourceKey = KEY_PREFIX_ARMOR+textureKey;
            debug("[handleArmorFiles] path does not exist. need to be added! textureName="+textureName+", resourceKey="+resourceKey);
            resourcesTexturesJson.put(resourceKey,path);

            // 修改texture_data
            JSONObject textureJson=null;
            try {
                textureJson = textureDataObject.getJSONObject(textureName);
            }catch (Exception ex){}
            if(textureJson==null){
                debug("[handleItemFiles] add new definition for textureName="+textureName);
                textureJson = new JSONObject();
                textureJson.put(PROP_TEXTURES, resourceKey);
                textureDataObject.put(textureName,textureJson);
            }else{
                debug("[handleItemFiles] modify existed definition for textureName="+textureName);
                Object textureData = textureJson.get(PROP_TEXTURES);
                if(textureData instanceof JSONArray){
                    JSONArray dataJson = (JSONArray)textureData;
                    dataJson.put(resourceKey);
                }else{
                    textureJson.put(PROP_TEXTURES, resourceKey);
                }
            }
        }
    }

    /**
     * Mirrors the item handler, but matches both the terrain and block folders, uses the "block."
     * prefix and writes into the provider's terrain texture_data.
     */
    private void handleTerrainFiles() throws Exception{
        List<TexturePack> textureOverrides = LauncherManager.getInstance().getLauncherRuntime().getTextureOverrides();
        if(textureOverrides.size()==0){
            return;
        }
        List<String> allFiles = new ArrayList<String>();
        for (TexturePack pack:textureOverrides){
            List<String> allfiles = pack.listFiles();
            List<String> tempList = new ArrayList<String>();
            for (String str:allfiles){
                if(!str.contains(FILTER_TERRAIN) && !str.contains(FILTER_BLOCK)){
                    continue;
                }
                tempList.add(str);
            }
            allFiles.addAll(tempList);
        }

        debug("[handleTerrainFile] allFiles.size="+allFiles.size());

        JSONObject resourcesTexturesJson = resProvider.resourcesObject.getJSONObject("resources").getJSONObject("textures");
        JSONObject textureDataObject = resProvider.terrainObject.getJSONObject("texture_data");

        Object tempIntObject[] = new Object[2];

        for(String path : allFiles) {
            debug("[handleTerrainFile] path="+path);
            if(!path.toLowerCase().endsWith(".png")){
                continue;
            }
            if(resProvider.textureMap.containsValue(path)){
                continue;
            }

            String textureName = path.substring(path.lastIndexOf(TEXTURE_PATH_SEPARATOR) + 1, path.lastIndexOf('.'));

            // 获取索引编号
            parseNameParts(textureName, tempIntObject);
            if (tempIntObject[1] != null) {
                Integer index = (Integer) tempIntObject[1];
                textureName = (String) tempIntObject[0];
                if (index > 0) {
                    textureName += TEXTURE_NAME_SEPARATOR + index;
                }
            }
            String textureKey = textureName.replace(TEXTURE_NAME_SEPARATOR, TEXTURE_KEY_SEPARATOR);
            String resourceKey = KEY_PREFIX_TERRAIN+textureKey;
            debug("[handleTerrainFile] path does not exist. need to be added! textureName="+textureName+", resourceKey="+resourceKey);
            resourcesTexturesJson.put(resourceKey,path);

            // 修改texture_data
            JSONObject textureJson=null;
            try {
                textureJson = textureDataObject.getJSONObject(textureName);
            }catch (Exception ex){}
            if(textureJson==null){
                debug("[handleTerrainFile] add new definition for textureName="+textureName);
                textureJson = new JSONObject();
                textureJson.put(PROP_TEXTURES, resourceKey);
                textureDataObject.put(textureName,textureJson);
            }else{
                debug("[handleTerrainFile] modify existed definition for textureName="+textureName);
                Object textureData = textureJson.get(PROP_TEXTURES);
                if(textureData instanceof JSONArray){
                    JSONArray dataJson = (JSONArray)textureData;
                    dataJson.put(resourceKey);
                }else{
                    textureJson.put(PROP_TEXTURES, resourceKey);
                }
            }
        }
    }

    /**
     * Registers mob textures only in resources.textures; no texture_data entry is created for
     * them.
     */
    private void handleMobFiles() throws Exception{
        List<TexturePack> textureOverrides = LauncherManager.getInstance().getLauncherRuntime().getTextureOverrides();
        if(textureOverrides.size()==0){
            return;
        }
        List<String> allFiles = new ArrayList<String>();
        for (TexturePack pack:textureOverrides){
            List<String> allfiles = pack.listFiles();
            List<String> tempList = new ArrayList<String>();
            for (String str:allfiles){
                if(!str.contains(FILTER_MOB)){
                    continue;
                }
                tempList.add(str);
            }
            allFiles.addAll(tempList);
        }

        debug("[handleMobFiles] allFiles.size="+allFiles.size());

        JSONObject resourcesTexturesJson = resProvider.resourcesObject.getJSONObject("resources").getJSONObject("textures");

        Object tempIntObject[] = new Object[2];

        for(String path : allFiles) {
            debug("[handleMobFiles] path="+path);
            if(!path.toLowerCase().endsWith(".png")){
                continue;
            }
            if(resProvider.textureMap.containsValue(path)){
                continue;
            }

            int startIndex = path.indexOf(FILTER_MOB);
            // Keeps the whole path below the mob folder, so subfolders stay in the name. For
            // example, "images/mob/zombie/husk.png" becomes "zombie/husk", then "zombie_husk",
            // then key "mob.zombie.husk".
            String textureName = path.substring(startIndex+FILTER_MOB.length(), path.lastIndexOf('.'));
            textureName = textureName.replaceAll(TEXTURE_PATH_SEPARATOR,TEXTURE_NAME_SEPARATOR);

            // 获取索引编号
            parseNameParts(textureName, tempIntObject);
            if (tempIntObject[1] != null) {
                Integer index = (Integer) tempIntObject[1];
                textureName = (String) tempIntObject[0];
                if (index > 0) {
                    textureName += TEXTURE_NAME_SEPARATOR + index;
                }
            }

            String textureKey = textureName.replace(TEXTURE_NAME_SEPARATOR, TEXTURE_KEY_SEPARATOR);
            String resourceKey = KEY_PREFIX_MOB+textureKey;
            debug("[handleMobFiles] path does not exist. need to be added! textureName="+textureName+", resourceKey="+resourceKey);
            resourcesTexturesJson.put(resourceKey,path);
        }
    }

    /**
     * Resolves a texture name to a file path through two lookups: the name's texture_data entry
     * gives a resource key, taking the first element if it is an array. That key is then looked up
     * in resources.textures. meta is not used. The result is null for mob type, unknown names,
     * empty arrays, keys absent from resources, or any JSON error.
     */
    public String getOrAddIcon(String name, int meta) {
        String fullName = name;
        try {
            JSONObject textureDataJson = null;
            if (type == TYPE_ITEM || type == TYPE_ARMOR) {
                textureDataJson = resProvider.itemObject.getJSONObject("texture_data");
            } else if (type == TYPE_TERRAIN) {
                textureDataJson = resProvider.terrainObject.getJSONObject("texture_data");
            }
            if (textureDataJson != null && textureDataJson.has(fullName)) {
                Object texObj = textureDataJson.getJSONObject(fullName).get(PROP_TEXTURES);
                String resourceKey = null;
                if (texObj instanceof String) {
                    resourceKey = (String) texObj;
                } else if (texObj instanceof JSONArray) {
                    JSONArray texArr = (JSONArray) texObj;
                    if (texArr.length() > 0)
                        resourceKey = (String) texArr.get(0);
                }

                if (resourceKey != null) {
                    JSONObject resourcesObject = resProvider.resourcesObject.getJSONObject("resources").getJSONObject("textures");
                    String path = resourcesObject.getString(resourceKey);

                    debug("[getOrAddIcon] fullName="+fullName + ", resourceKey="+resourceKey+", path="+path);

                    return path;
                }

            }
        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    /**
     * Reports only whether texture_data contains the name. Mob type leaves textureDataJson null;
     * the resulting exception is caught, so the answer is false.
     */
    public boolean hasIcon(String name, int meta) {
        boolean hasIcon = false;
        try {
            String fullName = name;
            JSONObject textureDataJson = null;
            if (type == TYPE_ITEM || type == TYPE_ARMOR) {
                textureDataJson = resProvider.itemObject.getJSONObject("texture_data");
            } else if (type == TYPE_TERRAIN) {
                textureDataJson = resProvider.terrainObject.getJSONObject("texture_data");
            }

            hasIcon = textureDataJson.has(fullName);
        } catch (Exception e) {
            // ignore
        }
        return hasIcon;
    }

    /**
     * Maps a type code to its key prefix; unknown codes fall back to the item prefix.
     */
    private String getPrefixByType(int type){
        String keyPrefix = KEY_PREFIX_ITEM;
        switch (type){
            case TYPE_ITEM:
                keyPrefix = KEY_PREFIX_ITEM;
                break;
            case TYPE_ARMOR:
                keyPrefix = KEY_PREFIX_ARMOR;
                break;
            case TYPE_TERRAIN:
                keyPrefix = KEY_PREFIX_TERRAIN;
                break;
            case TYPE_MOB:
                keyPrefix = KEY_PREFIX_MOB;
                break;
        }
        return keyPrefix;
    }

    /**
     * Collects each pack's matching paths, sorts them within that pack only, then concatenates the
     * packs in list order. Duplicates across packs are kept.
     */
    public static List<String> getAllFilesFilter(List<TexturePack> textureOverrides, String filter) throws IOException{
        List<String> allFiles = new ArrayList<String>();
        for (TexturePack pack:textureOverrides){
            List<String> allfiles = pack.listFiles();
            List<String> tempList = new ArrayList<String>();
            for (String str:allfiles){
                if(!str.contains(filter)){
                    continue;
                }
                tempList.add(str);
            }
            // 排序
            Collections.sort(tempList);
            allFiles.addAll(tempList);
        }
        return allFiles;
    }

    /**
     * Writes the base name into slot 0 and the numeric suffix after the last underscore into slot
     * 1, or null when there is none. For example, "leaves_2" gives ("leaves", 2), "leaves_big"
     * gives ("leaves_big", null), and "leaves" gives ("leaves", null).
     */
    private void parseNameParts(String textureName, Object[] tempIntObject) {
        tempIntObject[0] = textureName;
        tempIntObject[1] = null;

        int underscoreIndex = textureName.lastIndexOf(TEXTURE_NAME_SEPARATOR);

        if (underscoreIndex >= 0) {
            String name = textureName.substring(0, underscoreIndex);
            try {
                int i = underscoreIndex + 1;
                // A suffix outside int range fails parsing and is treated as no index. A negative
                // suffix such as "_-1" parses, which strips it from the name, and the callers'
                // index > 0 check then leaves it off.
                int metaPart = Integer.parseInt(textureName.substring(i));
                tempIntObject[1] = metaPart;
                tempIntObject[0] = name;
            } catch (NumberFormatException e) {
                tempIntObject[0] = textureName;
                tempIntObject[1] = null;
            }
        }
    }

    /**
     * Returns the file name with its extension, e.g. "a/b/c.png" gives "c.png".
     */
    private String getFinalFileName(String filePath){
        return filePath.substring(filePath.lastIndexOf(TEXTURE_PATH_SEPARATOR) + 1);
    }
}
