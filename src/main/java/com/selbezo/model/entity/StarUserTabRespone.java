/*
 * Holds the list of StarUserTabEntity tabs in a public field.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class StarUserTabRespone implements Serializable {
    public List<StarUserTabEntity> types;
}
