/*
 * Reads an XML material list into the static registries on Material. Each "items" start tag opens
 * a category, which is recorded by index in materialTypeMaps. Each "item" tag after it becomes a
 * Material that is added to that category's list and keyed in materialMap by dec, meta and recipe.
 * A category's list is stored in materialTypeDataMaps when the next "items" tag starts, and the
 * last list is stored after the document ends.
 */
package com.selbezo.pesdk.archive.io.xml;

import android.content.res.XmlResourceParser;

import com.selbezo.pesdk.archive.material.Material;
import com.selbezo.pesdk.archive.material.MaterialKey;
import com.selbezo.pesdk.archive.material.MaterialType;
import com.selbezo.pesdk.util.McInstallInfoUtil;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public final class MaterialLoader implements Runnable {
	public XmlResourceParser parser;

	public MaterialLoader(XmlResourceParser parser) {
		this.parser = parser;
	}

	public void run() {
		try {
			loadMaterials(parser);
		} finally {
			// Runs even if parsing stops early, so the parser is always released after one run.
			parser.close();
		}
	}

	public static void loadMaterials(XmlPullParser parser) {
		List<Material> materials = new ArrayList<Material>();
		Integer index = null;
		try {
			while (true) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				}
				String tagName = parser.getName();
				int count;
				if (parser.getEventType() == XmlPullParser.START_TAG && tagName != null && tagName.equals("items")) {
					// Index is null only before the first category, so any items seen earlier stay
					// in the list and end up in the first category.
					if (index != null) {
						Material.materialTypeDataMaps.put(index, materials);
						materials = new ArrayList<Material>();
					}
					index = Integer.parseInt(parser.getAttributeValue(null, "index"));
					String key = parser.getAttributeValue(null, "key");
					String name = parser.getAttributeValue(null, "name");
					MaterialType materialType = new MaterialType(index, key, name);
					Material.materialTypeMaps.put(index, materialType);
				} else if (parser.getEventType() == XmlPullParser.START_TAG && tagName != null && tagName.equals("item")) {
					count = parser.getAttributeCount();
					int dec = 0;
					String name = null;
					short meta = 0;
					boolean hasDamage = false;
					int recipe = 0;
					for (int i = 0; i < count; i++) {
						String attrName = parser.getAttributeName(i);
						String attrValue = parser.getAttributeValue(i);
						if (attrName != null) {
							if (attrName.equals("dec")) {
								dec = Integer.parseInt(attrValue);
							} else if (attrName.equals("name")) {
								name = attrValue;
							} else if (attrName.equals("id")) {
								// The mere presence of an id attribute marks the item as
								// damage-bearing, and its value becomes meta.
								hasDamage = true;
								meta = Short.parseShort(attrValue);
							} else if (attrName.equals("recipe") && attrValue != null) {
								recipe = Integer.parseInt(attrValue);
							}
						}
					}
					if (name != null) {
						if (McInstallInfoUtil.isV16OlderV15907()) {
							if (name.equals("信标") || name.equals("下界之星") || name.equals("凋零之箭(0:05)")
									|| name.equals("衰变(0:40)") || name.equals("衰变喷溅(0:30)")) {
								// Skipped items are neither listed nor keyed.
								continue;
							}
						}
						Material matt = new Material(dec, name, meta, hasDamage, recipe);
						materials.add(matt);
						Material.materialMap.put(new MaterialKey((short) dec, meta, recipe), matt);
					}
				}
			}
			Material.materialTypeDataMaps.put(index, materials);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
