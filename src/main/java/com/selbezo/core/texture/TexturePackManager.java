/*
 * Singleton that keeps an in-memory map from pack id to an integer state and supplies texture pack
 * file names and storage directories. resetTexturePack clears the pack settings in two preference
 * sets and writes a single "Minecraft" line to the game's resource pack list file.
 */
package com.selbezo.core.texture;

import android.os.Environment;

import com.selbezo.core.channel.ResourceCache;
import com.selbezo.model.persistence.McResources;
import com.selbezo.util.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 材质包状态缓存
 */
public class TexturePackManager {

	/**
	 * Public and mutable, so callers can change it directly as well as through setPackState,
	 * removePack and resetPack.
	 */
	public Map<Long, Integer> packStates;

	private static TexturePackManager instance = new TexturePackManager();;

	private TexturePackManager() {
		packStates = new HashMap<Long, Integer>();
	}

	public static TexturePackManager getInstance() {
		return instance;
	}

	public String getPackFileName(McResources res) {
		if (res == null)
			return null;
		if (res.getBaseTypeId() == null)
			return null;
		String name = "";
		// Type 4 gives the id plus ".zip". Type 104 adds "L_" to the title unless it already
		// starts with it, so "Stone" becomes "L_Stone.zip". Any other type returns "" with no
		// ".zip".
		switch (res.getBaseTypeId()) {
		case 4:
			name = res.getId() + "";
			break;
		case 104:
			name = "";
			// For type 104 the title must be non-null.
			name = res.getTitle().startsWith("L_") ? name : "L_";
			name = name + res.getTitle();
			break;
		default:
			return "";
		}
		return name + ".zip";
	}

	public void setPackState(Long id, Integer state) {
		packStates.put(id, state);
	}

	public boolean hasPack(Long id) {
		return packStates.containsKey(id);
	}

	public Integer getPackState(Long id) {
		return packStates.get(id);
	}

	public void resetTexturePack() {
		ResourceCache.getPreferences(0).edit().putBoolean("zz_texture_pack_enable", false).commit();
		ResourceCache.getPreferences(1).edit().putString("texturePack", "").commit();
		FileUtil.writeToFile(new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftpe/resource_packs.txt"),"Minecraft\n", false);
	}

	/**
	 * 获取对应资源获取的路径路径——ExternalStorage路径+/mctools/texture
	 */
	public File getTextureDir() {
		File file = new File(Environment.getExternalStorageDirectory(),
				"mctools/texture");
		if (!file.exists())
			file.mkdirs();
		return file;
	}

	public void removePack(Long id) {
		packStates.remove(id);
	}

	/**
	 * 获取对应资源路径——ExternalStorage路径+/games/com.mojang/resource_packs/
	 */
	public File getResourcePackDir() {
		File file = new File(Environment.getExternalStorageDirectory(),
				"games/com.mojang/resource_packs/");
		if (!file.exists())
			file.mkdirs();
		return file;
	}

	public void resetPack(Long id) {
		// Unlike removePack, this keeps the id with state 0, so hasPack still returns true.
		packStates.put(id, 0);
	}
}
