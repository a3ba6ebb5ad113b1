package com.selbezo.pesdk.mcfloat.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * File helpers that DES-transform files with a key built from LIB_KEY, and that load the native
 * library shipped in assets.
 */
public class DuowanSdkUtil {
	public static String LIB_KEY = "LIB_KEY_PLACEHOLDER";
	private static boolean loaded = false;
	
	private static String copyToFile(InputStream sourceStream, File targetFile) {
		 byte[] buffer;
		 FileOutputStream fo = null;
		 try {
			 int length = sourceStream.available();
			 fo = new FileOutputStream(targetFile);
			 buffer = new byte[Math.max(length, 8192)];
			 int read;
			 while((read = sourceStream.read(buffer)) != -1){
				 fo.write(buffer, 0, read);
			 }
			 sourceStream.close();
		 }catch(Exception e){
			 e.printStackTrace();
		 }finally{
			 if(fo!=null){
				 try {
					fo.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			 }
		 }
		 return targetFile.getAbsolutePath();
	}
	
	/**
	 * Mode is Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE; every failure is only printed and the
	 * target path is still returned.
	 */
	private static String transformToFile(InputStream sourceStream, File targetFile, int transformMode) {
		 FileOutputStream fo = null;
		 try {
			 int length = sourceStream.available();
			 fo = new FileOutputStream(targetFile);
			 Key key = buildDesKey();
			 // Plain "DES" leaves mode and padding to the provider default, so both directions
			 // must run on the same provider.
			 Cipher cipher = Cipher.getInstance("DES");
			 cipher.init(transformMode, key);
			 byte[] buffer = new byte[Math.max(length, 8192)];

			 int read;
			 while((read = sourceStream.read(buffer)) != -1) {
				byte[] readBytes = cipher.update(buffer, 0, read);
				if (readBytes != null) {
					fo.write(readBytes);
				}
			 }
			 fo.write(cipher.doFinal());
			 sourceStream.close();
			 fo.close();
		 } catch (NoSuchAlgorithmException e) {
			 e.printStackTrace();
		 } catch (NoSuchPaddingException e) {
			 e.printStackTrace();
		 } catch (UnsupportedEncodingException e) {
			 e.printStackTrace();
		 } catch (InvalidKeyException e) {
			 e.printStackTrace();
		 } catch (IllegalBlockSizeException e) {
			 e.printStackTrace();
		 } catch (BadPaddingException e) {
			 e.printStackTrace();
		 } catch (Exception e) {
			 e.printStackTrace();
		 } finally {
			 try {
				 sourceStream.close();
			 } catch (IOException e) {
				 e.printStackTrace();
			 }
			 if(fo!=null){
				 try {
					 fo.close();
				 } catch (IOException e) {
					 e.printStackTrace();
				 }
			 }
		 }

		 return targetFile.getAbsolutePath();
	}
	
	private static String transformToFile(InputStream sourceStream, String targetPath, int transformMode) {
		File targetFile = new File(targetPath);
		return transformToFile(sourceStream, targetFile, transformMode);
	}

	// DES key built from the first 8 bytes of LIB_KEY, zero-padded
	private static Key buildDesKey() {
		 // Example: a 5-byte key gives those 5 bytes plus 3 zero bytes; bytes after the eighth are
		 // ignored.
		 byte[] keyBytes = LIB_KEY.getBytes();
		 int index = 0;
		 byte[] code = new byte[8];
		 while(index < keyBytes.length && index < 8){
			 code[index] = keyBytes[index];
			 index++;
		 }
		 Key key = new SecretKeySpec(code, "DES");
		 return key;
	}
	
	/**
	 * Writes beside the source as "<path>.d"; only a missing file or a directory throws.
	 */
	public static String decrypt(String filePath) throws FileNotFoundException {
		 File sourceFile = new File(filePath);
		 if(!sourceFile.exists() || sourceFile.isDirectory()) {
			 throw new FileNotFoundException(filePath);
		 }
		 String targetPath = sourceFile.getAbsolutePath() + ".d";
		 return transformToFile(new FileInputStream(sourceFile), targetPath, Cipher.DECRYPT_MODE);
	}
	
	/**
	 * Writes beside the source as "<path>.m"; only a missing file or a directory throws.
	 */
	public static String encrypt(String filePath) throws FileNotFoundException {
		 File sourceFile = new File(filePath);
		 if(!sourceFile.exists() || sourceFile.isDirectory()) {
			 throw new FileNotFoundException(filePath);
		 }
		 String targetPath = sourceFile.getAbsolutePath() + ".m";
		 return transformToFile(new FileInputStream(sourceFile), targetPath, Cipher.ENCRYPT_MODE);
	}
	
	// Copies the native library out of the assets, loads it and then deletes the copy
	public final static void loadLibrary(Context context) throws Exception {
		File targetFile = new File(context.getDir("libs", Context.MODE_PRIVATE), "libdwsdk.so");
		if(targetFile.exists()) {
			targetFile.delete();
		}
		AssetManager assetManager = context.getAssets();
		InputStream is = assetManager.open("data.dat");
		// Copy errors are swallowed, so a failed copy shows up only as the load failure below.
		copyToFile(is, targetFile);
		try {
			System.load(targetFile.getAbsolutePath());
		} catch(Throwable e) {
			throw new Exception("Fail to load acme sdk library!(" + targetFile.getAbsolutePath() + ")", e);
		} finally {
			// Runs on success too; a loaded library stays mapped after its file is deleted.
			Thread.sleep(300);
			targetFile.delete();
		}
	}
	
	public final static void loadLibrary2(Context context) {	
		// Resolves "dwsdk" to libdwsdk.so in the app's native library directory.
		System.loadLibrary("dwsdk");
	}
	
}
