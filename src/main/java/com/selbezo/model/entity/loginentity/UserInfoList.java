/*
 * Holds a list of UserMiniInfo entries in userSimpleList.
 */
package com.selbezo.model.entity.loginentity;

import java.io.Serializable;
import java.util.List;

public class UserInfoList implements Serializable {
    public List<UserMiniInfo> userSimpleList;
}
