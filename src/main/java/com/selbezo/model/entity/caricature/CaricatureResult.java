/*
 * A public result holding the images, all CaricatureTujiAll groups, the current image index and
 * serial number, share data and a tuji field.
 */
package com.selbezo.model.entity.caricature;

import java.io.Serializable;
import java.util.List;

public class CaricatureResult implements Serializable {
    public List<CaricatureTujiAll> all;
    public int curImageIndex;
    public int curSerialNum;
    public List<CaricatureImage> images;
    public int objectId;
    public CaricatureShare share;
    public CaricatureTujiAll.Tuji tuji;
}
