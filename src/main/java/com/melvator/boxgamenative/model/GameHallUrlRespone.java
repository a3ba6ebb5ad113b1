package com.melvator.boxgamenative.model;

import java.util.Map;

/** The game hall service's answer: data holds "h5Url", the page the box shows. */
public class GameHallUrlRespone {
    public int code;
    public String msg;
    public Map<String, String> data;
}
