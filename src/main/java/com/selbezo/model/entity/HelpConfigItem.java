/*
 * One help section, made of an image URL, a title and its HelpConfigSubItem links.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class HelpConfigItem implements Serializable {
    public String imgUrl;
    public List<HelpConfigSubItem> subItems;
    public String title;
}
