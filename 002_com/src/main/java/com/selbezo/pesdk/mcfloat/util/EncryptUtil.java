/*
 * Detects, writes and reads a custom encrypted-resource format: a 10-byte "19311931EE" marker, a
 * two-byte length, then an encrypted header whose fixed byte offsets carry flags and an optional
 * key. getEncryptHead builds that header, and isEcrypteFile, decodeImage and decodeSkinJson parse
 * it back at the same offsets, with encryption and decryption delegated to LauncherMiscUtil. Skin
 * files put a plain image prefix of STEVE_SKIN_LEN bytes before the marker; zip-based packages
 * hold the marker in a chosen entry. payTextureMap is static state filled by setPayTextureMap and
 * checked by isPayTexture against an MD5 and the current LauncherConstants.USER_ID.
 */
package com.selbezo.pesdk.mcfloat.util;

import android.content.Context;

import com.selbezo.apiutil.MD5;
import com.selbezo.pesdk.launcher.LauncherConstants;
import com.selbezo.pesdk.util.LauncherMiscUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class EncryptUtil {

	/**
	 * Length of the plain image prefix that comes before the marker in skin files; readers skip
	 * exactly this many bytes, and decodeImage returns these bytes themselves as the image for
	 * charged skins.
	 */
	public static final int STEVE_SKIN_LEN = 1350;
	public static final int ECRYPT_VERSION=10;
	public static List<String> encryptPlugin=new ArrayList<String>();
	/**
	 * Default used by the three-argument decodeImage; when false, charged skins decode only to
	 * their plain prefix.
	 */
	public static boolean isEncryptSkin=false;
	//放置付费包+pkg包名+MD5值+支持的账号
	public static Map<String,String> payTextureMap=new HashMap<String, String>();

	/**
	 * 生成加密头，返回加密后的头数据和文件头标志
	 */
	public static byte[][] getEncryptHead(long userId,int encodeversion,int isexclusive,int ischarged,int multipleEncryption,byte[] enkey){
		// 22 bytes are 2 (size) + 2 (version) + 4 flag bytes + 8 (user id) + 6 (year, month, day);
		// the key adds 16 bytes, giving 38.
		int fileHeadSize=22;
		byte[][] headResult=null;
		// A key of any length other than 16 returns null, even when multipleEncryption is not 1
		// and the key would not be written.
		if(enkey.length!=16){
			return headResult;
		}
		if(multipleEncryption==1){
			fileHeadSize=38;
		}else{  
			fileHeadSize=22;
		}
		try {
			ByteBuffer headbuffer = ByteBuffer.allocate(fileHeadSize);
			// Resulting offsets, which every reader depends on: 0-1 size, 2-3 version, 4 fixed 1,
			// 5 exclusive, 6 charged, 7 multiple flag, 8-23 key when present.
			headbuffer.putShort((short)fileHeadSize);
			headbuffer.putShort((short)encodeversion);
			//是否加密
			headbuffer.put((byte)1);
			headbuffer.put((byte)isexclusive);
			headbuffer.put((byte)ischarged);
			headbuffer.put((byte)multipleEncryption);
			if(multipleEncryption==1){
				//存放key
				headbuffer.put(enkey);
			}
			//存放UserId
			headbuffer.putLong(userId);
			Calendar c=Calendar.getInstance();
			//存放pc当前日期
			headbuffer.putShort((short)c.get(Calendar.YEAR));
			// Calendar months are zero-based, so January is stored as 0.
			headbuffer.putShort((short)c.get(Calendar.MONTH));
			headbuffer.putShort((short)c.get(Calendar.DATE));
			String filehead="19311931EE";
			// Result is {encrypted header, marker bytes}; any exception leaves it null.
			byte[] encodeheadbytes =LauncherMiscUtil.encryptFileData(headbuffer.array());
			byte[] bytehead=filehead.getBytes();
			headResult=new byte[][]{encodeheadbytes,bytehead};
		} catch (Exception e) {
			e.printStackTrace();
		}
		return headResult;
	}
	//返回1:专属资源,2:付费资源,其他情况返回0
	public static int isEcrypteFile(File file,int baseType){
		// Stays 0 for a null or missing file, a wrong marker, a short header or any exception
		// thrown on the way.
		int result=0;
		if(file!=null){
			InputStream inputStream=null;
			InputStream inputTemp=null;
			ZipFile zipFile=null;
			try {
				if(file.exists()){
					inputTemp=new FileInputStream(file);
					//未找到对应条目时直接读取文件本身
					inputStream=inputTemp;
					// baseType picks where the marker is read: 2 is a skin (zip .blur entry or
					// skin file), 4 a texture key, 6 a modpkg's first .js entry, 77 a zip's .blur
					// entry; any other type reads the file from its start.
					if(baseType==2){
						if(file.getAbsolutePath().endsWith(".zip")){
							//zip文件需要找到blur文件
							zipFile=new ZipFile(file);
							Enumeration<ZipEntry> files=null;
							if(zipFile!=null&&zipFile.entries()!=null){
								files=(Enumeration<ZipEntry>)zipFile.entries();
							}
							if(files!=null){
								while (files.hasMoreElements()) {
									ZipEntry zipEntry = files.nextElement();
									String name = zipEntry.getName();
									if(name.endsWith(".blur")){
										inputStream=zipFile.getInputStream(zipEntry);
										break;
									}
								}
							}
						}else{
							// A skin file shorter than the prefix cannot hold a marker after it.
							if(inputTemp.available()<EncryptUtil.STEVE_SKIN_LEN){
								return 0;
							}
							//跳过steve.png部分
							byte steve[] = new byte[EncryptUtil.STEVE_SKIN_LEN]; // 定义steve.png头文件所占字节数组
							inputTemp.read(steve); // 读取steve.png头文件
							inputStream=inputTemp;
						}

					}else if(baseType==4){
						// The suffix check here has no dot, unlike the ".zip" check above.
						if(file.getAbsolutePath().endsWith("zip")){
							//zip文件需要找到.texture.key文件
							zipFile=new ZipFile(file);
							Enumeration<ZipEntry> files=null;
							if(zipFile!=null&&zipFile.entries()!=null){
								files=(Enumeration<ZipEntry>)zipFile.entries();
							}
							if(files!=null){
								while (files.hasMoreElements()) {
									ZipEntry zipEntry = files.nextElement();
									String name = zipEntry.getName();
									if(name.endsWith(".texture.key")){
										inputStream=zipFile.getInputStream(zipEntry);
										break;
									}
								}
							}
						}else{
							// This opens a second stream; the finally block closes inputTemp
							// separately because it no longer equals inputStream.
							inputStream=new FileInputStream(file);
						}
					}else if(baseType==6){
						if(file.getAbsolutePath().endsWith("modpkg")){
							//modpkg文件需要找到js文件
							zipFile=new ZipFile(file);
							Enumeration<ZipEntry> files=null;
							if(zipFile!=null&&zipFile.entries()!=null){
								files=(Enumeration<ZipEntry>)zipFile.entries();
							}
							if(files!=null){
								while (files.hasMoreElements()) {
									ZipEntry zipEntry = files.nextElement();
									String name = zipEntry.getName();
									if(name.endsWith(".js")){
										inputStream=zipFile.getInputStream(zipEntry);
										break;
									}
								}
							}
						}else{
							inputStream=new FileInputStream(file);
						}
					}else if(baseType==77){
						//必须是zip而且也是.blur结尾的文件
						zipFile=new ZipFile(file);
						Enumeration<ZipEntry> files=null;
						if(zipFile!=null&&zipFile.entries()!=null){
							files=(Enumeration<ZipEntry>)zipFile.entries();
						}
						if(files!=null){
							while (files.hasMoreElements()) {
								ZipEntry zipEntry = files.nextElement();
								String name = zipEntry.getName();
								if(name.endsWith(".blur")){
									inputStream=zipFile.getInputStream(zipEntry);
									break;
								}
							}
						}
					}
					//以下逻辑公共
					byte digist[] = new byte[10]; 
					inputStream.read(digist);// 读取文件头标志
					String flags=new String(digist);
					//其实文件头开始用19311931EE标志
					if(!flags.equals("19311931EE")){
						return 0;
					}
					byte bysize[] = new byte[1];// 读取加密头长度高位
					inputStream.read(bysize, 0, 1);
					int xs=bysize[0];
					byte bysize1[] = new byte[1];// 读取加密头长度低位
					inputStream.read(bysize1, 0, 1);
					// High byte shifted left by 8 plus low byte, e.g. 0x00 and 0x30 give 48 header
					// bytes.
					xs=(xs<<8)+bysize1[0];
					byte headByte[] = new byte[xs];// 读取加密头
					inputStream.read(headByte, 0, xs);
					byte decodeheadbyte[]=LauncherMiscUtil.decryptFileData(headByte);
					if(decodeheadbyte.length<22){
						return 0;
					}
					// The exclusive flag at offset 5 is tested first, so a header with both flags
					// set returns 1.
					if(decodeheadbyte[5]==1){
						//专属资源
						result=1;
					}else{
						if(decodeheadbyte[6]==1){
							result=2;
						}else{
							result=0;
						}
					}
				}else{
					//不存在的文件
					result=0;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{

				if(inputStream!=null){
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// inputTemp is closed only when it is a different stream from inputStream, so the
				// same stream is not closed twice.
				if(inputTemp!=null&&inputTemp!=inputStream){
					try {
						inputTemp.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(zipFile!=null){
					try {
						zipFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}
	
	public static void setPayTextureMap(Map<String,String> payMap){
		// Replaces the shared map's contents in place rather than swapping the reference.
		payTextureMap.clear();
		payTextureMap.putAll(payMap);
	}
	public static boolean isPayTexture(String packId){
		// Packs missing from the map count as allowed, so the method returns true for them.
		boolean result=true;
		try {
			if(payTextureMap.containsKey(packId)){
				result=false;
				String temp=payTextureMap.get(packId);
				if(temp==null||temp.length()<=0){
					return false;
				}
				// The value must split into exactly three parts: directory, expected MD5 of its
				// .texture.key file, and owning user id.
				String[] splits=temp.split(";");
				if(splits!=null&&splits.length==3){
					File textureFile=new File(splits[0]+File.separator+".texture.key");
					if(textureFile.exists()){
						String oriMd5=splits[1];
						// A non-numeric id throws here, and because result is already false the
						// catch returns false.
						Long oriUserId=Long.valueOf(splits[2]);
						//计算MD5匹配、登录账号匹配
						String md5=new MD5().getMD5(textureFile);
						// A USER_ID of -1 always fails, whatever the stored id is.
						if(oriMd5.equalsIgnoreCase(md5)&&LauncherConstants.USER_ID!=-1l&&oriUserId.equals(LauncherConstants.USER_ID)){
							result=true;
						}else{
							result=false;
						}
					}else{
						result=false;
					}
				}else{
					result=false;
				}
			}else{
				//非付费皮肤包
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static InputStream decodeImage(Context mContext,InputStream inputStream,String encpytTitle){
		return decodeImage(mContext,inputStream,encpytTitle,isEncryptSkin);
	}
	public static InputStream decodeImage(Context mContext,InputStream inputStream,String encpytTitle,boolean isEncryptSkin){
		Reader reader=null;
		byte[] decodeContent=null;
		InputStream input=inputStream;
		try {
			// available() is used both as the size check and as the mark limit, so reset stays
			// possible after the prefix and marker are read.
			int allSize=inputStream.available();
			if(allSize<STEVE_SKIN_LEN){
				return inputStream;
			}
			// Reset needs mark support, so streams without it are wrapped.
			if(!input.markSupported()){
				input= new BufferedInputStream(inputStream);
			}
			String flag=encpytTitle;
			if(flag==null){
				flag="19311931EE";
			}
			input.mark(allSize);
			byte steve[] = new byte[STEVE_SKIN_LEN]; // 定义steve.png头文件所占字节数组
			input.read(steve); // 读取steve.png头文件
			byte[] digist = new byte[10]; // 定义文件头标志字节数组
			input.read(digist,0,10); // 读取steve.png后的文件头标志
			String digiststr=new String(digist);
			//判断当前的文件是否加密过
			if(!digiststr.equals(flag)){
				// Without the marker the stream is rewound to its start; decodeContent stays null,
				// so the fallback below still applies.
				input.reset();
			}else{
				// From here on the remaining bytes are read as characters and turned back into
				// bytes before decryption.
				reader=new InputStreamReader(input);
				int len;
				char[] inBuffer= new char[1024];
				StringBuilder content = new StringBuilder();
				char bysize[] = new char[1];// 读取加密头长度高位
				reader.read(bysize, 0, 1);
				char bysize1[] = new char[1];// 读取加密头长度低位
				reader.read(bysize1, 0, 1);
				// Same high<<8 plus low length rule as in isEcrypteFile, applied to chars.
				int xs=bysize[0];
				xs=(xs<<8)+bysize1[0];
				char headByte[] = new char[xs];// 读取加密头
				reader.read(headByte, 0, xs);
				byte decodeheadbyte[]=LauncherMiscUtil.decryptFileData(new String(headByte).getBytes());
				if(decodeheadbyte.length<22){
					return null;
				}
				// A charged skin decodes to its plain prefix unless isEncryptSkin is true.
				if(decodeheadbyte[6]==1&&!isEncryptSkin){
					//仅对付费皮肤由用户自己选择是否加密
					decodeContent=steve;
				}else{
					if(decodeheadbyte[7]==0){
						//单次加密
						while(-1!=(len = reader.read(inBuffer))) {
							content.append(inBuffer,0,len);
						}
						decodeContent=LauncherMiscUtil.decryptFileData(content.toString().getBytes());
					}else{
						while(-1!=(len = reader.read(inBuffer))) {
							content.append(inBuffer,0,len);
						}
						byte decodeKey[]=new byte[16];
						// With multiple encryption the per-file key sits at header offsets 8-23,
						// as written by getEncryptHead.
						System.arraycopy(decodeheadbyte, 8, decodeKey, 0, 16);
						decodeContent=LauncherMiscUtil.decryptFileDataUsekey(new String(content.toString()).getBytes(),decodeKey);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(reader!=null){
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// When nothing was decoded (marker mismatch or exception) and a Context is given, the
		// bundled steve.png asset replaces the stream; with a null Context the rewound or original
		// stream is returned.
		if(decodeContent!=null){
			input= new ByteArrayInputStream(decodeContent);
		}else{
			if(mContext!=null){
				//原始加密有问题/默认使用本地皮肤包
				try {
					input=mContext.getAssets().open("steve.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return input;
	}

	public static InputStream decodeSkinJson(InputStream inputStream,InputStream blurInputStream){
		InputStreamReader reader=null;
		ByteArrayOutputStream out=null;
		InputStream  input=null;
		try {
			byte digist[] = new byte[10]; 
			// The marker and header come from the blur stream, while the encrypted body comes from
			// inputStream.
			blurInputStream.read(digist);// 读取文件头标志
			String flags=new String(digist);
			//其实文件头开始用19311931EE标志
			if(!flags.equals("19311931EE")){
				return null;
			}
			byte bysize[] = new byte[1];// 读取加密头长度高位
			blurInputStream.read(bysize, 0, 1);
			int xs=bysize[0];
			byte bysize1[] = new byte[1];// 读取加密头长度低位
			blurInputStream.read(bysize1, 0, 1);
			xs=(xs<<8)+bysize1[0];
			byte headByte[] = new byte[xs];// 读取加密头
			blurInputStream.read(headByte, 0, xs);
			byte decodeheadbyte[]=LauncherMiscUtil.decryptFileData(new String(headByte).getBytes());
			// A decrypted header shorter than 22 bytes cannot hold the flag offsets, so null is
			// returned.
			if(decodeheadbyte.length<22){
				return null;
			}
			StringBuffer content=new StringBuffer();
			int len;
			reader=new InputStreamReader(inputStream);
			char[] inBuffer= new char[1024];
			while(-1!=(len = reader.read(inBuffer))) {
				content.append(inBuffer,0,len);
			}
			out  = new ByteArrayOutputStream();
			// Unlike decodeImage, the exclusive and charged flags are not checked here; only the
			// multiple-encryption flag at offset 7 is.
			if(decodeheadbyte[7]==0){
				//单次加密
				if(content.toString().contains("@")){
					String[] temp=content.toString().split("@");
					for(int m=0;m<temp.length;m++){
						byte[] encodebyte=LauncherMiscUtil.decryptFileData(temp[m].getBytes());
						out.write(encodebyte);
					}
				}else{
					byte[] encodebyte=LauncherMiscUtil.decryptFileData(content.toString().getBytes());
					out.write(encodebyte);
				}
			}else{
				byte decodeKey[]=new byte[16];
				System.arraycopy(decodeheadbyte, 8, decodeKey, 0, 16);
				if(content.toString().contains("@")){
					String[] temp=content.toString().split("@");
					for(int m=0;m<temp.length;m++){
						byte[] encodebyte=LauncherMiscUtil.decryptFileDataUsekey(temp[m].getBytes(),decodeKey);
						out.write(encodebyte);
					}
				}else{
					byte[] encodebyte=LauncherMiscUtil.decryptFileDataUsekey(content.toString().getBytes(),decodeKey);
					out.write(encodebyte);
				}
			}
			// A null result means a wrong marker, a short header or an exception.
			input=new ByteArrayInputStream(out.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(reader!=null){
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(out!=null){
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Both streams are closed: inputStream through its reader and blurInputStream
			// directly, so callers must not reuse either.
			if(blurInputStream!=null){
				try {
					blurInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return input;

	}
}
