/*
 * Hands out one shared instance of the user-data, skin and resource-pack caches, each created on
 * first use with the stored application context. getPath and clearCache pick one of those caches
 * by a numeric type code. reset drops every reference so the next calls build everything again.
 */
package com.duowan.groundhog.mctools.storage;

import android.content.Context;

import java.io.File;

public class CacheManager {

    /**
     * Each lazy getter passes whatever this holds when it is first called, so getInstance or the
     * constructor should run before any cache is requested.
     */
    public static Context appContext;
    public static CacheManager instance = null;
    public static UserDataCache userDataCache;
    public static SkinCache skinCache;
    public static ResourcePackCache resourcePackCache;

    public CacheManager(Context context) {
        appContext = context;
    }

    public static UserDataCache getUserDataCache() {
        if (userDataCache == null) {
            userDataCache = new UserDataCache(appContext);
        }
        return userDataCache;
    }

    /**
     * The context argument matters only on the first call; later calls return the existing manager
     * and ignore it.
     */
    public static CacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new CacheManager(context);
        }
        return instance;
    }

    public static SkinCache getSkinCache() {
        if (skinCache == null) {
            skinCache = new SkinCache(appContext);
        }
        return skinCache;
    }
    public static ResourcePackCache getResourcePackCache() {
        if (resourcePackCache == null) {
        	resourcePackCache = new ResourcePackCache(appContext);
        }
        return resourcePackCache;
    }
    // type: 1 = user data, 2 = skins, 4 = resource packs
    public String getPath(int type){
        if(type == 1){
            return getUserDataCache().getBasePath();
        }else if (type == 2) {
            return getSkinCache().getSkinDir();
        }else if (type == 4) {
            return getResourcePackCache().getImportDir();
        }
        // Any type code other than 1, 2 or 4 returns null.
        return null;
    }
    /**
     * userDir is read only for type 1, and fileTimeStamp only for types 2 and 4, where it must not
     * be null. A value of 42 deletes 42.png from the skin directory or 42.zip from the import
     * directory.
     */
    public void clearCache(int type,File userDir,Long fileTimeStamp){
    	if(type == 1){
    		getUserDataCache().deleteFile(userDir);
        }else if (type == 2) {
        	getSkinCache().deleteSkin(fileTimeStamp.toString());
        }else if (type == 4) {
        	getResourcePackCache().deleteImportedPack(fileTimeStamp.toString());
        }
    }
    /**
     * The caches rebuild themselves on their next access, and getInstance creates a new manager
     * that stores a fresh context.
     */
    public void reset() {
        this.userDataCache = null;
        this.skinCache = null;
        this.resourcePackCache = null;
        this.instance = null;
        appContext = null;
    }
}
