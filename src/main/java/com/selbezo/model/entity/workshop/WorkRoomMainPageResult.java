/*
 * Holds three lists: hot and latest resources as PersonalWorksSummary entries, and hot studios as
 * WorkRoomSimpleItems entries.
 */
package com.selbezo.model.entity.workshop;

import com.selbezo.model.entity.personalworkspace.PersonalWorksSummary;
import java.io.Serializable;
import java.util.List;

public class WorkRoomMainPageResult implements Serializable {
    public List<PersonalWorksSummary> hotResources;
    public List<WorkRoomSimpleItems> hotStudio;
    public List<PersonalWorksSummary> latestResources;
}
