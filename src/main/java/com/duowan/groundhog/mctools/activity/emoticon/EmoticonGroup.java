package com.duowan.groundhog.mctools.activity.emoticon;

import android.util.SparseArray;

import java.util.List;

/**
 * One emoticon pack: its grid shape, its tab icon, its items split in pages, and the tips shown on
 * its locked pages (by page index).
 */
public class EmoticonGroup {
    public int id;
    /** The pack's name in the text token "[name_item]". */
    public String name;
    public int numColumns;
    public int numRows;
    public int itemWidth;
    public int itemHeight;
    public int iconRes;
    public String keyPrefix;
    public SparseArray<CharSequence> lockTips = new SparseArray<CharSequence>();
    public List<List<EmoticonItem>> pages;
    public int pageCount;
    /** The page of this pack that the panel shows. */
    public int showingPageIndex;
}
