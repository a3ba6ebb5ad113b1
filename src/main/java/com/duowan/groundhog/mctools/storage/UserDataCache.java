/*
 * Provides the base path of the game's user data under the storage root, and deletes a given file
 * or directory through FileUtil.
 */
package com.duowan.groundhog.mctools.storage;

import android.content.Context;

import com.google.gson.Gson;
import com.selbezo.app.util.StorageUtils;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.util.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UserDataCache {

    public Map<String, String> stringCache = new HashMap<String, String>();
    public Map<String, String> resourceCache = new HashMap<String, String>();

    public String currentUserId = "com.netease";
    public Context context;

    public String basePath;

    public final String usersDir = "/storge/stream/users/";
    public final String lastUserIdFile = "/storge/stream/users/last_user_id";
    public final String lastPlayDataFormat = "/storge/stream/users/%s/last_play_data";

    public Gson gson = new Gson();

    public UserDataCache(final Context context) {
        this.context = context;
        currentUserId = GameWorldManager.getMinecraftPackage();
        // basePath is fixed at construction, while getBasePath rebuilds the same path on every
        // call, so only getBasePath reflects a later change of the storage root.
        basePath = StorageUtils.getStoragePath() + GameWorldManager.getAndroidDataPath();
    }

    public void deleteFile(File directory) {
        // Hands the given File straight to FileUtil.deleteFile, without checking that it lies
        // under basePath.
        FileUtil.deleteFile(directory);
    }

    
    public String getBasePath() {
        return StorageUtils.getStoragePath() + GameWorldManager.getAndroidDataPath();
    }
}
