/*
 * Holds a list of UserDownloadItems and a lastId, both read through getters.
 */
package com.selbezo.model.result;

import com.selbezo.model.entity.UserDownloadItems;
import java.io.Serializable;
import java.util.List;

public class UserDownloadResult implements Serializable {
    private List<UserDownloadItems> items;
    /**
     * A long, so it reads as 0 when not filled.
     */
    private long lastId;

    public List<UserDownloadItems> getItems() {
        return items;
    }

    public long getLastId() {
        return lastId;
    }
}
