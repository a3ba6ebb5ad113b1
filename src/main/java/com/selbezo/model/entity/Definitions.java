/*
 * Serializable pair of public strings: an attribute's name and its icon.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class Definitions implements Serializable {
    public String attributeIcon;
    public String attributeName;
}
