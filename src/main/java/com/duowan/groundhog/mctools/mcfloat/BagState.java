package com.duowan.groundhog.mctools.mcfloat;

import android.view.View;

import com.duowan.groundhog.mctools.activity.item.AnimalDataItem;
import com.selbezo.model.persistence.ItemCollect;
import com.selbezo.pesdk.archive.material.Material;
import com.selbezo.pesdk.mcfloat.model.BagItem;
import com.selbezo.pesdk.mcfloat.model.PluginItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What a float window shows and what the player has picked in it, shared with its grids and panels:
 * the player's bag, the collected items, the plug-ins' items, the search results, and the picks of
 * each page. The grids and panels report taps, long presses and closing through the callbacks.
 */
public class BagState {
    /** the plug-ins' item icons have been loaded */
    public static boolean pluginIconsReady = false;
    /** loading the plug-ins' item icons has been asked for */
    public static boolean pluginIconsRequested = false;

    public List<BagItem> userBag = new ArrayList<BagItem>();
    /** positions picked in the bag */
    public Set<Integer> checkedIndexes = new HashSet<Integer>();
    public List<ItemCollect> collectList;
    public List<PluginItem> pluginList;
    public Map<Integer, AnimalDataItem> animalSelection = new HashMap<Integer, AnimalDataItem>();
    public Map<Integer, Material> materialSelection = new HashMap<Integer, Material>();
    public Map<Integer, ItemCollect> collectSelection = new HashMap<Integer, ItemCollect>();
    public Map<Integer, PluginItem> pluginSelection = new HashMap<Integer, PluginItem>();
    public List<Material> searchResults = new ArrayList<Material>();
    public List<Material> pendingItems = new ArrayList<Material>();
    /** the grid shows the search results */
    public boolean searching = false;

    /** An item of a grid page was tapped. */
    public void onItemTap(int pageType, View view, int position) {
    }

    /** An item was held down: its id, data, the plug-in item's id (null for others) and its recipe list. */
    public void onInput(short id, short data, Integer birth, Integer amount) {
    }

    /** The held item was let go, or the game came back into view. */
    public void onResumeView() {
    }

    /** The window is to close. */
    public void onExit() {
    }
}
