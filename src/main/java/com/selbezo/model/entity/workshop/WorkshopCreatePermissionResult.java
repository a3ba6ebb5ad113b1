/*
 * Pairs an int canCreate flag with a desc string.
 */
package com.selbezo.model.entity.workshop;

import java.io.Serializable;

public class WorkshopCreatePermissionResult implements Serializable {
    public int canCreate;
    public String desc;
}
