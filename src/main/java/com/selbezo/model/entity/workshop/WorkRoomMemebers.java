/*
 * Pairs a member's UserInfo with an int memberType.
 */
package com.selbezo.model.entity.workshop;

import com.selbezo.model.entity.loginentity.UserInfo;
import java.io.Serializable;

public class WorkRoomMemebers implements Serializable {
    public int memberType;
    public UserInfo user;
}
