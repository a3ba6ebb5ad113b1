/*
 * Bundles a Forum, a UserInfo in actUser and a boolean isEditable flag.
 */
package com.selbezo.model.entity.community;

import com.selbezo.model.entity.loginentity.UserInfo;
import java.io.Serializable;

public class VfansInfoResult implements Serializable {
    public UserInfo actUser;
    public boolean isEditable;
    public Forum tieba;
}
