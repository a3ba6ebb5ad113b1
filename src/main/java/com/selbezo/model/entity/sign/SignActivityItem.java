/*
 * Describes one activity with an id, icon and image URLs, a link URL and a startDate long.
 */
package com.selbezo.model.entity.sign;

import java.io.Serializable;

public class SignActivityItem implements Serializable {
    public String iconUrl;
    public int id;
    public String imageUrl;
    public String refLinkUrl;
    public long startDate;
}
