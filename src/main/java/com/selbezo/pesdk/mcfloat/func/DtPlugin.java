package com.selbezo.pesdk.mcfloat.func;

import android.graphics.Bitmap;
import android.os.Handler;

import com.selbezo.pesdk.mcfloat.model.PluginItem;

import java.util.List;

/**
 * The items that the loaded plug-ins (ModPE scripts) add to the game: their list, names, icons and
 * crafting grids.
 */
public interface DtPlugin {

    List<PluginItem> getPluginList();

    String getPluginName(int id);

    Bitmap getDrwId(Integer iconId);

    String[] getPluginComposed(int id);

    /** Loads the plug-in items' icons off the UI thread and tells the handler when they are ready. */
    void loadPluginDrw(Handler handler);
}
