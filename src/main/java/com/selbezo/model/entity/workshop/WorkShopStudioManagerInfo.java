/*
 * Describes a manager by name, an int managerType and an int remain.
 */
package com.selbezo.model.entity.workshop;

import java.io.Serializable;

public class WorkShopStudioManagerInfo implements Serializable {
    public String managerName;
    public int managerType;
    public int remain;
}
