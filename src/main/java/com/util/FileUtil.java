/*
 * Reads whole files into byte arrays or strings, opens buffered file streams, and collects file
 * paths by extension under a directory. I/O failures are caught and logged, so callers get null,
 * an empty string or partial data rather than an exception.
 */
package com.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {
    /**
     * 读文件数据
     */
    public static byte[] readFileAllByByte(String filename) {
        InputStream stream = null;
        ByteArrayOutputStream bos = null;

        try {
            stream = new FileInputStream(new File(filename));
            bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // The loop stops when read returns -1 at end of file. If a read fails midway, the
            // bytes gathered so far are still returned.
            int count = stream.read(buffer);
            while (count > 0) {
                bos.write(buffer, 0, count);
                count = stream.read(buffer);
            }
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            // Closing a ByteArrayOutputStream has no effect, so toByteArray below still works
            // afterwards.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                }
            }

            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }

        // 文件打开失败时没有输出流
        return bos != null ? bos.toByteArray() : null;
    }

    /**
     * 读文件数据
     */
    public static String readFileAll(String filename) {
        String result = "";
        FileReader fr = null;
        try {
            // FileReader decodes with the platform default charset.
            fr = new FileReader(filename);
            char[] chars = new char[1024];
            StringBuilder file = new StringBuilder();
            while (true) {
                int len = fr.read(chars);
                if (-1 == len) {
                    break;
                }
                file.append(chars, 0, len);
            }
            // The result is assigned only after the whole file is read, so a read error midway
            // leaves an empty string, the same as a missing file.
            result = file.toString();
        } catch (IOException e) {
            Log.w("FileUtil", e.toString());
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    Log.w("FileUtil", "close File error: " + e.toString());
                }
            }
        }
        return result;
    }

    /**
     * 获取目录中指定扩展名的文件列表，isRecursion 为 true 时会进入子目录（跳过以.开头的目录）
     */
    public static List<String> GetDirFilesList(String path, String extension, boolean isRecursion) {
        List<String> lstFile = new ArrayList<>();
        File dirFiles;
        try {
            dirFiles = new File(path);
            // listFiles gives null for a path that is not a readable directory. The exception that
            // follows is caught, and an empty list is returned.
            File[] files = dirFiles.listFiles();
            for (int i = 0; i < files.length; i++) {
                File f = files[i];

                if (f.isFile()) {
                    // The suffix match is case-sensitive: ".txt" accepts "a.txt" but not "a.TXT",
                    // and an empty extension accepts every file. An extension longer than the path
                    // throws, which ends the scan of this directory with whatever was collected so
                    // far.
                    if (!f.getPath().substring(f.getPath().length() - extension.length()).equals(extension)) {
                        continue;
                    }
                    lstFile.add(f.getPath());

                } else if (isRecursion && f.isDirectory() && f.getPath().indexOf("/.") == -1) {
                    List<String> listDir = GetDirFilesList(f.getPath(), extension, isRecursion);
                    lstFile.addAll(listDir);
                }
            }
        } catch (Exception ex) {
            Log.d("FileUtil", "GetDirFilesList error: " + ex.toString());
        }


        return lstFile;
    }

    /**
     * 以流的方式读取指定文件
     */
    public static InputStream getRegularInputStream(String filePath) {
        File file = new File(filePath);

        InputStream stream = null;

        try {
            stream = new BufferedInputStream(new FileInputStream(file));

        } catch (Exception e) {
            e.printStackTrace();

        }

        // The result is null when the file cannot be opened. Otherwise the caller owns the stream
        // and must close it.
        return stream;
    }
}
