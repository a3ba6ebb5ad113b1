/*
 * Wraps a numeric code, a message and a UserSimple result in private fields with getters and no
 * setters. Only reflection, such as a JSON or Java deserializer, can fill them.
 */
package com.selbezo.model.entity.loginentity;

import java.io.Serializable;

public class LoginRespone implements Serializable {
    private int code;
    private String msg;
    private UserSimple result;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public UserSimple getResult() {
        return result;
    }
}
