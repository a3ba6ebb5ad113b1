/*
 * One tab with an int id and a name, in public fields.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class StarUserTabEntity implements Serializable {
    public int id;
    public String name;
}
