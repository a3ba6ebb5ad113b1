/*
 * A read-only int code and msg text, with no setters in this class.
 */
package com.selbezo.model.entity.cloud;

import java.io.Serializable;

public class BaseRespone implements Serializable {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
