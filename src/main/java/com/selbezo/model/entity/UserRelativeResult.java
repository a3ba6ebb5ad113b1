/*
 * Nests a UserRelative one level down, read as userRelaWrap.userRela, where either level may be
 * null.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class UserRelativeResult implements Serializable {
    public UserRelaWrap userRelaWrap;

    public static class UserRelaWrap implements Serializable {
        public UserRelative userRela;
    }
}
