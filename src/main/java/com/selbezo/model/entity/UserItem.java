/*
 * Pairs a UserInfo with a UserRelative in public fields.
 */
package com.selbezo.model.entity;

import com.selbezo.model.entity.loginentity.UserInfo;
import java.io.Serializable;

public class UserItem implements Serializable {
    public UserInfo user;
    public UserRelative userRela;
}
