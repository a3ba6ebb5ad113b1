/*
 * Pairs one McSign record with its UserInfo; both are private and can be read only through getSign
 * and getUser.
 */
package com.selbezo.model.entity.sign;

import com.selbezo.model.entity.loginentity.UserInfo;
import java.io.Serializable;

public class SignRankItem implements Serializable {
    private McSign sign;
    private UserInfo user;

    public McSign getSign() {
        return sign;
    }

    public UserInfo getUser() {
        return user;
    }
}
