/*
 * Pairs a list of CaricatureImage with a nested Tuji that holds serialNum, title and total.
 * CaricatureResult uses Tuji directly in its own tuji field.
 */
package com.selbezo.model.entity.caricature;

import java.io.Serializable;
import java.util.List;

public class CaricatureTujiAll implements Serializable {
    public List<CaricatureImage> images;
    public Tuji tuji;

    public static class Tuji implements Serializable {
        public int serialNum;
        public String title;
        public int total;
    }
}
