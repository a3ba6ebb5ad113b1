package com.duowan.groundhog.mctools.activity.skin.lib;

/**
 * One face of a part: its side and its rectangle on the skin image, in pixels.
 */
public class FaceRegion {
    FaceType faceType;
    int x;
    int y;
    int width;
    int height;

    public FaceRegion(FaceType faceType, int x, int y, int width, int height) {
        this.faceType = faceType;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public FaceType getFaceType() {
        return faceType;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
