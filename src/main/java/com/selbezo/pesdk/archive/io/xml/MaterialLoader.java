/*
 * Parses an XML item catalogue into the static maps held on Material. Each "items" start tag opens
 * a group: its index, key and name become a MaterialType, and the item list built so far is filed
 * under the previous group's index before a fresh list starts. Each "item" start tag inside a
 * group becomes a Material, which is added to the current group's list and to the lookup keyed by
 * dec, id and recipe. The last group's list is stored after the document ends. run closes the
 * resource parser whether loading finishes or fails, so a loader can be handed to a thread.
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
    public MaterialLoader(XmlResourceParser parser){
        this.parser = parser;
    }
    public static void loadMaterials(XmlPullParser parser){
        int index = 0;
        String key = null;
        String name = null;
        MaterialType materialType = null;
        Integer currentIndex = null;
        List<Material> list = new ArrayList<Material>();
        try {
            // Any exception, such as a missing or non-numeric index attribute, is printed and ends
            // the whole load, while groups already filed stay in the maps.
            while (parser.next() != XmlResourceParser.END_DOCUMENT) {
                String tag = parser.getName();
                if (parser.getEventType() == XmlResourceParser.START_TAG && tag != null && tag.equals("items")) {
                    // currentIndex is null only before the first group, so nothing is filed at
                    // that point.
                    if (currentIndex != null) {
                        Material.materialTypeDataMaps.put(currentIndex, list);
                        list = new ArrayList<Material>();
                    }
                    index = Integer.parseInt(parser.getAttributeValue(null, "index"));
                    currentIndex = index;
                    key = parser.getAttributeValue(null, "key");
                    name = parser.getAttributeValue(null, "name");
                    materialType = new MaterialType(index, key, name);
                    Material.materialTypeMaps.put(currentIndex, materialType);
                }else if(parser.getEventType() == XmlResourceParser.START_TAG && tag != null && tag.equals("item")){
                    int attrCount = parser.getAttributeCount();
                    // Attributes missing from the tag keep these defaults, and isDamageItem
                    // becomes true only when an id attribute is present.
                    int mDec = 0;
                    String mName = null;
                    int mRecipe = 0;
                    short mID = 0;
                    boolean isDamageItem = false;
                    for(int i = 0; i < attrCount; i++){
                        String attrName = parser.getAttributeName(i);
                        String attrVal = parser.getAttributeValue(i);
                        if(attrName == null)
                            continue;
                        if(attrName.equals("dec")){
                            mDec = Integer.parseInt(attrVal);
                        }else if(attrName.equals("name")){
                            mName = attrVal;
                        }else if(attrName.equals("id")){
                            mID = Short.parseShort(attrVal);
                            isDamageItem = true;
                        }else if(attrName.equals("recipe")){
                            // A null value skips only this attribute, so mRecipe stays at 0.
                            if(attrVal==null)
                                continue;
                            mRecipe = Integer.parseInt(attrVal);
                        }
                    }
                    // Items without a name are dropped, and continue here resumes the outer event
                    // loop.
                    if(mName == null)
                        continue;
                    // Older versions do not support these items
                    if (McInstallInfoUtil.isV16OlderV15907()) {
                        if(mName.equals("信标") || mName.equals("下界之星") || mName.equals("凋零之箭(0:05)") || mName.equals("衰变(0:40)") || mName.equals("衰变喷溅(0:30)")){
                            continue;
                        }
                    }
                    Material material = new Material(mDec, mName, mID, isDamageItem, mRecipe);
                    list.add(material);
                    // The lookup key is built from dec, id and recipe, so dec="5" with id="2" and
                    // no recipe gives the key (5, 2, 0). A later item with the same three values
                    // replaces the earlier one in this map, but both stay in the group list.
                    Material.materialMap.put(new MaterialKey((short)mDec, mID, mRecipe), material);
                }
            }
            Material.materialTypeDataMaps.put(currentIndex, list);
        } catch (Exception exe) {
            exe.printStackTrace();
        }

    }
    @Override
    public void run() {
        try{
            loadMaterials(parser);
        }finally {
            parser.close();
        }

    }
}
