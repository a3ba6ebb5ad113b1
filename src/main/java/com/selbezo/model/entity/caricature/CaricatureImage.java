/*
 * Holds one image URL, and lists of these make up CaricatureTujiAll and CaricatureResult.
 */
package com.selbezo.model.entity.caricature;

import java.io.Serializable;

public class CaricatureImage implements Serializable {
    public String imageUrl;
}
