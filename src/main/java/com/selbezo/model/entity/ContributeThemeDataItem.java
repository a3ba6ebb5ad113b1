/*
 * Adds a public themeName to whatever ContributeDataItem already carries, staying Serializable.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class ContributeThemeDataItem extends ContributeDataItem implements Serializable {
    public String themeName;
}
