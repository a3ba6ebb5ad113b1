/*
 * Holds a list of PersonalWorksGroup entries in its items field.
 */
package com.selbezo.model.entity.personalworkspace;

import java.io.Serializable;
import java.util.List;

public class PersonalWorksListResult implements Serializable {
    public List<PersonalWorksGroup> items;
}
