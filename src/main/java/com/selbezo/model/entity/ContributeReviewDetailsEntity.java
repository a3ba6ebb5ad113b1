/*
 * Extends McResources with public approvedCounts and unapprovedCounts ints, a verify status, a
 * user and a list of resource images.
 */
package com.selbezo.model.entity;

import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.model.persistence.McResources;
import java.io.Serializable;
import java.util.List;

public class ContributeReviewDetailsEntity extends McResources implements Serializable {
    public int approvedCounts;
    public List<ResourcesImages> resourcesImages;
    public int unapprovedCounts;
    public UserInfo user;
    public int verifyStatus;
}
