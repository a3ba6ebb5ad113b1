/*
 * Keeps the currently opened world in static fields (folder, a folder key, the parsed Level and
 * level.dat's modification time) and runs load, save and rename jobs for world files on the Engine
 * executor. Each job that reads or writes level.dat, levelname.txt or entities.dat holds the
 * shared lock, so those file operations run one at a time. Results go back through
 * Activity.runOnUiThread callbacks, Handler messages or toasts. saveLevel and saveLevelAsync write
 * the static level into the static worldFolder, so a load through loadLevelAsync or setWorldFolder
 * must come first. Successful writes refresh lastPlayed through recordLastModified.
 */
package com.selbezo.core.world;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.selbezo.base.Engine;
import com.selbezo.core.R;
import com.selbezo.core.crash.LogRecorder;
import com.selbezo.pesdk.archive.Level;
import com.selbezo.pesdk.archive.LevelDataLoadListener;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.pesdk.archive.io.EntityDataConverter;
import com.selbezo.pesdk.archive.io.LevelDataConverter;
import com.selbezo.util.Callback;
import com.selbezo.util.FileUtil;
import com.selbezo.util.StatisticsUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

public class LevelManager {
    /**
     * Despite its name, this holds the key from buildWorldKey, not the world's display name.
     */
    public static String levelName;
    public static File worldFolder;
    /**
     * Null until loadLevelAsync reads level.dat successfully; a failed load leaves it null.
     */
    public static Level level;
    /**
     * level.dat's file modification time in milliseconds, or null until recordLastModified finds
     * the file. This is not the in-game value updateLastPlayed writes, which is in seconds.
     */
    public static Long lastPlayed;
    /**
     * Shared by every executor job here, so saves, loads and renames of any world wait for one
     * another.
     */
    private static Object lock = new Object();

    /**
     * Resets the static world state without taking the lock.
     */
    public static void clear() {
        levelName = null;
        worldFolder = null;
        level = null;
        lastPlayed = null;
    }

    /**
     * Success is silent. On failure a save-failed toast is shown if there is an activity, and a
     * statistics event is reported with the level's name.
     */
    public static void saveLevelAsync(final Activity activity) {
        Executor executor = Engine.getInstance().getExecutor();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (lock) {
                        System.out.println("Saving level.dat for Activity " + activity);
                        LevelDataConverter.write(level, new File(worldFolder, "level.dat"));
                    }
                    // Runs after the lock is released, so it reads the new modification time of
                    // the file just written.
                    recordLastModified();
                } catch (final Exception e1) {
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity,R.string.savefailed ,android.widget.Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    if (LevelManager.level != null) {
                        StatisticsUtil.reportEvent(activity, "Save_Mc_map_error/" + LevelManager.level.getLevelName(), e1.getMessage());
                    }
                }
            }
        };
        executor.execute(runnable);
    }

    public static void loadLevelAsync(final Activity activity, final LevelDataLoadListener listener, final String path) {
        // Runs on the executor under lock, so worldFolder and levelName change together with
        // level.
        Executor executor = Engine.getInstance().getExecutor();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (lock) {
                        // setWorldFolder also recomputes levelName and lastPlayed before level.dat
                        // is read.
                        setWorldFolder(new File(path));
                        FileUtil.log(1, "come into choiceMap  to loadLevelData worldFolder path=" + worldFolder.getAbsolutePath());
                        // Clearing first means an exception inside read leaves level null instead
                        // of the previous world's level.
                        level = null;
                        level = LevelDataConverter.read(new File(worldFolder, "level.dat"));
                        if (level == null) {
                            FileUtil.log(1, "come into choiceMap  to WorldMapHandler.level is null");
                        }
                        // The listener is called even when the read returned null, so it must
                        // check LevelManager.level itself. After an exception it is called too,
                        // with level left null.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onLevelDataLoad();
                            }
                        });
                    }
                } catch (Exception e) {
                    FileUtil.log(2, "come into choiceMap  e=" + e.getMessage());
                    e.printStackTrace();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onLevelDataLoad();
                            }
                        });
                    }
                }
            }
        };
        executor.execute(runnable);
    }

    /**
     * 修改世界名称
     *
     * @param worldItem
     * @param newWorldName
     */
    public static void renameLevel(final Activity activity, final WorldItem worldItem, final String newWorldName, final Callback callback) {
        // Works on worldItem's folder only and leaves the static level untouched. levelname.txt is
        // rewritten only if it already exists as a file, then level.dat's stored name is changed
        // when it can be read. The callback gets 1 on success and 0 on failure; on failure with no
        // callback, a toast is shown instead.
        Executor executor = Engine.getInstance().getExecutor();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (lock) {
                        File levelnameFile = new File(worldItem.getFolder().getAbsolutePath(), "levelname.txt");
                        if (levelnameFile.isFile() && levelnameFile.exists())
                            FileUtil.writeFile(levelnameFile, newWorldName, false);
                        // This local shadows the static level, so the opened world in memory keeps
                        // its old name.
                        Level level = LevelDataConverter.read(new File(worldItem.getFolder().getAbsolutePath(), "level.dat"));
                        if (level != null) {
                            level.setLevelName(newWorldName);
                            LevelDataConverter.write(level, new File(worldItem.getFolder().getAbsolutePath(), "level.dat"));
                        }
                    }
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.invoke(1);
                                }
                            }
                        });
                    }
                    recordLastModified();
                } catch (final Exception e) {
                    e.printStackTrace();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.invoke(0);
                                } else {
                                    Toast.makeText(activity, R.string.savefailed, android.widget.Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }


                }
            }
        };
        executor.execute(runnable);
    }

    /**
     * Like saveLevelAsync but reports success through callback(1). On failure only a toast is
     * shown, and the callback is not invoked.
     */
    public static void saveLevel(final Activity activity, final Callback callback) {
        Executor executor = Engine.getInstance().getExecutor();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (lock) {
                        System.out.println("Saving level.dat for Activity " + activity);
                        LevelDataConverter.write(level, new File(worldFolder, "level.dat"));
                    }
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.invoke(1);
                                }
                            }
                        });
                    }
                    recordLastModified();
                } catch (final Exception e1) {
                    e1.printStackTrace();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, R.string.savefailed, android.widget.Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        };
        executor.execute(runnable);
    }

    /**
     * The worldFolder and level parameters shadow the static fields, so any world can be stamped.
     * lastPlayed is stored in whole seconds; for example, 12,345 ms becomes 12. Success is
     * reported one second after the write and failure at once, through callback(1) or callback(0).
     * lastPlayed in this class is not refreshed here.
     */
    public static void updateLastPlayed(final Activity activity, final String worldFolder, final Level level, final Callback callback) {
        Executor executor = Engine.getInstance().getExecutor();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    //静默更新最后编辑时间..
                    long lastPlayed = System.currentTimeMillis() / 1000;
                    synchronized (lock) {
                        level.setLastPlayed(lastPlayed);
                        LevelDataConverter.write(level, new File(worldFolder, "level.dat"));
                    }
                    Thread.sleep(1000);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.invoke(1);
                            }
                        }
                    });
                } catch (final Exception e1) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.invoke(0);
                            }
                        }
                    });
                }
            }
        };
        executor.execute(runnable);
    }

    /**
     * 保存实体、方块实体
     *
     * @param level
     * @param worldItem
     * @param activity
     * @param handler
     */
    public static void saveEntities(final Level level, final WorldItem worldItem, final Activity activity, final Handler handler) {
        // The whole job, including posting the toasts, runs inside the lock. The handler gets
        // message 1 in finally whether or not the write succeeded, so 1 only means the job is
        // finished and the toast carries the outcome.
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    try {
                        EntityDataConverter.write(level.getEntities(), level.getTileEntities(), new File(worldItem.getFolder(), "entities.dat"));
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() { // 当前地图已保存
                                @Override
                                public void run() {
                                    Toast.makeText(activity, R.string.saved, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        recordLastModified();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() { // 保存失败
                                @Override
                                public void run() {
                                    Toast.makeText(activity, R.string.savefailed, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } finally {
                        if (handler != null) {
                            handler.sendEmptyMessage(1);
                        }
                    }
                }
            }
        });
    }

    /**
     * 静默保存实体数据
     *
     * @param level
     * @param worldItem
     * @param handler
     */
    public static void saveEntitiesQuietly(final Level level, final WorldItem worldItem, final Handler handler) {
        // Unlike saveEntities, the Handler message carries the outcome (1 written, 0 failed), and
        // no toast is shown.
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    try {
                        EntityDataConverter.write(level.getEntities(), level.getTileEntities(), new File(worldItem.getFolder(), "entities.dat"));
                        if (handler != null) {
                            handler.sendEmptyMessage(1);
                        }
                        recordLastModified();
                    } catch (Exception e) {
                        if (handler != null) {
                            handler.sendEmptyMessage(0);
                        }
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Order matters: worldFolder must be set before buildWorldKey and recordLastModified read it.
     */
    public static void setWorldFolder(File folder) {
        worldFolder = folder;
        levelName = buildWorldKey(worldFolder);
        recordLastModified();
    }

    /**
     * 修改世界名称
     *
     * @param folder
     * @param worldName
     */
    public static void changeMapName(final File folder, final String worldName, final Activity activity, final Callback callback) {
        // The two record calls around synchronized log when the job starts waiting for the lock
        // and when it gets it. When level.dat is missing, nothing is written and success is still
        // reported. Here callback gets 0 for success and 1 for failure, the reverse of renameLevel
        // and updateLastPlayed.
        Executor executor = Engine.getInstance().getExecutor();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    LogRecorder.getInstance().record("savemap", "WorldMapHandler->changeMapName loadLock");
                    synchronized (lock) {
                        LogRecorder.getInstance().record("savemap", "WorldMapHandler->changeMapName unloadLock");
                        File levelDatFile = new File(folder, "level.dat");
                        if (levelDatFile.exists()) {
                            LogRecorder.getInstance().record("savemap", "WorldMapHandler->changeMapName level.dat is exists");
                            Level level = LevelDataConverter.read(new File(folder, "level.dat"));
                            level.setLevelName(worldName);
                            LevelDataConverter.write(level, new File(folder, "level.dat")); //save level.dat file
                        }
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.invoke(0, folder);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    LogRecorder.getInstance().record("WorldMapHandler",
                            "WorldMapHandler->changeMapName Exception:"
                                    + e.getMessage());
                    // activity is checked for null here, as in the success path.
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.invoke(1, folder);
                            }
                        });
                    }
                    // Reported even when activity is null; the event name carries the requested
                    // new world name.
                    StatisticsUtil.reportEvent(activity, "Save_Mc_map_error/" + worldName, e.getMessage());
                    e.printStackTrace();
                }
            }
        };
        executor.execute(runnable);
    }

    /**
     * Returns true only when a running process has exactly the fixed name checked below; a missing
     * service, an empty list or any exception gives false.
     */
    public static boolean isGameRunning(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                return false;
            } else {
                List processes = activityManager.getRunningAppProcesses();
                if (processes != null && processes.size() > 0) {
                    Iterator iterator = processes.iterator();

                    while (iterator.hasNext()) {
                        ActivityManager.RunningAppProcessInfo processInfo = (ActivityManager.RunningAppProcessInfo) iterator.next();
                        if ("com.mojang.minecraftpe".equals(processInfo.processName)) {
                            return true;
                        }
                    }

                    return false;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Builds a new WorldItem on each call from the current folder, or returns null when no world
     * is open.
     */
    public static WorldItem getWorldItem() {
        if (worldFolder == null) {
            return null;
        }
        return new WorldItem(worldFolder);
    }

    /**
     * Folder name with dashes removed, then "#", then the folder's lastModified. For example,
     * folder "ab-cd" modified at 1500 gives "abcd#1500", so the key changes when the folder's
     * modification time changes.
     */
    public static String buildWorldKey(File worldFolder) {
        if (worldFolder == null) {
            return null;
        }
        String folderName = worldFolder.getName().replace("-", "");
        return folderName + "#"
                + worldFolder.lastModified();
    }

    /**
     * Keeps the previous value when there is no folder or level.dat is missing.
     */
    private static void recordLastModified() {
        if (worldFolder == null) {
            return;
        }
        File levelDat = new File(worldFolder, "level.dat");
        if (levelDat.exists()) {
            lastPlayed = levelDat.lastModified();
        }
    }
}
