/*
 * Keeps process-wide static state about which game packages are installed, and uses it to find and
 * list saved worlds on external storage. detectInstalledGames or refreshGames should run first:
 * they fill launcherPackages through scanInstalledPackages and set installType, gameType and
 * installCount. getWorldsPath then picks the worlds folder from installType. Both listing methods
 * walk that folder, keep only subfolders that hold a level.dat, read an optional numeric id from a
 * .yydat file name, flag add-on content and return the items newest first. The other helpers load
 * level and entity data, copy folders and look up app resources.
 */
package com.selbezo.core.channel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;

import com.selbezo.core.world.LevelManager;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.pesdk.archive.Level;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.pesdk.archive.io.EntityDataConverter;
import com.selbezo.pesdk.archive.io.LevelDataConverter;
import com.selbezo.pesdk.util.LauncherMiscUtil;
import com.selbezo.pesdk.util.McInstallInfoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GameWorldManager {
    /**
     * Holds the packages found by scanInstalledPackages, with the earliest installed at index 0;
     * scans append to it unless it is cleared first, as refreshGames does.
     */
    public static List<String> launcherPackages = new ArrayList();
    public static String minecraftPackageName = null;
    public static String neteasePackageName = null;
    public static String selectedPackageName = null;
    /**
     * Starts at -1 before any detection and afterwards holds an InstallGameTypeEnums code;
     * getWorldsPath and getAndroidDataPath choose their path from it.
     */
    public static int installType = -1;
    public static int gameType = -1;
    public static int installCount = 0;
    private static int packageCount = 0;

    /**
     * Returns null instead of throwing when the file cannot be read or parsed, so callers must
     * check for null.
     */
    public static Level loadLevel(File file) {
        try {
            return LevelDataConverter.read(file);
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }
    }

    /**
     * Reads entities.dat inside the world's folder; a missing or unparsable file gives null.
     */
    public static EntityDataConverter.EntityData loadEntityData(WorldItem worldItem) {
        try {
            return EntityDataConverter.read(new File(worldItem.getFolder(), "entities.dat"));
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }
    }

    /**
     * Returns an empty list when the worlds folder is missing or has no valid worlds, and sorts
     * the rest by folder last-modified time, newest first.
     */
    public static List<WorldItem> listWorldsByFolderTime(Context context) {
        String fileSizeWithByte;
        String worldsPath = getWorldsPath();
        File worldsDir = new File(Environment.getExternalStorageDirectory(), worldsPath);
        ArrayList worldItems = new ArrayList();
        if (!worldsDir.exists()) {
            Log.e("getWorldItems", "no storage folder");
        } else {
            File[] worldDirs = worldsDir.listFiles();
            if (worldDirs != null && worldDirs.length > 0) {
                for (File worldDir : worldDirs) {
                    // Skips entries that are not folders or that lack level.dat, so stray files
                    // and incomplete world folders are not listed.
                    if (!(worldDir == null || !worldDir.isDirectory() || !new File(worldDir, "level.dat").exists())) {
                        String mapFolderSize = String.valueOf(LauncherMiscUtil.getMapFolderSize(worldDir));
                        long worldId = -1;
                        File[] entries = worldDir.listFiles();
                        boolean hasAddon = false;
                        if (entries == null || entries.length <= 0) {
                            fileSizeWithByte = mapFolderSize;
                        } else {
                            for (File entry : entries) {
                                // A ".yydat" file carries the world's numeric id in its name
                                if (entry.getName().endsWith(".yydat")) {
                                    try {
                                        // For a file named 12345.yydat, the part before the first
                                        // dot gives id 12345; if a world holds several .yydat
                                        // files, the last one visited sets the id, and listFiles
                                        // order is not fixed.
                                        worldId = Long.valueOf(entry.getName().split("\\.")[0]).longValue();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (entry.getName().equals("world_behavior_packs.json")) {
                                        }
                                        hasAddon = true;
                                        worldId = -1;
                                    }
                                } else if (entry.getName().equals("world_behavior_packs.json") || entry.getName().equals("world_resource_packs.json") || entry.getName().equals("resource_packs") || entry.getName().equals("behavior_packs")) {
                                    hasAddon = true;
                                }
                            }
                            fileSizeWithByte = mapFolderSize;
                        }
                        // worldId stays -1 when the world has no .yydat file whose name parses as
                        // a number.
                        worldItems.add(new WorldItem(worldDir, LauncherMiscUtil.getFileSizeWithByte(context, fileSizeWithByte), worldId, hasAddon));
                    }
                }
            }
        }
        if (worldItems.size() > 0) {
            Collections.sort(worldItems, new Comparator<WorldItem>() {
                public int compare(WorldItem worldItem, WorldItem worldItem2) {
                    // Compares the second item against the first, so larger timestamps (newer
                    // folders) sort to the front.
                    return Long.valueOf(worldItem2.getFolder().lastModified()).compareTo(Long.valueOf(worldItem.getFolder().lastModified()));
                }
            });
        } else {
            // LevelManager.clear runs only when no world qualified.
            LevelManager.clear();
        }
        return worldItems;
    }

    /**
     * Collects at most one id per world: the loop breaks after the first .yydat name that parses,
     * skips names that fail and goes on searching. Worlds without a valid id add nothing, so
     * positions here do not line up with the world lists.
     */
    public static List<Long> listYydatIds() {
        String worldsPath = getWorldsPath();
        File worldsDir = new File(Environment.getExternalStorageDirectory(), worldsPath);
        ArrayList ids = new ArrayList();
        if (!worldsDir.exists()) {
            Log.e("getWorldItems", "no storage folder");
        } else {
            File[] worldDirs = worldsDir.listFiles();
            if (worldDirs != null && worldDirs.length > 0) {
                for (File worldDir : worldDirs) {
                    if (!(worldDir == null || !worldDir.isDirectory() || !new File(worldDir, "level.dat").exists())) {
                        File[] entries = worldDir.listFiles();
                        if (entries != null && entries.length > 0) {
                            int length = entries.length;
                            int i = 0;
                            while (i < length) {
                                File entry = entries[i];
                                if (entry.getName().endsWith(".yydat")) {
                                    try {
                                        ids.add(Long.valueOf(Long.valueOf(entry.getName().split("\\.")[0]).longValue()));
                                        break;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                i++;
                            }
                        }
                    }
                }
            }
        }
        return ids;
    }

    /**
     * Matches listWorldsByFolderTime except for the order, which uses level.dat's modification
     * time. That time can differ from the folder time when only level.dat changes or when files
     * are added to the folder.
     */
    public static List<WorldItem> listWorldsByLevelTime(Context context) {
        String fileSizeWithByte;
        String worldsPath = getWorldsPath();
        File worldsDir = new File(Environment.getExternalStorageDirectory(), worldsPath);
        ArrayList worldItems = new ArrayList();
        if (!worldsDir.exists()) {
            Log.e("getWorldItems", "no storage folder");
        } else {
            File[] worldDirs = worldsDir.listFiles();
            if (worldDirs != null && worldDirs.length > 0) {
                for (File worldDir : worldDirs) {
                    if (!(worldDir == null || !worldDir.isDirectory() || !new File(worldDir, "level.dat").exists())) {
                        String mapFolderSize = String.valueOf(LauncherMiscUtil.getMapFolderSize(worldDir));
                        long worldId = -1;
                        File[] entries = worldDir.listFiles();
                        boolean hasAddon = false;
                        if (entries == null || entries.length <= 0) {
                            fileSizeWithByte = mapFolderSize;
                        } else {
                            for (File entry : entries) {
                                if (entry.getName().endsWith(".yydat")) {
                                    try {
                                        worldId = Long.valueOf(entry.getName().split("\\.")[0]).longValue();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (entry.getName().equals("world_behavior_packs.json")) {
                                        }
                                        hasAddon = true;
                                        worldId = -1;
                                    }
                                } else if (entry.getName().equals("world_behavior_packs.json") || entry.getName().equals("world_resource_packs.json") || entry.getName().equals("resource_packs") || entry.getName().equals("behavior_packs")) {
                                    hasAddon = true;
                                }
                            }
                            fileSizeWithByte = mapFolderSize;
                        }
                        worldItems.add(new WorldItem(worldDir, LauncherMiscUtil.getFileSizeWithByte(context, fileSizeWithByte), worldId, hasAddon));
                    }
                }
            }
        }
        if (worldItems.size() > 0) {
            Collections.sort(worldItems, new Comparator<WorldItem>() {
                public int compare(WorldItem worldItem, WorldItem worldItem2) {
                    return Long.valueOf(worldItem2.getLevelDat().lastModified()).compareTo(Long.valueOf(worldItem.getLevelDat().lastModified()));
                }
            });
        } else {
            LevelManager.clear();
        }
        return worldItems;
    }

    /**
     * Copies files and subfolders recursively, overwriting files already in the target. The first
     * exception returns false and leaves whatever was copied so far; a missing source makes list
     * null, and that also ends in false.
     */
    public static boolean copyFolder(String sourcePath, String targetPath) {
        try {
            new File(targetPath).mkdirs();
            String[] list = new File(sourcePath).list();
            for (int i = 0; i < list.length; i++) {
                // Avoids doubling the separator when sourcePath already ends with one.
                File file = sourcePath.endsWith(File.separator) ? new File(sourcePath + list[i]) : new File(sourcePath + File.separator + list[i]);
                if (file.isFile()) {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    FileOutputStream fileOutputStream = new FileOutputStream(targetPath + "/" + file.getName().toString(), false);
                    // Copies in 5120-byte chunks until read returns -1 at end of file.
                    byte[] buffer = new byte[5120];
                    while (true) {
                        int read = fileInputStream.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        fileOutputStream.write(buffer, 0, read);
                    }
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    fileInputStream.close();
                }
                if (file.isDirectory()) {
                    // Recursing with the same name under both roots rebuilds the folder tree in
                    // the target.
                    copyFolder(sourcePath + "/" + list[i], targetPath + "/" + list[i]);
                }
            }
            return true;
        } catch (Exception e) {
            Log.e("copyFolder", "copy folder error", e);
            return false;
        }
    }

    /**
     * Trims the name before lookup; an unknown name gives id 0, getDrawable then throws, and the
     * catch turns that into null.
     */
    public static Drawable loadDrawable(Context context, String name) {
        try {
            return context.getResources().getDrawable(getResourceId(context, name.trim(), "drawable"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists in this app's package.
     */
    public static int getResourceId(Context context, String name, String type) {
        try {
            return context.getResources().getIdentifier(name, type, context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns null for a null context, otherwise whatever SettingsStore stores as the packer
     * channel.
     */
    public static String getDataDirectory(Context context) {
        if (context == null) {
            return null;
        }
        return SettingsStore.getPackerChannel(context);
    }

    /**
     * Starts from unInstalled and counts one install if the international package is present, then
     * scans. If any launcher package is found, gameType becomes coexist when installType equals 1
     * and China otherwise. installType becomes China, with the first launcher package as game
     * package, when settings prefer it or installType equals 0; otherwise it becomes
     * international. installCount ends at 0, 1 or 2.
     */
    public static void detectInstalledGames(Context context) {
        installType = InstallGameTypeEnums.unInstalled.getCode();
        installCount = 0;
        if (McInstallInfoUtil.isInstallMc(context)) {
            minecraftPackageName = "com.mojang.minecraftpe";
            installType = InstallGameTypeEnums.internationalGame.getCode();
            installCount++;
        }
        // Copies installType first, so gameType reflects only the international check when the
        // scan finds nothing.
        gameType = installType;
        scanInstalledPackages(context);
        if (launcherPackages.size() > 0) {
            neteasePackageName = launcherPackages.get(0);
            if (installType == 1) {
                gameType = InstallGameTypeEnums.coexistGame.getCode();
            } else {
                gameType = InstallGameTypeEnums.ChinaGame.getCode();
            }
            if (SettingsStore.isDefaultWyGame(context) || installType == 0) {
                installType = InstallGameTypeEnums.ChinaGame.getCode();
                minecraftPackageName = launcherPackages.get(0);
            } else {
                installType = InstallGameTypeEnums.internationalGame.getCode();
            }
            installCount++;
        }
    }

    /**
     * Rescans from an empty list and recounts installs. gameType changes only to coexist when both
     * kinds are present and otherwise keeps its old value; installType and minecraftPackageName
     * are left as they were.
     */
    public static void refreshGames(Context context) {
        launcherPackages.clear();
        scanInstalledPackages(context);
        neteasePackageName = null;
        installCount = 0;
        if (launcherPackages.size() > 0) {
            neteasePackageName = launcherPackages.get(0);
        }
        if (McInstallInfoUtil.isInstallMc(context)) {
            installCount++;
        }
        if (neteasePackageName != null) {
            installCount++;
            if (installCount >= 2) {
                gameType = InstallGameTypeEnums.coexistGame.getCode();
            }
        }
    }

    public static int getLauncherPackageCount() {
        return launcherPackages.size();
    }

    public static int getInstallCount() {
        return installCount;
    }

    /**
     * Maps the four known codes to "-1", "1", "2" and "3"; a gameType matching none of them gives
     * null.
     */
    public static String getGameTypeCode(Context context) {
        if (gameType == InstallGameTypeEnums.unInstalled.getCode()) {
            return "-1";
        }
        if (gameType == InstallGameTypeEnums.internationalGame.getCode()) {
            return "1";
        }
        if (gameType == InstallGameTypeEnums.ChinaGame.getCode()) {
            return "2";
        }
        if (gameType == InstallGameTypeEnums.coexistGame.getCode()) {
            return "3";
        }
        return null;
    }

    public static boolean isCompatMode(Context context) {
        return false;
    }

    public static int getGameType() {
        return gameType;
    }

    public static int getInstallType() {
        return installType;
    }

    public static String getPrimaryPackage() {
        return neteasePackageName;
    }

    public static String getMinecraftPackage() {
        // Falls back to the international package name when nothing is installed or no package
        // name was set.
        return (installType == InstallGameTypeEnums.unInstalled.getCode() || minecraftPackageName == null) ? "com.mojang.minecraftpe" : minecraftPackageName;
    }

    /**
     * The path is relative to the external storage root, which callers prepend. A China install
     * with game package p uses "/Android/data/p/files/minecraftWorlds/"; every other type uses the
     * shared games folder.
     */
    public static String getWorldsPath() {
        if (installType != InstallGameTypeEnums.ChinaGame.getCode()) {
            return "/games/com.mojang/minecraftWorlds/";
        }
        return "/Android/data/" + getMinecraftPackage() + "/files/minecraftWorlds/";
    }

    public static String getAndroidDataPath() {
        // Non-China installs have no app-specific data folder, so an empty string is returned.
        if (installType != InstallGameTypeEnums.ChinaGame.getCode()) {
            return "";
        }
        return "/Android/data/" + getMinecraftPackage() + "/files/";
    }

    /**
     * Adds matches to launcherPackages without clearing it. A package qualifies when it is not a
     * system app, is listed in wyPkgName or starts with com.netease, and has the fixed app label.
     * A qualifying package is inserted at index 0 only if it was installed earlier than every one
     * inserted so far. Example: install times 300, 100, 200 in scan order insert 300, then 100 in
     * front, and drop 200.
     */
    public static void scanInstalledPackages(Context context) {
        List<PackageInfo> installedPackages = context.getPackageManager().getInstalledPackages(0);
        packageCount = installedPackages.size();
        long earliestInstallTime = 0;
        for (int i = 0; i < installedPackages.size(); i++) {
            PackageInfo packageInfo = installedPackages.get(i);
            // Non-system NetEase packages only
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && (McInstallInfoUtil.wyPkgName.contains(packageInfo.packageName) || packageInfo.packageName.startsWith("com.netease"))) {
                try {
                    String appLabel = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
                    // A null versionName makes this split throw, and the catch below then skips
                    // the package.
                    packageInfo.versionName.split("\\.");
                    if (appLabel.equals("我的世界")) {
                        long installTime = packageInfo.firstInstallTime;
                        // Only a package installed earlier than the last one added goes to the front
                        if (earliestInstallTime == 0 || earliestInstallTime > installTime) {
                            try {
                                launcherPackages.add(0, packageInfo.packageName);
                            } catch (Exception e) {
                            }
                            earliestInstallTime = installTime;
                        }
                    }
                } catch (Exception e2) {
                }
            }
        }
    }
}
