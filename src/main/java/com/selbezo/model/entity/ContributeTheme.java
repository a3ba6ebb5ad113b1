/*
 * Serializable record of public fields: theme name, long id, base type id and two URLs.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class ContributeTheme implements Serializable {
    public int baseTypeId;
    public String buttonImageUrl;
    public long id;
    public String refLinkUrl;
    public String themeName;
}
