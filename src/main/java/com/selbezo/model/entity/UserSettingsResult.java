/*
 * Wraps one UserSettings object in the public userSetting field.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class UserSettingsResult implements Serializable {
    public UserSettings userSetting;
}
