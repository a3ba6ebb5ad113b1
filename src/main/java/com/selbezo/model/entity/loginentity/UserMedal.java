/*
 * Wraps a single Medal in its medal field.
 */
package com.selbezo.model.entity.loginentity;

import java.io.Serializable;

public class UserMedal implements Serializable {
    public Medal medal;
}
