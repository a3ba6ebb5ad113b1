/*
 * Reads and builds encrypted resource files that start with the ten-character marker "19311931EE",
 * followed by a two-byte big-endian length and an encrypted header block. Each reader matches the
 * marker, reads the length, and decrypts the header with LauncherMiscUtil. It then uses header
 * byte 7 to choose the default decryption or a 16-byte key copied from header bytes 8..23; this is
 * the layout getEncryptHead writes. Image and skin-JSON payloads are decrypted into in-memory
 * streams, and isEcrypteFile only classifies a file. Paid-texture checks use the static
 * payTextureMap, which setPayTextureMap replaces in place.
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
    /** 当前支持的加密版本  */
    public static final int ECRYPT_VERSION = 10;
    /** 史蒂夫皮肤图像的大小,media加密后的数据不能小于史蒂夫图像的大小，否则不处理*/
    public static final int STEVE_SKIN_LEN = 1350;
    //加密的插件名字列表
    public static List<String> encryptPlugin = new ArrayList<String>();
    //是否加密皮肤
    public static boolean isEncryptSkin = false;
    //付费皮膚路徑
    public static Map<String,String> payTextureMap = new HashMap<String,String>();
    /**
     *  解密图片文件
     */
    public static InputStream decodeImage(Context context,InputStream input,String packHead){
        // Uses the shared isEncryptSkin flag, so callers get the same behaviour as passing it
        // explicitly.
        return decodeImage(context,input,packHead,isEncryptSkin);
    }

    /**
     *  解密图片文件
     */
    public static InputStream decodeImage(Context context,InputStream input,String packHead,boolean isEncrypt) {
        InputStream realInput = input;
        InputStreamReader isr = null;
        byte[] reByte = null;
        try {
            // available() is taken as the whole size here; a stream that reports fewer than
            // STEVE_SKIN_LEN bytes is returned unread and unchanged.
            int fileSize = realInput.available();
            if(fileSize<STEVE_SKIN_LEN){
                return realInput;
            }
            if(!realInput.markSupported()){
                // Wraps the stream so that mark/reset work, because the unencrypted path rewinds
                // to the first byte.
                realInput =new BufferedInputStream(realInput);
            }
            // A null packHead falls back to the same marker that getEncryptHead writes.
            String headIden = packHead == null ? "19311931EE" : packHead;
            // The read limit is the full reported size, so reset() after reading the prefix and
            // marker still returns to offset 0.
            realInput.mark(fileSize);
            // Layout: a plain image prefix of STEVE_SKIN_LEN bytes comes first, then the marker,
            // then the header and payload.
            byte[] skinBytes = new byte[STEVE_SKIN_LEN];
            realInput.read(skinBytes);
            byte[] headBuf = new byte[10];
            realInput.read(headBuf,0,10);
            String curBinaryStr = new String(headBuf);
            if(curBinaryStr.equals(headIden)){
                // From here on the stream is read as characters in the default charset, not as
                // bytes as in decodeSkinJson.
                isr = new InputStreamReader(realInput);
                char[] buf = new char[1024];
                StringBuilder sb = new StringBuilder();
                char[] szBuf = new char[1];
                isr.read(szBuf, 0, 1);
                int  first = szBuf[0] << 8;
                szBuf = new char[1];
                isr.read(szBuf, 0, 1);
                // The two characters form a big-endian length, for example 0x01 and 0x10 give 256
                // + 16 = 272 header characters.
                int markSize  = first + szBuf[0];
                char[] headHead = new char[markSize];
                isr.read(headHead, 0, markSize);
                byte[] res = LauncherMiscUtil.decryptFileData(String.valueOf(headHead).getBytes());
                int resLength = res.length;
                // A header shorter than 22 bytes, the size of a header without a key, gives null
                // and skips the steve.png fallback below.
                if(resLength<22){
                    return null;
                }else if(res[6]==1&&!isEncrypt){
                    reByte=skinBytes;
                }else{
                    int len = -1;
                    while ((len = isr.read(buf)) != -1) {
                        sb.append(buf, 0, len);
                    }
                    // Byte 7 is the scondLength slot: 0 means the default key, any other value
                    // means the 16-byte key at offset 8.
                    if(res[7]==0x00){
                        reByte = LauncherMiscUtil.decryptFileData(sb.toString().getBytes());
                    }else{
                        byte[] tempKey = new byte[16];
                        System.arraycopy(res, 8, tempKey, 0, 16);
                        reByte = LauncherMiscUtil.decryptFileDataUsekey(new String(sb.toString()).getBytes(), tempKey);
                    }
                }
            }else{//没有加密
                // Rewinds to the start, but reByte stays null, so with a non-null context the
                // asset below still replaces this stream.
                realInput.reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the reader also closes the wrapped stream; the returned stream is always a
            // new one in that case.
            if(isr!=null){
                try{isr.close();}catch(IOException ioe){ioe.printStackTrace();}
            }
        }
        if (reByte != null) {
            // Covers every path that produced bytes; all other outcomes, including exceptions,
            // reach the asset fallback.
            realInput=new ByteArrayInputStream(reByte);
        }else{
            if(context!=null){
                try {
                    // With a null context the caller gets realInput as it stands, which after an
                    // exception may be partly consumed.
                    realInput = context.getAssets().open("steve.png");
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }
        return realInput;
    }

    /**
     *  解密皮肤json文件
     */
    public static InputStream decodeSkinJson(InputStream input1,InputStream input) {
        // The header (marker, length, encrypted header) is read from input, and the whole
        // encrypted body from input1. Returns null on no marker, a short header or any failure.
        InputStreamReader br = null;
        ByteArrayOutputStream bo = null;
        try{
            String headIden="19311931EE";
            byte[] resByte = new byte[headIden.length()];
            input.read(resByte);
            String orifSt=new String(resByte);
            if(orifSt.equals(headIden)){
                byte[] szBuf = new byte[1];
                input.read(szBuf, 0, 1);
                // Big-endian length from two signed bytes, for example 0x00 and 0x26 give 38.
                int  first = szBuf[0] << 8;
                szBuf = new byte[1];
                input.read(szBuf, 0, 1);
                int markSize  = first + szBuf[0];
                byte[] headHead = new byte[markSize];
                input.read(headHead, 0, markSize);

                byte[] res = null;
                try{
                    res = LauncherMiscUtil.decryptFileData(new String(headHead).getBytes());
                    int resLength = res.length;
                    // 22 bytes is the size getEncryptHead gives a header without the second-level
                    // key.
                    if(resLength<22){
                        return null;
                    }else{
                        StringBuffer sb = new StringBuffer();
                        char[] buf = new char[1024];
                        int len = -1;
                        br = new InputStreamReader(input1);
                        while((len = br.read(buf)) != -1){
                            sb.append(buf, 0, len);
                        }
                        bo = new ByteArrayOutputStream();
                        if(res[7]==0x00){
                            // A body may hold several encrypted chunks joined by '@'; each is
                            // decrypted on its own and the results are concatenated in order.
                            if(sb.toString().contains("@")){
                                String[] deSplit = sb.toString().split("@");
                                for(int i=0;i<deSplit.length;i++){
                                    bo.write(LauncherMiscUtil.decryptFileData(deSplit[i].getBytes()));
                                }
                            }else{
                                bo.write(LauncherMiscUtil.decryptFileData(sb.toString().getBytes()));
                            }
                        }else{
                            // Key taken from header bytes 8..23, the slot where getEncryptHead
                            // stores masterKey.
                            byte[] tempKey = new byte[16];
                            System.arraycopy(res, 8, tempKey, 0, 16);
                            if(sb.toString().contains("@")){
                                String[] deSplit = sb.toString().split("@");
                                for(int i=0;i<deSplit.length;i++){
                                    bo.write(LauncherMiscUtil.decryptFileDataUsekey(deSplit[i].getBytes(), tempKey));
                                }
                            }else{
                                bo.write(LauncherMiscUtil.decryptFileDataUsekey(sb.toString().getBytes(), tempKey));
                            }
                        }
                        // The body is fully buffered, so closing br and bo in finally does not
                        // affect the returned stream.
                        ByteArrayInputStream resInput = new ByteArrayInputStream(bo.toByteArray());
                        return resInput;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(br!=null){
                try{br.close();}catch(IOException ioe){ioe.printStackTrace();}
            }
            if(bo!=null){
                try{bo.close();}catch(IOException ioe){ioe.printStackTrace();}
            }
            if(input!=null){
                // input is closed on every path; input1 is closed only when the reader was
                // created, through br.
                try{input.close();}catch(IOException ioe){ioe.printStackTrace();}
            }
        }
        return null;
    }


    /**
     * 获取加密文件头信息<br/>
     * 包括加密过的头信息和文件头标识
     * @param uID 用户ID
     * @param version  头信息版本信息
     * @param extType 扩展类型
     * @param firstKey 一级密钥
     * @param scondLength 为1时使用二级密钥
     * @param masterKey 二级密钥,必须为16字节
     * @return 加密头信息,密钥长度不为16或出错时返回null
     */
    public static byte[][] getEncryptHead(long uID,int version,int extType,int firstKey,int scondLength,byte[] masterKey) {
        byte[][] buf = null;
        int mKlen = masterKey.length;
        // Any length other than 16 gives null, even when scondLength is not 1 and the key would
        // not be written; a null masterKey throws before the try.
        if(mKlen!=16){return buf;}
        /** 二级密码共38个字节，一级密码共22个字节 */
        int secondPwdBytesLength = 38;
        int firstPwdBytesLength = 22;

        try{
            // 38 = 2 length + 2 version + 4 flag bytes + 16 key + 8 user ID + 6 date; without the
            // key it is 22.
            int curBlockSize =  secondPwdBytesLength;
            if(scondLength!=1){//不使用二级密钥
                curBlockSize = firstPwdBytesLength;
            }
            ByteBuffer buffer = ByteBuffer.allocate(curBlockSize);
            buffer.putShort((short)curBlockSize);//长度
            buffer.putShort((short)version);//版本
            // Fixed byte at index 4; index 5 is extType, 6 is firstKey and 7 is scondLength, which
            // the readers test.
            buffer.put((byte)1);
            buffer.put((byte)extType);//扩展类型
            buffer.put((byte)firstKey);
            buffer.put((byte)scondLength);
            if(scondLength==1){//使用二级密钥则加入到包头
                buffer.put(masterKey);
            }
            buffer.putLong(uID);//用户ID
            Calendar calendar  = Calendar.getInstance();
            buffer.putShort((short)calendar.get(Calendar.YEAR));//年
            // Calendar.MONTH is zero-based, so January is stored as 0.
            buffer.putShort((short)calendar.get(Calendar.MONTH));//月
            buffer.putShort((short)calendar.get(Calendar.DAY_OF_MONTH));//日
            byte[] eBytes = LauncherMiscUtil.encryptFileData(buffer.array());
            byte[] lLinHead = "19311931EE".getBytes();
            // Index 0 holds the encrypted header and index 1 the marker bytes; the readers expect
            // the marker first, then the two-byte length, then the header.
            buf = new byte[][]{eBytes,lLinHead};
        }catch(Exception ex1){
            ex1.printStackTrace();
        }
        return buf;
    }


    /**
     * 判断文件是否是加密文件
     * @param file 文件
     * @param type 类型  2, 4, 6, 77
     * @return 0:非加密文件/文件不存在    1或2:加密文件类型
     */
    public static int isEcrypteFile(File file,int type){

        InputStream is = null;
        // Stays 0 for a missing file, a null file, an unknown marker, a short header or any
        // exception.
        int resultIt = 0;
        ZipEntry ze = null;
        ZipFile zf = null;
        Enumeration eu = null;
        if(file!=null){
            try {
                if(!file.exists()){return resultIt;}
                is = new FileInputStream(file);
                // Type 2 is a skin: a plain file skips the STEVE_SKIN_LEN prefix, and a .zip is
                // probed through its first entry ending in .blur.
                if(type == 2) {
                    if(!file.getAbsolutePath().endsWith(".zip")){
                        // Files shorter than the prefix return 0 without reading.
                        if(is.available()<STEVE_SKIN_LEN){return resultIt;}
                    is.read(new byte[STEVE_SKIN_LEN]);
                    }else{
                        zf= new ZipFile(file);
                        if (null != zf.entries()) {
                            eu = zf.entries();
                        }
                        while (null != eu && eu.hasMoreElements()) {
                            ze = (ZipEntry) eu.nextElement();
                            if(ze.getName().endsWith(".blur")){
                                is.close();
                                is = zf.getInputStream(ze);
                                break;
                            }
                        }
                    }
                }
                else if(type ==4){
                    // Type 4 checks the whole file from its start, or the first .texture.key entry
                    // when the path ends with "zip".
                    if(!file.getAbsolutePath().endsWith("zip")){
                        is.close();
                        is = new FileInputStream(file);
                    }else{
                        zf= new ZipFile(file);
                        if (null != zf.entries()) {
                            eu = zf.entries();
                        }
                        while (null != eu && eu.hasMoreElements()) {
                            ze = (ZipEntry) eu.nextElement();
                            if(ze.getName().endsWith(".texture.key")){
                                is.close();
                                is = zf.getInputStream(ze);
                                break;
                            }
                        }
                    }
                }else if(type == 6){
                    // Type 6 uses paths ending in "modpkg" as archives and checks their first .js
                    // entry.
                    if(!file.getAbsolutePath().endsWith("modpkg")){
                        is.close();
                        is = new FileInputStream(file);
                    }else{
                        zf= new ZipFile(file);
                        if (null != zf.entries()) {
                            eu = zf.entries();
                        }
                        while (null != eu && eu.hasMoreElements()) {
                            ze = (ZipEntry) eu.nextElement();
                            if(ze.getName().endsWith(".js")){
                                is.close();
                                is = zf.getInputStream(ze);
                                break;
                            }
                        }
                    }
                }
                else if(type == 77){
                    // Type 77 always opens the file as a zip and looks for a .blur entry; a
                    // non-zip file throws and the result is 0.
                    zf= new ZipFile(file);
                    if (null != zf.entries()) {
                        eu = zf.entries();
                    }
                    while (null != eu && eu.hasMoreElements()) {
                        ze = (ZipEntry) eu.nextElement();
                        if(ze.getName().endsWith(".blur")){
                            is.close();
                            is = zf.getInputStream(ze);
                            break;
                        }
                    }
                }


                byte[] headBytes = new byte[10];
                is.read(headBytes);
                String curBinaryStr = new String(headBytes);
                String headIden = "19311931EE";
                /**读取文件头标识看是否是加密过的文件*/
                if(curBinaryStr.equals(headIden)){
                    byte[] szBuf = new byte[1];
                    is.read(szBuf, 0, 1);
                    int  first = szBuf[0] << 8;
                    szBuf = new byte[1];
                    is.read(szBuf, 0, 1);
                    int markSize  = first + szBuf[0];
                    byte[] headHead = new byte[markSize];
                    is.read(headHead, 0, markSize);
                    byte[] res = null;
                    try{
                        // The raw header bytes are decrypted directly, without the String round
                        // trip used in decodeImage.
                        res = LauncherMiscUtil.decryptFileData(headHead);
                        int resLength = res.length;
                        if(resLength<22){}
                        else if(res[5]==1){
                            resultIt = 1;
                        }else if(res[6]==1){
                            resultIt = 2;
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }finally{
                if(is!=null){
                    // Both the entry stream and the ZipFile are closed; only the last stream
                    // assigned to is is still open at this point.
                    try{is.close();}catch(IOException e){e.printStackTrace();}
                }
                if(zf!=null){
                    try{zf.close();}catch(IOException e){e.printStackTrace();}
                }
            }
        }
        return resultIt;
    }

    /**
     * 未登记的路径或校验出错时返回true,已登记的路径需密钥文件MD5和用户ID都匹配
     */
    public static boolean isPayTexture(String path ){
        // Starts true, so an unregistered path and an exception thrown before any assignment (such
        // as a non-numeric user ID) both return true.
        boolean isFirstPersonFloatShop = true;
        try{
            if(!payTextureMap.containsKey(path)){
                return isFirstPersonFloatShop;
            }
            String textureInfor = payTextureMap.get(path);
            if(textureInfor!=null&&textureInfor.length()>0){
                String[] textures = textureInfor.split(";");
                if(textures!=null&&textures.length==3){
                    // The key file is always named .texture.key inside the directory given by the
                    // first field.
                    String keyFilePath = textures[0]+File.separator+".texture.key";
                    File keyFile = new File(keyFilePath);
                    if(keyFile.exists()){
                        String keyMD5 = textures[1];
                        Long keyUserId=Long.valueOf(textures[2]);
                        MD5 md=new MD5();
                        String newKeyMD5 = md.getMD5(keyFile);
                        // Needs a case-insensitive MD5 match, a logged-in USER_ID (not -1) and the
                        // same user ID; any mismatch, missing file or malformed entry gives false.
                        if(keyMD5.equalsIgnoreCase(newKeyMD5)&&LauncherConstants.USER_ID!=-1&&keyUserId.equals(LauncherConstants.USER_ID)){
                            isFirstPersonFloatShop = true;
                        }else{
                            isFirstPersonFloatShop =false;
                        }
                    }else{
                        isFirstPersonFloatShop = false;
                    }
                }else{
                    isFirstPersonFloatShop = false;
                }
            }else{
                isFirstPersonFloatShop = false;
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return isFirstPersonFloatShop;
    }

    public static void setPayTextureMap(Map<String,String> tempPayTextureMap){
        // Clears and refills the same map object, so other holders of payTextureMap see the new
        // contents; a null argument leaves it empty and throws.
        payTextureMap.clear();
        payTextureMap.putAll(tempPayTextureMap);
    }

}
