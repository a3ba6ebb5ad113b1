/*
 * Wraps one WorkshopInfo in its studio field.
 */
package com.selbezo.model.entity.workshop;

import java.io.Serializable;

public class WorkshopInfoResult implements Serializable {
    public WorkshopInfo studio;
}
