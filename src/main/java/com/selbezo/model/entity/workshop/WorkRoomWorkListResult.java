/*
 * Holds a list of PersonalWorksSummary entries in its one items field.
 */
package com.selbezo.model.entity.workshop;

import com.selbezo.model.entity.personalworkspace.PersonalWorksSummary;
import java.io.Serializable;
import java.util.List;

public class WorkRoomWorkListResult implements Serializable {
    public List<PersonalWorksSummary> items;
}
