/*
 * Lists the writable, mounted storage volumes with their sizes. It first walks StorageManager's
 * volume list by reflection, and falls back to the primary and Environment external storage when
 * that yields nothing. StorageVolume carries the path, mount state, removable and emulated flags,
 * and byte counts, all filled in by these helpers. hasWritableVolume and getWritableVolume scan
 * that list for a volume that is both mounted and removable.
 */
package com.selbezo.app.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;

import com.selbezo.util.ToastUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils {
    public StorageUtils() {
    }

    /**
     * Passes a null context, so an unmounted card gives null without a toast.
     */
    public static String getStoragePath() {
        return getExternalStoragePath(null);
    }

    /**
     * A volume is kept only if its path is an existing, writable directory whose reflected state
     * is "mounted". A failed removable or emulated lookup leaves that flag false. A caught
     * reflection failure stops the loop but keeps the volumes already found, and only an empty
     * result triggers the fallback.
     */
    public static List<StorageVolume> getStorageVolumes(Context context) {
        List list = new ArrayList();
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            // the volume list is not public API, so it is reached through reflection
            Method method = StorageManager.class.getMethod("getVolumeList", new Class[0]);
            method.setAccessible(true);
            Object[] objects = (Object[]) method.invoke(storageManager, new Object[0]);
            if (objects == null) {
                return list;
            }
            for (int i = 0; i < objects.length; i++) {
                Object obj = objects[i];
                Method getPath = obj.getClass().getMethod("getPath");
                String path = (String) getPath.invoke(obj);
                StorageVolume volume = new StorageVolume(path);
                File file = new File(volume.path);
                if (!file.exists() || !file.isDirectory() || !file.canWrite()) {
                    continue;
                }
                try {
                    method = StorageManager.class.getMethod("getVolumeState", new Class[]{String.class});
                    volume.state = (String) method.invoke(storageManager, new Object[]{volume.path});
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // If the state lookup failed, state stays null and isMounted is false, so the
                // volume is skipped.
                if (!volume.isMounted()) {
                    continue;
                }
                try {
                    method = obj.getClass().getMethod("isRemovable");
                    volume.removable = (Boolean) method.invoke(obj);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    method = obj.getClass().getMethod("isEmulated");
                    volume.emulated = (Boolean) method.invoke(obj);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Sizes are computed in long because blockSize is long. For example, 4096-byte
                // blocks times 1,000,000 blocks gives 4,096,000,000 bytes, which would not fit in
                // an int.
                StatFs statFs = new StatFs(volume.path);
                long blockSize = statFs.getBlockSize();
                volume.totalBytes = blockSize * statFs.getBlockCount();
                volume.availableBytes = blockSize * statFs.getAvailableBlocks();
                list.add(volume);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // When external storage is mounted and not removable, both fallback entries describe the
        // same directory.
        if (list.size() == 0) {
            StorageVolume volume = getPrimaryVolume(context);
            if (volume != null) {
                list.add(volume);
            }
            volume = getExternalVolume(context);
            if (volume != null) {
                list.add(volume);
            }
        }
        ((ArrayList)list).trimToSize();
        return (List<StorageVolume>) list;
    }

    /**
     * Internal or emulated storage never counts, because removable must be true.
     */
    public static boolean hasWritableVolume(Context context) {
        List<StorageVolume> list = getStorageVolumes(context);
        if (list != null && list.size() > 0) {
            for (StorageVolume volume : list) {
                if (volume.isMounted() && volume.isRemovable()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static StorageVolume getWritableVolume(Context context) {
        List<StorageVolume> list = getStorageVolumes(context);
        if (list != null && list.size() > 0) {
            for (StorageVolume volume : list) {
                if (volume.isMounted() && volume.isRemovable()) {
                    return volume;
                }
            }
        }
        return null;
    }

    public static StorageVolume getExternalVolume(Context context) {
        String externalStorageState = Environment.getExternalStorageState();
        if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
            String file = Environment.getExternalStorageDirectory().getPath();
            StorageVolume volume = new StorageVolume(file);
            volume.state = Environment.MEDIA_MOUNTED;
            volume.removable = Environment.isExternalStorageRemovable();
            StatFs statFs = new StatFs(file);
            long blockSize = statFs.getBlockSize();
            volume.totalBytes = blockSize * statFs.getBlockCount();
            volume.availableBytes = blockSize * statFs.getAvailableBlocks();
            return volume;
        }
        return null;
    }

    /**
     * Mounted, non-removable external storage is treated as the emulated primary; otherwise the
     * data directory is used. In both cases state is set to mounted and removable to false.
     */
    public static StorageVolume getPrimaryVolume(Context context) {
        boolean emulated;
        String file;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && !Environment.isExternalStorageRemovable()) {
            emulated = true;
            file = Environment.getExternalStorageDirectory().getPath();
        } else {
            emulated = false;
            file = Environment.getDataDirectory().getPath();
        }
        if (file != null) {
            StorageVolume volume = new StorageVolume(file);
            volume.state = Environment.MEDIA_MOUNTED;
            volume.removable = false;
            volume.emulated = emulated;
            StatFs statFs = new StatFs(file);
            long blockSize = statFs.getBlockSize();
            volume.totalBytes = blockSize * statFs.getBlockCount();
            volume.availableBytes = blockSize * statFs.getAvailableBlocks();
            return volume;
        }
        return null;
    }

    /**
     * The enclosing class fills these private fields directly, and outside code only reads them
     * through the getters.
     */
    public static class StorageVolume {
        private String path;
        private boolean removable;
        private boolean emulated;
        private long totalBytes;
        private long availableBytes;
        private String state;

        public StorageVolume(String path) {
            this.path = path;
        }

        public String getPath() {
            return this.path;
        }

        public boolean isRemovable() {
            return removable;
        }

        public boolean isEmulated() {
            return emulated;
        }

        public long getTotalBytes() {
            return totalBytes;
        }

        public long getAvailableBytes() {
            return availableBytes;
        }

        /**
         * "mounted" is the value of Environment.MEDIA_MOUNTED, so a volume is mounted only when
         * state holds exactly that string.
         */
        public boolean isMounted() {
            return "mounted".equals(state);
        }
    }

    /**
     * Returns the external directory only when it is mounted. Otherwise it returns null and, when
     * a context is given, shows a toast.
     */
    public static String getExternalStoragePath(Context context) {
        String externalStorageState = Environment.getExternalStorageState();
        if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory().toString();

        }
        if (context!=null) ToastUtil.showToast(context, "");

        return null;
    }
}
