/*
 * Holds one version's download data in public string fields. These are several URL variants, MD5
 * strings for some of them, a tip, a title and a version.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class MCDownloadInfos implements Serializable {
    public String MC_DL_URL;
    public String MC_DL_URL_23;
    public String MC_DL_URL_23_MD5;
    public String MC_DL_URL_42;
    public String MC_DL_URL_42_MD5;
    public String MC_DL_URL_BD;
    public String MC_DL_URL_BD_23;
    public String MC_DL_URL_BD_42;
    public String MC_DL_URL_MD5;
    public String MC_DL_URL_TIP;
    public String MC_DL_URL_TITLE;
    public String version;
}
