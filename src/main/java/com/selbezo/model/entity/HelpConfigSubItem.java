/*
 * One help entry within a HelpConfigItem, made of a title and the URL it links to.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class HelpConfigSubItem implements Serializable {
    public String linkUrl;
    public String title;
}
