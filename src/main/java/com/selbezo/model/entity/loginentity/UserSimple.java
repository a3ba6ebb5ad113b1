/*
 * Wraps one UserInfo in a private field that can be read only through getUserSimple.
 */
package com.selbezo.model.entity.loginentity;

import java.io.Serializable;

public class UserSimple implements Serializable {
    private UserInfo userSimple;

    public UserInfo getUserSimple() {
        return userSimple;
    }
}
