package com.duowan.groundhog.mctools.mcfloat;

import android.content.Context;
import android.os.Environment;
import com.selbezo.core.channel.GameWorldManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Puts a world back from a backup zip (the world folder's files) into the game's worlds folder,
 * replacing the world that is there.
 */
public class MapRestorer {

    /**
     * @param zipPath   the backup
     * @param mapFolder the world's folder name
     * @param afterGame true when the float window asked for it and the app restores it once the game
     *                  has closed, false when the player picks it in the backup list; both restore alike
     * @return whether the world was put back
     */
    public static boolean restoreMap(Context context, String zipPath, String mapFolder, boolean afterGame) {
        File worlds = new File(Environment.getExternalStorageDirectory(), GameWorldManager.getWorldsPath());
        File target = new File(worlds, mapFolder);
        boolean ok;
        try {
            ZipFile zip = new ZipFile(zipPath);
            deleteAll(target);
            target.mkdirs();
            try {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    File out = new File(target, entry.getName());
                    if (!out.getCanonicalPath().startsWith(target.getCanonicalPath() + File.separator)) {
                        continue;
                    }
                    if (entry.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    out.getParentFile().mkdirs();
                    InputStream in = zip.getInputStream(entry);
                    try {
                        FileOutputStream fos = new FileOutputStream(out);
                        try {
                            byte[] buf = new byte[8192];
                            int len;
                            while ((len = in.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                            }
                        } finally {
                            fos.close();
                        }
                    } finally {
                        in.close();
                    }
                }
            } finally {
                zip.close();
            }
            ok = new File(target, "level.dat").exists();
        } catch (IOException e) {
            e.printStackTrace();
            ok = false;
        }
        return ok;
    }

    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteAll(c);
            }
        }
        f.delete();
    }
}
