/*
 * Decodes a skin image, uses its height and two pixel regions to choose the arm and leg layouts,
 * and builds an ordered list of BodyPart objects. renderFace then walks that list and draws one
 * face of each part from the shared bitmap onto a new blank canvas. Parts exist only if the
 * constructor decodes the stream successfully, and recycle frees the bitmap the parts draw from.
 */
package com.duowan.groundhog.mctools.activity.skin.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SkinModel {
	private Bitmap skinBitmap;
	private List<BodyPart> parts = new ArrayList();
	public static final CharSequence[] PART_NAMES = 
			new CharSequence[] {"Helmet","Jacket","Pants"};

	public SkinModel(InputStream skin) {

		// A null stream leaves skinBitmap null and parts empty, so renderFace then returns a blank
		// bitmap.
		if (skin == null)
			return;
		try {
			// decodeStream returns null for data it cannot decode; loadSkin then logs a warning
			// and adds no parts.
			skinBitmap = BitmapFactory.decodeStream(skin);
			loadSkin(skinBitmap);
		} catch (Exception e) {
			Log.e("Skin", 
					String.format("WTEF?! I haz an exception when I haz" +
							" loaded the files", e.getMessage()));
			
		}

	}
	private void loadSkin(Bitmap inskin) {
		if (inskin == null){
			Log.w("Skin", "Warning!  skin is null!");
			return;
		}
		try {
			this.skinBitmap = inskin;
			int bmpHeight = Integer.valueOf(skinBitmap.getHeight());
			// Height alone sets slimArms: a 64×32 image gives true, a 64×64 one false.
			boolean slimArms = bmpHeight <= 32;
			
			// Both regions must be fully transparent: pixels x 50–51, y 16–19 and x 54–55, y
			// 20–31. An image narrower than 56 pixels makes getPixels throw, the catch below logs
			// it, and no parts are added.
			boolean alternateFormat = isRegionEmpty(this.skinBitmap, 50, 16, 2, 4)
						&& isRegionEmpty(this.skinBitmap, 54, 20, 2, 12);
			// Parts are appended in a fixed order, which is the order renderFace walks.
			this.parts.add(new HeadPart(null));
			this.parts.add(new HatPart(null));
			this.parts.add(new TorsoPart());
			this.parts.add(new RightArmModel(slimArms,alternateFormat));
			this.parts.add(new LeftArmModel(slimArms,alternateFormat));			
			this.parts.add(new RightLegPart(null));
			this.parts.add(new LeftLegModel(slimArms));
			this.parts.add(new HeadwearPart());
			// The four overlay parts are added only for images taller than 32 pixels.
			if(!slimArms){
				this.parts.add(new ArmorArmRightPart(alternateFormat));
				this.parts.add(new ArmorArmLeftPart(alternateFormat));
				this.parts.add(new PantsLayer());
				this.parts.add(new SleeveLayer());
			}

		} catch (Exception e) {
			Log.e("Skin", "Fail to decode skin data!", e);
		}
	}

	private void drawBodyPart(Canvas canvas,BodyPartType part, 
	FaceType face,int size, boolean full, boolean isFirstPerson) {
		// Every part whose type equals the requested one draws the given face from the shared
		// bitmap.
		for (BodyPart bodypart : parts) {
			if (bodypart.getPartType() == part) {
				bodypart.drawFace(canvas, this.skinBitmap, size, face);
			}
		}
	
	}
	public static boolean isRegionEmpty(Bitmap skin, 
						int offsetX, int offsetY, int w, int h) {
		// getPixels fills w*h ints row by row with stride w; the scan returns at the first pixel
		// with nonzero alpha, so even one partly visible pixel makes the region non-empty.
		int length = w * h;
		int[] pixels = new int[length];
		int j = 0;
		skin.getPixels(pixels, 0, w, offsetX, offsetY, w, h);

		while (j < pixels.length) {
			if (Color.alpha(pixels[j]) != 0) 
				
				return false;
			j += 1;
		}
		return true;
	}

	protected Bitmap createBlankBitmap(int width, int height) {
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	public Bitmap renderFace(FaceType face, 
	int size,boolean full, boolean firstPersonSlim,boolean alternate) {
		// The canvas is 34×68 scaled by size, e.g. size 4 gives a 136×272 ARGB_8888 bitmap.
		Bitmap bitmap = createBlankBitmap(34 * size, 68 * size);
		Canvas g = new Canvas(bitmap);
		int i = 0;
		while(i < this.getParts().size()){
			drawBodyPart(g, (this.getParts().get(i)).getPartType(), 
							face, size, firstPersonSlim, alternate);
			i++;
		}
		return bitmap;
	}
	public List<BodyPart> getParts() {
		return parts;
	}
	
	public void recycle(){
		// The isRecycled check lets recycle be called more than once without error.
		if(skinBitmap!=null&&!skinBitmap.isRecycled()){
			
			skinBitmap.recycle();
		}
	}
}
