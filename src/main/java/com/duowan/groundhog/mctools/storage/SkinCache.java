/*
 * Holds the skin folder paths, built from the storage root and the game's data path, and deletes a
 * skin's PNG file from the skin folder by name.
 */
package com.duowan.groundhog.mctools.storage;

import android.content.Context;

import com.google.gson.Gson;
import com.selbezo.app.util.StorageUtils;
import com.selbezo.core.channel.GameWorldManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SkinCache {

    public Context context;

    /**
     * The constructor replaces this default with the value from
     * GameWorldManager.getMinecraftPackage.
     */
    public String currentUserId = "com.netease";

    public List<String> skinNames = new ArrayList<String>();

    public String separator = "-";

    public Gson gson = new Gson();

    public String skinDir;
    public String skinRecordDir;
    public final String usersDir = "/storge/stream/users/";
    public final String lastUserIdFile = "/storge/stream/users/last_user_id";
    public final String lastPlayDataFormat = "/storge/stream/users/%s/last_play_data";

    public SkinCache(final Context context) {
        this.context = context;
        currentUserId = GameWorldManager.getMinecraftPackage();
        // skinDir is computed once here, so getSkinDir keeps returning it even if the storage root
        // changes later.
        skinDir = StorageUtils.getStoragePath() + "/mctools/skin/";
        skinRecordDir = StorageUtils.getStoragePath()
                +GameWorldManager.getAndroidDataPath()
                + "/storge/stream/resource_management/skin_records/";
    }


    public String getSkinDir() {
        return skinDir;
    }
    public void deleteSkin(String skin) {
        // A name of "42" removes 42.png. File.delete reports a missing file by returning false,
        // and that result is ignored.
        File file = new File(skinDir, skin + ".png");
        file.delete();
    }
}
