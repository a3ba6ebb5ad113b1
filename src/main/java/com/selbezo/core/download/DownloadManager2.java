package com.selbezo.core.download;

import com.selbezo.model.persistence.McResources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sound downloads in progress: resource id to percent done, as the download broadcasts report
 * them.
 */
public class DownloadManager2 {

    private static final DownloadManager2 instance = new DownloadManager2();

    private final Map<Long, Integer> progress = new ConcurrentHashMap<Long, Integer>();

    public static DownloadManager2 getInstance() {
        return instance;
    }

    public void setProgress(long id, int percent) {
        progress.put(id, percent);
    }

    public boolean isDownloading(long id) {
        return progress.containsKey(id);
    }

    /** The percent done of a sound being downloaded, null when it is not. */
    public Integer getProgress(long id) {
        return progress.get(id);
    }

    public void removeTask(long id) {
        progress.remove(id);
    }

    /**
     * The file a sound's zip is saved under in the sound folder: its title and ".zip"; the download
     * unpacks it there (its folder named by the title, which the detail page deletes) and drops it.
     */
    public String getSoundFileName(McResources resource) {
        return resource.getTitle() + com.selbezo.model.Constant.SOUND_FILE_POSTFIX;
    }
}
