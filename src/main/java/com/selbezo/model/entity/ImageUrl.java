/*
 * Describes one image in public fields: three URL variants, a width and height, a scaled flag, and
 * a boxed id that may be null.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class ImageUrl implements Serializable {
    public String bigImageUrl;
    public int height;
    public String imageUrl;
    public boolean scaled;
    public String smallImageUrl;
    public Integer tieImageId;
    public int width;
}
