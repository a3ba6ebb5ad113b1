/*
 * Writes files into ZIP archives with deflate compression. The private write copies one file into
 * a new entry under the given name, in 32 KB chunks. The public overloads name each entry after
 * the file alone, either into a stream the caller owns or into a new archive file whose streams
 * are closed at the end. zipFile walks a directory tree recursively and builds slash-separated
 * entry paths from the given prefix.
 */
package com.selbezo.pesdk.archive.io.zip;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipFileWriter {
    public static void write(File file, ZipOutputStream zos) throws IOException {
        write(file, file.getName(), zos);
    }
    /**
     * The caller must keep zos open. The entry is closed only after the whole file has been
     * copied, and the input file is closed even if reading fails.
     */
    private static void write(File file, String name, ZipOutputStream zos) throws IOException {
        //添加一个ZIP进入口（文件写入流程）
        zos.putNextEntry(new ZipEntry(name));
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            byte[] buffer = new byte[32*1024];
            int length;
            while ((length = fis.read(buffer)) != -1) {
                zos.write(buffer, 0, length);
            }
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
        zos.closeEntry();
    }
    public static void write(File[] files, File zip) throws IOException {
        ZipOutputStream zos = null;
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(zip);
            bos = new BufferedOutputStream(fos, 32*1024);
            zos = new ZipOutputStream(bos);
            zos.setLevel(Deflater.DEFAULT_COMPRESSION); // 设置压缩级别
            zos.setMethod(Deflater.DEFLATED);

            // Each entry is named by its file name alone, so the files must have distinct names,
            // because ZipOutputStream rejects a duplicate entry name with an exception.
            for (File file : files) {
                write(file, zos);
            }
        }
        finally{
            // Closing zos also closes bos and fos, so the later closes change nothing. A close
            // error is passed on to the caller.
            try{
                if (zos != null) {
                    zos.close();
                }
                if (bos != null) {
                    bos.close();
                }
                if (fos != null) {
                    fos.close();
                }
			}catch(IOException e){ throw e; }
        }
    }
    public static void zipFile(ZipOutputStream zipOut,File file,String dir, boolean isAll){
        try{
            // On the top-level call, a directory adds its own name to dir and clears isAll so that
            // deeper calls keep the full path, while a plain file uses just its name. For example,
            // dir "" with folder "a" holding "b.txt" gives dir "a", then "a/", then the entry
            // "a/b.txt".
            if(isAll){
                if (file.isDirectory()) {
                    zipOut.putNextEntry(new ZipEntry("/"));
                    dir = dir + file.getName();
                    isAll=false;
                } else {
                    dir = file.getName();
                }
            }

            if(!file.isDirectory()){
                // ZIP的写入流程
                write(file,dir,zipOut);
            }else{
                File[] fileList = file.listFiles();
                dir+="/";
                for(int i=0;i<fileList.length;i++){
                    zipFile(zipOut,fileList[i],dir + fileList[i].getName(),isAll);
                }
            }
        }catch(Exception e){
            System.out.println("zipFile error=="+ e.getMessage());
            e.printStackTrace();
        }

    }
}
