/*
 * Detects an image file's format from its leading bytes: getImageType reads the first two bytes
 * through readFileHeaderHex, which hex-encodes them with bytesToHex, and matches that text against
 * per-format signatures. One prefix needs a second 12-byte read and a regex check before it is
 * accepted; a failed read or unmatched prefix gives NONE.
 */
package com.selbezo.util;

import java.io.FileInputStream;
import java.io.IOException;

public class ImageTypeUtil {
	public static enum ImageType {
		JPEG, PNG, TIFF, GIF, BMP, WEBP, NONE
	}

	/**
	 * Emits two uppercase, zero-padded hex digits per byte, e.g. {0x0A, 0xFF} gives "0AFF"; null
	 * or empty input gives null.
	 */
	private static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		if(bytes == null || bytes.length <= 0) {
			return null;
		}

		for (int i = 0; i < bytes.length; i++) {
			int v = bytes[i] & 0xFF;
			String hv = Integer.toHexString(v).toUpperCase();
			if (hv.length() < 2) {
				sb.append(0);
			}

			sb.append(hv);
		}
		return sb.toString();
	}

	private static String readFileHeaderHex(String filePath, int startIndex, int length) {
		FileInputStream fileInputStream = null;
		byte[] bytes = null;
		try {
			fileInputStream = new FileInputStream(filePath);
			bytes = new byte[length];
			// One read fills at most length bytes; if the file is shorter, the remaining array
			// bytes stay zero and encode as 00.
			fileInputStream.read(bytes, startIndex, length);
			return bytesToHex(bytes);
		} catch (Exception ex) {
			return null;
		} finally {
			if(fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static ImageType getImageType(String filePath) {
		try {
			String hexString = readFileHeaderHex(filePath, 0, 2);
			if(hexString == null) {
				return ImageType.NONE;
			}

			if (hexString.equalsIgnoreCase("FFD8")) {
				return ImageType.JPEG;
			}
			else if (hexString.equalsIgnoreCase("8950")) {
				return ImageType.PNG;
			}
			else if (hexString.equalsIgnoreCase("4749")) {
				return ImageType.GIF;
			}
			else if (hexString.equalsIgnoreCase("4949") || hexString.equalsIgnoreCase("4d4d")) {
				return ImageType.TIFF;
			}
			else if (hexString.equalsIgnoreCase("424D")) {
				return ImageType.BMP;
			}
			else if (hexString.equalsIgnoreCase("5249")) {
				hexString = readFileHeaderHex(filePath, 0, 12);
				if(hexString == null) {
					return ImageType.NONE;
				}

				// Accepts only when the match consumes all 24 hex digits, so the header must start
				// with the first literal and end with the second.
				if (hexString.replaceFirst("52494646\\w+57454250", "").equalsIgnoreCase("")) {
					return ImageType.WEBP;
				}
				else {
					return ImageType.NONE;
				}
			}
			else return ImageType.NONE;
		}
		catch (Exception ex) {
			return ImageType.NONE;
		}
	}
}
