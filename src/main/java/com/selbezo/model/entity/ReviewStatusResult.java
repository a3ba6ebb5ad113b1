/*
 * A list of StatusItem entries, each pairing a boxed id that may be null with an int status.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class ReviewStatusResult implements Serializable {
    public List<StatusItem> dataItems;

    public static class StatusItem implements Serializable {
        public Integer id;
        public int status;
    }
}
