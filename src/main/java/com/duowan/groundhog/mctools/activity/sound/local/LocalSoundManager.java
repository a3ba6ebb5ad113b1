package com.duowan.groundhog.mctools.activity.sound.local;

import android.content.Context;

import com.selbezo.model.persistence.McResources;
import com.selbezo.persistence.McResourcesDao;

import java.util.ArrayList;
import java.util.List;

/**
 * The sounds downloaded to the device (base type 9 in the local resource table), read when a
 * sound's detail page opens.
 */
public class LocalSoundManager {
    private static final int SOUND = 9;

    private final Context context;
    private List<McResources> sounds = new ArrayList<McResources>();

    public LocalSoundManager(Context context) {
        this.context = context;
    }

    public void load() {
        List<McResources> list = new McResourcesDao(context).listByBaseType(SOUND);
        sounds = list == null ? new ArrayList<McResources>() : list;
    }
}
