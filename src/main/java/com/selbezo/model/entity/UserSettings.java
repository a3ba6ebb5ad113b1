/*
 * Six public int settings named with a msg prefix, with no behaviour, and each reads 0 until set.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class UserSettings implements Serializable {
    public int msgBizToast;
    public int msgBoard;
    public int msgNotifyToast;
    public int msgPrivateToast;
    public int msgSysToast;
    public int msgUnknown;
}
