/*
 * Holds a list of DanmaItem entries together with a hasNext flag.
 */
package com.selbezo.model.entity.video;

import java.io.Serializable;
import java.util.List;

public class DanmaCollectionResult implements Serializable {
    public boolean hasNext;
    public List<DanmaItem> items;
}
