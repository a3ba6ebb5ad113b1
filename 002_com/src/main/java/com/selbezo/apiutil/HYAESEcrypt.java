/*
 * AES helpers for strings, byte arrays and files. The CBC methods use PKCS5 padding with the fixed
 * IV_STRING. encryptCBCBase64, decryptCBCBase64 and encrypt take their key from the caller, while
 * decryptCBC and the file and ECB methods use KEY. The file writers read a text file, encrypt it,
 * hex-encode the ciphertext with parseByte2HexStr and write a ten-character header before the hex.
 * dencryptCBCFile and bEncpyt read that header back, and parseHexStr2Byte reverses the hex step.
 * Checked exceptions in the file methods are logged and reported as false or "" rather than
 * thrown.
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

public class HYAESEcrypt {	
   /**
    * Key for decryptCBC and for the file and ECB methods; AES accepts it only if its bytes number
    * 16, 24 or 32.
    */
   private static final String KEY = "AES_KEY_16_BYTES";

   /**
    * IV for every CBC call in both directions; AES-CBC needs exactly 16 bytes, and decryption
    * succeeds only with the IV used to encrypt.
    */
   private static final String IV_STRING = "!@#12345ttAbcEfg";
   
    /**
     * Ten-character markers written at the start of encrypted files; readers compare the first 10
     * characters of a file against them.
     */
    public static final String ENCPYT_FILE_HEADER_ECB = "19311931EC"; //ECB memthod
    public static final String ENCPYT_FILE_HEADER_CBC = "19311931CB"; //CBC memthod
    public static final String ENCPYT_FILE_HEADER_ECE = "19311931EE"; 
    //return base64 string
    public static String encryptCBCBase64(String content, String key)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, UnsupportedEncodingException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {       
        // Plain text goes in as UTF-8, and decryptCBCBase64 turns it back into text as UTF-8.
        byte[] byteContent = content.getBytes("UTF-8");
        // key      
        byte[] enCodeFormat = key.getBytes();  
        // The key bytes use the platform default charset here but ASCII in encrypt, so the two
        // agree for ASCII keys. cipher.init rejects key lengths other than 16, 24 or 32 bytes.
        SecretKeySpec secretKeySpec = new SecretKeySpec(enCodeFormat, "AES");   
        byte[] initParam =  IV_STRING.getBytes();
        IvParameterSpec ivParameterSpec = new IvParameterSpec(initParam);
        // 指定加密的算法、工作模式和填充方式
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
        // Base64.DEFAULT breaks long output into lines and ends it with a newline;
        // decryptCBCBase64 decodes with the same flag.
        return Base64.encodeToString(cipher.doFinal(byteContent),Base64.DEFAULT);
    } 
    //decrypt from base64 string
    public static String decryptCBCBase64(String content, String key)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException,
            UnsupportedEncodingException {
        // Reverses encryptCBCBase64: decode, then decrypt with the same key and IV. A wrong key
        // usually shows up as BadPaddingException from doFinal.
        byte[] encryptedBytes = Base64.decode(content,Base64.DEFAULT);
        byte[] enCodeFormat = key.getBytes(); 
        SecretKeySpec secretKey = new SecretKeySpec(enCodeFormat, "AES");   
        byte[] initParam =  IV_STRING.getBytes();
        IvParameterSpec ivParameterSpec = new IvParameterSpec(initParam);
        // 指定加密的算法、工作模式和填充方式
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
        byte[] result = cipher.doFinal(encryptedBytes);
        return new String(result,"UTF8");
    } 
    /**
     * 加密
     * 
     * @param content 需要加密的内容
     * @param key  加密密钥
     */
    public static byte[] encrypt(String content, String key) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, UnsupportedEncodingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {           
            // Same CBC setup as encryptCBCBase64 but returns the raw ciphertext. PKCS5 always
            // pads, so the length is the UTF-8 length rounded up to the next multiple of 16: 20
            // bytes give 32, and 16 bytes also give 32.
            byte[] byteContent = content.getBytes("UTF-8");
            byte[] enCodeFormat = key.getBytes("ASCII"); 
            SecretKeySpec secretKeySpec = new SecretKeySpec(enCodeFormat, "AES");   
            byte[] initParam =  IV_STRING.getBytes("ASCII");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(initParam);
        // 指定加密的算法、工作模式和填充方式
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            return cipher.doFinal(byteContent);
        
    }
    /**
     * 解密
     * 
     * @param content 待解密内容
     */
    public static byte[] decryptCBC(byte[] content) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException{
        // Inverse of encrypt when that was given KEY; content must consist of whole 16-byte
        // blocks, or doFinal throws IllegalBlockSizeException.
        byte[] enCodeFormat = KEY.getBytes("ASCII"); 
        SecretKeySpec secretKey = new SecretKeySpec(enCodeFormat, "AES");   
        byte[] initParam =  IV_STRING.getBytes("ASCII");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(initParam);
        // 指定加密的算法、工作模式和填充方式
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
        return cipher.doFinal(content);
    }

    /**
     * Writes outPath as the CBC header followed by uppercase hex of the ciphertext, so the file
     * holds 10 plus twice the ciphertext length in bytes. Returns true only after the output is
     * closed.
     */
    public static boolean encryptCBCFile(String file,String outPath){//加密
            FileReader inRead = null;
            FileOutputStream outRead = null;
            try {
                // The input is read as default-charset characters, and encrypt re-encodes it as
                // UTF-8.
                inRead = new FileReader(file);
                int len;
                char[] inBuffer = new char[1024];
                StringBuilder strBuilder = new StringBuilder();
                while (true) {
                     len = inRead.read(inBuffer);
                     if (-1 == len) break;
                     strBuilder.append(inBuffer, 0, len);
                }
                inRead.close();
                String ret = strBuilder.toString();

                    byte[] enbyte = encrypt(ret, HYAESEcrypt.KEY);
                    String encryptResultStr = parseByte2HexStr(enbyte);
                    outRead = new FileOutputStream(outPath);
                    // Each header character is cast to one byte. The header is all ASCII, so these
                    // 10 bytes read back as the same 10 characters.
                    byte[] header = new byte[] { (byte) HYAESEcrypt.ENCPYT_FILE_HEADER_CBC.charAt(0),(byte)  HYAESEcrypt.ENCPYT_FILE_HEADER_CBC.charAt(1),(byte)  HYAESEcrypt.ENCPYT_FILE_HEADER_CBC.charAt(2),(byte)  HYAESEcrypt.ENCPYT_FILE_HEADER_CBC.charAt(3),(byte)  HYAESEcrypt.ENCPYT_FILE_HEADER_CBC.charAt(4), (byte)  HYAESEcrypt.ENCPYT_FILE_HEADER_CBC.charAt(5),(byte)  HYAESEcrypt.ENCPYT_FILE_HEADER_CBC.charAt(6),(byte)  HYAESEcrypt.ENCPYT_FILE_HEADER_CBC.charAt(7),(byte)  HYAESEcrypt.ENCPYT_FILE_HEADER_CBC.charAt(8), (byte)  HYAESEcrypt.ENCPYT_FILE_HEADER_CBC.charAt(9)}; //文件头
                 	outRead.write(header);
                 	// Hex text is ASCII, so getBytes gives one byte per digit.
                 	outRead.write(encryptResultStr.getBytes());
                    outRead.close();
                    return true;
            } catch (NoSuchAlgorithmException e) {
                    Log.d("HYAESEcrypt", e.toString());
            } catch (InvalidKeyException e) {
                    Log.d("HYAESEcrypt", e.toString());
            } catch (IllegalBlockSizeException e) {
                    Log.d("HYAESEcrypt", e.toString());
            } catch (BadPaddingException e) {
                    Log.d("HYAESEcrypt", e.toString());
            } catch (UnsupportedEncodingException e) {
                    Log.d("HYAESEcrypt", e.toString());
            } catch (InvalidAlgorithmParameterException e) {
                    Log.d("HYAESEcrypt", e.toString());
            } catch (NoSuchPaddingException e) {
                    Log.d("HYAESEcrypt", e.toString());
            } catch (IOException e) {
                    Log.d("HYAESEcrypt", e.toString());
            } finally {
                    // The streams are also closed here, so an exception partway still releases
                    // them; closing the already-closed reader again has no effect.
                    closeQuietly(inRead);
                    closeQuietly(outRead);
            }
        return false; 
   }
    /**
     * Returns the decrypted text only for files that start with the CBC header. Any other header,
     * including the ECB one, or a caught exception gives "". For example, a file that
     * encryptCBCFile wrote for the text "{}" holds the header plus 32 hex digits; these become 16
     * bytes and decrypt to "{}".
     */
    public static String dencryptCBCFile(String file){//解密
        FileReader in = null;
        try {
        		in = new FileReader(file);
        		char[] inBuffer = new char[1024];
                StringBuilder header = new StringBuilder();
                // Reads up to the first 10 characters. The reads below continue right after them,
                // so only the hex part is collected.
                in.read(inBuffer,0,10);
                header.append(inBuffer, 0, 10);
                if (header.toString().equals(ENCPYT_FILE_HEADER_CBC)){
                	//解密
                	System.out.println("HUYA AES encrypt, then decrypt");
        				StringBuilder content = new StringBuilder();
        				while (true) {
        					int len = in.read(inBuffer);
        					if (-1 == len) break;
        					content.append(inBuffer, 0, len);
        				}
        		    in.close();
        		    // Turns the hex back into ciphertext bytes, then decrypts with KEY under CBC
        		    // and decodes the result as UTF-8.
        		    byte[] contentByte = parseHexStr2Byte(content.toString());
        			byte[] DeString = decryptCBC(contentByte);
        			return new String(DeString,"UTF-8");
                }
        } catch (NoSuchAlgorithmException e) {
                Log.d("HYAESEcrypt", e.toString());
        } catch (InvalidKeyException e) {
                Log.d("HYAESEcrypt", e.toString());
        } catch (IllegalBlockSizeException e) {
                Log.d("HYAESEcrypt", e.toString());
        } catch (BadPaddingException e) {
                Log.d("HYAESEcrypt", e.toString());
        } catch (UnsupportedEncodingException e) {
                Log.d("HYAESEcrypt", e.toString());
        } catch (InvalidAlgorithmParameterException e) {
                Log.d("HYAESEcrypt", e.toString());
        } catch (NoSuchPaddingException e) {
                Log.d("HYAESEcrypt", e.toString());
        } catch (IOException e) {
                Log.d("HYAESEcrypt", e.toString());
        } finally {
                closeQuietly(in);
        } 
    return ""; 
   }
	/**
	 * Closes c if it is present, logging instead of throwing, so finally blocks can pass streams
	 * that may be null or already closed.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
			Log.d("HYAESEcrypt", e.toString());
		}
	}

	/**
	 * Each byte is masked with 0xFF so negative values map to 0-255, then padded to two uppercase
	 * digits. Byte 10 gives "0A" and byte -1 gives "FF", so {10, -1} becomes "0AFF".
	 */
	public static String parseByte2HexStr(byte buf[]) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < buf.length; i++) {
                String hex = Integer.toHexString(buf[i] & 0xFF);
                if (hex.length() == 1) {
                        hex = '0' + hex;
                }
                sb.append(hex.toUpperCase());
        }
        return sb.toString();
	}
	
	
	/**
	 * Reverses parseByte2HexStr two digits at a time: "0AFF" gives {10, -1}, because 15*16+15 =
	 * 255 casts to -1. An empty string yields null, an odd-length string drops its last digit, and
	 * a non-hex digit throws NumberFormatException.
	 */
	public static byte[] parseHexStr2Byte(String hexStr) {		
		  byte[] result;
		    if (hexStr.length() < 1) {
		        result = null;		    	
		    }
		    else{
		    result = new byte[hexStr.length()/2];    
		    for (int i = 0;i< hexStr.length()/2; i++) {
		        int high = Integer.parseInt(hexStr.substring(i*2, i*2+1), 16);
		        int low = Integer.parseInt(hexStr.substring(i*2+1, i*2+2), 16);
		        result[i] = (byte) (high * 16 + low);
		    }
	    	}
		    return result;	
	}
	
	/**
	 * Reports whether the reader starts with the CBC or ECB header. The characters it reads are
	 * consumed, so the caller's reader is left after them; a read error gives false.
	 */
	public static boolean bEncpyt(Reader in)
	{
		try{
			char[] inBuffer = new char[1024];
			StringBuilder header = new StringBuilder();
			in.read(inBuffer, 0, 10);
            header.append(inBuffer, 0, 10);
            if (header.toString().equals(ENCPYT_FILE_HEADER_CBC) || header.toString().equals(ENCPYT_FILE_HEADER_ECB)){
            	return true;
            }
            else{
            	return false;
            }
		}catch (IOException e){
			Log.d("HYAes",e.toString());
			return false;
		}
		
	}
	
	
   //以下内容为AES的ECB模式

	//加密
	public static byte[] encryptECB(String encryptString) {
		// Encrypts the default-charset bytes with KEY, using the provider's default mode and
		// padding for plain "AES". Any exception is printed and null is returned.
		byte[] encrypt = null;
		try {
			SecretKeySpec keySpec = new SecretKeySpec(HYAESEcrypt.KEY.getBytes(), "AES");//generate aes secretkey
			Cipher cipher = Cipher.getInstance("AES");// 创建密码器
			
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);// 初始化
			encrypt = cipher.doFinal(encryptString.getBytes());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encrypt;
	}

	/**
	 * Same file layout as encryptCBCFile, but built with encryptECB and the ECB header. bEncpyt
	 * recognises these files, while dencryptCBCFile returns "" for them.
	 */
	public static boolean encryptECBFile(String file,String outPath){//加密
        FileReader inRead = null;
        FileOutputStream outRead = null;
        try {
        		inRead = new FileReader(file);
        		int len;
                char[] inBuffer = new char[1024];
                StringBuilder strBuilder = new StringBuilder();
        		while (true) {
        				len = inRead.read(inBuffer);
        				if (-1 == len) break;
        				strBuilder.append(inBuffer, 0, len);
        		}
        		inRead.close();
        		String ret = strBuilder.toString();
        		byte[] enbyte = encryptECB(ret);
        		String encryptResultStr = parseByte2HexStr(enbyte);
        		outRead = new FileOutputStream(outPath);
        		byte[] header = new byte[] { (byte) HYAESEcrypt.ENCPYT_FILE_HEADER_ECB.charAt(0),(byte)  HYAESEcrypt.ENCPYT_FILE_HEADER_ECB.charAt(1),(byte)  HYAESEcrypt.ENCPYT_FILE_HEADER_ECB.charAt(2),(byte)  HYAESEcrypt.ENCPYT_FILE_HEADER_ECB.charAt(3),(byte)  HYAESEcrypt.ENCPYT_FILE_HEADER_ECB.charAt(4), (byte)  HYAESEcrypt.ENCPYT_FILE_HEADER_ECB.charAt(5),(byte)  HYAESEcrypt.ENCPYT_FILE_HEADER_ECB.charAt(6),(byte)  HYAESEcrypt.ENCPYT_FILE_HEADER_ECB.charAt(7),(byte)  HYAESEcrypt.ENCPYT_FILE_HEADER_ECB.charAt(8), (byte)  HYAESEcrypt.ENCPYT_FILE_HEADER_ECB.charAt(9)}; //文件头
        		outRead.write(header);
        		outRead.write(encryptResultStr.getBytes());
        		outRead.close();
        		return true;
        } catch (IOException e) {
        		Log.d("HYEncrypt", e.toString());
        } finally {
        		closeQuietly(inRead);
        		closeQuietly(outRead);
        }
        return false; 
    }

	/**
	 * Inverse of encryptECB given the same KEY and default transformation. Any failure, such as a
	 * wrong key or bad padding, is printed and null is returned.
	 */
	public static byte[] decryptECB(byte[] content) {
		byte[] decrypt = null;
		try {
			SecretKeySpec keySpec = new SecretKeySpec(HYAESEcrypt.KEY.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
			decrypt = cipher.doFinal(content);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decrypt;
	}

}
