/*
 * Describes a user's tip settings: account info, real name and telephone, the button, message,
 * reward and tip texts, the int flags canSubmit, canSubmitTel and tipSwitch, and
 * verifyAccountResult.
 */
package com.selbezo.model.entity.reward;

import java.io.Serializable;

public class TipUser implements Serializable {
    public String accountInfo;
    public String buttonText;
    public int canSubmit;
    public int canSubmitTel;
    public String msgText;
    public String realName;
    public String rewardText;
    public String tel;
    public int tipSwitch;
    public String tipText;
    public long userId;
    public String verifyAccountResult;
}
