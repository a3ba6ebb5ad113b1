/*
 * Top of the help configuration, holding the HelpConfigItem sections and an integer onlineflag.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class HelpConfigResult implements Serializable {
    public List<HelpConfigItem> items;
    public int onlineflag;
}
