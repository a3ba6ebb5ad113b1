package com.selbezo.core.update;

import java.io.Serializable;

/** A new version of the app to download: where it is and the file name to save it under. */
public class UpdateApkInfo implements Serializable {

    private String apkName;
    private String apkDownloadUrl;

    public UpdateApkInfo(String apkName, String apkDownloadUrl) {
        this.apkName = apkName;
        this.apkDownloadUrl = apkDownloadUrl;
    }

    public String getApkName() {
        return apkName;
    }

    public String getApkDownloadUrl() {
        return apkDownloadUrl;
    }
}
