/*
 * Share data made of a cover image, an introduction and a share URL.
 */
package com.selbezo.model.entity.caricature;

import java.io.Serializable;

public class CaricatureShare implements Serializable {
    public String coverImage;
    public String introduction;
    public String shareUrl;
}
