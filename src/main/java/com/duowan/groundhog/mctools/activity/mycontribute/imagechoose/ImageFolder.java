package com.duowan.groundhog.mctools.activity.mycontribute.imagechoose;

/**
 * A folder (media bucket) that holds images: the path of its newest image (the cover), its name
 * and how many images it holds. All null for the "all images" row of the folder list.
 */
public class ImageFolder {
    private final String imagePath;
    private final String name;
    private final String imageCount;

    public ImageFolder(String imagePath, String name, String imageCount) {
        this.imagePath = imagePath;
        this.name = name;
        this.imageCount = imageCount;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getName() {
        return name;
    }

    public String getImageCount() {
        return imageCount;
    }
}
