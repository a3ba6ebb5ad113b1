/*
 * Groups PersonalWorksSummary entries in dataItems under a timestamp string, the same shape as
 * PersonalWorksGroup.
 */
package com.selbezo.model.entity.workshop;

import com.selbezo.model.entity.personalworkspace.PersonalWorksSummary;
import java.io.Serializable;
import java.util.List;

public class ResourceGroupEntity implements Serializable {
    public List<PersonalWorksSummary> dataItems;
    public String timestamp;
}
