package com.selbezo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip archives of worlds, packs and sounds. Entry names are read in the given charset ("GBK" for
 * archives made on Chinese systems; "" for UTF-8).
 */
public class ZipUtil {

    private static Charset charset(String name) {
        return name == null || name.length() == 0 ? Charset.forName("UTF-8") : Charset.forName(name);
    }

    /**
     * Unpacks the archive into dir and answers the name of its first entry (e.g. "Lake/db/x", whose
     * first part is the world's folder); null for an empty archive.
     */
    public static String unzip(String zipPath, String dir, String charsetName) throws IOException {
        File root = new File(dir);
        String rootPath = root.getCanonicalPath() + File.separator;
        String first = null;
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath), charset(charsetName));
        try {
            ZipEntry entry;
            byte[] buf = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                if (first == null) {
                    first = entry.getName();
                }
                File out = new File(root, entry.getName());
                if (!out.getCanonicalPath().startsWith(rootPath)) {
                    throw new IOException("entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(out);
                try {
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        os.write(buf, 0, n);
                    }
                } finally {
                    os.close();
                }
            }
        } finally {
            in.close();
        }
        return first;
    }

    /**
     * Unpacks a downloaded world into dir and, when it is imported, marks it as the resource's: a
     * "<resourceId>.yydat" file holding the owner's id in the world's folder. Answers as unzip.
     */
    public static String unzipWithImport(String zipPath, String dir, String charsetName, boolean imported,
                                         Long resourceId, long ownerId, String worldsPath) throws IOException {
        String first = unzip(zipPath, dir, charsetName);
        if (imported && first != null && resourceId != null) {
            String folder = first.startsWith("/") ? first.substring(1) : first;
            int slash = folder.indexOf('/');
            File world = new File(dir, slash > 0 ? folder.substring(0, slash) : folder);
            if (world.isDirectory()) {
                FileUtil.writeFile(new File(world, resourceId + ".yydat"), String.valueOf(ownerId), false);
            }
        }
        return first;
    }

    /** Packs the folder (or file) into zip, its entries under the folder's name. */
    public static void zip(File source, File zip, String comment) throws IOException {
        zipExcluding(source, zip, comment);
    }

    /** Like zip, leaving out the files and folders with the given names. */
    public static void zipExcluding(File source, File zip, String comment, String... excluded) throws IOException {
        List<String> skip = Arrays.asList(excluded);
        zip.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        try {
            if (comment != null && comment.length() > 0) {
                out.setComment(comment);
            }
            add(out, source, source.getName(), skip);
        } finally {
            out.close();
        }
    }

    private static void add(ZipOutputStream out, File file, String name, List<String> skip) throws IOException {
        if (skip.contains(file.getName())) {
            return;
        }
        if (file.isDirectory()) {
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    add(out, child, name + "/" + child.getName(), skip);
                }
            }
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        out.closeEntry();
    }

    /**
     * Packs a world's folder (levelDir) into "<its name>.zip" in the worlds folder (worldsPath, as
     * GameWorldManager.getWorldsPath gives it: under the external storage), marked first, as
     * unzipWithImport marks a world, as the resource's when resourceId is above 0.
     * Answers the zip's path, null when the folder is missing or could not be packed.
     */
    public static String zipLevel(String levelDir, long resourceId, long ownerId, String worldsPath) {
        File world = levelDir == null ? null : new File(levelDir);
        if (world == null || !world.isDirectory()) {
            return null;
        }
        try {
            if (resourceId > 0) {
                FileUtil.writeFile(new File(world, resourceId + ".yydat"), String.valueOf(ownerId), false);
            }
            File zip = new File(new File(android.os.Environment.getExternalStorageDirectory(), worldsPath), world.getName() + ".zip");
            zip(world, zip, "");
            return zip.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
