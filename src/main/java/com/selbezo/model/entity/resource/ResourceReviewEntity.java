/*
 * Describes one resource under review by id, title, cover, McType, size and update time. Its boxed
 * approvedCounts, unapprovedCounts and verify fields can be null.
 */
package com.selbezo.model.entity.resource;

import com.selbezo.model.entity.McType;
import java.io.Serializable;

public class ResourceReviewEntity implements Serializable {
    public Integer approvedCounts;
    public String coverImage;
    public long id;
    public McType mcType;
    public long objectSize;
    public String title;
    public Integer unapprovedCounts;
    public long updateTime;
    public Integer verify;
}
