/*
 * Loads a native library shipped as an app asset, and converts files with DES using a key built
 * from a string field. loadLibrary copies the asset through transitPlain into an app-private
 * directory, loads it and deletes the copy. encrypt and decrypt check the source file, then hand a
 * stream and a suffixed destination to transit, which builds the key with getKey. Both copy
 * helpers size their buffer from available(), print exceptions instead of throwing them, and
 * return the destination path either way.
 */
package com.selbezo.pesdk.mcfloat.util;

import android.content.Context;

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

public class DuowanSdkUtil {
	private static boolean isLibLoaded = false;

	/**
	 * getKey reads this public field on every call, so changing it changes the key for all later
	 * encrypt and decrypt calls.
	 */
	public static String LIB_KEY = "duowanSdk";
	private static final String LIB_SRC_NAME = "data.dat";
	private static final String LIB_DIR = "mctools/lib";
	private static final String LIB_FILE_NAME = "libdwsdk.so";
	private static final String LIB_NAME = "dwsdk";

	/**
	 * Copies the bundled library out of the assets into a private dir,
	 * loads it and removes the copy again.
	 */
	public static final void loadLibrary(Context cxt) throws Exception {
		// System.load takes an absolute path, so the asset must first exist as a file in this
		// directory.
		File privateDir = cxt.getDir("libs", Context.MODE_PRIVATE);
		File libFile = new File(privateDir, LIB_FILE_NAME);
		if (libFile.exists()) {
			libFile.delete();
		}
		// transitPlain closes this stream after copying; copy errors there are only printed, not
		// thrown.
		InputStream is = cxt.getAssets().open(LIB_SRC_NAME);
		transitPlain(is, libFile);
		try {
			System.load(libFile.getAbsolutePath());
		} catch (Throwable t) {
			// Any Throwable from loading is rewrapped as a checked Exception carrying the path and
			// the original cause.
			throw new Exception("Fail to load duowan sdk library!("
					+ libFile.getAbsolutePath() + ")", t);
		} finally {
			// Runs whether loading succeeded or failed, so the copy is deleted in both cases,
			// after the pause.
			Thread.sleep(300);
			libFile.delete();
		}
	}

	public static final void loadLibrary2(Context cxt) throws Exception {
		// Uses the platform's native-library search path instead of the asset copy; the literal
		// matches LIB_NAME.
		System.loadLibrary("dwsdk");
	}

	/**
	 * Takes the first 8 bytes of LIB_KEY in the default charset, zero-padding shorter input. For
	 * example, "abcdefghij" keeps "abcdefgh" and drops "ij".
	 */
	private static Key getKey() throws Exception {
		byte[] keyBytesSrc = LIB_KEY.getBytes();
		byte[] keyBytes = new byte[8];
		for (int i = 0; i < keyBytesSrc.length && i < keyBytes.length; i++) {
			keyBytes[i] = keyBytesSrc[i];
		}
		return new SecretKeySpec(keyBytes, "DES");
	}

	public static String encrypt(String source) throws Exception {
		File srcFile = new File(source);
		if (!srcFile.exists() || srcFile.isDirectory()) {
			throw new FileNotFoundException(source);
		}
		// For example, "a.txt" becomes "<absolute path>/a.txt.m", next to the source file.
		String destPath = srcFile.getAbsolutePath() + ".m";
		return transit(new FileInputStream(srcFile), destPath,
				Cipher.ENCRYPT_MODE);
	}

	public static String decrypt(String source) throws Exception {
		File srcFile = new File(source);
		if (!srcFile.exists() || srcFile.isDirectory()) {
			throw new FileNotFoundException(source);
		}
		// Decryption writes a sibling file ending in ".d", so the source is never overwritten.
		String destPath = srcFile.getAbsolutePath() + ".d";
		return transit(new FileInputStream(srcFile), destPath,
				Cipher.DECRYPT_MODE);
	}

	private static String transit(InputStream is, String destPath,
			int cipherMode) {
		return transit(is, new File(destPath), cipherMode);
	}

	private static String transit(InputStream is, File destFile, int cipherMode) {
		try {
			// Each read is passed to its own doFinal call, so every chunk is a separate cipher
			// operation.
			int fileSize = is.available();
			FileOutputStream fos = new FileOutputStream(destFile);
			Key key = getKey();
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(cipherMode, key);
			byte[] buf = new byte[fileSize];
			byte[] bufn = null;
			while ((is.read(buf)) != -1) {
				bufn = cipher.doFinal(buf);
				fos.write(bufn);
			}
			is.close();
			fos.close();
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
		}
		// Reached even after a caught exception, so the returned path does not show whether the
		// conversion succeeded.
		return destFile.getAbsolutePath();
	}

	private static String transitPlain(InputStream is, File destFile) {
		FileOutputStream fos = null;
		try {
			int fileSize = is.available();
			fos = new FileOutputStream(destFile);
			byte[] buf = new byte[fileSize];
			while ((is.read(buf)) != -1) {
				fos.write(buf);
			}
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return destFile.getAbsolutePath();
	}
}
