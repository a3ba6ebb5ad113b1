/*
 * Tracks which downloaded skin file the game should use and hands its path to ResourceCache. init
 * reads the skin directory, the saved enable flag and skin path, the joined names of past skin
 * reads and the installed game version; applySkin and applyVersionSkin then rely on skinDir,
 * skinPath and gameVersion being set. Skins live as id.zip or id.png in the SkinCache directory,
 * and zip is preferred when both exist. ChinaGame installs skip file checks and preference reads
 * and go to GameUtils.handleStartParams instead.
 */
package com.duowan.groundhog.mctools.activity.skin.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.duowan.groundhog.mctools.activity.myresource.MyResourceActivity;
import com.selbezo.apiutil.MD5;
import com.selbezo.app.util.GameUtils;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.core.skin.SkinCache;
import com.selbezo.model.entity.McVersion;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.model.persistence.McReadResources;
import com.selbezo.model.persistence.McResources;
import com.selbezo.persistence.McReadResourcesDao;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.StringUtil;

import java.io.File;

public class SkinManager {
    /**
     * Result codes of applySkin; STATUS_CHINA_GAME is also returned when the requested skin is
     * already the current one.
     */
    public static final Integer STATUS_MISSING = 0;
    public static final Integer STATUS_APPLIED = 1;
    public static final Integer STATUS_CHINA_GAME = 2;
    public static final Integer STATUS_OPEN_RESOURCES = 3;
    public static final Integer STATUS_CHECKSUM_FAILED = 4;
    private Activity activity;
    private String skinDir;
    private String skinPath;
    private String skinNames;
    private McVersion gameVersion;
    private McReadResourcesDao resourceStore;
    private boolean skinEnabled = false;

    public SkinManager(Activity activity) {
        this.activity = activity;
        resourceStore = new McReadResourcesDao(this.activity);
    }

    /**
     * Steps run in order: a missing file returns STATUS_MISSING (never for ChinaGame installs,
     * where every file counts as present), the enable flag is saved if off, and ChinaGame installs
     * return after handleStartParams. A new path is only taken when skinPath is blank; otherwise a
     * different recorded skin opens MyResourceActivity with type 2, and the same skin calls
     * handleStartParams.
     */
    public Integer applySkin(long id, int checkType, McResources mcResources) {
        if (!hasSkinFile(id)) {
            return STATUS_MISSING;
        }
        if (!skinEnabled) {
            enableSkin();
        }
        // 中国版
        if (GameWorldManager.getInstallType() == InstallGameTypeEnums.ChinaGame.getCode()) {
            GameUtils.handleStartParams(activity, true);
            return STATUS_CHINA_GAME;
        }
        if (!isCurrentSkin(id) && StringUtil.isBlank(skinPath)) {
            skinPath = skinDir + File.separator + getSkinFileName(id);
            // checkType 2 asks mcResources to compare the file's MD5; on mismatch skinPath is
            // reset to null so the next call builds it again.
            if (skinPath != null && checkType == 2) {
                String md5 = new MD5().getMD5(new File(skinPath));
                if (!mcResources.checkMd5(skinPath, md5)) {
                    skinPath = null;
                    return STATUS_CHECKSUM_FAILED;
                }
            }
            ResourceCache.requestResource(skinPath, activity);
            return STATUS_APPLIED;
        } else {
            if (!isCurrentSkin(id)) {
                Intent intent = new Intent(activity, MyResourceActivity.class);
                intent.putExtra("type", 2);
                activity.startActivity(intent);
                return STATUS_OPEN_RESOURCES;
            } else {
                GameUtils.handleStartParams(activity, true);
                return STATUS_CHINA_GAME;
            }
        }
    }

    /**
     * 初始化
     */
    public void init() {
        // skinDir must be set before applySkin builds paths, and loadPreferences restores the
        // skinPath that applySkin and isCurrentSkin test.
        skinDir = SkinCache.getInstance().getSkinDir().getAbsolutePath();
        loadPreferences();
        getSkinNames();
        loadGameVersion(activity);
    }

    /**
     * 游戏版本兼容时直接应用皮肤
     */
    public void applyVersionSkin(long id, String version) {
        // Only acts when the installed version has major number 0 and the skin's version string
        // matches; otherwise nothing changes.
        if (this.gameVersion != null && this.gameVersion.getMajor() == 0) {
            boolean canUse = false;
            if (StringUtil.isBlank(version) || version.equals("通用")) {
                canUse = true;
            } else {
                // The string is read as comma-separated pairs, and only the second item of each
                // pair is checked after splitting on ResourceCache.VERSION_SEPARATOR; an odd
                // count, such as a single item, rejects the skin. A match needs equal major and
                // minor numbers, so any patch level of that minor release qualifies.
                String[] verArr = version.split(",");
                if (verArr.length % 2 == 0 && verArr.length >= 2) {
                    for (int i = 1; i < verArr.length; i += 2) {
                        String[] vs = verArr[i].split(ResourceCache.VERSION_SEPARATOR);
                        boolean canUseTmp = false;
                        for (String v : vs) {
                            McVersion mc = McVersion.fromVersionString(v);
                            if (this.gameVersion.getMajor() == mc.getMajor()
                                    && this.gameVersion.getMinor() == mc.getMinor()) {
                                canUseTmp = true;
                                break;
                            }
                        }
                        if (canUseTmp) {
                            canUse = true;
                            break;
                        }
                    }
                }
            }
            if (canUse) {
                if (!skinEnabled) {
                    enableSkin();
                }
                // Unlike applySkin, this replaces any current skinPath and falls back to the png
                // name without checking that it exists.
                skinPath = skinDir + File.separator + id + ".zip";
                File skinFile = new File(skinPath);
                if (!skinFile.exists()) {
                    skinPath = skinDir + File.separator + id + ".png";
                }
                ResourceCache.requestResource(skinPath, activity);
            }
        }
    }

    /**
     * 判定游戏版本
     */
    public void loadGameVersion(Context context) {
        gameVersion = McVersion.fromVersionString(McInstallInfoUtil.getMCVersion(context));
    }

    /**
     * 拼接皮肤名称
     */
    public void appendSkinName(String name) {
        // Each name is followed by a semicolon separator.
        skinNames += name + ";";
    }

    /**
     * 是否是应用的皮肤
     */
    public boolean isCurrentSkin(long id) {
        // Matches by path suffix including the separator, so id 12 does not match a path ending in
        // 112.png; ChinaGame installs and a null path never count as current.
        if (GameWorldManager.getInstallType() == InstallGameTypeEnums.ChinaGame.getCode()) {
            return false;
        }
        if (skinPath == null) {
            return false;
        }
        if (skinPath.endsWith(File.separator + String.valueOf(id)  + ".png")
                || skinPath.endsWith(File.separator + String.valueOf(id) + ".zip"))
        {
            return true;
        }
        return false;

    }

    /**
     * 加载配置
     */
    public void loadPreferences() {
        // The skin path defaults to an empty string, which applySkin treats as blank and replaces.
        if (GameWorldManager.getInstallType() != InstallGameTypeEnums.ChinaGame.getCode()) {
            skinEnabled = ResourceCache.getPreferences(0).getBoolean("zz_skin_enable", false);
            skinPath = ResourceCache.getPreferences(1).getString("player_skin","");
        }
    }

    /**
     * 保存使用记录，并追加到皮肤名称
     */
    public void saveSkinRecord(String name){
        // Stores a skin read record stamped with the current time, then extends the cached names
        // so they stay in step without a reload.
        McReadResources resources = new McReadResources();
        resources.setCreateTime(System.currentTimeMillis());
        resources.setName(name);
        resources.setType(McReadResources.ResourceReadType.skin.getCode());
        resourceStore.save(resources);
        appendSkinName(name);
    }



    /**
     * 获取皮肤目录
     */
    public String getSkinDir() {
        if (skinDir == null) {
            skinDir = SkinCache.getInstance().getSkinDir().getAbsolutePath();
        }
        return skinDir;
    }

    /**
     * 获取皮肤文件名称
     */
    public String getSkinFileName(long id) {
        // Zip wins when both files exist; null when neither does.
        File file = SkinCache.getInstance().getSkinDir();
        if (new File(file, String.valueOf(id) + ".zip").exists()) {
            return String.valueOf(id) + ".zip";
        } else if (new File(file, String.valueOf(id) + ".png").exists()) {
            return String.valueOf(id) + ".png";
        } else {
            return null;
        }
    }

    /**
     * 获取皮肤文件时间
     */
    public long getSkinFileTime(long id) {
        File file = SkinCache.getInstance().getSkinDir();
        File skinFile = new File(file, String.valueOf(id) + ".zip");
        if (skinFile.exists()) {
            return skinFile.lastModified();
        } else if (new File(file, String.valueOf(id) + ".png").exists()) {
            skinFile = new File(file, String.valueOf(id) + ".png");
            return skinFile.lastModified();
        } else {
            // With neither file present, Long.MAX_VALUE is returned, later than any real
            // modification time.
            return Long.MAX_VALUE;
        }
    }

    /**
     * 皮肤文件是否存在
     */
    public boolean hasSkinFile(long sid) {
        //中国版直接视为存在
        if (GameWorldManager.getInstallType() == InstallGameTypeEnums.ChinaGame.getCode()) {
            return true;
        }
        // Same zip-then-png existence check as getSkinFileName.
        File file = SkinCache.getInstance().getSkinDir();
        if (new File(file, String.valueOf(sid)+ ".zip").exists()) {
            return true;
        } else if (new File(file, String.valueOf(sid)  + ".png").exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 皮肤是否可用
     */
    public boolean isSkinEnabled() {
        return skinEnabled;
    }

    /**
     * 启用皮肤
     */
    public void enableSkin() {
        // Persists the flag with apply, which writes asynchronously, and sets the field at once so
        // later calls skip this.
        ResourceCache.getPreferences(0).edit().putBoolean("zz_skin_enable", true).apply();
        skinEnabled = true;
    }

    /**
     * 获取皮肤名称
     */
    public String getSkinNames() {
        // Loads from the database only while the cached string is blank, so names from
        // saveSkinRecord extend the cache instead of causing a reload.
        if (StringUtil.isBlank(skinNames)) {
            skinNames = resourceStore.joinNamesByType(McReadResources.ResourceReadType.skin.getCode());
        }

        return skinNames;
    }
}
