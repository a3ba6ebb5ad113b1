/*
 * Encrypts the JSON files of a pack directory in place. encrypt collects every file under the
 * directory whose path ends in "json" through the recursive getDirFilesList, and reads each one
 * with readFileAll. It then renames the file to the same path plus "-mc", leaves "{}" at the old
 * path, and writes the LauncherMiscUtil ciphertext into the "-mc" file. A pack_manifest.json-mc
 * file marks a pack as already processed.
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

public class AddonsUtil {
	private static final String TAG="AddOnsUtil";
    public static enum AddOnsType {
    	ADD_ONS_TYPE_BEHAVIOR,
    	ADD_ONS_TYPE_RESOURCE};
 
	public static boolean encrypt(long uid, String AddonsDir,
			int isexclusive, int isfree, int pack_version, AddOnsType type,
			byte[] unlock_key){

		// The key must be exactly 16 bytes; anything else, including null, fails before any file
		// is touched.
		if ((unlock_key == null) || (unlock_key.length != 16))
			{
				return false;
			}

					// AddonsDir is joined to the file name with no separator, so it has to be
					// passed with a trailing separator.
					File pack_man= new File(AddonsDir + "pack_manifest.json-mc");
			if (pack_man.exists())
			{
				return true; //! Don't doule encrypt.
			}

			try{
			String partten = "json";
			List<String> lst = getDirFilesList(AddonsDir, partten, true);

			int filecount = lst.size();
			if (filecount > 0)
			{
				for (int i = 0; i < filecount; ++i)
				{

					String filename = lst.get(i);
					String new_filename = filename + "-mc";
					String filecontent = readFileAll(filename);
					File oldpathfile=new File(filename);
					// readFileAll returns "" when a read fails, so an empty result from a
					// non-empty file counts as an error and aborts the whole run through the catch
					// below.
					if (filecontent.length() == 0 && oldpathfile.length() > 0)
						throw new IOException("Cannot read " + filename);

					// The plain file moves to the "-mc" name and a "{}" placeholder takes its
					// place. If the rename fails, no placeholder is written, but non-manifest
					// files still get their "-mc" ciphertext below.
					if(oldpathfile.renameTo(new File(new_filename))){

						FileOutputStream replaceFile = new FileOutputStream(filename);
						
						byte[] replacedata = "{}".getBytes();
						
						replaceFile.write(replacedata, 0,replacedata.length);
						replaceFile.close();
						
					}
					
					// The manifest is only renamed, so its "-mc" copy keeps the plain content and
					// is what the early return finds on a later call.
					if (!filename.contains("pack_manifest.json"))
					{
						FileOutputStream newfile = new FileOutputStream(new_filename);
						byte[] enc=LauncherMiscUtil.encryptMapData(filecontent.getBytes(), unlock_key);
								
						newfile.write(enc);
						newfile.close();						
					}
				}
			}
		}
		catch (Exception e)
		{
			// Files converted before the failure stay converted; false is returned without undoing
			// them.
			Log.d(TAG,e.toString());
			return false;
		}
			return true;
		}
	
	/**
	 * Collects the paths of regular files whose path ends with Extension. When isRecursion is set,
	 * it also descends into subdirectories whose path has no "/.". An exception in a directory,
	 * such as a null listing or an Extension longer than a path, is logged and the paths gathered
	 * so far are returned.
	 */
	public static List<String> getDirFilesList(String Path,String Extension,boolean isRecursion){
		List<String> lstFile = new ArrayList<String>();
		try {
			File dir = new File(Path);
			File[] files = dir.listFiles();

			for (int i=0;i<files.length;i++){
				File f = files[i];
				if(f.isFile()){
					if(f.getPath().substring(f.getPath().length() - Extension.length()).equals(Extension)){ //判断扩展名
						lstFile.add(f.getPath());
					}
				}
				else if (isRecursion&&f.isDirectory()&&(f.getPath().indexOf("/.") == -1)){
					List<String> listDir = getDirFilesList(f.getPath(),Extension,isRecursion);
					lstFile.addAll(listDir);
				}
			}
		} catch (Exception e) {
			Log.d("FileUtil","GetDirFilesList error: "+e.toString());
		}
		return lstFile;
	}
			
	/**
	 * Reads the whole file as default-charset characters, 1024 at a time. On an IOException it
	 * logs and returns "", which looks the same as an empty file.
	 */
	public static String readFileAll(String path) {
		 String ret = "";
		 FileReader inRead = null;
		 int len;
		 try {
			 inRead = new FileReader(path);
			 char[] inBuffer = new char[1024];
			 StringBuilder strBuilder = new StringBuilder();
			 while (true) {
				 len = inRead.read(inBuffer);
				 if (-1 == len) break;
				 strBuilder.append(inBuffer, 0, len);
			 }
			 ret = strBuilder.toString();
			 return ret;
		 } catch (IOException e) {
			 Log.w("FileUtil", e.toString());
		 } finally {
			 if (null != inRead)
				 try {
					 inRead.close();
				 } catch (IOException e) {
					 Log.w("FileUtil", "close File error: "+e.toString());
				 }
		 }
		 return ret;
	 }

	/**
	 * Builds length characters drawn uniformly from the 62 digits and ASCII letters. A null random
	 * gets a fresh Random, and a length of 0 or less gives "".
	 */
	protected static String randFileName(int length, Random random) {
		 if (null == random) random = new Random();
		 String str = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		 int strLen = str.length();
		 char chr;
		 StringBuilder strBuilder = new StringBuilder();
		 for (int i = 0; i < length; i++) {
		 chr = str.charAt(random.nextInt(strLen));
		 strBuilder.append(chr);
		 }
		 return strBuilder.toString();
	 }
}
