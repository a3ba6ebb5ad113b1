/*
 * Serializable resource record of public fields: title, description, address, cover image, verify
 * status and opinion, a McType, and lists of images, versions and definitions.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class ContributeThemeResource implements Serializable {
    public String address;
    public String coverImage;
    public List<ModVersionDataItem> definitions;
    public String description;
    public int id;
    public McType mcType;
    public List<DataImages> resourcesImages;
    public String title;
    public String verifyOpinion;
    public int verifyStatus;
    public List<ModVersionDataItem> versions;
}
