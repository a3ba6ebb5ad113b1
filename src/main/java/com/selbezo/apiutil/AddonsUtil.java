/*
 * Converts every file whose path ends in "json" under a directory tree into an encrypted form, in
 * place. encrypt collects the paths with getDirFilesList and reads each one with readFileAll. It
 * then renames the file to the same path plus "-mc", writes "{}" back to the original path and
 * overwrites the renamed file with the bytes from LauncherMiscUtil.encryptMapData. The manifest is
 * only renamed and blanked, so its "-mc" copy keeps plain text, and the existence of that copy
 * marks the directory as done on later calls. randFileName stands apart from this flow.
 */
package com.selbezo.apiutil;

import android.util.Log;

import com.selbezo.pesdk.util.LauncherMiscUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AddonsUtil
{
    public static enum AddOnsType
    {
        ADD_ONS_TYPE_BEHAVIOR,
        ADD_ONS_TYPE_RESOURCE,
    }


    private static final String TAG = "AddOnsUtil";

    /**
     * Returns false for a key that isn't exactly 16 bytes or for any exception during the walk. It
     * returns true when the directory is already marked as done or when every found file was
     * processed, including when none were found. content_dir is joined to file names with no
     * separator, so it must end with one for the paths to resolve inside it.
     */
    public static boolean encrypt(final long addOnsID, String content_dir,
                                  final int ver_major, final int ver_minor, final int ver_micro,
                                  final AddOnsType addOnsType, final byte[] key)
    {
        if (key == null || key.length != 16)
        {
            return false;
        }

        // Only the manifest's "-mc" copy serves as the marker, so a directory without a
        // pack_manifest.json is processed again on every call.
        if (new File(content_dir + "pack_manifest.json-mc").exists())
        {
            // 已经加密过了 不需要再加密
            return true;
        }

        try
        {
            // 读取数据 重命名  用空json code 写入源文件 再把加密数据写入重命名后的文件
            List<String> filePathArray = getDirFilesList(content_dir, "json", true);
            int arraySize = filePathArray.size();
            if (arraySize > 0)
            {
                for (int i = 0; i < arraySize; i++)
                {
                    //---read
                    String curJsonPath = filePathArray.get(i);
                    String curJsonPathMc = curJsonPath + "-mc";

                    String data = readFileAll(curJsonPath);
                    // readFileAll returns "" on failure, so an empty result from a non-empty file
                    // means the read failed. A truly empty file passes this check and is encrypted
                    // as zero bytes of data.
                    if (data.length() == 0 && new File(curJsonPath).length() > 0)
                    {
                        throw new IOException("read failed: " + curJsonPath);
                    }

                    // If the rename fails, the original keeps its content, yet the encrypted bytes
                    // below are still written to the "-mc" path.
                    if ((new File(curJsonPath)).renameTo(new File(curJsonPathMc)))
                    {
                        //---write
                        byte[] outputStream = "{}".getBytes();
                        java.io.FileOutputStream out = new java.io.FileOutputStream(curJsonPath);
                        out.write(outputStream, 0, outputStream.length);
                        out.close();
                    }

                    // 加密写入
                    if (!curJsonPath.contains("pack_manifest.json"))
                    {
                        java.io.FileOutputStream fos = new java.io.FileOutputStream(curJsonPathMc);
                        byte[] outData = LauncherMiscUtil.encryptMapData(data.getBytes(), key);
                        fos.write(outData);
                        fos.close();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Files handled before the exception stay converted; nothing is rolled back.
            Log.d(TAG, ex.toString());
            return false;
        }

        return true;
    }

    // 递归获取目录下以指定后缀结尾的文件路径（跳过隐藏目录）
    public static List<String> getDirFilesList(String dir_path, String file_exclusion, boolean cs)
    {
        List<String> dir_path_array = new ArrayList<String>();
        try
        {
            // listFiles returns null when dir_path is not a readable directory, so files.length
            // throws and the catch yields an empty list. An error partway through keeps whatever
            // was gathered so far.
            File[] files = new File(dir_path).listFiles();
            for (int i = 0; i < files.length; i++)
            {
                File f = files[i];
                if (f.isFile())
                {
                    String str = f.getPath();
                    // Compares the last file_exclusion.length() characters of the path, so "json"
                    // matches "a.json" and also "a.xjson". cs is only passed down the recursion.
                    str = str.substring(str.length() - file_exclusion.length());
                    if (str.equals(file_exclusion))
                        dir_path_array.add(f.getPath());
                }
                else if (f.isDirectory() == true)
                {
                    // Skips any directory whose path contains "/.", such as hidden directories.
                    if (f.getPath().indexOf("/.") == -1)
                        dir_path_array.addAll(getDirFilesList(f.getPath(), file_exclusion, cs));
                }
            }
        }
        catch (Exception ex)
        {
            Log.d("FileUtil", "GetDirFilesList error: " + ex.toString());
        }
        return dir_path_array;
    }
    // 获得指定长度的随机字符串
    protected static String randFileName(int count, Random _r)
    {
        if (_r == null)
        {
            _r = new Random();
        }
        // Builds count characters, each drawn uniformly from these 62, so count 0 gives "".
        final String source = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++)
        {
            char ch = source.charAt(_r.nextInt(source.length()));
            sb.append(ch);
        }
        return sb.toString();
    }

    // 读取文件（读取文本文件）
    // 成功时返回文件内容，失败时返回空字符串。
    public static String readFileAll(String sFileName)
    {
        FileReader fileReader = null;
        try
        {
            // FileReader decodes with the platform default charset. The file is read in 1024-char
            // chunks until read returns -1.
            fileReader = new FileReader(sFileName);
            char[] buffer = new char[1024];
            StringBuilder builder = new StringBuilder();
            int readSize = 0;
            while (true)
            {
                readSize = fileReader.read(buffer);
                if (-1 == readSize)
                {
                    break;
                }
                builder.append(buffer, 0, readSize);
            }
            return builder.toString();
        }
        catch (IOException io)
        {
            Log.w("FileUtil", io.toString());
        }
        finally
        {
            if (null != fileReader)
            {
                try
                {
                    fileReader.close();
                    fileReader = null;
                }
                catch (IOException ioInner)
                {
                    Log.w("FileUtil", "close File error: " + ioInner.toString());
                }
            }
        }

        // Reached only after an IOException, so a failed read and an empty file give the same
        // result.
        return "";
    }
}
