package com.duowan.groundhog.mctools.activity.mycontribute;

/**
 * What the publish form held when the user left it: name, type (version) id, description, the
 * brief, the resource file, the cover and the screenshots ("path;path;" with the placeholders
 * "-1" and "-2"). A draft never saved reads as empty strings and -1 ids.
 */
public class ContributeDraft {
    private String name = "";
    private int typeId = -1;
    private String description = "";
    private String filePath = "";
    private String coverPath = "";
    private String images = "";
    public String subDesc = "";
    public int definitionId = -1;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public String getImages() {
        return images;
    }

    public void setImages(String images) {
        this.images = images;
    }
}
