package com.selbezo.model.entity.video;

import java.io.Serializable;

public class VideoUserInfo implements Serializable {
    /** 1: the user liked the video, collected it, follows its author. */
    public int light;
    public int store;
    public int attend;
}
