/*
 * Describes one workshop with its name, brief, description, icon and border images, attributes,
 * member, resource and notice counts, and the member, memberType and subscribe ints. dlCounts and
 * fansCounts are boxed and may be null, while the int counts default to 0.
 */
package com.selbezo.model.entity.workshop;

import java.io.Serializable;
import java.util.List;

public class WorkshopInfo implements Serializable {
    public String borderImage;
    public String brief;
    public String description;
    public Integer dlCounts;
    public Integer fansCounts;
    public String iconUrl;
    public long id;
    public int member;
    public int memberCounts;
    public int memberType;
    public String name;
    public int noticeCounts;
    public int resourcesCounts;
    public List<WorkshopAttribute> studioAttrs;
    public int subscribe;
}
