/*
 * Pairs one member's UserInfo with an int heatScore.
 */
package com.selbezo.model.entity.community;

import com.selbezo.model.entity.loginentity.UserInfo;
import java.io.Serializable;

public class VfansMemberItem implements Serializable {
    public int heatScore;
    public UserInfo user;
}
