/*
 * Wraps a public list of MCDownloadInfos, with one entry per version record.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class MCDownloadInfosResponeOld implements Serializable {
    public List<MCDownloadInfos> versions;
}
