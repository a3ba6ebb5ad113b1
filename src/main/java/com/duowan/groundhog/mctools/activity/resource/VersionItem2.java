package com.duowan.groundhog.mctools.activity.resource;

import java.io.Serializable;

/**
 * A game version offered for download (VersionDownloadActivity's "versionChineseItem" extra):
 * its name and size as shown, and the address of its package.
 */
public class VersionItem2 implements Serializable {
    private String versionName;
    private String versionSize;
    private String versionUrl;

    public VersionItem2(String versionName, String versionSize, String versionUrl) {
        this.versionName = versionName;
        this.versionSize = versionSize;
        this.versionUrl = versionUrl;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getVersionSize() {
        return versionSize;
    }

    public String getVersionUrl() {
        return versionUrl;
    }
}
