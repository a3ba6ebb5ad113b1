/*
 * Process-wide registry of plugin items. It holds the item list, and per item id the icon bitmap,
 * display name and a 3x3 crafting grid. Items are added first, then loadPluginDrw walks the list
 * on a background thread. For each item it resolves an icon through ScriptManager's atlas metadata
 * and asset streams from the launcher runtime, records the bitmap and name, and sends message 1 to
 * the given Handler so the display can refresh. addPluginComposed turns a recipe shape and its
 * ingredient triples into nine "id:damage" cells. cleanPluginList empties all four collections.
 */
package com.selbezo.pesdk.launcher.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.selbezo.pesdk.launcher.LauncherManager;
import com.selbezo.pesdk.mcfloat.func.DtPlugin;
import com.selbezo.pesdk.mcfloat.model.PluginItem;
import com.selbezo.pesdkb.mcpelauncher.ScriptManager;
import com.selbezo.pesdkb.mcpelauncher.texture.AtlasProvider;
import com.selbezo.pesdkb.mcpelauncher.texture.TGAImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 默认的插件管理实现
 */
public class DtPluginImpl implements DtPlugin {

    /**
     * Shared singleton; getInstance returns this same object.
     */
    public static DtPluginImpl instance = new DtPluginImpl();

    public static DtPluginImpl getInstance() {
        return instance;
    }
    /**插件显示序号*tag*/
    public Map<Integer, Bitmap> pluginIdDrwList = Collections.synchronizedMap(new HashMap<Integer, Bitmap>());
    /**插件数据*/
    public List<PluginItem> pluginList = Collections.synchronizedList(new ArrayList<PluginItem>());
    /**插件名称*/
    public Map<Integer, String> pluginNameMap = Collections.synchronizedMap(new HashMap<Integer, String>());
    /**
     * Filled by addPluginComposed. Each value holds nine cells in row-major order, index
     * row*3+column. Unlike the other three collections, it is a plain HashMap.
     */
    public Map<Integer, String[]> pluginComposed = new HashMap<Integer, String[]>();

    /**
     * Replaced by a new loader on each initItemOpaque or initTerrainOpaque call.
     */
    private TGAImageLoader mTgaLoader;
    /**
     * Set by initItemOpaque and recycled by recycleBitmap, which leaves the reference in place.
     */
    private Bitmap itemOpaque = null;
    private Bitmap terrainOpaque = null;

    /**
     * 插件类型*tag
     */
    public static final int ITEM_OPAQUE = 0;
    public static final int TERRAIN_OPAQUE = 1;

    /**
     * 清理列表数据
     */
    public void cleanPluginList() {
        this.pluginList.clear();
        this.pluginNameMap.clear();
        this.pluginComposed.clear();
        this.pluginIdDrwList.clear();
    }

    /**
     * 添加到插件数据列表中
     * @param item
     */
    public void addPluginList(PluginItem item){
        this.pluginList.add(item);
    }

    /**
     * 获取插件数据列表
     * @return
     */
    public List<PluginItem> getPluginList(){
        return this.pluginList;
    }

    /**
     * 获取插件名称
     * @param id
     * @return
     */
    public String getPluginName(int id){
        // Returns "" rather than null when no name is recorded, for example before loadPluginDrw
        // has reached that item.
        return this.pluginNameMap.get(id) == null ? "" : this.pluginNameMap.get(id);
    }

    /**
     * 清理插件显示序号
     */
    public void clearPluginDrw(){
        if(this.pluginIdDrwList.size() > 0){
            this.pluginIdDrwList.clear();
        }
    }

    /**
     * 获取插件显示序号
     * @param iconId
     * @return
     */
    public Bitmap getDrwId(Integer iconId){
        // A null id gives null without touching the map.
        return iconId != null ? this.pluginIdDrwList.get(iconId) : null;
    }

    /**
     * 获取插件显示序号长度
     * @return
     */
    public int getPluginDrwSize(){
        return this.pluginIdDrwList.size();
    }

    /**
     * 插入插件显示序号
     * @param iconId
     * @param drw
     */
    public void putDrwId(Integer iconId, Bitmap drw){
        this.pluginIdDrwList.put(iconId, drw);
    }

    /**
     * 初始化物品图
     */
    public void initItemOpaque(){
        try{
            // If the runtime returns no stream, the field keeps its previous value. The inner
            // finally closes the stream even if decoding throws, and all errors, out-of-memory
            // included, are only printed.
            InputStream inputStream = LauncherManager.getInstance().getLauncherRuntime().getInputStreamForAsset("images/items-opaque.tga");
            if (inputStream != null) {
                try {
                    this.mTgaLoader = new TGAImageLoader();
                    // copy with true yields a mutable ARGB_8888 bitmap separate from the decoded
                    // one.
                    this.itemOpaque = this.mTgaLoader.load(inputStream).copy(Bitmap.Config.ARGB_8888, true);
                } finally {
                    inputStream.close();
                }
            }
        }catch (OutOfMemoryError e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 初始化地形图
     */
    public void initTerrainOpaque(){
        try{
            InputStream inputStream = LauncherManager.getInstance().getLauncherRuntime().getInputStreamForAsset("images/terrain-atlas.tga");
            if (inputStream != null) {
                try {
                    this.mTgaLoader = new TGAImageLoader();
                    // Same loading steps as initItemOpaque, applied to the terrain atlas.
                    this.terrainOpaque = this.mTgaLoader.load(inputStream).copy(Bitmap.Config.ARGB_8888, true);
                } finally {
                    inputStream.close();
                }
            }
        }catch (OutOfMemoryError e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 释放图片资源
     */
    public void recycleBitmap(){
        // Recycles the two atlas bitmaps without clearing the fields. loadPluginDrw calls this
        // after all icons are loaded.
        if(this.itemOpaque != null){
            this.itemOpaque.recycle();
        }
        if(this.terrainOpaque != null){
            this.terrainOpaque.recycle();
        }
    }

    /**
     * 释放所有的图片资源
     */
    public void recycleAllBitmap(){
        // Only the per-item icons are recycled, and null or already recycled entries are skipped.
        // The map entries stay in place, so getDrwId can afterwards return recycled bitmaps.
        if (this.pluginIdDrwList != null && this.pluginIdDrwList.size() > 0){
            Set<Integer> keys = this.pluginIdDrwList.keySet();
            for (Integer key : keys) {
                Bitmap bitmap = this.pluginIdDrwList.get(key);
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Returns null when the asset stream is missing, when decoding fails or when an error is
     * thrown. The stream is closed in finally in every case.
     */
    private Bitmap readTextureBitmap(String filePath){
        InputStream inputStream = null;
        Bitmap ret = null;
        try{
            inputStream = LauncherManager.getInstance()
                    .getLauncherRuntime().getInputStreamForAsset(filePath);
            if(inputStream == null){
                Log.d("Mc/Launcher","[DtPluginImpl] fail to load bitmap for path="+filePath);
                return ret;
            }
            BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
            // RGB_565 stores 2 bytes per pixel and no alpha. A sample size of 1 decodes at full
            // size.
            bmpOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            bmpOptions.inSampleSize = 1;
            ret = BitmapFactory.decodeStream(inputStream, null, bmpOptions);
        }catch (OutOfMemoryError e){
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if(inputStream != null){
                try{
                    inputStream.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Type 3 picks the terrain atlas and any other type the items atlas. The path from ap.getIcon
     * is tried first. If that gives no bitmap, the atlas's added texture names are searched, and
     * that path is read, followed by texturePath as a last fallback.
     */
    private Bitmap getPluginDrwable(String iconName, int iconSubindex, String texturePath, int type){
        Log.d("Mc/Launcher","[getPluginDrwable] name="+iconName+", index="+iconSubindex+", texture="+texturePath);
        //根据序号获取图片
        AtlasProvider ap = null;
        if (type == 1) {
            ap = ScriptManager.itemsMeta;
        } else if (type == 3) {
            ap = ScriptManager.terrainMeta;
        } else {
            ap = ScriptManager.itemsMeta;
        }

        Bitmap ret = null;
        String filePath = ap.getIcon(iconName, iconSubindex);
        if(filePath != null && !filePath.isEmpty()){
            // For example, "apple" becomes "resource_packs/vanilla/apple.png", while a path
            // already holding a dot is used as given.
            if(filePath.indexOf(".") == -1){
                //处理非 xxx.png 形式的路径,需要把路径和后缀补齐
                filePath = "resource_packs/vanilla/"+filePath+".png";
            }
            ret = readTextureBitmap(filePath);
            if(ret != null){
                return ret;
            }
        }
        if(ap == null || ap.addedTextureNames == null){
            return ret;
        }
        String blName = iconName+"_"+iconSubindex;
        // The first entry whose name ends with, for example, "apple_0" wins. If none matches,
        // filePath keeps the value from getIcon, possibly the expanded path that already failed.
        for (String[] val : ap.addedTextureNames) {
            if(val[0].endsWith(blName)){
                filePath = val[1];
                break;
            }
        }
        String textureFolder = texturePath;
        if(filePath != null){
            try{
                Log.d("Mc/Launcher", "[getPluginDrwable] blName="+blName+", filePath=" + filePath);
                //优先从扩展包读取，再到各种贴图包中读取
                ret = readTextureBitmap(filePath);
                // The fallback is skipped when texturePath equals filePath, so the same asset is
                // not read twice.
                if(ret == null && textureFolder != null && !textureFolder.equals(filePath)){
                    ret = readTextureBitmap(textureFolder);
                }
            }catch (OutOfMemoryError e){
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * 加载插件显示序号
     * @param jsReflashHander
     */
    public void loadPluginDrw(final Handler jsReflashHander){
        if (this.pluginList != null) {
            // Icons are decoded off the calling thread, and results reach the caller only through
            // the Handler messages.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (this) {
                        try {
                            // Waits 600 ms before handling the first item.
                            Thread.sleep(600L);

                            for (int i = 0; i < pluginList.size(); i++) {
                                PluginItem item = pluginList.get(i);
                                Bitmap drw = getPluginDrwable(item.iconName, item.iconSubindex, item.texture, item.type);
                                // Stored even when null, so an icon that could not be resolved is
                                // recorded as a null entry.
                                putDrwId(item.id, drw);
                                pluginNameMap.put(item.id, item.iconName);
                                // Only lists over 20 items (0x14) get intermediate refreshes, at i
                                // = 0, 10, 20 and so on, plus a 200 ms pause after each item. For
                                // example, 25 items send three intermediate messages and sleep 5 s
                                // in total on top of the initial 600 ms.
                                if (pluginList.size() > 0x14) {
                                    if (i % 0xa == 0) {
                                        jsReflashHander.sendEmptyMessage(0x01);
                                    }
                                    Thread.sleep(200L);
                                }
                            }
                            // The final refresh and the atlas recycling both run only if the loop
                            // finishes without an exception.
                            jsReflashHander.sendEmptyMessage(0x01);
                            recycleBitmap();
                        }catch (OutOfMemoryError e){
                            e.printStackTrace();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * 插入插件组合
     * @param id
     * @param iconShape
     * @param inItems
     */
    public void addPluginComposed(int id, String[] iconShape, int[] inItems){
        try{
            // Rows or columns that are missing or blank in the shape become "0", so the grid
            // always has nine entries.
            String[] dataArray = new String[9];
            for (int r = 0; r < 3; r++) {
                int offset = r * 3;
                if (r >= iconShape.length) {
                    dataArray[offset] = "0";
                    dataArray[offset + 1] = "0";
                    dataArray[offset + 2] = "0";
                } else {
                    String s = iconShape[r];
                    int len = s.length();
                    for (int c = 0; c < 3; c++) {
                        String cell = null;
                        if (len >= c + 1) {
                            cell = s.substring(c, c + 1);
                        }
                        if (cell == null || cell.trim().length() == 0) {
                            dataArray[offset + c] = "0";
                            continue;
                        }
                        // The character code is compared with the letter slots of the ingredient
                        // triples.
                        int ch = cell.toString().charAt(0);

                        // ingredients are stored as (letter, id, damage) triples
                        for (int i = 0; i < inItems.length; i += 3) {
                            if (i % 3 != 0)continue;
                            // For example, shape {"AB"} with inItems {'A',5,0,'B',280,0} gives
                            // "5:0", "280:0", "0" in the first row and "0" everywhere else. A
                            // letter with no matching triple leaves its cell null.
                            if (inItems[i] == ch) {
                                dataArray[offset + c] = inItems[i + 1] + ":" + inItems[i + 2];
                                break;
                            }
                        }

                    }
                }
            }
            // Replaces any grid already stored for the same id. If a triple is cut short, the
            // index error is caught above and nothing is stored.
            this.pluginComposed.put(id, dataArray);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 获取插件组合
     * @param id
     * @return
     */
    public String[] getPluginComposed(int id){
        // Null when no grid was added for the id.
        return this.pluginComposed.containsKey(id) ? this.pluginComposed.get(id) : null;
    }
}
