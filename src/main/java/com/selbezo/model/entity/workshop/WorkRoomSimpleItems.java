/*
 * Describes one studio by id, name, icon, brief, member count and a boxed dlCounts that may be
 * null.
 */
package com.selbezo.model.entity.workshop;

import java.io.Serializable;

public class WorkRoomSimpleItems implements Serializable {
    public String brief;
    public Long dlCounts;
    public String iconUrl;
    public long id;
    public int memberCounts;
    public String name;
}
