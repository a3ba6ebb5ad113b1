/*
 * Singleton that turns skin image files into small front-face preview bitmaps and opens the
 * matching preview screen. loadSkinBitmap looks in SkinCache by id first; on a miss it resolves
 * the path, renders it through loadLocalPreview and stores the result back in the cache.
 * loadLocalPreview opens the file, passes the stream through EncryptUtil.decodeImage, builds a
 * SkinModel and renders its front face, returning null when anything fails. openPreview picks the
 * preview activity from the path's extension.
 */
package com.duowan.groundhog.mctools.activity.skin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.duowan.groundhog.mctools.activity.skin.lib.FaceType;
import com.duowan.groundhog.mctools.activity.skin.lib.SkinModel;
import com.selbezo.core.skin.SkinCache;
import com.selbezo.pesdk.mcfloat.util.EncryptUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class SkinImageLoader {
	private SkinImageLoader() {

	}
	private static SkinImageLoader instance = new SkinImageLoader() ; 
	public static SkinImageLoader getInstance(){
		return instance ;
	}
	
	
	public Bitmap loadSkinBitmap(Long id , String skinPath, Context ctx) {
		Bitmap myBitmap = null;
		
		// The cache lookup is skipped when id is null, which is always the case for the
		// two-argument overload.
		if (id!=null) {
			myBitmap = SkinCache.getInstance().getBitmap(id,
					skinPath, ctx);
		}
		
		if (myBitmap == null && skinPath != null ) {
			try {
				
				// Absolute paths ending in .png or .jpg (case-insensitive) are used as they are.
				// Anything else is treated as relative to the skin folder, so "steve.png" becomes
				// the external storage root plus mctools/skin/steve.png. An absolute ".jpeg" path
				// would also be prefixed.
				if(skinPath.startsWith("/")&&(skinPath.toLowerCase().endsWith(".png")||skinPath.toLowerCase().endsWith(".jpg"))){
				}else{
					String imagePath = new File(Environment.getExternalStorageDirectory(),
							"mctools/skin").getAbsolutePath();
					skinPath = imagePath + File.separator + skinPath;
				}
				
				myBitmap = loadLocalPreview(skinPath) ;
				
				// Stores the rendered preview under id, so a later call with the same id is
				// answered by the cache lookup above.
				SkinCache.getInstance().putBitmap(id,
						myBitmap);
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

		return myBitmap;
	}
	
	public Bitmap loadLocalPreview(String skinPath){
		
		InputStream inputStream = null ;
		Bitmap bitmap ;
		try {
			inputStream = new FileInputStream(skinPath);
			inputStream = EncryptUtil.decodeImage(null,inputStream, null);
			
			SkinModel skinModel = new SkinModel(inputStream);  
			// Renders FaceType.FRONT with a factor of 3. The model is recycled once the bitmap
			// exists, and the bitmap is returned.
			bitmap = skinModel.renderFace(FaceType.FRONT, 3, false, false, false);
			skinModel.recycle() ;
			return bitmap ;
		} catch (FileNotFoundException e) {
			Log.e("Skin3DManager", "skin file does not exist! filePath="+skinPath);
		}catch (Exception e) {
			Log.e("Skin3DManager", "Fail to generate local skin small preview! filePath="+skinPath);
		}finally{
			// Closes whichever stream inputStream refers to last: the decoded stream if
			// decodeImage returned one, otherwise the raw file stream.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached only after one of the logged exceptions, so callers must handle a null preview.
		return null ;
	}
	
	public Bitmap loadSkinBitmap(String skinPath, Context ctx) {
	
		return loadSkinBitmap(null, skinPath, ctx);
	}
	
	
	/**
	 * Paths ending in .zip go to SkinJsonPreviewActivity under the extra "skinZipPath". Every
	 * other path goes to SkinPreviewActivity under "skin". isSlim, closeResId and encryptType are
	 * passed unchanged to either one.
	 */
	public void openPreview(Activity from,String skinPath , String isSlim ,int closeResId,int encryptType ){
		Intent intend  ;
		String key ;
		if(skinPath.endsWith(".zip")){
			
			intend = new Intent(from, SkinJsonPreviewActivity.class) ;
			key = "skinZipPath" ;
		}else{
			 intend = new Intent(from, SkinPreviewActivity.class);
			 key = "skin" ;
		} 
		intend.putExtra(key, skinPath);
		intend.putExtra("isSlimArmedSkin",isSlim);
		intend.putExtra("closeResId",closeResId);
		intend.putExtra("encryptType", encryptType);
		from.startActivity(intend);
	}

}
