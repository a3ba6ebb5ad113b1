/*
 * AES helpers for strings, byte arrays and files, in CBC mode with the fixed IV_STRING and in the
 * provider's default mode for plain "AES". The file routines store a 10-character header followed
 * by the ciphertext as uppercase hex. encryptCBCFile and dencryptCBCFile form a pair keyed by KEY,
 * encryptECBFile writes the ECB header, and bEncpyt reads a header to tell either kind from plain
 * text. parseByte2HexStr and parseHexStr2Byte convert between ciphertext bytes and the stored hex.
 * Keys are taken as the bytes of a string, so they must be 16, 24 or 32 bytes long or cipher init
 * throws InvalidKeyException.
 */
package com.selbezo.apiutil;

import android.util.Base64;
import android.util.Log;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class HYAESEcrypt
{
	/**
	 * Headers are written one char per byte and compared as 10-character strings; each constant is
	 * exactly 10 characters long.
	 */
	public static final String ENCPYT_FILE_HEADER_ECE = "19311931EE";
	public static final String ENCPYT_FILE_HEADER_CBC = "19311931CB";
	public static final String ENCPYT_FILE_HEADER_ECB = "19311931EC";

	private static final String KEY = "KEY_PLACEHOLDER_";
	/**
	 * CBC needs a 16-byte IV, and this string is 16 ASCII characters. Every CBC call reuses it, so
	 * equal plaintexts under one key give equal ciphertexts.
	 */
	private static final String IV_STRING = "!@#12345ttAbcEfg";

	/**
	 * 加密
	 *
	 * @param sSrc
	 *            需要加密的内容
	 * @param encodingFormat
	 *            密钥
	 * @return Base64 编码的密文
	 */
	public static String encryptCBCBase64(String sSrc, String encodingFormat)
			throws NoSuchPaddingException, NoSuchAlgorithmException,
			InvalidKeyException, UnsupportedEncodingException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException,
			BadPaddingException
	{
		// Key bytes come from the default charset here, while encrypt uses ASCII; for ASCII keys
		// both give the same bytes. PKCS5 padding rounds up to the next multiple of 16, so 20
		// bytes of UTF-8 become 32, and 16 bytes also become 32.
		byte[] raw = sSrc.getBytes("UTF-8");
		SecretKeySpec skeySpec = new SecretKeySpec(encodingFormat.getBytes(),
				"AES");
		IvParameterSpec iv = new IvParameterSpec(IV_STRING.getBytes());
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");// "算法/模式/补码方式"
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
		// Base64.DEFAULT output contains line breaks, which Base64.decode in decryptCBCBase64
		// accepts.
		byte[] encrypted = cipher.doFinal(raw);
		// 此处使用BASE64做转码功能，返回base64编码结果
		return Base64.encodeToString(encrypted, Base64.DEFAULT);

	}

	/**
	 * 解密
	 *
	 * @param sSrc
	 *            Base64 编码的密文
	 * @param encodingFormat
	 *            密钥
	 * @return 解密后的字符串
	 */
	public static String decryptCBCBase64(String sSrc, String encodingFormat)
			throws NoSuchPaddingException, NoSuchAlgorithmException,
			InvalidKeyException, InvalidAlgorithmParameterException,
			UnsupportedEncodingException, IllegalBlockSizeException,
			BadPaddingException
	{
		// Reverses encryptCBCBase64 when given the same key string. A wrong key or damaged input
		// usually surfaces as BadPaddingException.
		byte[] raw = Base64.decode(sSrc, Base64.DEFAULT);

		SecretKeySpec skeySpec = new SecretKeySpec(encodingFormat.getBytes(),
				"AES");
		IvParameterSpec iv = new IvParameterSpec(IV_STRING.getBytes());
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
		byte[] original = cipher.doFinal(raw);

		return new String(original, "UTF-8");
	}

	/**
	 * 加密
	 *
	 * @param sSrc
	 *            需要加密的内容
	 * @param encodingFormat
	 *            密钥
	 * @return 密文
	 */
	public static byte[] encrypt(String sSrc, String encodingFormat)
			throws NoSuchPaddingException, NoSuchAlgorithmException,
			InvalidKeyException, UnsupportedEncodingException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException,
			BadPaddingException
	{
		// Uses the same cipher as encryptCBCBase64 but returns the raw bytes. Called with KEY, it
		// produces what decryptCBC reverses.
		byte[] raw = sSrc.getBytes("UTF-8");
		SecretKeySpec skeySpec = new SecretKeySpec(
				encodingFormat.getBytes("ASCII"), "AES");
		IvParameterSpec iv = new IvParameterSpec(IV_STRING.getBytes("ASCII"));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");// "算法/模式/补码方式"
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
		byte[] encrypted = cipher.doFinal(raw);

		return encrypted;

	}

	/**
	 * 解密
	 *
	 * @param sSrc
	 *            密文
	 * @return 明文
	 */
	public static byte[] decryptCBC(byte[] sSrc) throws NoSuchPaddingException,
			NoSuchAlgorithmException, InvalidKeyException,
			InvalidAlgorithmParameterException, UnsupportedEncodingException,
			IllegalBlockSizeException, BadPaddingException
	{
		// Always uses KEY, so it only reverses data encrypted with KEY, as encryptCBCFile does.
		SecretKeySpec skeySpec = new SecretKeySpec(KEY.getBytes("ASCII"), "AES");
		IvParameterSpec iv = new IvParameterSpec(IV_STRING.getBytes("ASCII"));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
		byte[] original = cipher.doFinal(sSrc);

		return original;
	}

	/**
	 * 文件加密
	 *
	 * @param inputFile
	 *            需要加密的文件
	 * @param outputFile
	 *            加密文件
	 * @return return true or false
	 */
	public static boolean encryptCBCFile(String inputFile, String outputFile)
	{
		FileReader fileReader = null;
		java.io.FileOutputStream out = null;
		try
		{
			// Reads the whole file as text, encrypts its UTF-8 bytes with KEY and hex-encodes
			// them, so 32 cipher bytes become 64 characters. It then writes the header plus the
			// hex to outputFile, replacing any existing content.
			fileReader = new FileReader(inputFile);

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

			// Closed and nulled here so the finally block's closeQuietly skips it. If reading
			// fails first, the finally block closes it instead.
			fileReader.close();
			fileReader = null;

			String afterEnDES = parseByte2HexStr(encrypt(builder.toString(),
					KEY));

			out = new java.io.FileOutputStream(
					outputFile);
			// Each header character is ASCII, so the cast to byte keeps it intact.
			byte[] outputStream = new byte[] {
					(byte) ENCPYT_FILE_HEADER_CBC.charAt(0),
					(byte) ENCPYT_FILE_HEADER_CBC.charAt(1),
					(byte) ENCPYT_FILE_HEADER_CBC.charAt(2),
					(byte) ENCPYT_FILE_HEADER_CBC.charAt(3),
					(byte) ENCPYT_FILE_HEADER_CBC.charAt(4),
					(byte) ENCPYT_FILE_HEADER_CBC.charAt(5),
					(byte) ENCPYT_FILE_HEADER_CBC.charAt(6),
					(byte) ENCPYT_FILE_HEADER_CBC.charAt(7),
					(byte) ENCPYT_FILE_HEADER_CBC.charAt(8),
					(byte) ENCPYT_FILE_HEADER_CBC.charAt(9) };

			out.write(outputStream);
			out.write(afterEnDES.getBytes());
			out.close();
		}
		catch (UnsupportedEncodingException e)
		{
			Log.d("HYAESEcrypt", e.toString());
			return false;
		}
		catch (IOException ie)
		{
			Log.d("HYAESEcrypt", ie.toString());
			return false;
		}
		catch (InvalidAlgorithmParameterException e)
		{
			Log.d("HYAESEcrypt", e.toString());
			return false;
		}
		catch (InvalidKeyException e)
		{
			Log.d("HYAESEcrypt", e.toString());
			return false;
		}
		catch (NoSuchAlgorithmException e)
		{
			Log.d("HYAESEcrypt", e.toString());
			return false;
		}
		catch (BadPaddingException e)
		{
			Log.d("HYAESEcrypt", e.toString());
			return false;
		}
		catch (IllegalBlockSizeException e)
		{
			Log.d("HYAESEcrypt", e.toString());
			return false;
		}
		catch (NoSuchPaddingException e)
		{
			Log.d("HYAESEcrypt", e.toString());
			return false;
		}
		finally
		{
			closeQuietly(fileReader);
			closeQuietly(out);
		}

		return true;
	}

	/**
	 * 文件内容解密
	 *
	 * @param inputFile
	 *            解密文件
	 * @return return string
	 */
	public static String dencryptCBCFile(String inputFile)
	{
		FileReader fileReader = null;
		try
		{
			// Returns "" when the header is not the CBC one, on any caught exception, or when
			// decryption fails. Otherwise it returns the plaintext decoded as UTF-8, which matches
			// how encryptCBCFile encoded it.
			fileReader = new FileReader(inputFile);

			char[] buffer = new char[1024];
			StringBuilder builder = new StringBuilder();
			int readSize = 0;
			readSize = fileReader.read(buffer, 0, 10);
			// Appends 10 chars whatever read returned. For a shorter file the unfilled slots stay
			// as zero chars, so the comparison fails and "" is returned.
			builder.append(buffer, 0, 10);
			if (!builder.toString().equals(ENCPYT_FILE_HEADER_CBC))
			{
				return "";
			}

			System.out.println("HUYA AES encrypt, then decrypt");
			// Everything after the header is taken as the hex body.
			builder = new StringBuilder();
			while (true)
			{
				readSize = fileReader.read(buffer);
				if (-1 == readSize)
				{
					break;
				}

				builder.append(buffer, 0, readSize);
			}

			fileReader.close();
			fileReader = null;

			// A non-hex character makes parseHexStr2Byte throw NumberFormatException, which none
			// of the catches below handles.
			byte[] afterDeEnDES = decryptCBC(parseHexStr2Byte(builder
					.toString()));

			return new String(afterDeEnDES, "UTF-8");

		}
		catch (UnsupportedEncodingException e)
		{
			Log.d("HYAESEcrypt", e.toString());
			return "";
		}
		catch (IOException ie)
		{
			Log.d("HYAESEcrypt", ie.toString());
			return "";
		}
		catch (InvalidAlgorithmParameterException e)
		{
			Log.d("HYAESEcrypt", e.toString());
			return "";
		}
		catch (InvalidKeyException e)
		{
			Log.d("HYAESEcrypt", e.toString());
			return "";
		}
		catch (NoSuchAlgorithmException e)
		{
			Log.d("HYAESEcrypt", e.toString());
			return "";
		}
		catch (BadPaddingException e)
		{
			Log.d("HYAESEcrypt", e.toString());
			return "";
		}
		catch (IllegalBlockSizeException e)
		{
			Log.d("HYAESEcrypt", e.toString());
			return "";
		}
		catch (NoSuchPaddingException e)
		{
			Log.d("HYAESEcrypt", e.toString());
			return "";
		}
		finally
		{
			closeQuietly(fileReader);
		}
	}

	/**
	 * Lets the finally blocks close streams that may be null or already closed, logging an error
	 * instead of throwing.
	 */
	private static void closeQuietly(Closeable c)
	{
		if (c == null)
			return;
		try
		{
			c.close();
		}
		catch (IOException e)
		{
			Log.d("HYAESEcrypt", e.toString());
		}
	}

	/**
	 * 二进制数组（类似二进制文件）转换十六进制字符串
	 *
	 * @param buf
	 *            buf
	 * @return return String
	 */
	public static String parseByte2HexStr(byte buf[])
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < buf.length; i++)
		{
			// Masking with 0xFF makes each byte unsigned: -1 gives "ff", and 10 gives "a", padded
			// to "0a". Upper-casing turns {-1, 10} into "FF0A".
			String hex = Integer.toHexString(buf[i] & 0xFF);
			if (hex.length() == 1)
			{
				hex = '0' + hex;
			}
			sb.append(hex.toUpperCase());
		}
		return sb.toString();
	}

	/**
	 * 16进制字符串转byte[](16进制格式)
	 *
	 * @param hexStr
	 *            hexStr
	 * @return return byte[]
	 */
	public static byte[] parseHexStr2Byte(String hexStr)
	{
		// Returns null for an empty string, and a trailing odd character is dropped: "0A1F" gives
		// {10, 31}, "0A1" gives {10}. "FF" is 15*16+15 = 255, stored as byte -1.
		if (hexStr.length() < 1)
			return null;
		byte[] result = new byte[hexStr.length() / 2];
		for (int i = 0; i < hexStr.length() / 2; i++)
		{
			int high = Integer.parseInt(hexStr.substring(i * 2, i * 2 + 1), 16);
			int low = Integer.parseInt(hexStr.substring(i * 2 + 1, i * 2 + 2),
					16);
			result[i] = (byte) (high * 16 + low);
		}
		return result;
	}

	/**
	 * 判断文件是否已经加密<br>
	 * True: 加密过，False: 未加密
	 *
	 * @param fileReader
	 *            fileReader
	 * @return return boolean
	 */
	public static boolean bEncpyt(Reader fileReader)
	{
		try
		{
			char[] buffer = new char[1024];
			StringBuilder builder = new StringBuilder();
			// Consumes the first 10 chars of the caller's reader and leaves it positioned after
			// them. Only the CBC and ECB headers count, and a shorter input fails the comparison
			// as in dencryptCBCFile.
			fileReader.read(buffer, 0, 10);
			builder.append(buffer, 0, 10);
			if (builder.toString().equals(ENCPYT_FILE_HEADER_CBC)
					|| builder.toString().equals(ENCPYT_FILE_HEADER_ECB))
				return true;
		}
		catch (IOException ie)
		{
			Log.d("HYAes", ie.toString());
			return false;
		}

		return false;
	}

	/**
	 * 加密
	 *
	 * @param content
	 *            需要加密的内容
	 * @return return byte[]
	 */
	public static byte[] encryptECB(String content)
	{
		try
		{
			// Uses the provider's default mode and padding for plain "AES", with KEY taken in the
			// default charset, so decryptECB must run with the same defaults. Any failure prints
			// the stack trace and returns null.
			SecretKeySpec keySpec = new SecretKeySpec(KEY.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES");// 创建密码器
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);// 初始化
			byte[] result = cipher.doFinal(content.getBytes());

			return result; // 加密

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 文件加密
	 *
	 * @param inputFile
	 *            需要加密的文件
	 * @param outputFile
	 *            加密文件
	 * @return return boolean
	 */
	public static boolean encryptECBFile(String inputFile, String outputFile)
	{
		FileReader fileReader = null;
		java.io.FileOutputStream out = null;
		try
		{
			// Same layout as encryptCBCFile but with the ECB header and encryptECB. Only
			// IOException is caught here, since encryptECB already swallows cipher errors and
			// returns null.
			fileReader = new FileReader(inputFile);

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

			fileReader.close();
			fileReader = null;

			String afterEnDES = parseByte2HexStr(encryptECB(builder.toString()));

			out = new java.io.FileOutputStream(
					outputFile);
			byte[] outputStream = new byte[] {
					(byte) ENCPYT_FILE_HEADER_ECB.charAt(0),
					(byte) ENCPYT_FILE_HEADER_ECB.charAt(1),
					(byte) ENCPYT_FILE_HEADER_ECB.charAt(2),
					(byte) ENCPYT_FILE_HEADER_ECB.charAt(3),
					(byte) ENCPYT_FILE_HEADER_ECB.charAt(4),
					(byte) ENCPYT_FILE_HEADER_ECB.charAt(5),
					(byte) ENCPYT_FILE_HEADER_ECB.charAt(6),
					(byte) ENCPYT_FILE_HEADER_ECB.charAt(7),
					(byte) ENCPYT_FILE_HEADER_ECB.charAt(8),
					(byte) ENCPYT_FILE_HEADER_ECB.charAt(9) };

			out.write(outputStream); // 写头文件来识别自己的加密类型
			out.write(afterEnDES.getBytes());
			out.close();
		}
		catch (IOException ie)
		{
			Log.d("HYEncrypt", ie.toString());
			return false;
		}
		finally
		{
			closeQuietly(fileReader);
			closeQuietly(out);
		}

		return true;
	}

	/**
	 * 解密
	 *
	 * @param content
	 *            密文
	 * @return return byte[]
	 */
	public static byte[] decryptECB(byte[] content)
	{
		try
		{
			// Reverses encryptECB with KEY and returns null on any failure, including a wrong
			// input length or bad padding.
			SecretKeySpec keySpec = new SecretKeySpec(KEY.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES");// 创建密码器
			cipher.init(Cipher.DECRYPT_MODE, keySpec);// 初始化
			byte[] result = cipher.doFinal(content);
			return result;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
