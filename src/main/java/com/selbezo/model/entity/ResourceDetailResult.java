/*
 * Wraps a ResourceDetailRespone, so the resource is reached as getResult().getResources().
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class ResourceDetailResult implements Serializable {
    private ResourceDetailRespone result;

    public ResourceDetailRespone getResult() {
        return result;
    }
}
