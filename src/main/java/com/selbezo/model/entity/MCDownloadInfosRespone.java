/*
 * Holds a download information response as public fields: index descriptions, two option strings,
 * a list of Downloads entries and one recommended entry of the same shape. The nested classes are
 * non-static, so each instance refers to an outer response.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class MCDownloadInfosRespone implements Serializable {
    private static final long serialVersionUID = 822356538673395327L;


    public IndexDescn indexDescn;
    public String localChannelOption;
    public String downloadOption;
    public List<Downloads> downloads;
    public Downloads recomDownload;

    /**
     * Declares no serialVersionUID, so the JVM derives one from the class structure, and any
     * change to its fields changes that value.
     */
    public class IndexDescn implements Serializable {
        public String searchDescn;
        public String versionDescn;
    }

    public class Downloads implements Serializable {
        public String name;
        public int status;
        public String ename;
        public String descn;
        public int flagSwitch;
        public boolean secondClick;
        public String flagImgUrl;
        public int openType;

        public int orderNum;
        public String searchUrl;
        public String mainClsName;
        public String iconImgUrl;
        public String addressUrl;
        public String curVersion;
        public String packageName;
        public String searchContent; //search的词
    }
}
