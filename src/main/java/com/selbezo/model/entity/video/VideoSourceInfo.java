/*
 * Holds a video's src and vid strings and an ArrayList of DefinitionInfo.
 */
package com.selbezo.model.entity.video;

import java.io.Serializable;
import java.util.ArrayList;

public class VideoSourceInfo implements Serializable {
    public ArrayList<DefinitionInfo> items;
    public String src;
    public String vid;

    /**
     * Each entry gives a definition name, a long size and an ArrayList of URL strings.
     */
    public static class DefinitionInfo implements Serializable {
        public String definition;
        public long size;
        public ArrayList<String> urls;
    }
}
