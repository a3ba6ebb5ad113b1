/*
 * Wraps one DataResource in the field resources, read only through its getter.
 */
package com.selbezo.model.result;

import com.selbezo.model.entity.DataResource;
import java.io.Serializable;

public class ContributeDetailsResult implements Serializable {
    private DataResource resources;

    public DataResource getResources() {
        return resources;
    }
}
