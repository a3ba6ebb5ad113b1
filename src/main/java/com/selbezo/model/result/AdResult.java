/*
 * Wraps an AdInfo list; with no setter, only deserialization or reflection can fill it.
 */
package com.selbezo.model.result;

import com.selbezo.model.entity.AdInfo;
import java.io.Serializable;
import java.util.List;

public class AdResult implements Serializable {
    private List<AdInfo> data;

    public List<AdInfo> getData() {
        return data;
    }
}
