/*
 * Describes one medal by id, name, description, three icon URLs and a got flag.
 */
package com.selbezo.model.entity.loginentity;

import java.io.Serializable;

public class Medal implements Serializable {
    public String bigIconUrl;
    public String description;
    public boolean got;
    public String iconUrl;
    public long id;
    public String name;
    public String unavailableIconUrl;
}
