/*
 * Groups PersonalWorksSummary entries in dataItems under one timestamp string.
 */
package com.selbezo.model.entity.personalworkspace;

import java.io.Serializable;
import java.util.List;

public class PersonalWorksGroup implements Serializable {
    public List<PersonalWorksSummary> dataItems;
    public String timestamp;
}
