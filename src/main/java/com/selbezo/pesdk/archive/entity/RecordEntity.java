package com.selbezo.pesdk.archive.entity;

import android.graphics.Bitmap;

/**
 * A screen recording of the game on the device: its title, file, a frame of it, how long it runs,
 * its size and its resolution.
 */
public class RecordEntity {
    public String title;
    public String address;
    public Bitmap bitmap;
    public String videoDuration;
    public String size;
    public String hd;

    public RecordEntity(String title, String address, Bitmap bitmap, String videoDuration, String size, String hd) {
        this.title = title;
        this.address = address;
        this.bitmap = bitmap;
        this.videoDuration = videoDuration;
        this.size = size;
        this.hd = hd;
    }
}
