/*
 * Holds a list of WorkshopBulletin entries in items.
 */
package com.selbezo.model.entity.workshop;

import java.io.Serializable;
import java.util.List;

public class WorkshopBulletinResult implements Serializable {
    public List<WorkshopBulletin> items;
}
