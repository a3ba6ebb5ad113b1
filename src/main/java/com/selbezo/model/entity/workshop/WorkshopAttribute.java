/*
 * Holds a single attributeName string.
 */
package com.selbezo.model.entity.workshop;

import java.io.Serializable;

public class WorkshopAttribute implements Serializable {
    public String attributeName;
}
