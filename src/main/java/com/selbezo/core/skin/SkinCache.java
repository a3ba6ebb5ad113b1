/*
 * Singleton cache of skin bitmaps keyed by resource id, plus helpers that build skin file names
 * and storage locations on external storage. putBitmap fills the map that getBitmap reads, and
 * getBitmapList reads a separate map of bitmap lists.
 */
package com.selbezo.core.skin;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.selbezo.model.persistence.McResources;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SkinCache {

	private static SkinCache instance = new SkinCache();

	/**
	 * Limit on the number of cached bitmaps; when it is reached, the whole map is emptied instead
	 * of removing a single entry.
	 */
	private int maxSize = 10;

	private Map<Long, List<Bitmap>> bitmapLists = new HashMap<Long, List<Bitmap>>();

	private Map<Long, Bitmap> bitmaps = new HashMap<Long, Bitmap>();

	private SkinCache() {
	}

	public static SkinCache getInstance() {
		return instance;
	}

	/**
	 * Only the id is used for the lookup; skinName and context are ignored, and a miss returns
	 * null.
	 */
	public Bitmap getBitmap(Long id, String skinName, Context context) {
		return bitmaps.get(id);
	}

	public String getSkinFileName(McResources skin) {
		if (skin == null)
			return null;
		if (skin.getBaseTypeId() == null)
			return null;
		String name = "";
		// Type 2 uses the id with ".zip" if that file exists in the skin directory, otherwise
		// ".png"; for example, id 7 with no 7.zip gives "7.png". Type 102 prefixes the title with
		// "L_" and adds ".png" if missing. Other types give "".
		switch (skin.getBaseTypeId()) {
		case 2:
			File dir = getSkinDir();
			String sid = String.valueOf(skin.getId());
			File f = new File(dir, sid + ".zip");
			if (f.exists())
				name = skin.getId() + ".zip";
			else
				name = skin.getId() + ".png";
			break;
		case 102:
			name = "L_" + skin.getTitle();
			if (!name.endsWith(".png"))
				name = name + ".png";
			break;
		default:
			break;
		}
		return name;
	}

	public List<Bitmap> getBitmapList(Integer id) {
		// The Integer is converted to Long because the map's keys are Long and an Integer key
		// would never match; a null id stays null.
		return bitmapLists.get(id == null ? null : Long.valueOf(id.longValue()));
	}

	public void putBitmap(Long id, Bitmap bitmap) {
		// 缓存已满时整体清空
		if (bitmaps.size() >= maxSize) {
			// With maxSize 10, a put made while 10 entries are stored clears all of them first,
			// even when the id is already present.
			bitmaps.clear();
			System.gc();
		}
		bitmaps.put(id, bitmap);
	}

	/**
	 * 获取对应资源获取的路径路径——ExternalStorage路径+/mctools/skin
	 */
	public File getSkinDir() {
		File file = new File(Environment.getExternalStorageDirectory(),
				"mctools/skin");
		// The directory is created on first use so callers can write into it.
		if (!file.exists())
			file.mkdirs();
		return file;
	}
	public File getCustomPngFile() {
		return new File(Environment.getExternalStorageDirectory(),"games/com.mojang/minecraftpe/custom.png");
	}
}
