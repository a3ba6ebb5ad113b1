/*
 * Extends Post with an ad code, image URL and link URL, so an ad can sit in any Post list.
 */
package com.selbezo.model.entity.community;

import java.io.Serializable;

public class PostAd extends Post implements Serializable {
    public long adCode;
    public String imgUrl;
    public String linkUrl;
}
